/*
 * Runs one ringtone job per intent on the IntentService worker thread. onHandleIntent reads the
 * item, folder and sound type from extras. setSound opens the source through openTrack, creates a
 * media store entry in the folder getDirectory picks, streams the bytes with copy and only then
 * makes the entry the system default. Exactly one local broadcast follows every request, whatever
 * the outcome.
 */
package com.evdenix.mamamooallsong;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (bundled asset, cached file or download) into the public Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound of
 * that type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). Broadcasts
 * RINGTONE_SET, or ERROR when the item is missing or any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.evdenix.mamamooallsong.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Starts as the error action and changes only after setSound returns, so a null item or
        // any exception leaves ERROR.
        String action = BROADCAST_ERROR;
        if (item != null) {
            try {
                // A missing type extra falls back to the ringtone type; a missing folder arrives
                // as null, which openTrack treats like an empty one.
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                action = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                // Unchecked exceptions are caught as well, so a failure in any step still ends in
                // the error broadcast and never escapes the worker thread.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Opens the track first, so a missing one leaves no trace, then copies it into a new media
     * store entry in the folder of the type; a failed copy removes the entry again. From Android
     * 10 the media store places the file itself; before it the entry names the file's path.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);
        try {
            // For a URL ending in "/b/song.mp3" the stored file name is "song.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one flag is true; any other type sets none, yet
            // getDirectory still files it under Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the store places the file from the display name and a relative path
            // such as "Ringtones/"; earlier releases need an absolute path in DATA, so the public
            // folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type) + "/");
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(getDirectory(type));
                directory.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            // The insert yields the content URI that is written and later set as default; a null
            // result means no entry exists, so there is nothing to remove.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Only an IOException from opening or copying removes the half-written entry, and
                // rethrowing it makes onHandleIntent report ERROR.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Reached only after a complete copy, so the default never points at a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            in.close();
        }
    }

    /**
     * Notification and alarm types get their own folders; every other value falls through to
     * Ringtones.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** An asset opens from the playlist folder, a cached track from its file, others download. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "pl" and url "x.mp3" the asset path is "pl/x.mp3"; a null or empty
            // folder opens the url itself as the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // createPath depends only on the key, so any map gives the file a download is saved to.
        File cached = new File(AudioCacheMap.EMPTY.createPath(item.url));
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        // Neither an asset nor cached: the track is streamed straight from the network into the
        // media store and is not cached.
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read returns -1; neither stream is closed here, so the
        // caller owns both.
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
