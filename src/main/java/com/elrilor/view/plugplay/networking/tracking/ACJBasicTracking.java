/*
 * Fills in a tracking URL template for one event. formatTrackingURL replaces every {medium} with
 * the fixed value "ma", every {rtype} with the event type's mapped string and every {txn_state}
 * with the state given at construction, so a template "t?m={medium}&s={txn_state}" with state "ok"
 * yields "t?m=ma&s=ok".
 */
package com.elrilor.view.plugplay.networking.tracking;

import java.util.HashMap;

public class ACJBasicTracking {

	private TrackingEventType.TrackingEventEnum trackingEventType;
	private String medium = "ma";
	private String mediumToken = "{medium}";
	HashMap<String, String> TrackingEventDict = new HashMap<String, String>();
	private String recordToken = "{rtype}";
	private String stateToken = "{txn_state}";

	private String trackingMedium;

	private String trackingState;

	private String trackingURL;
	
	public ACJBasicTracking(String trackingURL, String trackingState, String trackingMedium, TrackingEventType.TrackingEventEnum trackingEventType) {
		
		this.trackingMedium = trackingMedium;
		this.trackingState = trackingState;
		this.trackingURL = trackingURL;
		this.trackingEventType = trackingEventType;
		
	}
	
	public TrackingEventType.TrackingEventEnum getTrackingEventType() {
		return trackingEventType;
	}
	
	public String formatTrackingURL()
	{
		String trackingURLString = trackingURL;
		
		trackingURLString = trackingURLString.replace(mediumToken, medium);
		// The record-type string is looked up by the enum constant's ordinal, so EVENT_MAPPING's
		// entries must follow the enum's declaration order.
		trackingURLString = trackingURLString.replace(recordToken, TrackingEventType.EVENT_MAPPING[this.trackingEventType.ordinal()]);
		// A null trackingState makes String.replace throw NullPointerException.
		trackingURLString = trackingURLString.replace(stateToken, this.trackingState);
		return trackingURLString;

	}

}
