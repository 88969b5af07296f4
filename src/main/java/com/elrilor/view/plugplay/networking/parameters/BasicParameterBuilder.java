package com.elrilor.view.plugplay.networking.parameters;

import android.text.TextUtils;

import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.sdk.BFAManagersResolver;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.AdTruthListener;
import com.elrilor.view.plugplay.utils.helpers.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class will set basic param for android sdk
 */
public class BasicParameterBuilder extends ParameterBuilder {

    /**
     * Query keys and default values appended by this builder. Publisher values use their own keys,
     * except any that equal the MRAID key.
     */
    private String custom = "c."; //custom variables
    private String platform = "sp";  //Platform
    private String platformValue = "Android";  //Platform
    private String sdkVersion = "sv"; //SDK Version
    private String appStoreURL = "url"; // App store url
    private String mraidVal = "af"; // SUPPORT MRAID VERSION
    private String mraidVal_default = "3,5"; // DEFAULT MRAID VERSION SUPPORTED BY MOBILE
    private String adTruth = "tp.at.i"; // ADTRUTH param


    /**
     * Append basic param to the url
     *
     * @param url url to append param
     * @return appended params with url
     */
    @Override
    public String appendBuilderParameters(String url) {
        String ret = url;
        ret = Utils.appendQueryStringParameter(ret, platform, platformValue);
        ret = Utils.appendQueryStringParameter(ret, sdkVersion, BFAConfiguration.BFA_VERSION);
        // When avoidJSC_MOB273 returns true, the MRAID key is appended with an empty value instead
        // of "3,5".
        ret = Utils.appendQueryStringParameter(ret, mraidVal, Utils.avoidJSC_MOB273() ? "" : mraidVal_default);
        AdTruthListener adTruthManager = BFAManagersResolver.getInstance().getAdTruthManager();
        ret = setAdtruthParams(ret,adTruthManager);
        if (params != null) {
            // Publisher params go last, after the built-in keys.
            ret = publisherParameters(ret, params);
        }
        return ret;
    }

    /**
     * Write platform related custom params
     * @param url url to append platform specific params
     * @param parameters platform specific params set by user
     * @return url
     */
    private String publisherParameters(String url, Hashtable<String, String> parameters) {
        // Hashtable enumeration order is unspecified, so the order of publisher params in the URL
        // can vary.
        Enumeration<String> en = parameters.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            String value = parameters.get(key);
            // A publisher value for the MRAID key is skipped so it cannot override the value
            // appended above.
            if (value != null && !value.equals("") && !key.equals(mraidVal)) { //Note : Avoid MRAID
                url = Utils.appendQueryStringParameter(url, key, value);
            }
        }
        return url;
    }

    private String setAdtruthParams(String url,AdTruthListener manager){
        if(manager != null){
            String autoDetectedValue = manager.readAdTruth();
            if (!TextUtils.isEmpty(autoDetectedValue)) {
                try {
                    // The AdTruth value is URL-encoded here before it is appended. If encoding
                    // fails, the parameter is left out and the URL is returned unchanged.
                    url = Utils.appendQueryStringParameter(url, adTruth, URLEncoder.encode(autoDetectedValue, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return url;
    }
}
