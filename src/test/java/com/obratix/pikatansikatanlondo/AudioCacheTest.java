/*
 * Drives AudioCacheService end to end through Audio278741's row context menus, against a loopback
 * HTTP server started once for the class. Each test writes the screen's saved playlist of the four
 * server URIs and starts the screen. It then waits with shown until the rows and the cache are up,
 * picks a menu group with select, and polls with Host.until for the resulting cache state, file,
 * playback or notification.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * The audio cache jobs on Audio278741, each started from the row's context menu as the user does:
 * the screen's playlist holds remote tracks served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Used both as the key of AudioCacheService's in-memory cache and as the name of the file
     * checked in the app's files folder. It is the same name SetRingtoneService reads.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Filled once with i cast to byte, which gives a repeating 0 to 255 pattern (i = 256 gives 0,
     * i = 300 gives 44). A download that drops or reorders bytes then fails the array compare.
     */
    private static final byte[] BODY = new byte[50000];
    private static HttpServer server;
    /** The playlist rows: a track, a slow track, an HTML page and a missing file */
    private static String[] uris;

    private Host host;

    @BeforeClass
    public static void startServer() throws IOException {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port on the loopback address; the real port is read
        // back below to build the URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool serves requests in parallel, so the slow handler does not hold up the
        // other downloads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> reply(ex, 200, "audio/mpeg", BODY));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 sends the body chunked with no size announced ahead.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // 10 s in all, longer than Host.until waits
                for (int i = 0; i < 200; i++) {
                    // Each pass resends the first 1000 bytes of BODY, so 200 passes give 200000
                    // bytes over about ten seconds.
                    out.write(BODY, 0, 1000);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // Answers 200 with an HTML body under an .mp3 name; the error test expects this row to end
        // in ERROR.
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/missing.mp3", ex -> reply(ex, 404, "text/plain", "no".getBytes()));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Tests address rows by index, so this order decides what row 0 to 3 mean in the select
        // calls below.
        uris = new String[] {base + "/track.mp3", base + "/slow.mp3", base + "/page.mp3", base + "/missing.mp3"};
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The length is announced up front, so the whole body is written before the stream closes.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @AfterClass
    public static void stopServer() {
        // stop(0) returns without waiting for exchanges still running, such as a slow download.
        server.stop(0);
    }

    /** Gives the screen a saved playlist of the server's tracks, as its manager wrote it. */
    @Before
    public void setUp() throws Exception {
        // A new test is a new process: no in-memory cache, no receivers of earlier tests
        AudioCacheService.putCache(CACHE, null);
        host = new Host();
        StringBuilder tracks = new StringBuilder();
        for (String uri : uris) {
            // Each URI becomes one JSON track of type REMOTE, and a comma goes before every track
            // except the first.
            tracks.append(tracks.length() > 0 ? "," : "").append("{\"uri\":\"").append(uri).append("\",\"type\":\"REMOTE\"}");
        }
        // Written under the name the screen's playlist manager reads, with the current time as its
        // timestamp and the screen's class name as its id.
        try (OutputStream out = host.app.openFileOutput("Audio278741_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + Audio278741.class.getName()
                    + "\",\"tracks\":[" + tracks + "]}").getBytes("UTF-8"));
        }
    }

    @Test
    public void queueDownloadCachesTheFileAndTheCacheSurvivesARestart() throws Exception {
        ActivityController<Audio278741> controller = Robolectric.buildActivity(Audio278741.class).setup();
        Audio278741 screen = shown(controller.get());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(select(screen, 0, 12));
        // The wait covers the save as well as the download, since the restart below can only read
        // the entry back from audio_cache.dat.
        host.until("the download and the save", () -> cache.getItem(uris[0]).state == CacheItem.CacheState.DOWNLOADED
                && host.app.getFileStreamPath(CACHE).exists());
        CacheItem item = cache.getItem(uris[0]);
        assertTrue(item.cached);
        File file = new File(item.filePath);
        assertEquals(CacheSettings.getCacheFolder(), file.getParent());
        // The cached file must hold exactly the 50000 bytes the server sent.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // The service and the process end; a new screen and service read audio_cache.dat back
        controller.pause().stop().destroy();
        cache.onDestroy();
        AudioCacheService.putCache(CACHE, null);
        host = new Host();
        shown(Robolectric.buildActivity(Audio278741.class).setup().get());
        AudioCacheService restarted = host.service(AudioCacheService.class);
        // Polled, since the read back completes some time after the new service starts.
        host.until("the cache read back", () -> restarted.isCached(uris[0]));
        assertEquals(item.filePath, restarted.getFilePath(uris[0]));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Audio278741 screen = shown(Robolectric.buildActivity(Audio278741.class).setup().get());
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        // Group 11 is the entry that downloads and then plays, going by this test's name and
        // checks.
        assertTrue(select(screen, 0, 11));
        // Only the file can be played: the URL has no media info
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uris[0])), new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.until("playback", player::isPlaying);
        assertTrue(cache.isCached(uris[0]));
        // Not streaming, while the current item keeps its remote URI: the player kept the item and
        // played the local file.
        assertFalse(player.isStreaming());
        assertEquals(uris[0], player.getCurrentItem().uri);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        Audio278741 screen = shown(Robolectric.buildActivity(Audio278741.class).setup().get());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Row 1 is the slow track, so its download is still running when the cancel is chosen.
        assertTrue(select(screen, 1, 12));
        host.until("the download start", () -> cache.getItem(uris[1]).state == CacheItem.CacheState.DOWNLOADING);
        // Group 13 cancels. The slow body outlasts the wait, so reaching CANCELLED shows the
        // download was stopped, not finished.
        assertTrue(select(screen, 1, 13));
        host.until("the cancel", () -> cache.getItem(uris[1]).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uris[1]));
        // The partial file is removed as well.
        assertFalse(new File(cache.getFilePath(uris[1])).exists());
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        Audio278741 screen = shown(Robolectric.buildActivity(Audio278741.class).setup().get());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(select(screen, 0, 12));
        host.until("the download", () -> cache.isCached(uris[0]));
        File file = new File(cache.getFilePath(uris[0]));
        assertTrue(file.exists());
        // Group 19 deletes the row's cached download.
        assertTrue(select(screen, 0, 19));
        host.until("the delete", () -> !cache.isCached(uris[0]));
        assertFalse(file.exists());
    }

    @Test
    public void htmlOrMissingFileEndsInErrorAndRemovesTheNotification() {
        Audio278741 screen = shown(Robolectric.buildActivity(Audio278741.class).setup().get());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Both failing rows are queued before the wait, so their downloads run together.
        assertTrue(select(screen, 2, 12));
        assertTrue(select(screen, 3, 12));
        host.until("both errors", () -> cache.getItem(uris[2]).state == CacheItem.CacheState.ERROR
                && cache.getItem(uris[3]).state == CacheItem.CacheState.ERROR);
        // Nothing of the HTML reply is kept on disk.
        assertFalse(new File(cache.getFilePath(uris[2])).exists());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once both jobs have failed, no notification still showing may carry the download
        // notification id.
        for (StatusBarNotification shown : shadowOf(notifications).getActiveNotifications()) {
            assertNotEquals("the download notification", R.id.audio_download_notification, shown.getId());
        }
    }

    /** Waits until the screen lists the playlist and is connected to the cache service. */
    private Audio278741 shown(Audio278741 screen) {
        // Four rows and a registered cache mean the playlist has loaded and the screen has reached
        // the cache service.
        host.until("the rows and the cache", () -> ShowScreen.rows(screen).size() == uris.length
                && AudioCacheService.getCache(CACHE) != null);
        return screen;
    }

    /** Builds the row's context menu as a long press does and selects its entry of the group. */
    private static boolean select(Audio278741 screen, int row, int group) {
        ShowScreen.rows(screen);
        // A fresh menu is filled by the row view's own createContextMenu, as a long press does.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // The first entry of the group is passed to the screen's handler, and the handler's result
        // is returned.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return screen.onContextItemSelected(item);
            }
        }
        fail("no entry of group " + group + " on row " + row);
        // fail throws, so this line is never reached; it only satisfies the return type.
        return false;
    }
}
