package com.ZaldaVel.insurance.Pearl99dev;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist through MediaPlayer: assets from the playlist's asset folder,
 * downloaded files from the audio cache, anything else from its URL. Started with the actions
 * below and bound by the screens (LocalBinder); it reports its state, the now-playing text,
 * seeks, track changes and errors as local broadcasts, and shows an ongoing notification while
 * it plays.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    enum FocusState { NO_FOCUS, FOCUSED }

    private static final String ACTION_PREFIX = "com.ZaldaVel.insurance.Pearl99dev.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
    public static final String ACTION_REWIND = ACTION_PREFIX + "REWIND";
    public static final String ACTION_URL = ACTION_PREFIX + "URL";
    public static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

    public static final String BROADCAST_STATE_CHANGED = "com.ZaldaVel.insurance.Pearl99dev.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ZaldaVel.insurance.Pearl99dev.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.ZaldaVel.insurance.Pearl99dev.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.ZaldaVel.insurance.Pearl99dev.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.ZaldaVel.insurance.Pearl99dev.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.ZaldaVel.insurance.Pearl99dev.extra.STATE";
    /** The int code of a Playing or Paused state (getPlayingStateCode, getPausedStateCode), else 0. */
    public static final String EXTRA_STATE_CODE = "com.ZaldaVel.insurance.Pearl99dev.extra.STATE_CODE";
    public static final String EXTRA_PLAYER_TYPE = "com.ZaldaVel.insurance.Pearl99dev.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = "com.ZaldaVel.insurance.Pearl99dev.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.ZaldaVel.insurance.Pearl99dev.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.ZaldaVel.insurance.Pearl99dev.extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = "com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "com.ZaldaVel.insurance.Pearl99dev.extra.TITLE";

    /** Re-prepare attempts after a player error before the error is reported. */
    static final int MAX_RETRIES = 2;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";
    /** The screens' download cache file, whose map AudioCacheService keeps. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The service that waits for a playlist (setPostLoad(true)), for onPlaylistLoaded/Expanded. */
    private static WeakReference<AudioService> waitingService = new WeakReference<>(null);

    /** Re-prepare attempts made since the last user action; the screens reset it to 0. */
    public int retryCount;
    protected State playbackState = State.Stopped;
    PlaybackControl playbackControl;
    FocusHelper focusHelper;
    FocusState focusState = FocusState.NO_FOCUS;
    private AudioFocusRequest gainRequest;
    private Playlist playlist;
    /** The track last given to the player; the screens move the playlist's index on their own. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    private int resumePosition;
    private boolean pausedForFocus;
    private int playerType;
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean postLoad;
    private Intent pendingPlayIntent;
    private Handler handler;

    /**
     * Seeking, for players that can: a live stream can't.
     */
    class PlaybackControl {
        public enum Action { SEEK_TO }

        private final MediaPlayer mediaPlayer;
        private final boolean seekable;

        PlaybackControl(MediaPlayer mediaPlayer, boolean seekable) {
            this.mediaPlayer = mediaPlayer;
            this.seekable = seekable;
        }

        boolean supports(Action action) {
            return action == Action.SEEK_TO && seekable;
        }

        void seekTo(int milliSecs) {
            mediaPlayer.seekTo(milliSecs);
        }
    }

    /**
     * Requests and abandons audio focus, and follows its changes: a lasting loss pauses, a
     * passing loss pauses until the focus comes back.
     */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestAudioFocus(int focusGain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (pausedForFocus && playbackState == State.Paused) {
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause(true);
                focusState = FocusState.NO_FOCUS;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pause(false);
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        focusHelper = new FocusHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        setPostLoad(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
                play(intent);
            else if (ACTION_PAUSE.equals(action))
                pause(true);
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_SKIP.equals(action))
                skip();
            else if (ACTION_REWIND.equals(action))
                rewind();
            else if (ACTION_URL.equals(action))
                openUrl(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Hands a playlist that a manager has loaded to the service waiting for it, which then plays
     * the PLAY request it deferred. Safe to call from any thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = waitingService.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * A manager has expanded the playlist with this id (and saves it next): a service waiting for
     * it asks once more for the saved file to be loaded.
     */
    static void onPlaylistExpanded(final Playlist unexpanded) {
        final AudioService service = waitingService.get();
        if (service != null && unexpanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent pending = service.pendingPlayIntent;
                    if (service.postLoad && pending != null
                            && unexpanded.id != null && unexpanded.id.equals(pending.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.sendLoadIntent(pending);
                        pending.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    }
                }
            });
        }
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        Intent pending = pendingPlayIntent;
        if (postLoad && pending != null && loaded.id != null
                && loaded.id.equals(pending.getStringExtra(EXTRA_PLAYLIST_ID))) {
            setPlaylist(loaded);
            setPostLoad(false);
            play(pending);
        }
    }

    private void sendLoadIntent(Intent playIntent) {
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true: a PLAY for another playlist is waiting for that playlist to be loaded. false drops any
     * such waiting request.
     */
    public void setPostLoad(boolean postLoad) {
        this.postLoad = postLoad;
        if (postLoad) {
            waitingService = new WeakReference<>(this);
        } else {
            pendingPlayIntent = null;
            if (waitingService.get() == this) {
                waitingService = new WeakReference<>(null);
            }
        }
    }

    /**
     * Plays the track at TRACK_INDEX (else the current one, else the first). The prepared current
     * track is resumed, not restarted. A request for another playlist (PLAYLIST_ID) waits until
     * that playlist is loaded, which its PLAYLIST_LOAD_INTENT asks for.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlayIntent = intent;
            setPostLoad(true);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            sendLoadIntent(intent);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        if (isPrepared() && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
            if (playbackState == State.Paused) {
                resume();
            }
            return;
        }
        playCurrent();
    }

    /**
     * Plays the URL the intent carries as its data, as a playlist of its own (TITLE names it).
     */
    void openUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        AudioItem item = new AudioItem(title != null ? title : url, "", url, AudioItem.Type.REMOTE_FILE);
        setPlaylist(Playlist.single(url, item));
        playlist.setCurrentIndex(0);
        playCurrent();
    }

    /**
     * fromUser false is a pause for a passing loss of audio focus: the focus is kept, and playback
     * resumes when it comes back.
     */
    void pause(boolean fromUser) {
        if (playbackState != State.Playing || player == null) {
            return;
        }
        player.pause();
        pausedForFocus = !fromUser;
        if (fromUser) {
            abandonFocus();
        }
        onProgressUpdate(getCurrentUrl(), player.getCurrentPosition());
        setPlaybackState(State.Paused);
        onAudioPaused();
        updateNotification();
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == State.Paused) {
            play(intent);
        }
    }

    private void resume() {
        requestFocus();
        pausedForFocus = false;
        player.start();
        setPlaybackState(State.Playing);
        onAudioResumed();
        setNotificationText(getNowPlayingText());
        updateNotification();
    }

    void stop() {
        if (player != null && isPrepared()) {
            onProgressUpdate(getCurrentUrl(), player.getCurrentPosition());
        }
        releasePlayer();
        abandonFocus();
        setPlaybackState(State.Stopped);
        setNowPlayingText("");
        onAudioStopped();
        updateNotification();
    }

    void skip() {
        if (playlist != null && playlist.next(Playlist.Trigger.MANUAL) != -1) {
            playCurrent();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous() != -1) {
            playCurrent();
        }
    }

    /**
     * Prepares the playlist's current track; it starts once prepared (onPrepared follows).
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        currentItem = item;
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                startPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayerError("MediaPlayer error " + what + "/" + extra);
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        setNowPlayingText(getTrackTitle());
        setPlaybackState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        resumePosition = cacheMap != null && item.isCacheable() ? cacheMap.getItem(item.url).progress : 0;
        try {
            streaming = false;
            if (cacheMap != null && item.isCacheable() && cacheMap.hasFile(item.url)
                    && new File(cacheMap.getFilePath(item.url)).exists()) {
                player.setDataSource(cacheMap.getFilePath(item.url));
            } else if (item.isAsset()) {
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
                streaming = true;
            }
            onTrackUrlSet(item.url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onPlayerError(e.toString());
        }
    }

    private void startPrepared(MediaPlayer mp) {
        AudioItem item = getCurrentItem();
        playbackControl = new PlaybackControl(mp, item != null && !item.type.isLiveStream());
        if (resumePosition > 0 && playbackControl.supports(PlaybackControl.Action.SEEK_TO)) {
            playbackControl.seekTo(resumePosition);
        }
        requestFocus();
        mp.start();
        pausedForFocus = false;
        onPrepared(mp);
    }

    /**
     * Called once the current track is prepared and started.
     */
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(State.Playing);
        setNotificationText(getNowPlayingText());
        updateNotification();
    }

    /**
     * The current track has ended: the playlist says what comes next by its repeat mode, play
     * order and advance; with nothing next, playback stops.
     */
    private void onTrackCompleted() {
        AudioItem item = getCurrentItem();
        // Released first, so a stop below keeps the finished track's position at 0.
        releasePlayer();
        if (item != null) {
            onProgressUpdate(item.url, 0);
        }
        onPlaybackCompleted();
        if (playlist != null && playlist.next(Playlist.Trigger.COMPLETION) != -1) {
            playCurrent();
        } else {
            stop();
        }
    }

    /**
     * Prepares the current track again, up to MAX_RETRIES times; after that the error is
     * broadcast and playback stops.
     */
    private void onPlayerError(String reason) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
            return;
        }
        String title = getTrackTitle();
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_error_playing, title) + " (" + reason + ")"));
    }

    private void releasePlayer() {
        playbackControl = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        int code = state == State.Playing ? getPlayingStateCode() : state == State.Paused ? getPausedStateCode() : 0;
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_STATE_CODE, code)
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The current track's title, or its URL when it has none. */
    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the ongoing notification while a track is preparing or playing and removes it
     * otherwise. Tapping it opens the playlist's screen.
     */
    void updateNotification() {
        if (playbackState != State.Playing && playbackState != State.Preparing) {
            stopForeground(true);
            return;
        }
        Intent open = null;
        if (playlist != null && playlist.ownerClass != null) {
            open = new Intent().setClassName(this, playlist.ownerClass);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        if (open != null) {
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, because abandoning focus needs the request that was used to gain it.
     */
    AudioFocusRequest buildFocusRequest() {
        if (gainRequest == null)
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        return gainRequest;
    }

    void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestAudioFocus(buildFocusRequest()))
                focusState = FocusState.FOCUSED;
        } else {
            if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN))
                focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonAudioFocus(buildFocusRequest()))
                focusState = FocusState.NO_FOCUS;
        } else {
            if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonAudioFocus())
                focusState = FocusState.NO_FOCUS;
        }
    }

    /** The STATE_CODE of the Playing state. */
    int getPlayingStateCode() {
        return PlaybackState.STATE_PLAYING;
    }

    /** The STATE_CODE of the Paused state. */
    int getPausedStateCode() {
        return PlaybackState.STATE_PAUSED;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * The hooks below keep the download cache's entry of a remote track in step with playback:
     * its status and the position that playback resumes from.
     */
    private void setCacheStatus(CacheItem.CacheStatus status) {
        AudioItem item = getCurrentItem();
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (item != null && item.isCacheable() && cacheMap != null) {
            cacheMap.setStatus(item.url, status);
        }
    }

    /** Hook: the current track played to its end, before the next one is chosen. */
    protected void onPlaybackCompleted() {
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
    }

    /** Hook: playback was paused. */
    protected void onAudioPaused() {
        setCacheStatus(CacheItem.CacheStatus.PAUSED);
    }

    /** Hook: playback stopped. */
    protected void onAudioStopped() {
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
    }

    /** Hook: paused playback resumed. */
    protected void onAudioResumed() {
        setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
    }

    /** Hook: the player was given this track URL and prepares it now. */
    protected void onTrackUrlSet(String url) {
        setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
    }

    /** Hook: the playback position of the track with this URL, on pause, stop and completion. */
    protected void onProgressUpdate(String id, long position) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (id != null && cacheMap != null && cacheMap.hasItem(id)) {
            cacheMap.setProgress(id, (int) position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return playbackState == State.Playing || playbackState == State.Paused;
    }

    /** The current track plays from the network, not from an asset or a downloaded file. */
    public boolean isStreaming() {
        return isPrepared() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null || playlist == null ? currentItem : playlist.getCurrentItem();
    }

    private String getCurrentUrl() {
        AudioItem item = getCurrentItem();
        return item != null ? item.url : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the current track, or -1 without one. */
    public int getCurrentPosition() {
        return isPrepared() && player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() && player != null ? player.getDuration() : -1;
    }

    public void seekTo(int milliSecs) {
        if (playbackControl != null && playbackControl.supports(PlaybackControl.Action.SEEK_TO)) {
            playbackControl.seekTo(milliSecs);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, milliSecs));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
