/*
 * Generic binder; T is the service class a client gets back after binding.
 */
package com.dj.hotdisco;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; clients take the service from serviceReference.
 * The reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        // get() returns null once the service has been collected, so clients must check it before
        // use.
        serviceReference = new WeakReference<T>(service);
    }
}
