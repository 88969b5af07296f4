package com.elrilor.view.plugplay.networking.tracking;

/**
 * EVENT_MAPPING holds the record type of each event at the event's ordinal.
 */
public class TrackingEventType {

    public enum TrackingEventEnum {
        Impression,
        Click
    }

    /**
     * The order must match TrackingEventEnum: Impression at 0, Click at 1.
     */
    public static final String[] EVENT_MAPPING = {"ri", "rc"};
}
