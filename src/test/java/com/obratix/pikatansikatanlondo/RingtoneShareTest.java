/*
 * Tests the set-as-ringtone, notification and alarm entries and the share entries, going through
 * TrackInfoTest's start and choose helpers. setUp records SetRingtoneService's broadcasts,
 * installs LegacyMediaStore as the MediaStore provider, grants external-storage write permission
 * and marks storage mounted. Each test then checks the new default sound's MediaStore row and
 * copied file, a toast, or that the service never started. Online cases fetch a song from a local
 * HttpServer that tearDown stops.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 7: "set as ringtone / notification / alarm" through SetRingtoneService, and share.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Action prefix; results keeps only what follows it, e.g. "RINGTONE_SET" or "ERROR".
     */
    private static final String SERVICE = "com.obratix.pikatansikatanlondo.SetRingtoneService.";
    /**
     * Bytes served as the downloadable song and expected back in the copied file.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();
    private Host host;
    private HttpServer server;
    private final List<String> results = new ArrayList<>();
    /**
     * Shared between setUp, which registers it, and assertCopySetAs, which reads its rows.
     */
    private final LegacyMediaStore media = new LegacyMediaStore();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        // Requests to MediaStore.AUTHORITY now reach LegacyMediaStore.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        // Settings.System.canWrite is already true under Robolectric
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marked mounted by default; one test overrides this to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stops the server with no delay for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void ringtoneFromBundledTrackBecomesTheDefault() throws Exception {
        Activity screen = TrackInfoTest.start(host, Audio278736.class);
        TrackInfoTest.choose(screen, 1, 0);
        host.until("ringtone set", () -> results.size() == 1);
        assertEquals("RINGTONE_SET", results.get(0));
        // The copy must equal the bundled asset byte for byte.
        try (InputStream asset = host.app.getAssets().open("Audio278736/track1.wav")) {
            assertCopySetAs(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, asset.readAllBytes());
        }
        assertEquals("Morning Song is set as the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAndAlarmFromRemoteTrackUseItsDownload() throws Exception {
        Activity screen = startOnline();
        TrackInfoTest.choose(screen, 2, 0);
        host.until("notification set", () -> results.size() == 1);
        // Both the notification and the alarm copies must hold the downloaded bytes.
        assertCopySetAs(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, SONG);
        TrackInfoTest.choose(screen, 3, 0);
        host.until("alarm set", () -> results.size() == 2);
        assertCopySetAs(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, SONG);
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        Activity screen = startOnline();
        TrackInfoTest.choose(screen, 1, 1);
        assertEquals("A live stream cannot be used as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void withoutExternalStorageNothingIsSet() throws Exception {
        // Storage is made unavailable before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity screen = TrackInfoTest.start(host, Audio278736.class);
        TrackInfoTest.choose(screen, 3, 0);
        assertEquals("No external storage to save the alarm sound to.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void deniedPermissionClearsThePendingRequest() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = TrackInfoTest.start(host, Audio278736.class);
        TrackInfoTest.choose(screen, 2, 1);
        // The permission request is made with code 2 and the chosen row is kept in the private
        // pendingTrackIndex, read by reflection.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(1, (int) ReflectionHelpers.getField(screen, "pendingTrackIndex"));

        // A denial must reset both pending fields to -1 and start no service.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingPermissionRequest"));
        assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingTrackIndex"));
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void rowShareSendsTheTrackDescription() throws Exception {
        Activity screen = startOnline();
        TrackInfoTest.choose(screen, 4, 0);
        // The expected text is "Listening to " + title, then album, artist and year in
        // parentheses, then the track's uri.
        assertShared(screen, "Listening to Song (Album, Artist, 1999) " + TrackInfoTest.url(server, "/song.mp3"));
    }

    @Test
    public void optionsShareSendsTheChosenTrack() throws Exception {
        // The chosen track is still loading when the user shares
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 60000));
        Activity screen = TrackInfoTest.start(host, Audio278736.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        // Shares from the options menu while the clicked row's media is still preparing.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared(screen, "Listening to Evening Song");
    }

    /** Starts Audio278741 with a downloadable song and a live stream served locally. */
    private Activity startOnline() throws Exception {
        server = TrackInfoTest.serve("/song.mp3", SONG, new AtomicInteger(), null);
        return TrackInfoTest.start(host, Audio278741.class,
                TrackInfoTest.track(TrackInfoTest.url(server, "/song.mp3"), "Song", "REMOTE").put("album", "Album").put("artist", "Artist").put("year", "1999"),
                TrackInfoTest.track(TrackInfoTest.url(server, "/"), "Live Radio", "LIVE"));
    }

    /** The default of the type is a new MediaStore entry: a copy of the track, flagged for the type. */
    private void assertCopySetAs(int type, String flag, byte[] track) throws Exception {
        // The default uri must be an item of MediaStore's external audio table. LegacyMediaStore
        // ids are 1-based, so id 1 maps to rows.get(0).
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        ContentValues entry = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertTrue(entry.getAsBoolean(flag));
        // The DATA column names the copied file, and its bytes must equal the track.
        assertArrayEquals(track, Files.readAllBytes(new File(entry.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    private static void assertShared(Activity screen, String text) {
        // Takes the next started activity, which must be an ACTION_SEND of text/plain carrying the
        // text in EXTRA_TEXT.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * MediaStore as it serves an app that targets API 28 (Robolectric's FakeMediaProvider models
     * scoped storage: it refuses _data and throws when a delete matches nothing).
     */
    static class LegacyMediaStore extends ContentProvider {
        /**
         * Inserted values in order; the row at index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public synchronized String getType(Uri uri) {
            // Looks the row up by the uri's id and returns its MIME type.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0; // no test sets the same file twice
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No rows are ever returned.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Drains every recorded service start and returns true at the first one for
     * SetRingtoneService; the starts it reads are consumed.
     */
    private boolean ringtoneServiceStarted() {
        Intent started;
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
