package com.elrilor.view.plugplay.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed chain response {"ads": {"medium", "record_tmpl", "timeout", "adunits": [...]}}; like
 * AdUnit, failures are recorded for hasParseError() instead of thrown.
 */
public class ChainResponse {

	/**
	 * Stays null when the JSON cannot be read or has no "ads" object.
	 */
	public Ads ads;

	private boolean mHasParseError;

	private String errorMsg;

	public static class Ads {
		public ArrayList<AdUnit> adUnits = new ArrayList<AdUnit>();
		public String recordTemplate;
		public String medium;
		public String timeout_from_adresponse;
	}

	public ChainResponse(String jsonString) {
		try {
			JSONObject adsDict = new JSONObject(jsonString).getJSONObject("ads");
			ads = new Ads();
			// optString gives "" for a missing key, so these three fields are never null once ads
			// exists.
			ads.medium = adsDict.optString("medium");
			ads.recordTemplate = adsDict.optString("record_tmpl");
			ads.timeout_from_adresponse = adsDict.optString("timeout");

			// A missing "adunits" array throws and is reported as a parse error.
			JSONArray jArray = adsDict.getJSONArray("adunits");
			for (int i = 0; i < jArray.length(); i++) {
				AdUnit adUnit = new AdUnit(jArray.get(i).toString());
				// The first bad ad unit ends parsing with its message, e.g. "No Bid".
				if (adUnit.hasParseError()) {
					setParseError(true, adUnit.getParseErrorMsg());
					return;
				}
				// {rtype} is left in place; it becomes "ri" or "rc" for the impression and click URLs.
				for (ChainItem chainItem : adUnit.chainItems) {
					// e.g. with transaction "abc" and medium "m1", "{txn_state}" becomes "abc" and
					// "{medium}" becomes "m1".
					chainItem.transactionUrl = ads.recordTemplate.replace("{txn_state}", chainItem.transaction).replace("{medium}", ads.medium);
				}
				ads.adUnits.add(adUnit);
			}
			// Like an empty chain in AdUnit, no ad units means no ad.
			if (ads.adUnits.isEmpty())
				setParseError(true, "Bad server response - No ad");
		} catch (JSONException e) {
			// The JSON message goes in brackets, e.g. "Bad server response - [No value for ads]".
			setParseError(true, "Bad server response - [" + e.getMessage() + "]");
		}
	}

	/**
	 * Every caller passes true, and nothing clears the error once set.
	 */
	private void setParseError(boolean hasError, String msg) {
		this.mHasParseError = hasError;
		this.errorMsg = msg;
	}

	public String getParseErrorMsg() {
		return this.errorMsg;
	}

	public boolean hasParseError() {
		return this.mHasParseError;
	}
}
