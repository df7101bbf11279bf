/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalvilor.platform.core;

public class GlobalExceptionHandler {
}
