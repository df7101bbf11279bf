/*
 * Declares an empty class with no fields or methods, so nothing here runs.
 */
package com.zalvilor.platform.util;

public class ESUtil {
}
