/*
 * Holds one bid's ad markup, tracking URLs, size, bid value and impression and click flags.
 * Containers sort by preBidValue, and a click is reported at most once per container.
 */
package com.elrilor.view.plugplay.bidder;

import android.text.TextUtils;

import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.utils.helpers.Utils;

public class BidderResponseContainer implements Comparable{
    public String keywords;
    public String cacheKey;
    public String acjArgs;
    public int height;
    public int width;
    public int preBidValue;
    /**
     * Starts at the configured default, so a bid that never sets it still has a refresh interval.
     */
    public int refreshIntervalInSecs = BFAConfiguration.default_refresh_interval;
    public String adHTML;
    public String impressionURL;
    public String clickURL;
    public boolean impressed;
    public boolean clicked;
    public long createdOn;
    public boolean isMRAID;

    // method to fire click only once
    public void trackClickOnce() {
        // A null or empty click URL skips tracking and leaves clicked false, so a URL set later
        // can still be fired once.
        if(!TextUtils.isEmpty(clickURL)) {
            if( !clicked) {
                clicked = true;
                Utils.sendTrackingEvents(clickURL);
            }
        }
    }

    private static String kvmox = "((m_ox:[a-z0-9]*,)|(,m_ox:[a-z0-9]*)|(m_ox:[a-z0-9]*))";
    private static String kvmoxm_cache_key = "((m_cache_key:[a-z0-9A-Z]*,)|(,m_cache_key:[a-z0-9A-Z]*)|(m_cache_key:[a-z0-9A-Z]*))";

    /**
     * Orders containers by bid value in ascending order: 5 against 3 gives 2. Passing any other
     * type throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        int anotherValue = ((BidderResponseContainer)another).preBidValue;
        return this.preBidValue - anotherValue;
    }

}
