/*
 * A lazily created shared instance holds one network manager, one device manager and one AdTruth
 * manager, all created and initialised together by prepare, which BFAConfiguration.initSDK calls.
 * Parameter builders read them through the listener-typed getters and check for null, because all
 * three stay null until prepare has run.
 */
package com.elrilor.view.plugplay.sdk;

import android.content.Context;

import com.elrilor.view.plugplay.sdk.deviceData.listeners.AdTruthListener;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.DeviceInfoListener;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.NetworkListener;
import com.elrilor.view.plugplay.sdk.deviceData.managers.AdTruthManager;
import com.elrilor.view.plugplay.sdk.deviceData.managers.DeviceManager;
import com.elrilor.view.plugplay.sdk.deviceData.managers.NetworkManager;

/**
 * Holds the device data managers; each getter returns null until prepare has run.
 */
public class BFAManagersResolver {

    private static BFAManagersResolver instance;

    private NetworkManager networkManager;
    private DeviceManager deviceManager;
    private AdTruthManager adTruthManager;

    /**
     * synchronized keeps concurrent first calls from creating two resolvers.
     */
    public static synchronized BFAManagersResolver getInstance() {
        if (instance == null) {
            instance = new BFAManagersResolver();
        }
        return instance;
    }

    /**
     * Creates the managers on the application context; a later call replaces them.
     */
    public void prepare(Context context) {
        // The application context outlives any Activity passed in, so the managers never keep an
        // Activity alive.
        Context appContext = context.getApplicationContext();
        // Each manager is initialised right after creation, so a non-null field always holds an
        // initialised manager once prepare returns.
        networkManager = new NetworkManager();
        networkManager.init(appContext);
        deviceManager = new DeviceManager();
        deviceManager.init(appContext);
        adTruthManager = new AdTruthManager();
        adTruthManager.init(appContext);
    }

    /**
     * Returns the interface type, so callers see only the query methods and not the manager's
     * init.
     */
    public NetworkListener getNetworkManager() {
        return networkManager;
    }

    public DeviceInfoListener getDeviceManager() {
        return deviceManager;
    }

    public AdTruthListener getAdTruthManager() {
        return adTruthManager;
    }
}
