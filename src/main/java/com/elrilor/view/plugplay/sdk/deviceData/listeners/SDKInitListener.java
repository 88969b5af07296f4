package com.elrilor.view.plugplay.sdk.deviceData.listeners;

/**
 * Told when BFAConfiguration.initSDK has finished.
 */
public interface SDKInitListener {

    /**
     * Runs on the thread that called initSDK, after isSDKInit is set.
     */
    void onSDKInit();
}
