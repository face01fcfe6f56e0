package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The two playlist managers as the screens start them: EXPAND of the screens' resource arrays,
 * LOAD of the saved file, SAVE, and the status they keep.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.ZaldaVel.insurance.Pearl99dev.PlaylistManager.extra.";
    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Audio552650", "Audio552653"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.ZaldaVel.insurance.Pearl99dev." + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Delivers the intent to a new manager of the screen and returns the broadcasts' last words. */
    private List<String> run(String screen, Intent intent) throws Exception {
        Class<? extends IntentService> managerClass = screen.equals("Audio552650")
                ? Audio552650_PlaylistManager.class : Audio552653_PlaylistManager.class;
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        intent.setClass(app, managerClass);
        intent.setAction("com.ZaldaVel.insurance.Pearl99dev." + screen + ".PlaylistManager.action." + intent.getAction());
        managerClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> words = new ArrayList<>();
        for (Intent i : received) {
            String action = i.getAction();
            String status = i.getStringExtra(EXTRA + "STATUS");
            words.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        received.clear();
        return words;
    }

    private Intent expandIntent(String screen, String filename) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = screen + "/playlist";
        Playlist seed = builder.build();
        if (screen.equals("Audio552650")) {
            Audio552650_PlaylistManager.setCurrentPlaylist(seed);
        } else {
            Audio552653_PlaylistManager.setCurrentPlaylist(seed);
        }
        String[] kinds = {"files", "titles", "descriptions", "types"};
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        Intent intent = new Intent("EXPAND").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < kinds.length; i++) {
            intent.putExtra(EXTRA + extras[i], app.getResources().getIdentifier(
                    screen + "_track_" + kinds[i], "array", app.getPackageName()));
        }
        return intent;
    }

    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(item.title).append('|').append(item.url).append('|').append(item.type).append('\n');
        }
        return text.toString();
    }

    @Test
    public void expandPutsPlaylistFileEntriesInPlaceAndSaves() throws Exception {
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run("Audio552653", expandIntent("Audio552653", "Audio552653_playlist.json")));
        assertEquals("Chime|chime.wav|ASSET\n"
                        + "Example Jazz Radio|http://radio.example.com:8000/jazz|LIVE_STREAM\n"
                        + "Example News Radio|http://radio.example.com:8010/news|LIVE_STREAM\n"
                        + "Bell|bell.wav|ASSET\n"
                        + "Talk|https://www.example.com/audio/talk.mp3|REMOTE_FILE\n"
                        + "Example Live Radio|http://radio.example.com:8020/live|LIVE_STREAM\n",
                describe(Audio552653_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio552653_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio552653_playlist.json").exists());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run("Audio552650", expandIntent("Audio552650", "Audio552650_playlist.json")));
        assertEquals("Chime|chime.wav|ASSET\n"
                        + "Bell|bell.wav|ASSET\n"
                        + "Lecture|https://www.example.com/audio/lecture.mp3|REMOTE_FILE\n"
                        + "Example Live Radio|http://radio.example.com:8000/live|LIVE_STREAM\n",
                describe(Audio552650_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadTellsFreshFromStaleAndMissingFiles() throws Exception {
        for (String screen : new String[] {"Audio552650", "Audio552653"}) {
            run(screen, expandIntent(screen, "saved.json"));
            String expanded = describe(screen.equals("Audio552650") ? Audio552650_PlaylistManager.getCurrentPlaylist()
                    : Audio552653_PlaylistManager.getCurrentPlaylist());

            assertEquals(List.of("PLAYLIST_LOADED"), run(screen, new Intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json")));
            Playlist loaded = screen.equals("Audio552650") ? Audio552650_PlaylistManager.getCurrentPlaylist()
                    : Audio552653_PlaylistManager.getCurrentPlaylist();
            assertEquals(expanded, describe(loaded));
            assertEquals(screen + "/playlist", loaded.id);
            assertEquals(PlaylistStatus.FRESH, screen.equals("Audio552650")
                    ? Audio552650_PlaylistManager.getStatus(app) : Audio552653_PlaylistManager.getStatus(app));

            Thread.sleep(5);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(screen, new Intent("LOAD")
                    .putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"),
                    run(screen, new Intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")));
        }
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        Audio552650_PlaylistManager.setCurrentPlaylist(null);
        Audio552653_PlaylistManager.setCurrentPlaylist(null);
        for (String screen : new String[] {"Audio552650", "Audio552653"}) {
            assertEquals(List.of("ERROR ERROR_SAVING"), run(screen, new Intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
        }
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio552650_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio552653_PlaylistManager.getStatus(app));
    }
}
