package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio552650 screen as the app joins it: the host delivers the service intents and bindings.
 * Its playlist: 0 Chime, 1 Bell (assets), 2 Lecture (remote file), 3 Example Live Radio (stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio552650Test {
    private static final String PREFIX = "com.ZaldaVel.insurance.Pearl99dev.";
    private ScreenHost host;
    private Audio552650 screen;

    @Before
    public void launch() {
        host = new ScreenHost();
        screen = host.launch(Audio552650.class);
    }

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Taps the row and delivers the PLAY intent to the service, which prepares and starts it. */
    private Intent play(int row) {
        list().getChildAt(row).performClick();
        Intent play = host.started(AudioService.ACTION_PLAY);
        host.audioService.onStartCommand(play, 0, 1);
        ScreenHost.idle();
        return play;
    }

    @Test
    public void opensWithThePlaylistNoTrackAndTheStoredModes() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));

        // A stored mode shows on the next start.
        screen.getSharedPreferences(PREFIX + "AudioActivity", 0).edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio552650 again = host.launch(Audio552650.class);
        View repeat = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) repeat).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingARowPlaysItThroughTheService() {
        Intent play = play(0);
        assertEquals(0, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertEquals("Playing", ((TextView) list().getChildAt(0).findViewById(R.id.row_play_state)).getText());
    }

    @Test
    public void theLaunchIntentsAutoPlayTrackPlaysOnceAndNotAgainAfterARotation() {
        ActivityController<Audio552650> launched = host.setup(Audio552650.class,
                new Intent(host.app, Audio552650.class).putExtra("AutoPlayTrack", 1));
        ScreenHost.idle();
        assertEquals(1, host.started(AudioService.ACTION_PLAY).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        launched.recreate();
        ScreenHost.idle();
        assertNull(host.nextStarted(AudioService.ACTION_PLAY));
    }

    @Test
    public void transportReachesTheService() {
        play(1);
        screen.findViewById(R.id.pause).performClick();
        host.audioService.onStartCommand(host.started(AudioService.ACTION_PAUSE), 0, 1);
        ScreenHost.idle();
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));

        screen.findViewById(R.id.next).performClick();
        host.started(AudioService.ACTION_SKIP);
        screen.findViewById(R.id.prev).performClick();
        host.started(AudioService.ACTION_REWIND);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.audioService.onStartCommand(host.started(AudioService.ACTION_STOP), 0, 1);
        ScreenHost.idle();
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }

    @Test
    public void shuffleAndRepeatCycleToastAndPersist() {
        android.content.SharedPreferences prefs = screen.getSharedPreferences(PREFIX + "AudioActivity", 0);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // The options menu's radio items set the same modes, and the service follows.
        play(0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void shareSendsTheAppLabelOrTheRow() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Pearl99dev", send.getStringExtra(Intent.EXTRA_TEXT));

        ScreenHost.contextItem(screen, 4, 2);
        assertEquals("Listening to Lecture https://www.example.com/audio/lecture.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamStatusPageThenAnAssetsTags() throws Exception {
        AudioItem stream = ((AudioListAdapter) list().getAdapter()).getItem(3);
        stream.url = host.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>")
                .replace("/7.html", "/live");
        ScreenHost.contextItem(screen, 6, 3);
        Dialog info = ScreenHost.awaitInfoDialog();
        assertEquals("Example Live Radio\n\nArtist - Song", ((TextView) info.findViewById(R.id.title_text)).getText());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // A second request in the same visit shows its own item's texts.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ScreenHost.contextItem(screen, 6, 1);
        info = ScreenHost.awaitInfoDialog();
        assertEquals("Bell", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Bell Ringer", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals("Sounds", ((TextView) info.findViewById(R.id.album_text)).getText());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamTapIsResolvedFirstAndAnHtmlPageIsNotPlayed() throws Exception {
        AudioItem stream = ((AudioListAdapter) list().getAdapter()).getItem(3);
        stream.url = host.serve("/page", "text/html", "<html><body>Player</body></html>");
        list().getChildAt(3).performClick();
        ScreenHost.await(() -> stream.url.equals(screen.lastBadHtml));
        assertNull(host.nextStarted(AudioService.ACTION_PLAY));

        // The page is then known: track info skips the fetch and shows title and description.
        ScreenHost.contextItem(screen, 6, 3);
        Dialog info = ScreenHost.awaitInfoDialog();
        assertEquals("Example Live Radio", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("A live stream", ((TextView) info.findViewById(R.id.description_text)).getText());

        stream.url = host.serve("/live", "audio/mpeg", "\u00ff\u00fb\u0090\u0000 audio frames");
        list().getChildAt(3).performClick();
        Intent[] play = new Intent[1];
        ScreenHost.await(() -> (play[0] = host.nextStarted(AudioService.ACTION_PLAY)) != null);
        assertEquals(3, play[0].getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void setAsAlarmStartsTheServiceAndALiveStreamIsRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHost.contextItem(screen, 3, 0);
        Intent set = host.started(SetRingtoneService.class.getName());
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio552650", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));

        ScreenHost.contextItem(screen, 3, 3);
        assertEquals("A live stream can't be set as alarm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheActionsReachTheBoundCache() {
        String lecture = "https://www.example.com/audio/lecture.mp3";
        assertTrue(ScreenHost.contextItem(screen, 12, 2));
        Intent download = host.started(FileDownloader.class.getName());
        assertEquals(lecture, download.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheStatus.QUEUED, host.cacheService.getCacheItem(lecture).status);

        ScreenHost.contextItem(screen, 13, 2);
        host.started(PREFIX + "FileDownloader.action.CANCEL");
    }
}
