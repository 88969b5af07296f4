package com.cyreno.advertising;

/**
 * Told by AdParams2 when the ad parameters are ready or have changed.
 */
public interface ParamListener {

	/**
	 * Can be called more than once: when the params become ready and again on each change.
	 */
	public void paramsChanged();

} //ParamListener
