/*
 * Requests an ad chain from the ad server for a MoPub or DFP configuration, turns the first chain
 * item of the response into a ChainElement, and hands it to a CreativeFactory whose results go
 * back to the ChainManagerListener. loadAdChain picks the bidder path, which builds the request
 * parameters, stores the request and starts an AdChainModelController call with an
 * OXMMediatedAdResultCallback. That callback parses the response, fills the element's string data
 * map with size, markup, tracking and transaction values, and runs the factory. The factory
 * reports through CallBacks, which pass the creatives with chainInfo, or the error, to the
 * listener. The request, chainInfo, newElement and success flag are instance state shared by these
 * inner classes.
 */
package com.elrilor.view.plugplay.loading;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.models.AdConfiguration;
import com.elrilor.view.plugplay.models.ChainElement;
import com.elrilor.view.plugplay.models.ChainModel;
import com.elrilor.view.plugplay.models.CreativeProtocol;
import com.elrilor.view.plugplay.models.OXAdRequest;
import com.elrilor.view.plugplay.networking.BaseNetworkTask;
import com.elrilor.view.plugplay.networking.ResponseHandler;
import com.elrilor.view.plugplay.networking.modelcontrollers.AdChainModelController;
import com.elrilor.view.plugplay.networking.parameters.BasicParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.ParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.UserParameters;
import com.elrilor.view.plugplay.networking.tracking.ACJBasicTracking;
import com.elrilor.view.plugplay.networking.tracking.TrackingEventType;
import com.elrilor.view.plugplay.parser.ChainResponse;
import com.elrilor.view.plugplay.parser.RawACJTracking;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

/**
 * ChainManager manages the flow to create new chain of ad adapters.
 * Contains a public method to load a chain.
 * Contains callback classes to manage the final callback of delivery of creatives to the listener.
 */
public class ChainManager {

    private static String TAG = "ChainManager";
    private CreativeFactory creativeFactory = null;

    private ChainManagerListener chainManagerListener;
    private ChainElement newElement;

    /**
     * Request parameter keys; the bidder paths write the configuration id, the source name and the
     * flags under these names.
     */
    private String bidderId = "tp.mb.auid";
    private String bidderSource = "tp.mb.source";
    private String bidderEnabled = "be";
    private String cacheEnabled = "cache";
    private String cacheO = "o";
    private String jsCallback = "callback";
    /**
     * Prepended to the cache token to form the JS callback name, giving "OX_m_" followed by 32 hex
     * digits.
     */
    private String jsCallbackPrefix = "OX_";
    /**
     * Set by the bidder load path and read later by processResponse for the element's load type,
     * so a response is handled with the request that was loaded last.
     */
    private OXAdRequest request;

    private ChainModel chainInfo;

    private AdChainModelController adChainModelController;

    /**
     * Set to true by CallBacks.successCallback; CreativeFactory calls that synchronously, so the
     * flag already reflects the factory call made just before it is read.
     */
    private boolean creativeSuccessfulyLoaded;

    /**
     * A null listener is rejected here, so the callbacks below can call it without checks.
     */
    public ChainManager(ChainManagerListener chainManagerListener) throws AdError {
        // TODO: How to do with multiple creation?
        if (chainManagerListener == null) {
            throw new AdError("ChainManagerListener can not be null in ChainManager");
        }
        this.chainManagerListener = chainManagerListener;
    }

