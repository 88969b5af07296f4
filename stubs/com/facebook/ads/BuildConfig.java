// Stand-in for the Facebook Audience Network SDK's BuildConfig; VERSION_NAME is read by reflection.
package com.facebook.ads;

public final class BuildConfig {
	public static final String VERSION_NAME = "4.26.1";
}
