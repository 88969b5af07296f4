/*
 * Receives a bid response's outcome: the BidderResponse, or an error message on failure or on
 * timeout.
 */
package com.elrilor.view.plugplay.bidder;

public interface BidderResponseHandler {
    void onSuccessfulBidResponse(BidderResponse bidderResponse);

    void onFailedBidResponse(String errorMsg);

    void onFailedRequestWithTimeout(String errorMsg);
}
