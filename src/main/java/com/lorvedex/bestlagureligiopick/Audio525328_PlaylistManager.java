package com.lorvedex.bestlagureligiopick;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Service which loads, expands and saves playlists in the background and reports
 * the results through local broadcasts.</p>
 */

public class Audio525328_PlaylistManager extends IntentService {
	/**
	 * The worker thread writes these fields, and onDestroy and onStartCommand read them on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * This is static, so it outlives each service instance between intents. EXPAND and SAVE read
	 * it as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * <p>Returns the prefix used for identifying intent actions and broadcasts
	 * associated with this service, the string
	 * "com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.".</p>
	 *
	 * @return The identifying prefix for the service's intents
	 */
	public static String getPrefix() {
		return "com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.";
	}

	/**
	 * <p>Sets the current playlist. This should be the current playlist for the application as
	 * returned by the last playlist loaded or expanded by the application.</p>
	 */
	@SuppressWarnings("SameParameterValue")
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * <p>Returns true if this object is currently engaged in expanding a playlist.</p>
	 *
	 * @return True if expanding is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Returns true if this object is currently engaged in processing, which means that
	 * it is either loading or expanding a playlist.</p>
	 *
	 * @return True if loading or expanding is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Returns true if this object is currently engaged in saving or expanding a playlist.</p>
	 *
	 * @return True if saving or expanding is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus
				.EXPANDING;
	}

	/**
	 * Returns the last known loading status, or a status of unknown if it has not been read.
	 * The value is pulled from shared preferences which are written to when the status changes.
	 *
	 * @param context The context to use for getting the preferences
	 * @return The read status value
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager",
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		return preferences != null && preferences.contains("STATUS")
				? PlaylistStatus.valueOf(preferences.getString("STATUS", defaultValue.name()))
						: defaultValue;
	}

	/**
	 * Sets the current loading status. This also writes the status into shared
	 * preferences which in turn allows it to be read by other components.
	 *
	 * @param status The new status value
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Creates an {@link Intent} which instructs this service to load a playlist.
	 *
	 * @param context The context to use for creating the intent
	 * @param filename The source filename to use for load the playlist
	 * @return An {@link Intent} for sending instructions to this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.LOAD",
				null, context, Audio525328_PlaylistManager.class);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
		// The age limit is passed as 0, which turns the staleness check off. The one-day default
		// in onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file unless it is older than the given maximum age.
	 *
	 * @param fileNameExtra The name of the playlist file
	 * @param maxFileAgeMilliseconds The maximum age of the file, or 0 for no limit
	 */
	private Playlist loadPlaylist(String fileNameExtra, long maxFileAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			long start = System.currentTimeMillis();
			loader.open(this, fileNameExtra);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled open returns null without setting a status. onHandleIntent then reports
			// CANCELLED_LOADING from the loader state.
			if (loader.isCancelled() || loader.isFailed()) return null;
			final long lastModified = loader.timestamp;
			final long age = start - lastModified;
			// A negative age means the file timestamp is later than the start time. Like an
			// over-age file, it is treated as STALE, but only when a positive limit is given. For
			// example, start 1,000,000 and timestamp 900,000 give an age of 100,000, which passes
			// a one-day limit.
			if (maxFileAgeMilliseconds > 0 && (age < 0 || age > maxFileAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ignored) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name fails without touching the file. A null name also leaves the
		// FILENAME extra out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save uses the shared loader field, so a CANCEL from onStartCommand can still
			// mark it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The error reports the current status field, so setStatus must run before this method.
		broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
				filename);
		if (playlistId != null) broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		@SuppressWarnings("SameParameterValue")
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * IntentService requires a no-argument constructor. The string passed to super names the
	 * worker thread.
	 */
	public Audio525328_PlaylistManager() {
		super("Audio525328_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while SAVING, so destroying the service does not flag a save
		// as cancelled. The expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		// Action and broadcast names start with getPrefix(). Extra keys use a different prefix
		// without "Audio525328".
		if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileNameExtra = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
			// This default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It is used
			// only when the intent has no MAX_AGE extra.
			@SuppressWarnings("SameParameterValue")
			long maxFileAgeMilliseconds = intent.getLongExtra(
					"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (fileNameExtra == null || "".equals(fileNameExtra)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileNameExtra, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileNameExtra,
					maxFileAgeMilliseconds);
			// A cancel wins over a result. A playlist returned after cancellation is discarded and
			// CANCELLED_LOADING is broadcast instead.
			if (this.cancelled || (loader != null && loader.isCancelled()) || (expander
					!= null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileNameExtra, null);
			} else if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast is sent, so receivers can
					// read it immediately.
					Audio525328_PlaylistManager.setCurrentPlaylist(playlist);
					broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileNameExtra);
					broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				final Intent broadcast = new Intent();
				broadcast.setAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", fileNameExtra);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist toLoad = Audio525328_PlaylistManager.getCurrentPlaylist();
			if (toLoad != null) {
				String playlistId = toLoad.id;
				// All four resource ids default to 0, which is not a valid resource id.
				// getStringArray throws Resources.NotFoundException on it, so callers must supply
				// every id.
				int filesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
				//noinspection SameParameterValue
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toLoad.id);
				} else if (toLoad != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(this, toLoad.id, toLoad.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = toLoad.folder;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Since the expansion may be cancelled without an exception being thrown.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service callback receives the playlist as it was before expansion, not
					// the expanded one.
					AudioService.onPlaylistExpanded(toLoad);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the expanded playlist.
						Audio525328_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio525328_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this is a cancel intent, cancel all the inner loading mechanisms
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorvedex.bestlagureligiopick.Audio525328.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so CANCEL
				// takes effect while earlier work is still running. The flag is never cleared, so
				// any later LOAD or EXPAND on this instance is reported as cancelled.
				this.cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
