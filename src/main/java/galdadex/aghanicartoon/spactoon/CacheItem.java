/*
 * A mutable record of one cached URI whose public fields AudioCacheMap reads and writes directly.
 */
package galdadex.aghanicartoon.spactoon;

/**
 * One cached URI: where it comes from, where it is stored and how far its download got.
 */
public class CacheItem {
  /**
   * The defaults are empty strings, so a new item can pass through writeTo.
   */
  public String sourceUrl = "";
  public String targetPath = "";
  public boolean downloaded;
  public CacheStatus status = CacheStatus.NONE;
  public int priority;

  /**
   * The item for an unknown URI.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
