/*
 * Adds make, model, OS release and default locale from Build and Locale, then screen width and
 * height when the resolver has a device manager. Each pair goes through appendOwnParameter, so
 * empty values and keys the publisher supplies are skipped.
 */
package com.elrilor.view.plugplay.networking.parameters;

import android.os.Build;

import com.elrilor.view.plugplay.sdk.BFAManagersResolver;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.DeviceInfoListener;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Appends the device make, model, OS version and locale, and the screen size when the device
 * manager is prepared.
 */
public class DeviceInfoParameterBuilder extends ParameterBuilder {

    private String make = "dev.make";
    private String model = "dev.model";
    private String osVersion = "dev.osv";
    private String locale = "dev.locale";
    private String screenWidth = "dev.w";
    private String screenHeight = "dev.h";

    public DeviceInfoParameterBuilder(Hashtable<String, String> publisherParams) {
        params = publisherParams;
    }

    @Override
    public String appendBuilderParameters(String url) {
        String ret = url;
        ret = appendOwnParameter(ret, make, Build.MANUFACTURER);
        ret = appendOwnParameter(ret, model, Build.MODEL);
        ret = appendOwnParameter(ret, osVersion, Build.VERSION.RELEASE);
        // Locale.toString gives forms such as "en_US".
        ret = appendOwnParameter(ret, locale, Locale.getDefault().toString());
        // Null until BFAManagersResolver.prepare has run from initSDK, so before that the screen
        // size is left out.
        DeviceInfoListener deviceManager = BFAManagersResolver.getInstance().getDeviceManager();
        if (deviceManager != null) {
            // The values are ints, so String.valueOf never yields an empty value; a width of 1080
            // gives "dev.w=1080".
            ret = appendOwnParameter(ret, screenWidth, String.valueOf(deviceManager.getScreenWidth()));
            ret = appendOwnParameter(ret, screenHeight, String.valueOf(deviceManager.getScreenHeight()));
        }
        return ret;
    }
}
