/*
 * A single process-wide cache maps transaction-state keys to bid containers. BidderManager stores
 * each successful bid here, and a lookup removes the entry it returns, so each stored container is
 * handed out at most once. The backing map is static and is shared by every caller of getInstance.
 */
package com.elrilor.view.plugplay.bidder;

import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.util.HashMap;

public class CacheService {
    private static String TAG = "CacheService";

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static CacheService ourInstance = new CacheService();
    private static HashMap<String, BidderResponseContainer> containerDictionary = new HashMap<>();

    public static CacheService getInstance() {
        return ourInstance;
    }

    private CacheService() {
    }

    public void setBidderResponseContainer(String cacheKey, BidderResponseContainer cacheValue) {
        BFALogger.debug(TAG, "cache: adding: "+ cacheKey);
        // Storing under an existing key replaces the earlier container without warning.
        containerDictionary.put(cacheKey, cacheValue);
    }

    /**
     * Returns null for an unknown key, and a second lookup with the same key also returns null
     * because the first one removed the entry.
     */
    public BidderResponseContainer getBidderResponseContainerForKey(String cacheKey) {
        BidderResponseContainer contr = containerDictionary.get(cacheKey);
        BFALogger.debug(TAG, "cache: got this container from cache "+ contr +"for cachekey: " + cacheKey + " in dictionary of length: " + count());
        if (contr != null) {
            // consumed entries are removed from the cache
            BFALogger.debug(TAG, "cache: consuming: "+cacheKey);
            containerDictionary.remove(cacheKey);
        }
        return contr;
    }

    public int count() {
        return containerDictionary.size();
    }
}
