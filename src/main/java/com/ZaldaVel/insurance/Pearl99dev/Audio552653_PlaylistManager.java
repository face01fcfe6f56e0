package com.ZaldaVel.insurance.Pearl99dev;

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
 * The <code>com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager</code> 
 * IntentService runs in the background to fully and robustly load, expand and save Playlist data.
 * Broadcast Intents are sent at the end of each operation, which include the status,
 * and (if applicable) the Playlist ID whose processing has been completed.
 *
 */
public class Audio552653_PlaylistManager extends IntentService {
	
	
	/*
	 * Actions, and Intent extras used in starting and when receiving results from this service.
	 */
	
	//Intent actions
	
	private static final String ACTION_PREFIX = "com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.";
    
    //Starting intent
	
    private static final String ACTION_LOAD = 
    	ACTION_PREFIX + "action.LOAD";
    
    private static final String ACTION_CANCEL = 
    	ACTION_PREFIX + "action.CANCEL";
    
    private static final String ACTION_EXPAND = 
    	ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_SAVE = 
    	ACTION_PREFIX + "action.SAVE";
    

    //Status update intent, playlist not loaded
    
    private static final String ACTION_PLAYLIST_NOT_LOADED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    //Playlist loaded from file, without errors
    
    private static final String ACTION_PLAYLIST_LOADED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    //Playlist expanded with static data from the resource arrays
    
    private static final String ACTION_PLAYLIST_EXPANDED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String ACTION_PLAYLIST_SAVED = 
    	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    
    //status update intent, general error. Clients should use the given status code to display error
    //messages in their active activities:
    
    private static final String ACTION_ERROR = 
    	ACTION_PREFIX + "broadcast.ERROR";
    

    // Parameters sent in starting Intent and returned in result Intent
    
    private static final String EXTRA_PREFIX = "com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.";
    
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX +  "extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX +  "extra.MAX_AGE_MILLISECS";

    
    /*
     * The following extras are sent in the ACTION_EXPAND intent and result. FILENAME from 
     * the extra above and PLAYLIST_ID are sent back in the result:
     */

    private static final String EXTRA_FILES_RES_ID = 
    	EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING  =
    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    //Status and Playlist ID reported in result intents:
    
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX +  "extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX +  "extra.PLAYLIST_ID";
    
    
    // Constant Parameter values:
    
    //MAX_AGE_MILLISECS default value: 1 day = 86,400,000 millisecs
    
    private static final long DEFAULT_MAX_AGE_MILLISECS =
    	24l * 60l * 60l  * 1000l;
    
    
    // Preferences file and key in which the current status is stored:
    
    private static final String PREFS_NAME =
    	"com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager";
    
