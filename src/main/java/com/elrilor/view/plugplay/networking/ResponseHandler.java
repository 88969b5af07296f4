package com.elrilor.view.plugplay.networking;

/**
 * Receives the outcome of a BaseNetworkTask on the main thread. The long argument is the time
 * (System.currentTimeMillis) the request was sent, or 0 when none was sent.
 */
public interface ResponseHandler {

    void processResponse(BaseNetworkTask.GetUrlResult result, BaseNetworkTask.GetUrlParams params);

    /**
     * For an HTTP error the message starts with the status code, e.g. "404 Not Found".
     */
    void processError(String msg, long requestSentTimestamp);

    /**
     * Called when no HTTP status came back, e.g. the host could not be reached. The exception
     * gives the cause.
     */
    void processErrorSendException(Exception e, long requestSentTimestamp);
}
