// Stand-in for the Millennial Media SDK's MMSDK: start-up, app info and VERSION (read by reflection).
package com.millennialmedia;

import android.app.Application;

public class MMSDK {
	public static final String VERSION = "6.6.1-da9a646";

	public static void initialize(Application application) {
	}

	public static void setAppInfo(AppInfo appInfo) {
	}
}
