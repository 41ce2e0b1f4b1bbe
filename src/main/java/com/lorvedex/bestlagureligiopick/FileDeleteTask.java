/*
 * Deletes the given paths on a worker thread and hands one combined result to the optional
 * callback on the main thread.
 */
package com.lorvedex.bestlagureligiopick;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // A missing path counts as deleted; one failed delete makes the result false, but the
      // remaining paths are still tried.
      if (file.exists() && !file.delete()) {
        deleted = false;
      }
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (this.callback != null) {
      this.callback.onDeleted(deleted);
    }
  }
}
