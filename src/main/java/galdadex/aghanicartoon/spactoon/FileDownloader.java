/*
 * Queues every start command on one single-thread executor, so downloads run one after another
 * while onStartCommand returns at once. A download checks the HTTP status and content type,
 * announces DOWNLOADING, copies the body, and ends in DOWNLOADED, CANCELLED or ERROR, each
 * carrying FROM_URI. The main thread writes cancelUri and the worker reads it between buffer
 * writes.
 */
package galdadex.aghanicartoon.spactoon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time off the main thread, and reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as broadcasts. The CANCEL action stops the transfer
 * of its FROM_URI.
 */
public class FileDownloader extends Service {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * The URI whose transfer is to stop; cleared as each download begins.
   */
  private volatile String cancelUri;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    final String fromUri = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI");
    if ("galdadex.aghanicartoon.spactoon.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancelUri = fromUri;
      // Queued behind the running download, so the service stops only once that has ended.
      executor.execute(() -> stopSelf(startId));
    } else {
      final String toPath = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH");
      final String accept = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.ACCEPT_HEADER");
      final boolean autoplay = intent.getBooleanExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY", false);
      final boolean overwrite = intent.getBooleanExtra("galdadex.aghanicartoon.spactoon.extra.OVERWRITE", false);
      final List<String> unacceptable = intent.getStringArrayListExtra("galdadex.aghanicartoon.spactoon.extra.UNACCEPTABLE_MIME_TYPES");
      executor.execute(() -> {
        download(fromUri, toPath, accept, autoplay, overwrite, unacceptable);
        // stopSelf with this command's id stops the service only if no later command has arrived,
        // so queued downloads keep it running.
        stopSelf(startId);
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // shutdownNow drops downloads still queued and interrupts the running one.
    executor.shutdownNow();
  }

  private void download(String fromUri, String toPath, String accept, boolean autoplay, boolean overwrite,
      List<String> unacceptable) {
    // Cleared first so a cancel aimed at an earlier download cannot stop this one; only a cancel
    // sent while this download runs takes effect.
    cancelUri = null;
    File file = new File(toPath);
    // Without OVERWRITE, an existing file is kept and DOWNLOADED is sent at once, with no request
    // and no DOWNLOADING broadcast.
    if (overwrite || !file.exists()) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(fromUri).openConnection();
        if (accept != null)
          connection.setRequestProperty("Accept", accept);
        int code = connection.getResponseCode();
        // Any status outside 200 to 299, such as 404, becomes an IOException and therefore an
        // ERROR broadcast.
        if (code < 200 || code > 299)
          throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        String type = connection.getContentType();
        // Only the media type is compared: "audio/mpeg; charset=x" is cut at ';', trimmed and
        // lowercased to audio/mpeg, so list entries must be lowercase to match.
        if (type != null && unacceptable != null
            && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
          throw new IOException("Unacceptable content type " + type);

        final Intent downloading = result("DOWNLOADING", fromUri);
        downloading.putExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        boolean cancelled;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          int count;
          // The cancel check follows each read, so the chunk already read when the cancel is
          // noticed is not written. count stays -1 only if the stream ended.
          while ((count = in.read(buffer)) != -1 && !fromUri.equals(cancelUri))
            out.write(buffer, 0, count);
          cancelled = count != -1;
        }
        if (cancelled) {
          file.delete();
          sendBroadcast(result("CANCELLED", fromUri));
          return;
        }
      } catch (IOException e) {
        // The file is deleted for any IOException, including one thrown before the body was
        // opened, so with OVERWRITE set the file already at toPath is removed too.
        file.delete();
        final Intent error = result("ERROR", fromUri);
        // e.toString() gives the class and message, for example java.io.IOException: HTTP 404 Not
        // Found.
        error.putExtra("galdadex.aghanicartoon.spactoon.extra.ERROR_MESSAGE", e.toString());
        sendBroadcast(error);
        return;
      } finally {
        if (connection != null)
          connection.disconnect();
      }
    }
    final Intent downloaded = result("DOWNLOADED", fromUri);
    downloaded.putExtra("galdadex.aghanicartoon.spactoon.extra.TO_PATH", toPath);
    downloaded.putExtra("galdadex.aghanicartoon.spactoon.extra.AUTOPLAY", autoplay);
    sendBroadcast(downloaded);
  }

  private static Intent result(String event, String fromUri) {
    // Receivers match this class's broadcast prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or
    // ERROR.
    final Intent intent = new Intent("galdadex.aghanicartoon.spactoon.FileDownloader.broadcast." + event);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("galdadex.aghanicartoon.spactoon.extra.FROM_URI", fromUri);
    return intent;
  }
}
