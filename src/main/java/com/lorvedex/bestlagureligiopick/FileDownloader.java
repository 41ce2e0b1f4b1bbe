/*
 * Runs start intents as jobs on a single-thread executor, so files download one at a time while
 * the main thread keeps the list of pending jobs. Each job streams the response into a ".part"
 * file and renames it over the target only when complete, broadcasting DOWNLOADING and PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. A cancel sets a volatile flag that the worker checks before
 * starting and between reads. When the job list empties, the service stops itself with the last
 * start id it saw.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per start intent (FROM_URI to TO_PATH), one after the other, and reports through local
 * broadcasts. An intent with action CANCEL stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends Service {
  private static final String ACTION_CANCEL = "com.lorvedex.bestlagureligiopick.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.lorvedex.bestlagureligiopick.FileDownloader.broadcast.";
  private static final String EXTRA = "com.lorvedex.bestlagureligiopick.extra.";
  /**
   * Throttles PROGRESS to at most one broadcast per half second; the first chunk always sends one
   * because lastProgress starts at 0.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;
  private static final int TIMEOUT_MILLIS = 30000;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Only the main thread touches this list (start commands, posted finished calls, onDestroy), so
   * it needs no lock.
   */
  private final List<Download> downloads = new ArrayList<>();
  /**
   * stopSelf with this id stops the service only if no newer start command has arrived since.
   */
  private int lastStartId;

  private final class Download implements Runnable {
    final Intent request;
    final String fromUri;
    /**
     * Written on the main thread and read by the worker; volatile makes a cancel visible at its
     * next check.
     */
    volatile boolean cancelled;

    Download(Intent request) {
      this.request = request;
      this.fromUri = request.getStringExtra(EXTRA + "FROM_URI");
    }

    @Override
    public void run() {
      try {
        download(this);
      } finally {
        // Posting from finally removes the job on the main thread even if download throws, so the
        // service can still stop.
        mainHandler.post(() -> finished(this));
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    this.lastStartId = startId;
    // Marks every queued or running job with this FROM_URI; a cancel without FROM_URI matches no
    // job.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
      for (Download d : this.downloads) {
        if (d.fromUri != null && d.fromUri.equals(fromUri)) {
          d.cancelled = true;
        }
      }
      // With no jobs, nothing will call finished(), so the service stops here instead.
      if (this.downloads.isEmpty()) {
        stopSelf(startId);
      }
    } else if (intent != null) {
      Download d = new Download(intent);
      this.downloads.add(d);
      this.executor.execute(d);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    for (Download d : this.downloads) {
      d.cancelled = true;
    }
    // Jobs still queued run after this, but their flag makes each one end at the cancelled check.
    this.executor.shutdown();
    super.onDestroy();
  }

  private void finished(Download d) {
    this.downloads.remove(d);
    if (this.downloads.isEmpty()) {
      stopSelf(this.lastStartId);
    }
  }

  private void download(Download d) {
    Intent request = d.request;
    String toPath = request.getStringExtra(EXTRA + "TO_PATH");
    if (d.fromUri == null || d.fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
      broadcastError(request, "Nothing to download");
      return;
    }
    File target = new File(toPath);
    // Without OVERWRITE, an existing target counts as downloaded and nothing is fetched, even for
    // a cancelled job.
    if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
      broadcast(new Intent(BROADCAST + "DOWNLOADED").putExtras(request));
      return;
    }
    // A job cancelled while it waited in the queue ends here before any connection is opened.
    if (d.cancelled) {
      broadcast(new Intent(BROADCAST + "CANCELLED").putExtras(request));
      return;
    }
    broadcast(new Intent(BROADCAST + "DOWNLOADING").putExtras(request));

    // Data goes to a side file first, e.g. /x/a.mp3 is written as /x/a.mp3.part, so a partial
    // download never sits at the target path.
    File temp = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(d.fromUri).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null && accept.length() > 0) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Only 2xx counts as success; a 404 or 304 is reported as an error.
      if (code < 200 || code >= 300) {
        broadcastError(request, "HTTP " + code + " " + d.fromUri);
        return;
      }
      String contentType = connection.getContentType();
      List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (contentType != null && unacceptable != null) {
        // Parameters are dropped and the type lower-cased, e.g. "Audio/MPEG; charset=x" becomes
        // "audio/mpeg", so list entries must be lower case to match.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptable.contains(mimeType)) {
          broadcastError(request, "Unacceptable content type " + mimeType + " from " + d.fromUri);
          return;
        }
      }

      File dir = target.getParentFile();
      if (dir != null) {
        // If the directory cannot be made, opening the temp file throws and the catch reports the
        // error.
        dir.mkdirs();
      }
      // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
      long total = connection.getContentLength();
      long bytes = 0;
      long lastProgress = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[8192];
        int count;
        // Cancellation is seen only between chunks; a read that blocks waits for data or the
        // 30-second read timeout.
        while (!d.cancelled && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          bytes += count;
          long now = System.currentTimeMillis();
          if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
            lastProgress = now;
            broadcast(new Intent(BROADCAST + "PROGRESS").putExtras(request)
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
          }
        }
      }
      // The streams are closed by now, so the partial file can be removed.
      if (d.cancelled) {
        temp.delete();
        broadcast(new Intent(BROADCAST + "CANCELLED").putExtras(request));
      } else if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
        temp.delete();
        broadcastError(request, "Unable to write " + toPath);
      } else {
        broadcast(new Intent(BROADCAST + "DOWNLOADED").putExtras(request));
      }
    } catch (IOException | RuntimeException e) {
      // A bad URL, a timeout or a failed write also discards the side file; the message is the
      // exception's text.
      temp.delete();
      broadcastError(request, e.toString());
    } finally {
      if (connection != null) {
        // Runs on every path, including the early returns for HTTP status and content type.
        connection.disconnect();
      }
    }
  }

  private void broadcastError(Intent request, String message) {
    broadcast(new Intent(BROADCAST + "ERROR").putExtras(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  /** Every broadcast carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). */
  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
