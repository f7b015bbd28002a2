package com.alrilio.newchristmassong2017;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. It holds the service weakly, so a binder kept by a client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder( T service )
    {
        this.service = new WeakReference<T>( service );
    }
}
