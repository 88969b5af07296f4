/*
 * Requests one bid from an ad server and turns the returned creative into a BidderResponse for the
 * caller's handler. sendRequest copies domain, ad unit, timeout, ad server type and size from the
 * constructor's dictionary into inherited fields, then load builds the identifier, user parameters
 * and request, starts an AdLoadManager with this object as its listener, and can schedule a client
 * timeout. The manager answers through adReadyForDisplay, which checks revenue, impression URL,
 * HTML and size before building the response, or through failedToLoadAd. The inProgress flag is
 * shared by load, the timeout callback and both listener callbacks: it allows one load at a time
 * and decides whether a late bid counts as timed out.
 */
package com.elrilor.view.plugplay.bidder;

import android.text.TextUtils;
import android.util.Base64;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.loading.AdLoadManager;
import com.elrilor.view.plugplay.loading.AdLoadManagerListener;
import com.elrilor.view.plugplay.models.AdConfiguration;
import com.elrilor.view.plugplay.models.AdForms;
import com.elrilor.view.plugplay.models.AdIdentifier;
import com.elrilor.view.plugplay.models.CreativeModel;
import com.elrilor.view.plugplay.models.OXAdRequest;
import com.elrilor.view.plugplay.models.TrackingEvent_NEW;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.networking.parameters.BidOutcomeParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.UserParameters;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.utils.helpers.ClientTimeoutTask;
import com.elrilor.view.plugplay.utils.helpers.ClientTimeoutTriggered;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class OpenXBidder extends Bidder implements AdLoadManagerListener {
    private static String TAG = OpenXBidder.class.getSimpleName();
    private AdLoadManager adLoadManager;
    /**
     * Set by load and cleared by the client timeout, by each branch of adReadyForDisplay and by
     * failedToLoadAd. While it is true, a new load is refused; once it is false, a bid that
     * arrives late is logged as a timeout.
     */
    private boolean inProgress = false;
    /**
     * Revenue parsed from the creative's "revenue" entry; it becomes the response's preBidValue
     * and the m_ox keyword.
     */
    private int roundedPubRev;
    private ClientTimeoutTask clientTimeoutTask;
    private BidderResponseHandler bidderResponseHandler;
    private CreativeModel model;
    /**
     * Raw creative HTML. getBidderAdHtml may prepend a head block to it before it is handed out.
     */
    private String adHTML;
    private int adWidth;
    private int adHeight;
    /**
     * Stored only when a handler was given, so without a handler sendRequest finds it null and
     * never loads.
     */
    private HashMap<String, Object> mDictionary;
    // Counts loads, so a client timeout scheduled for an earlier load does not fire for a later one.
    private int loadCount;
    /**
     * Failures in the three setup steps are reported through failedToLoadAd. A failed
     * AdLoadManager ends the load; after the other two, execution carries on with null objects.
     */
    public void load(String domain, String adunit, int clientTimeout, AdCallParams adCallParameters) {
        UserParameters userParameters = null;
        // A second request while one is pending is only logged; its caller's handler hears
        // nothing.
        if ( inProgress) {
                        BFALogger.info(TAG, "Bid Attempt already in progress. Please try again later.");
        } else {
            inProgress = true;
            try {
                // AdLoadManager reports back through adReadyForDisplay and failedToLoadAd on this
                // object.
                adLoadManager = new AdLoadManager(this);//pass the delegate
            } catch (AdError adError) {
                adError.printStackTrace();
                BFALogger.warn(TAG, "Failed to start ad request: " + adError.getMessage());
                failedToLoadAd(adError);
                return;
            }
            AdIdentifier identifier = null;
            try {
                identifier = new AdIdentifier(adServer);
            } catch (AdError adError) {
                adError.printStackTrace();
                BFALogger.warn(TAG, "Failed to create AdIdentifier: " + adError.getMessage());
                failedToLoadAd(adError);
            }
            if (identifier != null) {
                identifier.domain = domain;
                identifier.id = adunit;
                userParameters = new UserParameters();
                try {
                    // Use the passed ORTB parameters, or defaults when none are given
                    if(adCallParameters != null){
                        userParameters.setBidderLiteOpenRTBParameters(adCallParameters);
                    } else {
                        AdCallParams defaultCallParameters = new AdCallParams();
                        userParameters.setBidderLiteOpenRTBParameters(defaultCallParameters);
                    }
                } catch (JSONException e) {
                    BFALogger.info(TAG, "Error in setting ORTB fields passed from pubs");
                    e.printStackTrace();
                }
                Hashtable<String, String> flexSizeParams = new Hashtable<>();
                // Hashtable rejects null values, so the "aus" size entry is added only when a size
                // is set.
                if (adSize != null) {
                    flexSizeParams.put("aus", adSize);
                }
                userParameters.setParameters(flexSizeParams);
            }
            OXAdRequest request = null;
            try {
                request = new OXAdRequest(identifier, userParameters, AdConfiguration.LoadType.ViewType);
            } catch (AdError adError) {
                adError.printStackTrace();
                BFALogger.warn(TAG, "Failed to create OXAdRequest: " + adError.getMessage());
                failedToLoadAd(adError);
            }
            // request is null when OXAdRequest failed.
            adLoadManager.adConfiguration.request = request;//set the request with AdConfig
            adLoadManager.load();
            // thisLoad is captured for the timeout callback. Example: the first load gets 1; if a
            // second load starts, loadCount becomes 2, so the first load's timeout sees 1 ≠ 2 and
            // does nothing.
            final int thisLoad = ++loadCount;
            // With a zero or negative timeout nothing is scheduled, and the result depends only on
            // the manager's callbacks.
            if (clientTimeout > 0) {
                clientTimeoutTask = new ClientTimeoutTask(new ClientTimeoutTriggered() {
                    @Override
                    public void handleRefresh() {
                        // The timeout reports only while no response has cleared inProgress and no
                        // later load has started; once it fires, a later bid is treated as timed out.
                        if(inProgress && thisLoad == loadCount) {
                            BFALogger.info(TAG, "Did not receive bid before Client Timeout");
                            //Respond back to pub
                            if (bidderResponseHandler != null) {
                                bidderResponseHandler.onFailedRequestWithTimeout("Did not receive bid before Client Timeout ");
                            }
                            inProgress = false;
                        }
                    }
                });
                clientTimeoutTask.scheduleRefreshTask(clientTimeout);
            }
        }
    }
    /**
     * Without a handler, neither the handler nor the dictionary is kept, so a later sendRequest
     * only logs a warning.
     */
    public OpenXBidder(HashMap<String, Object> dictionary,
                       BidderResponseHandler bidderResponseHandler){
            super(dictionary);
            if(bidderResponseHandler == null){
                BFALogger.warn(TAG, "Please specify a BidderResponseHandler!");
            } else {
                this.bidderResponseHandler = bidderResponseHandler;
                this.mDictionary = dictionary;
            }
    }
    @Override
    public void sendRequest(AdCallParams adCallParameters) {
        if(mDictionary != null) {
            this.bidderDomain = (String) mDictionary.get("domain");
            this.bidderAdUnit = (String) mDictionary.get("adUnit");
            // The "clientTimeout" entry must hold an Integer, because it is unboxed into the int
            // field.
            this.clientTimeout = (Integer) mDictionary.get("clientTimeout");
            this.adServer = (BFAConfiguration.AdUnitIdentifierType) mDictionary.get("adServer");
            // A null size just leaves the "aus" parameter unset.
            this.adSize = (String) mDictionary.get("adSize");
            load(bidderDomain, bidderAdUnit, clientTimeout, adCallParameters);
        } else {
            BFALogger.warn(TAG, "Please specify the bidder details(domain, adunit & clientimeout!");
        }
    }

    /**
     * The DFP ad server type gets the creative HTML unchanged. Every other type gets a head block
     * of helper scripts in front of it.
     */
    public String getBidderAdHtml(){
        String openxHtml = null;
        switch (adServer) {
        case DFP:
            openxHtml = adHTML;
            break;
        default:
            openxHtml = "<head>" + injectMopubFinishedScheme() + "</head>" +  adHTML;
            break;
        }
        return openxHtml;
    }

    public int getBidderAdWidth(){
        return adWidth;
    }

    public int getBidderAdHeight(){
        return adHeight;
    }

    /**
     * The scripts define a finishLoad function that navigates to a custom-scheme URL. They add
     * close and appear hooks that call the matching helper functions only if the page defines
     * them, and set target _blank on every link once the page loads. They also make window.onload
     * call finishLoad unless the page sets htmlWillCallFinishLoad.
     */
    private String injectMopubFinishedScheme() {
        return  " <script type=\"text/javascript\">\n" +
                "         function mopubFinishLoad()\n" +
                "         { setTimeout( function() { window.location = 'mopub://finishLoad' }, 0 ); }\n" +
                "         </script>\n" +
                "\n" +
                "         <script type=\"text/javascript\"> function webviewDidClose(){ if (typeof webviewDidCloseHelper == 'function') { webviewDidCloseHelper(); } } function webviewDidAppear(){  if(typeof webviewDidAppearHelper == 'function') { webviewDidAppearHelper(); } } window.addEventListener(\"load\", function() { var links = document.getElementsByTagName('a'); for(var i=0; i < links.length; i++) { links[i].setAttribute('target','_blank'); } }, false);\n" +
                "         </script>\n" +
                "\n" +
                "        <script type=\"text/javascript\"> if (typeof htmlWillCallFinishLoad == \"undefined\" || !htmlWillCallFinishLoad) { if(typeof mopubFinishLoad == 'function') { window.onload = mopubFinishLoad; } }\n" +
                "        </script>";
    }

    /**
     * Example: a transactionURL ending "?t={rtype}" yields "?t=ri" here and "?t=rc" in
     * getBidderClickUrl.
     */
    public String getBidderImpressionUrl(){
        return getUrl(transactionURL, "ri");
    }

    public String getBidderClickUrl(){
        return getUrl(transactionURL, "rc");
    }

    private String getUrl(String transactionUrl, String rtype) {
        String url = null;
        // A null or empty transaction URL gives null. String.replace substitutes every occurrence
        // of the placeholder.
        if (!TextUtils.isEmpty(transactionUrl)) {
            url = transactionUrl.replace("{rtype}", rtype);
        }
        return url;
    }

    public boolean isMRAID(){
        // Matches, case-insensitively, a script tag whose src is exactly mraid.js in matching
        // single or double quotes, with an empty body. Example: `<script src='mraid.js'></script>`
        // matches, but `src="js/mraid.js"` does not, because the name must follow the quote
        // directly.
        Pattern pattern = Pattern.compile("<script\\s+[^>]*\\bsrc\\s*=\\s*([\\\"\\\'])mraid\\.js\\1[^>]*>\\s*</script>\\n*", Pattern.CASE_INSENSITIVE);
        // Runs on the HTML as wrapped by getBidderAdHtml, so adServer decides which markup is
        // searched.
        Matcher matcher = pattern.matcher(getBidderAdHtml());
        return matcher.find();
    }

    @Override
    public void adReadyForDisplay(AdForms ad) {
        // Only the first entry of the pod is read.
        this.model = ad.pod.get(0).model;
        if(model == null) {
            bidderResponseHandler.onFailedBidResponse("Bad server response - [No JSON Dict in response!]");
            inProgress = false;
        } else {
            bidderDelta = Long.parseLong(model.creativeData.get("bidderDelta"));
            String strPreBidValue = model.creativeData.get("revenue");
            // Each rejection below is reported to the bid-outcome tracker as NoFill and clears
            // inProgress. Only a missing model or a missing impression URL also reaches the
            // handler.
            if (TextUtils.isEmpty(strPreBidValue)) {
                adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, "0", bidderDelta, clientTimeout);
                inProgress = false;
            } else {
                // Revenue must be an integer string. Example: "150" gives 150 and goes on to the
                // next check, while "-1" is reported as NoFill with "-1" as the value.
                roundedPubRev = Integer.parseInt(strPreBidValue);
                if (roundedPubRev < 0) {
                    adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, bidderDelta, clientTimeout);
                    inProgress = false;
                } else {
                    // Uses the first impression tracking URL.
                    impressionURL = model.trackingURLs.get(TrackingEvent_NEW.Events.Impression).get(0);
                    if(TextUtils.isEmpty(impressionURL)) {
                        bidderResponseHandler.onFailedBidResponse("No Impression URL on creative!");
                        adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, bidderDelta, clientTimeout);
                        inProgress = false;
                    } else {
                        adHTML = model.creativeData.get("html");
                        if(TextUtils.isEmpty(adHTML)) {
                            adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, bidderDelta, clientTimeout);
                            inProgress = false;
                        } else {
                            adWidth = model.width;
                            if(adWidth <= 0) {
                                adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, bidderDelta, clientTimeout);
                                inProgress = false;
                            } else {
                                adHeight = model.height;
                                if(adHeight <= 0){
                                    adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, bidderDelta, clientTimeout);
                                    inProgress = false;
                                } else {
                                    String tempTimeout = model.creativeData.get("clientTimeout");
                                    // A server-supplied "clientTimeout" replaces the local value.
                                    // Example: "500" gives 500, and an empty entry keeps the value
                                    // from sendRequest. The replaced value goes into both the
                                    // response and the outcome call.
                                    clientTimeout = TextUtils.isEmpty(tempTimeout) ?  clientTimeout : Integer.parseInt(tempTimeout);
                                    this.transactionState = model.creativeData.get("transactionState");
                                    this.transactionURL = model.creativeData.get("transactionURL");
                                    // inProgress is already false here only if the client timeout
                                    // fired and reported to the handler. The late bid is then
                                    // recorded as Timeout and not delivered.
                                    if(!inProgress) {
                                        BFALogger.info(TAG, "Client timed out.");
                                        adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.Timeout, strPreBidValue, bidderDelta, clientTimeout);
                                    } else {
                                        // Cleared before the response is built, so a client
                                        // timeout that fires afterwards finds the flag false and
                                        // does nothing.
                                        inProgress = false;
                                        BidderResponse bidResponse = new BidderResponse();
                                        BidderResponseContainer container = new BidderResponseContainer();
                                        bidResponse.clientTimeout = clientTimeout;
                                        bidResponse.currentTransactionState = this.transactionState;
                                        bidResponse.bidderDeltaAfterResponse = this.bidderDelta;
                                        container.preBidValue = roundedPubRev;
                                        container.cacheKey = this.transactionState;
                                        container.adHTML = getBidderAdHtml();
                                        container.width = getBidderAdWidth();
                                        container.height = getBidderAdHeight();
                                        container.impressionURL = getBidderImpressionUrl();
                                        container.clickURL = getBidderClickUrl();
                                        container.isMRAID = isMRAID();
                                        // Example: preBidValue 150 and cache key "abc" give
                                        // "m_ox:150,m_cache_key:abc".
                                        container.keywords = String.format("m_ox:%s,m_cache_key:%s", container.preBidValue, container.cacheKey);
                                        container.createdOn = System.currentTimeMillis();
                                        container.impressed = false;
                                        container.clicked = false;
                                        container.acjArgs = getEncodedPostData(model.creativeData.get("queryparams"));
                                        // The server value is in milliseconds and integer division
                                        // turns it into seconds. Example: "30000" gives 30 and
                                        // "1500" gives 1. When the entry is absent, the configured
                                        // default is used.
                                        container.refreshIntervalInSecs = (model.creativeData.get("refreshInterval") != null)
                                                ? Integer.parseInt(model.creativeData.get("refreshInterval")) / 1000
                                                : BFAConfiguration.default_refresh_interval;
                                        bidResponse.bidderResponseContainer = container;
                                        //Respond back to pub
                                        bidderResponseHandler.onSuccessfulBidResponse(bidResponse);
                                        BFALogger.info(TAG, "Bid Received");
                                        //Notify BidOutcomeCall
                                        adLoadManager.registerAndCallBidOutcomeTrackingCall(model, bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.PriceDetermined, strPreBidValue, bidderDelta, clientTimeout);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private String getEncodedPostData(String queryparams) {
        //Base64 encoded post data for ACJ
        String encoded = null;
        try {
            // NO_PADDING drops trailing '=' and NO_WRAP keeps the result on one line. Example:
            // "a=1" gives "YT0x", and "ab" gives "YWI" where padded Base64 would give "YWI=".
            encoded = Base64.encodeToString(queryparams.getBytes("utf-8"), Base64.NO_PADDING | Base64.NO_WRAP);
        }catch (UnsupportedEncodingException e) {
            BFALogger.warn(TAG, "error in encoding acj post data");
        }
        return encoded;
    }

    @Override
    public void failedToLoadAd(AdError error) {
        String errorMsg = error.getMessage();
        // After a timeout or a response has cleared inProgress, a later error is dropped, so the
        // handler is told only once per load.
        if(inProgress) {
            //Map client and server error codes to readable messages
            switch (error.getMessage().charAt(0)) {
                case '4':
                    errorMsg = String.format("Ad unit mapping failed. Please make sure your delivery domain (%s), Bundle ID (%s) and third party ad unit (%s) are correct", bidderDomain, BFAConfiguration.getPackageName(), bidderAdUnit);
                    break;
                case '5':
                    errorMsg = "OpenX Internal Server Error";
                    break;
            }
            inProgress = false;
            BFALogger.warn(TAG, errorMsg);
            bidderResponseHandler.onFailedBidResponse(errorMsg);
        }
    }
}
