package com.mopub.mobileads;

/**
 * One flag for the whole process, shared by every instance.
 */
public class OXMInterstitialCustomEvent {
    // True while the interstitial on show came from the header bid; MWBidderAdapter clears it.
    public static boolean OXWinner;
}
