/*
 * Runs an Android service that keeps a map of cached audio entries keyed by source URI. It hands
 * loading, saving, downloading and deleting to other services or tasks. Three broadcast receivers
 * take their results, update the shared map and state fields, and send them on as AudioCache
 * broadcasts. Switching cache files follows a fixed order. requestLoad saves the current file, and
 * only when the saver reports back is the pending file loaded. The loaded map then replaces
 * cacheMap wholesale.
 */
package galdadex.aghanicartoon.spactoon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method forwards to cacheMap. After onDestroy nulls the map, these methods
 * return "", false, CacheStatus.NONE or CacheItem.empty() instead, and the setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private final Handler handler = new Handler();
  /**
   * The loader receiver replaces this with the map parcelled in its LOADED broadcast, and
   * onDestroy sets it to null, which is why the forwarding methods check it for null.
   */
  AudioCacheStore cacheMap = new AudioCacheMap();
  CacheListener listener;
  /**
   * Names the cache file whose contents are in cacheMap; it stays empty until a LOADED broadcast
   * arrives, and saveCache ignores an empty name, so onDestroy saves nothing if no file was ever
   * loaded.
   */
  String loadedFilename = "";
  /**
   * Holds a file to load once the current save ends; it is cleared when that load is started or
   * when the file turns out to be loaded already.
   */
  String pendingFilename = "";
  boolean loading;
  /**
   * Name of the load in flight; loadCache skips a second request for the same name, and the loader
   * receiver ignores results whose FILENAME differs, so stale broadcasts do not replace the map.
   */
  String loadingFilename;
  boolean saving;
  /**
   * Name of the save in flight; it works like loadingFilename for saveCache and the saver
   * receiver.
   */
  String savingFilename;

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder(this);
  }

  @Override
  public void onCreate() {
    ConnectivityHelper.setContext(this);

    // The field initializer already creates a map, so this only replaces a null or the shared
    // EMPTY instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap();
    }

    // On a newly loaded map, the loader receiver replaces this listener with a
    // LoaderCacheListener.
    cacheMap.setListener(new ServiceCacheListener(this));

    // Each receiver is registered only while its field is null, and onDestroy unregisters it and
    // nulls the field, so one registration is paired with one unregistration.
    if (downloaderReceiver == null) {
      IntentFilter iFilter = new IntentFilter("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.DOWNLOADED");
      iFilter.addAction("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.DOWNLOADING");
      iFilter.addAction("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.CANCELLED");
      iFilter.addAction("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver(this);
      if (downloaderReceiver != null)
        registerAppReceiver(downloaderReceiver, iFilter);
    }

    if (saverReceiver == null) {
      IntentFilter iFilter = new IntentFilter("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.SAVED");
      iFilter.addAction("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.CANCELLED");
      iFilter.addAction("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver(this);
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, iFilter);
        // Resets the save state together with registration so a leftover savingFilename cannot
        // make saveCache skip the first save.
        saving = false;
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter iFilter = new IntentFilter("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.LOADED");
      iFilter.addAction("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.CANCELLED");
      iFilter.addAction("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver(this);
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, iFilter);
        loading = false;
        loadingFilename = "";
      }
    }
  }

  /**
   * On API 33 (TIRAMISU) and later, receivers registered at runtime must state whether they are
   * exported; RECEIVER_NOT_EXPORTED limits them to broadcasts from this app. Older versions use
   * the two-argument overload.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // START and SET_ITEM do nothing here beyond getting the service started.
    if (action.equals("galdadex.aghanicartoon.spactoon.AudioCache.action.START")) {
      // nothing else to do
    } else if (action.equals("galdadex.aghanicartoon.spactoon.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to the default cache file name; LOAD_CACHE
      // below does the same.
      if (filename == null || filename.length() == 0)
        filename = "galdadex.aghanicartoon.spactoon_cache.dat";
      this.saveCache(filename);
    } else if (action.equals("galdadex.aghanicartoon.spactoon.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
      if (filename == null || filename.length() == 0)
        filename = "galdadex.aghanicartoon.spactoon_cache.dat";
      this.loadCache(filename);
    } else if (action.equals("galdadex.aghanicartoon.spactoon.AudioCache.action.SET_ITEM")) {
      // nothing else to do
    } else if (action.equals("galdadex.aghanicartoon.spactoon.AudioCache.action.DOWNLOAD")) {
      boolean overwrite;
      boolean autoplay;
      String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
      // Both flags default to false when the extra is absent.
      overwrite = intent.getBooleanExtra("galdadex.aghanicartoon.spactoon.extra.OVERWRITE", false);
      autoplay = intent.getBooleanExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY",  false);
      this.enqueueDownload(fromUri, overwrite, autoplay);
    } else if (action.equals("galdadex.aghanicartoon.spactoon.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
      this.deleteCachedFile(fromUri);
    }
    // START_NOT_STICKY means the system does not recreate the service just to redeliver a command,
    // so a request lost when the process is killed must be sent again.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFilename = "";
    }

    // This runs after savingFilename was cleared above, so the duplicate-save guard cannot skip
    // it. It must also come before cacheMap is nulled, because saveCache returns early on a null
    // map. The SAVED broadcast is no longer handled here, since the saver receiver is already
    // unregistered.
    saveCache(loadedFilename);

    if (cacheMap != null) {
      cacheMap.setListener(null);
    }

    cacheMap = null;
  }

  @Override
  public final boolean isDownloaded(String fromUri) {
    return cacheMap != null && cacheMap.isDownloaded(fromUri);
  }

  @Override
  public final String getSourceUrl(String fromUri) {
    return cacheMap != null ? cacheMap.getSourceUrl(fromUri) : "";
  }

  @Override
  public final String getTargetPath(String fromUri) {
    return cacheMap != null ? cacheMap.getTargetPath(fromUri) : "";
  }

  @Override
  public final CacheStatus getStatus(String fromUri) {
    return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheStatus.NONE;
  }

  /**
   * Starts AudioCacheLoader for the file, and the result comes back through
   * AudioCacheLoaderReceiver. For example, calling loadCache("a.dat") twice before LOADED arrives
   * sends one request, because the second call matches loadingFilename.
   */
  final void loadCache(String filename) {
    if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(loadingFilename)) {
      return;
    }

    final Intent reqIntent = new Intent(this, AudioCacheLoader.class);
    reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME", filename);
    loading = true;
    loadingFilename = filename;
    startService(reqIntent);
    // The pending request is satisfied by this load, so clearing it stops the saver receiver from
    // loading the same file again.
    if (filename.equals(pendingFilename))
      pendingFilename = "";
  }

  public final void cancelDownload(String fromUri) {
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
      return;

    CacheStatus status = cacheMap.getStatus(fromUri);
    // Only an entry whose status is DOWNLOADING gets a cancel request; a QUEUED entry or one in
    // any other state returns without effect.
    if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
      final Intent intent = new Intent("galdadex.aghanicartoon.spactoon.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
      intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI", fromUri);
      startService(intent);
    }
  }

  /**
   * Returns false for a null map, an empty URI, no connectivity, or an entry not marked
   * downloaded; otherwise it returns true, even when the target path is empty and nothing is done.
   */
  public final boolean deleteCachedFile(String fromUri) {
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityHelper.isAvailable()) {
      return false;
    } else if (!cacheMap.isDownloaded(fromUri)) {
      return false;
    } else {
      String targetPath = cacheMap.getTargetPath(fromUri);
      if (targetPath != null && targetPath.length() > 0) {
        File file = new File(targetPath);
        // An existing file is deleted asynchronously, and FileDeleteCallback gets the URI and path
        // for when the task ends. A file that is already gone is reset in the map at once: not
        // downloaded, status READY.
        if (file.exists()) {
          FileDeleteCallback callback = new FileDeleteCallback(this, fromUri, targetPath);
          FileDeleteTask task = new FileDeleteTask(callback);
          task.execute(targetPath);
        } else {
          cacheMap.setDownloaded(fromUri, false);
          cacheMap.setStatus(fromUri, CacheStatus.READY);
        }
      }
      return true;
    }
  }

  /**
   * Returns true when the file is already cached, which sends an ALREADY_IN_CACHE broadcast, or
   * when a download has been started; it returns false on bad input or no connectivity. For
   * example, with overwrite false, an entry marked downloaded whose file is missing falls through
   * and is downloaded again.
   */
  public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay) {
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
      return false;

    if (!overwrite && cacheMap.isDownloaded(fromUri)) {
      String targetPath = cacheMap.getTargetPath(fromUri);
      File file = new File(targetPath);
      if (file.exists()) {
        cacheMap.setStatus(fromUri, CacheStatus.READY);
        final Intent intent = new Intent();
        intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI", fromUri);
        intent.putExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH", targetPath);
        intent.putExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
        return true;
      }
    }

    if (ConnectivityHelper.isAvailable()) {
      // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves the entry
      // to DOWNLOADING, DOWNLOADED, ERROR or CANCELLED.
      cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

      File targetDir = new File(cacheMap.getCacheDirectory());
      // The result of mkdirs is not checked; it only ensures that the cache directory exists
      // before the path inside it is used.
      targetDir.mkdirs();

      // A fresh path is generated and stored for every download, and TO_PATH reads it back from
      // the map.
      String targetPath = cacheMap.generatePath(fromUri);
      cacheMap.setTargetPath(fromUri, targetPath);
      final Intent reqIntent = new Intent(this, FileDownloader.class);
      reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI", fromUri);
      reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH", cacheMap.getTargetPath(fromUri));
      reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.ACCEPT_HEADER", "audio/*");
      reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY", autoplay);
      // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
      // the cached-file shortcut above is taken.
      reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.OVERWRITE", false);
      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      // Tells the downloader to reject responses of type text/html.
      unacceptableMimeTypes.add("text/html");
      reqIntent.putStringArrayListExtra("galdadex.aghanicartoon.spactoon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

      startService(reqIntent);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sends the whole map, parcelled as an AudioCacheMap, to AudioCacheSaver. The cast requires
   * cacheMap to be that class. A second save of the same file is skipped while the first is in
   * flight, and the saver receiver clears savingFilename.
   */
  private void saveCache(String filename) {
    if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) {
      return;
    }

    final Intent reqIntent = new Intent(this, AudioCacheSaver.class);
    reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
    reqIntent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME", filename);
    saving = true;
    savingFilename = filename;
    startService(reqIntent);
  }

  /**
   * With nothing loaded, the file is loaded directly. When a different file is loaded, the current
   * one is saved first, and the saver receiver then loads the pending file on SAVED, CANCELLED or
   * ERROR. For example, with "a.dat" loaded, requestLoad("b.dat") sets pendingFilename to "b.dat"
   * and saves "a.dat"; the SAVED broadcast for "a.dat" then calls loadCache("b.dat").
   */
  public final void requestLoad(final String filename) {

    if (filename == null || filename.length() <= 0)
      return;

    if (loadedFilename == null || loadedFilename.length() == 0) {
      loadCache(filename);
      return;
    }

    if (!filename.equals(loadedFilename)) {
      // Signal pending load when the current one is saved
      this.pendingFilename = filename;
      // Save previous cache
      // This will trigger loading of cache filename when saved broadcast
      // is received
      this.saveCache(this.loadedFilename);
    } else {
      // cancel pending load request, as already loaded
      this.pendingFilename = "";
    }
  }

  /**
   * Stores the listener on the service only and does not pass it to cacheMap, which keeps the
   * listener set in onCreate or by the loader receiver.
   */
  @Override
  public final void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public final String generatePath(String fromUri) {
    return cacheMap != null ? cacheMap.generatePath(fromUri) : "";
  }

  @Override
  public final void setTargetPath(String fromUri, String filePath) {
    if (cacheMap != null)
      cacheMap.setTargetPath(fromUri, filePath);
  }

  @Override
  public final void setDownloaded(String fromUri, boolean downloaded) {
    if (cacheMap != null)
      cacheMap.setDownloaded(fromUri, downloaded);
  }

  @Override
  public final void setStatus(String fromUri, CacheStatus status) {
    if (cacheMap != null)
      cacheMap.setStatus(fromUri, status);
  }

  @Override
  public final void setPriority(String fromUri, int priority) {
    if (cacheMap != null)
      cacheMap.setPriority(fromUri, priority);
  }

  @Override
  public final void setPriorityAndStatus(String fromUri, int priority, CacheStatus status) {
    if (cacheMap != null)
      cacheMap.setPriorityAndStatus(fromUri, priority, status);
  }

  @Override
  public final boolean hasItem(String fromUri) {
    return cacheMap != null && cacheMap.hasItem(fromUri);
  }

  @Override
  public final String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getCacheDirectory() : "";
  }

  @Override
  public final CacheItem getCacheItem(String fromUri) {
    return cacheMap != null ? cacheMap.getCacheItem(fromUri) : CacheItem.empty();
  }

  /**
   * Sends the ERROR broadcast with an empty FILE extra.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * The FILE extra carries whatever string is passed; FileDownloaderReceiver passes the
   * downloader's error message here.
   */
  final void broadcastFileError(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILE", filename);
    sendBroadcast(intent);
  }

  final void broadcastErrorMessage(final String filename, final String message) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.ERROR_MESSAGE", message);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILE", filename);
    sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  final void broadcastSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * The status is sent as the enum constant's name, so receivers compare strings, and status must
   * not be null.
   */
  final void broadcastStatusChange(String fromUri, CacheStatus status) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.STATUS", status.name());
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FILE", fromUri);
    sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String filename) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI", fromUri);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH", filename);
    sendBroadcast(intent);
  }

  final void broadcastDownloading(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI", fromUri);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH", toPath);
    sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
    final Intent intent = new Intent();
    intent.setAction("galdadex.aghanicartoon.spactoon.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI", fromUri);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH", toPath);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY", autoplay);
    sendBroadcast(intent);
  }

  /**
   * Handles LOADED, CANCELLED and ERROR from AudioCacheLoader. Each one is acted on only when its
   * FILENAME equals the service's loadingFilename, and handling it clears that load state.
   */
  public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
      super();
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        if(!"galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
          if("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.loadingFilename)) {
            } else {
              this.service.broadcastError();
              this.service.loading = false;
              this.service.loadingFilename = "";
            }
          }
        }
        else {
          String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
          if(filename == null || !filename.equals(this.service.loadingFilename)) {
          } else {
            this.service.broadcastCancelled(filename);
            this.service.loading = false;
            this.service.loadingFilename = "";
          }
        }
        return;
      }

      String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
      if(filename == null || !filename.equals(this.service.loadingFilename)) {
        return;
      }

      this.service.loadedFilename = filename;
      // The loaded map replaces the current one entirely. Entries changed since the last save are
      // lost unless requestLoad saved them first.
      this.service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("galdadex.aghanicartoon.spactoon.extra.AUDIO_CACHE");
      if(filename.equals(this.service.pendingFilename)) {
        this.service.pendingFilename = "";
      }

      // The new map gets a LoaderCacheListener in place of the ServiceCacheListener set in
      // onCreate.
      this.service.cacheMap.setListener(new LoaderCacheListener(this));
      this.service.broadcastLoaded(filename);
      this.service.loading = false;
      this.service.loadingFilename = "";
      return;
    }
  }

  /**
   * Handles SAVED, CANCELLED and ERROR from AudioCacheSaver for the save in flight. Each of the
   * three outcomes clears the save state and starts any pending load, so a failed save does not
   * block switching files.
   */
  public static class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
      super();
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        if(!"galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          if("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
            if(filename == null || !filename.equals(this.service.savingFilename)) {
            } else {
              this.service.broadcastError();
              this.service.saving = false;
              this.service.savingFilename = "";
              // The pending load starts only after savingFilename is cleared; pendingFilename is
              // emptied after loadCache has already cleared it for the same name.
              if(this.service.pendingFilename != null && this.service.pendingFilename.length() > 0) {
                this.service.loadCache(this.service.pendingFilename);
                this.service.pendingFilename = "";
              }
            }
          }
        }
        else {
          String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
          if(filename == null || !filename.equals(this.service.savingFilename)) {
          } else {
            this.service.broadcastCancelled(filename);
            this.service.saving = false;
            this.service.savingFilename = "";
            if(this.service.pendingFilename != null && this.service.pendingFilename.length() > 0) {
              this.service.loadCache(this.service.pendingFilename);
              this.service.pendingFilename = "";
            }
          }
        }
        return;
      }

      String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
      if(filename == null || !filename.equals(this.service.savingFilename)) {
        return;
      }

      this.service.broadcastSaved(filename);
      this.service.saving = false;
      this.service.savingFilename = "";
      if(this.service.pendingFilename != null && this.service.pendingFilename.length() > 0) {
        this.service.loadCache(this.service.pendingFilename);
        this.service.pendingFilename = "";
      }

      return;
    }
  }

  /**
   * Maps FileDownloader broadcasts onto entry statuses and rebroadcasts them. Events for an empty
   * URI, or a URI the map has no item for, are ignored.
   */
  public static class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
      super();
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // This check stands apart from the if/else below. A DOWNLOADING action therefore also enters
      // the else branch, matches neither CANCELLED nor ERROR, and returns.
      if("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && this.service.cacheMap.hasItem(fromUri)) {
          String toPath = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH");
          this.service.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
          this.service.broadcastDownloading(fromUri, toPath);
        }
      }

      if("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && this.service.cacheMap.hasItem(fromUri)) {
          String toPath = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH");
          // Sets the downloaded flag together with the DOWNLOADED status, so isDownloaded and
          // enqueueDownload's cached-file shortcut see the file.
          this.service.cacheMap.setDownloaded(fromUri, true);
          this.service.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY", false);
          this.service.broadcastDownloaded(fromUri, toPath, autoplay);
        }
      }
      else {
        if(!"galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.CANCELLED".equals(action)) {
          if("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
            if(fromUri == null || fromUri.length() <= 0 || !this.service.cacheMap.hasItem(fromUri)) {
            } else {
              this.service.cacheMap.setStatus(fromUri, CacheStatus.ERROR);
              String errorMessage = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.ERROR_MESSAGE");
              // An empty or missing message gives the generic error broadcast; otherwise the
              // message is sent in the FILE extra.
              if(errorMessage == null || errorMessage.length() <= 0) {
                this.service.broadcastError();
              } else {
                this.service.broadcastFileError(errorMessage);
              }
            }
          }

          return;
        }

        String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
        if(fromUri == null || fromUri.length() <= 0 || !this.service.cacheMap.hasItem(fromUri)) {
        } else {
          // A cancelled download only changes the entry's status, and the service sends no
          // broadcast of its own for it.
          this.service.cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
        }
      }

      return;
    }
  }
}
