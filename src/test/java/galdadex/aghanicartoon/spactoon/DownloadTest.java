/*
 * Exercises the cache service's download, skip, cancel, delete, error and offline paths against a
 * local HTTP server that is started on a free port before each test. Each test starts the service
 * through the host with an action and a source URI. It then pumps the host until a named broadcast
 * arrives and checks that broadcast's extras, the file on disk and the status the service reports.
 * The server counts hits on the song path, so a test can show that a cached file was not fetched
 * twice.
 */
package galdadex.aghanicartoon.spactoon;

import static galdadex.aghanicartoon.spactoon.AppHost.BROADCAST;
import static galdadex.aghanicartoon.spactoon.AppHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  /**
   * Bytes the server sends for the song; the cached file must match them exactly.
   */
  private static final byte[] SONG = "ID3 a short song".getBytes();
  private final AppHost host = new AppHost();
  /**
   * Counts requests to the song path and starts at zero, since each test gets a new instance.
   */
  private final AtomicInteger songRequests = new AtomicInteger();
  private HttpServer server;
  private String base;

  @Before
  public void serve() throws IOException {
    // Port 0 lets the system pick a free port, which is read back into base once the server has
    // started.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      songRequests.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Sending the exact length lets the client read a complete body.
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SONG);
      }
    });
    server.createContext("/page.html", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // A length of -1 sends no body, and the HTML content type is the thing a download must
      // reject.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    // Sends a byte every 20 ms for at most 4 s, or until the client goes.
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A length of 0 selects chunked encoding, so the client has no size to wait for and stays in
      // the transfer until it stops reading.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < 200; i++) {
          out.write('x');
          out.flush();
          Thread.sleep(20);
        }
      } catch (IOException | InterruptedException e) {
        // the client went
      }
    });
    server.start();
    base = "http://localhost:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    // A delay of 0 stops the server at once, which also ends a slow transfer that is still
    // running.
    server.stop(0);
  }

  private AudioCacheService download(String path) {
    // The full URL, not just the path, goes into the FROM_URI extra of a DOWNLOAD start.
    return host.start("DOWNLOAD", "FROM_URI", base + path);
  }

  private Intent heard(String name) {
    // Returns the first recorded broadcast whose action is the prefix plus the name, or null, so a
    // test can also assert that one never came.
    return host.broadcasts.stream().filter(intent -> (BROADCAST + name).equals(intent.getAction()))
        .findFirst().orElse(null);
  }

  @Test
  public void downloadFetchesTheFileIntoTheCache() throws IOException {
    AudioCacheService service = download("/song.mp3");
    Intent downloaded = host.runUntil("DOWNLOADED");
    String path = service.getTargetPath(base + "/song.mp3");
    assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
    // DOWNLOADING must appear earlier than DOWNLOADED in the recorded order.
    assertTrue(host.broadcasts.indexOf(heard("DOWNLOADING")) < host.broadcasts.indexOf(downloaded));
    assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertTrue(service.isDownloaded(base + "/song.mp3"));
    assertEquals(CacheStatus.DOWNLOADED, service.getStatus(base + "/song.mp3"));
  }

  @Test
  public void aCachedFileIsNotFetchedAgain() {
    download("/song.mp3");
    host.runUntil("DOWNLOADED");
    download("/song.mp3");
    assertEquals(base + "/song.mp3", host.runUntil("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    // Still one request after the second DOWNLOAD shows that the cached copy was used without a
    // new fetch.
    assertEquals(1, songRequests.get());
  }

  @Test
  public void cancelDownloadStopsTheTransferAndRemovesThePartialFile() {
    AudioCacheService service = download("/slow.mp3");
    host.runUntil("DOWNLOADING");
    service.cancelDownload(base + "/slow.mp3");
    // Cancellation is recognised by the STATUS extra rather than by an action name.
    host.runUntil(intent -> "CANCELLED".equals(intent.getStringExtra(EXTRA + "STATUS")));
    assertEquals(CacheStatus.CANCELLED, service.getStatus(base + "/slow.mp3"));
    // The partial file written during the slow transfer must be gone.
    assertFalse(new File(service.getTargetPath(base + "/slow.mp3")).exists());
    assertNull(heard("DOWNLOADED"));
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    AudioCacheService service = download("/song.mp3");
    host.runUntil("DOWNLOADED");
    String path = service.getTargetPath(base + "/song.mp3");
    host.start("DELETE", "FROM_URI", base + "/song.mp3");
    assertEquals(path, host.runUntil("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(base + "/song.mp3"));
    // After a delete, the status goes back to READY rather than to an error or cancelled state.
    assertEquals(CacheStatus.READY, service.getStatus(base + "/song.mp3"));
  }

  @Test
  public void anHtmlAnswerOrAMissingFileIsAnError() {
    AudioCacheService service = download("/page.html");
    host.runUntil("ERROR");
    assertEquals(CacheStatus.ERROR, service.getStatus(base + "/page.html"));
    assertFalse(new File(service.getTargetPath(base + "/page.html")).exists());

    // Clearing the list keeps runUntil from matching the earlier ERROR broadcast.
    host.broadcasts.clear();
    download("/missing.mp3");
    // The server has no context for this path, so it answers 404, and the error's FILE extra must
    // report that code.
    assertTrue(host.runUntil("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
    assertEquals(CacheStatus.ERROR, service.getStatus(base + "/missing.mp3"));
  }

  @Test
  public void offlineDownloadDoesNothing() {
    ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the device look offline.
    shadowOf(manager).setActiveNetworkInfo(null);
    AudioCacheService service = download("/song.mp3");
    assertFalse(service.hasItem(base + "/song.mp3"));
    assertTrue(host.broadcasts.isEmpty());
    // Zero requests show that the offline check happens before any connection is opened.
    assertEquals(0, songRequests.get());
  }

  @Test
  public void theReceiverIgnoresAUriNotInTheMap() {
    AudioCacheService service = host.start("START", null, null);
    // A DOWNLOADED broadcast for a URI the service never requested must neither add an item nor
    // cause any broadcast.
    host.app.sendBroadcast(new Intent("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast.DOWNLOADED")
        .putExtra(EXTRA + "FROM_URI", base + "/song.mp3"));
    host.idle();
    assertFalse(service.hasItem(base + "/song.mp3"));
    assertTrue(host.broadcasts.isEmpty());
  }
}
