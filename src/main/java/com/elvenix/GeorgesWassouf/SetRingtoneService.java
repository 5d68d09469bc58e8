/*
 * Copies one track to public storage, registers it with the media store as a sound of the
 * requested type and makes it the system default for that type. onHandleIntent reads the extras
 * and gets a media-store uri from copyTrack. It passes that uri to RingtoneManager and broadcasts
 * the outcome locally. copyTrack opens an asset or a remote URL. On Android 10 and later it lets
 * the media store create the file before writing; on older versions it writes the file first and
 * inserts its path afterwards.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The screens start it with
 * the track, the playlist's asset folder and a RingtoneManager type, after their own checks
 * (permissions, live streams, storage), and hear back through the local broadcasts RINGTONE_SET or
 * ERROR. Requests run one at a time on the worker thread.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE, which also picks the Ringtones folder.
        int type = intent.getIntExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET";
        // setActualDefaultRingtoneUri writes system settings and throws SecurityException without
        // the permission; that or an IOException from copyTrack turns the single broadcast into
        // ERROR.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(item, folder, type));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            action = "com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies a bundled asset ("folder/url", or the url alone when there is no folder) or a remote
     * file into the public folder for the sound type, under the file name of its url, and adds it
     * to the media store with its title as a sound of that type only. Returns its media-store uri.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            String path = item.url;
            // A null or empty folder uses the url alone as the asset path; folder Audio282540 with
            // url songs/a.mp3 opens Audio282540/songs/a.mp3.
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            in = new URL(item.url).openStream();
        }
        try {
            // The last path segment, e.g. a.mp3, names the file, and its extension gives the MIME
            // type through MimeTypeMap, which yields null for an unknown extension.
            String fileName = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
            // Only the flag of the requested type is true, and a type outside the three sets none;
            // IS_MUSIC false keeps the sound out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the public folder itself and
                // hands out a stream to it; a path of our own is refused.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
                // Inserting first makes the media store create the entry and its file, so this uri
                // is both the write target and the result.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                out = getContentResolver().openOutputStream(uri);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                directory.mkdirs();
                // The FileOutputStream overwrites an existing file of the same name in that
                // folder.
                File file = new File(directory, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1; the finally closes out so the file
                // is complete before an older media store is told of it.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            // A null uri means the pre-Android 10 branch ran, so the entry is inserted only now
            // that the file exists.
            if (uri == null) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Every type but notification or alarm, including TYPE_RINGTONE and combined types, maps to
     * the Ringtones folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
