/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * while CANCEL is caught on the main thread in onStartCommand. Each step records a PlaylistStatus
 * both in memory and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers. Outcomes are announced with local broadcasts. A static
 * currentPlaylist links the requests: LOAD and EXPAND replace it, while EXPAND and SAVE read it,
 * so a LOAD, an EXPAND or setPendingPlaylist must have run first.
 */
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

public class Audio525314_PlaylistManager extends IntentService {
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL request and checked after a load and before an expansion; once set, it
	 * stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared across instances; EXPAND and SAVE read it, and getLoadedPlaylist hands it out.
	 */
	private static Playlist currentPlaylist;
	
	public Audio525314_PlaylistManager() {
		super("Audio525314_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, ctx, Audio525314_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}		
	
	/**
	 * Returns the built playlist only when the loader neither failed nor was cancelled and the
	 * file is fresh. Every other path returns null and sets NOT_FOUND, ERROR_LOADING or STALE,
	 * except cancellation, which leaves the status for the caller to set.
	 */
	private Playlist loadPlaylist(String playlistId, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, playlistId);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long loadAge = now - loader.timestamp;
					// Example: with a one-day limit (86400000 ms), a file saved 90000000 ms ago is
					// stale; a timestamp in the future gives a negative age and is also treated as
					// stale.
					if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
						// stale playlist
						setStatus(PlaylistStatus.STALE);					
						return null;
					}
				} else {
					return null;
				}
				// AudioService hears about the new playlist before onHandleIntent sends its loaded
				// broadcast.
				Playlist playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException notFoundEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance; it returns
	 * UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setPendingPlaylist(Playlist playlist) {
		Audio525314_PlaylistManager.currentPlaylist = playlist;		
	}
	
	/**
	 * A missing playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
	 * without the loader being touched.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);		
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);		
	}

	/**
	 * Every status change is written through with commit, so the static readers see it as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
			editor.commit();		
			}
		}
	}

	/**
	 * The status extra carries the current status, so each caller sets the error status first; the
	 * filename and id are attached only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On teardown, a loader that is loading or saving is cancelled unless the status is
		// SAVING; a running expansion is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				// cancel load/save operation by setting the internal state of the loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && expander.isRunning())
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);			
				// A missing or empty filename fails before any loader is created.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// A cancel seen during the load takes precedence over its result, even when a
				// playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// On success the playlist is stored in currentPlaylist before it is announced with
				// its filename and id; otherwise the not-loaded broadcast carries the status that
				// loadPlaylist left.
				if (playlist != null) {
					Intent loadedIntent = new Intent();		
					loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);					
					Audio525314_PlaylistManager.currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
					loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				} else {				
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());				
					notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);					
					broadcaster.sendBroadcast(notLoadedIntent);
				}				
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				// EXPAND fills currentPlaylist's tracks from four string-array resources whose ids
				// arrive in the extras, each defaulting to 0.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				int filesResourceId;
				int titlesResourceId;
				int descriptionsResourceId;
				int trackTypesResourceId;	
				Resources resources;
				Playlist playlist = null;				
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = currentPlaylist.id;
				filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Saving afterwards is requested only when the filename is not empty. A null
				// filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(playlistFilename) ? intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false) : false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null && (resources = getResources()) != null) {
					// expand the given playlist
					expander = new Playlist.PlaylistExpander(this, currentPlaylist.id, currentPlaylist.folder); 
					if (expander != null) {
						String[] fileNames = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
				
				// A cancel during expansion discards any playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}					
	
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced below, so it
					// receives the playlist that was expanded rather than the newly built result.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent intentExpanded = new Intent();
						intentExpanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						Audio525314_PlaylistManager.currentPlaylist = playlist;
						intentExpanded.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);						
						broadcaster.sendBroadcast(intentExpanded);
					}
					// The save runs only after the expanded broadcast, and its own status replaces
					// EXPANDED.
					if (savePlaylist)
						savePlaylist(playlist, playlistFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);				
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			}
		}
	}
	    
	/**
	 * Prefix for actions and broadcasts; extras use EXTRA_PREFIX instead, so senders must build
	 * both.
	 */
	private static final String ACTION_PREFIX = 
		"com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager.";

	// intent extras use a prefix without the activity part
	private static final String EXTRA_PREFIX = 
		"com.lorvedex.bestlagureligiopick.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the STATUS key.
	 */
	private static final String PREFS_NAME = 
		"com.lorvedex.bestlagureligiopick.Audio525314.PlaylistManager";
}
