/*
 * Null-tolerant quiet close for finally blocks, such as the one in WebService.getResponseData, so
 * that a close error does not replace the result or the exception already under way.
 */
package com.melvalin.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes the stream, if any, ignoring any error.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
