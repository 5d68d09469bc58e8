/*
 * Tests SetRingtoneService by building its intent the same way for each case, running
 * onHandleIntent directly and reading back the one action the service broadcasts. setSound
 * registers a receiver that appends actions to the shared replies list, and it returns the oldest
 * entry. The tests then check the outcome through RingtoneManager's default URI for the type and
 * the MediaStore row behind it. One test copies a bundled asset for each of the three types, one
 * downloads a track from a local HTTP server, and one checks that a missing asset leaves no
 * default.
 */
package com.elvenix.GeorgesWassouf;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so these strings must
     * match the ones the service uses exactly.
     */
    private static final String PREFIX = "com.elvenix.GeorgesWassouf.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    /** Starts the service the way the screens do and returns its reply. */
    private String setSound(AudioItem item, int type) {
        // The device's type table, which Robolectric leaves empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // The filter takes both the success and the error action, so a failed copy still puts a
        // reply in the list; without one, replies.remove(0) would throw.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio282540");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate. onHandleIntent is then called on the test thread,
        // so the copy has finished before the next line runs.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers any local broadcast posted there, so the receiver has
        // run before a reply is taken.
        shadowOf(getMainLooper()).idle();
        return replies.remove(0);
    }

    /**
     * Reads the whole content behind the type's current default URI through the content resolver,
     * for a byte-for-byte comparison with the source.
     */
    private byte[] readDefault(int type) throws Exception {
        return ByteStreams.toByteArray(context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, type)));
    }

    @Test
    public void anAssetTrackBecomesTheDefaultOfEachType() throws Exception {
        // The expected bytes come straight from the asset in the source tree, by a path relative
        // to the working directory.
        byte[] tone = Files.readAllBytes(new File("src/main/assets/Audio282540/tone1.wav").toPath());
        // The three arrays are parallel. Index i pairs a type with the public folder its copy must
        // land in and the MediaStore flag that must be set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // A distinct title per pass shows that the row found for type i comes from this pass's
            // copy.
            AudioItem item = new AudioItem("Track " + i, "", "tone1.wav", AudioItem.Source.ASSET);
            assertEquals(PREFIX + "RINGTONE_SET", setSound(item, types[i]));
            assertArrayEquals(tone, readDefault(types[i]));
            try (Cursor row = context.getContentResolver().query(
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]), null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Track " + i, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                // Only the parent folder's name is compared; for example, for i = 1 any DATA path
                // whose parent is the Notifications folder passes.
                assertEquals(folders[i], new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)))
                        .getParentFile().getName());
                for (int j = 0; j < flags.length; j++) {
                    // Exactly one flag is 1. For i = 0, IS_RINGTONE must be 1 and the other two 0;
                    // the flag name is the failure message.
                    assertEquals(flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndex(flags[j])));
                }
            }
        }
    }

    @Test
    public void aRemoteTrackIsCopiedFromItsUrl() throws Exception {
        byte[] body = {1, 2, 3, 4};
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track3.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/track3.wav";
            // A FILE source given an http URL, so the service must fetch the bytes over the
            // network rather than from the assets.
            AudioItem item = new AudioItem("Track 3", "", url, AudioItem.Source.FILE);
            assertEquals(PREFIX + "RINGTONE_SET", setSound(item, RingtoneManager.TYPE_ALARM));
            assertArrayEquals(body, readDefault(RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aCopyThatFailsGivesErrorAndLeavesTheDefault() {
        // No asset of this name exists under Audio282540, so the copy step fails.
        AudioItem missing = new AudioItem("Gone", "", "missing.wav", AudioItem.Source.ASSET);
        assertEquals(PREFIX + "ERROR", setSound(missing, RingtoneManager.TYPE_RINGTONE));
        // Null means no default was written; each Robolectric test starts with fresh settings, so
        // the defaults from the first test do not carry over.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
