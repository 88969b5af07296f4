/*
 * Turns the current AdConfiguration into AdQueueItem loads, relays their outcome to an
 * AdLoadManagerListener, and fires bid-outcome tracking for a loaded creative. Each load() call
 * creates a fresh AdQueueItem with this manager as its AdQueueItemListener, keeps it in queue and
 * starts it. The item reports back through adQueueItemIsReady or adQueueItemFailedToLoad, which
 * pass the item's data or the error to the listener given at construction.
 * registerAndCallBidOutcomeTrackingCall reads the transaction state that ChainManager stores in
 * the creative data map, builds a single bid-outcome URL and fires it through the model's
 * tracking.
 */
package com.elrilor.view.plugplay.loading;

import android.text.TextUtils;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.models.AdConfiguration;
import com.elrilor.view.plugplay.models.AdQueueItem;
import com.elrilor.view.plugplay.models.AdQueueItemListener;
import com.elrilor.view.plugplay.models.CreativeModel;
import com.elrilor.view.plugplay.models.TrackingEvent_NEW;
import com.elrilor.view.plugplay.networking.parameters.BidOutcomeParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.ParameterBuilder;
import com.elrilor.view.plugplay.networking.urlBuilder.OpenXBOPathBuilder;
import com.elrilor.view.plugplay.networking.urlBuilder.URLBuilder;
import com.elrilor.view.plugplay.networking.urlBuilder.URLComponents;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.ArrayList;

/**
 * Manages the flow of creating Chain and ad creatives
 */
public class AdLoadManager implements AdQueueItemListener {

    private static String TAG = "AdLoadManager";

    /**
     * Public and replaceable by callers before load(); when it is null, load() only logs a warning
     * and the listener hears nothing.
     */
    public AdConfiguration adConfiguration = new AdConfiguration();

    /**
     * Holds every AdQueueItem started by load(), in start order, including those that later fail.
     */
    private ArrayList<AdQueueItem> queue ;
    /**
     * Collects only the items that reported ready, each added before the listener is told.
     */
    private ArrayList<AdQueueItem> adQueueItemList = null;
    private AdLoadManagerListener adLoadManagerListener = null;

    private AdQueueItem newItem;

    public AdLoadManager(AdLoadManagerListener adLoadManagerListener) throws AdError {
        if (adLoadManagerListener == null) {
           throw new AdError("AdLoadManagerListener can not be null in AdLoadManager");
        }
        this.queue = new ArrayList<>();
        this.adLoadManagerListener = adLoadManagerListener;
        init();
    }

    private void init(){
        adQueueItemList = new ArrayList<>();
    }

    public void load() {
        if (this.adConfiguration != null) {
            try {
                newItem = new AdQueueItem(this.adConfiguration,this);
                // The item is added to queue before load() starts it, so it is already tracked if
                // it reports back during that call.
                queue.add(newItem);
                newItem.load();
            } catch (AdError adError) {
                BFALogger.warn(TAG,"AdQueueItem creation failed: " + adError.getMessage());
                // Construction failures reach the listener through the same failedToLoadAd path as
                // load failures reported by the item.
                adLoadManagerListener.failedToLoadAd(adError);
            }
        } else {
            BFALogger.warn(TAG,"No ad request configuration to load");
        }

    }

    @Override
    public void adQueueItemIsReady(AdQueueItem adQueueItem) {
        this.adQueueItemList.add(adQueueItem);
        adLoadManagerListener.adReadyForDisplay(adQueueItem.data);
    }

    @Override
    public void adQueueItemFailedToLoad(AdError error, AdQueueItem adQueueItem) {
        if(adLoadManagerListener != null) {
            adLoadManagerListener.failedToLoadAd(error);
        }
    }


    /**
     * ts is read from the creative data map under "transactionState", the key ChainManager fills
     * from the chain item's transaction; a null model or an empty ts only logs a warning and sends
     * nothing.
     */
    public void registerAndCallBidOutcomeTrackingCall(CreativeModel model, String domain, BidOutcomeParameterBuilder.BidOutcomeResult result, String price,
                                                      long delta, int timeout)
    {
        if(model == null)
        {
            BFALogger.warn(TAG, "Model can't be null!");

        } else {
            String ts = model.creativeData.get("transactionState");
            if(TextUtils.isEmpty(ts)) {
                BFALogger.warn(TAG, "No TS. Couldn't make bid outcome call");
            } else
            {
                ArrayList<ParameterBuilder> boParameterBuilderArray = new ArrayList<>();
                boParameterBuilderArray.add(new BidOutcomeParameterBuilder(ts, price, result, delta, timeout));
                URLBuilder boUrlBuilder = new URLBuilder(new OpenXBOPathBuilder(), boParameterBuilderArray);
                URLComponents components = boUrlBuilder.buildURL(domain);
                ArrayList<String> boUrls = new ArrayList<>();
                boUrls.add(components.fullURL());
                // The single URL is registered under BidOutcome before trackEvent fires that same
                // event.
                model.registerTrackingEvent(TrackingEvent_NEW.Events.BidOutcome, boUrls);
                model.trackEvent(TrackingEvent_NEW.Events.BidOutcome);
            }
        }
    }

}
