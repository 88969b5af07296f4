/*
 * Told whether an AdQueueItem's creatives are ready or failed to load, with the item passed back.
 */
package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.errors.AdError;

public interface AdQueueItemListener {
    void adQueueItemIsReady(AdQueueItem adQueueItem);

    void adQueueItemFailedToLoad(AdError error, AdQueueItem adQueueItem);
}
