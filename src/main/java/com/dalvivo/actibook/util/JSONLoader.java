/*
 * Fetches a URL with a blocking HTTP GET and returns the body as text, polling the given AsyncTask
 * for cancellation between reads. Every failure path returns null, and the finally block closes
 * the stream and disconnects on every path.
 */
package com.dalvivo.actibook.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONLoader {

    /**
     * HTTP GET of url. Returns the body as UTF-8 text, or null on any failure, on a status other
     * than 2xx, or when the task is cancelled while reading.
     */
    public String getJsonString(AsyncTask<?, ?, ?> task, String url) {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Ten seconds for connecting and ten for each read, so a stalled server ends in an
            // exception and a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return null;
            }
            is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                // Checked after every read of up to 4096 bytes; a null task turns the check off.
                if (task != null && task.isCancelled()) {
                    return null;
                }
                bos.write(buf, 0, n);
            }
            // Bytes are gathered first and decoded once, so a UTF-8 character split across two
            // reads stays intact.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
