/*
 * Each run() creates a fresh manager of the chosen screen and calls its onHandleIntent directly.
 * It then drains the main looper and turns each collected broadcast into its last action word plus
 * any STATUS extra, such as "PLAYLIST_NOT_LOADED STALE". The current playlist and status are read
 * through the managers' class-level accessors. Within one test, runs are linked by the file one
 * run saves in the app's files directory and a later run loads.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The two playlist managers as the screens start them: EXPAND of the screens' resource arrays,
 * LOAD of the saved file, SAVE, and the status they keep. Audio552653's first and second start
 * (expand and save, fresh load) are its screen's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one prefix for both managers, while actions carry the screen's name.
     */
    private static final String EXTRA = "com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.";
    private final ScreenHost host = new ScreenHost();
    private final Application app = host.app;
    private List<Intent> received;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Audio552650", "Audio552653"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.ZaldaVel.insurance.Pearl99dev." + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        received = host.receive(filter);
    }

    @After
    public void close() {
        host.close();
    }

    /** Delivers the intent to a new manager of the screen and returns the broadcasts' last words. */
    private List<String> run(String screen, Intent intent) throws Exception {
        // Any screen name other than Audio552650 picks the Audio552653 manager.
        Class<? extends IntentService> managerClass = screen.equals("Audio552650")
                ? Audio552650_PlaylistManager.class : Audio552653_PlaylistManager.class;
        IntentService manager = host.service(managerClass);
        intent.setClass(app, managerClass);
        // A short action such as EXPAND becomes
        // com.ZaldaVel.insurance.Pearl99dev.Audio552650.PlaylistManager.action.EXPAND.
        intent.setAction("com.ZaldaVel.insurance.Pearl99dev." + screen + ".PlaylistManager.action." + intent.getAction());
        // onHandleIntent is protected in IntentService and manager is typed as IntentService, so
        // it is reached by reflection on the subclass, which must declare it.
        managerClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        ScreenHost.idle();
        List<String> words = new ArrayList<>();
        for (Intent i : received) {
            String action = i.getAction();
            String status = i.getStringExtra(EXTRA + "STATUS");
            // The text after the last dot is the broadcast's word, for example PLAYLIST_SAVED.
            words.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        // Cleared so the next run returns only its own broadcasts.
        received.clear();
        return words;
    }

    /** The screen's EXPAND of its arrays, with the playlist it hands over first: id and owner. */
    private Intent expandIntent(String screen, String filename) {
        // The seed carries only an id and an owner class; the expand test checks that the owner
        // class survives expansion.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = screen + "/playlist";
        builder.ownerClass = getClass().getPackage().getName() + "." + screen;
        Playlist seed = builder.build();
        if (screen.equals("Audio552650")) {
            Audio552650_PlaylistManager.setCurrentPlaylist(seed);
        } else {
            Audio552653_PlaylistManager.setCurrentPlaylist(seed);
        }
        // kinds and extras pair up by index: files go to FILES_RES_ID, types to
        // TRACK_TYPES_RES_ID.
        String[] kinds = {"files", "titles", "descriptions", "types"};
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        Intent intent = new Intent("EXPAND").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < kinds.length; i++) {
            // Looks up an array resource such as Audio552650_track_files by name; getIdentifier
            // returns 0 when there is none.
            intent.putExtra(EXTRA + extras[i], app.getResources().getIdentifier(
                    screen + "_track_" + kinds[i], "array", app.getPackageName()));
        }
        return intent;
    }

    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // One line per item, as title|url|type.
            text.append(item.title).append('|').append(item.url).append('|').append(item.type).append('\n');
        }
        return text.toString();
    }

    @Test
    public void expandKeepsTheTracksAndTheOwnerAndSaves() throws Exception {
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run("Audio552650", expandIntent("Audio552650", "Audio552650_playlist.json")));
        Playlist expanded = Audio552650_PlaylistManager.getCurrentPlaylist();
        assertEquals("Chime|chime.wav|ASSET\n"
                        + "Bell|bell.wav|ASSET\n"
                        + "Lecture|https://www.example.com/audio/lecture.mp3|REMOTE_FILE\n"
                        + "Example Live Radio|http://radio.example.com:8000/live|LIVE_STREAM\n",
                describe(expanded));
        assertEquals(Audio552650.class.getName(), expanded.ownerClass);
        assertEquals(PlaylistStatus.SAVED, Audio552650_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio552650_playlist.json").exists());
    }

    @Test
    public void everyM3uLineThatIsNoCommentIsAnEntry() throws Exception {
        String m3u = host.serve("/mix.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Mix\nhttp://host.example/live/mix3?sid=7\nhttp://host.example/live/talk\n");
        // A single REMOTE_FILE track points at the m3u URL; the expected result shows two
        // LIVE_STREAM entries. The first takes its title from #EXTINF and the second takes the
        // track's own title.
        Playlist expanded = new Playlist.Expander("Audio552653/playlist", "Radio")
                .setTracks(new String[] {m3u}, new String[] {"Radio"}, new String[] {""}, new String[] {"REMOTE_FILE"})
                .build();
        assertEquals("Mix|http://host.example/live/mix3?sid=7|LIVE_STREAM\n"
                + "Radio|http://host.example/live/talk|LIVE_STREAM\n", describe(expanded));
    }

    @Test
    public void loadTellsFreshFromStaleAndMissingFiles() throws Exception {
        // Expanding with saving writes saved.json, so the LOAD below has a file to read.
        run("Audio552650", expandIntent("Audio552650", "saved.json"));
        String expanded = describe(Audio552650_PlaylistManager.getCurrentPlaylist());

        assertEquals(List.of("PLAYLIST_LOADED"), run("Audio552650", new Intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json")));
        Playlist loaded = Audio552650_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded, describe(loaded));
        assertEquals("Audio552650/playlist", loaded.id);
        assertEquals(Audio552650.class.getName(), loaded.ownerClass);
        assertEquals(PlaylistStatus.FRESH, Audio552650_PlaylistManager.getStatus(app));

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS used below, so it
        // counts as STALE.
        Thread.sleep(5);
        for (String screen : new String[] {"Audio552650", "Audio552653"}) {
            // Both managers read the same saved.json, because both use the app's files directory.
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(screen, new Intent("LOAD")
                    .putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"),
                    run(screen, new Intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")));
        }
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        // Both current playlists are cleared first, since a playlist set by an earlier test would
        // otherwise still be held.
        Audio552650_PlaylistManager.setCurrentPlaylist(null);
        Audio552653_PlaylistManager.setCurrentPlaylist(null);
        for (String screen : new String[] {"Audio552650", "Audio552653"}) {
            assertEquals(List.of("ERROR ERROR_SAVING"), run(screen, new Intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
        }
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio552650_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio552653_PlaylistManager.getStatus(app));
    }
}
