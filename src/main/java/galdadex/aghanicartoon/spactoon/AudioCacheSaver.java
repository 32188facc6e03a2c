/*
 * Saves one map per start command and answers with a single broadcast that carries the file name,
 * as AudioCacheLoader does.
 */
package galdadex.aghanicartoon.spactoon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map in AUDIO_CACHE to the app's private file named in FILENAME and broadcasts SAVED,
 * or ERROR when it cannot.
 */
public class AudioCacheSaver extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String filename = intent.getStringExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME");
    AudioCacheMap map = intent.getParcelableExtra("galdadex.aghanicartoon.spactoon.extra.AUDIO_CACHE");
    final Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("galdadex.aghanicartoon.spactoon.extra.FILENAME", filename);
    // MODE_PRIVATE replaces earlier content. A name containing a path separator makes
    // openFileOutput throw IllegalArgumentException, which is why that exception also leads to
    // ERROR.
    try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
      map.writeTo(out);
      result.setAction("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.SAVED");
    } catch (IOException | IllegalArgumentException e) {
      result.setAction("galdadex.aghanicartoon.spactoon.AudioCacheSaver.broadcast.ERROR");
    }
    sendBroadcast(result);
    stopSelf(startId);
    return START_NOT_STICKY;
  }
}
