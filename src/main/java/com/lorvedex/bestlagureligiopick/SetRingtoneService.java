/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, the asset
 * folder and the ringtone type from the intent extras. It then copies the track, takes a media
 * store uri for the copy and makes that uri the default for the type. Any IOException or
 * RuntimeException on that path turns the outcome into ERROR. The track is read from the app's
 * assets for asset items, otherwise from the audio cache's file, and otherwise by an HTTP
 * download.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: copies it into the public
 * folder for that type, adds it to the media store and sets it as the default. Answers with the local broadcasts
 * {@code RINGTONE_SET} or {@code ERROR} and tells the user the result in a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys read from the request and by the result actions; for
     * example, the success action is PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.lorvedex.bestlagureligiopick.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE. An unrecognised type still gets the
        // Ringtones folder and the ringtone label from the switches below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // With no item extra nothing is attempted, so set stays false and an ERROR broadcast
            // follows; showResult reads item.title only when set is true.
            if (item != null) {
                File file = copyToPublicFolder(item, folder, type);
                Uri uri = addToMediaStore(file, item.title, type);
                // Runs only after the copy and the media store step have both returned, so a
                // failure in either leaves the previous default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("SetRingtoneService", "Unable to set " + (item != null ? item.uri : null), e);
        }
        // Sent whether or not setting worked, so every intent that gets this far produces one
        // broadcast.
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        showResult(set, type, item);
    }

    /** Copies the track (the asset, else the cached file, else a download of its uri) to the type's folder. */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        // The name is the uri's last path segment, e.g. "sounds/bell.ogg" gives "bell.ogg". A null
        // or empty segment falls back to the title plus ".mp3", and an existing file of that name
        // is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : item.title + ".mp3");
        InputStream in;
        HttpURLConnection connection = null;
        // Assets open relative to a non-empty folder extra, e.g. folder "audio" and uri "x.mp3"
        // open "audio/x.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            File cached = findCachedFile(item.uri);
            if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setRequestProperty("Accept", "audio/*");
                int status = connection.getResponseCode();
                // Any status other than 200 fails. The connection is dropped here because the
                // finally block below does not cover this path.
                if (status != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + status + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partly written file is removed so no truncated sound stays in the public folder.
            // The exception is then rethrown to onHandleIntent.
            file.delete();
            throw e;
        } finally {
            // Closes the source stream and any connection on both success and failure.
            in.close();
            if (connection != null) connection.disconnect();
        }
        return file;
    }

    /** The file the audio cache holds for the uri (its shared index as loaded, else as saved), or null. */
    private File findCachedFile(String uri) {
        // Uses the index AudioCacheService hands back. When none comes back, it loads a fresh map
        // from the saved index in the app's private files.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            try (InputStream in = openFileInput("audio_cache.dat")) {
                cache.readFrom(in);
            } catch (IOException e) {
                // A missing or unreadable index counts as no cached copy, so the caller downloads
                // instead.
                return null;
            }
        }
        File file = new File(cache.getPath(uri));
        // Needs both an index entry and a real file on disk; an entry whose file is gone yields
        // null.
        return cache.isCached(uri) && file.isFile() ? file : null;
    }

    /** Adds the file to the media store flagged for the type, or updates the entry it already has. */
    private Uri addToMediaStore(File file, String title, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String name = file.getName();
        // The extension is the lower-cased text after the last dot, e.g. "Bell.OGG" gives "ogg". A
        // name with no dot passes the whole name, which usually maps to no type, and "audio/mpeg"
        // is then used.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the type is true; an unrecognised type leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String where = MediaStore.MediaColumns.DATA + "=?";
        String[] whereArgs = {file.getAbsolutePath()};
        // Looks up an existing row by absolute path, so setting the same track again updates that
        // row instead of adding a duplicate. The update also refreshes the size and flags.
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID}, where, whereArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    resolver.update(contentUri, values, where, whereArgs);
                    return ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        Uri uri = resolver.insert(contentUri, values);
        // A null insert result becomes an IllegalStateException, which onHandleIntent catches as a
        // RuntimeException and reports as ERROR.
        if (uri == null) throw new IllegalStateException("The media store did not take " + file);
        return uri;
    }

    /**
     * Public directory per type; anything other than notification or alarm uses Ringtones,
     * matching the default label in showResult.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void showResult(boolean set, int type, AudioItem item) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                label = R.string.ringtone;
                break;
        }
        final String text = set ? getString(R.string.ringtone_set, getString(label), item.title)
                : getString(R.string.unable_to_set, getString(label));
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper. The
        // application context is used because the service can stop once onHandleIntent returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
