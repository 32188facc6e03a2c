/*
 * Runs File.delete on AsyncTask's background thread and passes the outcome to FileDeleteCallback
 * on the main thread.
 */
package galdadex.aghanicartoon.spactoon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used. delete also returns false for a missing file.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onDeleted(deleted);
  }
}
