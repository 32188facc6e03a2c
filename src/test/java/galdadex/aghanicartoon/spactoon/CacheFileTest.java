/*
 * Checks, through AppHost, how AudioCacheService loads and saves its cache file: the default file
 * name, a save-and-reload round trip, the save on destroy, switching files with requestLoad, a
 * client listener outliving a load, errors that keep the current map, and results for other files
 * being ignored. SONG is used only as a map key; no test fetches it.
 */
package galdadex.aghanicartoon.spactoon;

import static galdadex.aghanicartoon.spactoon.AppHost.BROADCAST;
import static galdadex.aghanicartoon.spactoon.AppHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
  private static final String SONG = "http://audio.example.org/song.mp3";
  private final AppHost host = new AppHost();

  /**
   * Waits for the service's LOADED, then clears the list so the next runUntil or heard sees only
   * later broadcasts.
   */
  private AudioCacheService loaded(String filename) {
    AudioCacheService service = host.start("LOAD_CACHE", "FILENAME", filename);
    host.runUntil("LOADED");
    host.broadcasts.clear();
    return service;
  }

  private boolean heard(String name) {
    return host.broadcasts.stream().anyMatch(intent -> (BROADCAST + name).equals(intent.getAction()));
  }

  @Test
  public void loadCacheReadsTheFile() throws IOException {
    AudioCacheMap map = new AudioCacheMap();
    map.setTargetPath(SONG, "/cache/song.mp3");
    map.setStatus(SONG, CacheStatus.READY);
    // Mode 0 is MODE_PRIVATE. The file gets the name that LOAD_CACHE without FILENAME is expected
    // to read.
    try (FileOutputStream out = host.app.openFileOutput("galdadex.aghanicartoon.spactoon_cache.dat", 0)) {
      map.writeTo(out);
    }

    AudioCacheService service = host.start("LOAD_CACHE", null, null);
    Intent loaded = host.runUntil("LOADED");
    assertEquals("galdadex.aghanicartoon.spactoon_cache.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
    assertEquals("/cache/song.mp3", service.getTargetPath(SONG));
    assertEquals(CacheStatus.READY, service.getStatus(SONG));
  }

  @Test
  public void aSavedItemLoadsBack() {
    AudioCacheService service = loaded("a.dat");
    service.setTargetPath(SONG, "/cache/song.mp3");
    service.setDownloaded(SONG, true);
    service.setStatus(SONG, CacheStatus.DOWNLOADED);
    host.start("SAVE_CACHE", "FILENAME", "a.dat");
    assertEquals("a.dat", host.runUntil("SAVED").getStringExtra(EXTRA + "FILENAME"));

    loaded("a.dat");
    CacheItem item = service.getCacheItem(SONG);
    // sourceUrl returns as SONG because the map filled it from the key when setTargetPath created
    // the item.
    assertEquals(SONG, item.sourceUrl);
    assertEquals("/cache/song.mp3", item.targetPath);
    assertTrue(item.downloaded);
    assertEquals(CacheStatus.DOWNLOADED, item.status);
  }

  @Test
  public void destroyingTheServiceSavesTheLoadedFile() throws IOException {
    AudioCacheService service = loaded("a.dat");
    service.setStatus(SONG, CacheStatus.READY);
    // onDestroy is called directly, and idle then runs the saver before the file is read back.
    service.onDestroy();
    host.idle();
    try (FileInputStream in = host.app.openFileInput("a.dat")) {
      assertEquals(CacheStatus.READY, AudioCacheMap.readFrom(in).getStatus(SONG));
    }
  }

  @Test
  public void requestLoadSavesTheLoadedFileThenLoadsTheNewOne() {
    AudioCacheService service = loaded("a.dat");
    service.setStatus(SONG, CacheStatus.READY);
    host.idle();
    host.broadcasts.clear();

    service.requestLoad("b.dat");
    host.runUntil("LOADED");
    // SAVED for a.dat must come before LOADED for b.dat. b.dat does not exist yet, so it loads as
    // an empty map and SONG is gone.
    assertEquals(BROADCAST + "SAVED", host.broadcasts.get(0).getAction());
    assertEquals("b.dat", host.broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
    assertFalse(service.hasItem(SONG));

    service.requestLoad("a.dat");
    // A predicate is needed because the LOADED for b.dat is still recorded and would satisfy
    // runUntil("LOADED") at once.
    host.runUntil(intent -> "a.dat".equals(intent.getStringExtra(EXTRA + "FILENAME"))
        && (BROADCAST + "LOADED").equals(intent.getAction()));
    assertEquals(CacheStatus.READY, service.getStatus(SONG));
  }

  @Test
  public void aClientsListenerHearsStatusChangesBeforeAndAfterALoad() {
    List<String> heard = new ArrayList<>();
    AudioCacheService service = host.start("START", null, null);
    // The listener is set before the load and must still hear the change made after it.
    service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
    service.setStatus(SONG, CacheStatus.QUEUED);
    loaded("a.dat");
    service.setStatus(SONG, CacheStatus.ERROR);
    host.idle();

    assertEquals(List.of(SONG + " QUEUED", SONG + " ERROR"), heard);
    // Index 0 is the ERROR change because loaded cleared the QUEUED broadcast.
    Intent change = host.broadcasts.get(0);
    assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
    assertEquals("ERROR", change.getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void anUnreadableFileOrAFailedSaveGivesErrorAndKeepsTheMap() throws IOException {
    AudioCacheService service = loaded("a.dat");
    service.setStatus(SONG, CacheStatus.READY);
    // These bytes are not in writeTo's form, so readFrom throws and the loader reports ERROR while
    // the service keeps its map.
    try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
      out.write("not a cache file".getBytes());
    }

    host.start("LOAD_CACHE", "FILENAME", "bad.dat");
    host.runUntil("ERROR");
    assertEquals(CacheStatus.READY, service.getStatus(SONG));

    host.broadcasts.clear();
    // The slash makes openFileOutput throw IllegalArgumentException, which AudioCacheSaver turns
    // into ERROR.
    host.start("SAVE_CACHE", "FILENAME", "no/such/folder.dat");
    host.runUntil("ERROR");
    assertFalse(heard("SAVED"));
  }

  @Test
  public void resultsForAnotherFileAreIgnored() {
    AudioCacheService service = loaded("a.dat");
    AudioCacheMap other = new AudioCacheMap();
    other.setStatus(SONG, CacheStatus.READY);
    // Fake loader and saver results for a file the service never asked for; it must neither adopt
    // the map nor forward either result.
    host.app.sendBroadcast(new Intent("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.LOADED")
        .putExtra(EXTRA + "FILENAME", "other.dat").putExtra(EXTRA + "AUDIO_CACHE", other));
    host.app.sendBroadcast(new Intent("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.SAVED")
        .putExtra(EXTRA + "FILENAME", "other.dat"));
    host.idle();

    assertFalse(service.hasItem(SONG));
    assertFalse(heard("LOADED"));
    assertFalse(heard("SAVED"));
  }
}
