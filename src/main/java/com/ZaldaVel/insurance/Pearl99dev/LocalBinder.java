package com.ZaldaVel.insurance.Pearl99dev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; the weak reference lets the service be collected
 * once it is destroyed, even while a client still holds the binder.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
