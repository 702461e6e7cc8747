package com.dalridex.doraemon.ringtones.offline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service, without keeping the service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {

    final WeakReference<S> serviceRef;

    ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
