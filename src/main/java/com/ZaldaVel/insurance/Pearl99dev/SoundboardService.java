/*
 * Runs a soundboard playback service on top of AudioService. Intents carrying one of its action
 * strings are dispatched in onStartCommand to the inherited play, pause, skip, stop, rewind and
 * URL operations, and the get…Action methods report those same strings. A receiver registered in
 * onCreate and removed in onDestroy turns an audio-becoming-noisy broadcast into a pause. Audio
 * focus is requested as transient with ducking allowed. On API 26 and up it goes through one
 * cached AudioFocusRequest, and below that through the legacy call. focusState guards both
 * directions, so a request or abandon is attempted only on an actual change.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built on first use by buildFocusRequest and then kept, so requestFocus and abandonFocus on
     * API 26+ pass the identical object to focusHelper.
     */
    protected android.media.AudioFocusRequest focusRequest = null;

    /**
     * Pauses playback when the audio output becomes noisy (e.g. headphones are disconnected).
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Routes a noisy-output event through the service's own PAUSE action, as if a PAUSE
            // intent had arrived from outside.
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                onStartCommand(new Intent("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.PAUSE", null,
                        context, AudioService.class)
                        .putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.IGNORE_PAUSE_IF_STOPPED", true), 0, 0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context to match the unregister in onDestroy; any
            // failure is swallowed so the service still starts, with noisy events then going
            // unhandled.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which this catch absorbs, for example when registration in onCreate failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings below, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.PLAY".equals(action))
                play(intent);

            else if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.PAUSE".equals(action))
                pause(true);

            else if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.SKIP".equals(action))
                skip();

            else if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.STOP".equals(action))
                stop();

            else if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.REWIND".equals(action))
                rewind();

            else if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.URL".equals(action))
                openUrl(intent);

            else if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();

            else if ("com.ZaldaVel.insurance.Pearl99dev.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    final void play(Intent intent) {
        // When playbackControl is null or cannot seek, the seek is skipped and super.play handles
        // the intent alone.
        if (playbackState == State.Playing && playbackControl != null && playbackControl.supports(PlaybackControl.Action.SEEK_TO)) // already playing: restart from the beginning
            playbackControl.seekTo(0);
        super.play(intent);
    }


    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();

        return focusRequest;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when not already FOCUSED, and focusState changes only if the
            // helper reports success, so a refused request leaves it as it was.
            if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestAudioFocus(buildFocusRequest()))
                focusState = FocusState.FOCUSED;
        } else {
            if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestFocus: abandon only from FOCUSED, passing the cached request on API
            // 26+. The state drops to NO_FOCUS only if the helper reports success, so a failed
            // abandon leaves it FOCUSED.
            if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonAudioFocus(buildFocusRequest()))
                focusState = FocusState.NO_FOCUS;
        } else {
            if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonAudioFocus())
                focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    final int getPlayingStateCode() {
        return 1;
    }

    @Override
    final int getPausedStateCode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.ZaldaVel.insurance.Pearl99dev.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ZaldaVel.insurance.Pearl99dev.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ZaldaVel.insurance.Pearl99dev.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ZaldaVel.insurance.Pearl99dev.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ZaldaVel.insurance.Pearl99dev.soundboard.action.REWIND";
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once the player is prepared, the state becomes Playing and the notification shows the
        // title plus the localized playing label. For example, a track titled Horn gives "Horn
        // (Playing)" if that label reads Playing.
        setPlaybackState(State.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * The completion, pause, stop, resume, URL and progress hooks have empty bodies here, so those
     * events add nothing to what the base class does.
     */
    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onAudioPaused() {
    }

    @Override
    protected final void onAudioStopped() {
    }

    @Override
    protected final void onAudioResumed() {
    }

    @Override
    protected final void onTrackUrlSet(String url) {
    }

    @Override
    protected final void onProgressUpdate(String id, long position) {
    }
}
