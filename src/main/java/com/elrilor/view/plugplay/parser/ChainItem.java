/*
 * Parses one ad chain element from JSON into public fields, then validates them in a fixed order:
 * bid first, then html, then ts. Only the first failure is recorded as a parse error message
 * instead of throwing, and AdUnit checks that flag to abort its whole chain.
 */
package com.elrilor.view.plugplay.parser;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChainItem {

	public String transactionUrl;
	public String type;
	public int width;
	public int height;
	public String transaction;
	public String mediationUrl;
	public boolean isFallback;
	public String bidValue;
	public String bid_round_val;
	public String media;

	private boolean mHasParseError;
	private String errorMsg;

	public ChainItem(String cJsonString) throws JSONException {
		StringBuilder sb = new StringBuilder();
		JSONObject chainElement = new JSONObject(cJsonString);
		if (chainElement == null) {
			sb.append("Bad server response - [Unable to fetch chainElement from JSON dict!]");
			setParseError(true, sb.toString());
		} else {
			this.isFallback = chainElement.optBoolean("is_fallback");
			// optString returns an empty string for absent keys, so the later checks test for
			// emptiness rather than null.
			this.mHTML = chainElement.optString("html");
			this.transaction = chainElement.optString("ts");
			this.type = chainElement.optString("type");
			this.mediationUrl = chainElement.optString("mediation_url");
			this.width = chainElement.optInt("width");
			this.height = chainElement.optInt("height");
			this.bidValue = chainElement.optString("pub_rev");
			this.bid_round_val = chainElement.optString("pub_rev_rounded");
			this.media = chainElement.optString("media");

			if (this.bid_round_val.isEmpty()) {
				sb.append("Bad server response - [Unable to extract pub_rev_rounded from JSON dict!]");
				setParseError(true, sb.toString());
			} else if (!this.bid_round_val.matches("-?\\d{1,9}") || Integer.parseInt(this.bid_round_val) < 0) {
				sb.append(String.format("Bad server response - Invalid pub_rev_rounded of [%s]!", this.bid_round_val));
				setParseError(true, sb.toString());
			} else if (!this.bid_round_val.isEmpty() && Integer.parseInt(this.bid_round_val) == 0) {
				sb.append("No Bid");
				setParseError(true, sb.toString());
			} else if (TextUtils.isEmpty(mHTML)) {
				sb.append("Bad server response - [Unable to extract html from JSON dict!]");
				setParseError(true, sb.toString());
			} else if (TextUtils.isEmpty(transaction)) {
				sb.append("Bad server response - [Unable to extract ts from JSON dict!]");
				setParseError(true, sb.toString());
			}
		}
	}

	protected String mHTML;

	public String getHTML() {
		return this.mHTML;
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
