// Stand-in for the Vungle SDK's AdConfig: play options.
package com.vungle.publisher;

public class AdConfig {
	public void setBackButtonImmediatelyEnabled(boolean enabled) {
	}
}
