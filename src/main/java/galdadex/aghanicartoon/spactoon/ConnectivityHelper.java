/*
 * Answers from a static context, which setContext must fill before isAvailable is first called.
 */
package galdadex.aghanicartoon.spactoon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it starts.
 */
public final class ConnectivityHelper {
  private static Context context;

  static void setContext(Context context) {
    // Keeps the application context rather than the caller's, so the static field does not hold a
    // service or activity alive.
    ConnectivityHelper.context = context.getApplicationContext();
  }

  public static boolean isAvailable() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }
}