    /**
     * Only MOPUB and DFP identifier types start a request; any other type, or a configuration
     * without a request, returns without any listener callback.
     */
    public void loadAdChain(AdConfiguration config) throws AdError {
        // TODO: Decouple dependencies/control with an adapter
        // TODO : Check load types and then make a decision which bidder to use
        if (config.request != null) {
                switch(config.request.identifier.type)
                {
                    case MOPUB:
                        loadChainForMopub(config);
                        break;
                    case DFP:
                        loadChainForDFP(config);
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Beyond the MoPub parameters, DFP adds cache=1, a fresh cache token under "o", and a JS
     * callback name derived from that same token, so both values match within one request.
     */
    private void loadChainForDFP(AdConfiguration config) {
        if (config.request != null) {
            this.request =     config.request;
            BasicParameterBuilder paramBuilder = new BasicParameterBuilder();
            UserParameters params = this.request.userParameters;
            Hashtable<String, String> dfpParams = new Hashtable<>();
            dfpParams.put(bidderId, config.request.identifier.id);
            dfpParams.put(bidderSource, "dfp");
            dfpParams.put(bidderEnabled, "1");
            dfpParams.put(cacheEnabled, "1");

            String cacheToken = getUUID();
            dfpParams.put(cacheO, cacheToken);
            // The same token generated above is reused here, never a second UUID.
            dfpParams.put(jsCallback,jsCallbackPrefix+ cacheToken);

            // With no userParameters the request goes out without these parameters.
            if (params != null)
                params.setParameters(dfpParams);
            paramBuilder.params = params != null ? params.getParameters() : null;
            adChainModelController = new AdChainModelController(config, paramBuilder);
            // The result arrives through a new OXMMediatedAdResultCallback, whose processResponse
            // reads the request stored above.
            adChainModelController.getAdsACJStyle(new OXMMediatedAdResultCallback());
        }
    }

    // Random UUID without dashes, prefixed with "m_"
    private String getUUID(){
        // For example, a random UUID of 36 characters loses its four dashes to leave 32 hex
        // digits, so the result is "m_" plus those 32, 34 characters in all.
        String uniqueId = UUID.randomUUID().toString();
        return "m_"+uniqueId.replace("-","");
    }


    /**
     * Sends only the configuration id, source "mopub" and the bidder flag; no cache token or JS
     * callback is added.
     */
    private void loadChainForMopub(AdConfiguration config) {
        if (config.request != null) {
            this.request =     config.request;
            ParameterBuilder paramBuilder = new BasicParameterBuilder();
            UserParameters params = this.request.userParameters;
            Hashtable<String, String> mopubparams = new Hashtable<>();
            mopubparams.put(bidderId, config.request.identifier.id);
            mopubparams.put(bidderSource, "mopub");
            mopubparams.put(bidderEnabled, "1");

            if (params != null)
                params.setParameters(mopubparams);
            paramBuilder.params = params != null ? params.getParameters() : null;
            adChainModelController = new AdChainModelController(config, paramBuilder);
            adChainModelController.getAdsACJStyle(new OXMMediatedAdResultCallback());
        }
    }

    public class OXMMediatedAdResultCallback implements ResponseHandler {

        @Override
        public void processError(String err, long proctime) {
            // String concatenation turns a null err into the message "null" instead of passing
            // null to AdError.
            chainManagerListener.creativesFailedToLoad(new AdError(""+err));
        }

        @Override
        public void processErrorSendException(Exception e, long proctime) {
            // The same concatenation gives the message "null" when the exception carries no
            // message.
            chainManagerListener.creativesFailedToLoad(new AdError(""+e.getMessage()));
        }

        @Override
        public void processResponse(BaseNetworkTask.GetUrlResult result, BaseNetworkTask.GetUrlParams params) {
            ArrayList<CreativeProtocol> creatives;
            creatives = new ArrayList<>();

            // The raw response body is parsed here; every value below comes from the parsed chain,
            // apart from the response time and the query parameters.
            ChainResponse chain = new ChainResponse(result.response);

            // Only the first chain item of the first ad unit is used; ChainResponse reports an empty
            // adUnits or chainItems list as a parse error, which takes the error branch.
            if(!chain.hasParseError()) {
            ChainModel chainInfo = new ChainModel();
            // The new model and element are also stored on the outer ChainManager, and this
            // chainInfo is the one passed to the listener on success.
            ChainManager.this.chainInfo = chainInfo;
            ChainElement newElement = new ChainElement(request.loadType);
            ChainManager.this.newElement = newElement;
            // Width and height are stored as decimal strings and parsed back to int by
            // CreativeFactory, which treats an empty value as 0.
            newElement.data.put("width", Integer.toString(chain.ads.adUnits.get(0).chainItems.get(0).width));
            newElement.data.put("height", Integer.toString(chain.ads.adUnits.get(0).chainItems.get(0).height));
            // The fixed name "HTML" makes CreativeFactory select its HTMLCreative path.
            newElement.data.put("name", "HTML");

            newElement.data.put("type", chain.ads.adUnits.get(0).chainItems.get(0).type);

            newElement.data.put("media", chain.ads.adUnits.get(0).chainItems.get(0).media);
            newElement.data.put("trackingURL", chain.ads.recordTemplate);
            // AdLoadManager later reads this value as the transaction state when it builds the bid
            // outcome URL.
            newElement.data.put("transactionState", chain.ads.adUnits.get(0).chainItems.get(0).transaction);
            newElement.data.put("html", chain.ads.adUnits.get(0).chainItems.get(0).getHTML());
            newElement.data.put("revenue", chain.ads.adUnits.get(0).chainItems.get(0).bid_round_val);
            newElement.data.put("clientTimeout", chain.ads.timeout_from_adresponse);
            newElement.data.put("transactionURL", chain.ads.adUnits.get(0).chainItems.get(0).transactionUrl);
            newElement.data.put("queryparams",params.queryParams);
            // The network response time, as a decimal string, recorded as the bidder delta.
            newElement.data.put("bidderDelta",String.valueOf(result.responseTime));
            newElement.data.put("refreshInterval",String.valueOf(chain.ads.adUnits.get(0).getRefreshInterval()));

            // Tracking is derived from the chain item's transaction, the ad medium and the record
            // template; only the formatted impression and click URLs are kept in the map.
            RawACJTracking acjTracking = new RawACJTracking(
                    chain.ads.adUnits.get(0).chainItems.get(0).transaction,
                    chain.ads.medium,
                    chain.ads.recordTemplate);

                ArrayList<ACJBasicTracking> acjBasicTrackingArray = acjTracking.trackingEventsForACJ();
            // Either value is null when no tracking entry of that type exists, and CreativeFactory
            // then registers no tracking for it.
            newElement.data.put("impressionURL",getTrackingURLForEvent(acjBasicTrackingArray, TrackingEventType.TrackingEventEnum.Impression));
            newElement.data.put("clickURL",getTrackingURLForEvent(acjBasicTrackingArray, TrackingEventType.TrackingEventEnum.Click));

                try {
                    // A new factory per response, wired to CallBacks so its results reach the
                    // listener together with this chainInfo.
                    creativeFactory = new CreativeFactory(new CallBacks());
                } catch (AdError adError) {
                    BFALogger.warn(TAG,"CreativeFactory creation failed");
                    chainManagerListener.creativesFailedToLoad( new AdError("CreativeFactory creation failed " + adError.getMessage()));
                }
            // The factory works synchronously and reports success or failure through CallBacks
            // before this call returns.
            creativeFactory.attemptCreativesFromChainElement(newElement);
            if (!creativeSuccessfulyLoaded) {
                //TODO: Add error to serverAdapterDiagnostic
            }
            } else {
                // A parse error is reported with the parser's own message, and no element or
                // factory is created.
                chainManagerListener.creativesFailedToLoad(new AdError(chain.getParseErrorMsg()));
            }
        }

    }

    public class CallBacks implements CallBacksInterface {

        @Override
        public void successCallback(ArrayList<CreativeProtocol> creatives) {
            // The listener receives the creatives together with the chainInfo stored by
            // processResponse, before the success flag is set.
            chainManagerListener.creativesLoaded(creatives, chainInfo);
            creativeSuccessfulyLoaded = true;
        }

        @Override
        public void failureCallback(AdError err) {
            // The error is logged, then passed to the listener unchanged.
            BFALogger.error(TAG, "Failed with - " + err);
            chainManagerListener.creativesFailedToLoad(err);
        }
    }

    public interface CallBacksInterface {
        void successCallback(ArrayList<CreativeProtocol> creatives);
        void failureCallback(AdError err);
    }

    /**
     * Scans every tracking entry and keeps the formatted URL of the last one whose event type
     * equals type; an empty list or no match returns null.
     */
    private String getTrackingURLForEvent(ArrayList<ACJBasicTracking> acjBasicTrackingArray, TrackingEventType.TrackingEventEnum type){
        Iterator<ACJBasicTracking> i = acjBasicTrackingArray.iterator();
        String url = null;
        while(i.hasNext()) {
            ACJBasicTracking tracking = i.next();
            if(tracking.getTrackingEventType().equals(type)){
                BFALogger.debug(TAG, "iterating match: "+tracking.getTrackingEventType());
                url = tracking.formatTrackingURL();
            }
        }
        return url;
    }
}
