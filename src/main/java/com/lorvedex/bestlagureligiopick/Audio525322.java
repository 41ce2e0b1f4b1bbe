/*
 * Shows one playlist of audio tracks in a list with a music control bar, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it. The
 * playlist is either built straight from resource arrays or loaded and expanded by the
 * Audio525322_PlaylistManager service. The playlist moves between this activity and that service
 * through its static getCurrentPlaylist/setCurrentPlaylist, and the service reports back by
 * broadcast. Shuffle and repeat modes are stored in shared preferences and applied to both the
 * local playlist and the service's playlist. A per-track context menu shows track info dialogs,
 * sets ringtones after the permission flows, shares text and controls cache downloads.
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
 * Acts as the click listener for the control bar buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for each row.
 */
public class Audio525322 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean flagEnabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it from ArtworkUtils.getAppNameResId, and the
	 * share actions pass it to ArtworkUtils.getAppName to build fallback text.
	 */
	int themeColor = -1;

	/**
	 * Inflated fresh each time onCreateDialog builds dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved across recreation and reapplied in
	 * onPrepareDialog after layout; a new showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the dialog 2 contents; onPrepareDialog hides the heading, rule
	 * and text of any row whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The background task fetching info for trackInfoItem. It is cancelled when the progress
	 * dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Non-null while info for this item is being fetched. It is saved in instance state, and
	 * onCreate counts it as a track info screen in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * URI compared by hasNewHtml: a live stream whose URI equals it skips the metadata fetch and
	 * shows empty stream info. Declared volatile, so a write on one thread is seen by reads on
	 * another.
	 */
	volatile String lastFailedHtml;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel clears it;
	 * onPrepareDialog fills dialog 2 only while it is true.
	 */
	boolean showingTrackInfo;

	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private CacheSyncTask syncTask;
	/**
	 * Despite the names, permissionRequestCode holds the ringtone kind (1 ringtone, 2
	 * notification, 3 alarm) and permissionType holds the track index; both are -1 when no
	 * ringtone request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionType = -1;
	private MenuItem refreshItem;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last one instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
	 * starts the spinner once it finds the item.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for playlists that must be
	 * expanded by the playlist manager.
	 */
	private boolean needRefresh;
	private int iconTint = 0xDFFFFFFF;
	private boolean retained;
	/**
	 * serviceBound and bindPending together stop onStart from binding twice; onStop clears both
	 * only when the player service was bound.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * either on service connect or in refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Feature switches for the context menu entries; onContextItemSelected checks them again
	 * before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Whether the track arrays describe a playlist that needs expanding. It decides
	 * load-versus-build in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready; onCreate
	 * always resets it to false.
	 */
	private boolean startPending = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int toolbarSwatchColor;

	private int lastRotation = -1;
	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * Mirror of the text last given to setTrackTitle. Other code compares it with the no_track
	 * string to decide whether a now-playing title may overwrite it.
	 */
	private String statusText;
	private TextView titleView;

	/**
	 * Phase of the paused-time blink; it flips on every BlinkTimer tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so posted runnables, such as the track info
	 * display from a background callback, run on that thread's looper.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Cached control buttons; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioCacheController serviceHelper;

	/**
	 * Receives the player service. It adopts or hands over the playlist, then performs any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder audioBinder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)audioBinder.serviceRef.get();
			serviceBound = true;

			// Refreshes the bar first so the seek bar and buttons reflect the service before the
			// playlist is reconciled below.
			updatePlayerUi();
			// Restarts the blinking time display when the service is already paused on this
			// playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					// Both branches reset startPosition and cancel any pending resume, so the next
					// play starts from the beginning of a track.
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The service already plays this playlist, so take over its copy
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit auto-play track wins over startPending; either one is used only
				// once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;	// don't reuse it
					startPending = false;
				} else if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}

			// Repaints the indicators because getShuffleMode and getRepeatMode can fall back to
			// the service once it is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service and points it at the shared cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder cacheBinder = (ServiceBinder)serviceBinder;
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;
			// Selects the shared "audio_cache.dat" first, then merges this activity's own cache
			// file into it and deletes that file, so entries end up in the shared cache.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio525322_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHelper = null;
		}
	};

	// Toggles the current time display on each tick while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Starting from false, the first tick hides the time and the next shows it, giving a
			// one-tick-on, one-tick-off blink until stopTimeBlink makes it visible again.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar once a second. It reposts itself only while the service reports playing,
	 * so it stops on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int curTime = audioService.getPosition();
				// -1 means the service has no position; the label then shows 0:00.
				if (curTime != -1) {
					seekBar.setProgress(curTime);
					setCurrentTime(TimeFormat.format(curTime));
				} else {
					seekBar.setProgress(curTime);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Static entry points that take the activity as a parameter, for callbacks written outside the
	 * class that must reach its private track info state.
	 */
	static void showTrackInfo(Audio525322 activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	static void resetTrackInfoScroll(Audio525322 activity) { activity.trackInfoScrollY = 0; }
	static void clearTrackInfoTask(Audio525322 activity) { activity.infoTask = null; }
	static void clearPendingTrackItem(Audio525322 activity) { activity.trackInfoItem = null; }

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
	 * The kind and index are stored first so that the permission result callback can finish the
	 * job.
	 */
	private void setRingtoneWithPermission(int ringToneType, int trackIndex) {
		permissionRequestCode = ringToneType;
		permissionType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog is shown first. Its OK button requests the
			// permission with the ringtone kind as request code, which is what
			// onRequestPermissionsResult switches on.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener ask = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio525322.this,
									                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									                                 permissionRequestCode);
								// event callback will set the ringtone
								break;
							// default falls through to the negative case, so any other button also
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), ask, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringToneType);
				// event callback will set the ringtone
			}
		} else {
			// Permission is already held: the stored kind 1, 2 or 3 maps to the matching
			// RingtoneManager type, and the pending fields are cleared straight away.
			switch (ringToneType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON if it is not older than
	 * maxAgeMilliSecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMilliSecs) {
		Intent plIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.action.LOAD", null, this, Audio525322_PlaylistManager.class);
		plIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525322_playlist.json");
		plIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(plIntent);
	}

	/**
	 * Called when an info fetch finishes. It clears the fetch state at once, then on the UI thread
	 * closes progress dialog 3, fills the trackInfo* fields and opens info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String text = "";
					// The empty ShoutcastInfo is compared by identity, so that object counts as no
					// stream info and only the item title is shown.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// With the item title "Radio" and the song title "Song", the dialog title
						// is "Radio", a blank line, then "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)   // current/unique
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)      // peak
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners)       // max
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);     // bitrate
					} else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those rows; only the title, stream status and description can show.
					trackInfoShoutcast = text;
					text = "";
					trackInfoArtist = text;
					text = "";
					trackInfoAlbum = text;
					text = "";
					trackInfoYear = text;
					text = item.description;
					trackInfoDescription = text;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sequential mode draws the plain shuffle icon in the dimmer iconTint. Shuffle mode keeps the
	 * current drawable and tints it with the full toolbar text color to mark it active.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btnShuffle = this.findViewById(R.id.indicator_shuffle);
		if (btnShuffle == null) {
			return;
		}

		switch (mode) {
			default:
			case SEQUENTIAL:
				btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				btnShuffle.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. It persists the mode
	 * under "PLAYLIST_MODE" and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only if it does not equal the local one, which
				// was shuffled just above, so one shared playlist is not shuffled twice.
				if (playlist == null || !servicePlaylist.equals(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode right after already reads the new
				// value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the dim tint. ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain
	 * repeat icon, both in the full toolbar color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView btnRepeat = this.findViewById(R.id.indicator_repeat);
		if (btnRepeat == null) {
			return;
		}

		switch (mode) {
			default:
			case OFF:
				btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btnRepeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				btnRepeat.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btnRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				btnRepeat.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * The service is told first, then the local playlist; the mode is persisted under
	 * "REPEAT_MODE", which getRepeatMode prefers over both.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons get the same listener, which tells them apart by the which argument; back or
	 * touching outside calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(Audio525322.this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when the service is playing this activity's playlist; playback
	 * of another playlist leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean doPlay = isPlaying;
		if (doPlay) {
			doPlay = isPlayingThisPlaylist() ? true : false;
		}

		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (doPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (doPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks
	 * that the service's path for the name exists on disk.
	 */
	private boolean isCachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for any non-null URL other than the last failed one; while lastFailedHtml is null,
	 * every non-null URL passes.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastFailedHtml);
	}

	/**
	 * Stores the pending kind and index, then on OK opens the system screen that grants
	 * write-settings to this package. onActivityResult with request code 50 rechecks the grant and
	 * resumes the ringtone flow.
	 */
	private void requestWriteSettingsPermission(int ringToneType, int trackIndex) {
		permissionRequestCode = ringToneType;
		permissionType = trackIndex;
		DialogInterface.OnClickListener ask = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
						startActivityForResult(intent, 50);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), ask, cancelListener);
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new one is handed over as it is; otherwise its
		// current track is carried across first.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds a different object that isSamePlaylist says is another
				// playlist, the service is left alone.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int si = servicePlaylist.getCurrentIndex();
					// The service's own index is used unless it is -1 or points at a different
					// item than the one playing. In that case the playing item is looked up in the
					// new list, first by item and then by URI. For example, if "b.mp3" sat at
					// index 4 and now sits at index 2, the new current index becomes 2.
					if (si == -1 || !AudioItem.areSame(servicePlaylist.getItem(si), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							si = newPlaylist.indexOf(currentItem);
							if (si == -1) {
								si = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							si = -1;
						}
					}
					if (newPlaylist.isValidIndex(si)) {
						newPlaylist.setCurrentIndex(si);
					}
				}
				// Copies the service's playback state so the rows draw the right playing or paused
				// marks.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Background pass that brings each track's cache entry in line with the cache policy, the
	 * files on disk and the player's current state. host must be set before execute. Its result
	 * tells onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio525322 host;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed = false;

			Playlist workingPlaylist = host.playlist;
			if (workingPlaylist == null || host.cacheService == null) {
				return changed;
			}

			// Read once, so a policy change during a run takes effect on the next run.
			boolean cacheUsePolicy = CachePolicy.isCacheEnabled();
			boolean enablePrefetch = CachePolicy.isAutoDownloadEnabled();

			// Without a player, a pinned entry stays pinned only if caching is on and its file
			// exists. A downloaded unpinned entry is pinned when its file exists and is otherwise
			// reset to NONE. Other states are skipped.
			if (host.audioService == null) {
				int itemCount = host.playlist.size();
				AudioItem item;
				String trackUri;
				CacheItem cacheItem;

				// The isCancelled check lets onStop's cancel end the loop between items.
				for (int idx = 0; idx < itemCount && !isCancelled(); idx++) {
					item = host.playlist.getItem(idx);
					if (item == null) {
						continue;
					}

					trackUri = item.uri;
					if (host.cacheService.isItemPresent(trackUri)) {
						cacheItem = host.cacheService.getCacheItem(trackUri);
						if (cacheItem.pinned) {
							if (cacheUsePolicy && host.isCachedFileExists(cacheItem.fileName)) {
								continue;
							}
							host.cacheService.setItemPinned(trackUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheUsePolicy && host.isCachedFileExists(cacheItem.fileName)) {
								host.cacheService.setItemPinned(trackUri, true);
							} else {
								host.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else {
				boolean isPlaylistPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
				// When another playlist is playing, an empty placeholder item is compared instead
				// of null.
				AudioItem currentItem = isPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = host.playlist.size();
				AudioItem item;
				String trackUri;
				CacheItem cacheItem;
				boolean isCurrentTrack;

				for (int idx = 0; idx < itemCount && !isCancelled(); idx++) {
					item = host.playlist.getItem(idx);
					if (item == null) {
						continue;
					}

					trackUri = item.uri;
					isCurrentTrack = AudioItem.areSame(item, currentItem);

					if (host.cacheService.isItemPresent(trackUri)) {
						cacheItem = host.cacheService.getCacheItem(trackUri);
						if (cacheItem.pinned) {
							// Unpin when the cached file is no longer usable
							if (!(cacheUsePolicy && host.isCachedFileExists(cacheItem.fileName))) {
								host.cacheService.setItemPinned(trackUri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheUsePolicy && host.isCachedFileExists(cacheItem.fileName)) {
								host.cacheService.setItemPinned(trackUri, true);
							} else {
								host.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// With prefetch on, still-queued tracks are queued again, but only
						// cacheable tracks that are not live streams.
						if (enablePrefetch && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								host.cacheService.queueDownload(item.uri);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							&& (!isPlaylistPlaying || !isCurrentTrack)) {
							// A track that is not the current one can't still be playing
							host.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current track's cache state follows the player state
					if (isPlaylistPlaying && isCurrentTrack) {
						CacheItem.CacheState cacheState;
						// The current track becomes STREAMING or PLAYING while playing and PAUSED
						// while paused; in any other player state its entry is left as it is.
						if (host.audioService.isPlaying()) {
							if (host.audioService.isStreaming()) {
								cacheState = CacheItem.CacheState.STREAMING;
							} else {
								cacheState = CacheItem.CacheState.PLAYING;
							}
						} else if (host.audioService.isPaused()) {
							cacheState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
						host.cacheService.setItemStatus(trackUri, cacheState);
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only when the run was not cancelled and reported a change.
			if (!isCancelled() && result && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
	 * one, and a failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old local playlist before it is replaced; it is also true
				// when the service has no playlist.
				boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap so the loaded playlist takes the user's
				// current modes; stored preferences win over the file's values.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio525322_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saves right after loading so the manager's copy holds the modes applied
					// above.
					savePlaylist();
					// Hands the new object to the service even when syncServicePlaylist returned
					// early, as long as the service was on this playlist or had none.
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// Restart the blink timer
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist was missing or too old, so it is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio525322_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the refresh spinner whether or not an expanded playlist arrived.
				hideRefreshAction();
			} else if ("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Follows the player service's broadcasts, but only while the service is on this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts about another playlist
				return;
			}

			if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
				intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(audioState)) {
					// Preparing shows the pause button and resets the time to 0:00 before the
					// track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Clears the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					default:
						break;
				}

				// Redraws the list after any state change so the row state marks follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message. While stopped, any text is blanked
				// unless the title already reads no-track, so a stale track name does not stay.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// No track is playing
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
				String tickerText = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
				if (tickerText != null) {
					setTrackTitle(tickerText);
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. "Song" with album "LP" and year "1999" gives "Song (LP,
	 * 1999)"; with only an artist it gives "Song (Artist)". A shareable URI is appended after a
	 * space. Without a title only the URI is used. The result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += (", " + artist);
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasYear) {
								nowPlayingText = nowPlayingText + ", " + year;
							}
						} else {
							if (hasYear) {
								nowPlayingText = nowPlayingText + year;
							}
						}
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio525322_activity_title);

		ViewStub container = this.findViewById(R.id.music_controls);
		if (container != null) {
			int playPauseLayout = R.layout.music_controls;

			container.setLayoutResource(playPauseLayout);
			// With -1 the inflated root keeps whatever id its layout gives it.
			container.setInflatedId(-1);
			if (container.inflate() == null) {
				container.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = this.findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isTrackInfoShowing = false;
		if (themeColor == -1) {
			themeColor = ArtworkUtils.getAppNameResId(this);
		}
		if (savedInstanceState != null) {
			// The chained assignment restores showingTrackInfo and also seeds the local flag used
			// for the reload age below.
			isTrackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			isTrackInfoShowing = isTrackInfoShowing || trackInfoItem != null;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file
		// and any other playlist is built at once. When the manager is busy, its result arrives by
		// broadcast after onStart registers the receiver.
		startPending = false;
		if (!Audio525322_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525322_track_types, R.array.Audio525322_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload the saved playlist if it is older than a day; reload it at once while track info is shown
				requestPlaylistLoad((showingTrackInfo || isTrackInfoShowing) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The asset folder and the class-name id match the ones expandPlaylist sets, so
				// both builds describe the same playlist.
				expander.folder = "Audio525322/playlist_7";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
					R.array.Audio525322_track_files,
					R.array.Audio525322_track_titles,
					R.array.Audio525322_track_descriptions,
					R.array.Audio525322_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio525322_track_types, R.array.Audio525322_track_files);
				// Only a fresh start recomputes the flags; after recreation the restored values
				// stand.
				this.needRefresh = playlistExpandable;
			}
			if (Audio525322_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the spinner shown while that info loads.
	 * Cancelling dialog 3 cancels the fetch and forgets the item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							// removeDialog drops the cached dialog, so the next showDialog(3)
							// builds a new one.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; the unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs on every showDialog. Case 2 fills the info rows from the stored fields, and case 3
	 * starts the info fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			default:
				break;

			case 2:
				// Nothing is filled unless the dialog is still meant to show and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView specialText = trackInfoView.findViewById(R.id.title_text);
				if (specialText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						specialText.setText(trackInfoTitle);
					} else {
						specialText.setText(getString(R.string.track_has_no_title));
					}
				}

				View dynaHeading = trackInfoView.findViewById(R.id.artist_heading);
				View dynaLine = trackInfoView.findViewById(R.id.artist_line);
				TextView dynaTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.VISIBLE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.VISIBLE);
					}
					if (dynaTextView != null) {
						dynaTextView.setText(trackInfoArtist);
						dynaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.GONE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.GONE);
					}
					if (dynaTextView != null) {
						dynaTextView.setVisibility(View.GONE);
					}
				}

				dynaHeading = trackInfoView.findViewById(R.id.album_heading);
				dynaLine = trackInfoView.findViewById(R.id.album_line);
				dynaTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.VISIBLE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.VISIBLE);
					}
					if (dynaTextView != null) {
						dynaTextView.setText(trackInfoAlbum);
						dynaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.GONE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.GONE);
					}
					if (dynaTextView != null) {
						dynaTextView.setVisibility(View.GONE);
					}
				}

				dynaHeading = trackInfoView.findViewById(R.id.year_heading);
				dynaLine = trackInfoView.findViewById(R.id.year_line);
				dynaTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.VISIBLE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.VISIBLE);
					}
					if (dynaTextView != null) {
						dynaTextView.setText(trackInfoYear);
						dynaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.GONE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.GONE);
					}
					if (dynaTextView != null) {
						dynaTextView.setVisibility(View.GONE);
					}
				}

				dynaHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				dynaLine = trackInfoView.findViewById(R.id.shoutcast_line);
				dynaTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.VISIBLE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.VISIBLE);
					}
					if (dynaTextView != null) {
						dynaTextView.setText(trackInfoShoutcast);
						dynaTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.GONE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.GONE);
					}
					if (dynaTextView != null) {
						dynaTextView.setVisibility(View.GONE);
					}
				}

				dynaHeading = trackInfoView.findViewById(R.id.description_heading);
				dynaLine = trackInfoView.findViewById(R.id.description_line);
				dynaTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.VISIBLE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.VISIBLE);
					}
					if (dynaTextView != null) {
						dynaTextView.setText(trackInfoDescription);
						dynaTextView.setVisibility(View.VISIBLE);
						final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll runs after the text has been laid out;
							// scrolling earlier could clamp to a shorter height.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (dynaHeading != null) {
						dynaHeading.setVisibility(View.GONE);
					}
					if (dynaLine != null) {
						dynaLine.setVisibility(View.GONE);
					}
					if (dynaTextView != null) {
						dynaTextView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// A live stream gets a metadata task unless its URI is the last failed one. A
				// bundled asset is read from a file descriptor. Any other item gets a network
				// task. Each task reports back through a callback that ends in showTrackInfo.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (!hasNewHtml(item.uri)) {
							showTrackInfo(item, ShoutcastInfo.empty());
							break;
						}
						trackInfoItem = item;
						Audio525322ItemListener onMetadataLoaded = new Audio525322ItemListener(this, item);
						MetadataLoadTask metadataTask = new MetadataLoadTask(onMetadataLoaded);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						trackInfoItem = item;
						Audio525322TrackInfoCallback onInfoLoaded = new Audio525322TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(onInfoLoaded);
							infoTask = assetTask;
							try {
								String assetSubfolder = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed, so "a.mp3" in
								// "Audio525322/playlist_7" opens "Audio525322/playlist_7/a.mp3".
								if (folderName != null && !"".equals(folderName)) {
									assetSubfolder = folderName + "/" + assetSubfolder;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetSubfolder)});
							} catch (IOException ioe) {
								// If the asset cannot be opened, the fetch state is cleared and a
								// fallback runnable is posted on the UI thread.
								ioe.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio525322FallbackRunnable(this, item));
								}
							}
						} else {
							NetworkInfoTask networkTask = new NetworkInfoTask(onInfoLoaded);
							infoTask = networkTask;
							networkTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item to fetch, an error toast is posted instead.
					if (uiHandler != null) {
						uiHandler.post(new Audio525322ErrorToast(this));
					}
				}
				break;

		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selectItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem radioItem = subMenu.findItem(selectItem);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode current = getRepeatMode();
				int selectItem = R.id.repeat_mode_off;
				switch (current) {
					case ONE_TRACK:
						selectItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectItem = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem radioItem = subMenu.findItem(selectItem);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			default:
				handled = false;
				break;

			// Share text prefers the service's now-playing title plus a shareable URI. Without a
			// service track it uses the local current item, and if still empty it says the user is
			// listening to the app itself.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ArtworkUtils.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			// The shuffle items return false, so the final line also passes them to the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.refresh:
				// Saves the scroll position before expansion replaces the list contents.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				// Only scrolls when the service is playing this playlist and it has a current
				// track; otherwise it explains with a toast.
				if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Routes control bar clicks. Transport actions go to the service as start intents; prev and
	 * next only move the local cursor when another playlist is playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent serviceIntent;
		switch (view.getId()) {
			default:
				break;

			case R.id.play:
				if (audioService != null) {
					// Hands the local playlist over before playing, so Play switches the service
					// to this playlist and starts at its current index, or at 0 when there is
					// none.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					// Only the local current index moves; nothing plays until the user presses
					// Play.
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
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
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
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
			// toast naming the new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
		}
	}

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

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change; onPause resets it.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * With -1 the toolbar text color comes from the toolbar theme, and iconTint becomes its
	 * inactive variant. The transport buttons and time labels use the full color; shuffle and
	 * repeat start dimmed, and their update methods brighten them when active.
	 */
	private void applyThemeColors(int appliedColor) {
		if (appliedColor == -1) {
			int themeTextColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeTextColor != 0) {
				appliedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeTextColor));
				toolbarTextColor = appliedColor;
			}
		} else {
			toolbarTextColor = appliedColor;
		}
		iconTint = toolbarTextColor;
		int rawThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (rawThemeAttr != 0) {
			iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, rawThemeAttr), toolbarTextColor);
		}

		ImageView playPauseView = findViewById(R.id.play);
		if (playPauseView != null) {
			playPauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		playPauseView = findViewById(R.id.pause);
		if (playPauseView != null) {
			playPauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarTextColor);
		}

		title = findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(toolbarTextColor);
		}

		playPauseView = findViewById(R.id.prev);
		if (playPauseView != null) {
			playPauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		playPauseView = findViewById(R.id.next);
		if (playPauseView != null) {
			playPauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		playPauseView = findViewById(R.id.indicator_shuffle);
		if (playPauseView != null) {
			playPauseView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		playPauseView = findViewById(R.id.indicator_repeat);
		if (playPauseView != null) {
			playPauseView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		title = findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(toolbarTextColor);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. If the grant is now held and
		// a ringtone request is pending, the flow resumes at the storage permission step;
		// otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionType != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionType);
				}
			} else {
				permissionRequestCode = -1;
				permissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys mirror those onCreate reads. The dialog's scroll offset is read live only while it
	 * is showing, otherwise the old value stays.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the player and cache services once, registers the three receivers through
	 * LocalBroadcastManager so only broadcasts from this app arrive, then repaints the bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent service = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Returning from the background: a playlist left expanded but unsaved is expanded again, and a
	 * saved one is reloaded if older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio525322_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stores the first fully visible row so the list returns to it after a reload.
		super.onPause();
		saveScrollPosition();
		retained = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio525322_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds both services, clears all three flags so onStart binds again, and removes the
		// receivers; the cached title and seek bar are dropped so the next use finds them again.
		if (serviceBound) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
	 * true; from then on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean ringtoneEnabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ringtoneEnabled = Settings.System.canWrite(this);
		}
		return ringtoneEnabled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone kinds; the track index comes from permissionType.
		// The pending request is cleared afterwards, granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionType = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// Color the music controls bar with the toolbar swatch
		if (swatch != -1) {
			toolbarSwatchColor = swatch;
			LinearLayout toolbar = findViewById(R.id.music_controls);
			if (toolbar != null) {
				toolbar.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Name of the analytics event for this activity type.
	 */
	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio525322_activity_title);
	}

	//
	// METHODS DEALING WITH AUDIO CONTROLS
	//

	private void updatePlayerUi() {
		// Found again on every call because onStop nulls it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is absent or plays another playlist, the bar resets to an idle,
			// disabled state showing the no-track text.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title is
					// shown yet or it reads no-track, so an error message is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curTime = audioService.getPosition();
					if (curTime != -1) {
						seekBar.setProgress(curTime);
						setCurrentTime(TimeFormat.format(curTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// Starts the once-a-second progress updater, which stops itself when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only moves made by the user seek, and only while this playlist is the
						// one playing; the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void restoreScrollPosition() {
		// Reads the index from the activity's private preferences, the same file
		// saveScrollPosition writes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	//
	// METHODS DEALING WITH PLAYLISTS
	//


	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, apart from the activity-private file
		// used for the scroll position.
		return getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Because loadShuffleMode returns a value whenever the preferences exist, the stored mode
	 * (default SEQUENTIAL) wins; the playlist and service fallbacks apply only when no preferences
	 * are available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		shuffleMode = loadShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		repeatMode = loadRepeatMode();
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

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Stores an empty playlist shell with the current settings as the manager's current playlist,
	 * then asks it to expand the track arrays and save the result. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio525322_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio525322/playlist_7";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio525322_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525322_track_files);
		expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525322_track_titles);
		expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525322_track_descriptions);
		expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525322_track_types);
		expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525322_playlist.json");
		expandIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then restores the
	 * scroll position.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525322));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// it never interrupts playback. A requested track 3 while paused on this playlist
			// plays nothing, but the request is still used up.
			if (autoPlayTrack < 0) {
				// Not trying to auto play
				if (startPending) {
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
						playTrack(0);
					}
					startPending = false;
				}
			} else {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				startPending = false;
				autoPlayTrack = -1;    // don't reuse it
			}
		}
	}

	/**
	 * Expands the refresh item's progress view now, or remembers to do it once onCreateOptionsMenu
	 * finds the item.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// Show the progress once the refresh item exists
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks external storage, the playlist and the index in turn, showing a toast for each
	 * failure. Live streams are refused, and so are ringtones on devices without telephony.
	 * Otherwise SetRingtoneService receives the item, its asset folder and the RingtoneManager
	 * type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneServiceIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneServiceIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneServiceIntent.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneServiceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any value other than the three RingtoneManager types that setRingtone is called
	 * with.
	 */
	private String getTypeLabel(int ringToneType) {
		int ringToneResId;
		switch (ringToneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringToneResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringToneResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				ringToneResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringToneType);
		}
		return getString(ringToneResId);
	}

	private boolean isTelephonyAvailable() {
		final TelephonyManager phoneManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being available.
		if (phoneManager != null) {
			return phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private void setTrackTitle(String markSongTitleString) {
		// statusText is recorded even when the view cannot be found, so later checks still see the
		// intended title.
		statusText = markSongTitleString;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(markSongTitleString);
		}
	}

	/**
	 * Marks the track current, then takes the item from the adapter. Only when both an item and a
	 * service exist does it hand the playlist to the service and send a play intent for that
	 * index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePending(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropped so the next setTrackTitle finds the title view again.
				titleView = null;
				// If the connection was lost, it binds again with the same play intent;
				// onServiceConnected then refreshes the bar.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same logical playlist, whatever its playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void savePlaylist() {
		Intent writeIntent = new Intent("com.lorvedex.bestlagureligiopick.Audio525322.PlaylistManager.action.SAVE",
			null, this, Audio525322_PlaylistManager.class);
		writeIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", "Audio525322_playlist.json");
		// The manager reads the playlist from this static handoff, so it must be set before the
		// SAVE intent is sent.
		Audio525322_PlaylistManager.setCurrentPlaylist(playlist);
		startService(writeIntent);
	}

	private void stopTimeBlink() {
		// Does nothing until the time view has been found; afterwards it leaves the time visible.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//
	// CALLBACKS from PlaylistAdapter
	//

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the list, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isTelephonyAvailable()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index, and -1 passes straight to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);

				case 6:
					if (playlist != null) {
						AudioItem actualItem = playlist.getItem(trackIndex);
						if (actualItem != null) {
							trackInfoItem = actualItem;
							// Showing dialog 3 makes onPrepareDialog start the info fetch for
							// trackInfoItem.
							showDialog(3);
						}
					}
					break;

				case 1:
					if (ringtoneEnabled) {
						// If settings may already be written, the flow goes on to the storage
						// permission; otherwise write-settings is requested first and
						// onActivityResult resumes it.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						Intent share = null;
						if (playlist != null) {
							AudioItem actualItem = playlist.getItem(trackIndex);
							if (actualItem != null) {
								String nowPlayingText = buildNowPlayingText(actualItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ArtworkUtils.getAppName(this, themeColor));
								}
								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;

				// Downloads a cacheable, non-live track and gives the cache service a pending play
				// intent for when it finishes. That intent carries the track index, playlist id,
				// manager prefix, title and a pending reload of the saved playlist. Request codes
				// come from IdGenerator.next so the two pending intents do not match each other.
				case 11:
					if (playlist != null) {
						Intent downloadIntent = null;
						AudioItem actualItem = playlist.getItem(trackIndex);
						if (actualItem != null && actualItem.isCacheable() && !actualItem.type.isLiveStream()) {
							// Download the track and let the cache service start playback when done
							int autoplayIntentCode = IdGenerator.next();
							Playlist operatingPlaylist = playlist;
							String trackTitle = actualItem.title;
							Intent autoPlayIntent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", trackIndex);
							autoPlayIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
							if (operatingPlaylist != null) {
								autoPlayIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID", operatingPlaylist.id);
							}
							autoPlayIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX", Audio525322_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio525322_PlaylistManager.createLoadIntent(this, "Audio525322_playlist.json");
							autoPlayIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayPending = PendingIntent.getService(this, autoplayIntentCode, autoPlayIntent, 0);
							if (autoPlayPending != null) {
								// The bound service is called directly; otherwise the same request
								// goes out as a DOWNLOAD start intent.
								if (cacheService != null) {
									cacheService.downloadItem(actualItem.uri, false, true, autoPlayPending);
								} else {
									downloadIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", actualItem.uri);
									downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT", autoPlayPending);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Queues a background download with no auto-play, directly or by intent when the
				// cache service is not bound.
				case 12:
					if (playlist != null) {
						Intent downloadIntent = null;
						AudioItem actualItem = playlist.getItem(trackIndex);
						if (actualItem != null && actualItem.isCacheable() && !actualItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(actualItem.uri);
							} else {
								downloadIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", actualItem.uri);
								downloadIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem actualItem = playlist.getItem(trackIndex);
						if (actualItem != null) {
							cacheService.cancelDownload(actualItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: {
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null) {
						boolean canModify = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (canModify) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						boolean canModify = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (canModify) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the current track, playback restarts at 0 and its cache priority is
						// reset. For any other track only the priority is reset, and that needs
						// the cache service.
						boolean canModify = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (canModify) {
							audioService.startPosition = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemPriority(playlist.getItemUri(trackIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemPriority(playlist.getItemUri(trackIndex), 0);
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
				}

				// Deletes the track's cached file, directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem actualItem = playlist.getItem(trackIndex);
						if (actualItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(actualItem.uri);
							} else {
								Intent deleteIntent;
								deleteIntent = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI", actualItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

			}
			// Every group handled above reports the selection as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
