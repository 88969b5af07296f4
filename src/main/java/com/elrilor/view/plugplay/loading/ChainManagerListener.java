/*
 * Told the outcome of loading an ad chain: the creatives with the chain information, or an
 * AdError; AdQueueItem implements it and passes the result on.
 */
package com.elrilor.view.plugplay.loading;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.models.ChainModel;
import com.elrilor.view.plugplay.models.CreativeProtocol;

import java.util.ArrayList;

public interface ChainManagerListener {
    void creativesLoaded(ArrayList<CreativeProtocol> creatives, ChainModel chainInfo);

    void creativesFailedToLoad(AdError error);
}