    private static final String PREF_STATUS = "STATUS";
    
    
    /**
     * Static, so the last loaded or expanded playlist is kept while the process lives, across
     * service instances.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.FileStore loader;
    
    private volatile Playlist.Expander expander;
    
    private volatile boolean cancelled;
    
    // Broadcast object, to send local broadcast intents
    
    private LocalBroadcastManager broadcastManager;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    public Audio552653_PlaylistManager() {
    	// The name is used for the worker thread that runs onHandleIntent.
    	super("Audio552653_PlaylistManager");
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, because every broadcast needs it and onHandleIntent always runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so a file is not cut off mid-write, while loads and
		// expansions are cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isStarted()))
		{
			loader.request = Playlist.FileStore.Request.STOP;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isStarted()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If a Intent has been supplied to cancel a pending task, we execute that 
        // task:
        
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread, before the intent is queued, so a cancel can reach a
            // load or expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
            	
            	// Once set, this flag stays true for the life of this service instance, so later
            	// LOAD and EXPAND intents handled by it report cancellation.
            	cancelled = true;
            	if (loader != null) {
					loader.request = Playlist.FileStore.Request.STOP;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
                
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
	@Override
	protected void onHandleIntent (Intent intent) {
		Playlist playlist = null;
		Playlist expandedPlaylist;
		String action, filename, playlistId;
		Resources res;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		boolean saveAfterExpanding;
		String[] filenames;
		String[] titles;
		String[] descriptions; 
		String[] trackTypes; 
		Intent resultIntent;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeToleranceMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylistFile(filename, maxAgeToleranceMillisecs); 
				
				// Checked after loading and before publishing, so a playlist loaded after a cancel
				// is dropped.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					
					if (playlist != null) {
						// Now we send a broadcast Intent to signal the other services
						// that the static Playlist data has been loaded into memory:
	        			resultIntent = new Intent();
	        			resultIntent.setAction(ACTION_PLAYLIST_LOADED);
	        			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			
	        			// Set before the broadcast, so receivers calling getCurrentPlaylist see
	        			// the new playlist. The status stays FRESH, as set while loading.
	        			currentPlaylist = playlist;
	        			
	        			resultIntent.putExtra(EXTRA_FILENAME, filename);
	        			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			
	        			broadcastManager.sendBroadcast(resultIntent);
					}
					return;
				}

				// Reached for STALE, NOT_FOUND and ERROR_LOADING. The status extra tells receivers
				// which one.
				resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
				return;
			}
			//Start expanding if previous loading process has been completed...
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;

				if (playlist != null) {
					
					playlistId = playlist.id;
	
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
				
	
	
					// A null filename with the save flag set still asks for a save, which
					// savePlaylistFile then reports as ERROR_SAVING.
					if ("".equals(filename) || !intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = false;
					}
					else {
						saveAfterExpanding = true;
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						res = getResources();
						if (res != null) {
						
							expander = new Playlist.Expander(playlist.id, 
								playlist.title);
							
							
							if (expander != null) {
								// A missing resource-ID extra defaults to 0, which is no valid
								// resource ID, so getStringArray throws
								// Resources.NotFoundException.
								filenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Header fields come from the loaded playlist, because the
								// expander is built only from its id and title.
								expander.author = playlist.author;
								expander.title = playlist.title;
								expander.source = playlist.source;
								expander.description = playlist.description;
								expander.playlistMode = playlist.playlistMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClass = playlist.ownerClass;
								
								// This is all that's needed to expand the Playlist:
								
								expandedPlaylist = expander.setTracks(filenames, titles,
									descriptions, trackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					// Checked after expanding, so a cancel that arrived during expansion discards
					// the result before it is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							// Now we send a broadcast Intent to signal the other services
							// that the Playlist has been expanded:
			    		
		        			resultIntent = new Intent();
		        			resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		        			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			
		        			// Set before the broadcast, so receivers see the expanded playlist.
		        			currentPlaylist = expandedPlaylist;

		        			resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			
		        			broadcastManager.sendBroadcast(resultIntent);
						}

						// The save runs only after the expanded broadcast, so receivers get
						// EXPANDED before SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylistFile(expandedPlaylist, filename);
						}
						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			// Saves whatever currentPlaylist holds, loaded or expanded. If it is null, the result
			// is ERROR_SAVING.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylistFile(playlist, filename);
				
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
				
		}
	}
	
	private Playlist loadPlaylistFile(String filename, long maxAgeToleranceMillisecs) {
		Playlist playlist = null;
		long now = 0, age = 0;
		
		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// A cancel is reported by onHandleIntent; a failure that threw nothing is an error.
				if (cancelled || loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
	        	age = now - loader.timestamp;
	        	// A limit of 0 or less turns the age check off. A negative age, meaning the file's
	        	// timestamp is ahead of the clock taken before loading, counts as stale. With the
	        	// default of 86,400,000 ms, a file saved 25 hours earlier has an age of 90,000,000
	        	// ms and is STALE, so null is returned.
	        	if (maxAgeToleranceMillisecs > 0l && 
	        		(age < 0 || age > maxAgeToleranceMillisecs))
	        	{
	        		// Playlist file is too old. Exiting with 
	        		// STALE status.
	        		
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
					
				} 
			}
			catch (FileNotFoundException fnfe) {
					setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylistFile(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.FileStore(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
				resultIntent.putExtra(EXTRA_FILENAME, filename);
			
				broadcastManager.sendBroadcast(resultIntent);
				return;
			}
			catch (IOException ioe) { 
				ioe.printStackTrace(); 
			}
		}
		// Reached both on rejected input and on an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Must be called before broadcastError, which reports the current status field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(
					PREF_STATUS, status.name());
				// commit() writes synchronously, so getStatus in another component reads the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		if (sp != null) {
			String statusString;
			
			if (sp.contains(PREF_STATUS)) {
				statusString = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
				// constant.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean b;
		PlaylistStatus status;
		status = getStatus(context);
		b = false;
		
		if (status == PlaylistStatus.EXPANDING) {
			b = true;
		}
		return b;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean b;
		PlaylistStatus status;
		status = getStatus(context);
		b = false;
		
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			b = true;
		}
		return b;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean b;
		PlaylistStatus status;
		status = getStatus(context);
		b = false;
		
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			b = true;
		}
		return b;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		
		// maxAge of 0 turns off the age check, so any readable file loads as FRESH.
		intent = new Intent(
			Audio552653_PlaylistManager.ACTION_LOAD, 
			null,
			context, 
			Audio552653_PlaylistManager.class);
		
		intent.putExtra(Audio552653_PlaylistManager.EXTRA_FILENAME,
			filename);
		
		// maxAge is 0, which disables the age check of the loaded Playlist file:
		
    	intent.putExtra(
    		Audio552653_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    	
    	return intent;
	}
		
	/**
	 * Filename and playlist ID are added only when non-null, so receivers must allow for either
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Lets receivers build the action strings to register for the broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
