package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


/**
 * The Audio552653 screen as the app joins it; the host runs its playlist manager. Its expanded
 * playlist: 0 Chime, 1 Example Jazz Radio, 2 Example News Radio (the .pls entry's streams),
 * 3 Bell, 4 Talk (remote file), 5 Example Live Radio (stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio552653Test {
    private static final String PREFIX = "com.ZaldaVel.insurance.Pearl99dev.";
    private static final String SAVED = "Audio552653_playlist.json";
    private ScreenHost host;
    private Audio552653 screen;

    @Before
    public void launch() {
        host = new ScreenHost();
        screen = host.launch(Audio552653.class);
    }

    @After
    public void close() {
        host.close();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String row(int position) {
        return ((AudioListAdapter) list().getAdapter()).getItem(position).title;
    }

    private MenuItem refreshItem() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Delivers the next intent started with the action to the service, which acts on it. */
    private void deliver(String action) {
        host.audioService.onStartCommand(host.started(action), 0, 1);
        ScreenHost.idle();
    }

    /** Saves a one-track playlist under the screen's playlist id, as the manager would: Bell. */
    private void saveOneTrackPlaylist() throws Exception {
        AudioItem bell = new AudioItem("Bell", "A short bell", "bell.wav", AudioItem.Type.ASSET);
        new Playlist.FileStore(Playlist.single("Audio552653/playlist_995211_798291_552653", bell))
                .save(host.app, SAVED);
    }

    @Test
    public void firstStartExpandsThePlsEntryIntoItsStreamsAndSavesThePlaylist() throws Exception {
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Example Jazz Radio", row(1));
        assertEquals("Example News Radio", row(2));
        assertEquals("Bell", row(3));
        AudioItem jazz = ((AudioListAdapter) list().getAdapter()).getItem(1);
        assertEquals("http://radio.example.com:8000/jazz", jazz.url);
        assertTrue(jazz.type.isLiveStream());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Playlist.FileStore saved = new Playlist.FileStore();
        saved.load(host.app, SAVED);
        Playlist reloaded = saved.toPlaylist(host.app);
        assertEquals(6, reloaded.size());
        // The expanded playlist keeps its owner, so the service's notification opens this screen.
        assertEquals(Audio552653.class.getName(), reloaded.ownerClass);
        assertEquals(PlaylistStatus.SAVED, Audio552653_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aSecondStartWithinADayLoadsTheSavedFile() throws Exception {
        saveOneTrackPlaylist();
        Audio552653 again = host.launch(Audio552653.class);
        RecyclerView rows = (RecyclerView) again.findViewById(R.id.recycler);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Bell", ((AudioListAdapter) rows.getAdapter()).getItem(0).title);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() {
        list().getChildAt(3).performClick();
        deliver(AudioService.ACTION_PLAY);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", ((TextView) list().getChildAt(3).findViewById(R.id.row_play_state)).getText());

        screen.findViewById(R.id.pause).performClick();
        deliver(AudioService.ACTION_PAUSE);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        screen.findViewById(R.id.play).performClick();
        deliver(AudioService.ACTION_PLAY);
        assertEquals(AudioService.State.Playing, host.audioService.getState());

        screen.findViewById(R.id.next).performClick();
        deliver(AudioService.ACTION_SKIP);
        assertEquals("Talk", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        deliver(AudioService.ACTION_REWIND);
        assertEquals("Bell", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver(AudioService.ACTION_STOP);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences(PREFIX + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshRunsTheSpinnerAndUpdatesTheList() throws Exception {
        saveOneTrackPlaylist();
        screen = host.launch(Audio552653.class);
        assertEquals(1, list().getAdapter().getItemCount());
        list().getChildAt(0).performClick();
        deliver(AudioService.ACTION_PLAY);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        host.runManagers();
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Example Jazz Radio", row(1));
        // The playing Bell, first in the saved list, stays the current track at its new place.
        assertEquals(3, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void anExpandErrorStopsTheSpinner() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        // The manager finds no playlist to expand.
        Audio552653_PlaylistManager.setCurrentPlaylist(null);
        host.runManagers();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio552653_PlaylistManager.getStatus(screen));
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void repeatCyclesToastsAndPersists() {
        android.content.SharedPreferences prefs = screen.getSharedPreferences(PREFIX + "AudioActivity", 0);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheAppLabelOrTheRow() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Pearl99dev", send.getStringExtra(Intent.EXTRA_TEXT));

        ScreenHost.contextItem(screen, 4, 4);
        assertEquals("Listening to Talk https://www.example.com/audio/talk.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamTapIsResolvedAndAKnownBadPageSkipsTheFetch() throws Exception {
        AudioItem stream = ((AudioListAdapter) list().getAdapter()).getItem(1);
        stream.url = host.serve("/page", "text/html", "<html><body>Player</body></html>");
        list().getChildAt(1).performClick();
        ScreenHost.await(() -> stream.url.equals(screen.lastBadHtml));
        assertNull(host.nextStarted(AudioService.ACTION_PLAY));

        ScreenHost.contextItem(screen, 6, 1);
        Dialog info = ScreenHost.awaitInfoDialog();
        assertEquals("Example Jazz Radio", text(info, R.id.title_text));
        assertEquals("Radio stations", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        stream.url = host.serve("/live", "audio/mpeg", "\u00ff\u00fb\u0090\u0000 audio frames");
        list().getChildAt(1).performClick();
        Intent[] play = new Intent[1];
        ScreenHost.await(() -> (play[0] = host.nextStarted(AudioService.ACTION_PLAY)) != null);
        assertEquals(1, play[0].getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void trackInfoShowsTheStreamStatusPageThenAnAssetsTagsOrSaysItCantGetThem() throws Exception {
        AudioItem stream = ((AudioListAdapter) list().getAdapter()).getItem(2);
        stream.url = host.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Artist - Song</body></html>")
                .replace("/7.html", "/news");
        ScreenHost.contextItem(screen, 6, 2);
        Dialog info = ScreenHost.awaitInfoDialog();
        assertEquals("Example News Radio\n\nArtist - Song", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // A second request in the same visit shows its own item's texts.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ScreenHost.contextItem(screen, 6, 3);
        info = ScreenHost.awaitInfoDialog();
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals("Bell Ringer", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        ((AudioListAdapter) list().getAdapter()).getItem(0).url = "missing.wav";
        ScreenHost.contextItem(screen, 6, 0);
        ScreenHost.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStartsTheServiceAndALiveStreamIsRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Settings may be written only with the permission, which the app doesn't hold yet.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHost.contextItem(screen, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent set = host.started(SetRingtoneService.class.getName());
        assertEquals("Bell", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio552653", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));

        ScreenHost.contextItem(screen, 1, 2);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheActionsReachTheBoundCache() {
        String talk = "https://www.example.com/audio/talk.mp3";
        ScreenHost.contextItem(screen, 11, 4);
        Intent download = host.started(FileDownloader.class.getName());
        assertEquals(talk, download.getStringExtra(PREFIX + "extra.FROM_URI"));
        PendingIntent autoplay = download.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(4, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(CacheItem.CacheStatus.QUEUED, host.cacheService.getCacheItem(talk).status);

        ScreenHost.contextItem(screen, 13, 4);
        host.started(PREFIX + "FileDownloader.action.CANCEL");
    }

    @Test
    public void bindingTheCacheStartsTheSyncThatStopsAStalePlayingMark() throws Exception {
        String talk = "https://www.example.com/audio/talk.mp3";
        host.cacheService.download(talk);
        host.cacheService.setStatus(talk, CacheItem.CacheStatus.PLAYING);
        ActivityController<Audio552653> controller = host.setup(Audio552653.class);
        host.runManagers();
        controller.stop().start();
        ScreenHost.await(() -> host.cacheService.getCacheItem(talk).status == CacheItem.CacheStatus.STOPPED);
    }
}
