package com.elrilor.view.plugplay.sdk.deviceData.listeners;

/**
 * Implemented by AdTruthManager, whose readAdTruth always returns null.
 */
public interface AdTruthListener {

    /**
     * Returns the AdTruth value, or null when there is none.
     */
    String readAdTruth();
}
