/*
 * Writes debug and error lines to the Android log under a tag taken from the app name, prefixing
 * each message with the caller's own tag in brackets. One constant switch gates all output. The
 * Intent overload writes one line for the action and one line for each extra.
 */
package com.melvalin.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melvalin.BaseApplication;
import com.melvalin.R;

import java.util.Set;

public class Logger {

    private static final boolean LOGGING_ENABLED = true;
        
    /**
     * Resolved once, when Logger is first used, so the application context must already be
     * available by then.
     */
    private static final String APP_LOG_TAG = BaseApplication.getContext()
            .getString(R.string.app_name);
        
    public static void logDebug(String logTag, String msg) {
        if (LOGGING_ENABLED) {
            Log.d(APP_LOG_TAG, formatMessage(logTag, msg));
        }
    }
    
    public static void logError(String logTag, String msg) {
        if (LOGGING_ENABLED) {
            Log.e(APP_LOG_TAG, formatMessage(logTag, msg));
        }
    }
    
    public static void logException(String logTag, String msg, Exception e) {
        if (LOGGING_ENABLED) {
            Log.e(APP_LOG_TAG, formatMessage(logTag, msg), e);
        }
    }
    
    /**
     * For example, tag "ImageCacher" and message "done" become "[ImageCacher] done".
     */
    private static String formatMessage(String logTag, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(logTag).append("] ").append(msg);
        return sb.toString();
    }
    
    /**
     * The intent must be non-null, because its action is read without a check. Each extra is
     * logged with its value's string form, indented under "extras:".
     */
    public static void logDebug(String logTag, String msg, Intent intent) {
        logDebug(logTag, msg);
        logDebug(logTag, "Intent action=" + intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            logDebug(logTag, "  extras:");
            for (String key : keys) {
                logDebug(logTag, "    " + key + "=" + extras.get(key));
            }
        }
    }
}
