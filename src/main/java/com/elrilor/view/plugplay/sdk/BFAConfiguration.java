package com.elrilor.view.plugplay.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elrilor.view.plugplay.sdk.deviceData.listeners.SDKInitListener;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

/**
 * SDK-wide settings, filled in by initSDK.
 */
public class BFAConfiguration {

    public enum AdUnitIdentifierType {
        MOPUB,
        DFP
    }

    /**
     * Refresh interval in seconds used when the server gives none.
     */
    public static final int default_refresh_interval = 60;

    public static final String BFA_VERSION = "2.0.0";

    /**
     * Null until initSDK. BaseNetworkTask sets the header only when this is non-null.
     */
    public static String userAgent;

    public static boolean isSDKInit;

    private static String packageName;
    /**
     * Stays null when the package manager cannot find the app, and the version parameter is then
     * left out.
     */
    private static String appVersion;

    public static String getPackageName() {
        return packageName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getBidderVersion() {
        return BFA_VERSION;
    }

    /**
     * Sets the log level, prepares the managers, reads the app's package name and version and
     * the system user agent, then tells the listener.
     */
    public static void initSDK(Context context, SDKInitListener listener, BFALogger.LogLevel logLevel) {
        BFALogger.logLevel = logLevel;
        // The managers are prepared before the listener is told, so builders used from onSDKInit
        // see them.
        BFAManagersResolver.getInstance().prepare(context);
        packageName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BFALogger.warn("BFAConfiguration", "App version not found for " + packageName);
        }
        userAgent = System.getProperty("http.agent");
        // Set only after every other setting is filled in.
        isSDKInit = true;
        listener.onSDKInit();
    }
}
