/*
 * A client that binds receives this binder and reaches the service through serviceReference, whose
 * get() returns null once the service has been collected.
 */
package com.evdenix.mamamooallsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services. It holds the service weakly, so a client that
 * outlives the service does not keep it in memory.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
