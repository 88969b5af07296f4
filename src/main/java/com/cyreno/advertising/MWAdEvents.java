package com.cyreno.advertising;

import java.util.HashMap;
import java.util.Map;

/**
 * Optional analytics hooks; the controller calls them when its MWActivity also implements this.
 */
public interface MWAdEvents {

	public void adClick(String adSource, String adNet, String placement);

	public void logAdEvent(String eventName, HashMap params);

	/**
	 * Keys seen by the example include td_session_event, source, network, tier, placement and
	 * clicked.
	 */
	public void logAdData(Map<String, Object> event);

} //MWAdEvents
