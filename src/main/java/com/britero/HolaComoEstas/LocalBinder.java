package com.britero.HolaComoEstas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process; weak, so the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
