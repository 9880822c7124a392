package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound client gets; it hands the client the service.
 */
public class ServiceBinder<T> extends Binder {

    private final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    public T getService() {
        return service.get();
    }
}
