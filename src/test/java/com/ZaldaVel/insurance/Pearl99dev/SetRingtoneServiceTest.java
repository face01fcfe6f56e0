/*
 * Exercises the ringtone service under Robolectric by handing it intents directly and checking the
 * broadcasts it sends back. Before each test, one receiver collects every RINGTONE_SET or ERROR
 * broadcast into a list. Each service call then idles the main looper so that queued broadcasts
 * reach the list before the assertions read it. One test checks that an asset becomes the default
 * alarm, stored in the media store with identical bytes. The other checks that a live stream and
 * an unreadable asset each produce an error and set no default.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for every action and extra name the tests exchange with the service; each name is
     * built by appending a suffix such as RINGTONE_SET or AUDIO_ITEM.
     */
    private static final String SERVICE = "com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.";
    private final ScreenHost host = new ScreenHost();
    private final Application app = host.app;
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // Both actions share one filter, so the single list records successes and failures in
        // arrival order and a test can count all outcomes at once.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        broadcasts = host.receive(filter);
    }

    @After
    public void close() {
        host.close();
    }

    /** Delivers the intent the way the screens start the service. */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly on the host's service instance runs the work
        // synchronously on the test thread, so it has finished when this returns.
        host.service(SetRingtoneService.class).onHandleIntent(intent);
        // Broadcasts sent by the service are delivered through the main looper; without idling it,
        // the list could still be empty when a test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackIsCopiedAndBecomesTheDefaultAlarm() throws Exception {
        // The folder and file name together give the asset path "Audio552650/bell.wav" that the
        // test reads back below to compare bytes.
        setAs(new AudioItem("Bell", "", "bell.wav", AudioItem.Type.ASSET), "Audio552650", RingtoneManager.TYPE_ALARM);

        // Exactly one broadcast means success arrived with no error alongside it.
        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0).getAction());
        byte[] track;
        try (InputStream asset = app.getAssets().open("Audio552650/bell.wav")) {
            track = asset.readAllBytes();
        }
        // The default alarm is the media store's copy of the asset, an alarm sound in Alarms/.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (Cursor row = app.getContentResolver().query(alarm, new String[] {
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            // RELATIVE_PATH may carry slashes around the folder name, so they are stripped before
            // comparing.
            assertEquals("Alarms", row.getString(1).replace("/", ""));
        }
        try (InputStream sound = app.getContentResolver().openInputStream(alarm)) {
            // Byte-for-byte equality with the asset shows the stored alarm is a straight copy of
            // the track.
            assertArrayEquals(track, sound.readAllBytes());
        }
    }

    @Test
    public void liveStreamAndFailedCopyBroadcastError() {
        setAs(new AudioItem("Radio", "", "http://radio.invalid/stream", AudioItem.Type.LIVE_STREAM), "", RingtoneManager.TYPE_ALARM);
        // This uses the notification type so the final assertion can show that the failed copy set
        // nothing for that type.
        setAs(new AudioItem("Gone", "", "gone.wav", AudioItem.Type.ASSET), "Audio552650", RingtoneManager.TYPE_NOTIFICATION);

        // Two calls each report exactly once, and both reports are errors.
        assertEquals(2, broadcasts.size());
        for (Intent broadcast : broadcasts) {
            assertEquals(SERVICE + "ERROR", broadcast.getAction());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
