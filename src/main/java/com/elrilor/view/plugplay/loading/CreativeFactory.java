/*
 * Builds creatives from a ChainElement's data map and reports them synchronously through
 * ChainManager.CallBacksInterface. The element's "name" value plus "Creative" selects the creative
 * type, and only "HTMLCreative" is handled: a CreativeModel is filled from the map, impression and
 * click URLs are registered as tracking events, and an HTMLCreative is constructed. Success passes
 * the factory's accumulated creatives list to successCallback; an AdError from the HTMLCreative
 * constructor goes to failureCallback.
 */
package com.elrilor.view.plugplay.loading;

import android.text.TextUtils;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.models.ChainElement;
import com.elrilor.view.plugplay.models.CreativeModel;
import com.elrilor.view.plugplay.models.CreativeProtocol;
import com.elrilor.view.plugplay.models.HTMLCreative;
import com.elrilor.view.plugplay.models.TrackingEvent_NEW;
import com.elrilor.view.plugplay.networking.tracking.TrackingManager;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.ArrayList;

/**
 * Responsible for the creation of creative adapters.
 * Provides a public method to create creative adapters for a element of a chain. Please note a chain is made up of multiple elements such as
 * adserver element, creative element etc.
 */
public class CreativeFactory {

    private static String TAG = "CreativeFactory";
    /**
     * Created once per factory and appended to on each HTMLCreative success; the whole list is
     * passed to successCallback.
     */
    private ArrayList<CreativeProtocol> creatives;
    private ChainManager.CallBacksInterface callBacksInterface;

    public CreativeFactory(ChainManager.CallBacksInterface callBacksInterface) throws AdError {
        creatives = new ArrayList<>();
        // A null callback is rejected, since every result is reported only through it.
        if (callBacksInterface == null) {
            throw new AdError("CreativeFactoryListener can not be null in CreativeFactory");
        }
        this.callBacksInterface = callBacksInterface;
    }

    public void attemptCreativesFromChainElement(ChainElement element)
    {
        attemptAUIDCreative(element,callBacksInterface);
    }

    private void attemptAUIDCreative(ChainElement element, ChainManager.CallBacksInterface callBacksInterface) {

        String adapterName;

        // An empty or missing name falls back to "INVALID", which yields "INVALIDCreative" and
        // therefore no creative.
        if (TextUtils.isEmpty(element.data.get("name"))) {
            adapterName = "INVALID";  // People write bad chains of AD
        } else {
            adapterName = element.data.get("name");
        }

        String creativeClassName = adapterName + "Creative";
        BFALogger.debug(TAG,"CreativeProtocol Protocol Class Name = "+ creativeClassName);


        // Any class name other than "HTMLCreative" ends the attempt without calling either
        // callback.
        if(creativeClassName.equals("HTMLCreative")){

            TrackingManager trackingManager =  TrackingManager.getInstance();
            CreativeModel model = new CreativeModel(trackingManager);
            model.displayType = CreativeModel.DisplayType.Master;
            model.sequenceNumber=1;
            // For example, a width value of "300" becomes 300 and an absent or empty value becomes
            // 0; a non-numeric value makes parseInt throw NumberFormatException.
            model.width = TextUtils.isEmpty(element.data.get("width")) ?  0 : Integer.parseInt(element.data.get("width"));
            model.height =  TextUtils.isEmpty(element.data.get("height")) ?  0 : Integer.parseInt(element.data.get("height"));

            model.postQueryParams = element.data.get("queryparams");
            model.refreshInterval = element.data.get("refreshInterval");

            // The model shares the element's map itself, so later readers of creativeData, such as
            // the bid outcome call, see the same keys ChainManager filled in.
            model.creativeData = element.data;
            ArrayList<String> riUrls = new ArrayList<>();
            ArrayList<String> rcUrls = new ArrayList<>();

            // Each tracking event is registered only when its URL is present, with a one-element
            // URL list.
            if(!TextUtils.isEmpty(element.data.get("impressionURL"))) {
                riUrls.add(element.data.get("impressionURL"));
                model.registerTrackingEvent(TrackingEvent_NEW.Events.Impression, riUrls);
            }
            if(!TextUtils.isEmpty(element.data.get("clickURL"))) {
                rcUrls.add(element.data.get("clickURL"));
                model.registerTrackingEvent(TrackingEvent_NEW.Events.Click, rcUrls);
            }

            try {
                HTMLCreative newCreative = new HTMLCreative(model, element.loadType);
                creatives.add(newCreative);
                // Success is reported synchronously, inside this call, with the list that now
                // includes the new creative.
                callBacksInterface.successCallback(creatives);
            } catch (AdError adError) {
                callBacksInterface.failureCallback(adError);
            }
        }
    }
}
