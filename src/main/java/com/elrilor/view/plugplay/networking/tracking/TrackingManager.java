/*
 * A lazily created shared instance fires each URL in list order through Utils.sendTrackingEvents.
 * Each URL gets its own background thread, so the requests overlap and can finish in any order.
 */
package com.elrilor.view.plugplay.networking.tracking;

import com.elrilor.view.plugplay.utils.helpers.Utils;

import java.util.List;

/**
 * Fires tracking URLs, each as a GET on a background thread.
 */
public class TrackingManager {

    private static TrackingManager instance;

    /**
     * synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    public void fireEventTrackingURLs(List<String> urls) {
        for (String url : urls) {
            Utils.sendTrackingEvents(url);
        }
    }
}
