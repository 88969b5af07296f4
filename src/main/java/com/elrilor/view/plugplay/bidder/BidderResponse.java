/*
 * Carries one bid result: a response container created empty on construction, timing delta, client
 * timeout, transaction state and request details.
 */
package com.elrilor.view.plugplay.bidder;

public class BidderResponse {
    public BidderResponseContainer bidderResponseContainer;
    public long bidderDeltaAfterResponse;
    public int clientTimeout;
    public String currentTransactionState;
    public BidderDetails bidderDetails;

    public BidderResponse(){
        bidderResponseContainer = new BidderResponseContainer();
    }

}
