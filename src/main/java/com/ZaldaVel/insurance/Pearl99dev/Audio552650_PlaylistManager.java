/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * also handled in onStartCommand on the main thread, so it can stop work already in progress.
 * Results go into the static currentPlaylist that other classes read through the static accessors.
 * Each status change is kept in a volatile field and also persisted to SharedPreferences, so
 * static helpers can read it without an instance. Every outcome is reported through
 * LocalBroadcastManager, with error broadcasts carrying the status name.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//
//	Audio552650_PlaylistManager is a service that loads, expands and saves the current
//	playlist on a background thread and reports the outcome through local broadcasts
//	(PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR).
//
public class Audio552650_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances and static callers; it is replaced after a successful load or
	 * expansion and left untouched on failure.
	 */
	static private Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read on the main thread in onDestroy and
	 * onStartCommand, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.FileStore loader;
	private volatile Playlist.Expander expander;
	/**
	 * Nothing in this class clears this flag, so once set, later LOAD and EXPAND intents handled
	 * by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	public Audio552650_PlaylistManager() {
		
		super("Audio552650_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A running loader is stopped unless a save is in progress, letting a save finish while a
		// load is halted; the expander is cancelled in either case.
		if ((status != PlaylistStatus.SAVING) &&
					(loader != null) &&
					(loader.isStarted() || loader.isRunning())) {
			
			loader.request = Playlist.FileStore.Request.STOP;
		}
		
		if ((expander != null) &&
					(expander.isStarted() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
				
		// This runs on the main thread before the intent is queued, so cancellation takes effect
		// while the worker is busy; the CANCEL intent is still queued, and onHandleIntent ignores
		// it.
		if (intent != null) {
		
			String action = intent.getAction();
			
			if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.CANCEL".equals(action)) {
				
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
		
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.LOAD".equals(action)) {
			
				setStatus(PlaylistStatus.LOADING);
				
				//
				//	The parameter filename refers to a local file.
				//
				final String filename = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME");
				
				// Without the extra, the maximum age defaults to one day; createLoadIntent always
				// supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				
				} else {
					
					Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);
					
					// Cancellation is checked before the result, so a playlist read despite a
					// cancel is discarded.
					if (cancelled ||
								((loader != null) && (loader.isCancelled())) || 
								((expander != null) && (expander.isCancelled()))) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
										
					} else if (playlist != null) {
											
						if (playlist != null) {
							
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",filename);
							resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					
					} else {
					
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the loader failed without an exception, letting receivers tell the
						// causes apart.
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.STATUS",status.name());
						resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				
			} else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.EXPAND".equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist already held in currentPlaylist, from an earlier
				// load or setCurrentPlaylist.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				
				if (unexpandedPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				
				final String unexpandedPlaylistId = unexpandedPlaylist.id;
				
				Playlist expandedPlaylist = null;
				
				// Each array id defaults to 0 when its extra is missing, so callers must supply
				// all four.
				int filesResId = intent.getIntExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILES_RES_ID",0);
				int titlesResId = intent.getIntExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.TITLES_RES_ID",0);
				int descriptionsResId = intent.getIntExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int trackTypesResId = intent.getIntExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);				
				
				final String filename = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME");
				// For a null filename the extra is still read, but savePlaylist then rejects the
				// null name with ERROR_SAVING.
				final boolean save = ((!"".equals(filename)) ?
											intent.getBooleanExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false) :
											false);
				
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,unexpandedPlaylist.id);
					return;
					
				//
				//	Verify that we have the playlist data, and then try to expand it.
				//			
				} else if (unexpandedPlaylist != null) {			
					
					Resources resources = this.getResources();

					if (resources != null) {
						
						// The expander is stored in the field so CANCEL and onDestroy can cancel
						// it during build.
						expander = new Playlist.Expander(unexpandedPlaylist.id,unexpandedPlaylist.title);
						
						if (expander != null) {
							
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							Playlist.Expander currentExpander = expander;
							currentExpander.author = unexpandedPlaylist.author;
							currentExpander.source = unexpandedPlaylist.source;
							currentExpander.description = unexpandedPlaylist.description;
							currentExpander.artwork = unexpandedPlaylist.artwork;
							currentExpander.playlistMode = unexpandedPlaylist.playlistMode;
							currentExpander.repeatMode = unexpandedPlaylist.repeatMode;
							currentExpander.ownerClass = unexpandedPlaylist.ownerClass;
				
							// The four arrays are passed in the order files, titles, descriptions,
							// track types.
							expandedPlaylist = currentExpander.setTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				
				if ((expander != null) && (expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,unexpandedPlaylistId);
				
				} else if (expandedPlaylist != null) {				
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told with the unexpanded playlist, before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
										
					if (expandedPlaylist != null) {
						
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					
					// Saving happens after the PLAYLIST_EXPANDED broadcast, moving status on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (save) {
					
						//
						//	Call helper method to save the expanded playlist.
						//
						savePlaylist(expandedPlaylist,filename);
					}
				
				} else {
				
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,unexpandedPlaylistId);
				}
			
			} else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or an empty filename leads to ERROR_SAVING in
				// savePlaylist.
				Playlist playlist = getCurrentPlaylist();
				
				//
				//	Parameter filename refers to a local file.
				//
				final String filename = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME");
				
				//
				//	Call helper method to save the current playlist.
				//
				savePlaylist(playlist,filename);
				
			} else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.CANCEL".equals(action)) {
				
				//
				//	No handling necessary.
				//
			}
		}
	}
	
	//
	//	Helper method for loading a playlist based on the name of the local file passed.
	//
	private Playlist loadPlaylist(String filename,long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		// A new loader replaces the previous one, so a cancel always targets the latest load.
		loader = new Playlist.FileStore();
		
		try {
			
			if (loader != null) {
				
				 // The time is taken before loading, so time spent reading the file does not count
				 // toward the age.
				 long timeNow = System.currentTimeMillis();
				 
				 //
				 //	Read and parse the playlist file from the local filesystem.
				 //
				 loader.load(this,filename);
					
				 // A load after a cancel publishes nothing; onHandleIntent reports it as cancelled.
				 if ((!cancelled) && (!loader.isCancelled()) && (!loader.isFailed())) {

					 long playlistAge = timeNow - loader.timestamp;

					 //
					 //	In case the saved playlist is stale, return no playlist.
					 //
					 if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {

						 setStatus(PlaylistStatus.STALE);
						 playlist = null;

					 } else {
						 
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
						// onPlaylistLoaded runs before onHandleIntent publishes the playlist as
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					 }
				 }
			}
			
		} catch (FileNotFoundException e) {
			
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
			
		} catch (IOException e) {
			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist,String filename) {
		
		if ((playlist != null) && 
					(filename != null) && (!"".equals(filename))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader now wraps the playlist to save; while status is SAVING, onDestroy leaves
			// it running.
			loader = new Playlist.FileStore(playlist);
									
			if (loader != null) {		

				try {
					
					//
					//	Save the playlist to the local filesystem.
					//
					loader.save(this,filename);					
					// SAVED is set only after save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(resultIntent);
					
					
				} catch (IOException e) {
				
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
				
			}
			
		} else {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * The status is stored in the field for broadcasts and committed synchronously so getStatus in
	 * another component sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager",MODE_PRIVATE);
		
		if (settings != null) {
		
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {

				editor.putString("STATUS",newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager",MODE_PRIVATE);
		
		if ((settings != null) && (settings.contains("STATUS"))) {
			
			savedStatus = PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return savedStatus;
	}
	
	/**
	 * These helpers read the persisted status, which outlives the service instance that wrote it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus savedStatus = getStatus(context);
		
		return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus savedStatus = getStatus(context);
		
		return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));		
	}
	
	//
	//	Sends the broadcast indicating that an error condition has occurred.
	//
	private void broadcastError(String filename,String unexpandedPlaylistId) {
		
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included, while filename and playlist id are added only when
		// non-null.
		resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.STATUS",status.name());
		
		if (filename != null) {
			
			resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",filename);
		}
		
		if (unexpandedPlaylistId != null) {
			
			resultIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.PLAYLIST_ID",unexpandedPlaylistId);
		}
		
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	static Intent createLoadIntent(Context context,String filename) {
		
		Intent startIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.LOAD",
				null,context,Audio552650_PlaylistManager.class);
		startIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",filename);
		
		//
		//	A maximum age of 0 disables the staleness check.
		//
		startIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		
		return startIntent;
	}
	
	/**
	 * Every action and broadcast name in this class begins with this prefix.
	 */
	static public String getActionPrefix() {
		
		return ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.");
	}
}
