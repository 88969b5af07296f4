/*
 * The constructor creates the ChainManager with this item as its listener, so load() starts the
 * chain and the result comes back through creativesLoaded or creativesFailedToLoad. Both pass the
 * result on to the AdQueueItemListener given at construction.
 */
package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.loading.ChainManager;
import com.elrilor.view.plugplay.loading.ChainManagerListener;

import java.util.ArrayList;

/**
 * One ad load: runs a ChainManager for the configuration and reports the loaded creatives, as
 * AdForms in data, to its listener.
 */
public class AdQueueItem implements ChainManagerListener {
    public AdForms data;

    private AdConfiguration adConfiguration;
    private AdQueueItemListener adQueueItemListener;
    private ChainManager chainManager;

    public AdQueueItem(AdConfiguration adConfiguration, AdQueueItemListener adQueueItemListener) throws AdError {
        this.adConfiguration = adConfiguration;
        this.adQueueItemListener = adQueueItemListener;
        this.chainManager = new ChainManager(this);
    }

    public void load() throws AdError {
        chainManager.loadAdChain(adConfiguration);
    }

    @Override
    public void creativesLoaded(ArrayList<CreativeProtocol> creatives, ChainModel chainInfo) {
        // data is set before the listener is told, so adQueueItemIsReady can read it from the
        // item; chainInfo is not kept.
        data = new AdForms(creatives);
        adQueueItemListener.adQueueItemIsReady(this);
    }

    @Override
    public void creativesFailedToLoad(AdError error) {
        // On failure, data keeps its earlier value, which is null if nothing has loaded yet.
        adQueueItemListener.adQueueItemFailedToLoad(error, this);
    }
}
