/*
 * Runs SetRingtoneService synchronously on intents built from an AudioItem, the asset folder and a
 * RingtoneManager type, then checks what it left behind. A ContentProvider under the "media"
 * authority keeps media store rows in a list, so the default sound's setting can be followed back
 * to a row and its file bytes. Before each test, setUp registers that provider and a local
 * broadcast receiver that records action names. start runs the service and then idles the main
 * looper so that toasts and broadcasts posted there arrive before the assertions.
 */
package com.lorvedex.bestlagureligiopick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and broadcast action the service uses has this prefix.
     */
    private static final String PREFIX = "com.lorvedex.bestlagureligiopick.SetRingtoneService.";
    private static final String FOLDER = "Audio525314/playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    /** Robolectric has no media store: this one keeps the rows in memory. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Column order matters: query fills each row by position, reading COLUMNS[1] to COLUMNS[3]
         * from the stored values.
         */
        private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE};
        /**
         * A row's id is its position plus one; rows are never removed.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The returned id is the new list size, so the first insert gets id 1, the second id
            // 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (int id = 1; id <= rows.size(); id++) {
                ContentValues row = rows.get(id - 1);
                // With selection arguments the first one is matched against the file path in DATA;
                // without them the id at the end of the URI picks the row.
                if (args != null ? args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))
                        : ContentUris.parseId(uri) == id) {
                    // IS_RINGTONE is stored as a Boolean but returned as 1 or 0, which is why the
                    // test later reads it as "1".
                    cursor.addRow(new Object[]{id, row.get(COLUMNS[1]), row.get(COLUMNS[2]),
                            row.getAsBoolean(COLUMNS[3]) ? 1 : 0});
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // update and delete throw, so any call to them from the service fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getType(Uri uri) {
            // The id in the URI maps back to list index id minus one, and the MIME type is
            // whatever the insert stored.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
    }

    @Before
    public void setUp() {
        // Registering under "media" routes MediaStore URIs to the in-memory provider.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter requires every category on an incoming intent to be in the filter, so
        // adding DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are recorded in arrival order, so the tests can demand exactly one
                // broadcast.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void start(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work runs on the test
        // thread and is finished when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read returns -1; the finally block closes the stream even
            // if a read throws.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The media store entry the default sound of the type points at. */
    private ContentValues defaultEntry(int type) {
        ContentValues values = new ContentValues();
        // The default URI comes from the system setting for the type; querying it without
        // arguments takes the provider's id branch.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // The cursor holds one matching row, which is copied whole into the returned values.
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        return values;
    }

    private byte[] defaultBytes(int type) throws IOException {
        // DATA holds a file path, so the default sound's bytes are read from the file the service
        // wrote.
        return readAll(new FileInputStream(defaultEntry(type).getAsString(MediaStore.MediaColumns.DATA)));
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws IOException {
        start(new AudioItem("track1.wav", "Track 1", "", null, null, null, AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        // The new default sound must hold exactly the bytes of the shipped asset.
        assertArrayEquals(readAll(app.getAssets().open(FOLDER + "/track1.wav")),
                defaultBytes(RingtoneManager.TYPE_RINGTONE));
        ContentValues entry = defaultEntry(RingtoneManager.TYPE_RINGTONE);
        assertEquals("Track 1", entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("1", entry.getAsString(MediaStore.Audio.Media.IS_RINGTONE));
        // Exactly one broadcast, RINGTONE_SET, and no ERROR.
        assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), broadcasts);
        assertEquals("\"Track 1\" is now your ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteTrackComesFromTheAudioCacheElseFromItsUri() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "downloaded".getBytes();
            // Only /served.mp3 gets a 200 with a body; any other path, including /cached.mp3, gets
            // a 404 with no body, so the cached track can only come from the cache file.
            boolean served = exchange.getRequestURI().getPath().equals("/served.mp3");
            exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
            if (served) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File cached = new File(app.getCacheDir(), "cached.mp3");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write("cached".getBytes());
        }
        // The map is marked as downloaded for the cached URL and registered under the name the
        // service looks up, so the service reads the local file instead of the network.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        cache.setPath(base + "cached.mp3", cached.getPath());
        cache.setDownloaded(base + "cached.mp3", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            start(new AudioItem(base + "cached.mp3", "Cached", "", null, null, null, AudioItem.TrackType.FILE),
                    RingtoneManager.TYPE_NOTIFICATION);
            start(new AudioItem(base + "served.mp3", "Served", "", null, null, null, AudioItem.TrackType.FILE),
                    RingtoneManager.TYPE_ALARM);
        } finally {
            // Unregistering in finally keeps this cache from leaking into other tests.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            server.stop(0);
        }

        // The notification sound holds the cache file's text and the alarm sound holds the
        // server's text, one per source.
        assertEquals("cached", new String(defaultBytes(RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals("downloaded", new String(defaultBytes(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void anUnreadableTrackBroadcastsErrorAndKeepsTheDefault() {
        Uri before = Uri.parse("content://settings/system/ringtone_before");
        // A known default is set first so the test can show a failure leaves it untouched.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, before.toString());

        start(new AudioItem("missing.mp3", "Missing", "", null, null, null, AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // A missing asset gives only ERROR and never RINGTONE_SET.
        assertEquals(Collections.singletonList(PREFIX + "ERROR"), broadcasts);
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
