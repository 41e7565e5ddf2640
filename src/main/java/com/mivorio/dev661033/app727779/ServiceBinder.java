package com.mivorio.dev661033.app727779;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: the screen reaches the service through serviceRef.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
