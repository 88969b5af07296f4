// Stand-in for the Millennial Media SDK's CreativeInfo: the loaded creative's id and demand source.
package com.millennialmedia;

public class CreativeInfo {
	private final String creativeId;
	private final String demandSource;

	public CreativeInfo(String creativeId, String demandSource) {
		this.creativeId = creativeId;
		this.demandSource = demandSource;
	}

	public String getCreativeId() {
		return creativeId;
	}

	public String getDemandSource() {
		return demandSource;
	}
}
