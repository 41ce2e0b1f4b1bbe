package com.lorvedex.bestlagureligiopick;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, in display order, with the current track and the play order.
 * {@link #id} is the owning activity's class name, {@link #folder} ("Audio5253NN/playlist_K") the assets
 * sub-folder its asset tracks live in.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public final String id;
    public final String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: a permutation of the item indexes. */
    private final int[] shuffleOrder;
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        shuffleOrder = new int[items.size()];
        for (int i = 0; i < shuffleOrder.length; i++) shuffleOrder[i] = i;
    }

    /** True when any entry of the track arrays is of an expandable type (an M3U list). */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at display position {@code index}, or null if there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Display position of the current item; -1 when none is selected. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next item in play order. ALL_TRACKS wraps round at the end; an AUTOMATIC advance (the track
     * finished) stays on the track in ONE_TRACK mode, and past the last track with no wrap leaves no current
     * item (-1). A MANUAL advance past the last track stays on it.
     */
    public synchronized void next(AdvanceReason reason) {
        if (items.isEmpty()) return;
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
        int position = playPosition(currentIndex) + 1;
        if (position < items.size()) {
            currentIndex = itemAt(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(0);
        } else if (reason == AdvanceReason.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Moves to the previous item in play order; ALL_TRACKS wraps round to the last, otherwise the first stays. */
    public synchronized void previous() {
        if (items.isEmpty()) return;
        int position = playPosition(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = itemAt(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(items.size() - 1);
        } else {
            currentIndex = itemAt(0);
        }
    }

    /** Makes a new random play order starting at the current item; the display order does not change. */
    public synchronized void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        for (int i = 0; i < shuffleOrder.length; i++) shuffleOrder[i] = order.get(i);
    }

    /** The item index played at {@code position} of the play order. */
    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    /** The play-order position of item {@code index}; -1 for none. */
    private int playPosition(int index) {
        if (index == -1 || shuffleMode != ShuffleMode.SHUFFLE) return index;
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == index) return i;
        }
        return -1;
    }

    /** The same playlist (the same screen's), whatever its items; null-safe. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same items in the same display order. */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        if (!isSamePlaylist(other) || items.size() != other.items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = id != null ? id.hashCode() : 0;
        for (AudioItem item : items) hash = 31 * hash + (item.uri != null ? item.uri.hashCode() : 0);
        return hash;
    }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked (MANUAL), or the track finished playing (AUTOMATIC). */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Saves a playlist to an app-private JSON file and reads it back: {@link #open} reads the file and its save
     * time, {@link #build} makes the playlist. The managers cancel it from another thread through {@link #state}.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws {@link java.io.FileNotFoundException}, a
         * malformed one leaves the loader FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            if (!start(LoaderState.LOADING)) return;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
                finish(LoaderState.LOADED);
            } catch (JSONException e) {
                Log.w(TAG, "Malformed playlist file " + filename, e);
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist read by {@link #open}; null when the loader was cancelled. */
        public Playlist build(Context context) throws IOException {
            if (state == LoaderState.CANCELLED) return null;
            if (json == null) throw new IOException("No playlist file read");
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    String uri = o.getString("uri");
                    items.add(new AudioItem(uri, o.optString("title", null), o.optString("description", null),
                            o.optString("artist", null), o.optString("album", null), o.optString("year", null),
                            AudioItem.TrackType.of(o.optString("type", null), uri)));
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("folder", null), items);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length() && i < p.shuffleOrder.length; i++) {
                    p.shuffleOrder[i] = order.getInt(i);
                }
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            if (!start(LoaderState.SAVING)) return;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                // Write aside and rename, so that an interrupted save leaves the old file whole.
                File target = context.getFileStreamPath(filename);
                File temp = new File(target.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(data);
                }
                if (state == LoaderState.CANCELLED || !temp.renameTo(target)) {
                    temp.delete();
                    if (state != LoaderState.CANCELLED) throw new IOException("Cannot write " + target);
                    return;
                }
                finish(LoaderState.SAVED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot encode playlist", e);
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("folder", p.folder);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            if (p.expandMode != null) json.put("expandMode", p.expandMode.name());
            json.put("playbackState", p.playbackState.name());
            JSONArray items = new JSONArray();
            JSONArray order = new JSONArray();
            synchronized (p) {
                json.put("currentIndex", p.currentIndex);
                for (int index : p.shuffleOrder) order.put(index);
            }
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.value));
            }
            json.put("items", items);
            json.put("shuffleOrder", order);
            return json;
        }

        /** Moves to {@code running} unless cancelled. */
        private synchronized boolean start(LoaderState running) {
            if (state == LoaderState.CANCELLED) return false;
            state = running;
            return true;
        }

        /** Moves to {@code done} unless cancelled meanwhile. */
        private synchronized void finish(LoaderState done) {
            if (state != LoaderState.CANCELLED) state = done;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays of a screen (files, titles, descriptions, types).
     * Entries of type "m3u" are expanded into the tracks they list: one uri per line, '#' lines skipped, read
     * from the playlist's assets folder when the uri has no scheme, else over HTTP. Entries listed without a
     * scheme are assets of the same folder (in an asset list) or resolved against the list's URL.
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private boolean failed;

        /** For a screen: the caller sets id, folder and the modes. */
        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /** For a playlist manager, expanding the playlist {@code id} whose assets are under {@code folder}. */
        public PlaylistExpander(Context context, String id, String folder) {
            this.context = context;
            this.id = id;
            this.folder = folder;
        }

        /** Adds the tracks of the four array resources, as {@link #expand} does. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types));
        }

        /**
         * Adds one track per entry, and the tracks listed by each M3U entry. Blocks while it reads remote lists;
         * a list that cannot be read fails the whole build.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.TrackType type = AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i]);
                    if (type == AudioItem.TrackType.M3U) {
                        expandM3u(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, null, null, null, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void expandM3u(String uri, String description) {
            boolean remote = AudioItem.hasScheme(uri);
            List<AudioItem> listed = new ArrayList<>();
            try {
                String text = remote ? httpGet(uri) : readAsset(uri);
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String trackUri;
                    if (AudioItem.hasScheme(line)) {
                        trackUri = line;
                    } else if (remote) {
                        trackUri = new URL(new URL(uri), line).toString();
                    } else {
                        trackUri = uri.substring(0, uri.lastIndexOf('/') + 1) + line;
                    }
                    String name = trackUri.substring(trackUri.lastIndexOf('/') + 1);
                    listed.add(new AudioItem(trackUri, name, description, null, null, null,
                            AudioItem.hasScheme(trackUri) ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET));
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot read playlist " + uri, e);
                failed = true;
                return;
            }
            items.addAll(listed);
        }

        private String readAsset(String uri) throws IOException {
            String path = TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
            try (InputStream in = context.getAssets().open(path)) {
                return readText(in);
            }
        }

        private static String httpGet(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + uri);
                try (InputStream in = connection.getInputStream()) {
                    return readText(in);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist of the tracks added so far; null if the expansion was cancelled or failed. */
        public Playlist build() {
            if (cancelled || failed) return null;
            Playlist playlist = new Playlist(id, folder, items);
            playlist.expandMode = expandMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        /** Stops a running expansion (from any thread); {@link #build} then gives null. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
