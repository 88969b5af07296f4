package com.cyreno.advertising;

/**
 * Receives the result of each ad request in test mode.
 */
public interface AdTestListener2 {

	/**
	 * source names the source whose request succeeded.
	 */
	public void requestSuccessfull(String source);

	/**
	 * reason says why the source's request failed.
	 */
	public void requestFailed(String source, String reason);

} //AdTestListener2
