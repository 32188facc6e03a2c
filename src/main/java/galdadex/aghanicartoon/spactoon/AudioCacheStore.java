/*
 * Lists the cache operations keyed by source URI. In AudioCacheMap's implementation, reads of an
 * unknown URI add nothing, while writes create the item.
 */
package galdadex.aghanicartoon.spactoon;

/**
 * The audio cache as AudioCacheService and its clients see it: items keyed by their source URI.
 */
public interface AudioCacheStore {
  boolean isDownloaded(String fromUri);

  String getSourceUrl(String fromUri);

  String getTargetPath(String fromUri);

  CacheStatus getStatus(String fromUri);

  void setListener(CacheListener listener);

  String generatePath(String fromUri);

  void setTargetPath(String fromUri, String filePath);

  void setDownloaded(String fromUri, boolean downloaded);

  void setStatus(String fromUri, CacheStatus status);

  void setPriority(String fromUri, int priority);

  /**
   * In AudioCacheMap the priority is set before the status, so the status listener already sees
   * the new priority.
   */
  void setPriorityAndStatus(String fromUri, int priority, CacheStatus status);

  boolean hasItem(String fromUri);

  String getCacheDirectory();

  CacheItem getCacheItem(String fromUri);
}
