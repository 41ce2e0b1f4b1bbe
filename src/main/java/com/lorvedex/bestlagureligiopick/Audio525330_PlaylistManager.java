/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling LOAD,
 * EXPAND and SAVE intents one at a time, while CANCEL is acted on in onStartCommand on the main
 * thread. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences under "STATUS", so other components can poll progress through the static getStatus
 * helpers without binding to the service. Results go out as local broadcasts whose actions start
 * with ACTION_PREFIX. A successful load or expand stores the playlist in a static field, and a
 * later EXPAND or SAVE uses that field as its input, so a playlist must be loaded in this process
 * first.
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

/**
 * A service to load, expand and save a playlist in a background thread. Results are
 * reported through local broadcasts; the loaded or expanded playlist is available
 * from {@link #getCurrentPlaylist()}.
 */
public class Audio525330_PlaylistManager extends IntentService
{	
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the running job are kept in fields so that onStartCommand and
     * onDestroy, on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. Once true, it stays true for this service instance, so any later
     * LOAD or EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled;
    
	/**
	 * Every action and broadcast name is built from this prefix; receivers get it through
	 * getActionPrefix to build their intent filters.
	 */
	private static final String ACTION_PREFIX = 
		"com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager.";
	
	private static final String	BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	private static final String	EXTRA_FILENAME = 
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_PLAYLIST_ID = 
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_STATUS = 
		"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.STATUS";
	
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a LOAD intent carries no max-age
     * extra, and newLoadIntent always sends 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
		1000 * 60 * 60 * 24; // i.e. 24 hours
    
    /**
     * Static, so the playlist outlives the service instance between intents and can be read by
     * other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which the framework runs before any onHandleIntent, so the broadcast
     * methods can rely on it.
     */
    private LocalBroadcastManager broadcaster;

	public Audio525330_PlaylistManager() 
	{
		super("Audio525330_PlaylistManager");
	}

	/**
	 * Called to save a playlist to a file with the specified filename
	 * @param playlist The playlist to be saved
	 * @param filename The filename of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// Starts as true so that a null playlist or an empty filename falls through to
		// ERROR_SAVING. An IOException from the save sets it back to true.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			error = false;
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field with status SAVING, which makes onDestroy leave this loader
			// running rather than cancel a save part way through.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	* Called to load and parse a playlist
	* @param filename The filename of the playlist file
	* @param maxAgeMillis
	* Number of milliseconds since last modified date of file after which
	* it is considered stale
	* @return The newly loaded playlist
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// The time is captured before open, so a file's age is measured from the start of
				// the load.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A failed loader skips the build, so the method returns null with ERROR_LOADING.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isFailed() && !loader.isCancelled())
				{
					long millis = now - loader.timestamp;
					// A maxAge of 0 or less disables the check. Example with 86,400,000: a file
					// written 2 h ago gives 7,200,000 and is FRESH, while one written 30 h ago
					// gives 108,000,000 and is STALE. A timestamp in the future makes millis
					// negative, which also counts as STALE.
					if (maxAgeMillis <= 0L || (millis >= 0L && millis <= maxAgeMillis)) 
					{
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Called to notify interested parties of an error
	 * @param filename Name of playlist file
	 * @param playlistId ID of playlist
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status name lets a receiver tell which step failed, e.g. ERROR_SAVING versus
	    // CANCELLED_LOADING. Null filename or ID extras are left out.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Called to indicate that a playlist file has been saved
	 * @param filename Name of playlist file
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Called to save the status in the shared preference store
	 * @param key Key under which the status is to be stored
	 * @param value Value to be stored
	 */
    private void saveStatus(String key, PlaylistStatus value)
	{
    	// This preferences name must match the one getStatus reads, or polled status would always
    	// be UNKNOWN.
    	SharedPreferences	prefs = 
    		getSharedPreferences("com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
	    	SharedPreferences.Editor configEditor = prefs.edit();
	    	if (configEditor != null)
	    	{
	    		configEditor.putString(key, value.name());
		    	// commit writes synchronously, so the status is stored before setStatus returns
		    	// and a poller sees it at once.
		    	configEditor.commit();
	    	}
		}
	}

