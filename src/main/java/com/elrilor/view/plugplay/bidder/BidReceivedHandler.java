/*
 * Receives a bid's outcome: the response container on success, or an AdError on failure.
 */
package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.errors.AdError;

public interface BidReceivedHandler {
    void receiveBid(BidderResponseContainer bidderResponseContainer);

    void bidFail(AdError error);
}
