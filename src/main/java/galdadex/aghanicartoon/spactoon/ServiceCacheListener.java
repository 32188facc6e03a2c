/*
 * Installed as the map's listener, so each status change reaches broadcast receivers and the
 * client listener.
 */
package galdadex.aghanicartoon.spactoon;

/**
 * Turns each status change of the service's map into a STATUS_CHANGE broadcast and passes it on to
 * the listener a client set with AudioCacheService.setListener.
 */
public class ServiceCacheListener implements CacheListener {
  final AudioCacheService service;

  public ServiceCacheListener(AudioCacheService service) {
    this.service = service;
  }

  @Override
  public void onStatusChanged(String fromUri, CacheStatus status) {
    // The broadcast goes first. service.listener is read on every call, so a listener set later is
    // still reached.
    service.broadcastStatusChange(fromUri, status);
    if (service.listener != null)
      service.listener.onStatusChanged(fromUri, status);
  }
}
