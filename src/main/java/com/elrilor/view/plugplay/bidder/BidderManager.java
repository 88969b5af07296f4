/*
 * Runs one bid request per load call and routes the outcome to the publisher's BidReceivedHandler.
 * Each load builds a configuration map from the domain, ad unit, timeout in milliseconds and ad
 * size, creates an OpenXBidder with an anonymous response handler, then sends the request. A
 * successful response gets the BidderDetails captured at init and is stored in CacheService under
 * its transaction state before the handler sees it. Failures reach the handler as AdError or
 * ServerRequestFailed. Without a handler, every callback does nothing.
 */
package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.errors.ServerRequestFailed;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.SDKInitListener;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.HashMap;

public class BidderManager implements SDKInitListener{
    private BidReceivedHandler pubNewPreBidHTMLHandler;
    private BFAConfiguration.AdUnitIdentifierType adUnitIdentifierType;
    private OpenXBidder openXBidder;

    /**
     * With a null handler only a warning is logged, so adUnitIdentifierType also stays null and
     * every bidder is built with a null "adServer".
     */
    public BidderManager(BidReceivedHandler pubPreBidHTMLHandler) {
        if (pubPreBidHTMLHandler == null) {
            BFALogger.warn("BidderManager", "Please specify a BidReceivedHandler!");
        } else {
            this.pubNewPreBidHTMLHandler = pubPreBidHTMLHandler;
            this.adUnitIdentifierType = BFAConfiguration.AdUnitIdentifierType.MOPUB;
        }
    }

    @Override
    public void onSDKInit() {

    }

    /**
     * The timeout is given in seconds and converted here, so 3 becomes 3000 ms; null call
     * parameters give a null ad size but are still passed on to sendRequest.
     */
    public void load(String domain, String adUnit, int clientTimeout, AdCallParams adCallParameters){
        Bidder bidder = init(domain, adUnit, clientTimeout * 1000, (adCallParameters != null) ? adCallParameters.getFlexAdSize() : null);
        if(bidder != null){
            bidder.sendRequest(adCallParameters);
        }
    }

    /**
     * Each call replaces the openXBidder field, so the manager keeps a reference only to the
     * latest bidder, while each callback keeps its own details and map.
     */
    private Bidder init(final String domain, final String adUnit, int clientTimeout, final String adSize){
        final BidderDetails bidderDetails = new BidderDetails();

        bidderDetails.currentAuid = adUnit;
        bidderDetails.currentDomain = domain;
        final HashMap<String, Object> openXBidderAdConfig = new HashMap<>();
        openXBidderAdConfig.put("adUnit", adUnit);
        openXBidderAdConfig.put("domain", domain);
        openXBidderAdConfig.put("clientTimeout", clientTimeout);
        openXBidderAdConfig.put("adServer", adUnitIdentifierType);
        openXBidderAdConfig.put("adSize", adSize);
        openXBidder = new OpenXBidder(openXBidderAdConfig, new BidderResponseHandler() {
            @Override
            public void onSuccessfulBidResponse(BidderResponse bidderResponse) {
                if(null != pubNewPreBidHTMLHandler && bidderResponse != null){
                    // The details captured for this call are attached, so a response always
                    // carries the domain and ad unit of the request that produced it.
                    bidderResponse.bidderDetails = bidderDetails;
                    //add to cache
                    CacheService.getInstance().setBidderResponseContainer(bidderResponse.currentTransactionState, bidderResponse.bidderResponseContainer);
                    // The container is cached before the handler is called, so it is already in
                    // the cache while receiveBid runs.
                    pubNewPreBidHTMLHandler.receiveBid(bidderResponse.bidderResponseContainer);
                    // A positive timeout from the response overrides the stored value in the map;
                    // zero or a negative value restores the millisecond value from init, for
                    // example 3000.
                    if(bidderResponse.clientTimeout > 0){
                        openXBidderAdConfig.put("clientTimeout",bidderResponse.clientTimeout);
                    } else{
                        openXBidderAdConfig.put("clientTimeout",clientTimeout);
                    }
                }

            }

            @Override
            public void onFailedBidResponse(String errorMsg) {
                if(null != pubNewPreBidHTMLHandler){
                    // A bid that came back unusable is reported as a plain AdError.
                    pubNewPreBidHTMLHandler.bidFail(new AdError(errorMsg));
                }
            }

            @Override
            public void onFailedRequestWithTimeout(String errorMsg) {
                if (null != pubNewPreBidHTMLHandler){
                    // A timed-out request is reported as ServerRequestFailed, so handlers can tell
                    // it apart from a bad bid.
                    pubNewPreBidHTMLHandler.bidFail(new ServerRequestFailed(errorMsg));
                }
            }
        });
        return openXBidder;
    }

}
