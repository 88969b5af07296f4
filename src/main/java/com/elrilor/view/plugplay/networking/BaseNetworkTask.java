/*
 * Each execute call starts a new thread that runs sendRequest, measures the elapsed time and
 * stores any IOException in the result. It then posts the result to the main looper, where exactly
 * one of the three handler callbacks is chosen. sendRequest builds the URL or form body from
 * GetUrlParams, sets headers, and fills GetUrlResult with the status and either the body (read
 * decodes it) or the status message. GetUrlParams and GetUrlResult are plain holders passed
 * between these steps, and a separate task object is not needed per request.
 */
package com.elrilor.view.plugplay.networking;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrilor.view.plugplay.networking.exception.BaseExceptionHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request on a background thread and answers the handler on the main thread:
 * processResponse for a status below 400, processError with a message starting with the status
 * code otherwise, and processErrorSendException when the request itself failed.
 */
public class BaseNetworkTask {

    private ResponseHandler responseHandler;

    public BaseNetworkTask(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void execute(final GetUrlParams params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken before the request, so responseTime covers connecting, sending and
                // reading, and the same value is passed to the error callbacks as the send time.
                final long sentAt = System.currentTimeMillis();
                final GetUrlResult result = new GetUrlResult();
                try {
                    sendRequest(params, result);
                } catch (IOException e) {
                    result.setException(e);
                }
                // Set even when the request threw, so a failed result still carries how long it
                // took.
                result.responseTime = System.currentTimeMillis() - sentAt;
                // Posting to the main looper lets handler code touch the UI; the background thread
                // ends right after posting.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The exception is checked first because statusCode stays 0 when the
                        // request failed before a status was read.
                        if (result.getException() != null) {
                            responseHandler.processErrorSendException(result.getException(), sentAt);
                        } else if (result.statusCode >= 400) {
                            // For example, status 404 with message "Not Found" gives "404 Not
                            // Found".
                            responseHandler.processError(result.statusCode + " " + result.response, sentAt);
                        } else {
                            responseHandler.processResponse(result, params);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A POST sends queryParams as the form body; any other request type is a GET with queryParams
     * appended after "?". For an error status the response holds the status message.
     */
    private static void sendRequest(GetUrlParams params, GetUrlResult result) throws IOException {
        // The match is case-sensitive, so "post" or a null type produces a GET.
        boolean post = "POST".equals(params.requestType);
        String url = params.url;
        if (!post && !TextUtils.isEmpty(params.queryParams)) {
            url += "?" + params.queryParams;
        }
        // openConnection does not connect yet, so request properties can still be set below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (params.userAgent != null) {
                connection.setRequestProperty("User-Agent", params.userAgent);
            }
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // getOutputStream connects, so the method and headers must already be set by this
                // point.
                OutputStream out = connection.getOutputStream();
                out.write(params.queryParams.getBytes("UTF-8"));
                out.close();
            }
            // For a GET this call is what actually sends the request.
            result.statusCode = connection.getResponseCode();
            if (result.statusCode >= 400) {
                // getInputStream throws for error statuses, so only the status line's message is
                // kept and the body is not read.
                result.response = connection.getResponseMessage();
            } else {
                result.response = read(connection.getInputStream());
            }
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            connection.disconnect();
        }
    }

    /**
     * Collects all bytes before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte reads still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * userAgent null keeps the connection's default User-Agent header.
     */
    public static class GetUrlParams {
        public String url;
        public String queryParams;
        public String requestType;
        public String userAgent;
    }

    /**
     * The exception, when the request failed, is kept through BaseExceptionHolder.
     */
    public static class GetUrlResult extends BaseExceptionHolder {
        /**
         * Holds the body for a status below 400, the status message otherwise, and null when the
         * request threw.
         */
        public String response;
        public long responseTime;
        public int statusCode;
    }
}
