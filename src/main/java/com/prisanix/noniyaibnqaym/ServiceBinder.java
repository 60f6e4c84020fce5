package com.prisanix.noniyaibnqaym;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. serviceReference.get() gives the service, or null
 * once it has been collected.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
