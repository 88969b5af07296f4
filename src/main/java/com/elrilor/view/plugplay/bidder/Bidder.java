/*
 * Abstract base for an ad bidder: the constructor copies the ad unit, domain, client timeout, ad
 * server type and ad size from a configuration map into public fields, and each subclass supplies
 * sendRequest to fire the bid call with per-call parameters.
 */
package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;

import java.util.HashMap;

public abstract class Bidder {

    public String bidderDomain;
    public String bidderAdUnit;
    public BFAConfiguration.AdUnitIdentifierType adServer;
    public int clientTimeout;
    public long bidderDelta;
    public String transactionState;
    public String adSize;

    public String impressionURL;
    public String transactionURL;

    public abstract void sendRequest(AdCallParams adCallParameters);

    /**
     * A null map leaves every field at its default, such as null strings and a zero timeout; a map
     * without "clientTimeout" throws NullPointerException when unboxing, and a value of the wrong
     * type throws ClassCastException.
     */
    public Bidder(HashMap<String, Object> dictionary) {
        if (dictionary != null) {
            this.bidderAdUnit = (String) dictionary.get("adUnit");
            this.bidderDomain = (String) dictionary.get("domain");
            this.clientTimeout = (Integer) dictionary.get("clientTimeout");

            this.adServer = (BFAConfiguration.AdUnitIdentifierType) dictionary.get("adServer");
            this.adSize = (String)dictionary.get("adSize");
        }
    }
}