    /**
     * Every status change goes through here, keeping the field and the stored value in step.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus("STATUS", status);
    }

	/**
	 * Called to get the status saved in shared preferences
	 * @param context The audio service or a context derived class
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.lorvedex.bestlagureligiopick.Audio525330.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// Only saveStatus writes this key, always with an enum name(), so valueOf receives a
			// valid constant.
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * These helpers read the persisted status, not the field, so any component with a context can
     * call them even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

    public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}

	/**
     * Creates an Intent to load a playlist from a file
     * A maximum age of 0 is specified, so the file is never considered stale
     * @param context
     * Context from which the playlist manager is to be started
     * @param filename The name of the playlist file to be loaded
     * @return The Intent, which the caller should use to start the service
     */
    static Intent newLoadIntent(
    	Context context, String filename)
    {
        // Explicit intent for this class. The max age of 0 turns off the staleness check for loads
        // started through here.
        Intent intent = new Intent(
        	ACTION_PREFIX + "action.LOAD", null, context, Audio525330_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	// Local broadcasts stay inside the app's process.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
   public void onDestroy() 
   {
	   // Cancels a running loader by setting its state directly, except while saving. A running
	   // expander is always cancelled.
	   if (status != PlaylistStatus.SAVING && loader != null && 
		   loader.isRunning())
	   {
		   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	   }
	   if (expander != null && expander.isRunning())
	   {
		   expander.cancel();
	   }
	   super.onDestroy();
   }
	
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) 
            {
            	// LOADING is set before the filename is checked, so an empty name shows LOADING
            	// briefly before ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
					intent.getLongExtra(
						"com.lorvedex.bestlagureligiopick.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DEFAULT_MAX_AGE_MILLISECS);
				boolean error = true;
            	if (filename != null && !"".equals(filename))
            	{
            		error = false;
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// Checked after the load returns. The expander may remain from an earlier
            		// EXPAND on this instance, and any of these three signals wins even if a
            		// playlist was built.
            		if (cancelled || 
            			(loader != null && loader.isCancelled()) ||
            			(expander != null && expander.isCancelled()))
            		{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    				return;
            		}
            		else if (playlist != null)
    				{
    					Intent loadedIntent = new Intent();
    					loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The playlist is made current before the broadcast, so receivers calling
    					// getCurrentPlaylist get the new one.
    					setCurrentPlaylist(playlist);
    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
    					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcaster.sendBroadcast(loadedIntent);
						return;
    				}
    				else
    				{
    					Intent notLoadedIntent = new Intent();
    					notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status says why nothing was loaded: NOT_FOUND, STALE or
    					// ERROR_LOADING.
    					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcaster.sendBroadcast(notLoadedIntent);
    					return;
    				}
            	}
            	// Reached only with a null or empty filename, since every other path above
            	// returns.
            	if (error)
            	{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
            	}
            } 
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
            {
				boolean error = true;
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expansion builds on the current playlist. With none loaded, the branch below is
            	// skipped and ERROR_EXPANDING is broadcast with a null ID.
            	Playlist baseList = getCurrentPlaylist();
            	String playlistId = null;
             	if (baseList != null)
             	{
	            	playlistId = baseList.id;
					// Each resource ID defaults to 0 when its extra is missing.
					final int filesResId = 
						intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = 
						intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = 
						intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = 
						intent.getIntExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = 
						intent.getStringExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, and then savePlaylist rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.lorvedex.bestlagureligiopick.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	if (cancelled)
	            	{
		    			error = true;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, baseList.id);
	            	}
	            	else if (baseList != null)
	            	{
	            		Resources resources = getResources();
	            		if (resources != null)
	            		{
	            			// Stored in the field before expand runs, so a CANCEL arriving
	            			// mid-expansion reaches this expander.
	            			expander = new Playlist.PlaylistExpander(this, baseList.id, baseList.folder);
	            			if (expander != null)
	            			{
			            		String[] files = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descriptionsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypesResId);
		            			expander.folder = baseList.folder;
		            			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
 					// A cancelled expander takes precedence over any playlist it built.
 					if (expander != null && expander.isCancelled())
	            	{
		    			error = true;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				return;
	            	}
					if (playlist != null)
					{
						error = false;
						setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is passed the base list, while the expanded playlist
	            		// becomes the current one.
	            		AudioService.onPlaylistExpanded(baseList);
    					Intent expandedIntent = new Intent();
    					expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					setCurrentPlaylist(playlist);
    					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcaster.sendBroadcast(expandedIntent);
            			if (saveAfterExpanding)
            			{
            				// The EXPANDED broadcast has already gone out, and the save then moves
            				// the status on to SAVED or ERROR_SAVING with its own broadcast.
            				savePlaylist(playlist, filename);
            				return;
            			}
					}
             	}
				// Still true when no base list was loaded or no playlist was built.
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            }
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
            {
            	// SAVE writes the current playlist, so a LOAD or EXPAND must have succeeded
            	// earlier in this process. SAVING is set again inside savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	final String filename = 
            		intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
        }
    }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) 
   {
	   // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes
	   // effect at once instead of queuing behind the running job.
	   if (intent != null &&
		   (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))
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
		   // Asks the service to stop. onDestroy then cancels anything still running.
		   stopSelf();
	   }
	   // The super call still queues the intent for onHandleIntent, whose CANCEL branch does
	   // nothing.
	   return super.onStartCommand(intent, flags, startId);
   }
}
