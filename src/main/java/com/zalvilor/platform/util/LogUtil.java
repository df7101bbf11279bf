/*
 * Passes each message at info level to one shared SLF4J logger named after this class.
 */
package com.zalvilor.platform.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogUtil.class);

    public static void info(String msg) {
        logger.info(msg);
    }

}
