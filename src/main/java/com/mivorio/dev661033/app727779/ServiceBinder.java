/*
 * Hands a bound screen a direct way back to the service object, which works only inside the same
 * process.
 */
package com.mivorio.dev661033.app727779;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's own services hand to the screens that bind them: it leads back to the
 * service itself (same process), without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so every caller must check the
     * result before using it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
