package com.obratix.pikatansikatanlondo;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients cast the IBinder they receive and get
 * the service from the weak reference, which may already be cleared.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * The bound service
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
