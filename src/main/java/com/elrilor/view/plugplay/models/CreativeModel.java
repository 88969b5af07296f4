package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.networking.tracking.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data of one creative and the tracking URLs registered for its events.
 */
public class CreativeModel {

    public enum DisplayType {
        Master
    }

    public DisplayType displayType;
    public int sequenceNumber;
    public int width;
    public int height;
    public String postQueryParams;
    public String refreshInterval;
    public HashMap<String, String> creativeData;
    /**
     * Holds one URL list per event and starts empty. Until registerTrackingEvent is called,
     * trackEvent sends nothing.
     */
    public HashMap<TrackingEvent_NEW.Events, ArrayList<String>> trackingURLs = new HashMap<>();

    private TrackingManager trackingManager;

    public CreativeModel(TrackingManager trackingManager) {
        // The TrackingManager is fixed here; trackEvent fires all URLs through it.
        this.trackingManager = trackingManager;
    }

    /**
     * A later registration for the same event replaces the earlier URLs.
     */
    public void registerTrackingEvent(TrackingEvent_NEW.Events event, ArrayList<String> urls) {
        trackingURLs.put(event, urls);
    }

    /**
     * Fires the URLs registered for the event through the TrackingManager; an unregistered event
     * sends nothing.
     */
    public void trackEvent(TrackingEvent_NEW.Events event) {
        ArrayList<String> urls = trackingURLs.get(event);
        if (urls != null) {
            trackingManager.fireEventTrackingURLs(urls);
        }
    }
}
