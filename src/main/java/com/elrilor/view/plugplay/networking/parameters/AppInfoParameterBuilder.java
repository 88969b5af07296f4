/*
 * Adds the package name and app version from BFAConfiguration as app.bundle and app.ver. Either is
 * skipped when empty, which is the case before initSDK sets them, or when the publisher table
 * already holds that key.
 */
package com.elrilor.view.plugplay.networking.parameters;

import com.elrilor.view.plugplay.sdk.BFAConfiguration;

import java.util.Hashtable;

/**
 * Appends the app's bundle id and version.
 */
public class AppInfoParameterBuilder extends ParameterBuilder {

    private String appBundle = "app.bundle";
    private String appVersion = "app.ver";

    public AppInfoParameterBuilder(Hashtable<String, String> publisherParams) {
        params = publisherParams;
    }

    @Override
    public String appendBuilderParameters(String url) {
        String ret = appendOwnParameter(url, appBundle, BFAConfiguration.getPackageName());
        return appendOwnParameter(ret, appVersion, BFAConfiguration.getAppVersion());
    }
}
