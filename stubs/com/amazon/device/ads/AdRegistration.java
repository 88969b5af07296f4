// Stand-in for the Amazon DTB SDK's AdRegistration: app registration and version.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
	private static final AdRegistration instance = new AdRegistration();

	public static AdRegistration getInstance(String appKey, Context context) {
		return instance;
	}

	public static String getVersion() {
		return "AmznDTBSDK-android-7.2";
	}
}
