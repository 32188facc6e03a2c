/*
 * Loads one cache file per start command and answers with a single broadcast, keeping no state
 * between commands.
 */
package galdadex.aghanicartoon.spactoon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named in FILENAME from the app's private files and broadcasts the map as
 * LOADED, or ERROR when the file cannot be read. A file that does not exist yet loads as an empty
 * map.
 */
public class AudioCacheLoader extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
    final Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // The file name goes into the reply for LOADED and ERROR alike, so a receiver can tell which
    // request it answers and drop results for other files.
    result.putExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME", filename);
    try {
      AudioCacheMap map = new AudioCacheMap();
      // Checked first because openFileInput throws FileNotFoundException, an IOException, for a
      // missing file; without this check a first run would end in ERROR instead of an empty map.
      if (getFileStreamPath(filename).exists()) {
        try (InputStream in = openFileInput(filename)) {
          map = AudioCacheMap.readFrom(in);
        }
      }
      result.setAction("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.LOADED");
      result.putExtra("galdadex.aghanicartoon.spactoon.extra.AUDIO_CACHE", map);
    } catch (IOException | IllegalArgumentException e) {
      result.setAction("galdadex.aghanicartoon.spactoon.AudioCacheLoader.broadcast.ERROR");
    }
    sendBroadcast(result);
    stopSelf(startId);
    return START_NOT_STICKY;
  }
}
