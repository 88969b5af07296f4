package com.elrilor.view.plugplay.utils.helpers;

import android.text.TextUtils;

import com.elrilor.view.plugplay.networking.BaseNetworkTask;
import com.elrilor.view.plugplay.networking.ResponseHandler;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

public class Utils {

    private static String TAG = "Utils";

    /**
     * Appends "key=value" to an argument string, with "&" before it unless the string is empty.
     * Nothing is encoded; callers encode values that need it.
     */
    public static String appendQueryStringParameter(String url, String key, String value) {
        // e.g. ("a=1", "b", "2") gives "a=1&b=2", and ("", "b", "2") gives "b=2".
        String pair = key + "=" + value;
        // A null url counts as empty, so the pair is returned alone.
        return TextUtils.isEmpty(url) ? pair : url + "&" + pair;
    }

    /**
     * Whether to send an empty MRAID support value instead of the default one. Always false: no
     * device or setting is known here for which MRAID support should be hidden.
     */
    public static boolean avoidJSC_MOB273() {
        return false;
    }

    /**
     * Fires the URL as a GET on a background thread; the outcome is only logged.
     */
    public static void sendTrackingEvents(final String url) {
        // No queryParams are set, so any arguments must already be part of the URL.
        BaseNetworkTask.GetUrlParams params = new BaseNetworkTask.GetUrlParams();
        params.url = url;
        params.requestType = "GET";
        // Null before initSDK, and then no User-Agent header is sent.
        params.userAgent = BFAConfiguration.userAgent;
        // The handler captures url only for the log lines.
        new BaseNetworkTask(new ResponseHandler() {
            @Override
            public void processResponse(BaseNetworkTask.GetUrlResult result, BaseNetworkTask.GetUrlParams params) {
                BFALogger.debug(TAG, "Tracking sent: " + url);
            }

            @Override
            public void processError(String msg, long requestSentTimestamp) {
                BFALogger.warn(TAG, "Tracking failed: " + msg + " " + url);
            }

            @Override
            public void processErrorSendException(Exception e, long requestSentTimestamp) {
                BFALogger.warn(TAG, "Tracking failed: " + e + " " + url);
            }
        }).execute(params);
    }
}
