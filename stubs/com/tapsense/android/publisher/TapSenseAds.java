// Stand-in for the TapSense SDK's TapSenseAds: the SDK version.
package com.tapsense.android.publisher;

public class TapSenseAds {
	public static String getSDKVersion() {
		return "3.0.0";
	}
}
