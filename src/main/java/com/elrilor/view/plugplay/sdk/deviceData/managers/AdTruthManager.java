package com.elrilor.view.plugplay.sdk.deviceData.managers;

import com.elrilor.view.plugplay.sdk.BaseManager;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.AdTruthListener;

/**
 * No AdTruth provider is bundled with the SDK, so there is never a value to read and the
 * parameter is left out of requests.
 */
public class AdTruthManager extends BaseManager implements AdTruthListener {

    @Override
    public String readAdTruth() {
        // Always null; callers must read null as no value.
        return null;
    }
}
