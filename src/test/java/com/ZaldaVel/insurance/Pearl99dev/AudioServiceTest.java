/*
 * Tests the audio service and the soundboard service by calling onStartCommand with actions built
 * as the screens build them, then reading back the broadcasts each step sends. setUp makes
 * ShadowMediaPlayer report every source as 1000 ms long, and schedules an error 50 ms in for
 * failingUrl. It also builds the playlist from resource arrays and registers a receiver for state,
 * now-playing text and error broadcasts. idle moves the main looper's clock forward, which runs
 * the player, then turns the collected broadcasts into strings and clears them. So each assertion
 * sees only what happened since the last call.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService driven by start intents, as the screens send them, playing
 * Audio552650's playlist under ShadowMediaPlayer (every track 1 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Source of the track at index 2, titled Lecture.
     */
    private static final String LECTURE = "https://www.example.com/audio/lecture.mp3";
    private final ScreenHost host = new ScreenHost();
    private final Application app = host.app;
    private Playlist playlist;
    /**
     * Read by the media info provider when a source is set, so it must be assigned before that
     * track is played; null lets every track play.
     */
    private String failingUrl;
    private List<Intent> events;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A 1000 ms duration with no preparation delay; this is why one second of idling ends
            // a track.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (failingUrl != null && source.equals(DataSource.toDataSource(failingUrl))) {
                // Makes the player report an error 50 ms into playback of the failing source.
                info.scheduleErrorAtOffset(50, 1, 0);
            }
            return info;
        });
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio552650/playlist_995211_798291_552650";
        playlist = builder.addTracks(app, R.array.Audio552650_track_files, R.array.Audio552650_track_titles,
                R.array.Audio552650_track_descriptions, R.array.Audio552650_track_types).build();
        IntentFilter filter = new IntentFilter("com.ZaldaVel.insurance.Pearl99dev.broadcast.STATE_CHANGED");
        filter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.ZaldaVel.insurance.Pearl99dev.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        events = host.receive(filter);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * The service gets the test's own playlist object, so index changes made by either side show
     * on both.
     */
    private <T extends AudioService> T start(Class<T> serviceClass) {
        T service = host.service(serviceClass);
        service.setPlaylist(playlist);
        return service;
    }

    /** Delivers a start intent with the action's last word, and returns the broadcasts it caused. */
    private List<String> send(AudioService service, String action, int trackIndex) {
        // The service class picks the action namespace: soundboard or audio.
        String prefix = service instanceof SoundboardService ? "soundboard" : "audio";
        Intent intent = new Intent("com.ZaldaVel.insurance.Pearl99dev." + prefix + ".action." + action, null, app, service.getClass());
        // A negative index sends no track extra, as for PAUSE, SKIP, REWIND and STOP.
        if (trackIndex >= 0) {
            intent.putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // A zero duration delivers pending broadcasts without moving playback time forward.
        return idle(Duration.ZERO);
    }

    /** Runs the player for the duration; returns what the broadcasts said: state, text or error. */
    private List<String> idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        List<String> seen = new ArrayList<>();
        for (Intent intent : events) {
            // Picks the extra to read from the action's suffix. For example, a play gives the text
            // Bell, then the states Preparing and Playing.
            String extra = intent.getAction().endsWith("STATE_CHANGED") ? "STATE"
                    : intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
            seen.add(intent.getStringExtra("com.ZaldaVel.insurance.Pearl99dev.extra." + extra));
        }
        // Clearing here keeps each returned list to the broadcasts since the previous call.
        events.clear();
        return seen;
    }

    @Test
    public void transportMovesStateAndTrack() {
        AudioService service = start(AudioService.class);
        assertEquals(List.of("Bell", "Preparing", "Playing"), send(service, "PLAY", 1));
        assertEquals("Bell", service.getNowPlayingText());
        idle(Duration.ofMillis(400));
        assertEquals(List.of("Paused"), send(service, "PAUSE", -1));
        // Playing the paused track resumes it where it was.
        assertEquals(List.of("Playing"), send(service, "PLAY", 1));
        // Resuming returns the position reached after 400 ms of play, not 0.
        assertEquals(400, service.getCurrentPosition());
        assertEquals(List.of("Lecture", "Preparing", "Playing"), send(service, "SKIP", -1));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(List.of("Bell", "Preparing", "Playing"), send(service, "REWIND", -1));
        assertEquals(1, playlist.getCurrentIndex());
        // A row tap: the screen moves the shared playlist's index, then asks for that track.
        playlist.setCurrentIndex(3);
        assertEquals(List.of("Example Live Radio", "Preparing", "Playing"), send(service, "PLAY", 3));
        // Stopping broadcasts the Stopped state and an empty now-playing text, and the position
        // reads -1.
        assertEquals(List.of("Stopped", ""), send(service, "STOP", -1));
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsRepeatAndShuffleModes() {
        AudioService service = start(AudioService.class);
        // OFF: on to the next track, and stop after the last.
        send(service, "PLAY", 0);
        // Track 0 ends after its 1000 ms, and OFF mode moves on to index 1.
        idle(Duration.ofMillis(1000));
        assertEquals(1, playlist.getCurrentIndex());
        send(service, "PLAY", 3);
        // Index 3 is the last track, so when it ends the service stops instead of moving on.
        assertEquals(List.of("Stopped", ""), idle(Duration.ofMillis(1000)));
        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, "PLAY", 3);
        assertEquals(List.of("Example Live Radio", "Preparing", "Playing"), idle(Duration.ofMillis(1000)));
        // ALL_TRACKS: from the last back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of index 3 wraps around to index 0.
        idle(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        send(service, "STOP", -1);
        // SHUFFLE, as the screens set it on a playlist: each track once in a shuffled order, then stop.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        List<Integer> played = new ArrayList<>();
        send(service, "PLAY", 3);
        // The cap of ten rounds stops the loop if shuffle never stops playing.
        while (service.isPlaying() && played.size() < 10) {
            played.add(playlist.getCurrentIndex());
            idle(Duration.ofMillis(1000));
        }
        assertEquals(3, (int) played.get(0));
        // Sorted, the played indices equal 0 to 3, which shows each of the four tracks played
        // exactly once.
        assertEquals(List.of(0, 1, 2, 3), played.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilItIsLoaded() throws Exception {
        new Playlist.FileStore(playlist).save(app, "Audio552650_playlist.json");
        AudioService service = host.service(AudioService.class);
        Intent load = Audio552650_PlaylistManager.createLoadIntent(app, "Audio552650_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.TRACK_INDEX", 1)
                .putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.ZaldaVel.insurance.Pearl99dev.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // The play names a playlist the service does not hold, so it stays stopped and fires the
        // load intent instead of playing.
        service.onStartCommand(play, 0, 1);
        idle(Duration.ZERO);
        assertTrue(service.isStopped());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Running the manager on the load intent loads the saved playlist, and the waiting play of
        // index 1 then starts.
        host.service(Audio552650_PlaylistManager.class).onHandleIntent(started);
        assertEquals(List.of("Bell", "Preparing", "Playing"), idle(Duration.ZERO));
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playerErrorIsRetriedThenBroadcast() {
        failingUrl = LECTURE;
        AudioService service = start(AudioService.class);
        send(service, "PLAY", 2);
        List<String> seen = idle(Duration.ofMillis(500));
        // The error comes back on each try until the retry count reaches its maximum.
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        // The two broadcasts just before the last are the Stopped state and an empty text; the
        // last one is the error message.
        assertEquals(List.of("Stopped", ""), seen.subList(seen.size() - 3, seen.size() - 1));
        assertTrue(seen.get(seen.size() - 1).startsWith("Unable to play Lecture"));
    }

    @Test
    public void soundboardRestartsOnPlayAndPausesWhenNoisy() {
        SoundboardService service = start(SoundboardService.class);
        send(service, "PLAY", 0);
        idle(Duration.ofMillis(600));
        assertEquals(600, service.getCurrentPosition());
        // A second PLAY of the same track on the soundboard restarts it from 0 instead of resuming
        // at 600.
        send(service, "PLAY", 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        // The noisy-audio broadcast makes the playing soundboard pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(List.of("Paused"), idle(Duration.ZERO));
    }
}
