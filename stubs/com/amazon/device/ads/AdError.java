// Stand-in for the Amazon DTB SDK's AdError.
package com.amazon.device.ads;

public class AdError {
	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
