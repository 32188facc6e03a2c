/*
 * Called by AudioCacheMap.setStatus after each new status is stored.
 */
package galdadex.aghanicartoon.spactoon;

/**
 * Hears each status change of a cached URI.
 */
public interface CacheListener {
  void onStatusChanged(String fromUri, CacheStatus status);
}
