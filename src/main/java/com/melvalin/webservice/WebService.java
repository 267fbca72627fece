/*
 * Fetches in two steps: getResponseStream opens the connection and checks the status, and
 * getResponseData drains that stream into a string. Every failure, from a malformed URL to a read
 * error, surfaces as MelvaLinException.
 */
package com.melvalin.webservice;

import android.content.Context;

import com.melvalin.util.IOUtils;
import com.melvalin.util.MelvaLinException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET access to the MelvaLin web service.
 */
public class WebService {

    private WebService() {
    }

    public static WebService create(Context ctx) {
        return new WebService();
    }

    /**
     * @return the response body of the URL as UTF-8 text.
     */
    public String getResponseData(String url) throws MelvaLinException {
        InputStream is = getResponseStream(url);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
            // Decoding once, after all bytes are in, keeps intact any multi-byte UTF-8 character
            // that straddles two 8192-byte reads.
            return data.toString("UTF-8");
        } catch (IOException e) {
            throw new MelvaLinException("Error reading " + url, e);
        } finally {
            IOUtils.close(is);
        }
    }

    /**
     * @return the response body of the URL; a status other than 200 OK is an error.
     */
    public InputStream getResponseStream(String url) throws MelvaLinException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request and blocks until the status line arrives. For
            // example, a 404 becomes MelvaLinException "Error requesting <url>", caused by
            // IOException "HTTP 404".
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status);
            }
            return connection.getInputStream();
        } catch (IOException e) {
            throw new MelvaLinException("Error requesting " + url, e);
        }
    }
}
