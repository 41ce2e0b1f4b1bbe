/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD reads a file through a
 * PlaylistLoader and may reject it as stale. EXPAND builds a new playlist from four string-array
 * resources with a PlaylistExpander, and SAVE writes the current playlist back to a file. The
 * result of LOAD and EXPAND is kept in a static field, which later EXPAND and SAVE requests and
 * other components read. Every status change is stored in private SharedPreferences, so the static
 * helpers can check progress without a service instance.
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

public class Audio525321_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last status written to preferences. It is volatile because onStartCommand and
	 * onDestroy run on the main thread, while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared within this instance. LOAD checks it after loading
	 * and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the load or save in progress, so a cancel arriving on the main thread
	 * can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the current EXPAND request, for the same cancel path as the loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by all instances. LOAD and EXPAND replace it, and EXPAND and SAVE take their input
	 * from it rather than from the intent.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Reads the status persisted by storeStatus and returns UNKNOWN before any status has been
	 * stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
			
		return status;
	}
	
	static Playlist getLoadedPlaylist() 
	{
		return Audio525321_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) 
	{
		Audio525321_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	public static String getActionPrefix()
	{
		return "com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a playlist opened through
	 * this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.LOAD", null,
				context, Audio525321_PlaylistManager.class);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Audio525321_PlaylistManager()
	{
		super("Audio525321_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Unless the status is SAVING, a loader that is still loading or saving is marked
		// cancelled. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
    		{
				if (loader.isLoading() || loader.isSaving())
				{
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
    		}
		}

		if (expander != null)
		{
			if (expander.isRunning())
			{
				expander.cancel();
			}
		} 
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents and handles them one by one, so CANCEL is acted on here on
		// the main thread, where it can reach the work already running.
		if ((intent != null) &&
			("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{			
			cancelled = true;

    		if (loader != null)
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (expander != null)
    		{
    			expander.cancel();
    		} 

    		stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{ 
			final String action = intent.getAction();
	        
	        if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.LOAD".equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
	        	// Without this extra the limit is 86400000 ms, which is one day.
	        	long maxAgeMillisecs = intent.getLongExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	        			86400000L);
	        	
				if ((filename == null) || "".equals(filename))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		// The cancel test comes after loading, so a cancel that arrives mid-load
	        		// overrides a playlist the loader may already have built.
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	        		}
	        		else if (playlist == null)
	        		{
	        			// The status sent here is whatever loadPlaylist left, such as NOT_FOUND,
	        			// STALE or ERROR_LOADING, so receivers can tell why nothing was loaded.
	        			Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        		else if (playlist != null)
	        		{
	        			Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers can fetch the playlist
						// through getLoadedPlaylist.
						Audio525321_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
	        		} 
	        	}
	        }
	        else if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.EXPAND".equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// This local shadows the static field for the rest of the branch.
	        	Playlist loadedPlaylist = Audio525321_PlaylistManager.loadedPlaylist;
	        	Playlist expandedPlaylist = null;
	        	String loadedPlaylistId = null;
	        	
	        	if (loadedPlaylist == null)
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        	else
	        	{
	        		loadedPlaylistId = loadedPlaylist.id;
	        		
		        	// Each id names a string array resource. All four arrays are handed to expand
		        	// together.
		        	int descriptionTemplateId = 
		        			intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

		        	int titleTemplateId = 
		        			intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);

		        	int fileTemplateId = 
		            		intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
		            
		        	int trackTypeTemplateId =
                            intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

		        	String filename = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
		        	// The save only happens when the flag is set and the filename is not empty. An
		        	// empty name skips the save without an error broadcast.
		        	boolean saveAfterExpanding = 
		        			!"".equals(filename) && 
		        			intent.getBooleanExtra(
		        					"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, loadedPlaylist.id);
		        	}
		        	else if (loadedPlaylist != null)
		        	{
		        		Resources resources = getResources();
		        		
		        		if (resources != null)
		        		{
		        			expander = new Playlist.PlaylistExpander(this, loadedPlaylist.id, loadedPlaylist.folder);
		        			
				        	if (expander != null)
				        	{
				        		String[] files = resources.getStringArray(fileTemplateId);
				        		String[] titles = resources.getStringArray(titleTemplateId);
				        		String[] descriptions = resources.getStringArray(descriptionTemplateId);
				        		String[] trackTypes = resources.getStringArray(trackTypeTemplateId);
				        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				        	}
		        		}
		        	}
	        	 
	        	    // A cancelled expander outranks any built result. With no result and no
	        	    // cancellation, the request ends as ERROR_EXPANDING.
	        	    if ((expander != null) && (expander.isCancelled()))
	        	    {
	        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	broadcastError(null, loadedPlaylistId);
	        	    } 
	        	    else if (expandedPlaylist != null)
	        	    { 
	        	    	setStatus(PlaylistStatus.EXPANDED);
	        	    	// AudioService is given the playlist as it was before expansion, while the
	        	    	// static field below switches to the expanded one.
	        	    	AudioService.onPlaylistExpanded(loadedPlaylist);

	        	    	if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers reading
							// getLoadedPlaylist get the expanded playlist.
							Audio525321_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

	        	    	if (saveAfterExpanding)
	        	    	{ 
	        	    		// The save runs within the same request, so the status moves on from
	        	    		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	        	    		savePlaylist(expandedPlaylist, filename); 
	        	    	}
	        	    }
	        	    else
	        	    {
	        	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    	broadcastError(null, loadedPlaylistId);
	        	    } 
	        	}
	        }
	        else if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.SAVE".equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever the static field holds. If nothing has been loaded, savePlaylist
	        	// reports ERROR_SAVING.
	        	Playlist playlist = loadedPlaylist;
	        	
	        	String filename = intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");

	        	savePlaylist(playlist, filename); 
	        }
	        else if ("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	// cancelling is handled in onStartCommand
	        }
		}
	}

	/**
	 * Opens the file, rejects it as STALE when it is too old, and otherwise builds it and marks it
	 * FRESH. It returns null on cancel, failure, staleness or a missing file. Each case sets its
	 * own status, except a cancel, which leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader(); 
		
		if (loader != null)
		{ 
			try
			{
				long startTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					// if playlist maxAgeMillisecs is not set to 0 and the playlist is too old,
					// then it is stale and null is returned
					long playlistAgeMillisecs = startTimeMillisecs - loader.timestamp;

					if (maxAgeMillisecs > 0L)
					{
						if ((playlistAgeMillisecs < 0L) ||
							(playlistAgeMillisecs > maxAgeMillisecs))
						{
				        	setStatus(PlaylistStatus.STALE);
				        	return null;
						}
					}
					
					// The build and the FRESH status happen only after the age check passes, so
					// AudioService is told only about playlists that were accepted.
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfex)
			{ 
				playlist = null;
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				playlist = null;
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}

	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) &&
			(filename != null) &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING); 
			// Replaces any loader left from an earlier load, so a later cancel or onDestroy acts
			// on this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try 
			{
				loader.save(this, filename); 
				setStatus(PlaylistStatus.SAVED); 
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{  
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(filename, null);
	}
	
	/**
	 * broadcastError reads the field set here, so the status must be set before any error
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void storeStatus(String key, PlaylistStatus status) 
	{
		// Uses the same preferences name and key that getStatus reads. commit writes synchronously
		// on this worker thread, so the new value is in place when setStatus returns.
		SharedPreferences sharedPrefs = 
			getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPrefs.edit();
			
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, status.name());
				sharedPreferencesEditor.commit();
			}
		} 
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow either
	 * one to be absent.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorvedex.bestlagureligiopick.Audio525321.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
}
