/*
 * AudioCacheMap writes and reads these by name, never by ordinal.
 */
package galdadex.aghanicartoon.spactoon;

/**
 * Where a cached URI stands in its download life cycle.
 */
public enum CacheStatus {
  NONE,
  QUEUED,
  DOWNLOADING,
  DOWNLOADED,
  READY,
  CANCELLED,
  ERROR
}
