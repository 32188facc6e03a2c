/*
 * Stands in for Android in tests. start queues AudioCacheService; idle alternates between the main
 * looper and services waiting to start; runUntil keeps idling while it polls for a broadcast sent
 * from a worker thread. Each service class gets one instance, created once and reused, and start
 * ids are counted across all of them.
 */
package galdadex.aghanicartoon.spactoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Does Android's part under Robolectric: runs each service the app starts (one instance per service
 * class), delivers broadcasts on the main looper, and records the app's AudioCache broadcasts as a
 * screen would hear them.
 */
final class AppHost {
  static final String ACTION = "galdadex.aghanicartoon.spactoon.AudioCache.action.";
  static final String BROADCAST = "galdadex.aghanicartoon.spactoon.AudioCache.broadcast.";
  static final String EXTRA = "galdadex.aghanicartoon.spactoon.extra.";

  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  AppHost() {
    IntentFilter filter = new IntentFilter();
    // Only actions under the AudioCache prefix are listed, so broadcasts from AudioCacheLoader,
    // AudioCacheSaver and FileDownloader, which use their own prefixes, are not recorded.
    for (String name : new String[] {"ALREADY_IN_CACHE", "ERROR", "CANCELLED", "LOADED", "SAVED",
        "STATUS_CHANGE", "DELETED", "DOWNLOADING", "DOWNLOADED"})
      filter.addAction(BROADCAST + name);
    // An intent matches only a filter that lists every category it carries, and the app's
    // broadcasts carry CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Starts AudioCacheService with one of its actions, runs until the app is idle, and binds to it
   * as a client.
   */
  AudioCacheService start(String action, String extra, String value) {
    Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + action);
    if (extra != null)
      intent.putExtra(EXTRA + extra, value);
    app.startService(intent);
    idle();
    Service service = services.get(AudioCacheService.class.getName()).get();
    // Binds by calling onBind directly, with no ServiceConnection; the ServiceBinder cast yields
    // the service object itself.
    return ((ServiceBinder) service.onBind(intent)).getService();
  }

  /** Runs the services the app has started and the main looper until neither has work left. */
  void idle() {
    Intent next;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      // Robolectric records startService calls instead of running them. The loop runs each
      // recorded intent and ends only after a looper pass that leaves none.
      next = shadowOf(app).getNextStartedService();
      if (next != null)
        run(next);
    } while (next != null);
  }

  /** Runs the app, as idle does, until a recorded broadcast passes the test. */
  Intent runUntil(Predicate<Intent> wanted) {
    // The loop gives up after ten seconds; the 10 ms sleep lets FileDownloader's executor thread
    // finish and post its broadcast.
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      idle();
      // Older broadcasts are searched too, so callers clear the list or use a narrower predicate
      // when a name may already be there.
      for (Intent intent : broadcasts)
        if (wanted.test(intent))
          return intent;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("no such broadcast; heard " + broadcasts);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  Intent runUntil(String name) {
    return runUntil(intent -> (BROADCAST + name).equals(intent.getAction()));
  }

  private void run(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      try {
        // A service is built and created only on its first start; later starts reach the same
        // instance through withIntent.
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      services.put(name, controller);
    }
    // startId is shared by all services, so each start gets a number higher than every earlier
    // one.
    controller.withIntent(intent).startCommand(0, ++startId);
  }
}
