package com.ixlerel.dev14189.app877130;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by a bound service's onBind; serviceRef gives the client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
