/*
 * Holds the Events enum, the kinds of event for which a creative registers tracking URLs.
 */
package com.elrilor.view.plugplay.models;

public class TrackingEvent_NEW {

    public enum Events {
        Impression,
        Click,
        BidOutcome
    }
}
