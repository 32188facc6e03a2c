/*
 * Lets a client bound to AudioCacheService call it directly, which works only within the same
 * process.
 */
package galdadex.aghanicartoon.spactoon;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder extends Binder {
  private final AudioCacheService service;

  public ServiceBinder(AudioCacheService service) {
    this.service = service;
  }

  public AudioCacheService getService() {
    return service;
  }
}
