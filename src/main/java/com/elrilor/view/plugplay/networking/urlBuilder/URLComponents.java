package com.elrilor.view.plugplay.networking.urlBuilder;

import android.text.TextUtils;

/**
 * A base URL and its argument string, kept apart so the arguments can be sent as a POST body.
 */
public class URLComponents {

    public String urlString;
    public String argumentsString;

    public URLComponents(String url, String args) {
        urlString = url;
        argumentsString = args;
    }

    public String fullURL() {
        // A null or empty argument string gives the base URL alone, with no trailing "?".
        return TextUtils.isEmpty(argumentsString) ? urlString : urlString + "?" + argumentsString;
    }
}
