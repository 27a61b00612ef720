/*
 * Checks two compact screens, Audio278738 and Audio278743: their playlists through PlaylistTest's
 * helpers, playing a tapped row, Refresh during playback, and the track info dialog. setUp starts
 * a local HttpServer on a free port that answers /7.html and sets it as the HTTP proxy, so the
 * app's plain HTTP requests for status pages reach it. The page field chooses the body or a 404,
 * and fetches counts requests. tearDown clears the proxy properties, stops the server and resets
 * DataSource. Host.until drives services, the main looper and worker threads until each condition
 * holds.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issues 8 and 11: the compact screens Audio278738 (bundled tracks and a live stream) and
 * Audio278743 (remote tracks, a live stream and a bundled track): their playlist through their own
 * manager, playing a tapped row, Refresh while it plays, and track info from the shipped playlist.
 * The shipped streams' status pages are served by the test server, set as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class CompactScreensTest {
    /**
     * A fresh Host per test resets the shared LocalBroadcastManager.
     */
    private Host host;
    private HttpServer server;
    /**
     * Lets a test check that a status page is requested only once.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /** The status page the test server answers, or null for a 404 */
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 takes a free port. The actual port is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // page is read once, so one request answers with a single consistent value even if a
            // test changes it.
            String body = page;
            if (body == null) {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes("UTF-8");
                // The content length is the byte count of the UTF-8 body, not its character count.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // With these properties set, HttpURLConnection sends HTTP requests to the test server
        // whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // Undoes the file descriptor transform that the tag test sets, so it cannot leak into
        // later tests.
        DataSource.reset();
    }

    @Test
    public void eachScreenExpandsThroughItsManagerThenLoadsTheSavedFile() {
        // The row counts 4 and 5 are the expanded sizes of each screen's shipped playlist.
        PlaylistTest.expandsSavesThenLoads(host, Audio278738.class, 4);
        PlaylistTest.expandsSavesThenLoads(host, Audio278743.class, 5);
    }

    @Test
    public void tappingARowPlaysIt() {
        // Every source lasts 60000 ms, so no track ends while the test waits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = host.service(AudioService.class);
        for (Class<? extends Activity> type : Arrays.asList(Audio278738.class, Audio278743.class)) {
            Activity screen = shipped(type);
            ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
            // A row reads "title - description", and the wait compares it with the service's
            // current item.
            String row = ShowScreen.rows(screen).get(2);
            host.until(type.getSimpleName() + " playing", () -> service.getState() == AudioService.PlaybackState.Playing
                    && row.equals(service.getCurrentItem().title + " - " + service.getCurrentItem().description));
        }
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingRowMarked() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = host.service(AudioService.class);
        Audio278738 screen = shipped(Audio278738.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.until("playing", () -> service.getState() == AudioService.PlaybackState.Playing);
        // Collects what PlaylistTest.listen reports for Audio278738, so the refresh's
        // PLAYLIST_EXPANDED can be awaited.
        List<String> heard = PlaylistTest.listen(host.app, "Audio278738");
        MenuItem refresh = PlaylistTest.toolbarMenu(screen).findItem(R.id.refresh);
        // true means the screen handled Refresh.
        assertTrue(screen.onOptionsItemSelected(refresh));
        host.until("expanded", () -> heard.contains("PLAYLIST_EXPANDED"));
        ShowScreen.rows(screen);
        // After expansion the tapped row 1 must still be marked, and the playlist's current index
        // must remain 1.
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void bundledTrackInfoShowsTheTrackTags() {
        // Every asset descriptor maps to the one key "asset", so the tags below apply to whichever
        // bundled file is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Title and description come from the playlist row, while artist, album and year come from
        // the file tags.
        Dialog info = trackInfo(shipped(Audio278738.class), 1);
        assertEquals(Arrays.asList("Second Tune", "Tag Artist", "Tag Album", "1999", "Bundled tune two"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
        // Row 4 of Audio278743 is its bundled track; only title, artist and description are
        // compared.
        info = trackInfo(shipped(Audio278743.class), 4);
        assertEquals(Arrays.asList("Bundled Song", "Tag Artist", "A short bundled song"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.description_text)));
    }

    /** The song title shows under the stream's title, unless it merely repeats it. */
    @Test
    public void liveStreamInfoShowsItsStatusPage() {
        // The test expects the listener figures 5 and 4, bitrate 128 and song "Tune Radio" to be
        // taken from this comma-separated body.
        page = "<html><body>5,1,10,100,4,128,Tune Radio</body></html>";
        Activity screen = shipped(Audio278738.class);
        Dialog info = trackInfo(screen, 3);
        // The song equals the stream's title, so it is not shown a second time.
        assertEquals("Tune Radio", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here the song differs from the stream title "Live Stream", so both appear. (?s) lets \s+
        // span the line break between them.
        page = "<html><body>5,1,10,100,4,128,Artist - Song</body></html>";
        info = trackInfo(shipped(Audio278743.class), 3);
        assertTrue(text(info, R.id.title_text).matches("(?s)Live Stream\\s+Artist - Song"));
    }

    @Test
    public void failingStatusPageShowsTheItemOnlyAndIsNotFetchedAgain() {
        // page stays null, so every status request gets a 404.
        Activity screen = shipped(Audio278738.class);
        for (int ask = 0; ask < 2; ask++) {
            Dialog info = trackInfo(screen, 3);
            assertEquals(Arrays.asList("Tune Radio", "Live tune stream", View.GONE), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.description_text), info.findViewById(R.id.shoutcast_text).getVisibility()));
            // Still 1 on the second ask: a failed status page is not requested again.
            assertEquals(1, fetches.get());
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void failingAssetOpenShowsAToast() throws Exception {
        // A saved playlist whose single FILE track names an asset that is not bundled.
        PlaylistTest.writeFile(host.app, "Audio278743_playlist.json", PlaylistTest.playlistJson("Audio278743",
                System.currentTimeMillis(), PlaylistTest.track("missing.wav", "Gone", "FILE")));
        Audio278743 screen = Robolectric.buildActivity(Audio278743.class).setup().get();
        // One row shows the screen loaded this saved file.
        host.until("rows", () -> ShowScreen.rows(screen).size() == 1);
        select(screen, 0);
        String expected = screen.getString(R.string.unable_to_get_track_info);
        host.until("toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts a compact screen and waits for its shipped playlist, expanded by its manager. */
    private <T extends Activity> T shipped(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        // Expected row counts of the two shipped playlists once expanded.
        int size = type == Audio278738.class ? 4 : 5;
        host.until(type.getSimpleName() + " rows", () -> ShowScreen.rows(screen).size() == size);
        return screen;
    }

    /** Picks the row menu's track info entry. */
    private static void select(Activity screen, int row) {
        Menu menu = PlaylistTest.rowMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            // Group id 6 marks the track info entry in the row menu.
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Fails the test if the row menu has no track info entry.
        throw new AssertionError("no track info entry");
    }

    /** Asks for a row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(Activity screen, int row) {
        select(screen, row);
        // Host.until keeps running worker threads and the looper, so the dialog may appear only
        // after several rounds.
        host.until("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // The id is assumed to name a TextView in the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
