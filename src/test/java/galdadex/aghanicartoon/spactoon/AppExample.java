/*
 * Drives the app end to end under Robolectric through AppHost, against an HttpServer on a free
 * local port. Each step starts AudioCacheService with one action, waits for the broadcast it
 * names, and prints every broadcast recorded since the previous step, so the output reads as one
 * log. Afterwards it prints the intents the two market links start.
 */
package galdadex.aghanicartoon.spactoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The start: does the host's part that Android does on a device. A local web server stands in for
 * the audio host; AudioCacheService is started with each of its actions, and what the app
 * broadcasts is printed, then the intents that the two market links open.
 * Run with: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  private final AppHost host = new AppHost();
  private int printed;

  @Test
  public void run() throws Exception {
    // Port 0 lets the system choose a free port; it is read back into base so the URIs point at
    // the real server.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    serve(server, "/song.mp3", "audio/mpeg", "ID3 not really an mp3");
    serve(server, "/page.html", "text/html", "<html><body>not audio</body></html>");
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort();
    try {
      step("START", null, null, null);
      step("LOAD_CACHE", null, null, "LOADED");
      step("DOWNLOAD", "FROM_URI", base + "/song.mp3", "DOWNLOADED");
      // The HTML page is served as text/html and awaited as ERROR, not DOWNLOADED.
      step("DOWNLOAD", "FROM_URI", base + "/page.html", "ERROR");
      step("DELETE", "FROM_URI", base + "/song.mp3", "DELETED");
      step("SAVE_CACHE", null, null, "SAVED");
    } finally {
      server.stop(0);
    }

    // The links run on a real activity so Robolectric records the started intents, which
    // getNextStartedActivity then returns in order.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    new Market40549().runIntent(activity);
    System.out.println("Market40549 opens " + shadowOf(activity).getNextStartedActivity().getDataString());
    new Market40550().runIntent(activity);
    System.out.println("Market40550 opens " + shadowOf(activity).getNextStartedActivity().getDataString());
  }

  private static void serve(HttpServer server, String path, String type, String body) {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().set("Content-Type", type);
      // Giving the length in advance makes the server send a fixed Content-Length.
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
  }

  private void step(String action, String extra, String value, String awaited) {
    System.out.println("> " + action + (value != null ? " " + value : ""));
    host.start(action, extra, value);
    if (awaited != null)
      host.runUntil(awaited);
    // printed indexes the first broadcast not yet shown, so each recorded broadcast prints exactly
    // once across steps.
    for (; printed < host.broadcasts.size(); printed++) {
      Intent intent = host.broadcasts.get(printed);
      // Action and extra names lose their common prefix, so a line reads like DOWNLOADED
      // FROM_URI=... .
      StringBuilder line = new StringBuilder("  " + intent.getAction().replace(AppHost.BROADCAST, ""));
      for (String key : intent.getExtras().keySet())
        line.append(' ').append(key.replace(AppHost.EXTRA, "")).append('=').append(intent.getExtras().get(key));
      System.out.println(line);
    }
  }
}
