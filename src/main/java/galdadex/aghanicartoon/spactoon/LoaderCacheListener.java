/*
 * Behaves as ServiceCacheListener, but takes the service from the loader receiver's field.
 */
package galdadex.aghanicartoon.spactoon;

/**
 * The listener of a freshly loaded map: reaches the service through the loader receiver.
 */
public class LoaderCacheListener extends ServiceCacheListener {
  public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver loaderReceiver) {
    super(loaderReceiver.service);
  }
}
