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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 8: the compact screens Audio278738 (bundled tracks) and Audio278743 (remote tracks and a
 * live stream): their playlist, playing a tapped row and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class CompactScreensTest {
    private Host host;
    private HttpServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    /** The status page the test server answers, or null for a 404 */
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            String body = page;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void remoteScreenExpandsThroughItsManagerThenLoadsTheSavedFile() {
        PlaylistTest.expandsSavesThenLoads(host, Audio278743.class);
    }

    @Test
    public void tappingARowPlaysIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = host.service(AudioService.class);
        for (Class<? extends Activity> type : Arrays.asList(Audio278738.class, Audio278743.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            host.until(type.getSimpleName() + " rows", () -> ShowScreen.rows(screen).size() == (type == Audio278738.class ? 3 : 4));
            ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
            String row = ShowScreen.rows(screen).get(2);
            host.until(type.getSimpleName() + " playing", () -> service.getState() == AudioService.PlaybackState.Playing
                    && row.equals(service.getCurrentItem().title + " - " + service.getCurrentItem().description));
        }
    }

    @Test
    public void bundledTrackInfoShowsTheTrackTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio278738 screen = Robolectric.buildActivity(Audio278738.class).setup().get();
        Dialog info = trackInfo(screen, 1);
        assertEquals(Arrays.asList("Second Tune", "Tag Artist", "Tag Album", "1999", "Bundled tune two"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
    }

    @Test
    public void liveStreamInfoShowsItsStatusPage() throws Exception {
        page = "<html><body>5,1,10,100,4,128,Artist - Song</body></html>";
        Audio278743 screen = liveScreen();
        Dialog info = trackInfo(screen, 0);
        assertTrue(text(info, R.id.title_text).matches("(?s)On Air\\s+Artist - Song"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failingStatusPageShowsTheItemOnlyAndIsNotFetchedAgain() throws Exception {
        Audio278743 screen = liveScreen();
        for (int ask = 0; ask < 2; ask++) {
            Dialog info = trackInfo(screen, 0);
            assertEquals(Arrays.asList("On Air", "On Air info", View.GONE), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.description_text), info.findViewById(R.id.shoutcast_text).getVisibility()));
            assertEquals(1, fetches.get());
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void failingAssetOpenShowsAToast() throws Exception {
        Audio278743 screen = liveScreen();
        select(screen, 1);
        String expected = screen.getString(R.string.unable_to_get_track_info);
        host.until("toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Audio278743 with a saved playlist of a live stream on the test server and a missing bundled file. */
    private Audio278743 liveScreen() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PlaylistTest.writeFile(host.app, "Audio278743_playlist.json", PlaylistTest.playlistJson("Audio278743", System.currentTimeMillis(),
                PlaylistTest.track(uri, "On Air", "LIVE"), PlaylistTest.track("missing.wav", "Gone", "FILE")));
        Audio278743 screen = Robolectric.buildActivity(Audio278743.class).setup().get();
        host.until("rows", () -> ShowScreen.rows(screen).size() == 2);
        return screen;
    }

    /** Picks the row menu's track info entry. */
    private static void select(Activity screen, int row) {
        Menu menu = PlaylistTest.rowMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    /** Asks for a row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(Activity screen, int row) {
        select(screen, row);
        host.until("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
