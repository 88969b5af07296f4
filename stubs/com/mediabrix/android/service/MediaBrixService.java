// Stand-in for the MediaBrix SDK's MediaBrixService: its keywords carry the SDK version under "sdk".
package com.mediabrix.android.service;

import java.util.HashMap;

public class MediaBrixService {
	public static HashMap<String, String> getKeywords() {
		HashMap<String, String> keywords = new HashMap<String, String>();
		keywords.put("sdk", "1.8.0");
		return keywords;
	}
}
