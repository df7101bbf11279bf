/*
 * Deprecated empty class; it declares no members and configures nothing.
 */
package com.zalvilor.platform.config;

@Deprecated
public class AhasConfig {
}
