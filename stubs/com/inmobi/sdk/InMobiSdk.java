// Stand-in for the InMobi SDK's InMobiSdk: start-up and version.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
	public static void init(Context context, String accountId) {
	}

	public static String getVersion() {
		return "6.2.0";
	}
}
