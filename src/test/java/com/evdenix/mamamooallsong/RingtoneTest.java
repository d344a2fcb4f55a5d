/*
 * Sets tracks as the default ringtone, notification sound and alarm through the activity's context
 * menu and SetRingtoneService, and checks the result through RingtoneManager's default URI and the
 * media store row it points at. Setup mounts external storage, allows WRITE_SETTINGS through app
 * ops, grants the storage permission and records the service's local broadcasts; single tests undo
 * these to reach the permission and refusal paths. Remote tracks come from a server started with
 * Host.serve, which is stopped after each test.
 */
package com.evdenix.mamamooallsong;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.evdenix.mamamooallsong.SetRingtoneService.BROADCAST_ERROR;
import static com.evdenix.mamamooallsong.SetRingtoneService.BROADCAST_RINGTONE_SET;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting tracks as ringtone, notification sound and alarm from the track context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
        filter.addAction(BROADCAST_ERROR);
        // Only the two SetRingtoneService actions are recorded, and only those sent through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    /** Grants or revokes WRITE_SETTINGS, as the system's write-settings screen does. */
    private void setCanWrite(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the track row and taps the menu item of the group (1 ringtone, 2 notification, 3 alarm). */
    private void choose(int row, int group) {
        assertTrue(host.select(host.contextMenu(row), group));
    }

    /** The file of the media store entry that the default sound of this type points at, or null. */
    private File defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // No default URI means nothing was set for this type, which lets the refusal tests assert
        // null.
        if (uri == null)
            return null;
        // The default URI points at a media store row whose DATA column holds the copied file's
        // path.
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return new File(cursor.getString(0));
        }
    }

    /** Asserts that the default sound of the type is a file in the public folder with these bytes. */
    private void assertDefault(int type, String folder, byte[] audio) throws IOException {
        File file = defaultSound(type);
        // The copy must sit directly in the public folder for its type, not in a subfolder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationAndAlarm() throws IOException {
        host.launch();
        // Row 0 is the bundled asset track, so its copy must equal the asset's bytes.
        byte[] asset = host.app.getAssets().open("morning_bell.wav").readAllBytes();
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // Group g selects types[g - 1] and folders[g - 1]: 1 ringtone, 2 notification, 3 alarm.
        for (int group = 1; group <= 3; group++) {
            choose(0, group);
            assertDefault(types[group - 1], folders[group - 1], asset);
        }
        assertEquals(asList(BROADCAST_RINGTONE_SET, BROADCAST_RINGTONE_SET, BROADCAST_RINGTONE_SET), broadcasts);
    }

    @Test
    public void downloadsARemoteTrackAndSetsIt() throws IOException {
        host.launch();
        byte[] wav = host.app.getAssets().open("evening_hum.wav").readAllBytes();
        // Row 2 is a remote track, and the test server answers any request with the whole
        // evening_hum.wav.
        server = Host.serve(exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        choose(2, 2);
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, wav);
    }

    @Test
    public void setsACachedTrackWithoutTheNetwork() throws IOException {
        byte[] wav = host.app.getAssets().open("evening_hum.wav").readAllBytes();
        // The file is written into the cache before launch and no server is started, so the copy
        // can only come from the cache.
        Files.write(new File(AudioCacheMap.EMPTY.createPath("http://localhost:8765/rainy_walk.wav")).toPath(), wav);
        host.launch();
        choose(2, 3);
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, wav);
    }

    @Test
    public void asksForWriteSettingsThenStorageBeforeSetting() throws IOException {
        // Both WRITE_SETTINGS and storage are refused, so the alarm is set only after the dialog,
        // the settings screen and the storage request.
        setCanWrite(false);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Audio522841 activity = host.launch();
        choose(0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is started for result with request code 50, which is the code
        // onActivityResult is fed later.
        assertEquals(50, settings.requestCode);

        setCanWrite(true);
        // receiveResult delivers the settings result to the activity once the app op is allowed,
        // and that moves the flow on to the storage request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, host.app.getAssets().open("morning_bell.wav").readAllBytes());
    }

    @Test
    public void cancelledWriteSettingsOrDeniedStorageSetsNothing() {
        setCanWrite(false);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Audio522841 activity = host.launch();
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        // Permission granted later by other means: the cancelled request is not resumed.
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With WRITE_SETTINGS now allowed, a new choice goes straight to the storage request;
        // denying it sets nothing and sends no broadcast.
        choose(0, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(defaultSound(TYPE_NOTIFICATION));
        assertEquals(asList(), broadcasts);
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        Audio522841 activity = host.launch();
        // Row 3 is the live stream, which is refused with a toast that names the sound type.
        choose(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the choice is refused with a toast, and neither refusal sends a
        // broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(asList(), broadcasts);
    }

    @Test
    public void aMissingItemOrAFailedCopyBroadcastsError() throws IOException {
        // An intent with no track in it makes the service broadcast ERROR.
        host.app.startService(new Intent(host.app, SetRingtoneService.class));
        host.run();
        assertEquals(asList(BROADCAST_ERROR), broadcasts);

        // The server breaks the connection in the middle of the track.
        host.launch();
        server = Host.serve(exchange -> {
            // A length of 0 sends the body in chunks with no declared size; the handler writes
            // 1000 bytes and then throws, so the connection breaks partway through the body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        choose(2, 2);
        assertEquals(asList(BROADCAST_ERROR, BROADCAST_ERROR), broadcasts);
        assertNull(defaultSound(TYPE_NOTIFICATION));
        // The entry made for the broken copy is removed again.
        try (Cursor entries = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, entries.getCount());
        }
    }
}
