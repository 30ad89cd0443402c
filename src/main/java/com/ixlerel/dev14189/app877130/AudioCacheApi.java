package com.ixlerel.dev14189.app877130;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
