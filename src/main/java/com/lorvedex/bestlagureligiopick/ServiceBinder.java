package com.lorvedex.bestlagureligiopick;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind: it hands the bound service to the client.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    this.serviceRef = new WeakReference<>(service);
  }
}
