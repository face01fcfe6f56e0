/*
 * Runs a playlist screen for audio: it builds or loads a playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService. The playback service, the cache service and the
 * playlist manager report back through local broadcasts, and the inner receivers turn those into
 * seek bar, time, title and button updates. onStart binds the services and registers the
 * receivers, and onStop undoes both, so the cache service is null outside that window and most
 * methods check for null. A background task brings each track's cache status in line with the
 * files on disk. Context-menu entries set ringtones, share tracks, manage downloads and open a
 * track-info dialog filled by metadata tasks; shuffle and repeat modes persist in a named
 * preferences file and are applied to both the local and the service playlists.
 */
package com.ZaldaVel.insurance.Pearl99dev;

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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces so one instance handles control-button clicks, row taps and
 * row context menus; refreshAdapter passes it to AudioListAdapter as the context and as both row
 * listeners.
 */
public class Audio552653 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

	private static boolean analyticsEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * a BroadcastReceiver implemented to receive local notification broadcast events from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Skips every broadcast unless the service is playing this screen's playlist, so the
		 * controls only follow playback of the list shown here; the other actions then update the
		 * position, the title or the error text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A broadcast about another playlist is dropped before its extras are read.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.extra.STATE");
				intent.getIntExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state name that is not in AudioService.State, and throws a
				// NullPointerException when the extra is missing, so the service must always send
				// a valid name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
				// Playing re-reads position and duration through updateServiceState, which also
				// restarts the one-second progress poll, and ends any pause blink so the time
				// stays visible.
				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// A pause makes the current time blink until playback resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					// onStop sets seekBar to null, so it may have to be looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// A title other than the no-track text is blanked; the no-track text itself is
					// kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// force playlist status
						setTrackTitle("");
					}
					break;
				// Preparing shows the pause button early and resets the position to 0:00 before
				// the new track reports a position of its own.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}

				// Every state change redraws all rows so they can reflect the new service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateServiceState takes from getDuration, and TimeFormatter turns it into
					// the time text.
					int position = intent.getIntExtra("com.ZaldaVel.insurance.Pearl99dev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newValue = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string; while the service is
				// stopped, a non-empty text is blanked unless the title already shows the no-track
				// string.
				if (newValue == null || newValue.length() == 0) {
					newValue = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// force playlist status
						newValue = "";
					}
				}

				setTrackTitle(newValue);
			} else if (!"com.ZaldaVel.insurance.Pearl99dev.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ZaldaVel.insurance.Pearl99dev.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; its message replaces the title, and a
				// missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * a BroadcastReceiver implemented to receive local notification broadcast events from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * a BroadcastReceiver implemented to receive local notification broadcast events from the SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result is shown to the user.
			if ("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * a BroadcastReceiver implemented to receive local notification broadcast events from the PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Applies the playlist manager's results: a loaded or expanded playlist becomes the
			// screen's playlist and is handed to the service, a load that found nothing starts an
			// expansion, and an expansion error stops the refresh animation.
			String action = intent.getAction();

			if ("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistIsCurrent must be worked out before playlist is replaced, because it
				// compares against the old instance. It is also true when the service has no playlist
				// yet. It is only ever true with audioService non-null, so the later
				// audioService.setPlaylist call never runs on a null service.
				boolean playlistIsCurrent = false;

				if (audioService != null) {
					playlistIsCurrent = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				// The modes come from the stored preferences rather than from the loaded file, so
				// the user's latest shuffle and repeat choices win over what the file held.
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaylistMode loadedShuffleMode = getShuffleMode();

				// The manager hands its result over through a static slot, not through the intent.
				Playlist loadedPlaylist = Audio552653_PlaylistManager.getCurrentPlaylist();

				// A null result leaves the current playlist and list untouched.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.playlistMode = loadedShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The merged playlist, now carrying the current modes, is written back through
					// the manager.
					savePlaylist();

					if (playlistIsCurrent) {
						// continue playing
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// resume the time blink if the current track is paused
					updateServiceState();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

				}
			} else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the playlist is built from the resource arrays by
				// expandPlaylist, which also starts the refresh animation.
				expandPlaylist();
			} else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as for PLAYLIST_LOADED, except that nothing is saved here;
				// expandPlaylist already asks the manager to save once it has expanded.
				boolean playlistIsCurrent = false;

				if (audioService != null) {
					playlistIsCurrent = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.PlaylistMode loadedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio552653_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.playlistMode = loadedShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsCurrent) {
						// continue playing
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The refresh animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
			} else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					// Only an expansion error changes the screen, by stopping the animation
					// started in expandPlaylist; save and load errors are ignored.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Last text given to setTrackTitle. It is compared with the no-track string to decide whether
	 * a title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it still refers to the service
	 * after onStop unbinds.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	/**
	 * Set when the cache service connects and cleared in onStop.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A new task is started each time the cache service connects, and onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;

	private View trackInfoView;
	/**
	 * The trackInfo fields hold the texts of the info dialog; onSaveInstanceState saves them all
	 * and onCreate restores them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; it is non-null only while a fetch is pending and is
	 * saved so it survives recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask metadataTask;
	/** The progress dialog (3), closed where it is removed: not every host closes it in removeDialog(). */
	ProgressDialog progressDialog;
	/**
	 * A live stream whose url equals this value skips the stream metadata fetch in
	 * onPrepareDialog.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the manager service through load or expand rather than
	 * straight from resources; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the playlist exist; onServiceConnected
	 * or refreshAdapter clears it after use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the animation later and the value is saved across recreation.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog (2) is open; both of its buttons clear it, and it is saved so a
	 * recreated screen knows the dialog was up.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private StatusCallbacks statusCallbacks;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks the label up once; used for the fallback share text.
	 */
	int labelId = -1;
	/**
	 * -1 means no ringtone action is waiting for a permission; otherwise it holds the action code
	 * 1, 2 or 3 and the next field holds the row.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrackIndex = -1;

	private PodcastMode podcastMode = PodcastMode.STREAM;
	/**
	 * A single reused Toast, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	private int toolbarColor;
	/**
	 * onStart binds only while both flags are false, and onStop unbinds while either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Nothing in this class changes these flags; they decide which context-menu entries appear and
	 * act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;
	/**
	 * The visibility the blinker applies on its next run; each run flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the code below checks audioService
			// for null before using it.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;

			updateServiceState();

			// A playlist of this screen left paused resumes its time blink when the screen
			// reconnects.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// sync audioService.playlist and playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty playlist keeps it. If that playlist is
				// this screen's, the local field switches to the service instance so both share
				// one current index and state. A missing or empty service playlist is replaced by
				// the local one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setPostLoad(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setPostLoad(false);
				}
				// Auto-play runs here only when the playlist existed before the service connected;
				// otherwise refreshAdapter runs it. A row from the launch intent wins over
				// autoPlayPending, and both are cleared so playback starts at most once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the stored modes, whatever the service reports.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService stays set; only the bound flag drops.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;

			// The service switches to the shared cache file and is given this screen's own cache
			// file to merge and delete, both before the scan task reads any entries.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio552653_cache.dat");
			// Each connection needs a new task object, because an AsyncTask can be executed only
			// once.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio552653.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			statusCallbacks = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible. stopTimeBlink stops
	 * the blinker and leaves the time visible, while the Paused state starts it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position once a second and posts itself again only while the service is
	 * playing, so the loop ends on pause or stop; updateServiceState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar receives -1, which the seek
					// bar clamps to its minimum, and the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Goes through every playlist row off the UI thread and brings each cache entry's cached flag
	 * and status in line with files on disk, the network rules and the service's current track.
	 * The caller sets activity before execute; onPostExecute redraws the list only when something
	 * changed and the task was not cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Audio552653 activity;

		@Override
		protected final void onPostExecute(Object param) {
			Boolean changed = (Boolean) param;
			// doInBackground always returns a non-null Boolean, so unboxing it here cannot fail.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The network rules are read once per run, so a change during the scan is seen
				// only on the next connection.
				boolean mayCache = NetworkChecker.canCache();
				boolean mayDownload = NetworkChecker.canDownload();
				// With the service known, play marks are also updated; without it only cached
				// flags and DOWNLOADED entries are checked.
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, comparing with an empty item makes
					// isCurrentTrack false for every row.
					AudioItem audioServicePlaylistCurrentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nPlaylist = activity.playlist.size();
					// isCancelled is checked on each row, so the cancel in onStop ends the loop at
					// the next row.
					for (int i = 0; i < nPlaylist && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean isCurrentTrack = item.isSameAs(audioServicePlaylistCurrentItem);

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A cached flag survives only while caching is allowed and the file
							// still exists. For example, a deleted file turns cached off. A
							// DOWNLOADED item becomes cached when its file is present and
							// caching is allowed; otherwise it goes back to NONE.
							if (cacheItem.downloaded) {
								if (!(mayCache && activity.isFileCached(cacheItem.fileName))) {
									activity.audioCacheService.setAutoplay(url, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (mayCache && activity.isFileCached(cacheItem.fileName)) {
									activity.audioCacheService.setAutoplay(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued items are queued again when downloads are allowed and the track
							// is cacheable and not live. A PLAYING or STREAMING mark on any track
							// that is not the service's current one becomes STOPPED.
							if (mayDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.url);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!isPlaylistPlaying || !isCurrentTrack)) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// The current track's mark follows the service: STREAMING or PLAYING while
						// it plays, PAUSED while it is paused. Any other state leaves the mark
						// alone and does not set changed. For example, a current track marked
						// PLAYING whose service is paused becomes PAUSED.
						if (isPlaylistPlaying && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without the service, the same cached-flag rules apply but play marks stay as
					// they are; a DOWNLOADED entry without its file falls back to NONE.
					int nPlaylist = activity.playlist.size();
					for (int i = 0; i < nPlaylist && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (mayCache && activity.isFileCached(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setAutoplay(url, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (mayCache && activity.isFileCached(cacheItem.fileName)) {
									activity.audioCacheService.setAutoplay(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// Wrapped in an object because the task's result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Returns the names of the Activities in the hierarchy that lead to this Activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the title of this Activity as used in analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552653_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent;
		boolean restoringTrackInfo = false;
		setToolbarTitle(R.string.Audio552653_activity_title);

		// The controls layout is inflated into the stub; a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are kept in fields so that updatePlayPauseButtons does not have to look them
		// up on each call.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton but = (ImageButton) findViewById(R.id.prev);
		if (but != null) {
			but.setOnClickListener(this);
		}
		but = (ImageButton) findViewById(R.id.next);
		if (but != null) {
			but.setOnClickListener(this);
		}
		but = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (but != null) {
			but.setOnClickListener(this);
		}
		but = (ImageButton) findViewById(R.id.indicator_repeat);
		if (but != null) {
			but.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(Audio552653.this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1) {
			labelId = AppInfo.getLabelId(Audio552653.this);
		}

		// Restores the dialog texts, refresh flags and title saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restoringTrackInfo only selects the load max age below. It is true when a track-info
			// dialog was open or its data was being fetched.
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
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
				// Going through setTrackTitle fills the title view as well as statusText.
				setTrackTitle(statusText);
			}
			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no auto-play. The value is consumed in onServiceConnected or
			// refreshAdapter. A recreated screen does not read it again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is still loading or expanding, no new request is made and the pending
		// broadcast delivers the playlist. Otherwise the track resources decide whether the
		// manager must build the playlist or it can be built right here.
		if (!Audio552653_PlaylistManager.isLoadingOrExpanding(Audio552653.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552653_track_types, R.array.Audio552653_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The load gets a one-day maximum age (1000 * 60 * 60 * 24 = 86,400,000 ms), or 0
				// while track info is being restored.
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : (1000 * 60 * 60 * 24));
			} else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays with the stored modes, and refreshAdapter shows it.
				Playlist.Builder pb = new Playlist.Builder(this);
				pb.id = "Audio552653/playlist_995211_798291_552653";
				// filenames, titles, descriptions and playback/hosting types
				Playlist.Builder resourceBuilder = pb.addTracks(this, R.array.Audio552653_track_files, R.array.Audio552653_track_titles,
						R.array.Audio552653_track_descriptions, R.array.Audio552653_track_types);
				resourceBuilder.advance = Playlist.Advance.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a first launch recomputes these flags; a recreated screen keeps the values
				// restored above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio552653_track_types, R.array.Audio552653_track_files);
			}
			// An expansion in progress shows the refresh animation; without a menu item yet,
			// startRefreshAnimation records it as pending.
			if (Audio552653_PlaylistManager.isExpanding(Audio552653.this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 takes the colours from the toolbar theme; onToolbarSwatchReady applies them again
		// with the actual colours.
		applyToolbarColors(-1);
	}

	/**
	 * With -1, activeIconColor is the contrast colour of the toolbar theme; any other value is used
	 * directly. The inactive colour is recomputed from the theme whenever a toolbar theme attribute
	 * exists, and otherwise equals activeIconColor. Play, pause, skip, title and times use
	 * activeIconColor; shuffle and repeat use inactiveIconColor.
	 */
	private void applyToolbarColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeAttr = ThemeUtils.resolveThemeResId(Audio552653.this, R.attr.toolbar_theme);
			// A resolved attribute of 0 means the theme sets none, which leaves activeIconColor as
			// it was.
			if (themeAttr != 0) {
				int backgroundColor = ThemeUtils.resolveTheme(Audio552653.this, themeAttr);
				activeIconColor = ThemeUtils.getTextColor(backgroundColor);
			}
		} else {
			activeIconColor = primaryColor;
		}
		inactiveIconColor = activeIconColor;
		int themeAttr = ThemeUtils.resolveThemeResId(Audio552653.this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			int backgroundColor = ThemeUtils.resolveTheme(Audio552653.this, themeAttr);
			inactiveIconColor = ThemeUtils.getMutedColor(backgroundColor, activeIconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeIconColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeIconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			indicator_shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeIconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int themeColor, final int primaryColor) {
		// A themeColor of -1 leaves the controls' background unchanged; primaryColor goes on to
		// applyToolbarColors, where -1 again means the theme's colour.
		if (themeColor != -1) {
			toolbarColor = themeColor;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The mode is read on every start, so a change made elsewhere applies when the screen
		// comes back.
		podcastMode = PodcastPreferences.getPodcastMode(this);

		// No second bind is made while one is active or in flight; the bind intent carries the
		// START action and player type 0.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and its connection starts the status scan.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// onStop clears each receiver, so each is registered only once per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZaldaVel.insurance.Pearl99dev.broadcast.STATE_CHANGED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once; before the service connects this shows the idle state
		// until onServiceConnected calls it again.
		updateServiceState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from a stop, an expandable playlist is refreshed according to the manager's last
		// status: EXPANDED expands again from resources, SAVED reloads the file with a one-day
		// maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio552653_PlaylistManager.getStatus(Audio552653.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and playback state are stored on every pause, so refreshAdapter can
		// scroll back later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expansion already saves its own result through SAVE_AFTER_EXPANDING, so the playlist
		// is saved here only while the manager is neither saving nor expanding.
		if (playlistExpandable && !Audio552653_PlaylistManager.isSavingOrExpanding(Audio552653.this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// Cancelling with interruption makes the scan stop at its next row check.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbound on every stop, matching the bind made on every start.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;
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

		// The title view and seek bar are dropped here and looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled before the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save UI state changes to the savedInstanceState.
	 * This bundle will be passed to onCreate if the process is
	 * killed and restarted.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is pending, so a restored null means none was
		// pending.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Puts an empty playlist with this screen's id and modes into the manager's static slot, then
	 * asks the manager service to fill it from the resource arrays and save it to the JSON file.
	 * The answer arrives as PLAYLIST_EXPANDED or ERROR, and either one stops the refresh animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552653_PlaylistManager.class);
		Playlist.Builder pb = new Playlist.Builder(this);
		pb.id = "Audio552653/playlist_995211_798291_552653";
		pb.advance = Playlist.Advance.AUTOMATIC;
		pb.playlistMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClass = this.getClass().getName();
		Audio552653_PlaylistManager.setCurrentPlaylist(pb.build());
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552653_track_files);
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552653_track_titles);
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552653_track_descriptions);
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552653_track_types);
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME", "Audio552653_playlist.json");
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and hands it the current playlist afterwards, restores
	 * the stored scroll position, then uses up any pending auto-play once the service exists.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Audio552653.this, this, this, playlist, R.layout.audio_list_row_audio552653));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		boolean isPlaylistPlaying = false;
		// An auto-play request starts only if the service is stopped, or paused on another
		// playlist, and it is cleared either way so it runs at most once. For example, with the
		// service paused on this same playlist nothing starts and autoPlayTrack drops to -1.
		if (autoPlayTrack >= 0) {
			isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands the loaded playlist to the audio service; if the service plays the same playlist,
	 * its current track and state are carried over first.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkState();
				// When the service playlist matches the local one, the index merge is skipped.
				// When it is a different playlist altogether, the method returns and the service
				// keeps what it holds.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loaded)) {
						return;
					}
					// The service playlist's index is trusted only when the loaded list holds the
					// service's current item there. Otherwise the current item is looked up in the
					// loaded list, first by equality and then by uri. A result of -1 leaves the
					// loaded index unchanged.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(loaded.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							index = loaded.indexOf(audioServiceItem);
							if (index == -1) {
								index = loaded.indexOfUrl(audioServiceItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The service's state is copied over whether or not the index was merged.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// A negative position, as the adapter may report for a row that is no longer bound, is
		// ignored.
		if (position < 0) {
			return;
		}
		// A live stream is first checked to answer with a stream, not a page; the listener then plays it.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null && item.type.isLiveStream()) {
			new TrackResolver(new Audio552653_TrackResolverListener(this, item)).execute(item.url);
		} else {
			playTrack(position);
		}

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The live stream that the TrackResolver resolved is played from its row.
	 */
	void onPlayTrack(AudioItem item, ResolvedTrack resolvedTrack) {
		// indexOf looks the item up by equality; a row no longer in the playlist gives -1 and
		// nothing plays.
		int index = playlist != null ? playlist.indexOf(item) : -1;
		if (index != -1) {
			playTrack(index);
		}
	}

	/**
	 * A named preferences file, separate from the activity's own preferences, holds the shuffle
	 * and repeat modes.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.ZaldaVel.insurance.Pearl99dev.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the local current index, hands the whole playlist to the service and sends its play
	 * action with the row. The item is looked up through the adapter, so a row the adapter cannot
	 * resolve plays nothing, although the local index has already moved.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setPostLoad(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Cleared so that setTrackTitle looks the view up again.
				trackTitleView = null;
				// When the service is not bound, the play intent is reused to bind it; otherwise
				// the controls are refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateServiceState();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, redraws the indicator and stores
	 * the mode name under REPEAT_MODE; commit writes it before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both playlists. The local one is shuffled whenever SHUFFLE is chosen; the
	 * service one is shuffled only when hasSameOrder reports it differs from the local one, or
	 * when there is no local playlist. The name is then stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored name wins, with OFF as the default. valueOf never returns null and throws for an
	 * unknown stored name, so the fallbacks below run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retValue = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			retValue = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (retValue == null) {
			if (playlist != null) {
				retValue = playlist.repeatMode;
			} else if (audioService != null) {
				retValue = audioService.getRepeatMode();
			} else {
				retValue = Playlist.RepeatMode.OFF;
			}
		}
		return retValue;
	}

	/**
	 * Same rule as getRepeatMode: the stored name or SEQUENTIAL, and the fallbacks run only
	 * without a preferences object.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode retValue = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			retValue = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (retValue == null) {
			if (playlist != null) {
				retValue = playlist.playlistMode;
			} else if (audioService != null) {
				retValue = audioService.getPlaylistMode();
			} else {
				retValue = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return retValue;
	}

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// NO_POSITION means no item is fully visible, and it is saved as 0. "listIndex" goes to the
		// activity's own preferences and is restored by refreshAdapter; the modes live in a
		// separate named file.
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == RecyclerView.NO_POSITION) {
			firstVisiblePosition = 0;
		}

		SharedPreferences sharedPreferences = Audio552653.this.getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);

				// playerState and currentTrack are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}


	// *********************************************************************************
	// 
	// Options Menu
	// 
	// *********************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// showShareItem never changes here, so the share item is always shown as an action with
		// the share icon.
		if (showShareItem) {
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

		// The refresh item is kept only for expandable playlists. Its reference is stored so the
		// animation can start and stop later, and a start asked for earlier is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry that matches the stored mode: any shuffle mode other than
		// SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
		// "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				item = sm.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sm = item.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				item = sm.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : (repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off));
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			{
				// Starts empty so the fallback label below can replace it when no source gives
				// text.
				String trackDescription = "";
				// The share text prefers the service's now-playing text plus a shareable uri. Next
				// it uses the local current track. As a last resort it uses a label chosen by
				// labelId.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, title);
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasShareableUrl()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += nowPlayingItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, AppInfo.getLabel(Audio552653.this, labelId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);

				handled = true;
				break;
			}
		// The shuffle entries do not set handled, so the base class also receives them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Without a playlist, the repeat entries change nothing and go on to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			{
				// The scroll position is stored before the playlist is rebuilt from resources.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		case R.id.goto_current_track:
			// Always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service's playlist is this screen's playlist by isSamePlaylist, and false
	 * while either one is missing; most control updates depend on it.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaylistPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
		}
		return isPlaylistPlaying;
	}

	// *********************************************************************************
	// 
	// Context Menu
	// 
	// *********************************************************************************

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each menu item's id holds the row position and its group id picks the action, which
		// onContextItemSelected reads back. The track-info entry (group 6) needs a real item;
		// groups 1 to 4 depend on their flags, and the ringtone entry also on telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);

					menu.add(6, position, 0, R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled) {
					if (hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of INVALID_POSITION is not a row position, so it goes to super.
		int listIndex = item.getItemId();
		// INVALID_POSITION is not a row, so the item goes to the base class.
		if (listIndex == ListView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Groups 14 and 15 both play the chosen row.
		case 14:
		case 15:
			playTrack(listIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause, and the stop and rewind below, act on the service only when the row is the
		// current track of the playlist being played.
		case 16:
			if (audioService != null && playlist != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = false;
				if (isPlaylistPlaying) {
					isCurrent = playlist.isCurrentIndex(listIndex);
				}
				if (isCurrent)  {
					audioService.retryCount = 0;
					audioService.setPostLoad(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio552653.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = false;
				if (isPlaylistPlaying) {
					isCurrent = playlist.isCurrentIndex(listIndex);
				}
				if (isCurrent)  {
					audioService.retryCount = 0;
					audioService.setPostLoad(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio552653.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Rewinding the current track seeks to 0 and resets its cached progress; any other row
		// only has its cached progress reset, which needs the cache service. The list is redrawn
		// only when something was reset.
		case 18:
			if (audioService != null && playlist != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = false;
				if (isPlaylistPlaying) {
					isCurrent = playlist.isCurrentIndex(listIndex);
				}
				boolean stopped = false;
				if (isCurrent) {
					audioService.retryCount = 0;
					audioService.setPostLoad(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
					}
					stopped = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
					stopped = true;
				}
				if (stopped) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// From API level M the system write-settings permission must be granted first;
		// requestWriteSettingsPermission comes back through onActivityResult.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(1, listIndex);
				} else {
					requestWriteSettingsPermission(1, listIndex);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(2, listIndex);
				} else {
					requestWriteSettingsPermission(2, listIndex);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(3, listIndex);
				} else {
					requestWriteSettingsPermission(3, listIndex);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null) {
						String trackDescription = describeTrack(selectedItem);
						if (trackDescription.length() == 0) {
							trackDescription = getString(R.string.listening_to, AppInfo.getLabel(Audio552653.this, labelId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					// Each request's info dialog (2) is built and prepared afresh.
					removeDialog(2);
					showDialog(3);
				}
			}
			break;
		// Downloads the track and lets the cache start playback when it is done. It passes a
		// PendingIntent for the service's PLAY action carrying the row, playlist id, manager
		// prefix and title, plus a second PendingIntent that reloads the playlist file. Each
		// PendingIntent gets its own request code from RequestCodes.next().
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null && selectedItem.isCacheable()) {
					if (!selectedItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentChosenPlaylist = playlist;
						String trackTitle = selectedItem.title;
						Intent serviceIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", listIndex);
						serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
						if (currentChosenPlaylist != null) {
							serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_ID", currentChosenPlaylist.id);
						}
						serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_MANAGER_PREFIX", Audio552653_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio552653_PlaylistManager.createLoadIntent(this, "Audio552653_playlist.json");
						serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingIntent != null) {
							// Without the bound cache service, the same request goes out as a
							// DOWNLOAD intent with autoplay on.
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.url, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.FROM_URI", selectedItem.url);
								downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// A plain download with autoplay off, only for cacheable items that are not live streams.
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.url);
					} else {
						Intent downloadIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.FROM_URI", selectedItem.url);
						downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; otherwise nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.url);
				}
			}
			break;
		// Deleting falls back to a DELETE intent when the cache service is not bound.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(listIndex);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(selectedItem.url);
					} else {
						Intent deleteIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.FROM_URI", selectedItem.url);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its checks stopped it from acting.
		return true;
	}

	/**
	 * pendingPermissionRequest receives the action code (1 ringtone, 2 notification, 3 alarm) and
	 * pendingPermissionTrackIndex receives the list index. onRequestPermissionsResult and
	 * onActivityResult read them back in that same order, so all three places must change together.
	 */
	private void checkPermissionAndSetRingtone(final int pendingAction, final int listIndex) {
		pendingPermissionRequest = pendingAction;
		pendingPermissionTrackIndex = listIndex;

		int permissionRequestStringId = R.string.file_save_permission_request;

		// Without storage write permission the action waits: a rationale dialog comes first when
		// the system suggests one, and otherwise a direct request uses the action code as its
		// request code.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(permissionRequestStringId),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Any answer other than positive drops the pending request.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio552653.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrackIndex = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrackIndex = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingAction);
				return;
			}
		}

		// With the permission held, the action runs now. For example, action 2 on row 5 sets row 5
		// as the notification sound. The pending fields are then cleared.
		switch (pendingAction) {
		case 1:
			setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrackIndex = -1;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults) {
		// requestCode is the action code given to requestPermissions, and the list index comes
		// from pendingPermissionTrackIndex. A denied or empty result does nothing except clear the
		// pending fields.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrackIndex = -1;
	}

	/**
	 * Stores the pending action, then on OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult checks for.
	 */
	private void requestWriteSettingsPermission(final int pendingAction, final int listIndex) {
		pendingPermissionRequest = pendingAction;
		pendingPermissionTrackIndex = listIndex;

		int permissionRequestStringId = R.string.write_settings_permission_request;

		showConfirmDialog(getString(permissionRequestStringId),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.ZaldaVel.insurance.Pearl99dev"));
					startActivityForResult(writeSettingsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionTrackIndex = -1;
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Settings.System.canWrite exists only from API level M; earlier levels report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Called from a metadata callback. It clears the pending fetch and moves the dialog work onto
	 * the UI thread, where the progress dialog (3) is dismissed and removed and the info dialog
	 * (2) opens with the new strings.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					progressDialog.dismiss();
					removeDialog(3);
					// A null result, or the shared empty metadata, shows only the row title and
					// description.
					if (info != null && info != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");

						// A stream title goes after a blank line: row title A and stream title B
						// give A, two line separators, then B.
						if (info.getTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The status reads online for any non-zero status, followed by lines for
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Returns true if url is non-null and differs from the last bad metadata response.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * New track info starts from empty strings, at the top of the dialog.
	 */
	void clearTrackInfoStrings() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * The strings are the fetch's result: the fetch is over, so onSaveInstanceState keeps the
	 * strings for a recreated activity instead of the item to fetch again.
	 */
	void saveTrackInfoStrings() {
		metadataTask = null;
		trackInfoItem = null;
	}

	/**
	 * The info dialog's texts, once it exists, follow the strings.
	 */
	void updateTrackInfoOnScreen() {
		if (trackInfoView == null) {
			return;
		}
		// The two arrays are matched by index, so a new field must go into both at the same
		// position.
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		for (int i = 0; i < ids.length; i++) {
			TextView text = (TextView) trackInfoView.findViewById(ids[i]);
			if (text != null) {
				text.setText(texts[i]);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach it; both OK and cancel clear showingTrackInfo.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			return builder.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		// Dialog 3 is the fetch spinner; cancelling it during a fetch cancels the task and removes
		// the dialog so the next request builds a new one.
		case 3:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a running fetch, cancelling only closes the spinner.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section shows its heading, divider and text only when its string is
		// non-empty; an empty title shows a placeholder instead.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the view is laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						trackInfoItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {

							@Override
							public void onTrackInfo(final TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

						};
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						metadataTask = streamTask;
						streamTask.execute(item.url);
					} else {
						handler.post(new Audio552653_TrackInfoWithoutMetadata(this, item));
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Callback listener = new Audio552653_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask metadataRetriever = new AssetMetadataTask(listener);
						metadataTask = metadataRetriever;
						try {
							String path = item.url;
							String folder = playlist.folder;
							// A folder is put in front of the url; for example, folder "music" and
							// url "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							metadataRetriever.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio552653_TrackInfoUnavailable(this));
							}
						}
					} else {
						FileMetadataTask fileInfoTask = new FileMetadataTask(listener);
						metadataTask = fileInfoTask;
						fileInfoTask.execute(item.url);
					}
				}
			} else {
				// With no item to fetch, the unavailable runnable is posted.
				if (handler != null) {
					handler.post(new Audio552653_TrackInfoUnavailable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and an action is still
		// pending, it goes on to the storage-permission step; otherwise the pending action is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrackIndex != -1) {
					checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without a TelephonyManager the device is treated as having telephony; otherwise any phone
	 * type except NONE counts.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)Audio552653.this.getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}

		int phoneType = tm.getPhoneType();
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		return false;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
	 * for the ringtone type only, telephony, with a toast on the first failure. Otherwise
	 * SetRingtoneService receives the item, the folder and the type.
	 */
	private void setRingtone(int listIndex, int type) {
		String state = Environment.getExternalStorageState();
		boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state);
		if (!storageMounted) {
			// type must be one of the three RingtoneManager types, because getRingtoneTypeLabel
			// throws for any other.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(listIndex)) {
				selectedItem = playlist.getItem(listIndex);
			}
			if (selectedItem != null) {
				if (!selectedItem.type.isLiveStream()) {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.AUDIO_ITEM", selectedItem);
					serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int type) {
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts left out, adds the url when it is
	 * shareable and wraps the whole in the listening_to string. For example, title T, no artist,
	 * album A and year Y give "T (A, Y)". Without a title the url alone is used, and without both
	 * the string gets an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}

				trackDescription = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackDescription = item.url;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();

		// Play hands the whole playlist to the service and plays its current index, or row 0
		// without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				if (playlist != null) {
					audioService.setPlaylist(playlist);
				}
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio552653.this, audioService.getClass());
				intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio552653.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getRewindAction(), null, Audio552653.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getSkipAction(), null, Audio552653.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.Trigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {

			// The toggle reads the stored mode, not the playlist's own field.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {

			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}

		}
	}

	/**
	 * Expands the refresh item's action view; before the menu exists the request is kept as
	 * pending and onCreateOptionsMenu carries it out.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimationPending = false;
		} else {
			refreshAnimationPending = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a finished refresh is not started again
	 * when the menu is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service is
	 * missing or plays another playlist, the controls go back to idle and the title shows the
	 * no-track text.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is unknown or shows the no-track text, so
					// a title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// The one-second poll is started again only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener on each call: a drag seeks only while this playlist is playing,
				// but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the JSON file with the given maximum age; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.action.LOAD", null, this, Audio552653_PlaylistManager.class);
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME", "Audio552653_playlist.json");
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.Audio552653.PlaylistManager.action.SAVE", null, this, Audio552653_PlaylistManager.class);
		serviceIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME", "Audio552653_playlist.json");
		// The playlist goes into the manager's static slot before the SAVE intent, which carries
		// only the file name.
		Audio552653_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible, and pause only while the service plays this
		// screen's playlist.
		boolean showPauseButton = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			// SHUFFLE keeps the current drawable and only gives it the active colour; every other
			// mode resets the shuffle icon in the inactive colour.
			switch(playlistMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
			// the active colour; OFF and any other mode use the plain icon in the inactive colour.
			switch(repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {
		// A null or empty message shows nothing.
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so later checks see the
		// intended title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopTimeBlink() {
		// Does nothing until currentTimeView has been looked up by setCurrentTimeText; once it
		// has, the time is left visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true if the cache service holds an existing file for the given cache file name.
	 */
	private boolean isFileCached(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

}
