/*
 * Carries the service, URI and path from the start of a delete to FileDeleteTask's result, then
 * either updates the item or reports the failure.
 */
package galdadex.aghanicartoon.spactoon;

/**
 * Updates the item and tells the app once FileDeleteTask has run for it.
 */
public class FileDeleteCallback {
  private final AudioCacheService service;
  private final String fromUri;
  private final String targetPath;

  public FileDeleteCallback(AudioCacheService service, String fromUri, String targetPath) {
    this.service = service;
    this.fromUri = fromUri;
    this.targetPath = targetPath;
  }

  void onDeleted(boolean deleted) {
    if (deleted) {
      // Only a successful delete clears the flag and sets READY; a failed delete leaves the item
      // as it was.
      service.setDownloaded(fromUri, false);
      service.setStatus(fromUri, CacheStatus.READY);
      service.broadcastDeleted(fromUri, targetPath);
    } else {
      service.broadcastErrorMessage(targetPath, "Could not delete " + targetPath);
    }
  }
}
