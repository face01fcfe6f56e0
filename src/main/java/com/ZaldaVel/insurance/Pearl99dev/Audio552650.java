/*
 * Runs a playlist screen that lists audio tracks, plays them through a bound AudioService and
 * keeps each row's download state in step with a bound AudioCacheService. onCreate() builds the
 * Playlist in one of two ways: straight from resource arrays, or by asking
 * Audio552650_PlaylistManager to load or expand it, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver. onStart() binds both services and registers the receivers, and onStop()
 * releases them again, so the two methods must stay paired. Once the player connects, the activity
 * and the service settle on one Playlist object, and the service's state, position and title
 * broadcasts drive the seek bar, buttons and title. Long-press choices open track info dialogs
 * filled by background tasks, queue cache downloads, or set a track as a ringtone, notification or
 * alarm sound after a chain of permission steps kept in fields.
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
 * Implements the music bar's click listener and both AudioListAdapter callbacks, so the adapter
 * reports row taps and long-press menu requests by row position straight to this activity.
 */
public class Audio552650 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    /**
     * The CONTEXT_MENU_* values are menu group ids, and the item id of each long-press entry
     * carries the track position instead. The three set-as values 1, 2 and 3 double as permission
     * request codes, so onRequestPermissionsResult() can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_STOP_TRACK_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_CACHED_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED_TRACK_AUDIO = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK = 19;
    /**
     * Ids of the two managed dialogs. Showing the progress dialog starts an info fetch in
     * onPrepareDialog(), and the info dialog shows that fetch's result.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. Its answer comes back in
     * onActivityResult(), not in onRequestPermissionsResult(), and it cannot clash with the group
     * codes 1 to 3 used there.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean sharedFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarBackgroundColor;
    /**
     * Stays -1 until onCreate() fills it from AppInfo. The label it points to is shared when no
     * track text is available.
     */
    int labelId = -1;
    /**
     * The last text given to setTrackTitleText(). It is saved in the instance state, and it is
     * compared with the no_track string to decide whether a newer title may replace it.
     */
    private String statusText;
    /**
     * Holds the long-press group (1 to 3) while a permission step is in progress, or -1 otherwise.
     * Every cancel, denial and result path sets it back to -1 together with
     * pendingPermissionTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * -1 means none.
     */
    private int pendingPermissionTrackIndex = -1;
    private PodcastMode podcastMode = PodcastMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * applyToolbarColors() replaces both colors before the icons are tinted. The inactive color is
     * the muted one that the shuffle and repeat indicators use while their mode is off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected(). bindRequested marks a bindService()
     * call that has not connected yet, so onStart() does not bind a second time while the first
     * bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound = false;
    /**
     * These switches decide which long-press entries are offered, and each set-as case checks its
     * switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private View trackInfoView;
    /**
     * The trackInfo* values feed the info dialog in onPrepareDialog() and survive recreation
     * through the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables that task callbacks post
     * here run on the thread that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info is being fetched, or null. It is set before the progress dialog is
     * shown, read by onPrepareDialog(), and saved so that a recreated activity can start the fetch
     * again.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /** The progress dialog, closed where it is removed: not every host closes it in removeDialog(). */
    ProgressDialog progressDialog;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu() then starts the spinner and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for an expandable playlist and
     * is restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * A URL remembered as having answered with an HTML page, for which onPrepareDialog() skips the
     * metadata request. The field is volatile, so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first moment at which both a playlist and a connected service exist plays
     * track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    /**
     * The AutoPlayTrack index from the launch intent, or -1. Whichever of onServiceConnected() and
     * refreshPlaylistView() first has both a playlist and a service uses it, then sets it back to
     * -1 so it plays once.
     */
    private int autoPlayTrackIndex = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    boolean showingTrackInfo;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private StatusCallbacks statusCallbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask syncTask;
    /**
     * Runs when AudioService binds. It takes the service from the binder, brings the controls up
     * to date and settles which Playlist object both sides use from then on.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // refreshPlaybackUi() reads audioService, so it has to run after the field is set
            // above.
            refreshPlaybackUi();
            // A paused session of this playlist restarts the blinking clock here, as the Paused
            // broadcast would, because no broadcast arrives for a state that already held before
            // binding.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist. The retry count and
                // post-load flag are reset for the new list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPostLoad(false);
                } else {
                    // When the service already plays the same playlist, the activity switches to
                    // the service's instance, so the current index and player state live in a
                    // single object, and the adapter is pointed at it too. A different playlist in
                    // the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPostLoad(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Unlike refreshPlaylistView(), this path plays without first checking whether the
                // service is busy. Both paths clear the request, so only the first one to run
                // plays it.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes now that the service is connected.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService keeps its last reference, so code that tests
            // audioService for null still finds it set.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds. It calls switchTo() with the shared cache file name and
     * mergeAndDelete() with this screen's own file name, then starts a CacheSyncTask that brings
     * each row's cache record up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552650_cache.dat");
            // The sync task reads audioCacheService, so it can only start after the bind. onStop()
            // cancels it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio552650.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            statusCallbacks = null;
        }
    };

    /**
     * Each tick flips the current-time text between shown and hidden, and blinkVisible holds the
     * state to apply on the next tick. stopTimeBlink() stops the blinking and leaves the text
     * visible.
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
     * Polls the playback position once a second and reschedules itself only while the service
     * reports playing, so it stops on its own once playback ends; refreshPlaybackUi() starts it
     * again. With a bar of max 180000 and a position of 90000 ms, the thumb sits at the halfway
     * point.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar is given -1, which the seek
                    // bar clamps to its minimum, and the clock shows 0:00.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552650_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen in a fixed order: music bar, buttons, list, saved state, then the
     * playlist. The playlist step can refresh the list view, so the RecyclerView and its layout
     * manager must be in place before it runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart() registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552650_activity_title);
        // Initialize views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The play, pause and other bar buttons come from the music_controls layout, so the stub
        // must be inflated before the findViewById() calls below. With View.NO_ID, the inflated
        // root keeps the id from its own layout instead of getting a new one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE); // Safety.
            }
        }
        // playButton and pauseButton are cached in fields. setPlayingState() looks them up again
        // if they are still null.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several other methods, so the
        // audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelId == -1) {
            labelId = AppInfo.getLabelId(this);
        }
        Intent intent = getIntent();
        boolean pendingInfo = false;
        // A saved state means the activity is being recreated. The info dialog strings, the status
        // text and the refresh flags come back from the bundle, and a restored pendingInfoItem
        // marks an info fetch that was cut off.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                pendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitleText() also puts the same text back into
            // statusText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only the track index is taken from the launch intent, and only on a fresh start: a
        // recreated screen must not play it again. The notification flag is read but not kept.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every create, so only autoPlayTrackIndex can request
        // playback from the launch.
        autoPlayPending = false;
        // If the playlist manager is already loading or expanding, no second request is sent, and
        // its broadcast will deliver the playlist. Otherwise an expandable playlist is loaded from
        // its saved file, and any other playlist is built here from the resource arrays.
        if (!Audio552650_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552650_track_types, R.array.Audio552650_track_files);
            long maxAgeMilliSecs;
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The value goes to the manager as
                // MAX_AGE_MILLISECS, and a restored info dialog or pending fetch lowers it to 0.
                maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || pendingInfo) {
                    maxAgeMilliSecs = 0; // force a reload
                }
                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                // expandPlaylist() uses the same id string, so a playlist built here and one
                // expanded by the manager carry the same id.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio552650/playlist_995211_798291_552650";
                builder = builder.addTracks(this,
                        R.array.Audio552650_track_files,
                        R.array.Audio552650_track_titles,
                        R.array.Audio552650_track_descriptions,
                        R.array.Audio552650_track_types);
                builder.advance = Playlist.Advance.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // When recreated during a load, the restored flags are kept. Only a fresh start works
            // out whether the list is expandable and therefore needs the refresh action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552650_track_types, R.array.Audio552650_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expanding shows the spinner; a plain load runs without one.
            if (Audio552650_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save the current display rotation.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors() for the theme's colors. onToolbarSwatchReady() may repaint
        // later with the toolbar swatch.
        applyToolbarColors(-1);
    }

    /**
     * Picks the bright color for the buttons, title and times, and a muted color for the shuffle
     * and repeat indicators. A color of -1 means the toolbar theme's text color is used; since -1
     * is also opaque white as an int, white cannot be passed as an explicit color. If the theme
     * attribute resolves to 0, activeIconColor keeps its earlier value and the indicators get that
     * same color without muting.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeAttr));
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveIconColor = ThemeUtils.getMutedColor(ThemeUtils.resolveTheme(this, themeAttr),
                    activeIconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start out with the muted color. updateShuffleIndicator() and
        // updateRepeatIndicator() switch them to the bright one when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * Paints the music bar with the swatch background unless that background is -1, then passes
     * the title color on, where -1 again means the theme's colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Builds "audio_event" from the lowercased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the three local receivers, and onStop()
     * releases each of them, so changes here must be mirrored there. LocalBroadcastManager
     * delivers on the main thread, so the receivers may update views directly. refreshPlaybackUi()
     * at the end shows the idle state while no service reference is held yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPodcastMode(this);
        // bindRequested stops a second bind while the first one is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ZaldaVel.insurance.Pearl99dev.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, and onStop() unbinds it every
        // time, which keeps the bind count balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when their field is null. onStop() unregisters them and sets
        // the fields back to null, so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ZaldaVel.insurance.Pearl99dev.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(
                    "com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * After the stopped state, an expandable playlist is refreshed according to the status the
     * manager recorded. An expanded list is expanded again, a saved one is reloaded with the
     * one-day age limit, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus expandState = Audio552650_PlaylistManager.getStatus(this);
            if (expandState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandState == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMilliSecs);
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

    /**
     * Each time the screen leaves the foreground, the list scroll position and the playlist's
     * player state and index are written to preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task before clearing the cache service that task reads, unbinds both
     * services, unregisters the receivers and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio552650_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel(true) asks the loop to stop at its next isCancelled() check; it does not wait for
        // the background thread to finish.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        unbindService(cacheConnection);
        audioCacheBound = false;
        audioCacheService = null;
        // A bind still pending, or one whose service died, is released too, and bindRequested is
        // cleared, so the next onStart() binds again.
        if (serviceBound || bindRequested) {
            // After this, bindRequested is false again, and onStart() binds anew.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Clearing the cached views makes setTrackTitleText() and refreshPlaybackUi() look them up
        // again after a restart. A null title view also lets refreshPlaybackUi() put the service's
        // title back.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch, then drops the pending item and the service reference before
        // the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance. The next onPause() clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate() reads back, so each key string must match there exactly.
        super.onSaveInstanceState(outState);
        // No key is written when nothing is pending, so onCreate() reads null and does not treat
        // the restore as a cut-off fetch.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is left out, and onCreate() reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Asks Audio552650_PlaylistManager to build the playlist from the four resource arrays and,
     * through SAVE_AFTER_EXPANDING, to save it to Audio552650_playlist.json afterwards. A playlist
     * holding only the id, modes and owner is set as the manager's current playlist before the
     * service starts. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * and both of those hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552650_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Make sure the playlist ID is set.
        builder.id = "Audio552650/playlist_995211_798291_552650";
        builder.advance = Playlist.Advance.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio552650_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552650_track_files);
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552650_track_titles);
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552650_track_descriptions);
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552650_track_types);
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",
                "Audio552650_playlist.json");
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and reusing it
     * afterwards, then scrolls to the row that savePlaybackState() stored. With a service
     * connected, it also honours a pending auto-play, but only when the service is stopped, or
     * paused on another playlist, so a track already playing is not cut off. The request is
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio552650));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences() opens the preferences file private to this activity, the same file
        // savePlaybackState() writes "listIndex" to.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // A live stream is first checked to answer with audio rather than an HTML page;
        // onPlayTrack() then plays it.
        AudioItem tappedItem = playlist != null ? playlist.getItem(position) : null;
        if (tappedItem != null && tappedItem.type.isLiveStream()) {
            // Playback waits for the resolver. The listener is given this activity and the item,
            // and onPlayTrack() looks the index up again when it is called.
            new TrackResolver(new Audio552650_TrackResolverListener(this, tappedItem)).execute(tappedItem.url);
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to position. When a service reference is held, it gives the service the
     * playlist and sends a play intent with that index. The item is read through the adapter, so
     * nothing plays before refreshPlaylistView() has set an adapter, or for a position the adapter
     * cannot resolve. Without a service reference, only the playlist index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPostLoad(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", position);
            startService(startIntent);
            trackTitleView = null; // refresh needed
            // A service reference can outlive its binding after onStop(). Binding again with the
            // same intent reconnects, so the controls follow playback again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat choices are kept in this named file rather than in the activity's own
     * preferences, so anything opening the same file name reads the same modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.ZaldaVel.insurance.Pearl99dev.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode in a fixed sequence: service, local playlist, indicator, stored
     * preference, then the optional toast. getRepeatMode() reads the preference, so the stored
     * value is what later menus, taps and new playlists use.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, shuffling each one for
     * SHUFFLE. The service's list is shuffled only when hasSameOrder() reports that it differs
     * from the local order, so a service list that already has the local order keeps it. The
     * indicator, preference and toast follow, as in applyRepeatMode().
     */
    private void applyPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean orderDiffers = true;
                if (playlist != null) {
                    orderDiffers = !servicePlaylist.hasSameOrder(playlist);
                }
                if (orderDiffers) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored. Enum.valueOf() either
     * returns a constant or throws IllegalArgumentException for an unknown name, so the fallbacks
     * below run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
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
     * Same lookup as getRepeatMode(), with SEQUENTIAL as the default and the same fallback order.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's player state and current index. Nothing is written until the
     * layout manager exists, and without a playlist only the row is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem;
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item always shown in the toolbar when sharing is on, and keeps the refresh
     * item only for playlists that need it. refreshMenuItem has to be captured here for
     * showRefreshSpinner() to work, which is why a spinner requested earlier is started at this
     * point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superCreated = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, superCreated);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. A repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, including repeat choices made while there is no playlist, go on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll position and playback state are saved before the expand replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                handled = true;
                // If an item from the playlist is/was playing, share that item,
                // otherwise share the activity.
                shareText = "";
                // A prepared service supplies the text: its now-playing title, unless that is the
                // no_track text, followed by the item's URL when it is shareable. Otherwise the
                // playlist's current item is described by getShareText(), and when neither gives
                // text, the app label is shared. Example: now-playing "T" with a shareable URL U
                // gives the listening_to text for "T", a space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // Skip the "No track" placeholder title.
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.hasShareableUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += nowPlayingItem.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getShareText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getLabel(this, labelId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, as isSamePlaylist()
     * decides, whether it is playing, paused or stopped. False without a service or without a
     * playlist.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(servicePlaylist);
        }
        return playing;
    }

    /**
     * Builds the long-press menu for one row. Every entry's group is the action and its item id is
     * the row position, which onContextItemSelected() reads back. An invalid position produces an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        boolean validIndex = false;
        if (playlist != null) {
            validIndex = playlist.isValidIndex(position);
        }
        if (validIndex) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(CONTEXT_MENU_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with a phone radio, or when the
                // telephony service cannot be obtained.
                if (hasCellularService()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE,
                            position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, while the item id is the track position. INVALID_POSITION (-1)
     * and unknown groups go to the superclass, and every handled group returns true, even when its
     * checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_PLAY_TRACK: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Two request codes are taken from RequestCodes. The system treats
                                // PendingIntents that differ only in their extras as the same one,
                                // so distinct codes keep this play request and its load request
                                // from replacing other pending requests.
                                int requestCode = RequestCodes.next();
                                Playlist contextPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", menuItemIndex);
                                playIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
                                if (contextPlaylist != null) {
                                    playIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_ID", contextPlaylist.id);
                                }
                                playIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_MANAGER_PREFIX", Audio552650_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TITLE", title);
                                }
                                // The play intent carries a second PendingIntent that starts the
                                // manager's load of Audio552650_playlist.json, built by
                                // createLoadIntent().
                                Intent loadIntent = Audio552650_PlaylistManager.createLoadIntent(this,
                                        "Audio552650_playlist.json");
                                playIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service gets the download call directly.
                                    // Otherwise the same request goes out as a DOWNLOAD intent
                                    // with autoplay on and the play PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.url,
                                                false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ZaldaVel.insurance.Pearl99dev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.FROM_URI", selectedItem.url);
                                        downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay. Live streams and items that are not cacheable
            // are skipped, using the same checks as the play-after-download case.
            case CONTEXT_MENU_DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Queue this track for download.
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
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_TRACK_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_CACHED_TRACK: {
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PLAY_CACHED_TRACK_AUDIO: {
                // Play with the app's AudioService.
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is the service's current item in this
            // playlist; any other row is ignored.
            case CONTEXT_MENU_PAUSE_PLAYBACK: {
                if (audioService != null) {
                    boolean currentItem;
                    currentItem = playlist != null &&
                            audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex);
                    if (currentItem) {
                        audioService.retryCount = 0;
                        audioService.setPostLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_PLAYBACK: {
                if (audioService != null) {
                    boolean currentItem = false;
                    currentItem = playlist != null &&
                            audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex);
                    if (currentItem) {
                        audioService.retryCount = 0;
                        audioService.setPostLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // For the current item, the service seeks to 0 and the stored progress for its URL is
            // reset. For any other row, only the stored progress is reset, which needs the cache
            // service. The list redraws when either of these happened.
            case CONTEXT_MENU_RESET_PLAYBACK: {
                if (audioService != null && playlist != null) {
                    boolean currentItem = false;
                    currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex);
                    if (currentItem) {
                        audioService.retryCount = 0;
                        audioService.setPostLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
                        }
                        currentItem = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
                            currentItem = true;
                        }
                    }
                    if (currentItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_TRACK: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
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
            }
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // pendingInfoItem must be set before showDialog(), because
                        // onPrepareDialog(DIALOG_ID_PROGRESS) reads it to choose and start the
                        // fetch. Without it, the unavailable message is posted instead.
                        pendingInfoItem = selectedItem;
                        // Each request's info dialog is built and prepared afresh.
                        removeDialog(DIALOG_ID_TRACK_INFO);
                        showDialog(DIALOG_ID_PROGRESS);
                    }
                }
                break;
            }
            // All three set-as actions follow one chain. Without write-settings access (API 23 and
            // up), the settings screen is offered first and onActivityResult() continues from
            // there. With it, requestStoragePermission() checks storage access and finally calls
            // setItemAs().
            case CONTEXT_MENU_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    boolean writePermissionGranted = canWriteSettings();
                    // Ensure we have write permission before setting ringtone.
                    if (writePermissionGranted) {
                        requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, menuItemIndex);
                    } else {
                        // We need to request permission to set the system setting.
                        requestSettingsPermission(CONTEXT_MENU_SET_RINGTONE, menuItemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    boolean writePermissionGranted = canWriteSettings();
                    // Ensure we have write permission before setting notification.
                    if (writePermissionGranted) {
                        requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND,
                                menuItemIndex);
                    } else {
                        // We need to request permission to set the system setting.
                        requestSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    boolean writePermissionGranted = canWriteSettings();
                    // Ensure we have write permission before setting alarm.
                    if (writePermissionGranted) {
                        requestStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, menuItemIndex);
                    } else {
                        // We need to request permission to set the system setting.
                        requestSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, menuItemIndex);
                    }
                }
                break;
            }
            // Shares the long-pressed row rather than the playing track. A missing item or a
            // missing playlist shows an error toast instead.
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(menuItemIndex);
                        if (currentItem != null) {
                            String shareText = getShareText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, labelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * contextGroup doubles as the permission request code, and trackIndex is the track
     * position. Both are kept in fields so the dialog callbacks and onRequestPermissionsResult()
     * can finish the job.
     */
    private void requestStoragePermission(int contextGroup, int trackIndex) {
        pendingPermissionRequest = contextGroup;
        pendingPermissionTrackIndex = trackIndex;
        // Three outcomes are possible. If the permission is already granted, setItemAs() runs at
        // once and the pending fields are reset. If an explanation is due, a dialog opens whose OK
        // button makes the request. Otherwise the system prompt opens straight away. The last two
        // finish in onRequestPermissionsResult().
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested when the user accepts it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset.
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field, which still holds contextGroup while the
                                // explanation dialog is open.
                                ActivityCompat.requestPermissions(Audio552650.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Reset.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                showPermissionRationale(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                // The request code is the context menu group, which is returned in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextGroup);
            }
        } else {
            // Permission has already been granted
            switch (contextGroup) {
                // Maps the menu group to its RingtoneManager type: 1 is ringtone, 2 is
                // notification, 3 is alarm.
                case CONTEXT_MENU_SET_RINGTONE: {
                    setItemAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                    setItemAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_SET_ALARM_SOUND: {
                    setItemAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Reset.
            pendingPermissionRequest = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Cancelling
     * the dialog calls cancelListener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group passed to requestPermissions(), so 1 to 3 map to
        // sound types as above, and the track comes from pendingPermissionTrackIndex. A denial
        // does nothing beyond the reset below, which runs for every code.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset.
        pendingPermissionRequest = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Stores the request, then explains why the write-settings screen is needed. OK opens that
     * screen for this package and the flow resumes in onActivityResult(); cancel clears the
     * pending fields.
     */
    private void requestSettingsPermission(int contextGroup, int trackIndex) {
        pendingPermissionRequest = contextGroup;
        pendingPermissionTrackIndex = trackIndex;
        // Show the rationale; resume when the activity receives a callback
        // from settings.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset.
                pendingPermissionRequest = -1;
                pendingPermissionTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZaldaVel.insurance.Pearl99dev"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        // Resumed in onActivityResult().
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Reset.
                        pendingPermissionRequest = -1;
                        pendingPermissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        showPermissionRationale(message, clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWriteSetting = true;
        // Before API 23 (M) there is no runtime check for this setting, so the answer is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSetting = Settings.System.canWrite(this);
        }
        return canWriteSetting;
    }

    /**
     * Finishes a live-stream info fetch. The request is marked as done at once, then the dialog
     * work is posted to the handler, so it runs on the thread the handler was created on.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // progressDialog is dismissed directly as well as removed, as its field
                    // comment describes.
                    progressDialog.dismiss();
                    removeDialog(DIALOG_ID_PROGRESS);
                    String title;
                    String shoutcast;
                    // TrackMetadata.empty() is compared by reference, so only that exact object
                    // counts as having no data. With metadata, a non-empty stream title goes below
                    // the item title after a blank line: "Item" and "Song" give "Item", an empty
                    // line, then "Song".
                    if (info != null && info != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            title = item.title + newline
                                    + newline
                                    + info.getTitle();
                        } else {
                            title = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts, peak, maximum and bitrate follow, one per line.
                        shoutcast = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline
                        );
                        shoutcast += newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year stay empty for streams, so onPrepareDialog() hides
                    // those sections.
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(), because onPrepareDialog()
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than lastBadHtml. False for null, and for the URL last seen
     * returning HTML.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Plays the tapped live stream once TrackResolver found that its URL answers with audio.
     */
    void onPlayTrack(AudioItem item, ResolvedTrack resolvedTrack) {
        // The item is looked up again, because the playlist field may have been replaced while the
        // resolver ran. If the item is no longer in it, nothing plays.
        int position = playlist != null ? playlist.indexOf(item) : -1;
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Empties the info dialog's strings and puts its scroll position back to the top, so nothing
     * of an earlier track is left when the new one is filled in.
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
     * The strings are now the answer to the info request, so the request is over: the instance
     * state keeps these strings instead of an item to fetch again.
     */
    void saveTrackInfoStrings() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Shows the current title and scroll position in an info dialog view that already exists.
     */
    void updateTrackInfoOnScreen() {
        // Does nothing before onCreateDialog() has inflated the view.
        if (trackInfoView != null) {
            TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title_text != null) {
                title_text.setText(trackInfoTitle);
            }
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * Creates the two managed dialogs. The activity calls this once per id until removeDialog(),
     * and calls onPrepareDialog() on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog(),
                // onSaveInstanceState() and updateTrackInfoOnScreen() can reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // OK and cancel both only clear showingTrackInfo, so later saved state no longer
                // reports the dialog as showing.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case DIALOG_ID_PROGRESS: {
                // Indeterminate, because the fetch reports no progress, only its final result.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it and forgets the item, so nothing
                        // is left to restart on recreation. With no task running, the dialog
                        // simply closes.
                        if (infoTask != null) {
                            // Cancel does not trigger onPostExecute.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs on every show of a managed dialog. For the info dialog, it copies the trackInfo*
     * strings into the view and hides each section whose text is null or empty. For the progress
     * dialog, it starts the fetch that will later replace it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_text != null) {
                    // An empty title falls back to the track_has_no_title text rather than hiding
                    // the title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title_text.setText(trackInfoTitle);
                    } else {
                        title_text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section is a heading, a divider line and a text view that are
                // shown or hidden together. A view missing from the layout is tolerated.
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // Scroll to the restored position.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Wait until the ScrollView is laid out before scrolling.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_PROGRESS) {
            // Three paths lead from here. A live stream gets stream metadata over the network
            // unless its URL last answered with HTML. A bundled asset or another file has its tags
            // read by a task. With no pending item, the unavailable message is posted instead.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get the metadata.
                    // A URL that previously returned an HTML page skips the network request.
                    if (!isNewBadHtml(item.url)) {
                        // A previous attempt for this URL returned an HTML page,
                        // so show the track info without metadata.
                        handler.post(new Audio552650_TrackInfoWithoutMetadata(this, item));
                        return;
                    }
                    pendingInfoItem = item;
                    TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {

                        @Override
                        public final void onTrackInfo(TrackMetadata info) {
                            showTrackInfo(item, info);
                        }
                    };
                    StreamMetadataTask metaDataTask = new StreamMetadataTask(streamCallback);
                    infoTask = metaDataTask;
                    // The StreamMetadataTask callback goes to showTrackInfo(). infoTask holds the
                    // task, so cancelling the progress dialog or onDestroy() can stop it.
                    metaDataTask.execute(new String[] { item.url });
                } else {
                    // Not a live stream, so read the track's own tags.
                    pendingInfoItem = item;
                    // Tag results for assets and for files both go to
                    // Audio552650_TrackInfoCallback, together with this activity and the item.
                    TrackInfoTask.Callback tagCallback = new Audio552650_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(tagCallback);
                        infoTask = assetInfoTask;
                        try {
                            // Example: a folder of "audio" and a url of "a.mp3" open
                            // "audio/a.mp3", while a null or empty folder opens "a.mp3".
                            String url = item.url;
                            String folder = playlist.folder;
                            // The AssetManager class expects paths relative to assets/.
                            String fullPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + url : url;
                            // openFd() throws IOException for a missing asset, and for one stored
                            // compressed in the package. The catch below then shows the info
                            // without metadata.
                            assetInfoTask.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            // Posted, so the progress dialog's show finishes before
                            // Audio552650_TrackInfoWithoutMetadata removes it.
                            if (handler != null) {
                                handler.post(new Audio552650_TrackInfoWithoutMetadata(this, item));
                            }
                        }
                    } else {
                        // Items that are not assets pass their url string to FileMetadataTask.
                        FileMetadataTask fileInfoTask = new FileMetadataTask(tagCallback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{
                                item.url
                        });
                    }
                }
            } else {
                // With no pending item, such as a progress dialog shown again after its item was
                // cleared, the unavailable message is posted.
                if (handler != null) {
                    handler.post(new Audio552650_TrackInfoUnavailable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the write-settings screen is handled here. canWriteSettings() is checked again
        // instead of relying on the result code.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST: {
                if (canWriteSettings()) {
                    // Resume processing the request for permission to write
                    // to external storage.
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest,
                                pendingPermissionTrackIndex);
                    }
                } else {
                    // Reset.
                    pendingPermissionRequest = -1;
                    pendingPermissionTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE. A missing TelephonyManager also counts as
     * having service.
     */
    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, valid index with an
     * item, not a live stream, and for ringtones a phone radio. The first failing check shows its
     * toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setItemAs(int playlistIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                boolean validIndex = false;
                validIndex = playlist.isValidIndex(playlistIndex);
                AudioItem currentItem = null;
                if (validIndex) {
                    currentItem = playlist.getItem(playlistIndex);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.AUDIO_ITEM", currentItem);
                            setRingtone.putExtra("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setItemAs() uses; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
            }
        }
        return typeLabel;
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, appends the URL when
     * hasShareableUrl() allows it, and wraps the result in the listening_to string. Example: title
     * "T", artist "A", no album and year "Y" give "T (A, Y)"; with none of the three parts it is
     * just "T". An item with no title shares its URL alone, and a null item wraps empty text.
     */
    private String getShareText(final AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    shareText = item.url;
                }
            } else {
                String description = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String separator = ", ";
                    description = item.title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += separator + album;
                        }
                        if (hasYear) {
                            description += separator + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += separator + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = item.title;
                }
                shareText = description;
                if (item.hasShareableUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.url;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Dispatches the music bar buttons by view id. Prev and next go through the service only while
     * it holds this playlist. Otherwise they just move the playlist's index and redraw the list,
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.retryCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    startIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
                // Show a toast with the new mode.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, toastMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // Show a toast with the new mode.
                String toastMessage;
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        toastMessage = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        toastMessage = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        toastMessage = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is stored and onCreateOptionsMenu() replays it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Started from onCreateOptionsMenu() once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any stored request, so a menu created later does not start a spinner for a
     * refresh that has already finished.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The controls are
     * live only while the service holds this playlist; otherwise everything shows the idle state
     * with 0:00 and the no_track title. The seek bar is looked up on each call, because onStop()
     * clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track length in milliseconds, so its progress values
                    // are positions in milliseconds too.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, or
                    // when the shown text is null or no_track. An error message or other text set
                    // earlier therefore stays in place.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int ms = audioService.getCurrentPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalMilliSecs = audioService.getDuration();
                    if (totalMilliSecs != -1) {
                        setTotalTimeText(TimeFormatter.format(totalMilliSecs));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second poller while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeking by hand is forwarded only while the service holds this playlist. The
                // time text follows the thumb either way, as long as a service reference exists.
                final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                setPlayingState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio552650_playlist.json with an age limit in milliseconds.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter leads to expandPlaylist().
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.LOAD", null, this, Audio552650_PlaylistManager.class);
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",
                "Audio552650_playlist.json");
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.SAVE", null, this, Audio552650_PlaylistManager.class);
        intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.FILENAME",
                "Audio552650_playlist.json");
        Audio552650_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayingState(boolean playing) {
        // Shows exactly one of play and pause. Pause shows only when playing is requested and the
        // service also holds this playlist.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the bright color. SEQUENTIAL and any other mode reset the
     * shuffle drawable and use the muted color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon muted, ONE_TRACK shows the repeat-one icon in the bright color,
     * and ALL_TRACKS shows the plain repeat icon in the bright color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is kept and reused, so quick taps update the text already shown instead of
     * queueing one toast per tap.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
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

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so the saved state and later
        // comparisons always see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Only when the time view exists is the blinker stopped and the text made visible again.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False without a bound cache service or a file name. Otherwise it asks the service for the
     * file's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Carries the service's current track over to the new playlist and hands
    // the playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped without a service or a new playlist. When the service's list does not match, but
        // isSamePlaylist() says it is the same playlist, the service's current track is located in
        // the new list: first by index, then by item, then by URL.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service is left as it is, and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new list holds the item the service
                    // reports as current at that index.
                    int restorePosition = servicePlaylist.getCurrentIndex();
                    // Example: a service index of 4, where the new list's item 4 equals the
                    // service's current item, keeps 4. If the tracks moved and that item is now at
                    // 2, indexOf() gives 2; if only its URL matches, indexOfUrl() finds it. If
                    // nothing is found, -1 fails isValidIndex() and the new list keeps its own
                    // index.
                    if (restorePosition == -1 ||
                            !AudioItem.areEqual(newPlaylist.getItem(restorePosition),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceCurrentTrack = audioService.getCurrentItem();
                        if (serviceCurrentTrack != null) {
                            restorePosition = newPlaylist.indexOf(serviceCurrentTrack);
                            if (restorePosition == -1) {
                                restorePosition = newPlaylist.indexOfUrl(serviceCurrentTrack.url);
                            }
                        } else {
                            restorePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(restorePosition)) {
                        newPlaylist.setCurrentIndex(restorePosition);
                    }
                }
                // Reached for a matching list too, so the new list always takes the service's
                // player state before it replaces the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread and reconciles each row's cache record with the files on disk, the
     * network rules and the player's state. onPostExecute() redraws the list if any record
     * changed. The task reads activity fields directly, and onStop() cancels it before those
     * fields are cleared.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio552650 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean itemChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // NetworkChecker is asked once per run whether caching and downloading are
                // allowed, and every row uses these two answers.
                boolean mayCache = NetworkChecker.canCache();
                boolean mayDownload = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no row of this one counts as
                    // current, and rows are compared against AudioItem.empty() instead.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, max = activity.playlist.size(); i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Sync the icons with the cache item.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);
                            if (cachedItem.downloaded) {
                                if (!(mayCache && activity.cachedFileExists(cachedItem.fileName))) {
                                    activity.audioCacheService.setAutoplay(url, false);
                                    itemChanged = true;
                                }
                            } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (mayCache && activity.cachedFileExists(cachedItem.fileName)) {
                                    activity.audioCacheService.setAutoplay(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheStatus.NONE);
                                }
                                itemChanged = true;
                            }
                            CacheItem.CacheStatus status = cachedItem.status;
                            // QUEUED downloads resume when downloading is allowed. A PLAYING or
                            // STREAMING mark left on a row the player is not on is turned into
                            // STOPPED.
                            if (mayDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!playlistIsCurrent || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                itemChanged = true;
                            }
                        }
                        // The current row's mark follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other player state leaves the mark as
                        // it is.
                        if (playlistIsCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheStatus.PLAYING);
                                }
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheStatus.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Make sure all downloaded items in the cache exist.
                    for (int i = 0, max = activity.playlist.size(); i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);
                            // Without a player, only the file checks run: no download resumes and
                            // no playing mark changes. A downloaded record whose file still exists
                            // while caching is allowed is left alone.
                            if (cachedItem.downloaded) {
                                if (mayCache && activity.cachedFileExists(cachedItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAutoplay(url, false);
                                itemChanged = true;
                            } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (mayCache && activity.cachedFileExists(cachedItem.fileName)) {
                                    activity.audioCacheService.setAutoplay(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheStatus.NONE);
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object itemChanged) {
            // The task can be cancelled from a different thread during
            // doInBackground().
            if (!isCancelled() && (Boolean) itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Turns the player's broadcasts into control updates, but only while the service holds this
     * playlist; broadcasts concerning any other playlist are dropped. State changes also redraw
     * the list, so the rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra(
                        "com.ZaldaVel.insurance.Pearl99dev.extra.STATE");
                intent.getIntExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE", 0);
                // valueOf() throws when the STATE extra is missing (null) or names no known state.
                switch (AudioService.State.valueOf(newState)) {
                    // Preparing shows the pause button and resets the bar and clock before the new
                    // track's position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the controls and blanks the title, unless the title already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingState(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        setPlayingState(true);
                        stopTimeBlink();
                        break;
                    }
                    // Pause is the only state that starts the blink. Every other state calls
                    // stopTimeBlink(), which stops it.
                    case Paused: {
                        setPlayingState(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the thumb and clock to the extra's position in milliseconds, or to 0 if
                // the extra is missing. Nothing moves before refreshPlaybackUi() has found the
                // bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.ZaldaVel.insurance.Pearl99dev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.ZaldaVel.insurance.Pearl99dev.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, clear the title unless it already shows "No track".
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ZaldaVel.insurance.Pearl99dev.broadcast.ERROR".equals(action)) {
                // An error replaces the title text. A broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra(
                        "com.ZaldaVel.insurance.Pearl99dev.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded playlist replaces the current one, takes
     * the stored modes and is synced with the service. A failed load falls back to expanding, and
     * errors only affect the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCurrent = true;
                // Worked out before the playlist field is replaced. Because && binds tighter than
                // ||, it is false when there is no service, or when the service holds a different
                // playlist; a service with no playlist counts as current.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsCurrent = false;
                }
                // Get the repeat and shuffle modes, so the new playlist will
                // use these values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio552650_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved again here. For an expanded one,
                    // expandPlaylist() already passed SAVE_AFTER_EXPANDING to the manager.
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session of this playlist restarts the clock blink, as in
                    // onServiceConnected().
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsCurrent = false;
                }
                // Get the repeat and shuffle modes, so the new playlist will
                // use these values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio552650_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf() throws for a name it does not know. Of the known
                    // statuses, only ERROR_EXPANDING changes anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
