/*
 * Records auction details from MoPub marketplace responses when TrackMoPub is on, in a static map
 * keyed by ad unit ID. trackResponse builds an MWMoPubAdInfo and fills it from query values in the
 * tracking URL. getResponse hands each entry out once and removes it. All errors are swallowed.
 */
package com.cyreno.advertising;

import com.mopub.network.AdResponse;

import java.net.URLDecoder;
import java.util.HashMap;

public class MWAdTrackMoPub {
	/**
	 * Created on the first tracked response; a newer response for the same ad unit replaces the
	 * older one.
	 */
	private static HashMap<String, MWMoPubAdInfo> info;
	
	public static boolean TrackMoPub = false;

	public static void trackResponse(AdResponse response) {
		try {
			if (TrackMoPub == false) {
				return;
			}
			if (response == null) {
				return;
			}
			String s = response.getAdUnitId();
			if (s == null) {
				return;
			}
			String t = response.getNetworkType();
			if (t == null) {
				return;
			}
			if (t.equalsIgnoreCase("marketplace") == false) {
				return;
			}
			if (info == null) {
				info = new HashMap<String, MWMoPubAdInfo>();
			}
			MWMoPubAdInfo adi = new MWMoPubAdInfo(s);
			adi.adType = response.getAdType();
			adi.fullAdType = response.getFullAdType();
			adi.networkType = t;
			adi.dspCreativeID = response.getDspCreativeId();
			
			// The click tracking URL is preferred; the impression URL is used only when it is
			// null.
			s = response.getClickTrackingUrl();
			if (s == null) {
				s = response.getImpressionTrackingUrl();
			}
			if (s != null) {
				parse(s, adi);
			}
			
			info.put(adi.adUnit, adi);
		} catch (Throwable th) {
		}
	}
	
	/**
	 * Returns the text after "k=" up to the next "&" or the end, or null when absent. For
	 * "a=1&bid_price=2.5" and "bid_price", klen is 10, giving "2.5".
	 */
	public static String getValue(String u, String k) {
		String s = null;
		
		int klen = k.length() + 1;
		
		int i = u.indexOf(k + "=");
		if (i < 0) {
			return s;
		}
		int e = u.indexOf("&", i);
		if (e < 0) {
			s = u.substring(i + klen);
		} else {
			s = u.substring(i + klen, e);
		}
		return s;
	}
	
	public static void parse(String url, MWMoPubAdInfo adi) {
		try {
			String u = URLDecoder.decode(url, "UTF-8");
			
			adi.adDomain = getValue(u, "ad_domain");
			adi.bidderName = getValue(u, "bidder_name");
			adi.bidPrice = getValue(u, "bid_price");
			adi.chargePrice = getValue(u, "charge_price");
			adi.auctionTime = getValue(u, "auction_time");
			adi.createiveID = getValue(u, "creative_id");
		} catch (Throwable th) {
		}
	}

	public static MWMoPubAdInfo getResponse(String adunit) {
		try {
			if (info == null) {
				return null;
			}
			MWMoPubAdInfo i = info.get(adunit);
			if (i != null) {
				deleteResponse(adunit);
				return i;
			}
		} catch (Throwable th) {
		}
		
		return null;
	}
	
	public static void deleteResponse(String adunit) {
		try {
			if (info != null) {
				info.remove(adunit);
			}
		} catch (Throwable th) {
		}
	}
}
