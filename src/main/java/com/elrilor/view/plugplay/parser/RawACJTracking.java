/*
 * Keeps one transaction's state, medium and record template, and turns them into two
 * ACJBasicTracking events built from the same three values: an impression followed by a click.
 */
package com.elrilor.view.plugplay.parser;

import com.elrilor.view.plugplay.networking.tracking.ACJBasicTracking;
import com.elrilor.view.plugplay.networking.tracking.TrackingEventType;

import java.util.ArrayList;

/**
 * The ACJ tracking events of one transaction: an impression and a click, both from the record
 * template.
 */
public class RawACJTracking {

	private String ts;
	private String medium;
	private String recordTemplate;

	public RawACJTracking(String ts, String medium, String recordTemplate) {
		this.ts = ts;
		this.medium = medium;
		this.recordTemplate = recordTemplate;
	}

	/**
	 * Each call builds a new list, so callers may change it freely.
	 */
	public ArrayList<ACJBasicTracking> trackingEventsForACJ() {
		ArrayList<ACJBasicTracking> events = new ArrayList<ACJBasicTracking>();
		events.add(new ACJBasicTracking(recordTemplate, ts, medium, TrackingEventType.TrackingEventEnum.Impression));
		events.add(new ACJBasicTracking(recordTemplate, ts, medium, TrackingEventType.TrackingEventEnum.Click));
		return events;
	}
}
