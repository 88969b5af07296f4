// Stand-in for the AerServ SDK's AerServEvent: the events handed to AerServEventListener.
package com.aerserv.sdk;

public enum AerServEvent {
	PRELOAD_READY,
	AD_FAILED,
	AD_DISMISSED,
	AD_CLICKED
}
