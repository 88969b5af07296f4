// Stand-in for the Millennial Media SDK's AppInfo.
package com.millennialmedia;

public class AppInfo {
	public void setSiteId(String siteId) {
	}
}
