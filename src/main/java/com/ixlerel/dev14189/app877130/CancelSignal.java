package com.ixlerel.dev14189.app877130;

/**
 * A cancel flag handed to a cache map's file jobs. cancel() may come from another thread than the
 * job that checks isCancelled().
 */
public class CancelSignal {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
