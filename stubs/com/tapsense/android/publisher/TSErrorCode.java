// Stand-in for the TapSense SDK's TSErrorCode: why a load failed.
package com.tapsense.android.publisher;

public enum TSErrorCode {
	NO_FILL
}
