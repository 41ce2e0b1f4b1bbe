/*
 * Runs playlist work on a background worker thread, handling LOAD, EXPAND and SAVE intents and
 * reporting each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in private shared preferences, so other components can check progress through the static
 * readStatus helpers without binding to the service. The loaded or expanded playlist is held in a
 * static field that getPlaylist and setPlaylist share, and EXPAND and SAVE act on whatever that
 * field holds, so a LOAD or setPlaylist call must come first. CANCEL is handled in onStartCommand
 * before queuing, which flags the running loader, expander and service.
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

public class Audio525324_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance for as long as the process lives; any handled
	 * intent can replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio525324_PlaylistManager()
	{
		super("Audio525324_PlaylistManager");
	}

	/**
	 * The max age extra evaluates to 0 milliseconds, so playlists loaded through this intent skip
	 * the age check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.action.LOAD", null,
		context, Audio525324_PlaylistManager.class);
		
		intent.putExtra(
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
		playlistFilename);
		
		intent.putExtra(
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 0 * 24 * 60 * 60 * 1000L);

		return intent;
	}
	
	/**
	 * Returns null when the loader fails, is cancelled, finds a stale file or throws, and sets the
	 * matching status in each case. For example, with a max age of 86,400,000 and a timestamp two
	 * days old, the age is 172,800,000, which exceeds the limit, so the status becomes STALE. A
	 * timestamp in the future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		PlaylistStatus newStatus;
		this.loader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;

		if (this.loader != null)
		{
			try
			{
				// The clock is read before open, so time spent reading the file does not count
				// toward the playlist's age.
				long nowMilliTime = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageMillisecs = nowMilliTime - this.loader.timestamp;

					// A max age of zero or less never lets the playlist expire
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}

					newPlaylist = this.loader.build(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(newPlaylist);
				}

				return newPlaylist;
			}
            catch (FileNotFoundException exc)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
            catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			this.setStatus(newStatus);
		}

		return newPlaylist;
	}

	/**
	 * Reads the same preferences file and key that saveStatus writes, and returns UNKNOWN if no
	 * status was ever stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return value;
	}

	/**
	 * Matches the leading part of the action and broadcast names and the preferences file name,
	 * but not the extra keys, which lack the Audio525324 segment.
	 */
	public static String getPrefix()
	{
		return "com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.";
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and takes the same error path as
	 * an IOException: the status becomes ERROR_SAVING and an error broadcast is sent with whatever
	 * filename was given.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				}
                catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		else
		{
			error = true;
		}

		if (error)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns. The disk write blocks, which is tolerable on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		this.saveStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
		filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers must set the failure status first
	 * to report why the work failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS",
		status.name());

		if (filename != null)
			intent.putExtra(
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
		filename);

		if (playlistId != null)
			intent.putExtra(
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID",
		playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist()
	{
		return Audio525324_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted value. That value is the last one written, even if it came
	 * from an earlier run of the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// IntentService calls onCreate before delivering any intent, so broadcastManager is ready
		// before any broadcast method runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while saving, so a save in progress can finish; the expander
		// is cancelled regardless. This runs on the main thread while the worker may still be
		// busy.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& this.loader.isRunning())
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && this.expander.isRunning())
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
				// The default of 86,400,000 ms, or one day, applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename))
				{
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was built.
					if (cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast is sent, so
							// receivers that call getPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(
						"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra(
						"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The status extra holds whatever loadPlaylist stored, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
						"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS",
						this.status.name());
						notLoadedIntent.putExtra(
						"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME",
						filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty; no file is opened.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist, so a load or setPlaylist must have run
				// first, or the ERROR_EXPANDING branch below is taken.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each array id must be supplied. A missing extra leaves the id at 0, which is
					// not a valid resource id, so getStringArray would throw.
					final int filesId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. If the flag is set, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled)
					{
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources r = this.getResources();

							if (r != null)
							{
							this.expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);

								if (this.expander != null)
								{
									String[] files = r.getStringArray(filesId);
									String[] titles = r.getStringArray(titlesId);
									String[] descriptions = r.getStringArray(descriptionsId);
									String[] trackTypes = r.getStringArray(trackTypesId);
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// This check runs after expansion, so a cancel that arrives mid-expansion
					// takes precedence over any result produced.
					if (this.expander != null &&  this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before the optional save, so
							// getPlaylist already returns the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
                            "com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are valid. When they are not,
				// this value is quickly replaced by ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
				currentPlaylist,
				intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.action.CANCEL".equals(action))
			{
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.lorvedex.bestlagureligiopick.Audio525324.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;

				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (this.expander != null)
					this.expander.cancel();

				// stopSelf ends the service once the worker has finished, and onDestroy then
				// cancels the loader and expander again if they are still running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
