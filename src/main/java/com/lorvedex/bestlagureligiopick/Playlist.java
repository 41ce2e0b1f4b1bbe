package com.lorvedex.bestlagureligiopick;

import android.content.Context;
import java.io.IOException;

public class Playlist {
    public final String id;
    public final String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) { return false; }

    public int size() { return 0; }
    public AudioItem getItem(int index) { return null; }
    public AudioItem getCurrentItem() { return null; }
    public int getCurrentIndex() { return -1; }
    public void setCurrentIndex(int index) {}
    public boolean isValidIndex(int index) { return false; }
    public boolean isCurrentIndex(int index) { return false; }
    public String getItemUri(int index) { return null; }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUri(String uri) { return -1; }
    public void next(AdvanceReason reason) {}
    public void previous() {}
    public void shuffle() {}
    public boolean isSamePlaylist(Playlist other) { return false; }
    @Override public boolean equals(Object o) { return o == this; }
    @Override public int hashCode() { return 0; }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum AdvanceReason { MANUAL, AUTOMATIC }
    public enum ExpandMode { AUTOMATIC }

    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        public PlaylistLoader() {}
        public PlaylistLoader(Playlist playlist) {}
        public void open(Context context, String filename) throws IOException {}
        public Playlist build(Context context) throws IOException { return null; }
        public void save(Context context, String filename) throws IOException {}
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean isFailed() { return state == LoaderState.FAILED; }
        public boolean isLoading() { return state == LoaderState.LOADING; }
        public boolean isSaving() { return state == LoaderState.SAVING; }
        public boolean isRunning() { return isLoading() || isSaving(); }
    }

    public static class PlaylistExpander {
        public String id;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public PlaylistExpander(Context context) {}
        public PlaylistExpander(Context context, String id, String folder) {}
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) { return this; }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return null; }
        public void cancel() {}
        public boolean isCancelled() { return false; }
        public boolean isRunning() { return false; }
    }
}
