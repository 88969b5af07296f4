package com.cyreno.advertising;

/**
 * One weighted source of a tier. weightLimit is the running total of the tier's weights up to
 * and including this source.
 */
public class MWTierSource {

	protected MWAdNetAdapter adapter;
	protected int weight;
	protected int weightLimit;

	/**
	 * With weights 3, 5 and 2 the limits are 3, 8 and 10; the last limit is the tier's total.
	 */
	public MWTierSource(MWAdNetAdapter adapter, int weight, int weightLimit) {
		this.adapter = adapter;
		this.weight = weight;
		this.weightLimit = weightLimit;
	} //MWTierSource

} //MWTierSource
