/*
 * Runs an Android audio player screen: it shows a playlist in a RecyclerView and drives playback
 * through a bound AudioService, with downloads handled by a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks Audio525320_PlaylistManager to
 * load or expand it. The manager's broadcasts are received by PlaylistManagerReceiver, which
 * adopts the result and syncs it with the service's playlist. Controls and menus send action
 * intents to the services, and AudioServiceReceiver turns player broadcasts back into seek bar,
 * title and button updates. onStart binds the services and registers the receivers, and onStop
 * undoes both; shuffle and repeat modes persist in SharedPreferences.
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the transport buttons, and refreshAdapter passes it
 * to PlaylistAdapter as both the item-click listener and the context-menu listener.
 */
public class Audio525320 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int toolbarColor;
  /**
   * The list this screen shows. Its instance can be swapped for the service's own object when the
   * player binding connects, or for the manager's playlist when a load or expand finishes.
   */
  private Playlist playlist;
  /**
   * The last text given to setTrackTitle, kept even when the title view is missing. Other code
   * compares it with the no_track string to tell a real title from the placeholder, and it
   * survives recreation through instance state.
   */
  private String statusText;
  private LocalBroadcastManager broadcastManager;
  /**
   * -1 until onCreate fills it from ArtworkUtils.getAppNameResId. Share actions later pass it to
   * ArtworkUtils.getAppName when no track text is available.
   */
  int accentColor = -1;
  /**
   * Assigned when playerConnection connects. It is cleared only in onDestroy, so after onStop it
   * can still refer to the service even though the binding has been released.
   */
  private AudioService audioService;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private View trackInfoView;
  private CacheSyncTask cacheTask;

  /**
   * Builds share text of the form title (album, artist, year), then appends the item URI when
   * hasShareableUri is true, and wraps the result in the listening_to format string. For example,
   * title "Song", album "A", artist "B" and an empty year give "Song (A, B)". A null item or an
   * empty title with an empty URI still formats listening_to, with an empty argument.
   */
  private String describeTrack(AudioItem item) {
    String description = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        // An empty string counts the same as null for each of these parts, so "" never produces an
        // empty pair of parentheses or a stray comma.
        boolean
            hasAlbum =
            album != null && album.length() > 0,
            hasArtist = artist != null && artist.length() > 0,
            hasYear = year != null && year.length() > 0;
        // Commas go only between the parts that are present. Artist "B" and year "1999" with no
        // album give "Song (B, 1999)", and a year alone gives "Song (1999)".
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasArtist) {
              title += artist;
              if (hasYear) {
                title += ", " + year;
              }
            } else if (hasYear) {
              title += year;
            }
          }
          title += ")";
        }
        // The space is added only when some text comes before the URI. In this branch the title is
        // always non-empty, so the space is always added.
        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        description = title;
      } else {
        // With no title, the raw URI becomes the description. Unlike the titled branch, this one
        // does not check hasShareableUri.
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          description = item.uri;
        }
      }
    }
    // Every path goes through this format call, so the caller always receives a formatted string,
    // even when the description is empty.
    return getString(R.string.listening_to, description);
  }

  /**
   * These two fields hold the chosen action (1 ringtone, 2 notification, 3 alarm) and its track
   * index while a permission dialog or the system settings screen is up. -1 means nothing is
   * pending. Every outcome path resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Second step of the set-as-sound flow, reached once WRITE_SETTINGS is available. If storage
   * write permission is already granted, it acts at once. Otherwise it asks for the permission,
   * optionally after a rationale dialog, using requestCode as the permission request code, so that
   * onRequestPermissionsResult can resume with the stored track index.
   */
  private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // ContextCompat returns granted on platforms without runtime permissions, so the else branch
    // handles those devices directly.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK re-requests with the stored code rather than the argument, because the listener
            // runs later. Cancel or any other button drops the pending action.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio525320.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        // Dismissing the rationale by back or an outside touch goes here rather than to the click
        // listener, so the pending state has to be cleared here as well.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            okClickListener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and
      // 3 to TYPE_ALARM. Any other code does nothing, but the pending state is still cleared
      // below.
      switch (requestCode) {
        case 1:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared here because no permission callback will follow when the permission was already
      // granted.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * First step of the set-as-sound flow on devices where canWriteSettings is false. It stores the
   * pending action and, on OK, opens the system write-settings screen for this package.
   * onActivityResult then handles request code 50 and continues with
   * requestStoragePermissionAndSet if the user granted access.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The package URI makes the settings screen open directly on this app's own
                // toggle.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Runs the checks in order (external storage mounted, playlist present, valid index, not a live
   * stream, cellular radio for ringtones) and shows a toast and stops at the first one that fails.
   * It then hands the item, the playlist folder and the sound type to SetRingtoneService, which
   * does the actual work off this screen.
   */
  private void setTrackAsSound(int trackIndex, int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          // A live stream has no fixed file that could be copied, so the type name is built into a
          // message instead, through getSoundTypeName.
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // Only ringtones need a phone radio. hasCellularNetwork also returns true when no
          // TelephonyManager is available, so this check passes in that case.
          if (!hasCellularNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The folder is sent along with the item, presumably so the service can resolve
          // asset-relative URIs the same way onPrepareDialog does.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The case values are the RingtoneManager constants: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2
   * and TYPE_ALARM is 4. Any other value throws, so callers must pass one of those three.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
      case 4:
        resId = R.string.alarm_sound;
        break;
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
    }
    return getString(resId);
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist. maxAge is in milliseconds.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
   * one leads PlaylistManagerReceiver to call expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.action.LOAD",
        null,
        this,
        Audio525320_PlaylistManager.class);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
        "Audio525320_playlist.json");
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager service and saves it after
   * expanding. It starts the refresh progress indicator, which hideRefreshMenu stops on
   * PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio525320_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio525320/playlist_5";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    // The manager works on the playlist published through its static holder. This shell carries
    // the folder, the current modes and the id, and it is published before the intent goes out.
    Audio525320_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio525320_track_files);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio525320_track_titles);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio525320_track_descriptions);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio525320_track_types);
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
        "Audio525320_playlist.json");
    intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshMenu();
  }

  /**
   * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it while the
   * dialog is showing, and onPrepareDialog applies it again.
   */
  int trackInfoScrollY;
  /**
   * These fields and the two below are the texts shown in the track-info dialog (id 2). An empty
   * or null value hides that section's heading, line and text.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched while the progress dialog (id 3) is up. It is saved
   * across recreation under "GettingTrackInfo", so a restored activity can prepare dialog 3 for it
   * again.
   */
  AudioItem pendingItem;
  /**
   * The background fetch in progress. Canceling the progress dialog or destroying the activity
   * cancels it.
   */
  TrackInfoTask loadTask;
  /**
   * isNewUrl compares against this value. A live stream whose URL equals it skips the metadata
   * request. It is volatile because it can be read from threads other than the main one.
   */
  volatile String lastFailedUrl;
  /**
   * True while the track-info dialog is open. Its OK button and cancel listener reset it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;

  /**
   * These package-level statics take the activity explicitly, so code outside the instance can
   * deliver track info or reset the track-info state.
   */
  static void showTrackInfo(Audio525320 audio, AudioItem item, ShoutcastInfo info) {
    audio.showTrackInfo(item, info);
  }

  static void resetTrackInfoScroll(Audio525320 audio) { audio.trackInfoScrollY = 0; }
  static void clearTrackInfoTask(Audio525320 audio) { audio.loadTask = null; }
  static void clearPendingTrackItem(Audio525320 audio) { audio.pendingItem = null; }

  /**
   * Clears the task and pending item right away, then does all UI work in a posted runnable on
   * mainHandler. That runnable closes the progress dialog, fills the info fields and shows dialog
   * 2. Artist, album and year are set to empty, so the dialog hides those rows for this path.
   */
  private void showTrackInfo(
      final AudioItem item,
      final ShoutcastInfo info) {
    // These are cleared before the post, so a cancel of the progress dialog that arrives in the
    // meantime finds no task to cancel.
    loadTask = null;
    pendingItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String sep = System.getProperty("line.separator");
          String siTitle = "";

          // With Shoutcast data, the stream's current song title goes below the item title,
          // separated by a blank line. The status block lists one item per line: online state,
          // current and unique listeners, peak, max and bitrate.
          if (info != null && info != ShoutcastInfo.empty()) {
            boolean includeShoutcastTitle = info.getSongTitle().length() > 0;
            if (includeShoutcastTitle) {
              trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online.
            int statusStringId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            siTitle = getString(statusStringId) + sep;
            siTitle += getString(R.string.metadata_current_listeners,
                                 info.currentListeners, info.uniqueListeners) + sep;
            siTitle += getString(R.string.metadata_peak_listeners,
                                 info.peakListeners) + sep;
            siTitle += getString(R.string.metadata_max_listeners,
                                 info.maxListeners) + sep;
            siTitle += getString(R.string.metadata_bitrate,
                                 info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = siTitle;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // Fresh info always opens at the top, whatever offset was left over from an earlier
          // dialog.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2);

          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * The shuffle-off drawable is set only for SEQUENTIAL and it takes the inactive tint. SHUFFLE
   * keeps whatever drawable is present and takes the active tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    int indicatorColor = inactiveColor;
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {

      // A null shuffleMode would throw here, because switch on an enum dereferences it.
      switch (shuffleMode) {
        case SHUFFLE:
          indicatorColor = activeColor;
          break;
        case SEQUENTIAL:
        default:
          shuffleButton.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
      }

      shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to both the local playlist and the service's playlist, updates the indicator,
   * saves the mode under PLAYLIST_MODE and shows an optional toast. commit() writes synchronously,
   * so getSavedShuffleMode sees the new value at once.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service may hold a different playlist object or a different playlist altogether. Its
    // mode is changed either way.
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean reshuffle = true;
        // When the service's list equals the local one, it was already shuffled a few lines above,
        // so it is not shuffled a second time.
        if (playlist != null) {
          if (serviceList.equals(playlist)) {
            reshuffle = false;
          }
        }
        if (reshuffle) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    // The saved mode takes priority in getShuffleMode, so this write is what the next screen
    // launch will start with.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the active
   * tint. OFF shows the plain icon with the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    int color = inactiveColor;
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          indicator.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          // The setColorFilter call after the switch replaces this filter, so ALL_TRACKS ends up
          // tinted with activeColor like ONE_TRACK.
          indicator.setColorFilter(ThemeUtils.getAttrColor(this,
              R.attr.colorPrimary));
          color = activeColor;
          break;
        case OFF:
        default:
          indicator.setImageDrawable(
              getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
      }

      // A null indicator skips all tinting, so a layout without this view is allowed.
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Pushes the mode to the service first, then to the local playlist. The service can therefore be
   * updated even when no playlist is loaded, although the menu handlers call this only when
   * playlist is non-null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Holds the shuffle and repeat modes under a fixed name. This is a separate store from the
   * activity-private getPreferences file that holds the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Saved mode first, then the playlist's mode, then the service's, then OFF. getSavedRepeatMode
   * falls back to OFF whenever preferences exist, so the later choices apply only if
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name, so
   * only names written by setRepeatMode should be stored under this key.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * A single Toast is reused, so rapid taps on shuffle or repeat replace the visible text instead
   * of stacking several toasts.
   */
  private Toast toast = null;

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The same click listener serves OK and Cancel, and callers tell them apart by the which
   * argument. Back or an outside touch goes to cancelListener instead, which is why callers clear
   * pending state in both places.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Both start as white with the alpha reduced to 0xDF (about 87% opaque). applyThemeColors
   * recomputes them once the theme or the toolbar colours are known.
   */
  private int activeColor = Color.WHITE & 0xDFFFFFFF;
  private int inactiveColor = Color.WHITE & 0xDFFFFFFF;

  /**
   * Resolves the active colour, then derives the inactive colour from it and tints every control.
   * A colour of -1 means the text colour of the toolbar theme. If that theme attribute is 0,
   * activeColor keeps its previous value.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = color;
      }
    } else {
      activeColor = color;
    }
    // The inactive colour defaults to the active one and differs only when a toolbar theme is
    // present to derive a dimmer colour from.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView timeCurrent = findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Both mode indicators are reset to the inactive tint here. updateShuffleIndicator and
    // updateRepeatIndicator must run again for an active mode to show its tint.
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Uses one static ParentChecker shared by all instances of this activity.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Managed-dialog hook, run each time dialog 2 or 3 is shown. For dialog 2 it copies the stored
   * texts into the inflated view, showing a section only when its text is non-empty. For dialog 3
   * it starts whichever background fetch fits the pending item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          View view;
          TextView tv;
          ScrollView sv;
          tv = trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // An empty title falls back to the track_has_no_title string. The title row is never
            // hidden, unlike the other sections.
            String title =
                !(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    getString(R.string.track_has_no_title) :
                    trackInfoTitle;
            tv.setText(title);
          }

          // The same pattern repeats for artist, album, year, Shoutcast and description: the
          // heading, the divider line and the text are made visible or gone together.
          view = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          tv = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          tv = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          tv = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          View siLine = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (siLine != null) {
              siLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (siLine != null) {
              siLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          tv = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              // Only the description section restores the scroll position, since the description
              // is the long text that makes the view scroll.
              sv = trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                final ScrollView scrollView = sv;
                // Posted so that it runs after the ScrollView has laid out the new text. Scrolling
                // before layout would be clamped to the old content height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      // With no pending item (for example when nothing was restored) an error toast is posted
      // instead. Each successful branch records both the task and the pending item, so the cancel
      // handler and onDestroy can stop it.
      case 3:
        final AudioItem item = pendingItem;
        if (item != null) {
          // For live streams, a URL that matches lastFailedUrl skips the metadata request and
          // shows the info with empty Shoutcast data at once.
          if (item.type.isLiveStream()) {
            if (isNewUrl(item.uri)) {
              pendingItem = item;
              Audio525320ItemListener listener = new Audio525320ItemListener(this, item);
              MetadataLoadTask mTask = new MetadataLoadTask(listener);
              loadTask = mTask;
              mTask.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            pendingItem = item;
            Audio525320TrackInfoCallback listener = new Audio525320TrackInfoCallback(this, item);
            // Bundled assets are read through an AssetFileDescriptor, while other items use a
            // network info task with the URI.
            if (item.isAsset()) {
              AssetInfoTask aTask = new AssetInfoTask(listener);
              loadTask = aTask;
              try {
                String fileName = item.uri;
                String assetPath = playlist != null ? playlist.folder : null;
                // The asset path is the playlist folder joined to the item URI with "/". A null or
                // empty folder leaves the URI as the full asset path.
                if (assetPath != null && !"".equals(assetPath)) {
                  fileName = assetPath + "/" + fileName;
                }
                aTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
              } catch (IOException e) {
                e.printStackTrace();
                loadTask = null;
                pendingItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Audio525320FallbackRunnable(this, item));
                }
              }
            } else {
              NetworkInfoTask nTask = new NetworkInfoTask(listener);
              loadTask = nTask;
              nTask.execute(new String[] { item.uri });
            }
          }
        } else {
          if (mainHandler != null) {
            mainHandler.post(new Audio525320ErrorToast(this));
          }
        }
        break;
    }
  }

  /**
   * Each managed dialog is built once per id and then reused through onPrepareDialog. Dialog 2
   * keeps its inflated layout in trackInfoView, so onPrepareDialog and onSaveInstanceState can
   * reach the views.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        // The layout is inflated with a null parent because AlertDialog attaches it through
        // setView.
        trackInfoView =
            factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        dialog = builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog,
                                     int which) {
                   showingTrackInfo = false;
                 }
               })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog pDlg = new ProgressDialog(this);
        dialog = pDlg;
        pDlg.setMessage(getString(R.string.getting_track_info));
        pDlg.setIndeterminate(true);
        // Canceling the progress dialog stops the fetch and removes the dialog, so the next
        // showDialog(3) builds a new one. These steps run only while a task is recorded.
        pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;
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
   * A null URL never counts as new. While lastFailedUrl is null, any non-null URL does.
   */
  private boolean isNewUrl(String url) {
	return   url != null && !url.equals(lastFailedUrl);
  }

  private AudioCacheController serviceRef;

  /**
   * serviceBound becomes true on connection. bindRequested is set as soon as bindService is
   * called, so onStart does not bind twice while a connection is still pending. onStop resets
   * both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * These flags decide which context-menu actions are added, and the matching handlers check them
   * again before acting. showShareMenu controls the share item in the options menu.
   */
  private boolean showRingtoneAction = true;
  private boolean showNotificationAction = true;
  private boolean showAlarmAction = true;
  private boolean showShareAction = true;
  private boolean showShareMenu = true;

  private boolean playOnLoad;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
   * refreshAdapter or playerConnection consumes it once, whichever first has both a playlist and
   * the service.
   */
  private int autoPlayTrack = -1;
  /**
   * True when the resource arrays describe a playlist that must be loaded or expanded by the
   * manager instead of being built directly. It is saved across recreation.
   */
  private boolean playlistExpandable;

  private static boolean enabled = true;

  /**
   * Keeps the refresh item in the options menu. It is set only for expandable playlists.
   */
  private boolean needRefresh;
  private MenuItem refreshMenuItem;
  private boolean retainingInstance;
  /**
   * Set when showRefreshMenu runs before the menu exists, so that onCreateOptionsMenu can start
   * the progress later. It is saved across recreation.
   */
  private boolean progressWhenReady;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * A no-argument Handler binds to the looper of the thread that creates it. The activity is
   * created on the main thread, so posts here run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  private boolean timeVisible = false;
  // Blinks the current time while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the current-time view between visible and invisible. stopBlinking forces
      // it visible again so it cannot stay hidden.
      if (currentTimeView != null) {
    	currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and the time label from the service, then schedules itself again one
   * second later, but only while the service is playing. Pausing or stopping therefore ends the
   * loop after at most one more run.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar == null) {
          return;
        }
        int currentPosition = audioService.getPosition();

        // The service reports -1 when there is no position. The bar then gets -1, which SeekBar
        // clamps to its minimum, and the label shows "0:00".
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormat.format(
              currentPosition));
        } else {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }

        // Scheduling on the seek bar ties the delayed run to that view's message queue.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Wires up the controls and the list, restores the track-info and menu state, then either starts
   * a manager load or builds the playlist at once, and finally sets the volume stream, the ad and
   * the theme colours. The services are not bound here but in onStart.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio525320_activity_title);
    // NO_ID leaves the inflated root with the id from its own layout instead of the stub's id. If
    // inflation returns null, the stub is hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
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

    ImageButton ib;
    if ((ib = (ImageButton) findViewById(R.id.prev)) != null) {
      ib.setOnClickListener(this);
    }
    if ((ib = (ImageButton) findViewById(R.id.next)) != null) {
      ib.setOnClickListener(this);
    }
    if ((ib = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
      ib.setOnClickListener(this);
    }
    if ((ib = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
      ib.setOnClickListener(this);
    }

    // The layout must contain the recycler. It is dereferenced without a null check, and later
    // code reads its adapter the same way.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks an unset value.
    if (accentColor == -1) {
      accentColor = ArtworkUtils.getAppNameResId(this);
    }

    boolean restoredState = false;

    // Restores the fields written by onSaveInstanceState. restoredState becomes true if the
    // track-info dialog was open or a track-info fetch was in progress.
    if (savedInstanceState != null) {
      restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoredState;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      pendingItem =
          savedInstanceState.getParcelable(
              "GettingTrackInfo");
      // A pending fetch also counts as restored state, so the playlist load below uses max age 0.
      if (pendingItem != null) {
        restoredState = true;
      }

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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    }
    Intent
        callingIntent =
        getIntent();
    if (callingIntent != null) {
      autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
      callingIntent.getBooleanExtra("fromNotification", false);
    }

    playOnLoad = false;

    // If the manager is already loading or expanding, its result will arrive through
    // PlaylistManagerReceiver, so a new request is started only when it is idle.
    if (!Audio525320_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this,
                                       R.array.Audio525320_track_types,
                                       R.array.Audio525320_track_files);

      if (playlistExpandable) {
        needRefresh = true;
        // 24 × 3600 × 1000 = 86,400,000 ms.
        long maxAge = 24 * 3600 * 1000; // One day
        // On recreation, max age 0 is passed instead of one day.
        if (restoredState) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // A plain playlist is built synchronously from the four parallel resource arrays and shown
        // at once, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio525320/playlist_5";
        Playlist.PlaylistExpander loaded = expander
            .addTracks(this,
                        R.array.Audio525320_track_files,
                        R.array.Audio525320_track_titles,
                        R.array.Audio525320_track_descriptions,
                        R.array.Audio525320_track_types);
        loaded
            .expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded
            .shuffleMode = getShuffleMode();
        loaded
            .repeatMode = getRepeatMode();
        loaded
            .id = getClass().getName();

        playlist = loaded.build();

        refreshAdapter();
      }
    } else {
      // Only a fresh launch recomputes expandability here. On recreation, the saved flags restored
      // above are kept.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this,
                                         R.array.Audio525320_track_types,
                                         R.array.Audio525320_track_files);
        needRefresh = playlistExpandable;
      }
      // Resumes the refresh progress for an expansion that started before this instance existed.
      if (Audio525320_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    }
    // Volume keys then control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout =
        findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);

    Display display =
        ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors derive its colours from the toolbar theme. onToolbarSwatchReady
    // can recolour later.
    applyThemeColors(-1);
  }

  /**
   * Creates the adapter on first use and swaps the playlist in after that, then restores the
   * scroll position. When both the playlist and the service exist, it may start playback: first an
   * autoPlayTrack request, otherwise index 0 when playOnLoad is set.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The activity is passed three times, as context, item-click listener and context-menu
    // listener.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio525320));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different playlist. A paused track of this same playlist is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without an auto-play request or playOnLoad, it returns early and leaves playOnLoad
        // untouched.
        if (!playOnLoad) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      playOnLoad = false;
    }
  }

  /**
   * Reads the index from the activity-private preferences, not from getPrefs. With nothing saved,
   * the list scrolls to position 0.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first fully visible row together with the playlist's playback state and current
   * index. commit() writes synchronously, so the next restoreListPosition sees the value.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible (for example an empty list), and 0 is stored instead.
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The pause button shows only when the caller asks for it and the service holds this playlist.
   * Exactly one of the two buttons is visible afterwards.
   */
  private void updatePlayPauseButtons(boolean showingPause) {
    showingPause = showingPause && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showingPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio525320_activity_title);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout =
        findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public final void onItemClick(int index) {
    // A negative index from the adapter means no row was hit, so nothing plays.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id selects the action and the item id carries the track index, which is how
   * onCreateItemContextMenu adds entries. An item id of -1 and any unknown group go to the
   * superclass. Every handled group returns true, even when its checks prevent any action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        // Track info: stores the item and shows the progress dialog, and onPrepareDialog starts
        // the fetch for it.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        case 1:
          // Set-as-sound entries run write-settings first, then storage permission. The group
          // number doubles as the permission request code.
          if (showRingtoneAction) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 2:
          if (showNotificationAction) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 3:
          if (showAlarmAction) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        // Shares the described track as plain text. If the description is empty, it falls back to
        // listening_to with the app name. A missing item or playlist shows a toast and nothing is
        // started.
        case 4: {
          if (showShareAction) {
            String trackInfo = "";
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                trackInfo = describeTrack(audioItem);
                // describeTrack always wraps its text in listening_to, so this fallback applies
                // only when that formatted string itself comes out empty.
                if (trackInfo.length() == 0) {
                  trackInfo =
                      getString(
                          R.string.listening_to,
                          ArtworkUtils.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent and
        // handed to the cache service, which presumably fires it once the download allows
        // playback. The bound cache service is called directly, and otherwise a DOWNLOAD intent
        // with AUTOPLAY extras starts it.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // A fresh request code for each PendingIntent stops Android from reusing an earlier
              // PendingIntent that matches this intent and has the same code.
              int requestCode = IdGenerator.next();
              Playlist list = playlist;
              String title = audioItem.title;

              Intent intent = new Intent(
                  "com.lorvedex.bestlagureligiopick.audio.action.PLAY",
                  null, // No URI
                  this,
                  AudioService.class);
              intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
              intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
              if (list != null) {
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", list.id);
              }
              intent.putExtra(
                  "com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio525320_PlaylistManager.getKeyPrefix());

              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
              }
              // A separate PendingIntent for reloading the saved playlist travels along, so the
              // service can rebuild the playlist identified by PLAYLIST_ID.
              Intent loadIntent = Audio525320_PlaylistManager.createLoadIntent(this, "Audio525320_playlist.json");
              intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent pendingIntent =
                  PendingIntent.getService(this, requestCode,
                                           intent, 0);
              if (pendingIntent != null) {
                // Flag 0 creates or reuses a PendingIntent without updating the extras of an
                // existing one, which is why each call uses a distinct request code.
                if (cacheService != null) {
                  cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent cacheIntent =
                      new Intent(
                          "com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  cacheIntent
                      .putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                  cacheIntent
                      .putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
                  cacheIntent
                      .putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(cacheIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Download only: queued directly on the bound cache service, or sent as a DOWNLOAD intent
        // with AUTOPLAY false when it is not bound. Cacheable non-stream items only.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService == null) {
                Intent cacheIntent =
                    new Intent(
                        "com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                cacheIntent
                    .putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                cacheIntent
                    .putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
                startService(cacheIntent);
              } else {
                cacheService.queueDownload(audioItem.uri);
              }
            }
          }
          break;
        case 13:
          // Canceling a download needs the bound cache service. When it is not bound, this does
          // nothing.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Both groups play the chosen track.
        case 14:
        case 15:
          playTrackAt(index);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop (group 17) act only on the service's current track of this same playlist.
        // They reset startPosition and the resume-pending flag before sending the action.
        case 16:
          if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumePending(false);
              Intent intent =
                  new Intent(
                      audioService.getPauseAction(),
                      null, // No URI
                      this,
                      audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumePending(false);
              Intent intent =
                  new Intent(
                      audioService.getStopAction(),
                      null, // No URI
                      this,
                      audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Restart: for the service's current track of this playlist it seeks to 0. Either way the
        // item's cache priority is set to 0 when the cache service is bound, and the list is
        // redrawn only if something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean updateAdapter = false;

            // For a track other than the current one, only the cache priority changes, and only
            // when the cache service is bound.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumePending(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                String fromUri = playlist.getItemUri(index);
                cacheService.setItemPriority(fromUri, 0);
              }
              updateAdapter = true;
            } else {
              if (cacheService != null) {
                String fromUri = playlist.getItemUri(index);
                cacheService.setItemPriority(fromUri, 0);
                updateAdapter = true;
              }
            }
            if (updateAdapter) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy through the bound service, or with a DELETE intent when it is
        // not bound.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService == null) {
                Intent cacheIntent =
                    new Intent(
                        "com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                cacheIntent
                    .putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              } else {
                cacheService.deleteItem(audioItem.uri);
              }
            }
          }
          break;
        default: {
          return super.onContextItemSelected(item);
        }
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Adds entries whose item id is the track index, so onContextItemSelected can recover it.
   * Invalid indexes produce an empty menu. The info entry appears only when the item exists.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {

      final AudioItem
          item =
          playlist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is hidden on devices without a phone radio, matching the check in
      // setTrackAsSound.
      if (showRingtoneAction && hasCellularNetwork()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationAction) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmAction) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareAction) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }

    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Pins share to the action bar when it is enabled and removes it otherwise. The refresh item is
   * kept only for expandable playlists, and a progress request deferred by showRefreshMenu runs
   * now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareMenu) {
      MenuItem menuItem =
          menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is valid only between creation of this menu and the next inflation, which is
    // why a null check guards each use.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Ticks the submenu entries that match the current modes. Any shuffle mode other than SEQUENTIAL
   * ticks the on entry, and repeat falls back to off for OFF or an unknown value.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // getShuffleMode reads preferences first, so the tick reflects the saved mode even when no
        // playlist is loaded.
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items that set handled are consumed here. The shuffle entries leave handled false, so after
   * changing the mode they also reach the superclass. The repeat entries are consumed only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // isPlayingThisPlaylist guarantees a non-null playlist before getCurrentIndex is called.
        if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
          recyclerView.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      }
      // The list position is saved first so it survives the adapter refresh when the expanded
      // playlist arrives.
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      // These set handled to false explicitly, so super.onOptionsItemSelected also runs for them.
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      // Prefers the service's now-playing text unless it is the no_track placeholder, and adds the
      // current item's shareable URI. Without a service track, it describes the local current
      // item. If both give nothing, it falls back to the app name.
      case R.id.share: {
        String toShare = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // If the title is empty or the placeholder, toShare may end up holding just the URI,
          // without the listening_to prefix.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            toShare = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (toShare.length() > 0) {
              toShare += " ";
            }
            toShare += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          toShare = describeTrack(currentItem);
        }
        if (toShare.length() == 0) {
          toShare =
              getString(
                  R.string.listening_to,
                  ArtworkUtils.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, toShare);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent =
              new Intent(
                  audioService.getStopAction(),
                  null, // No URI
                  this,
                  audioService.getClass());

          startService(intent);

        }
        handled = true;
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * True when the service holds a playlist that isSamePlaylist matches, whether or not it is
   * actually playing. Most transport and broadcast handling depends on this check.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Writing system sound settings needs Settings.System.canWrite on API 23 and later. Older
   * versions grant it at install time, so the method returns true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Treats a missing TelephonyManager as having a radio. Only an explicit PHONE_TYPE_NONE counts
   * as no cellular network.
   */
  private boolean hasCellularNetwork() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shared storage must be mounted read-write, since MEDIA_MOUNTED excludes the read-only state.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Needs currentTimeView so it can force the label visible, because a stop in the middle of a
   * blink could otherwise leave it hidden.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Play and pause send action intents to the service. Previous and next go to the service only
   * when it holds this playlist. Otherwise they just move the local cursor and redraw the list.
   * The mode indicators toggle and persist their modes with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      // Play gives the local playlist to the service and starts its current index (0 without a
      // playlist). Nothing happens before the service has bound.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent =
              new Intent(
                  audioService.getPlayAction(),
                  null, // No URI
                  this,
                  audioService.getClass());
          intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent =
              new Intent(
                  audioService.getPauseAction(),
                  null, // No URI
                  this,
                  audioService.getClass());

          startService(intent);

        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent =
              new Intent(
                  audioService.getStopAction(),
                  null, // No URI
                  this,
                  audioService.getClass());

          startService(intent);

        }
      } else if (viewId == R.id.prev) {
        // isPlayingThisPlaylist has already checked that audioService is non-null before the
        // action getters are used.
        if (isPlayingThisPlaylist()) {
          Intent intent =
              new Intent(
                  audioService.getPreviousAction(),
                  null, // No URI
                  this,
                  audioService.getClass());

          startService(intent);

        } else {
          // Moves the selection without starting playback, so the next Play starts from the new
          // current index.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent =
              new Intent(
                  audioService.getNextAction(),
                  null, // No URI
                  this,
                  audioService.getClass());

          startService(intent);

        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes, based on the effective mode from getShuffleMode
        // rather than the playlist field alone.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(
              Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }

      } else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
            break;
        }
      }
    }

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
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
   * A background of -1 means no swatch, so the control bar keeps its colour. The title colour is
   * passed through, and there -1 means the theme-derived default.
   */
  @Override
  protected void onToolbarSwatchReady(
          int toolbarBackgroundSwatchColor,
          int toolbarTitleSwatchColor
  ) {
    if (toolbarBackgroundSwatchColor != -1) {
      toolbarColor = toolbarBackgroundSwatchColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(toolbarTitleSwatchColor);
  }

  /**
   * Ignores every player broadcast while the service holds another playlist. STATE_CHANGED drives
   * the buttons, progress and blinking. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
   * sets the title and ERROR shows the message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // This also drops broadcasts that arrive before the service has bound, since
      // isPlayingThisPlaylist is then false.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
        String newState = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
        intent.getIntExtra(
            "com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE",
            0);

        // Enum valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(newState);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              String text = audioService.getNowPlayingText();
              setTrackTitle(text);
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // updateSeekBar restarts the one-second progress loop and sets the button state from the
          // service.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          // The seek bar may have been cleared by onStop, so it is looked up again. A real title
          // is blanked, and the no_track placeholder is left in place.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null
                  && !statusText
                  .equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int newPosition =
              intent.getIntExtra(
                  "com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION",
                  0);
          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormat.format(newPosition));
        }
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newTitle = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
        if (newTitle == null || newTitle.length() == 0) {
          newTitle = getString(R.string.no_track);
        } else {
          // getState is compared by reference against the enum constant, which is correct for
          // enums.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              newTitle = "";
            }
          }
        }
        setTrackTitle(newTitle);
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title unchanged.
        String errorString = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
        if (errorString != null) {
          setTrackTitle(errorString);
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
   * Adopts the manager's playlist after a load or expand, keeps the current modes on it, syncs it
   * with the service and redraws. A failed load falls back to expandPlaylist. Expand results and
   * expand errors stop the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the old playlist before it is replaced: the list goes to the service
        // only when the service exists and holds no playlist or the same one.
        boolean mergePlaylist = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          mergePlaylist = false;
        }
        // The modes are read before the swap, because getRepeatMode and getShuffleMode fall back
        // to the playlist field when nothing is saved.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio525320_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncWithServicePlaylist(playlist);

          refreshAdapter();
          updateModeIndicators();

          savePlaylist();

          // Only a load saves the playlist. An expand asked the manager to save after expanding,
          // so this branch does not save again.
          if (mergePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingThisPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }

      } else if ("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist (or one older than the max age) makes it rebuild from the resource
        // arrays.
        expandPlaylist();
      } else if ("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean mergePlaylist = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          mergePlaylist = false;
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist expandedPlaylist = Audio525320_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncWithServicePlaylist(playlist);

          refreshAdapter();
          updateModeIndicators();

          if (mergePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

        }

        // Runs even when no playlist came back, so the progress indicator never stays stuck.
        hideRefreshMenu();
      } else if ("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A missing STATUS extra is ignored. An unknown name would make valueOf throw.
        String statusString = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
  }

  // Keeps the current track of the service's playlist when a reloaded playlist replaces it
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // When the service's list is a different object but the same playlist, the service's current
    // track is carried over into the new list. If the service holds some other playlist, it
    // returns without touching it. Otherwise the new list takes the service's playback state and
    // is handed to the service.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        // The callers have already assigned the new list to playlist, so this test is true only
        // when the service still holds an older object.
        if (!serviceList.equals((Object) playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = serviceList.getCurrentIndex();
          // The service's index is trusted while the item at it is still the service's current
          // item. Otherwise the item is searched for in the new list, first as an item and then by
          // URI. For example, if the current item moved from index 3 to 5, index 5 is chosen.
          if (currentIndex == -1 ||
              !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Without a service list, only the handover below happens.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
   * The resultCode from that screen is not used, so access is checked again directly. If granted,
   * it continues to the storage-permission step with the stored action.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          // Both values must still be set. A denial cleared them, and so does any step that
          // already finished.
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * A grant for codes 1 to 3 applies the stored track with the matching sound type. A denial, or
   * an empty result array from an interrupted request, does nothing. Other codes go to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending action is cleared after every result, including codes handled by the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Brings the seek bar, the times, the title and the play/pause buttons in line with the service.
   * It shows the idle state when the service is missing or holds another playlist.
   */
  private void updateSeekBar() {
    // Looked up on every call, because onStop sets the field to null.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's title is used only when no real title is shown yet, so a title from a
          // broadcast is not overwritten.
          if (titleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          // -1 from the service means the duration is unknown, which is shown as "0:00".
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is attached on every call and replaces the previous one. Drags seek only
        // while the service still holds this playlist, but the time label follows the finger in
        // any case.
        seekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar bar, int progress,
                                                boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                      if (isPlayingThisPlaylist()) {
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
        // Only this branch reaches here, so audioService is known to be non-null.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Idle state: disabled bar, zeroed times, placeholder title, blinking stopped, and a
        // redraw so no row shows as active.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The view is looked up lazily and then cached in a field. A missing view makes the call do
   * nothing.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Saving here means the list position and playback state are stored before the activity can be
   * killed in the background.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * On return from the background, an expandable playlist is refreshed according to the manager's
   * status: EXPANDED expands again, SAVED loads with a one-day max age, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status =
          Audio525320_PlaylistManager.getStatus(this);
      // The one-day max age below is 86,400,000 ms, the same as in onCreate.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 3600 * 1000; // One day
        loadPlaylist(maxAge);
      }
    }
  }

  /**
   * False when the cache service is not bound or the name is empty. Otherwise it checks the file
   * at the path the service reports for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Runs in the background to bring cache entries in line with the cache policy and the player,
   * unpinning items whose files are gone and marking playing, paused or stopped states. It returns
   * whether anything changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask
      extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it without a check.
     */
    Audio525320 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist list = activity.playlist;
      boolean changed = false;

      if (list != null && activity.cacheService != null) {

        // Caching being enabled decides whether downloaded files stay pinned. Auto-download
        // decides whether queued items are requeued.
        boolean saveCacheData = CachePolicy.isCacheEnabled();
        boolean canStream = CachePolicy.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // When the service plays another playlist, areSame is compared against
          // AudioItem.empty(), so no row counts as the service's current item.
          boolean audioServiceHasThisPlaylist =
              activity.playlist
                  .isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem
              serviceCurrentItem =
              audioServiceHasThisPlaylist ?
                  activity.audioService.getCurrentItem() :
                  AudioItem.empty();
          int total = activity.playlist.size();
          for (int i = 0; i < total && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isServiceCurrentItem = AudioItem.areSame(item, serviceCurrentItem);
              if (activity.cacheService.isItemPresent(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                // A pinned entry stays pinned only while caching is on and its file exists. An
                // unpinned DOWNLOADED entry is pinned under those conditions and otherwise reset
                // to NONE.
                if (cacheItem.pinned) {
                  if (!(saveCacheData && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemPinned(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // This branch sets changed even when it only pins.
                  if (saveCacheData && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(fromUri, true);
                  } else {
                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // The state used here is the one read before the updates above. Playing or
                // streaming entries that are not the service's current item of this playlist are
                // marked STOPPED.
                if (canStream && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!audioServiceHasThisPlaylist || !isServiceCurrentItem)) {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item mirrors the player: STREAMING or PLAYING while playing, PAUSED
              // while paused. A stopped player leaves its entry unchanged.
              if (audioServiceHasThisPlaylist && isServiceCurrentItem) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // continue skips the status write, so a stopped player does not set changed for
                  // this item.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(fromUri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the player, only the pinning rule above applies. Entries that are already in
          // line skip the changed flag through continue.
          int total = activity.playlist.size();
          for (int i = 0; i < total && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              if (activity.cacheService.isItemPresent(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                if (cacheItem.pinned) {
                  if (saveCacheData && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemPinned(fromUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (saveCacheData && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(fromUri, true);
                  } else {
                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The result is the Boolean from doInBackground. A canceled task or an unchanged cache does
     * not redraw.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean updateStatus = (Boolean) result;
      if (!isCancelled() && updateStatus &&
          activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Expanding the refresh item's action view shows its progress. If the menu does not exist yet,
   * the request is deferred through progressWhenReady, which onCreateOptionsMenu honours.
   */
  private void showRefreshMenu() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      // The menu is not created yet; show progress once it is
      pending = true;
    }
    progressWhenReady = pending;
  }

  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Publishes the current playlist through the manager's static holder and asks the manager to
   * write it to the JSON file. A PLAYLIST_SAVED broadcast follows.
   */
  private void savePlaylist() {
	  Intent intent = new Intent(
			  "com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.action.SAVE",
			  null,
			  this,
			  Audio525320_PlaylistManager.class);
	  intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
			  "Audio525320_playlist.json");
	  // The holder is set before the service starts, so the manager saves this instance.
	  Audio525320_PlaylistManager.setCurrentPlaylist(playlist);
	  startService(intent);
  }

  /**
   * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
   * the track-info dialog is open, and otherwise the last stored offset is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle saveInstanceState) {
    super.onSaveInstanceState(saveInstanceState);

    if (pendingItem != null) {
      saveInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    saveInstanceState.putString("LastBad7Html", lastFailedUrl);
    saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // trackInfoView exists only after dialog 2 has been created once.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    saveInstanceState.putString("TrackInfoYear", trackInfoYear);
    saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    saveInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    saveInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    saveInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the player and cache services once per start, registers the three local receivers when
   * they are absent (onStop sets them to null), and refreshes the seek bar. Before the first
   * connection audioService is null, so the controls show the idle state.
   */
  @Override
  public void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    // bindRequested prevents a second bind while the first connection is pending, for example
    // after playTrackAt has started a bind.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent =
          new Intent(
              "com.lorvedex.bestlagureligiopick.audio.action.START",
              null, // No URI
              this,
              AudioService.class);
      startIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running. The START action and the player
      // type travel with the binding intent.
      bindService(startIntent, playerConnection,
                  Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Local broadcasts reach only receivers in this process. The DEFAULT category matches intents
    // that senders tag with it.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
      filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525320.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Runs whether or not the binding has connected yet. playerConnection calls it again once the
    // service is available.
    updateSeekBar();
  }

  /**
   * On connection, it takes the service from the binder, syncs the seek bar and blinking, and
   * reconciles playlists. If the service already has a non-empty list of the same playlist, that
   * instance is adopted, keeping its position. Otherwise the local list is pushed to the service.
   * A pending auto-play then runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      // The binder is expected to be a ServiceBinder whose serviceRef yields the service. A null
      // result leaves the service unused below.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      if (audioService != null && isPlayingThisPlaylist()) {
        AudioService.PlaybackState state =
                audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }

      // The adapter is pointed at the service's list as well, so rows reflect the service's
      // current index and state.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // An empty service list is treated like no list, and it is replaced by the local one.
        if (serviceList != null && serviceList.size() != 0) {
          boolean mergePlaylist = playlist.isSamePlaylist(serviceList);
          if (mergePlaylist) {
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePending(false);
        }

        // The auto-play request wins over playOnLoad, and both are consumed here so that
        // refreshAdapter does not play a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playOnLoad = false;
        } else if (playOnLoad) {
          playTrackAt(0);
          playOnLoad = false;
        }

      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * On connection, it selects the shared cache file and passes the file name specific to this
   * screen to mergeAndDeleteCache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // selectCache runs first, so the merge has a target cache.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio525320_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      serviceRef = null;
    }
  };

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
   * cache sync, unbinds both services, unregisters the receivers and forgets the cached views, so
   * that the next onStart starts from scratch.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipping the save while the manager is busy keeps this save from colliding with the
    // manager's own work.
    if (playlistExpandable &&
            !Audio525320_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Both services are unbound under the player flag, because onStart binds them together.
    if (serviceBound) {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      cacheBound = false;
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The views are looked up again after restart, in case the layout was replaced.
    titleView = null;
    seekBar = null;
    hideRefreshMenu();
  }

  /**
   * Cancels a track-info fetch still running and drops references, so late callbacks find no task
   * or item.
   */
  @Override
  public void onDestroy() {
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private AudioServiceReceiver audioReceiver;

  PlayerType streamMode = PlayerType.STREAM;

  /**
   * statusText is updated even when the title view cannot be found, so the comparisons against
   * no_track still see the latest text.
   */
  protected void setTrackTitle(final String text) {
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Moves the local cursor, then asks the service to play that index, but only when the adapter
   * has an item there and the service is bound. If the binding was lost in between, it binds again
   * with the play intent and leaves the seek bar refresh to playerConnection.
   */
  private void playTrackAt(final int playIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(playIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Checking the adapter item protects against an index beyond the list. The playlist's current
    // index has already been set at this point anyway.
    if ((adapter != null ? (AudioItem) adapter.getItem(playIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePending(false);

      Intent intent =
          new Intent(
              audioService.getPlayAction(),
              null, // No URI
              this,
              audioService.getClass());

      intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", playIndex);

      startService(intent);

      // Forces setTrackTitle to look up the title view again on its next call.
      titleView = null;
      // bindRequested is set so that onStart does not issue a second bind while this one is
      // pending.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

}
