/*
 * The weak reference is the only link from binder to service, so a client must check get() for
 * null every time it uses it.
 */
package com.dorvavia.Disco.Radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds the service
 * only weakly, so a client that keeps the binder does not keep a destroyed service alive; a
 * client reads it with ((ServiceBinder) binder).serviceRef.get(), which can be null.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Set once in the constructor and never changed, so the binder always points at the service it
     * was made for.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
