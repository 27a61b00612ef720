/*
 * Runs under Robolectric to test the track info dialog opened from context menu group 6 on the
 * screens Audio278736 and Audio278741, and how ShoutcastInfo parses status pages. start writes the
 * given tracks as the screen's playlist file, builds the activity and waits for its rows.
 * trackInfo then sends the menu choice through choose, checks that a progress dialog shows, and
 * waits for the info AlertDialog, whose fields text reads. The live stream tests point tracks at a
 * local server from serve, which counts requests in the shared hits counter and can block on the
 * hold latch until tearDown or the test releases it.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 6: track info (context group 6) on the two whole screens, and ShoutcastInfo's parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Fields are read in this order: current listeners, status, peak, max, unique, bitrate, then
     * the song title. The title keeps its comma, so it is everything after the sixth comma.
     */
    static final String STATUS = "<html><body>5,1,10,100,4,128,Artist - Song, Part 2</body></html>";
    private Host host;
    private HttpServer server;
    /**
     * The server's handler thread increments this while the test thread reads it, so it has to be
     * atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The server waits on this only when it is passed to serve. It has a count of one, so a single
     * countDown opens it for good.
     */
    private final CountDownLatch hold = new CountDownLatch(1);

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        // The latch is released before stopping, so a handler still waiting in await can answer
        // and end instead of staying blocked.
        hold.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTagsOrItsOwnTitleAndDescription() throws Exception {
        // The retriever is handed the asset's descriptor; key it by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio278736/track1.wav");
        // This key is built from the same descriptor, offset and length as the screen's own open
        // of track1.wav, so the transform gives the same key and the metadata added below reaches
        // it.
        DataSource track1 = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity screen = start(host, Audio278736.class);

        // Row 0 has the three tags added above. Row 1 has none, so its tag views are expected to
        // be hidden.
        Dialog info = trackInfo(host, screen, 0);
        assertEquals("Morning Song", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("First Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short bundled tune", text(info, R.id.description_text));
        info.dismiss();

        info = trackInfo(host, screen, 1);
        assertEquals("Evening Song", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("A calm bundled tune", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // Only /7.html answers, while the track's uri ends in "/". The screen must request that
        // page, and hits == 1 shows it did so exactly once.
        server = serve("/7.html", STATUS.getBytes("UTF-8"), hits, null);
        Activity screen = start(host, Audio278741.class, track(url(server, "/"), "Live Radio", "LIVE"));

        Dialog info = trackInfo(host, screen, 0);
        assertEquals("Live Radio\n\nArtist - Song, Part 2", text(info, R.id.title_text));
        // With STATUS, 5 current and 4 unique make the first count line, and the peak is 10, the
        // max 100 and the bitrate 128. Status 1 reads as online.
        assertEquals("Stream is online\n5 listeners (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("Live Radio stream", text(info, R.id.description_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void unreadableStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        // The path "/none" is never requested, so every request gets a 404 and the page cannot be
        // read.
        server = serve("/none", new byte[0], hits, null);
        String uri = url(server, "/");
        Audio278741 screen = start(host, Audio278741.class, track(uri, "Live Radio", "LIVE"));

        Dialog info = trackInfo(host, screen, 0);
        assertEquals(uri, screen.lastBadUrl);
        info.dismiss();
        // The second choice of the same row must rely on lastBadUrl and send no request, which
        // keeps hits at 1.
        info = trackInfo(host, screen, 0);
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The hold latch keeps the handler blocked after it counts the request, so the fetch is
        // still running when the dialog is cancelled.
        server = serve("/7.html", STATUS.getBytes("UTF-8"), hits, hold);
        Audio278741 screen = start(host, Audio278741.class, track(url(server, "/"), "Live Radio", "LIVE"));

        // choose is used here instead of trackInfo, because trackInfo would wait for the info
        // dialog.
        choose(screen, 6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.until("page requested", () -> hits.get() == 1);
        // The task is kept because cancelling is expected to clear pendingTask.
        AsyncTask task = screen.pendingTask;
        progress.cancel();
        host.run();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        assertNull(shadowOf(screen).getDialogById(3));
        // Once released, the task runs to its end. The latest dialog must still be the progress
        // dialog, so a cancelled fetch opens no info dialog.
        hold.countDown();
        host.until("fetch ends", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shoutcastInfoParsesStatusPages() {
        ShoutcastInfo info = new ShoutcastInfo("<html><body>7,1,9,50,6,64,Tom &amp; Jerry</body></html>", "Radio");
        assertEquals(7, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(6, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        // The entity &amp; in the title is decoded to "&".
        assertEquals("Tom & Jerry", info.getSongTitle());
        // The title keeps its commas, and a title equal to the item's own is dropped
        assertEquals("Artist - Song, Part 2", new ShoutcastInfo(STATUS, "Radio").getSongTitle());
        // The title matches "Radio"'s own item title once case is ignored, so it is dropped to "".
        assertEquals("", new ShoutcastInfo(STATUS, "artist - song, part 2").getSongTitle());

        // A body with no comma-separated fields leaves the numbers at zero and the title empty.
        ShoutcastInfo notStatus = new ShoutcastInfo("<html><body>Not Found</body></html>", "Radio");
        assertEquals(0, notStatus.status + notStatus.currentListeners + notStatus.bitrate);
        assertEquals("", notStatus.getSongTitle());
    }

    /** Chooses "track info" for a row, checks the progress dialog, and returns the info dialog. */
    private static Dialog trackInfo(Host host, Activity screen, int position) {
        // Robolectric prepares a managed dialog only when it creates it, Android on every
        // showDialog: forgetting the info dialog has it prepared again
        screen.removeDialog(2);
        // The row position is sent as the item id.
        choose(screen, 6, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // This waits until the newest dialog is a showing AlertDialog, which replaces the progress
        // dialog as the latest one.
        host.until("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's removeDialog only forgets the dialog (Android's also dismisses it)
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view in the info dialog, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returning null lets callers assert that a field was hidden, whether it is GONE or
        // INVISIBLE.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Sends a row's context menu choice to the screen as the menu would. */
    static void choose(Activity screen, int group, int position) {
        // RoboMenu.add takes group, item id, order and title. The group doubles as the order, and
        // the row position is the item id.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, position, group, "choice"));
    }

    /** Starts a screen, after saving the given tracks as its playlist file, and waits for its rows. */
    static <T extends Activity> T start(Host host, Class<T> type, JSONObject... tracks) throws Exception {
        // With no tracks, no playlist file is written before the screen starts.
        if (tracks.length > 0) {
            String name = type.getSimpleName();
            // For Audio278741 the file is "Audio278741_playlist.json", with name
            // "Audio278741/playlist" and the full class name as its id.
            JSONObject playlist = new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("id", type.getName()).put("name", name + "/playlist").put("tracks", new JSONArray(java.util.Arrays.asList(tracks)));
            try (OutputStream out = host.app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write(playlist.toString().getBytes("UTF-8"));
            }
        }
        T screen = Robolectric.buildActivity(type).setup().get();
        // The test waits because the rows appear after setup returns.
        host.until("rows", () -> ShowScreen.rows(screen).size() > 0);
        return screen;
    }

    static JSONObject track(String uri, String title, String type) throws Exception {
        // The description is always the title plus " stream", which is why the live test expects
        // "Live Radio stream".
        return new JSONObject().put("uri", uri).put("title", title).put("description", title + " stream").put("type", type);
    }

    /**
     * A local server: it counts every request and answers path with body (once hold, if any, is
     * open), anything else with 404.
     */
    static HttpServer serve(String path, byte[] body, AtomicInteger hits, CountDownLatch hold) throws IOException {
        // Port 0 lets the system pick a free port, and url reads that port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" catches every path, so requests answered with 404 are counted too.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals(path);
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the request is still answered.
                Thread.currentThread().interrupt();
            }
            // A length of -1 tells HttpServer that a 404 has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
