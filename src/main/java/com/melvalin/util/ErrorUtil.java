/*
 * Thin wrapper that forwards an exception, with its tag and message, to Logger.
 */
package com.melvalin.util;

public class ErrorUtil {

    /**
     * Logs the exception. Nothing else receives reports.
     */
    public static void logAndReportException(String logTag, String msg, Exception e) {
        Logger.logException(logTag, msg, e);
    }
}
