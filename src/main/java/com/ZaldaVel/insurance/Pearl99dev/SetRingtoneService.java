/*
 * Reads the item, folder and type extras, refuses a live stream, then streams the track's bytes
 * into a new media-store audio row. The default sound for the type is pointed at that row only
 * after it exists. From Android Q the media store creates the file under RELATIVE_PATH and hands
 * back a stream to fill it; before Q the file is written straight into the public directory and
 * then registered by its DATA path. Any IOException while opening, writing or inserting ends in
 * the ERROR broadcast, and the default stays unchanged.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the device's ringtone, notification sound or alarm: copies it into the
 * public folder of that kind of sound, adds it to the media store as that kind and makes it the
 * default. Reports with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra and action names are this class's qualified name plus a suffix, so a sender must build
     * them the same way, e.g. PREFIX + "RINGTONE_TYPE".
     */
    private static final String PREFIX = "com.ZaldaVel.insurance.Pearl99dev.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, for an asset track. */
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Both actions go through LocalBroadcastManager, so only receivers registered in this app's
     * process hear them.
     */
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the
     * blocking I/O below is off the main thread.
     */
    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The AUDIO_ITEM extra is required, because it is dereferenced without a check.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item.type.isLiveStream()) {
            sendError();
            return;
        }
        // Any type other than alarm or notification, including an unknown number, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // For example, ".../audio/lecture.mp3" gives "lecture.mp3", whose extension "mp3" maps to
        // "audio/mpeg". An unknown extension gives null, which falls back to "audio/mpeg".
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, the one matching the type. IS_MUSIC false keeps
        // the sound out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the public folder and gives
                // the stream to write it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null row is turned into an IOException so that it takes the same ERROR path as
                // a failed copy.
                if (soundUri == null) {
                    throw new IOException("the media store took no " + name);
                }
                try (OutputStream out = resolver.openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                // A file of the same name already in the folder is overwritten.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored, so a folder that can't be made surfaces as an
                // exception from FileOutputStream.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A row left from an earlier copy of the same file would make the insert fail.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("the media store took no " + path);
                }
            }
        } catch (IOException e) {
            // Jumps back without calling setActualDefaultRingtoneUri, leaving the old default in
            // place.
            e.printStackTrace();
            sendError();
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_RINGTONE_SET));
    }

    /** An asset under the playlist's folder, else a URL or a file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "Audio552650" and url "chime.mp3" open "Audio552650/chime.mp3";
            // a null or empty folder opens the url as is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        // Anything with a scheme is opened as a URL, and anything else is read as a local file
        // path.
        if (item.url.contains("://")) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(item.url);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop copies until read returns -1 but closes neither stream, since the callers' try
        // blocks own and close them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void sendError() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ERROR));
    }
}
