/*
 * Shows one playlist of audio tracks with transport controls, a seek bar and per-track context
 * actions, and connects them to a bound playback service and a bound cache service. onStart binds
 * both services and registers local broadcast receivers, and onStop unbinds and unregisters them,
 * so service callbacks only reach the activity while it is started. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Audio525321_PlaylistManager, which reports back through PlaylistManagerReceiver. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the activity's playlist and the
 * service's playlist. Ringtone, notification and alarm requests pass through write-settings and
 * storage permission steps before SetRingtoneService is started, and track info is fetched by
 * background tasks behind managed dialogs.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio525321 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent activity can be
	 * reached.
	 */
	static private AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;

	/**
	 * Reconciles each playlist item's cache entry with the cache policy and with what the playback
	 * service is doing, and returns true when any entry was changed so onPostExecute can redraw
	 * the list. The activity field must be assigned before execute, because doInBackground reads
	 * the playlist and both services through it on a worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio525321 activity;

		@Override
		protected final Boolean doInBackground(Void... unused) {
			// This local is used only for the null check; the loops below read activity.playlist
			// directly.
			Playlist activityPlaylist = activity.playlist;
			boolean changed = false;

			if (activityPlaylist != null && activity.audioCacheService != null) {
				boolean pinCachedFiles = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item is only relevant when the service holds this same
					// playlist. Otherwise items are compared with AudioItem.empty() instead.
					final boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem pausedItem = playingThis ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changed = false;
					// The loop stops as soon as the task is cancelled, so a cancelled run may have
					// updated only the first part of the list.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPausedItem = AudioItem.areSame(item, pausedItem);
							if (activity.audioCacheService.isItemPresent(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry stays pinned only while pinning is enabled and
								// its file still exists on disk. If either condition fails it is
								// unpinned.
								if (cacheItem.pinned) {
									if (!(pinCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									// An unpinned but downloaded entry is pinned when policy and
									// file allow it, and is otherwise reset to NONE. Both outcomes
									// count as a change.
									if (pinCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setItemPinned(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								// The state is read from the CacheItem fetched above, after any
								// pin or status call made for it in this pass.
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued entries are handed to the download
								// queue, but only for cacheable items that are not live streams.
								if (autoDownload &&
									cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingThis || !isPausedItem)) {
									// An entry left in PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									// For example, after switching from track 2 to track 5, track
									// 2's entry goes from PLAYING to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets its live state: STREAMING or PLAYING
							// while playing, and PAUSED while paused. A stopped service leaves the
							// entry as it was. This step also runs for items that have no cache
							// entry.
							if (playingThis && isPausedItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service, only the pinning rules are applied and no
					// playback state is touched.
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isItemPresent(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									// A pinned entry that still qualifies is skipped, so it does
									// not set changed.
									if (pinCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemPinned(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (pinCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setItemPinned(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								// Reached only after an unpin, or after a downloaded entry was
								// re-pinned or reset.
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread. The whole list is redrawn only when the run was not cancelled
			// and something actually changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * When true at the moment the player service connects, or when refreshAdapter runs, track 0
	 * starts playing and the flag is cleared.
	 */
	private boolean refreshPending;
	/**
	 * Item whose info is being fetched. It is saved in the instance state so a lookup in progress
	 * survives recreation.
	 */
	AudioItem pendingTrackItem;

	private int displayRotation = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private boolean needRefresh;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	int themeId = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra. It is -1 when there is
	 * none and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	boolean showingTrackInfo;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * Kept in the instance state. hasNewBadHtml compares a live-stream uri against it so the same
	 * address is not fetched again.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * These two hold a ringtone, notification or alarm request while permissions are asked for. -1
	 * means no request is pending. The type uses the context-menu group numbers 1, 2 and 3, not
	 * the sound type codes.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private AudioService audioService;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * serviceBound becomes true when the player connection reports in. serviceBinding is set as
	 * soon as binding starts, so onStart does not bind twice before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Visibility the blink timer applies on its next tick. It flips after every tick.
	 */
	private boolean progressVisible = false;
	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies the current flag and then inverts it, so the time text alternates
		// between visible and invisible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (progressVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Builds the controls, restores saved dialog and playlist flags, and then gets a playlist by
	 * one of three routes, depending on whether the playlist manager is busy and whether the track
	 * list is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio525321_activity_title);

		// Inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) makes the inflated layout keep the id given in its
			// own XML.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The button fields are still null on a fresh create. They are looked up once here and
		// reused by updatePlayPauseButtons.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Set up the recycler view
        recyclerView = findViewById(R.id.recycler);
        // The list is read later without null checks, so the layout is expected to contain this
        // recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    // get theme selection
	    if (themeId == -1) {
		    themeId = ArtworkUtils.getAppNameResId(this);
	    }

		// This is true when the track info dialog was open, or when a lookup was still pending (a
		// saved GettingTrackInfo item). In either case the saved playlist is reloaded with no age
		// limit below.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoredShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// The returned value is not stored.
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file and reaches
		// the activity later through PLAYLIST_LOADED. A fixed list is built here at once.
		if (!Audio525321_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525321_track_types,
					R.array.Audio525321_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 86,400,000 ms (24 hours) normally, and 0 when track info was
				// being shown or fetched before recreation.
				long maxAgeMillis = !showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L;
				refreshPlaylistFromFile(maxAgeMillis);
			}
			else {
				// The fixed list is built in place from the resource arrays, using the persisted
				// shuffle and repeat modes. Its id is the class name, which is the same id
				// expandPlaylist gives, so both routes produce playlists with the same id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio525321/playlist_6";
				expander = expander.addTracks(this, R.array.Audio525321_track_files,
						R.array.Audio525321_track_titles, R.array.Audio525321_track_descriptions,
						R.array.Audio525321_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy loading or expanding, the playlist comes later by
			// broadcast. The expandable flag is only recomputed on a fresh start, because
			// otherwise it was restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio525321_track_types,
						R.array.Audio525321_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio525321_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// set up hardware volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember screen orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			// Stored in displayRotation.
			displayRotation = display.getRotation();
		}

		// set initial color scheme
	    applyThemeColors(-1);
	}

	/**
	 * A color of -1 means the color is derived from the toolbar theme's text color. If the toolbar
	 * theme attribute is missing, activeColor keeps its previous value. The inactive color is then
	 * derived from the active one and is used only for the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// getInactiveColor receives the themed context and the active color just chosen, so it
			// must run after activeColor is set above.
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

	/**
	 * A color of -1 leaves the controls' background untouched. The text color is always forwarded,
	 * and -1 there also falls back to the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio525321_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the static helper with the key "material".
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * These keys must match the ones read in onCreate. The track info scroll offset is read from
	 * the live dialog view only while the dialog is showing; otherwise the last stored offset is
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null)
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is kept and shown as an icon if there is room;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// hide refresh item if playlist is not expandable
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshMenu();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and menu. The false argument is passed through
		// unchanged.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String share;

		switch (item.getItemId()) {

	        case R.id.goto_current_track:
				// The jump works only while the service holds this playlist and a current index is
				// set. Otherwise the user is told there is no current track.
				if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
		        break;

	        case R.id.refresh:
		        // The scroll position is saved before the list is rebuilt by expansion.
		        savePlaybackState();
		        expandPlaylist();
		        getEventName();
		        getActivityTitleForAnalytics();
		        break;

	        case R.id.repeat_mode_all:
		        if (playlist != null) {
			        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			        setRepeatMode(repeatMode, null);
		        }
		        else
			        handled = false;
		        break;

	        case R.id.repeat_mode_off:
		        if (playlist != null) {
			        repeatMode = Playlist.RepeatMode.OFF;
			        setRepeatMode(repeatMode, null);
		        }
		        else
			        handled = false;
		        break;

	        case R.id.repeat_mode_single:
		        if (playlist != null) {
			        repeatMode = Playlist.RepeatMode.ONE_TRACK;
			        setRepeatMode(repeatMode, null);
		        }
		        else
			        handled = false;
		        break;

	        case R.id.share:
		        // The share text is built from the service's now-playing text plus the item's uri
		        // if that uri can be shared. Without a service track it uses the playlist's
		        // current item. If the text is still empty, it falls back to "listening to" plus
		        // the app name.
		        share = "";
		        if (audioService != null && audioService.hasTrack()) {
			        String str = audioService.getNowPlayingText();
			        // A now-playing text equal to the no_track string is not shared.
			        if (str != null && str.length() > 0 &&
					        !str.equals(getString(R.string.no_track)))
				        share = getString(R.string.listening_to, str);
			        AudioItem audioItem = audioService.getCurrentItem();
			        if (audioItem != null && audioItem.hasShareableUri()) {
				        if (share.length() > 0)
					        share += " ";
				        share += audioItem.uri;
			        }
		        }
		        else if (playlist != null && playlist.getCurrentIndex() != -1) {
			        share = buildShareText(playlist.getCurrentItem());
		        }
		        if (share.length() == 0) {
			        String lastWhat = ArtworkUtils.getAppName(this, themeId);
			        share = getString(R.string.listening_to, lastWhat);
		        }
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, share);
		        startActivity(intent);
		        break;

	        case R.id.shuffle_mode_off:
		        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		        setShuffleMode(shuffleMode, null);
		        // The shuffle cases set the mode but report the item as unhandled, so it also goes
		        // to the superclass.
		        handled = false;
		        break;

	        case R.id.shuffle_mode_on:
		        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		        setShuffleMode(shuffleMode, null);
		        handled = false;
		        break;

	        case R.id.stop:
		        if (audioService != null)
			        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        break;

			default:
				handled = false;
		}

		// Items that were not handled here are passed to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row and the playlist's position are written each time the
		// activity pauses.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Request codes 1, 2 and 3 are the pending types that handleSoundRequest passed as request
	 * codes. Type 3 maps to sound type 4 (alarm), so getSoundTypeName accepts it. Only the first
	 * grant result is checked, and the pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Applies only to expandable lists. An EXPANDED status starts a fresh expansion, and SAVED
	 * reloads the file with a 24-hour maximum age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio525321_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				refreshPlaylistFromFile(maxAgeMillis);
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

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set to true when state is kept across a configuration change, and set back to false in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start, so a changed player preference takes effect after returning
		// to the activity.
		streamType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together. serviceBound is set only by the player connection, and
		// onStop unbinds both when it is true.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lorvedex.bestlagureligiopick.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, so each start gets exactly one registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			// Create and register the broadcast receiver to get information
			// about playback.
			filter = new IntentFilter("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvedex.bestlagureligiopick.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;

			// Create and register the broadcast receiver to get information
			// about ringtone setting
			filter = new IntentFilter("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// get current playback state/position
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable &&
				!Audio525321_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound in the same step. serviceBinding is cleared so the next
		// onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheServiceBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These cached views are cleared so they are looked up again next time. Clearing the
		// refresh item also resets startProgressWhenReady.
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	public void onDestroy() {
		// A running track info lookup is cancelled so it cannot report back to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles results from the playlist manager service. Loaded and expanded lists replace the
	 * activity's playlist, take the persisted modes, and are pushed to the playback service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist is replaced. It is true when the service
				// has no playlist or already holds this one, and in that case the service is
				// switched to the new list below.
				final boolean playlistChanged =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio525321_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Before the playlist is handed over, the service's current position and
					// playback state are copied onto it.
					syncServicePlaylist(playlist);
			        refreshAdapter();
			        updateModeIcons();
			        // The loaded list is written back through the manager.
			        savePlaylist();
			        if (playlistChanged) {
				        audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
			        }

			        updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState =
                                    audioService.getState();
                            // Blinking resumes for a paused track that belongs to this playlist,
                            // because the seek bar refresh alone does not start it.
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
		        }
	        }
	        else if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // No usable saved file was found, so the list is rebuilt by expansion.
		        expandPlaylist();
	        }
	        else if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        // This does the same as the loaded case but does not save, since expandPlaylist
		        // asks the manager to save after expanding. The refresh progress is then hidden.
		        final boolean playlistChanged =
				        audioService != null &&
						        (audioService.getPlaylist() == null ||
								        audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio525321_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
		        hideRefreshMenu();
	        }
	        else if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		        ; // no-op
	        }
	        else if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.ERROR".equals(action)) {
		        String statusString = intent.getStringExtra(
				        "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS");
		        if (statusString != null) {
			        // valueOf throws if the extra is not the name of a PlaylistStatus constant.
			        // Only ERROR_EXPANDING changes anything, by stopping the refresh progress.
			        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
			        switch (playlistStatus) {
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
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_SET".equals(action)) {
				; // no-op
			}
			else if ("com.lorvedex.bestlagureligiopick.SetRingtoneService.ERROR".equals(action)) {
				; // no-op
			}
		}
	}

	/**
	 * Mirrors playback broadcasts onto the controls. Every broadcast is ignored unless the service
	 * holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.lorvedex.bestlagureligiopick.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.STATE");
				intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw, because it receives null.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// When a track starts preparing, the title is taken from the service, the
					// pause button is shown, any blinking stops, and the position is reset to
					// 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						hideStatusText();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						hideStatusText();
						// On stop the title is cleared, unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// updateSeekBar restarts the once-per-second progress updater while the
						// service is playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						hideStatusText();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn so each row's playing or paused indicator follows the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration.
					int seekPosition = intent.getIntExtra("com.lorvedex.bestlagureligiopick.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.lorvedex.bestlagureligiopick.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, a non-empty text
				// is blanked if the title currently shows something other than no_track. For
				// example, a late "Song A" broadcast after stop leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorvedex.bestlagureligiopick.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title. A missing message leaves the title as
				// it was.
				String errorMessage = intent.getStringExtra("com.lorvedex.bestlagureligiopick.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A missing telephony manager counts as a phone. Only a device reporting PHONE_TYPE_NONE is
	 * treated as unable to take a ringtone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml. The stored value is not
	 * changed here.
	 */
	private boolean hasNewBadHtml(String html) {
		// Use String.equals() here (and not = =) to compare actual String values.
		// E.g., two instances of "abc" are not necessarily == to each other.
		if (null != html && !html.equals(lastBadHtml))
			return true;
		return false;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the path
	 * comes from the cache service and is checked on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Takes sound type codes 1, 2 and 4. Any other value, including the menu type 3, throws, so
	 * callers map 3 to 4 before calling.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/**
	 * Checks run in a fixed order (storage mounted, playlist present, valid index, not a live
	 * stream, ringtone only on a phone) and each failure shows its own toast. The work itself is
	 * done by SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsSound(int itemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex))
			item = playlist.getItem(itemIndex);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhone() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent svc = new Intent(this, SetRingtoneService.class);
		svc.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_ITEM", item);
		svc.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		svc.putExtra("com.lorvedex.bestlagureligiopick.SetRingtoneService.RINGTONE_TYPE", type);
		startService(svc);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 no runtime grant exists for system settings, so writing is assumed to be
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Records the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this app with request code 50, which onActivityResult handles. Cancel or
	 * dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								i.setData(Uri.parse("package:com.lorvedex.bestlagureligiopick"));
								startActivityForResult(i, 50);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Returning from the system screen for action=MANAGE_WRITE_SETTINGS
				if (canWriteSettings()) {
					// After returning from the settings screen, a granted request continues to the
					// storage permission step with the stored type and index. Otherwise it is
					// dropped.
					if (pendingPermissionType != -1) {
						if (pendingItemIndex != -1) {
							handleSoundRequest(pendingPermissionType, pendingItemIndex);
						}
					}
				}
				else {
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		// The superclass always sees the result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The type is the context-menu group (1, 2 or 3) and is also used as the permission request
	 * code, so onRequestPermissionsResult can resume the same request. With storage access already
	 * granted, the sound is set at once and 3 is mapped to 4.
	 */
	private void handleSoundRequest(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingItemIndex = itemIndex;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirmation dialog comes first. Its OK
			// button sends the permission request with pendingPermissionType as the code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio525321.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionType);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingItemIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}
		switch(type) {
			case 1:
				setAsSound(pendingItemIndex, 1);
				break;
			case 2:
				setAsSound(pendingItemIndex, 2);
				break;
			case 3:
				setAsSound(pendingItemIndex, 4);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * "Playing" here only means the service holds the same playlist; its state can be playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The menu item id carries the row index and the group id selects the action;
	 * onCreateItemContextMenu builds items with this pairing. NO_POSITION goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);
		Intent svc;
		String share;

		switch (item.getGroupId()) {

			case 1: // ringtone
				if (ringtoneAllowed) {
					// Changing a system sound needs write-settings access first. Without it, the
					// request waits on the settings screen before storage permission is checked.
					if (canWriteSettings()) {
						handleSoundRequest(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleSoundRequest(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleSoundRequest(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4: // share
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							share = buildShareText(audioItem);
							// If the built text is empty, the app name is shared instead.
							if (share.length() == 0) {
								String lastWhat = ArtworkUtils.getAppName(this, themeId);
								share = getString(R.string.listening_to, lastWhat);
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, share);
							startActivity(intent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 11: // play and cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.type.isLiveStream()) {
						// Two separate request codes come from IdGenerator, one for each
						// PendingIntent, so the play intent and the playlist-load intent are kept
						// apart by the system.
						int requestCode = IdGenerator.next();
						Playlist originalPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.lorvedex.bestlagureligiopick.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);
						playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
						if (originalPlaylist != null) {
							playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_ID",
									originalPlaylist.id);
						}
						playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_MANAGER_PREFIX",
								Audio525321_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.TITLE", title);
						// The play intent carries a PendingIntent that loads the saved playlist
						// file, so playback started after the download can rebuild the list.
						Intent i = Audio525321_PlaylistManager.createLoadIntent(this,
								"Audio525321_playlist.json");
						playIntent.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										i,
										0));
						PendingIntent intentOnDownload =
								PendingIntent.getService(this,
										requestCode,
										playIntent,
										0);
						// The cache service fires the play intent once the download completes.
						// When it is not bound, the same request goes through a DOWNLOAD intent
						// with AUTOPLAY set.
						if (intentOnDownload != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri, false,
										true, intentOnDownload);
							}
							else {
								svc = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								svc.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI",
										audioItem.uri);
								svc.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", true);
								svc.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY_INTENT",
										intentOnDownload);
								startService(svc);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // download to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// This is a download with no autoplay. A bound cache service queues it
						// directly; otherwise an intent starts the service.
						if (audioCacheService == null) {
							svc = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							svc.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI",
									audioItem.uri);
							svc.putExtra("com.lorvedex.bestlagureligiopick.extra.AUTOPLAY", false);
							startService(svc);
						}
						else
							audioCacheService.queueDownload(audioItem.uri);
					}
				}
				break;

			case 13: // preload into cache
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Any download of this item's uri is cancelled.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15: // play
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				// Pause and stop act only on the service's current item of this playlist. The
				// start position and pending resume are cleared first.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(
						audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					svc = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(svc);
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(
						audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePending(false);
					svc = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(svc);
				}
				break;

			case 18: // reset playback position
				boolean playlistChanged = false;
				if (audioService != null && playlist != null) {
					// For the track currently in the service, the position is sought to 0. In
					// every case the cache priority of the item's uri is set to 0 when the cache
					// service is bound, and the list is redrawn only if something changed.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemPriority(
									playlist.getItemUri(index),
									0);
						playlistChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemPriority(
								playlist.getItemUri(index),
								0);
						playlistChanged = true;
					}
					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							// Without a bound cache service, deletion goes through a DELETE intent
							// that starts the service.
							svc = new Intent("com.lorvedex.bestlagureligiopick.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							svc.putExtra("com.lorvedex.bestlagureligiopick.extra.FROM_URI",
									audioItem.uri);
							startService(svc);
						}
						else
							audioCacheService.deleteItem(audioItem.uri);
					}
				}
				break;

			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// The item is stored before showDialog, because onPrepareDialog reads it
						// to start the lookup.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_LOAD_TRACK_INFO);
					}
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		Intent svc;
		if (v == null)
			return;
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The activity's playlist is pushed to the service and played from its current
				// index. Without a playlist the index is 0; getCurrentIndex can also return -1.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				svc = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int n = 0;
				if (playlist != null)
					n = playlist.getCurrentIndex();
				svc.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", n);
				svc.putExtra("com.lorvedex.bestlagureligiopick.extra.PLAYER_TYPE", 0);
				startService(svc);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				svc = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(svc);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				svc = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(svc);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service while it holds this playlist. Otherwise only the
			// local playlist's position moves, and the redraw shows the new current row.
			if (isPlayingThisPlaylist()) {
				svc = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(svc);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				svc = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(svc);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, with a toast at each step.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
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
				default:
					break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument. The
	 * cancel listener covers dismissal with the back key.
	 */
	private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dlg = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(canceler)
				.create();
		dlg.show();
	}

	private void setTrackTitle(final String text) {
		// The text is stored even when the view is missing, because onSaveInstanceState and the
		// receivers compare against it.
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void hideStatusText() {
		// Blinking is stopped only once the time view has been cached; the view is then forced
		// visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The local playlist is reshuffled when shuffle turns on. The service's playlist is reshuffled
	 * as well unless equals reports it is the same as the local one, which would shuffle it twice.
	 * The choice is saved with commit, which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.equals(playlist))
						servicePlaylist.shuffle();
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffle);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		// The service gets the repeat mode through its setter, the local playlist has its field
		// set, and the preference is saved under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIcon(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. Any other mode
	 * restores the plain icon and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color = inactiveColor;
			int icon = R.drawable.ic_shuffle_black_24dp;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(icon));
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(icon));
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. Both repeating modes end with the active
	 * tint, which is applied by the final setColorFilter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = inactiveColor;
			int icon = R.drawable.ic_repeat_black_24dp;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(icon));
					break;
				case ONE_TRACK:
					icon = R.drawable.ic_repeat_one_black_24dp;
					imageView.setImageDrawable(getResources().getDrawable(icon));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(icon));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(icon));
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * If the menu item exists, its action view is expanded now. Otherwise startProgressWhenReady
	 * is set so onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshMenu() {
		boolean startWhenVisible = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenVisible = false;
		}
		startProgressWhenReady = startWhenVisible;
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing;
		boolean play;
		boolean pause;
		if (isPlaying && isPlayingThisPlaylist())
			playing = true;
		else
			playing = false;
		if (playing) {
			play = false;
			pause = true;
		}
		else {
			play = true;
			pause = false;
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (play)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (pause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the reference held by the binder and may be null, which is
			// why the steps below check for it.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// make sure we're still showing the correct play/pause button
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState playbackState =
							audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			// If the service already holds a non-empty copy of this playlist, the activity adopts
			// that copy so its position and state follow playback. If the service has no playlist
			// or an empty one, it gets the activity's. A different non-empty service playlist is
			// left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}
				// A track requested by the intent wins over refreshPending. Both flags are
				// consumed here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last value.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The shared cache file is selected, and the entries of this activity's own cache file
			// are then merged into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio525321_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			serviceRef = null;
		}
	};
	private AudioCacheController serviceRef;

	/**
	 * The seek bar is looked up again on every call. It is enabled and filled only while the
	 * service holds this playlist. Otherwise every control is reset to the idle state and the
	 * title shows no_track.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int current = audioService.getPosition();
					// A position of -1 is shown as 0:00. The same rule applies to a duration of
					// -1.
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormat.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled one second ahead and keeps
						// rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only the service's track of this
						// playlist is moved. Updates made by code do not seek.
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideStatusText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the service once a second while it is playing and stops rescheduling when playback
	 * stops or pauses. It does nothing once the service or seek bar reference is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormat.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public final void onItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds menu items with the action as the group id and the row index as the item id, which
	 * onContextItemSelected decodes. The ringtone entry is offered only on phones, and invalid
	 * indices get no menu.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * With a title, album, artist and year are added in that order, skipping empty ones. For
	 * example, "Song" with album "A", no artist and year "1999" becomes "Song (A, 1999)", followed
	 * by the uri when it can be shared. Without a title only the uri is used. The result is always
	 * passed through the listening_to string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String share = "";
		if (audioItem != null) {
			String filePart = audioItem.title;
			if (filePart != null && filePart.length() > 0) {
				String albumPart = audioItem.album;
				String artistPart = audioItem.artist;
				String yearPart = audioItem.year;
				boolean hasAlbum = albumPart != null && albumPart.length() > 0;
				boolean hasArtist = artistPart != null && artistPart.length() > 0;
				boolean hasYear = yearPart != null && yearPart.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					filePart += " (";
					if (hasAlbum) {
						filePart += albumPart;
						if (hasArtist) {
							filePart += ", " + artistPart;
							if (hasYear) {
								filePart += ", " + yearPart;
							}
						}
						else {
							if (hasYear) {
								filePart += ", " + yearPart;
							}
						}
					}
					else {
						if (hasArtist) {
							filePart += artistPart;
							if (hasYear) {
								filePart += ", " + yearPart;
							}
						}
						else {
							if (hasYear) {
								filePart += yearPart;
							}
						}
					}
					filePart += ")";
				}
				share = filePart;
				if (audioItem.hasShareableUri()) {
					if (share.length() > 0) {
						share += " ";
					}
					share += audioItem.uri;
				}
			}
			else {
				String urlPart = audioItem.uri;
				if (urlPart != null && urlPart.length() > 0) {
					share = audioItem.uri;
				}
			}
		}
		share = getString(R.string.listening_to, share);
		return share;
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		// One Toast is reused, so quick taps replace its text.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * This named preference file holds the shuffle and repeat modes. The list scroll position is
	 * kept separately in the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		Context context = this;
		return context.getSharedPreferences("com.lorvedex.bestlagureligiopick.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only when getPrefs returns null, so normally the stored value or
	 * OFF is used. The playlist, service and OFF fallbacks apply only in that null case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
		Playlist.RepeatMode repeatMode = Audio525321.this.loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = initialRepeatMode;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.ShuffleMode initialShuffleMode = shuffleMode;
		shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = initialShuffleMode;
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored text is not the name of a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * This has the same rule as loadRepeatMode, with SEQUENTIAL as the default under the key
	 * PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// With no row fully visible the result is -1, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	/**
	 * Creates the adapter on first use, with this activity as its click and context-menu listener;
	 * later calls only swap in the playlist. It then restores the scroll position and handles a
	 * pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio525321));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or is
				// paused on another playlist. A pause on this same list is left alone. The
				// requested track is used up either way.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playingSameList)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!refreshPending)
					return;
				boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playingSameList)
					playTrack(0);
			}
			refreshPending = false;
		}
	}

	// Brings the service's playlist in line with a freshly loaded one.
	private void syncServicePlaylist(Playlist loaded) {
		// If the service holds a different playlist, it is left untouched. If it holds the
		// activity's own object, only the playback state is copied. Otherwise the current item is
		// found again in the freshly loaded list.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded))
						return;
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is searched for by value, then by uri. For example,
					// if the current item moved from index 3 to 5, indexOf yields 5.
					int n = servicePlaylist.getCurrentIndex();
					if (n == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(n),
								audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							n = loaded.indexOf(audioItem);
							if (n == -1)
								n = loaded.indexOfUri(audioItem.uri);
						}
						else {
							n = -1;
						}
					}
					if (loaded.isValidIndex(n))
						loaded.setCurrentIndex(n);
				}
				// The loaded list takes the service's state and replaces the service's playlist.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio525321_PlaylistManager.class);
		// The manager is seeded with an empty playlist that carries the folder, modes and id. It
		// fills in tracks from the resource arrays named below, saves the file afterwards, and
		// reports through PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio525321/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio525321_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio525321_track_files);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio525321_track_titles);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio525321_track_descriptions);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio525321_track_types);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
			"Audio525321_playlist.json");
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		// The refresh progress stays expanded until an expanded or ERROR_EXPANDING broadcast hides
		// it.
		showRefreshMenu();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.SAVE",
				null, this, Audio525321_PlaylistManager.class);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
			"Audio525321_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before the SAVE
		// intent is sent.
		Audio525321_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.LOAD",
				null, this, Audio525321_PlaylistManager.class);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
			"Audio525321_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver start an expansion.
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	private void playTrack(int index) {
		// The local position moves even when no service is bound. Playback starts only when the
		// adapter returns an item and the service reference is set.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePending(false);
			Intent svc = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			svc.putExtra("com.lorvedex.bestlagureligiopick.extra.TRACK_INDEX", index);
			startService(svc);
			// The title view is looked up again by setTrackTitle. If the player connection is not
			// bound yet, it is bound with the play intent, and updateSeekBar runs only once it is
			// bound.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	static private String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private View trackInfoView;

	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

	    // Refills the track info view from the trackInfo fields each time the dialog is shown.
	    // Each section's heading, divider and text appear only when its value is non-empty.
	    if (id == DIALOG_TRACK_INFO) {
		    // Dialog is about to be shown.  Some strings might have changed since
		    // it was created, so rebind them to the text views.
		    if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View view;

                // title
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleString = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleString = trackInfoTitle;
                    else
                        titleString = getString(R.string.track_has_no_title);
                    textView.setText(titleString);
                }

			    // Show artist.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Show album.
			    view = trackInfoView.findViewById(R.id.album_heading);
			    divider = trackInfoView.findViewById(R.id.album_line);
			    textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // year
                view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // other (shoutcast)
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // description
                view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
	                        final ScrollView scroller = scrollView;
                            // Posting waits for layout, so the restored scroll offset is applied
                            // after the text has its height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
	                                scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

            }
        }
        else if (id == DIALOG_LOAD_TRACK_INFO) {
            // Starts the lookup for pendingTrackItem. Live streams use a metadata task, unless the
            // uri matches lastBadHtml, in which case empty info is shown at once. Assets use a
            // file descriptor task, and other uris use a network task. Each result returns through
            // a listener holding this activity.
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Only bother trying to contact this address if we haven't already tried it and failed.
                    if (hasNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Audio525321ItemListener trackInfoListener = new Audio525321ItemListener(this, trackItem);
                        MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                Audio525321TrackInfoCallback trackInfoListener = new Audio525321TrackInfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String audioFile = trackItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // An asset path is the playlist folder plus the uri. For example, folder
                        // "Audio525321/playlist_6" and uri "a.mp3" give
                        // "Audio525321/playlist_6/a.mp3". Without a folder the uri is used alone.
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + audioFile : audioFile;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio525321FallbackRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                NetworkInfoTask loader = new NetworkInfoTask(trackInfoListener);
                trackInfoTask = loader;
                loader.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, an error toast is posted.
            if (handler != null) {
                handler.post(new Audio525321ErrorToast(this));
            }
        }
    }

	/**
	 * These static helpers are the way listener classes that hold the activity reach its private
	 * members.
	 */
	static void showTrackInfo(Audio525321 activity, AudioItem item, ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	static void resetTrackInfoScroll(Audio525321 activity) { activity.trackInfoScrollY = 0; }
	static void clearTrackInfoTask(Audio525321 activity) { activity.trackInfoTask = null; }
	static void clearPendingTrackItem(Audio525321 activity) { activity.pendingTrackItem = null; }

	private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo trackResult) {
		String description;
		// Real stream info is recognised by its identity differing from ShoutcastInfo.empty(). The
		// title gains the current song after two line separators, and the stats text lists status
		// (online when status is non-zero), listeners, peak, maximum and bitrate on separate
		// lines.
		if (trackResult != null && trackResult != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = trackResult.getSongTitle().length() > 0
					? trackItem.title + lineSep + lineSep + trackResult.getSongTitle()
					: trackItem.title;
			description = new StringBuilder()
					.append(getString(trackResult.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							trackResult.currentListeners,
							trackResult.uniqueListeners)).append(lineSep)
					.append(getString(R.string.metadata_peak_listeners,
							trackResult.peakListeners)).append(lineSep)
					.append(getString(R.string.metadata_max_listeners,
							trackResult.maxListeners)).append(lineSep)
					.append(getString(R.string.metadata_bitrate,
							trackResult.bitrate)).toString();
		}
		else {
			trackInfoTitle = trackItem.title;
			description = "";
		}
		// Artist, album and year are always blanked; the description comes from the item.
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // The task fields are cleared at once. The dialog swap is posted to the handler, so it
        // runs on the UI thread whatever thread called this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than dismissing it, makes the next
                    // lookup build a fresh one through onCreateDialog.
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    fillTrackInfo(item, result);
					trackInfoScrollY = 0;
                    showingTrackInfo = true; // remember that the dialog is open
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
	}

    /**
     * These ids are used for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater;
		Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
								showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_LOAD_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog. This happens only while a task is set.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		MenuItem menuItem;
		// The radio items in the shuffle and repeat submenus are checked to match the current
		// modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				menuItem = submenu
						.findItem(
								getShuffleMode() ==
								Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

}
