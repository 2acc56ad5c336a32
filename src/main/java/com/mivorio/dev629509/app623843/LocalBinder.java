package com.mivorio.dev629509.app623843;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a bound client reaches the service through
 * serviceRef, a reference that can return null once the service is gone.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
