package com.elrilor.view.plugplay.networking.parameters;

import android.net.Uri;
import android.text.TextUtils;

import com.elrilor.view.plugplay.utils.helpers.Utils;

import java.util.Hashtable;

/**
 * A builder appends its parameters to the argument string it is given and returns the result.
 * params holds the publisher's parameters.
 */
public abstract class ParameterBuilder {

    /**
     * Subclasses set this in their constructor. While it is null, no key is skipped.
     */
    public Hashtable<String, String> params;

    public abstract String appendBuilderParameters(String url);

    /**
     * Appends key with the encoded value unless the value is empty or the publisher's table
     * already holds the key (that value is appended from the table instead).
     */
    protected String appendOwnParameter(String url, String key, String value) {
        // A key present in the table wins even when its value there is empty.
        if (TextUtils.isEmpty(value) || (params != null && params.containsKey(key))) {
            return url;
        }
        return Utils.appendQueryStringParameter(url, key, Uri.encode(value));
    }
}
