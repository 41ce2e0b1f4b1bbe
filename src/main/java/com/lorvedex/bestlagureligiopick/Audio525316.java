/*
 * Shows one playlist in a RecyclerView with transport controls that drive AudioService, and keeps
 * each row's cache state in step with AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers; onStop undoes this and, for expandable lists, asks
 * Audio525316_PlaylistManager to save the list. The playlist is either built directly from
 * resource arrays in onCreate or requested from the playlist manager, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and hand it to the service. Context menu groups route to
 * ringtone setting, which goes through write-settings and storage permission steps, and to
 * sharing, track info dialogs and cache actions. Shuffle and repeat modes persist in shared
 * preferences and are copied into both the local and the service playlist.
 */
package com.lorvedex.bestlagureligiopick;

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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.lorvedex.bestlagureligiopick.AudioService.PlaybackState;
import com.lorvedex.bestlagureligiopick.Playlist.RepeatMode;
import com.lorvedex.bestlagureligiopick.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row-click and row-context-menu listener, so the buttons wired in onCreate
 * and the PlaylistAdapter built in refreshPlaylistView both call back into this one instance.
 */
public class Audio525316 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Shared by every instance; isParentReachable asks it whether the "material" parent can be
   * reached from here.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private static boolean enabled = true;

  /**
   * The value -1 means not yet set; onCreate fills it from ArtworkUtils.getAppNameResId, and it is
   * then passed to ArtworkUtils.getAppName to build the fallback share text.
   */
  int accentColor = -1;

  /**
   * Holds context-menu group 1, 2 or 3 (ringtone, notification, alarm) while a write-settings or
   * storage permission request is outstanding, and -1 when none is. It doubles as the request code
   * for requestPermissions, which is why onRequestPermissionsResult switches on 1, 2 and 3.
   */
  private int pendingPermissionRequest = -1;

  /**
   * Playlist position that pairs with pendingPermissionRequest; every path that finishes or
   * abandons the request resets both to -1 together.
   */
  private int pendingTrackIndex = -1;

  /**
   * Re-read from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  protected RecyclerView recyclerView;

  /**
   * Created once by showToast and then reused, so a new message replaces the text of the visible
   * toast instead of queuing another one.
   */
  private Toast toast = null;

  /**
   * Replaced by applyToolbarTheme, which onCreate calls; used to tint the play, pause, skip and
   * time views and the mode indicators when a mode is on.
   */
  private int primaryColor = -1 ^ (1 << 29);

  /**
   * Derived from primaryColor by ThemeUtils.getInactiveColor in applyToolbarTheme; tints the
   * shuffle and repeat indicators while their mode is off.
   */
  private int themeColor = -1 ^ (1 << 29);

  private AudioCacheController cacheBinding;

  private boolean serviceBound = false;

  /**
   * Set before bindService so a second onStart before onServiceConnected does not bind again;
   * onStop clears it with serviceBound.
   */
  private boolean bindRequested = false;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private TextView titleView;

  private ImageButton pauseButton;

  /**
   * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
   * onContextItemSelected acts on; they start true and nothing in this class changes them.
   */
  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = true;

  /**
   * Decides in onCreateOptionsMenu whether the toolbar share action is shown always or removed.
   */
  private boolean shareMenuEnabled = true;

  /**
   * Flipped by the blink runnable on each tick; the next tick uses it to choose VISIBLE or
   * INVISIBLE for the current-time view.
   */
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it; several checks compare it to the no_track string to tell an
   * idle title from an error or track title.
   */
  private String statusText;

  private int toolbarColor;

  private int rotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
   * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a service,
   * and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * When true and no autoPlayTrack is set, the same two consumers start track 0 and then clear it;
   * onCreate sets it false.
   */
  private boolean autoPlayPending;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean configChanging;

  private View trackInfoView;

  protected LinearLayoutManager layoutManager;

  /**
   * True when tracks come from an expansion run by Audio525316_PlaylistManager rather than being
   * built straight from the resource arrays; computed by Playlist.isExpandable on a fresh start
   * and restored from instance state after recreation.
   */
  private boolean playlistExpandable;

  private AudioCacheService cacheService;

  private boolean cacheBound;

  /**
   * Found only when needRefreshAction is set, otherwise null; showRefreshMenu and hideRefreshMenu
   * fall back to the progressPending flag when it is null.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers a request to show the refresh progress made before the menu item existed;
   * onCreateOptionsMenu replays it once the item is found, and onSaveInstanceState keeps it across
   * recreation.
   */
  private boolean progressPending;

  private boolean needRefreshAction;

  /**
   * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
   * re-applied by onPrepareDialog through a posted scrollTo.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo strings are the contents of dialog 2; showTrackInfo fills them and
   * onPrepareDialog shows each non-empty one under its heading.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Item whose details dialog 3 is fetching; kept in instance state as a Parcelable so the fetch
   * can be detected after recreation.
   */
  AudioItem pendingTrackItem;

  /**
   * Running info task, cancelled and cleared when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackInfoTask pendingTask;

  /**
   * True from showTrackInfo until dialog 2's OK button or cancel clears it; onPrepareDialog
   * returns early while it is false.
   */
  boolean showingTrackInfo;

  /**
   * hasChangedHtml compares a live-stream uri against this value; on a match, dialog 3 shows empty
   * stream info instead of starting a metadata fetch.
   */
  volatile String lastBadHtml;

  /**
   * May be swapped for the service's own instance in onServiceConnected or for the manager's list
   * in PlaylistManagerReceiver, so code here reads the field each time instead of caching it.
   */
  private Playlist playlist;

  /**
   * onStop cancels this task and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  private ImageButton playButton;

  private LocalBroadcastManager localBroadcastManager;

  private AudioServiceReceiver audioReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  private AudioService audioService;

  /**
   * Each tick toggles the current-time view between visible and invisible, making the elapsed time
   * flash while playback is paused; resetBlinkTimer stops it and leaves the view visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Connects the activity to AudioService, then reconciles the two playlists and consumes any
   * pending auto-play request.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to ServiceBinder and the service is read from its serviceRef;
      // audioService can still be null afterwards, which is why each later step checks it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Controls are refreshed before the playlists are reconciled, so the seek bar, times and
      // title first reflect whatever the service already holds.
      refreshControls();

      // Restarts the flashing time display when the service is paused on this same playlist, the
      // same check PlaylistManagerReceiver makes after a load.
      if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState()
          == PlaybackState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist theirList = audioService.getPlaylist();
        // A service with no list, or an empty one, adopts this screen's playlist and starts from
        // position 0 without a pending resume.
        if ((theirList == null) || (theirList.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePending(false);
        } else if (playlist.isSamePlaylist(theirList)) {
          // When the service already holds the same playlist, this screen adopts the service's
          // instance so both share one current index and state, and the adapter is rebound to it;
          // for a different list nothing is swapped.
          playlist = theirList;
          audioService.startPosition = 0;
          audioService.setResumePending(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(theirList);
          }
        }
        // A specific auto-play track wins over the generic pending flag, which plays track 0; both
        // are cleared so the request fires once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The mode getters can fall back to the playlist or the service, so the indicators are
      // redrawn after both may have changed.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connects to AudioCacheService and points it at the shared cache file before any cache
   * operation is made.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // Selects the shared "audio_cache.dat" first, then merges the per-activity
      // "Audio525316_cache.dat" into it and deletes that file.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio525316_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  /**
   * Copies the service position into the seek bar and elapsed-time label, then reposts itself one
   * second later only while the service is still playing, so it stops by itself on pause or stop;
   * refreshControls starts it.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int currentPos = audioService.getPosition();
      // A position of -1 means none is available, and the label then shows 0:00.
      if (currentPos != -1) {
        seekBar.setProgress(currentPos);
        setCurrentTimeText(TimeFormat.format(currentPos));
      } else {
        seekBar.setProgress(currentPos);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(Audio525316.this.progressUpdater, 1000);
      }
    }
  };

  /**
   * Background pass that reconciles each playlist item's cache entry with the files on disk and
   * with current playback, returning whether any entry changed so onPostExecute can redraw the
   * list. The activity field must be set before execute, since doInBackground reads it without a
   * check.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    Audio525316 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void[] params) {
      boolean pin_this;

      // Without a playlist or a bound cache service there is nothing to compare, and false means
      // no redraw.
      if ((activity.playlist == null) || (activity.cacheService == null)) {
        return false;
      }
      boolean changed = false;
      // The policy is read once, so every item in a run is judged against the same settings.
      boolean cache_enabled = CachePolicy.isCacheEnabled();
      boolean cache_future_audio_enabled = CachePolicy.isAutoDownloadEnabled();
      AudioItem currentItem = null;
      boolean playing_this = false;
      // When the service plays a different list, AudioItem.empty() stands in as the current item
      // for the comparisons below.
      if (activity.audioService != null) {
        playing_this = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        currentItem = playing_this ? activity.audioService.getCurrentItem() : AudioItem.empty();
      }
      // With a service bound the pass also rewrites play states; without one, only the pinned and
      // downloaded states are reconciled.
      if (activity.audioService != null) {
        int size = activity.playlist.size();
        for (int i = 0; i < size; ++i) {
          if (isCancelled()) {
            break;
          }
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }
          String uri = audioItem.uri;
          boolean isCurrent = AudioItem.areSame(audioItem, currentItem);
          if (activity.cacheService.isItemPresent(uri)) {
            CacheItem item = activity.cacheService.getCacheItem(uri);
            // Despite its name, pin_this is true here when the pin must go: caching is off or the
            // item's file is missing. Example: pinned item, cache enabled, file present gives
            // false, so the pin stays and changed is untouched.
            if (item.pinned) {
              pin_this = !(cache_enabled && (activity.cacheService != null)
                  && (item.fileName != null) && (item.fileName.length() > 0) && (new File(
                  activity.cacheService.getItemPath(item.fileName))).exists());
              if (pin_this) {
                activity.cacheService.setItemPinned(uri, false);
                changed = true;
              }
            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
              // A downloaded but unpinned entry is pinned when caching is on and its file exists,
              // otherwise reset to NONE; either way the row changed.
              pin_this = (cache_enabled && (activity.cacheService != null)
                  && (item.fileName != null) && (item.fileName.length() > 0) && (new File(
                  activity.cacheService.getItemPath(item.fileName))).exists());
              if (pin_this) {
                activity.cacheService.setItemPinned(uri, true);
              } else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
            CacheItem.CacheState state = item.state;
            // With auto download on, an entry still marked QUEUED is queued again, but only for
            // cacheable items that are not live streams.
            if (cache_future_audio_enabled && (state == CacheItem.CacheState.QUEUED)) {
              if (audioItem.isCacheable() && !(audioItem.type.isLiveStream())) {
                activity.cacheService.queueDownload(uri);
              }
            } else if ((state == CacheItem.CacheState.PLAYING) || (state
                == CacheItem.CacheState.STREAMING)) {
              // A PLAYING or STREAMING mark left on anything other than the current item of the
              // list being played is downgraded to STOPPED.
              if (!playing_this || !isCurrent) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }
          // The current item of the playing list mirrors the service: STREAMING or PLAYING while
          // it plays, PAUSED when paused.
          if (playing_this && isCurrent) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
              } else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
              }
            } else if (activity.audioService.isPaused()) {
              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
            } else {
              // Any other service state leaves the entry alone and skips setting changed for this
              // item.
              continue;
            }
            changed = true;
          }
        }
      } else {
        // Same pin and download reconciliation as above, without any play-state updates.
        int size = activity.playlist.size();
        for (int i = 0; i < size; ++i) {
          if (isCancelled()) {
            break;
          }
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }
          String uri = audioItem.uri;
          if (activity.cacheService.isItemPresent(uri)) {
            CacheItem item = activity.cacheService.getCacheItem(uri);
            if (item.pinned) {
              pin_this = !(cache_enabled && (activity.cacheService != null)
                  && (item.fileName != null) && (item.fileName.length() > 0) && (new File(
                  activity.cacheService.getItemPath(item.fileName))).exists());
              if (pin_this) {
                activity.cacheService.setItemPinned(uri, false);
                changed = true;
              }
            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
              pin_this = (cache_enabled && (activity.cacheService != null)
                  && (item.fileName != null) && (item.fileName.length() > 0) && (new File(
                  activity.cacheService.getItemPath(item.fileName))).exists());
              if (pin_this) {
                activity.cacheService.setItemPinned(uri, true);
              } else {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
      // True when at least one entry was rewritten; a cancelled run returns whatever had been
      // found by then.
      return changed;
    }

    /**
     * A cancelled task never touches the views; otherwise the whole list is redrawn once when
     * anything changed.
     */
    @Override
    protected final void onPostExecute(Boolean changed) {
      if (isCancelled()) {
        return;
      }
      if (changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Reacts to AudioService broadcasts; every action is dropped unless the service is playing this
   * screen's playlist, so events for another list never touch these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
        intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
        // stateName must be the name of a PlaybackState constant, since valueOf throws for any
        // other value.
        PlaybackState state = PlaybackState.valueOf(stateName);
        switch (state) {
          // A track that is being prepared resets the seek bar and elapsed time to zero and shows
          // the service's now-playing text.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlinkTimer();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            resetBlinkTimer();
            break;
          // Paused shows the play button and starts the flashing time display.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          // onStop nulls seekBar, so it is looked up again here before being reset to zero.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetBlinkTimer();
            // The title is blanked after a stop unless it already reads no_track, so a stopped
            // screen shows no stale track name.
            if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Row states depend on the playback state, so any state change redraws the whole list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
        // The extra defaults to 0, which also rewinds the label to 0:00 when the broadcast carries
        // no position.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes no_track; a non-empty text arriving while the service is stopped
        // is blanked unless the title already reads no_track, matching the Stopped handling above.
        String text = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null)
            && (audioService.getState() == PlaybackState.Stopped)
            && (statusText != null)
            && !(statusText.equals(getString(R.string.no_track)))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
        // An error broadcast replaces the title with the message; without a message the title is
        // left as it was.
        String errorMessage = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the results of Audio525316_PlaylistManager's load, expand and error broadcasts to this
   * screen.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      PlaylistStatus status;
      String action = intent.getAction();
      if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // play is true only when a service exists and it either has no list or holds one that
        // isSamePlaylist matches against the list shown before this load; it is computed before
        // the field is replaced.
        boolean play = !((audioService == null) || ((audioService.getPlaylist() != null) && !(audioService.getPlaylist()
            .isSamePlaylist(playlist))));
        // Modes are read before the field is replaced, so the playlist fallback in the getters
        // still sees the old list and the user's modes carry over onto the loaded one.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedList = Audio525316_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the list back through the manager right away, so the saved copy carries the
          // current modes.
          savePlaylist();
          if (play) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshControls();
          if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState()
              == PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, a fresh expansion is started from the resource
        // arrays.
        expandPlaylist();
      } else if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED except that no save is requested here (expandPlaylist
        // asks the manager to save after expanding) and the refresh progress is hidden whether or
        // not a list arrived.
        boolean play = !((audioService == null) || ((audioService.getPlaylist() != null) && !(audioService.getPlaylist()
            .isSamePlaylist(playlist))));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedList = Audio525316_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (play) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshMenu();
      } else if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A missing status is ignored; of the statuses, only ERROR_EXPANDING is acted on, by
        // hiding the refresh progress.
        String statusName = intent.getStringExtra(
            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
        if (statusName == null) {
          return;
        }
        status = PlaylistStatus.valueOf(statusName);
        switch (status) {
          case ERROR_EXPANDING:
            hideRefreshMenu();
            break;
          default:
            break;
        }
      }
    }
  }

  // Hands a freshly loaded playlist to the service, keeping its current track when it plays the same list.
  private void syncServicePlaylist(Playlist loadedList) {
    // With no service or no loaded list nothing is handed over.
    if ((audioService == null) || (loadedList == null)) {
      return;
    }
    Playlist theirList = audioService.getPlaylist();
    if (theirList != null) {
      // When the service's list equals the one this screen held, only the playback state is
      // copied; otherwise a list that isSamePlaylist does not match makes the method return and
      // leaves the service alone.
      if (!theirList.equals(playlist)) {
        if (!theirList.isSamePlaylist(loadedList)) {
          return;
        }
        // The service's index is reused while it still points at the service's current item;
        // otherwise the loaded list is searched for that item, then for its uri. Example: current
        // item no longer at index 3, found at 5 in the loaded list, so 5 is used.
        int theirIndex = theirList.getCurrentIndex();
        if ((theirIndex == -1)
            || !AudioItem.areSame(theirList.getItem(theirIndex),
            audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            theirIndex = loadedList.indexOf(currentItem);
            if (theirIndex == -1) {
              theirIndex = loadedList.indexOfUri(currentItem.uri);
            }
          } else {
            theirIndex = -1;
          }
        }
        // An index of -1, or one outside the loaded list, leaves the loaded list's own current
        // index unchanged.
        if (loadedList.isValidIndex(theirIndex)) {
          loadedList.setCurrentIndex(theirIndex);
        }
      }
      // The loaded list inherits the service's playback state so saved state and row drawing match
      // what is really playing.
      loadedList.playbackState = audioService.getState();
    }
    audioService.setPlaylist(loadedList);
    audioService.startPosition = 0;
  }

  /**
   * Builds the share text for one item as "title (album, artist, year)" using only the non-empty
   * parts, appends the uri when the item has a shareable one, and wraps the result in the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artistname = item.artist;
        String composer = item.year;
        boolean have_album = (album != null) && (album.length() > 0);
        boolean have_artistname = (artistname != null) && (artistname.length() > 0);
        boolean have_composer = (composer != null) && (composer.length() > 0);
        // Example: title "A", no album, artist "B", year "1999" gives "A (B, 1999)"; with none of
        // the three parts it is just "A".
        if (have_album || have_artistname || have_composer) {
          text += title + " (";
          if (have_album) {
            text += album;
            if (have_artistname) {
              text += ", " + artistname;
            }
            if (have_composer) {
              text += ", " + composer;
            }
          } else if (have_artistname) {
            text += artistname;
            if (have_composer) {
              text += ", " + composer;
            }
          } else if (have_composer) {
            text += composer;
          }
          text += ")";
        } else {
          text += title;
        }
        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        // An item without a title is described by its uri alone, and an empty uri leaves the text
        // empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text += item.uri;
        }
      }
    } else {
      text = "";
    }
    // The result always goes through listening_to, even when the text is empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * The group id selects the action and the item id is the playlist position, as set by menu.add
   * in onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int resId;

    int itemId = item.getItemId();
    // Items added with an id of -1 are left to the base class.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Groups 1 to 3 share one flow: the write-settings grant comes first when it is missing, and
      // requestPermissionThenSet then handles the storage permission and the actual setting.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestPermissionThenSet(1, itemId);
          } else {
            requestWriteSettingsThenSet(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestPermissionThenSet(2, itemId);
          } else {
            requestWriteSettingsThenSet(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestPermissionThenSet(3, itemId);
          } else {
            requestWriteSettingsThenSet(3, itemId);
          }
        }
        break;
      // Shares the selected row rather than the playing track; a missing playlist or item shows an
      // error toast and no chooser is started.
      case 4:
        if (shareEnabled) {
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String nowPlayingText = buildNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    ArtworkUtils.getAppName(this, accentColor));
              }
              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              resId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
          } else {
            resId = R.string.error_no_playlist;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
          }
        }
        break;
      // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the actual
      // fetch.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Downloads the item and plays it when done: a PLAY intent for this position, this
      // playlist's id and a pending load intent for the saved playlist file is wrapped in a
      // PendingIntent and handed to the cache service, either directly or through a DOWNLOAD
      // intent.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isCacheable() && !(audioItem.type.isLiveStream())) {
            // Each PendingIntent gets a fresh request code from IdGenerator.next(), so one request
            // does not match and replace an earlier one with the same intent.
            int requestCode = IdGenerator.next();
            Playlist playlistCopy = playlist;
            String title = audioItem.title;
            Intent audioItemIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY", null, this,
                AudioService.class);
            audioItemIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", itemId);
            audioItemIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
            if (playlistCopy != null) {
              String copyName = playlistCopy.id;
              audioItemIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", copyName);
            }
            // The manager's action prefix and load intent are included with the PLAY request so
            // the service can reach the manager and reload the saved playlist.
            String prefix = Audio525316_PlaylistManager.getActionPrefix();
            audioItemIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX", prefix);
            if ((title != null) && !(title.isEmpty())) {
              audioItemIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
            }
            Intent loadIntent = Audio525316_PlaylistManager.createLoadIntent(
                this, "Audio525316_playlist.json");
            int flags = 0;
            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                loadIntent, flags);
            audioItemIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                audioItemIntent, 0);
            // Without a PendingIntent the download is not started and an error toast is shown.
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent cacheServiceIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheServiceIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                cacheServiceIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                cacheServiceIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT",
                    pendingIntent);
                startService(cacheServiceIntent);
              }
              getAudioEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Queues a download without auto-play; when the cache service is not bound, the request goes
      // through a DOWNLOAD intent with AUTOPLAY false.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isCacheable() && !(audioItem.type.isLiveStream())) {
            if (cacheService == null) {
              Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              cacheService.queueDownload(audioItem.uri);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; otherwise nothing happens.
      case 13:
        if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Both groups start the chosen track.
      case 14:
      case 15:
        playTrackAt(itemId);
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the chosen row is the current track of the list the service
      // is playing.
      case 16:
        if ((audioService != null) && (playlist != null)) {
          boolean is_playing_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (is_playing_playlist && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent reservedIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(reservedIntent);
          }
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)) {
          boolean is_playing_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (is_playing_playlist && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent reservedIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(reservedIntent);
          }
        }
        break;
      // Rewinds the current track to 0 when it is playing from this list, and resets the item's
      // cache priority to 0 in every case where the cache service is bound; the list is redrawn
      // only if something was done.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          boolean is_playing_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (is_playing_playlist && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy, directly through the bound service or through a DELETE intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService == null) {
              Intent intent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              cacheService.deleteItem(audioItem.uri);
            }
          }
        }
        break;
      // Unknown groups go to the base class; every handled group returns true.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Share is forced into the toolbar as an always-visible action or removed; the refresh item is
   * kept only when needRefreshAction is set, and a progress request recorded before the menu
   * existed is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        int itemShowAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        shareItem.setShowAsAction(itemShowAsAction);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The three-argument base call receives the inflater and the already-edited menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handled items return true; anything left unhandled goes to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Scrolling to the current track makes sense only while the service plays this list and it
        // has a current index; otherwise a toast explains there is none.
        if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
          recyclerView.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      // The shuffle items change the mode without a toast and without setting handled, so the base
      // class also sees them.
      case R.id.shuffle_mode_on:
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      // Share text comes from the service's now-playing text plus a shareable uri when the service
      // has a track, otherwise from this list's current item, and finally falls back to the app
      // name.
      case R.id.share:
        String nowPlayingText = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && !(trackTitle.equals(
              getString(R.string.no_track)))) {
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.hasShareableUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else {
          // Without a service track, the local current item is described, but only when the list
          // has a current index.
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem nowPlayingItem = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(nowPlayingItem);
          }
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, ArtworkUtils.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
      // Saves the scroll position first, since expansion replaces the list and refreshPlaylistView
      // restores the saved row.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      default:
        break;
    }
    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem subMenuItem;
    SubMenu submenu;
    MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (modeMenuItem != null) {
      submenu = modeMenuItem.getSubMenu();
      if (submenu != null) {
        int modeId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        subMenuItem = submenu.findItem(modeId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    modeMenuItem = menu.findItem(R.id.repeat_mode);
    if (modeMenuItem != null) {
      submenu = modeMenuItem.getSubMenu();
      if (submenu != null) {
        int modeId = R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            modeId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        subMenuItem = submenu.findItem(modeId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Saves the list position and playback state each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // 50 is the request code used by requestWriteSettingsThenSet; if the write-settings grant
      // now exists, the pending request moves on to the storage permission step, otherwise it is
      // dropped.
      case 50:
        if (canWriteSettings()) {
          if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
            requestPermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Builds the controls, reads saved state and decides where the playlist comes from; the services
   * are bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio525316_activity_title);

    ViewStub stub;
    // The controls live in a ViewStub that is inflated here.
    stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID as the inflated id, the inflated view keeps the id it has in its own layout.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button;

    button = findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // findViewById for the recycler must succeed, as it is used without a null check here and in
    // other methods.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // accentColor is only filled while it still holds -1.
    if (accentColor == -1) {
      accentColor = ArtworkUtils.getAppNameResId(this);
    }

    // Records whether a track-info fetch was under way when the activity was recreated; together
    // with showingTrackInfo it forces an immediate reload below.
    boolean got_track_info = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      got_track_info = (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The second extra is read and its value not used.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is already loading or expanding, no new request is started; a later
    // broadcast brings the list, and the refresh progress shows only while expanding.
    if (Audio525316_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio525316_track_types,
            R.array.Audio525316_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio525316_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    } else {
      // Expandable lists are loaded from the saved file; non-expandable ones are built at once
      // from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio525316_track_types,
          R.array.Audio525316_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age is 0 when the track info dialog was showing or loading, otherwise one day: 24 ×
        // 60 × 60 × 1000 = 86,400,000 ms.
        loadPlaylistWithMaxAge(
            (showingTrackInfo || got_track_info) ? 0 : 24 * 60 * 60 * 1000L);
      } else {
        // Uses the same folder and id that expandPlaylist uses, so both sources describe the list
        // the same way.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio525316/playlist_2";
        Playlist.PlaylistExpander expander = builder.addTracks(this,
            R.array.Audio525316_track_files, R.array.Audio525316_track_titles,
            R.array.Audio525316_track_descriptions,
            R.array.Audio525316_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = findViewById(
        R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);

    // The display rotation is stored when the activity is created.
    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      rotation = d.getRotation();
    }

    // -1 makes applyToolbarTheme derive its colors from the toolbar theme until the swatch
    // callback supplies one.
    applyToolbarTheme(-1);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A color of -1 means no swatch was found; then only the text colors are reapplied and the
   * controls keep their background.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int titleColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(titleColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
   * Delegates to the shared checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is in progress; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes every field that onCreate reads back; the scroll offset is captured only while the
   * track info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is stored only when the dialog and its scroll view exist; otherwise
    // onCreate reads the default 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * For expandable lists, a return to this screen re-syncs with the manager: an EXPANDED status
   * expands again and a SAVED status reloads the saved file if it is at most one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio525316_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch whose result later
   * opens dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Without showingTrackInfo or the view inflated in onCreateDialog the dialog is left as it
    // was.
    if (id == 2) {
      if (!showingTrackInfo || (trackInfoView == null)) {
        return;
      }
      TextView textView;
      View heading, line;
      textView = trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
          textView.setText(getString(R.string.track_has_no_title));
        } else {
          textView.setText(trackInfoTitle);
        }
      }

      // Each optional section hides its heading, divider line and text together when its field is
      // null or empty, and shows all three otherwise.
      heading = trackInfoView.findViewById(R.id.artist_heading);
      line = trackInfoView.findViewById(R.id.artist_line);
      textView = trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after the new text has been laid out; scrolling
          // earlier could be clamped to the old height.
          ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {

              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == 3) {
      // Chooses a fetch by item type: live streams use MetadataLoadTask, asset items use
      // AssetInfoTask on an opened asset file, and everything else uses NetworkInfoTask; each task
      // is stored in pendingTask so it can be cancelled.
      AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        // A live-stream uri equal to lastBadHtml skips the network fetch and shows empty stream
        // info straight away.
        if (audioItem.type.isLiveStream()) {
          if (hasChangedHtml(audioItem.uri)) {
            pendingTrackItem = audioItem;
            Audio525316ItemListener listener = new Audio525316ItemListener(this, audioItem);
            MetadataLoadTask task = new MetadataLoadTask(listener);
            pendingTask = task;
            task.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        } else {
          pendingTrackItem = audioItem;
          Audio525316TrackInfoCallback listener = new Audio525316TrackInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;
            try {
              String assetPath = audioItem.uri;
              // Asset uris are relative to the playlist folder. Example: folder
              // "Audio525316/playlist_2" and uri "track.mp3" open
              // "Audio525316/playlist_2/track.mp3"; a null or empty folder uses the uri as it is.
              String assetFolder = (playlist != null) ? playlist.folder : null;
              String assetFile = assetPath;
              if ((assetFolder != null) && !"".equals(assetFolder)) {
                assetFile = assetFolder + "/" + assetPath;
              }
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
            } catch (IOException e) {
              // A missing asset clears the pending state and posts Audio525316FallbackRunnable for
              // the item.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio525316FallbackRunnable(this, audioItem));
              }
            }
          } else {
            NetworkInfoTask task = new NetworkInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // With no pending item, an error toast is posted instead.
        if (handler != null) {
          handler.post(new Audio525316ErrorToast(this));
        }
      }
    }
  }

  /**
   * Dialog 2 is the track info view, dialog 3 an indeterminate progress dialog; both are created
   * once by the framework and then refreshed in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView because onPrepareDialog and
        // onSaveInstanceState look up its children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
            null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
            R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      // Cancelling the progress dialog cancels the fetch, clears the pending state and removes the
      // dialog so it is rebuilt next time.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Binds both services and registers the receivers each time the screen becomes visible; onStop
   * reverses each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Both services are bound in one step, guarded by bindRequested so a repeat onStart before the
    // connection completes does not bind twice.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field so the next onStart registers it again.
    if (audioReceiver == null) {
      IntentFilter audioChange = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
      audioChange.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioChange.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
      audioChange.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
      audioChange.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
      audioChange.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioChange);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneChange = new IntentFilter(
          "com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
      ringtoneChange.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
      ringtoneChange.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver,
            ringtoneChange);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistChange = new IntentFilter(
          "com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistChange.addAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistChange.addAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistChange.addAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistChange.addAction("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.broadcast.ERROR");
      playlistChange.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistChange);
      }
    }

    // Runs before the service connects, so the controls start disabled and the title shows
    // no_track until onServiceConnected refreshes them.
    refreshControls();
  }

  /**
   * Saves, cancels, unbinds and unregisters everything onStart set up.
   */
  @Override
  public void onStop() {
    super.onStop();

    // The save is skipped while the manager is still saving or expanding.
    if (playlistExpandable && !Audio525316_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both services are unbound under the one serviceBound flag, and the flags are cleared so
    // onStart binds afresh.
    if (serviceBound) {
      unbindService(serviceConnection);
      unbindService(cacheConnection);
      cacheBound = false;
      serviceBound = false;
      bindRequested = false;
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

    // These views are looked up again on next use.
    titleView = null;
    seekBar = null;

    hideRefreshMenu();
  }

  /**
   * Cancels any info fetch still running and drops the service reference before the base class
   * tears down.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
  }

  /**
   * Request codes 1, 2 and 3 are the context-menu groups and map to the ringtone, notification and
   * alarm types; an empty result array, as for a cancelled request, counts as denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    boolean granted;

    switch (requestCode) {
      case 1:
        granted = ((grantResults.length > 0) && (grantResults[0]
            == PackageManager.PERMISSION_GRANTED));
        if (granted) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        granted = ((grantResults.length > 0) && (grantResults[0]
            == PackageManager.PERMISSION_GRANTED));
        if (granted) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        granted = ((grantResults.length > 0) && (grantResults[0]
            == PackageManager.PERMISSION_GRANTED));
        if (granted) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every request code, handled or not.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Dispatches the transport and mode buttons wired in onCreate.
   */
  @Override
  public void onClick(View view) {
    int id = (view != null) ? view.getId() : -1;
    if (view == null) {
      return;
    }
    // Play hands this screen's list to the service and starts its current index, or index 0 when
    // there is no list.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
        intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
        startService(intent);

        getAudioEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // Previous and next go to the service when it plays this list; otherwise only the local
      // cursor moves and the rows redraw, without starting playback.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      ShuffleMode mode = getShuffleMode();
      if (mode == ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
      // each step.
      RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Entries are added with the row position as item id and a group id that onContextItemSelected
   * maps back to an action; invalid positions get no menu.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist == null) || !(playlist.isValidIndex(position))) {
      return;
    }
    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      String title = audioItem.title;
      menu.setHeaderTitle(title);

      // Track info is offered only when the row has an item; the header shows its title.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also requires telephony, as checked by hasPhoneService.
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio525316_activity_title);
  }

  /**
   * With -1 the primary color is the toolbar theme's text color; any other value is used as it is.
   * The mode indicators get the inactive variant and everything else the primary color.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme_id != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_id));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    // themeColor starts as the primary color and is replaced by the inactive variant only when the
    // toolbar theme attribute resolves.
    themeColor = primaryColor;
    int theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme_id != 0) {
      themeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme_id), primaryColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }
    TextView timeView = findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(primaryColor);
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getSetAsLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: "
            + String.valueOf(type));
    }
  }

  /**
   * Records the request, then sets the sound at once when storage writing is already granted;
   * otherwise it asks for the permission, with a rationale dialog first when the platform asks for
   * one, and onRequestPermissionsResult finishes the job.
   */
  private void requestPermissionThenSet(final int type, final int position) {
    pendingPermissionRequest = type;
    pendingTrackIndex = position;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored type becomes the request code, which is how
                    // onRequestPermissionsResult knows which sound to set.
                    ActivityCompat.requestPermissions(Audio525316.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(Audio525316.this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            pendingPermissionRequest);
      }
    } else {
      // The pending pair is cleared right after an immediate set, since no result callback will
      // follow.
      switch (type) {
        case 1:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Refuses with a toast when storage is not mounted, the position has no item, the item is a live
   * stream, or a ringtone is requested on a device without telephony; otherwise SetRingtoneService
   * receives the item, the playlist folder and the type.
   */
  private void setAsRingtone(int position, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSetAsLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSetAsLabel(type)), Toast.LENGTH_LONG).show();
          return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on any
        // device.
        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up lazily and cached; while it is missing the text is dropped.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when no title view exists, so the text can still be saved and
   * restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Opens the system write-settings screen for this package; the answer arrives in
   * onActivityResult with code 50, and declining or cancelling clears the pending request.
   */
  private void requestWriteSettingsThenSet(final int type, int position) {
    pendingPermissionRequest = type;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:"
                    + "com.lorvedex.bestlagureligiopick"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Returns "audio_event".
   */
  private static String getAudioEventName() {
    return ("Audio".toLowerCase() + "_event");
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  /**
   * Below API level 23 there is no separate write-settings grant, so the answer is always true
   * there.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager counts as having phone service; otherwise any phone type other than
   * NONE does.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return ((manager == null) || (manager.getPhoneType()
        != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Asks Audio525316_PlaylistManager to expand the tracks from the resource arrays and save the
   * result; the list arrives later through the PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio525316_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Audio525316/playlist_2";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // The manager is first given an empty list carrying this screen's folder, id and modes, built
    // without any tracks.
    Audio525316_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio525316_track_files);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio525316_track_titles);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio525316_track_descriptions);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio525316_track_types);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
        "Audio525316_playlist.json");
    // Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshMenu();
  }

  /**
   * Mode preferences live in this named file, separate from the per-activity getPreferences file
   * that holds the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity",
        MODE_PRIVATE);
  }

  /**
   * Defaults to OFF when nothing is stored; null is returned only when no preferences object is
   * available.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE",
          RepeatMode.OFF.name());
      // A stored name that is not a RepeatMode constant makes valueOf throw.
      mode = RepeatMode.valueOf(modeName);
    }
    return mode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name());
      mode = ShuffleMode.valueOf(modeName);
    }
    return mode;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
   * position and consumes any pending auto-play request.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio525316));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean is_same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different list, so it
        // never interrupts a track that is playing.
        if (audioService.isStopped() || ((audioService.isPaused()) && !is_same_playlist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean is_same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || ((audioService.isPaused()) && !is_same_playlist)) {
          playTrackAt(0);
        }
      } else {
        // With nothing pending the method returns without touching autoPlayPending.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Moves the list cursor, then looks the item up through the adapter, so the adapter must hold
   * the same playlist; without an item or a service nothing is played.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // recyclerView is used without a null check, so this method needs onCreate to have found it.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePending(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the cached title view lets refreshControls replace the old title with the new
      // track's text.
      titleView = null;
      // If the service is not bound, the same play intent is used to bind it; otherwise the
      // controls are refreshed at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshControls();
      }
    }
  }

  /**
   * The manager reads the list from its static current playlist, so it is set before the SAVE
   * service request starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.SAVE", null,
        this, Audio525316_PlaylistManager.class);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
        "Audio525316_playlist.json");
    Audio525316_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Order of preference: saved preference, this playlist, the service, then SEQUENTIAL; the later
   * steps apply only when no preferences object is available.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode, ending with OFF.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * playback state and current index when a list exists.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          String state = playlist.playbackState.name();
          editor.putString("playerState", state);
          int playlistTrack = playlist.getCurrentIndex();
          editor.putInt("currentTrack", playlistTrack);
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
      }
    }
  }

  /**
   * Applies the mode to the service and the local list, updates the indicator, persists the
   * choice, then shows the message when one is given.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String modeName = mode.name();
        editor.putString("REPEAT_MODE", modeName);
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the primary
   * color, and ALL_TRACKS the repeat icon in the primary color.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      int drawableId = R.drawable.ic_repeat_black_24dp;
      int color = themeColor;
      switch (mode) {
        case OFF:
          drawableId = R.drawable.ic_repeat_black_24dp;
          color = themeColor;
          break;
        case ONE_TRACK:
          drawableId = R.drawable.ic_repeat_one_black_24dp;
          color = primaryColor;
          break;
        case ALL_TRACKS:
          drawableId = R.drawable.ic_repeat_black_24dp;
          int colorId = R.attr.colorPrimary;
          view.setColorFilter(ThemeUtils.getAttrColor(this, colorId));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      Drawable drawable = getResources().getDrawable(drawableId);
      view.setImageDrawable(drawable);
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shuffles the local list when shuffle is turned on, and the service's list too unless it equals
   * the local one, so one list is not shuffled twice; then updates the indicator and persists the
   * mode.
   */
  private void setPlaylistMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    // Turning shuffle off only changes the mode; neither list is reordered back.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        boolean differentList = (playlist != null) ? !(servicePlaylist.equals(playlist)) : true;
        if (differentList) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String modeName = mode.name();
        editor.putString("PLAYLIST_MODE", modeName);
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current icon and
   * uses the primary color.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = themeColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * True only when a service exists, this screen has a list and isSamePlaylist matches it against
   * the service's list.
   */
  private boolean isPlayingThisPlaylist() {
    boolean this_playlist = ((audioService != null) && (playlist != null)
        && playlist.isSamePlaylist(audioService.getPlaylist()));
    return this_playlist;
  }

  /**
   * Returns false for a null uri or one equal to lastBadHtml, true for any other.
   */
  private boolean hasChangedHtml(String uri) {
    if (uri == null) {
      return false;
    }
    if (uri.equals(lastBadHtml)) {
      return false;
    }
    return true;
  }

  /**
   * Requests the saved playlist file from the manager, which should treat a file older than the
   * given age as stale; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistWithMaxAge(long milliseconds) {
    Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525316.PlaylistManager.action.LOAD", null,
        this, Audio525316_PlaylistManager.class);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
        "Audio525316_playlist.json");
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
    startService(intent);
  }

  // Entry point for the track info callbacks, which live in separate classes.
  static void showTrackInfo(Audio525316 activity, AudioItem item, ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }

  /**
   * Static accessors that let the separate track-info callback classes reset the scroll offset and
   * clear the pending fetch state.
   */
  static void resetTrackInfoScroll(Audio525316 activity) { activity.trackInfoScrollY = 0; }
  static void clearTrackInfoTask(Audio525316 activity) { activity.pendingTask = null; }
  static void clearPendingTrackItem(Audio525316 activity) { activity.pendingTrackItem = null; }

  /**
   * Clears the pending fetch at once, then on the main thread fills the trackInfo fields and swaps
   * the progress dialog for the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(3);
          // Stream info is used only when it is not the shared empty instance, compared by
          // reference.
          if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended to the item title after a blank line.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Status reads online for any non-zero status; the listener counts and bitrate follow,
            // one per line.
            int id = (info.status != 0) ? R.string.metadata_status_online
                : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(id) + lineSeparator + getString(
                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners,
                info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,
                info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always cleared, so those sections stay hidden in dialog 2.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasChangedHtml(item.uri);
        }
      });
    }
  }

  /**
   * Pause is shown only when playing is true and the service plays this list; in every other case
   * the play button is shown.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playflag = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playflag) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playflag) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise it records the request in
   * progressPending for onCreateOptionsMenu to replay.
   */
  private void showRefreshMenu() {
    boolean setPending = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      setPending = false;
    }
    progressPending = setPending;
  }

  /**
   * Also clears any request that was waiting for the menu item.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * The same click listener serves OK and Cancel, so it must tell them apart by the which
   * argument; dismissing the dialog goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Brings the seek bar, times, title and buttons in line with the service when it plays this
   * list, or resets them to an idle state otherwise.
   */
  private void refreshControls() {
    boolean playerConnected = (audioService != null) && isPlayingThisPlaylist();
    // The seek bar is looked up again on every call, and a layout without one skips the whole
    // refresh.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (playerConnected) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The service's text replaces the title only when there is no cached title view, no status
        // text, or the idle no_track text, so an error message already shown stays.
        if ((titleView == null) || (statusText == null) || (statusText.equals(
            getString(R.string.no_track)))) {
          String title = audioService.getNowPlayingText();
          setTrackTitle(title);
        }

        int seekPos = audioService.getPosition();
        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormat.format(seekPos));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormat.format(duration));
        } else {
          setTotalTimeText("0:00");
        }

        // The progress updater starts only while playing and keeps itself going from then on.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // Only touch-driven changes seek, and only while the service still plays this list; the
      // elapsed label follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromTouch) {
          if (fromTouch && (audioService != null)) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progressValue);
            }
            setCurrentTimeText(TimeFormat.format(progressValue));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // The buttons follow the service's real playing flag.
      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      // The disconnected state disables seeking, zeroes both times, shows no_track, stops the
      // flashing and redraws the rows.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      resetBlinkTimer();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Does nothing until the current-time view has been looked up; otherwise it stops flashing and
   * leaves the time visible.
   */
  private void resetBlinkTimer() {
    if ((blinkTimer == null) || (currentTimeView == null)) {
      return;
    }
    blinkTimer.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Null or empty messages are ignored; others reuse the single toast.
   */
  private void showToast(String msg) {
    if ((msg == null) || (msg.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(msg);
      toast.show();
    }
  }
}
