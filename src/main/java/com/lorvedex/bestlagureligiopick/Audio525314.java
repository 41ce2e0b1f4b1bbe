/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and lets the user set a track as a ringtone, notification or alarm sound, share
 * it, manage its cached download or view its details. On create the playlist is either built at
 * once from resource arrays or requested from the playlist manager service, whose answer arrives
 * as a local broadcast that replaces the shared playlist field. On start the activity binds the
 * player and cache services and registers its receivers; the connection callbacks and receivers
 * keep the controls, the list and the service's playlist in step. On stop the playlist is saved,
 * both services are unbound and the receivers and cached views are dropped. A pending ringtone
 * type and row index are kept across the write-settings and storage permission steps until the
 * request finishes or is refused.
 */
package com.lorvedex.bestlagureligiopick;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player controls and as both the row-click and the row
 * context-menu listener that is handed to PlaylistAdapter, so list gestures come back into this
 * activity.
 */
public class Audio525314 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and a fixed string.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves the app-name resource; the share actions use that name when
     * there is no track text to send.
     */
    int appNameId = -1;
    /**
     * The row whose details are being fetched for the "getting track info" dialog; set before
     * showDialog(3), cleared by showTrackInfo or a cancel, and saved across recreation under
     * "GettingTrackInfo" so the fetch restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled as soon as results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Restored from saved state and compared by hasChangedHtml against a live stream's uri; when
     * they are equal, no metadata request is made and empty stream info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is on screen; cleared by its OK button or a cancel, and saved
     * so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the details dialog, read from its ScrollView when saving state and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The text shown in the details dialog sections; onPrepareDialog hides any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController pendingCacheRequest;
    /**
     * Mirrors the text last put in the title view, even when the view was not found; several
     * checks compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Asks the next playlist refresh or service connection to start track 0 when nothing else is
     * playing.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no request,
     * and it takes priority over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set true when a configuration-change instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu reads it and starts the progress then.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track list comes from the playlist manager rather than being built in place;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist this screen shows. The player service may hold the same object, another object
     * that isSamePlaylist treats as equal, or a different playlist entirely.
     */
    private Playlist playlist;
    /**
     * Taken from the player binder in onServiceConnected; nearly every caller checks it for null
     * because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * View references are looked up lazily on first use; titleView and seekBar are nulled in
     * onStop and looked up again on the next use.
     */
    private ImageButton playButton, pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The refresh menu item whose action view is expanded to show progress while the playlist is
     * expanding; null when the menu lacks the item.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which onContextItemSelected
     * acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colours that applyThemeColors replaces once the toolbar theme or swatch colour
     * is known.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private View trackInfoView;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindPending covers the gap after
     * bindService so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Tracks the cache service connection separately; onStop clears it together with the player
     * binding.
     */
    private boolean cacheBound;
    /**
     * Row index of a ringtone request waiting on a permission step; -1 means no request is
     * pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Ringtone kind waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, matching
     * the context-menu group ids; -1 means none.
     */
    private int pendingRingtoneType = -1;
    //  Toggles the current time view while playback is paused:
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips
            // the flag, so starting from false the first tick hides the time and the next shows it
            // again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created in a field initializer while the activity is being constructed, so its looper is the
     * main thread's; dialog work is posted here from the details callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    //  Updates the seek bar and current time once a second while playing:
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass copies the service position into the seek bar and time text, then reposts
            // itself one second later only while the service is playing, so the loop stops by
            // itself on pause or stop; a position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * These static helpers let the details callback classes, which hold this activity, show
     * results and reset the fetch state stored in its fields.
     */
    static void showTrackInfo(Audio525314 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }
    static void resetTrackInfoScroll(Audio525314 audio) {
        audio.trackInfoScrollY = 0;
    }
    static void clearTrackInfoTask(Audio525314 audio) {
        audio.metadataTask = null;
    }
    static void clearPendingTrackItem(Audio525314 audio) {
        audio.pendingTrackItem = null;
    }
    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * this screen's; it says the service is on this playlist, not that audio is sounding.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * From API 23 (M) changing system ringtones needs the write-settings grant checked by
     * Settings.System.canWrite; on earlier releases it is treated as always granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }
    /**
     * A null TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE loses
     * the ringtone option and cannot set a phone ringtone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a path and the file must exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    /**
     * Builds the share text for one item. With title "Song", album "A", no artist and year "1999"
     * it makes "Song (A, 1999)", appends " " plus the uri when the item has a shareable uri, and
     * wraps the result in the listening_to format string. With no title only the uri is used.
     */
    private String describeItem(final AudioItem item) {

        //  Build description for the current track:
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present; entries are joined with ", " in album, artist, year order.
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying += " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist)
                            nowPlaying += ", " + artist;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The format string is applied even when nothing was found, so the result is never the
        // bare empty string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }
    /**
     * Second step of a ringtone request, reached once system settings may be written. It needs
     * external storage write permission; when granted it calls setAsRingtone at once, otherwise it
     * asks, using the type (1 to 3) as the request code so onRequestPermissionsResult can tell
     * which kind to set.
     */
    private void handleRingtonePermission(int type, int index) {

        //  Save the type and index of the pending ringtone selection, in case
        //  we have to request the WRITE_EXTERNAL_STORAGE permission:
        pendingRingtoneType = type;
        pendingItemIndex = index;

        //  Do we have permission to write to external storage?
        if (ContextCompat.checkSelfPermission(Audio525314.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user refused before, a confirm dialog explains the need first; OK launches
            // the request and Cancel or dismissal clears the pending type and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio525314.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //  Rationale for user...
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the saved pending type, so the
                                        // result handler's cases 1 to 3 line up with ringtone,
                                        // notification and alarm.
                                        ActivityCompat.requestPermissions(Audio525314.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    // Any button other than OK, including Cancel, drops the
                                    // pending request so a later result cannot act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio525314.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            //  Ok, permission has already been granted, go ahead...
            switch (type) {
                // Maps the menu type code to the RingtoneManager constant; an unknown code sets
                // nothing but still clears the pending fields below.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * acceptable age in milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxAge) {
        final String PREFS_NAME = "Audio525314_playlist.json";
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.action.LOAD", null, this, Audio525314_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", PREFS_NAME);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Clears the fetch fields at once, then posts the dialog change to the main handler: it
     * dismisses the progress dialog, fills the detail strings from the item and any stream info,
     * and shows dialog 2, whose onPrepareDialog lays the strings out.
     */
    private void showTrackInfo(final AudioItem pendingTrackItem, final ShoutcastInfo info) {
        metadataTask = null;
        this.pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // Removing rather than dismissing dialog 3 drops the cached progress dialog,
                    // so the next details request builds a new one with a fresh cancel handler.
                    removeDialog(3);
                    // The stream info is treated as absent when it is null or is the exact object
                    // returned by ShoutcastInfo.empty(); then only the item title is shown and the
                    // stream section stays empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = pendingTrackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title from the stream is placed under the item title
                        // after a blank line; an empty one leaves just the item title.
                        trackInfoTitle = info.getSongTitle().length() == 0
                                ? pendingTrackItem.title
                                : pendingTrackItem.title + newLine + newLine + info.getSongTitle();
                        // Five lines are built from the stream status: online or offline, current
                        // and unique listeners, peak, maximum listeners and bitrate, joined by the
                        // platform line separator.
                        trackInfoShoutcast = Audio525314.this.getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine
                                + Audio525314.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine
                                + Audio525314.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newLine
                                + Audio525314.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newLine
                                + Audio525314.this.getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }

                    // Artist, album and year are always cleared here, so only the title, stream
                    // and description sections can appear in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // With the deprecated managed dialogs, showDialog creates dialog 2 once
                    // through onCreateDialog and calls onPrepareDialog on every show, which is
                    // where these fields reach the views.
                    showDialog(2);
                    hasChangedHtml(pendingTrackItem.uri);
                }
            });
        }
    }
    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the icon,
     * stores the mode name under "PLAYLIST_MODE" with a synchronous commit, and shows the message
     * if one is given; a null message, as from the options menu, shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.equals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    /**
     * SHUFFLE keeps the current drawable and tints it with the theme colour to look active;
     * SEQUENTIAL and any other value reset the shuffle drawable and tint it with the dimmer accent
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIum = findViewById(R.id.indicator_shuffle);
        if(shuffleIum!=null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIum.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIum.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIum.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIum.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIum.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Pushes the repeat mode to the service and the local playlist, refreshes the icon, and stores
     * the name under "REPEAT_MODE" so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * OFF and unknown values show the plain repeat drawable in the accent colour, ONE_TRACK
     * switches to the repeat-one drawable in the theme colour, and ALL_TRACKS uses the plain
     * drawable in the theme colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIum = findViewById(R.id.indicator_repeat);
        if (repeatIum != null) {
            switch (mode) {
                case OFF:
                    repeatIum.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIum.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIum.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIum.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIum.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIum.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIum.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIum.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIum.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The same click listener serves both buttons, so callers tell them apart by the which
     * argument; the cancel listener covers back-press or outside-touch dismissal.
     */
    private void showConfirmDialog(final String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio525314.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Shows exactly one of play or pause. The playing flag is ANDed with isCurrentPlaylistPlaying,
     * so while the service plays some other playlist this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean onAir) {
        onAir = onAir && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (onAir) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (onAir) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True for a non-null value that differs from lastBadHtml; a null value gives false.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * First step of a ringtone request on devices that need it: saves the pending type and index,
     * then after confirmation opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        //  Save the type and index of the pending ringtone selection during
        //  the MANAGE_WRITE_SETTINGS process:
        pendingRingtoneType = type;
        pendingItemIndex = index;

        //  We need to send the user to Android's settings to grant the
        //  permission:
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    /**
     * Reuses one Toast so a quick run of messages replaces the text instead of stacking; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * With -1 the main colour comes from the toolbar theme's text colour, otherwise the passed
     * colour is used; the accent starts equal to it and becomes the theme's inactive variant when
     * a toolbar theme attribute exists. Both colours then tint every control in the player bar.
     */
    private void applyThemeColors(int fallbackColor) {
        if (fallbackColor == -1) {
            int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tt != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt));
            }
        } else {
            themeColor = fallbackColor;
        }

        accentColor = themeColor;
        int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tt != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tt), themeColor);
        }

        ImageView playButtonIum = findViewById(R.id.play);
        if (playButtonIum != null) {
            playButtonIum.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonIum = findViewById(R.id.pause);
        if (pauseButtonIum != null) {
            pauseButtonIum.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView prevIum = findViewById(R.id.prev);
        if (prevIum != null) {
            prevIum.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIum = findViewById(R.id.next);
        if (nextIum != null) {
            nextIum.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIum = findViewById(R.id.indicator_shuffle);
        if (shuffleIum != null) {
            shuffleIum.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIum = findViewById(R.id.indicator_repeat);
        if (repeatIum != null) {
            repeatIum.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalIum = findViewById(R.id.time_total);
        if (totalIum != null) {
            totalIum.setTextColor(themeColor);
        }
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a phone ringtone, that telephony exists; only then does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type to
     * finish in the background. Each failed check shows its own long toast.
     */
    private void setAsRingtone(int index, int type) {

        //  Make sure external storage is available:
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                //  Make sure we can get the specified item:
                AudioItem ai = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (ai != null) {
                    //  Check to make sure the item is not a live stream:
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(Audio525314.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio525314.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        //  Send a message to the SetRingtoneService to complete
                        //  the process in the background:
                        Intent i = new Intent(Audio525314.this, SetRingtoneService.class);
                        i.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", ai);
                        i.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(Audio525314.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio525314.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio525314.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }
    /**
     * Moves the playlist cursor, hands this playlist to the service with position 0 and no resume,
     * and sends the play action with the track index through startService so playback is not tied
     * to the binding. The item is read from the adapter, so nothing is sent when the adapter has
     * no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi treat the title as missing
            // and reload it from the service's now-playing text.
            titleView = null;
            // A first play before the service has connected binds here; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Turns a RingtoneManager type into the user-facing name used in messages; any other value
     * throws IllegalArgumentException, so callers pass only the three ringtone, notification and
     * alarm constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    /**
     * statusText is updated before the view lookup, so the text survives into saved state even
     * when the title view is not present.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, seeded
     * with a pending playlist that carries the saved shuffle and repeat modes, and to save it
     * afterwards; the refresh progress shows until the PLAYLIST_EXPANDED or ERROR broadcast hides
     * it.
     */
    private void expandPlaylist() {
        final String PREFS_NAME = "Audio525314_playlist.json";

        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525314_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio525314/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager picks up this pending playlist through a static slot, so it must be set
        // before the service intent is started.
        Audio525314_PlaylistManager.setPendingPlaylist(builder.build());

        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525314_track_files);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525314_track_titles);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525314_track_descriptions);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525314_track_types);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", PREFS_NAME);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // When called before the menu exists this only records the request; onCreateOptionsMenu
        // shows the progress later.
        showRefreshAction();
    }
    /**
     * Creates the adapter once, passing this activity as context, row-click listener and
     * context-menu listener, and afterwards only swaps the playlist in; it then restores the saved
     * scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525314));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a track already playing or paused here is not restarted. Example: with
        // autoPlayTrackIndex 2 and the service paused on this playlist nothing plays, but the
        // index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist != null) samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist != null) samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise the flags stay set and
            // onServiceConnected performs the autoplay once the binding completes.
            autoPlayPending = false;
        }
    }
    /**
     * Shuffle and repeat modes live in one named preferences file rather than this activity's own
     * preferences, which hold only the list position and player state.
     */
    private SharedPreferences getPrefs() {
        final String PREFS_NAME = "com.lorvedex.bestlagureligiopick.AudioActivity";
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    /**
     * loadSavedRepeatMode already defaults to OFF when the key is missing, so the in-memory
     * fallbacks here run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            //  If there are no preferences, fall back to the repeat mode in
            //  memory...
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            //  If there are no preferences, fall back to the shuffle mode in
            //  memory...
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
        return mode;
    }
    /**
     * Same pattern as the repeat mode: a missing key yields SEQUENTIAL, and a stored name that is
     * not a ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return mode;
    }
    /**
     * Reads the activity's private preferences, which getPreferences keys to this activity's class
     * name, and scrolls so the saved first row comes back into view; with no saved value it
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Expanding the refresh item's action view shows the progress indicator; if the menu is not
     * built yet the request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            //  The menu isn't ready yet, start when it is:
            pending = true;
        }
        progressWhenReady = pending;
    }
    /**
     * Collapsing the action view ends the progress display, and the flag is cleared so a later
     * menu rebuild does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    /**
     * Looks up the seek bar again each time because onStop drops it. When the service is on this
     * playlist and has a track, it copies duration, position, title and play state into the
     * controls and starts the one-second progress loop; otherwise it resets every control to
     * "0:00" and the no_track title and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the service duration, so progress values and seekTo
                    // positions use the same units as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only overwritten when it is missing or still shows no_track, so
                    // an error or stream title already on screen stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek the service, and only while this playlist is the
                // service's; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redrawing the rows clears any playing or paused marker the adapter drew for this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
    /**
     * The playlist goes to the manager through its static pending slot before the SAVE intent
     * starts; it is written to the same JSON file that schedulePlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.action.SAVE",
                null, this, Audio525314_PlaylistManager.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
                "Audio525314_playlist.json");
        Audio525314_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference is read with get(); the rest of this callback and the
            // activity guard against a null result through their audioService checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track resumes the blinking time display when the activity reconnects.
            if(audioService!=null&&isCurrentPlaylistPlaying()&&audioService.getState()== AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist at position 0 so the first play uses it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio525314.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistView, autoplay here starts regardless of the service
                // state, then both autoplay flags are cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Does nothing until the time view has been found; otherwise it stops the timer and leaves the
     * time visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * On connect, the cache service switches to the shared cache file and folds this activity's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            //  Use the appropriate cache db file names for the current
            //  activity.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525314_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Any pending cache request is dropped because the service that would answer it is
            // gone.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * A negative index, such as -1 when no adapter position exists, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action (6 details, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back as
     * the index. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        //  Get the playlist item and build header...
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // The details entry is offered only when the row has an item; otherwise a generic
            // header is used.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone ringtone entry also needs telephony, matching the check setAsRingtone
            // makes.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525314_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared checker with this activity and a fixed string.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Request 50 returns from the system write-settings screen. If the grant now holds and a
     * request was saved, the flow continues to the storage permission step; otherwise the saved
     * request is dropped. The base class sees every result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {

                    //  Make sure we have already saved the pending index
                    // parameters:
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        handleRingtonePermission(pendingRingtoneType, pendingItemIndex);
                    }

                } else {
                    //  Clear the params...
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
    /**
     * Play hands this playlist to the service and sends the current index, or 0 with no playlist,
     * with player type 0. Previous and next go through the service only while it is on this
     * playlist; otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio525314.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio525314.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // The shuffle button is a two-state toggle: SEQUENTIAL becomes SHUFFLE and any other
            // mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    break;
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    /**
     * Dispatches on the entry's group id and uses its item id as the row index; an id of -1, or an
     * unknown group, is left to the base class. Returns true for every handled group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        boolean bConsumed = true;
        if (index != -1) {
            switch (item.getGroupId()) {
                //  Ringtone:
                case 1:
                    // Each ringtone kind first needs the write-settings grant and then the storage
                    // permission; the type code 1 to 3 passes through both steps unchanged.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                //  Notification sound:
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                //  Alarm sound:
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                //  Share:
                case 4:
                    // Sends the item's description as plain text to any app that accepts
                    // ACTION_SEND; nothing is sent when the playlist or item is missing.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                String msg = describeItem(ai);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, ArtworkUtils.getAppName(this, appNameId));

                                //  Send the message to any receiving activities:
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);

                            } else {
                                Toast.makeText(Audio525314.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio525314.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                //  Download:
                case 12:
                    // Queues a download for cacheable, non-live items; when the cache service is
                    // not bound the request is sent as a DOWNLOAD intent with autoplay off.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(ai.uri);
                            } else {
                                Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                //  Delete from cache:
                case 13:
                    // Cancelling needs the bound cache service; without one this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                //  Prepare and play:
                case 11:
                    // Downloads the item and then plays it. The play request is wrapped in a
                    // PendingIntent that carries the track index, playlist id, manager prefix,
                    // title and a nested PendingIntent that reloads the playlist file, so the
                    // player can rebuild this playlist when the download finishes.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                            //  Create an autoplay intent...
                            int requestCode = IdGenerator.next();
                            String title = ai.title;
                            Intent playIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX", Audio525314_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio525314_PlaylistManager
                                    .createLoadIntent(this, "Audio525314_playlist.json");
                            playIntent.putExtra(
                                    "com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(ai.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio525314.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                //  Delete from device:
                case 19:
                    // Removes the item's downloaded copy, directly through the bound service or
                    // with a DELETE intent when unbound.
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(ai.uri);
                            } else {
                                Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                //  Play:
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                //  Pause:
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                //  Stop:
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                //  Forget the saved position:
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doSave = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                            }
                            doSave = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                                doSave = true;
                            }
                        }
                        if (doSave) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                //  Track info:
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            pendingTrackItem = ai;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    bConsumed = super.onContextItemSelected(item);
                    break;
            }
        } else bConsumed = super.onContextItemSelected(item);
        return bConsumed;
    }
    /**
     * Inflates the player bar, wires the controls and list, restores dialog and menu state, and
     * reads any autoplay track. Then, if the playlist manager is idle, an expandable playlist is
     * loaded from its JSON file and a fixed one is built in place; if the manager is busy, its
     * result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525314_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (no id) keeps the id that the inflated layout's root already
            // has.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btnPrev = findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton shuffleIum = findViewById(R.id.indicator_shuffle);
        if (shuffleIum != null) {
            shuffleIum.setOnClickListener(this);
        }
        ImageButton repeatIum = findViewById(R.id.indicator_repeat);
        if (repeatIum != null) {
            repeatIum.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio525314.this);
        recyclerView.setLayoutManager(layoutManager);

        // This is used by default track info, if none is available:
        if (appNameId == -1) {
            appNameId = ArtworkUtils.getAppNameResId(this);
        }

        // Becomes true when the restored state shows or is fetching track details; that makes the
        // playlist load below ask for a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The saved-state key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the bar does not flash no_track before the
            // service connects.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only the explicit track index can request autoplay from the intent; the generic flag
        // starts false.
        autoPlayPending = false;
        if (!Audio525314_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525314_track_types,
                    R.array.Audio525314_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int; when details
                // are showing or pending the age is 0 instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
                schedulePlaylistLoad(maxAge);
            } else {

                // A playlist without expandable entries is built directly from the four resource
                // arrays under the fixed folder, with the saved modes, and shown without the
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio525314/playlist_0";
                builder = builder.addTracks(this,
                        R.array.Audio525314_track_files,
                        R.array.Audio525314_track_titles,
                        R.array.Audio525314_track_descriptions,
                        R.array.Audio525314_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio525314_track_types,
                        R.array.Audio525314_track_files);
            }
            if (Audio525314_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme; onToolbarSwatchReady can apply a
        // swatch colour later.
        applyThemeColors(-1);
    }
    /**
     * Dialog 2 shows track details and dialog 3 shows fetch progress; both are created once
     * through the deprecated managed-dialog calls and refreshed in onPrepareDialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            //  Track info:
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the dialog is not rebuilt
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dlg = builder.create();
                break;

            //  Getting track info:
            case 3:
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // the next request builds a fresh one; with no running task the cancel changes
                // nothing here.
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }
    /**
     * Inflates the options menu, pins share to the action bar or removes it, keeps or removes the
     * refresh item, and replays a progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        //  Make sure the appropriate icon is always visible on the ActionBar:
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem!=null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            //  Remove the menu item if share is not enabled...
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only when the refresh item is kept, so showRefreshAction records
        // a pending request rather than touching a removed item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu through its own overload.
        boolean bResult = super.onCreateOptionsMenu(menuInflater, menu, false);

        return bResult;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels any details fetch and drops the service reference so late callbacks find no service.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }
    /**
     * A first switch performs the action and a second decides whether it is consumed; shuffle
     * items and unknown ids return false so the base class also handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio525314.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                // isCurrentPlaylistPlaying guarantees playlist is non-null, and an index of -1
                // means no current track.
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio525314.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Prefers the service's now-playing text and the current item's shareable uri; with no
            // playing track it describes the local playlist's current item, and with nothing at
            // all it shares the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null
                            || nowPlaying.length() == 0
                            || nowPlaying.equals(getString(R.string.no_track))) {
                        // The no_track placeholder is not worth sharing, so it is cleared and the
                        // app-name fallback below applies.
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeItem(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ArtworkUtils.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

        }

        boolean bConsumed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
            case R.id.stop:
            case R.id.goto_current_track:
            case R.id.share:
                //  These items are consumed here and do not use the default
                //  action:
                bConsumed = true;
                break;
            // Repeat items count as handled only when a playlist exists, matching the guard on
            // their actions above.
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                //  These items are consumed here only when there is a playlist:
                bConsumed = playlist != null;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            default:
                //  These items also use the default action:
                bConsumed = false;
                break;
        }


        //  Handle the specified action using the super class...
        return bConsumed || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();

        // Remembering the list position here means it is restored even if the process is later
        // removed.
        saveListPosition();

        retainingInstance = false;
    }
    /**
     * For dialog 2 each section (title, artist, album, year, stream, description) is shown with
     * its text or hidden with its heading and divider when empty. For dialog 3 it starts the right
     * details fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text instead of a blank heading.
                if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted because scrolling before the text is laid out has
                        // no effect.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            //  Restore the saved scroll position:
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams get a stream-metadata fetch unless their uri matches lastBadHtml, in
            // which case empty info is shown; asset tracks are read from the packaged file and
            // other tracks from the network.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                if (item.type.isLiveStream()) {
                    //  Live Stream
                    if (hasChangedHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        AudioPlayerActivityAItemListener cb = new AudioPlayerActivityAItemListener(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(cb);
                        metadataTask = task;
                        String url = item.uri;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    AudioPlayerActivityATrackInfoCallback cb = new AudioPlayerActivityATrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        //  Asset file...
                        AssetInfoTask task = new AssetInfoTask(cb);
                        metadataTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri, e.g.
                            // folder "Audio525314/playlist_0" and uri "a.mp3" give
                            // "Audio525314/playlist_0/a.mp3"; an empty or missing folder leaves
                            // the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new AudioPlayerActivityAFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        //  Network file...
                        NetworkInfoTask task = new NetworkInfoTask(cb);
                        metadataTask = task;
                        String url = item.uri;
                        task.execute(url);
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new AudioPlayerActivityAErrorToast(this));
            }
        }
    }
    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens; any unlisted repeat mode leaves the OFF entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        //  Check the shuffle mode:
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int index = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem i = subMenu.findItem(index);
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }
        //  Check the repeat mode:
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int index = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                }
                MenuItem i = subMenu.findItem(index);
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }

        boolean bResult = super.onPrepareOptionsMenu(menu);
        return bResult;
    }
    /**
     * Request codes 1 to 3 are the pending ringtone type set by handleRingtonePermission; a grant
     * sets that kind for the saved row, and an empty result array means the request was cancelled.
     * The pending fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }
    /**
     * After the activity returns from being stopped, the manager's saved status decides the
     * refresh: EXPANDED triggers a new expansion, SAVED reloads the file with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus needsPlaylist = Audio525314_PlaylistManager.readStatus(this);
            if (needsPlaylist == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (needsPlaylist == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks that a configuration-change instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The details scroll position is read from the live view at save time, and all dialog, title
     * and refresh-menu fields are written so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Reads the preferred player type, binds the player and cache services once per started
     * period, registers the three local receivers, and refreshes the controls from whatever state
     * is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            //  Bind to the player service:
            serviceBindPending = true;
            // The START action with BIND_AUTO_CREATE creates the player service if needed;
            // onServiceConnected finishes the setup when the binding arrives.
            Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the player, and onStop unbinds
            // both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            //  Set up playback receiver...
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            //  Set up ringtone receiver...
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            //  Set up playlist manager service receiver...
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver, drops cached views and hides
     * the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio525314_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding depends only on the player flag, so a start whose player connection never
        // arrived leaves both bindings in place here.
        if (serviceBound) {
            //  Release audio player service connection:
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to views...
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    /**
     * A swatch colour of -1 leaves the player bar background alone; the text colour is always
     * passed on to tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int textColor) {
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if(ll!=null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Supplies the layout the base class inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Receives player broadcasts and ignores all of them unless the service is on this playlist.
     * State changes update the buttons, blink and seek bar, then redraw the rows; position,
     * now-playing text and error broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  Make sure the received action is for this playlist:
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
                intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the state extra is missing or not a constant
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        //  Make sure we have the seek bar:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused track blinks the current time until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a text arriving while the service is
                // stopped and the title already shows something else is replaced by an empty
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the local one
     * with the saved modes and is reconciled with the service; "not loaded" starts an expansion;
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  Is this a playlist loaded broadcast?
            if ("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Is this playlist currently playing?
                boolean isPlaying = true;
                // The service counts as on this playlist when it is bound and either has no
                // playlist or holds one that isSamePlaylist matches; this is read before the local
                // playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                //  Save playlist properties (override with saved values, assuming
                //  the user may have changed them) ..
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525314_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once, so the file carries the saved
                    // modes.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState()== AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }

                }
            } else if ("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  Is this playlist currently playing?
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                //  Save playlist properties (override with saved values, assuming
                //  the user may have changed them) ..
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525314_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends after an expansion whether or not a playlist was
                // returned.
                hideRefreshAction();
            } else if ("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws if the status string is not a constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            //  Expansion failed:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * If the service holds a different playlist object that isSamePlaylist does not match,
         * nothing changes. Otherwise the loaded playlist takes the service's current index, or the
         * index found for the service's current item by item then by uri, copies the service
         * state, and becomes the service's playlist at position 0.
         */
        private void applyPlaylistToService(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null) {
                    if (!pl.equals((Object) playlist)) {
                        if (!pl.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        // No need to change the current index on the local
                        // playlist if the service is already set to the
                        // correct index...
                        int currentIndex = pl.getCurrentIndex();
                        // The service index is trusted only when it points at the item the service
                        // says is current; otherwise the item is searched for in the loaded list.
                        if (currentIndex == -1
                                || !AudioItem.areSame(
                                pl.getItem(currentIndex), audioService.getCurrentItem())) {
                            //  Current index is invalid, try to find the
                            // "correct" item based on the currently playing
                            // item stored on the audio service...
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                int newIndex = loadedPlaylist.indexOf(item);
                                if (newIndex == -1) {
                                    //  If we don't find the current stored item
                                    // in the new playlist, then try using the
                                    // file name:
                                    newIndex = loadedPlaylist.indexOfUri(item.uri);
                                }
                                currentIndex = newIndex;
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // A -1 from either search fails isValidIndex, so the loaded playlist keeps
                        // its own current index.
                        if (loadedPlaylist.isValidIndex(currentIndex)) {
                            loadedPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    //  Copy the current state from the service to the local
                    // playlist...
                    loadedPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }
    /**
     * Reconciles cache entries with files on disk and with the player state off the main thread,
     * returning whether anything changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio525314 activity;

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The background step always returns a Boolean, so this cast matches the result.
            boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is synced without both a playlist and a bound cache service; then the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean isPrepareAndPlaySupported = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    //  Code for syncing cache entries when the service is active...

                    boolean isOnAir = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem onAirItem = isOnAir ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    //  Get the playlist size and iterate through it, looking for
                    // entries in the cache, then synchronize the information with
                    // the data stored in the playlist:
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        // Has this item been cached?  Just check for cached items
                        // and items that need to be fixed (i.e. streams that have
                        // failed or become orphaned, etc.)
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String filename = ai.uri;
                            final boolean isOnAirEntry = AudioItem.areSame(ai, onAirItem);

                            if (activity.audioCacheService.isItemPresent(filename)) {
                                CacheItem ce = activity.audioCacheService.getCacheItem(filename);
                                // A pinned entry whose file is gone, or whose cache is disabled,
                                // is unpinned.
                                if (ce.pinned) {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(ce.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(filename, false);
                                        changed = true;
                                    }
                                } else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(ce.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                //  Do we need to stop any streaming or playing tracks?
                                final CacheItem.CacheState state = ce.state;
                                // With auto-download enabled, a queued cacheable non-live item is
                                // queued again with the cache service.
                                if (isPrepareAndPlaySupported && state == CacheItem.CacheState.QUEUED) {
                                    //  A queued item was found, resume it if possible...
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(ai.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    //  Is this an entry that should be playing?
                                    if (!isOnAir || !isOnAirEntry) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            //  Do we need to make this the on air item?
                            if (isOnAir && isOnAirEntry) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    //  Not playing or paused, do nothing for this state:
                                    newState = null;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(filename, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    //  Code for syncing cache entries when the service is NOT active...

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        // Has this item been cached?  Just check for cached items
                        // and items that need to be fixed (i.e. streams that have
                        // failed or become orphaned, etc.)
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String filename = ai.uri;
                            if (activity.audioCacheService.isItemPresent(filename)) {
                                CacheItem ce = activity.audioCacheService.getCacheItem(filename);
                                if (ce.pinned) {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(ce.fileName);
                                    if (fileExists) {
                                        // A pinned entry whose file is still present needs no
                                        // change, so the loop moves to the next row.
                                        continue;
                                    }

                                    activity.audioCacheService.setItemPinned(filename, false);
                                    changed = true;
                                } else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(ce.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
