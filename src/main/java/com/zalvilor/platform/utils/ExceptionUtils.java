package com.zalvilor.platform.utils;

public class ExceptionUtils {

    /**
     * The exception as text followed by at most maxLines lines of its stack trace.
     */
    public static String getMsgAndStackTrace(Throwable e, int maxLines) {
        StringBuilder sb = new StringBuilder(e.toString());
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }

}
