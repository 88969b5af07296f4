/*
 * Parses one ad unit from a JSON string: its id, refresh settings and the "chain" array, with one
 * ChainItem built per element in array order. Parsing stops at the first problem (no chain array,
 * an empty chain, or a chain item that reports its own parse error) and records a message. Callers
 * read that message through hasParseError and getParseErrorMsg rather than catching an exception,
 * though JSON text that cannot be parsed still throws JSONException.
 */
package com.elrilor.view.plugplay.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {

	private boolean mHasParseError;

	private String errorMsg;

	public String auid;
	protected int refreshMax = 0;
	protected int refreshInterval = 0;
	public ArrayList<ChainItem> chainItems;

	public AdUnit(String jsonString) throws JSONException {
		StringBuilder sb = new StringBuilder();
		JSONObject adUnitJSONDict = new JSONObject(jsonString);

		auid = adUnitJSONDict.optString("auid");
		setRefreshInterval(adUnitJSONDict.optString("refresh_delay"));
		refreshMax = adUnitJSONDict.optInt("refresh_max");

		JSONArray jArray = null;
		try {
			jArray = adUnitJSONDict.getJSONArray("chain");
		} catch (JSONException e) {
			sb.append("Bad server response - [Unable to fetch chain from JSON dict!]");
			setParseError(true, sb.toString());
			return;
		}

		if (jArray == null) {
			return;
		}

		// chainItems stays null when the chain key is missing. After a failing item it keeps only
		// the items added before that failure.
		chainItems = new ArrayList<ChainItem>();
		if (jArray.length() > 0) {
			for (int i = 0; i < jArray.length(); i++) {

				// Each element is turned back into JSON text for ChainItem to parse again, so a
				// non-object element makes that constructor throw JSONException.
				ChainItem chainItem = new ChainItem(jArray.get(i).toString());
				if (chainItem.hasParseError()) {
					sb.append(chainItem.getParseErrorMsg());
					setParseError(true, sb.toString());

					return;
				}

				chainItems.add(chainItem);
			}
		} else {
			sb.append("Bad server response - No ad");
			setParseError(true, sb.toString());
			return;
		}
	}

	private void setRefreshInterval(String intervalStr) {
		if (!intervalStr.contentEquals("")) {
			try {
				this.refreshInterval = Integer.parseInt(intervalStr);
				// refresh_delay arrives in seconds and is stored in milliseconds, so "30" becomes
				// 30000. An empty or non-numeric value leaves the interval at 0.
				this.refreshInterval *= 1000;
			} catch (NumberFormatException e) {
			}
		}
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	private void setParseError(boolean hasError, String msg) {
		this.mHasParseError = hasError;
		this.errorMsg = msg;
	}

	public String getParseErrorMsg() {
		return this.errorMsg;
	}

	protected boolean hasParseError() {
		return this.mHasParseError;
	}
}
