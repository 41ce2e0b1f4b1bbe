/*
 * Plays one playlist at a time with a MediaPlayer, driven by PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * start commands and by the player's prepared, completion and error callbacks. Every state change
 * passes through setState, which broadcasts STATE_CHANGED and moves the service into or out of the
 * foreground. A PLAY for a playlist it does not hold fires the request's load PendingIntent and
 * waits. The static hooks, posted to the main thread, then resume it through the static instance.
 * stopIfIdle ends the service once it is unbound, stopped and not waiting.
 */
package com.lorvedex.bestlagureligiopick;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service every playlist screen binds and starts: it plays the current item of its playlist with a
 * {@link MediaPlayer} and reports what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped means no player; Preparing means prepareAsync is pending until onPrepared or
     * onError.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.lorvedex.bestlagureligiopick.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lorvedex.bestlagureligiopick.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lorvedex.bestlagureligiopick.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.lorvedex.bestlagureligiopick.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.lorvedex.bestlagureligiopick.audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks of the playlist managers (main thread only). */
    private static AudioService instance;

    /** Where (ms) the current item starts when it is played again while {@link #setResumePending} holds. */
    public int startPosition;
    /**
     * Set by stop for an item that is not a live stream and cleared by startTrack, which keeps
     * startPosition only when the same item starts again.
     */
    private boolean resumePending;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer, so position, duration and seek never touch a
     * player that is not ready.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    private boolean bound;
    /**
     * Whether startForeground is in effect, so setState leaves the foreground once and
     * setNowPlayingText refreshes the notification only while it is shown.
     */
    private boolean foreground;

    /** A PLAY for a playlist this service does not hold, waiting for that playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The index to play once the awaited playlist arrives; the PendingIntent below is the request
     * to load it, sent again after an expansion.
     */
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service through this; onDestroy clears it only while it still
        // points here.
        instance = this;
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopIfIdle();
        // Returning true makes the next bind go through onRebind, which sets bound again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so only the idle check below runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the playlist's current index is played, or 0 when no playlist is
            // held.
            int index = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID");
            // For example, while holding playlist "A", a PLAY naming "B" waits for B to load. A
            // PLAY naming "A" or no playlist plays at once and drops any earlier wait.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else {
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also drops a waiting PLAY, so the idle check can end the service.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                changeTrack();
            }
        }
        // Runs after every command; for example, a PAUSE while unbound leaves the state Paused, so
        // the service stays.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper because the hooks run on a worker thread while the fields are
        // used on the main thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A load of any other playlist is ignored.
                if (service != null && loaded != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread when it has expanded {@code source}; the manager saves the
     * expanded playlist next, so a PLAY still waiting for it asks for the load again.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && source != null && source.id.equals(service.pendingPlaylistId)) {
                    // Sends the same load request again, so the expanded playlist is loaded once
                    // it is saved.
                    service.sendLoadIntent();
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item the player holds (or held last), which need not be the playlist's current item any more. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current item plays from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when a track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return prepared;
    }

    public int getPosition() {
        // -1 while nothing is prepared, and likewise for the duration below.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // POSITION_CHANGED goes out only when the seek was issued.
            Intent intent = new Intent("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether the current item, played again, starts at {@link #startPosition} (set when it was stopped). */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = intent.getParcelableExtra(
                "com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT");
        // Without a load request the playlist cannot be obtained, so the PLAY is dropped and the
        // idle check may end the service.
        if (pendingLoadIntent == null) {
            pendingPlaylistId = null;
            return;
        }
        String title = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.TITLE");
        if (title != null) {
            // Shows the requested title while the playlist loads.
            setNowPlayingText(title);
        }
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    /** PLAY: resumes the paused item when asked for it, else starts item {@code index}. */
    private void play(int index) {
        // With no playlist or an index out of range, nothing changes.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Same item only when the index is the current one and the player holds that very track;
        // for example, current index 2 with item 2 loaded.
        boolean sameItem = index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem);
        // Paused on the same item resumes without preparing again. Playing or Preparing on the
        // same item does nothing, and any other case starts the track.
        if (sameItem && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameItem || state == PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            // Reshuffles only on a jump to a different item in SHUFFLE mode.
            if (!sameItem && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            startTrack();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            // Saves the position so the same item, played again, resumes there; a live stream has
            // no position to return to.
            if (prepared && currentItem != null && !currentItem.type.isLiveStream()) {
                startPosition = player.getCurrentPosition();
                resumePending = true;
            }
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    /** After PREVIOUS / NEXT: plays the new current item, or only names it when nothing plays. */
    private void changeTrack() {
        // While stopped, PREVIOUS or NEXT only announce the new current item. Otherwise the new
        // item is prepared and played.
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED"));
        } else {
            startTrack();
        }
    }

    /** Prepares and then plays the playlist's current item. */
    private void startTrack() {
        // Releases the old player first, so at most one player exists.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // For example, item X stopped at 42000 ms and played again seeks to 42000 in onPrepared.
        // NEXT to item Y starts at 0.
        if (!resumePending || !AudioItem.areSame(item, currentItem)) {
            startPosition = 0;
        }
        resumePending = false;
        // TRACK_CHANGED goes out only when the item really differs from the one held.
        if (!AudioItem.areSame(item, currentItem)) {
            currentItem = item;
            broadcast(new Intent("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED"));
        }
        setNowPlayingText(describe(item));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            String cachedPath;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "rock" and uri "a.mp3" the asset opened is "rock/a.mp3"; with an
                // empty folder it is "a.mp3".
                String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(name);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if ((cachedPath = getCachedPath(item.uri)) != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync; onPrepared or onError follows.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    /** The path of the audio cache's copy of {@code uri} when that file is there, else null. */
    private String getCachedPath(String uri) {
        // Only a pinned entry of the index registered as "audio_cache.dat" counts, and only while
        // its file still exists; otherwise the track is streamed.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The saved position is used once, then zeroed so a later prepare starts at the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The track ended: the playlist moves on by its repeat mode, and past the last track nothing plays. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        }
        startTrack();
        // Ends the service when playback stopped past the last track and no screen is bound.
        stopIfIdle();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        stopIfIdle();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private static String describe(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        String uri = item.uri != null ? item.uri : "";
        // A track without a title shows the last path segment of its uri, such as "song.mp3" for
        // "a/b/song.mp3".
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
        if (foreground) {
            showNotification();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Preparing and Playing show the notification. Paused leaves the foreground but keeps the
        // notification, and Stopped removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            showNotification();
        } else if (foreground) {
            stopForeground(newState == PlaybackState.Stopped);
            foreground = false;
        }
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.STATE", newState.name());
        broadcast(intent);
    }

    /** Runs in the foreground with a notification naming the track; a tap opens the playlist's screen. */
    private void showNotification() {
        Intent intent = new Intent();
        if (playlist != null) {
            // The playlist's id is the class name of the activity the tap opens; the extra marks
            // the launch as coming from the notification.
            intent.setClassName(this, playlist.id);
        }
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Nobody listens and nothing plays or waits: the service ends. */
    private void stopIfIdle() {
        // Bound screens, a non-Stopped state or a waiting PLAY each keep the service alive.
        if (!bound && state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
    }
}
