package com.alsario.dev41191;

import android.os.Binder;

/**
 * The binder a local service hands its clients; a bound client gets the service itself from it.
 */
public class LocalBinder<T> extends Binder {

  private final T service;

  public LocalBinder(T service){
    this.service = service;
  }

  public T getService(){
    return service;
  }
}
