package com.ixlerel.dev14189.app877130;

/**
 * One entry of an AudioCacheMap. path is the entry's key, the track's url; localPath is where its
 * file is kept and lockedPath the file a running download writes to.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public boolean pinned;
    public CacheItemState state = CacheItemState.NONE;
    String localPath = "";
    String lockedPath = "";
    int progress;
    boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
