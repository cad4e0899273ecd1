/*
 * Wraps the service for an in-process binder; clients read it through service.get(), which gives
 * null once the service has been collected.
 */
package com.valleno.ftr;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak so a client that
 * keeps the binder does not keep a destroyed service.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
