/*
 * Drives the playlist managers of the four screens in SCREENS through Robolectric by starting
 * screens or services by hand. It records each manager's local broadcasts with listen, then checks
 * their order, the rows ShowScreen.rows reads off the list, the saved preferences and the files
 * left in app storage. The Playlist model is also tested directly for index bounds, repeat and
 * shuffle ordering, and a JSON save and load round trip. Each test gets a fresh host from setUp.
 * Package-visible static helpers build JSON fixtures, write files and read toolbar and row menus.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Issue 3: the playlist model, its managers and PlaylistAdapter, through the screens that use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Ends in a dot so a screen name can be appended to form action and class names, e.g. PACKAGE
     * + "Audio278741" + ".PlaylistManager.action.LOAD".
     */
    static final String PACKAGE = "com.obratix.pikatansikatanlondo.";
    /**
     * Prefix of every extra key the managers read or send, e.g. EXTRA + "FILENAME" or EXTRA +
     * "STATUS".
     */
    static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Milliseconds in 24 hours (86,400 s × 1000), used for file timestamps and max ages.
     */
    static final long DAY = 86400000L;
    /**
     * Screens looped over by the tests that must hold for every playlist manager; manager(screen)
     * resolves each name to its _PlaylistManager class.
     */
    private static final String[] SCREENS = {"Audio278736", "Audio278738", "Audio278741", "Audio278743"};
    private Host host;

    @Before
    public void setUp() {
        // A new host per test, so no test sees another's app state.
        host = new Host();
    }

    @Test
    public void expandableScreenExpandsSavesThenLoadsTheSavedFile() {
        // This screen is expected to show four rows once its playlist is expanded.
        expandsSavesThenLoads(host, Audio278741.class, 4);
    }

    @Test
    public void refreshExpandsAgainWithTheProgressShown() {
        // Registered before the activity is built so the first broadcasts are not missed.
        List<String> heard = listen(host.app, "Audio278741");
        Audio278741 screen = Robolectric.buildActivity(Audio278741.class).setup().get();
        // The first start expands and saves; waiting for PLAYLIST_SAVED before clearing keeps
        // those broadcasts out of the list checked below.
        host.until("saved", () -> heard.contains("PLAYLIST_SAVED"));
        heard.clear();
        MenuItem refresh = toolbarMenu(screen).findItem(R.id.refresh);
        // Selecting refresh is handled (returns true) and expands the item's action view while the
        // work runs.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.until("expanded and saved", () -> heard.contains("PLAYLIST_SAVED"));
        // Exactly EXPANDED then SAVED: a refresh rebuilds the playlist, so no LOADED or NOT_LOADED
        // broadcast appears.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The action view is collapsed again once saving is done.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void bundledScreenBuildsItsPlaylistAtOnce() {
        Audio278736 screen = Robolectric.buildActivity(Audio278736.class).setup().get();
        // The bundled playlist's rows are present right after setup, with nothing to wait for.
        assertEquals("Morning Song - A short bundled tune", ShowScreen.rows(screen).get(0));
        assertEquals(3, ShowScreen.rows(screen).size());
        // Drains every service start Robolectric recorded; none may target a class whose name ends
        // in PlaylistManager.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        assertNull(toolbarMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void shuffleAndRepeatControlsChangeAndPersistTheModes() {
        ActivityController<Audio278736> first = Robolectric.buildActivity(Audio278736.class).setup();
        // The modes are persisted in the preferences file named PACKAGE + "AudioActivity".
        SharedPreferences prefs = host.app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE);
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Three clicks on the repeat indicator must store ONE_TRACK, ALL_TRACKS, then OFF, in that
        // order.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            first.get().findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        Menu menu = toolbarMenu(first.get());
        // Items and modes are paired by index; even indexes are shuffle entries stored under
        // PLAYLIST_MODE and odd ones are repeat entries under REPEAT_MODE, so i % 2 picks the key,
        // e.g. i = 1 expects REPEAT_MODE == ONE_TRACK.
        int[] items = {R.id.shuffle_mode_off, R.id.repeat_mode_single, R.id.shuffle_mode_on, R.id.repeat_mode_all};
        String[] modes = {"SEQUENTIAL", "ONE_TRACK", "SHUFFLE", "ALL_TRACKS"};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(modes[i], prefs.getString(i % 2 == 0 ? "PLAYLIST_MODE" : "REPEAT_MODE", null));
        }
        // A new activity after the first is destroyed must restore the menu checks from the last
        // pair written: SHUFFLE and ALL_TRACKS.
        first.pause().stop().destroy();
        Menu restarted = toolbarMenu(Robolectric.buildActivity(Audio278736.class).setup().get());
        assertTrue(restarted.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(restarted.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void loadWithoutFileNameOrOfAMalformedFileEndsInErrorLoading() throws Exception {
        writeFile(host.app, "broken.json", "{not json");
        // For each manager, a LOAD without a FILENAME extra must broadcast ERROR:ERROR_LOADING,
        // and a LOAD of a file holding invalid JSON must broadcast
        // PLAYLIST_NOT_LOADED:ERROR_LOADING.
        for (String screen : SCREENS) {
            List<String> heard = listen(host.app, screen);
            host.app.startService(new Intent(PACKAGE + screen + ".PlaylistManager.action.LOAD", null, host.app, manager(screen)));
            host.until(screen + " error", () -> heard.contains("ERROR:ERROR_LOADING"));
            host.app.startService(new Intent(PACKAGE + screen + ".PlaylistManager.action.LOAD", null, host.app, manager(screen))
                    .putExtra(EXTRA + "FILENAME", "broken.json"));
            // Waiting for a second entry makes heard.get(1) the reply to the broadcast for the
            // malformed file.
            host.until(screen + " not loaded", () -> heard.size() == 2);
            assertEquals(screen, "PLAYLIST_NOT_LOADED:ERROR_LOADING", heard.get(1));
        }
    }

    @Test
    public void cancelStopsAnExpand() throws Exception {
        // One template with an id and a path seeds every manager class, through its static setter,
        // with a playlist before any expand is sent.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(host.app);
        template.id = "cancelled";
        template.path = "Cancelled/playlist";
        Audio278736_PlaylistManager.setPlaylist(template.build());
        Audio278738_PlaylistManager.setCurrentPlaylist(template.build());
        Audio278741_PlaylistManager.setLoadedPlaylist(template.build());
        Audio278743_PlaylistManager.setCurrentPlaylist(template.build());
        for (String screen : SCREENS) {
            List<String> heard = listen(host.app, screen);
            // The service is only created, so onStartCommand is called by hand below with chosen
            // start ids.
            Service manager = Robolectric.buildService(manager(screen)).create().get();
            // The manager's private mServiceLooper is read by reflection so a Handler can queue
            // tasks on the manager's own worker thread.
            Handler worker = new Handler(ReflectionHelpers.<Looper>getField(manager, "mServiceLooper"));
            CountDownLatch hold = new CountDownLatch(1);
            // The first task blocks the worker on the latch, so both commands below are submitted
            // while the worker is still held.
            worker.post(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            String prefix = PACKAGE + screen + ".PlaylistManager.";
            Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager.getClass())
                    .putExtra(EXTRA + "FILENAME", "cancelled.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // The resource name is screen + "_track_" + the key lowercased with "track_" removed,
            // e.g. TRACK_TYPES for Audio278741 gives Audio278741_track_types, and FILES gives
            // Audio278741_track_files; getIdentifier looks up the id at run time.
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
                expand.putExtra(EXTRA + array + "_RES_ID", host.app.getResources().getIdentifier(name, "array", host.app.getPackageName()));
            }
            // Start ids 1 and 2 order the commands: expand first, then cancel.
            manager.onStartCommand(expand, 0, 1);
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, manager.getClass()), 0, 2);
            // Releasing the latch lets the worker run. A task posted after that counts down only
            // once everything queued before it has run, so the await shows the worker has drained.
            hold.countDown();
            CountDownLatch drained = new CountDownLatch(1);
            worker.post(drained::countDown);
            assertTrue(drained.await(10, TimeUnit.SECONDS));
            host.run();
            // The only broadcast must be ERROR with status CANCELLED_EXPANDING; no expand, no save
            // and no cancelled.json on disk.
            assertEquals(screen, Collections.singletonList("ERROR:CANCELLED_EXPANDING"), heard);
            assertFalse(screen, heard.contains("PLAYLIST_EXPANDED"));
            assertFalse(screen, host.app.getFileStreamPath("cancelled.json").exists());
        }
    }

    @Test
    public void savedFileOlderThanMaxAgeIsStaleAndExpandedAgain() throws Exception {
        List<String> heard = listen(host.app, "Audio278741");
        long now = System.currentTimeMillis();
        // Each case is {file timestamp, MAX_AGE_MILLISECS, expect loaded}. Case one: a timestamp
        // an hour ahead of now with a one-day max age must be STALE. Case two: a two-day-old
        // timestamp with a max age of 0 must load.
        long[][] cases = {{now + 3600000L, DAY, 0}, {now - 2 * DAY, 0, 1}};
        for (long[] c : cases) {
            writeFile(host.app, "Audio278741_playlist.json", playlistJson("Audio278741", c[0], track("http://audio.example.com/old.mp3", "Old Song", "REMOTE")));
            heard.clear();
            host.app.startService(new Intent(PACKAGE + "Audio278741.PlaylistManager.action.LOAD", null, host.app, Audio278741_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", "Audio278741_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", c[1]));
            host.until("load", () -> !heard.isEmpty());
            // c[2] picks the expected broadcast: 1 gives PLAYLIST_LOADED, 0 gives
            // PLAYLIST_NOT_LOADED:STALE.
            assertEquals(c[2] == 1 ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED:STALE", heard.get(0));
        }
        // A screen started over a two-day-old file must first report STALE and then expand, so its
        // first row comes from the expanded tracks and not from the file's single Old Song row.
        writeFile(host.app, "Audio278741_playlist.json", playlistJson("Audio278741", now - 2 * DAY, track("http://audio.example.com/old.mp3", "Old Song", "REMOTE")));
        heard.clear();
        Audio278741 screen = Robolectric.buildActivity(Audio278741.class).setup().get();
        host.until("expanded", () -> heard.contains("PLAYLIST_EXPANDED"));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));
        assertEquals("Online Song One - Downloadable song 1", ShowScreen.rows(screen).get(0));
    }

    @Test
    public void indexesStayInBoundsAndPlayOrderFollowsTheModes() {
        // Four tracks with null titles, descriptions and types.
        Playlist p = new Playlist.PlaylistExpander("id", "Folder/name").addTracks(
                new String[] {"a.wav", "b.wav", "c.wav", "d.wav"}, null, null, null).build();
        // Out-of-range indexes: getItem returns null for -1 and for size(), and setCurrentIndex(4)
        // leaves the current index at -1.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(4));
        p.setCurrentIndex(4);
        assertEquals(-1, p.getCurrentIndex());
        // Before any repeat mode is assigned, next from the last index returns false, while
        // previous still steps back from 3 to 2.
        p.setCurrentIndex(3);
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        // ONE_TRACK keeps the index when a track ends (3 stays 3), but previous still steps back
        // to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        assertEquals(1, p.indexOf("b.wav"));

        // Items are captured by reference before shuffling so assertSame can show that shuffle
        // changes only the play order and leaves getItem(i) as it was.
        List<AudioItem> before = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            before.add(p.getItem(i));
        }
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Follows next from the current index, capped at 8 entries. With repeat OFF, a shuffled
        // pass must start at index 2, visit each of the four indexes exactly once and then return
        // false.
        List<Integer> visited = new ArrayList<>(Collections.singletonList(p.getCurrentIndex()));
        while (visited.size() < 8 && p.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(2, (int) visited.get(0));
        assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(new TreeSet<>(visited)));
        assertEquals(4, visited.size());
        for (int i = 0; i < p.size(); i++) {
            assertSame(before.get(i), p.getItem(i));
        }
        // Back in SEQUENTIAL mode, next from 1 gives 2.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void playlistSurvivesAJsonRoundTrip() throws Exception {
        // The path's part before the slash, "Audio278741", must come back as loaded.folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("the-id", "Audio278741/playlist");
        expander.title = "Title";
        expander.creator = "Creator";
        // A bundled file, a remote mp3 and a stream; the second type string is empty and must end
        // up as TrackType.REMOTE.
        Playlist saved = expander.addTracks(new String[] {"song.wav", "http://audio.example.com/a.mp3", "http://stream.example.com:8000/"},
                new String[] {"Song", "Remote", "Live"}, new String[] {"Bundled", "Download", "Stream"}, new String[] {"file", "", "live"}).build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        new Playlist.PlaylistLoader(saved).save(host.app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "round.json");
        // The loaded timestamp must be within 60 s of now, so saving stamps the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist loaded = loader.build(host.app);
        assertTrue(loaded.isSimilarTo(saved));
        assertEquals("Audio278741", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Title Creator", loaded.title + " " + loaded.creator);
        for (int i = 0; i < 3; i++) {
            AudioItem a = saved.getItem(i), b = loaded.getItem(i);
            // Joining uri, title, description and type compares all four fields in one assertion.
            assertEquals(a.uri + a.title + a.description + a.type, b.uri + b.title + b.description + b.type);
        }
        assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(1).type);

        // A malformed file does not throw from load; the failure shows through isFailed.
        writeFile(host.app, "broken.json", "{not json");
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(host.app, "broken.json");
        assertTrue(broken.isFailed());
    }

    @Test
    public void rowsHighlightTheCurrentTrackAndOfferTheEntriesThatApply() {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio278741 screen = Robolectric.buildActivity(Audio278741.class).setup().get();
        host.until("rows", () -> ShowScreen.rows(screen).size() == 4);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A click on row 1 is expected to start playback in AudioService.
        list.getChildAt(1).performClick();
        AudioService service = host.service(AudioService.class);
        host.until("playing", () -> service.getState() == AudioService.PlaybackState.Playing);
        // Measures and lays out the list again so the row views show the playing state before they
        // are read.
        ShowScreen.rows(screen);
        for (int i = 0; i < 4; i++) {
            // Only row 1 may be activated and show "Playing" in its state text.
            assertEquals(i == 1, list.getChildAt(i).isActivated());
            assertEquals(i == 1 ? "Playing" : "", ((TextView) list.getChildAt(i).findViewById(R.id.row_state)).getText().toString());
        }
        // Menu groups 11–19 differ by row: the playing row 1 gets 11, 12, 13, 16, 17, 18 and 19,
        // row 0 gets 11, 12, 13, 14 and 19, and row 3 gets only 14.
        assertEquals(Arrays.asList(11, 12, 13, 16, 17, 18, 19), rowGroups(screen, 1));
        assertEquals(Arrays.asList(11, 12, 13, 14, 19), rowGroups(screen, 0));
        assertEquals(Collections.singletonList(14), rowGroups(screen, 3));
    }

    /** The first start expands and saves the playlist file of that many rows; a restart loads that file. */
    static void expandsSavesThenLoads(Host host, Class<? extends Activity> type, int size) {
        // Broadcast actions and the file name both derive from the class's simple name, e.g.
        // Audio278741 gives Audio278741_playlist.json.
        String name = type.getSimpleName();
        List<String> heard = listen(host.app, name);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(type).setup();
        host.until("saved", () -> heard.contains("PLAYLIST_SAVED"));
        // With no file yet: NOT_LOADED with status NOT_FOUND, then EXPANDED, then SAVED, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(host.app.getFileStreamPath(name + "_playlist.json").exists());
        List<String> rows = ShowScreen.rows(first.get());
        assertEquals(size, rows.size());
        // The first activity is torn down before the second is built.
        first.pause().stop().destroy();
        host.run();
        heard.clear();
        Activity second = Robolectric.buildActivity(type).setup().get();
        host.until("loaded", () -> heard.contains("PLAYLIST_LOADED"));
        assertFalse(heard.contains("PLAYLIST_NOT_LOADED") || heard.contains("PLAYLIST_EXPANDED"));
        // The loaded playlist must show the same rows in the same order.
        assertEquals(rows, ShowScreen.rows(second));
    }

    /** Records a screen's playlist manager broadcasts as "NAME" or "NAME:STATUS". */
    static List<String> listen(Context context, String screen) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // One filter covers the five broadcast actions of that screen's manager.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the action's last dot, plus ":STATUS" when the status extra
                // is set, e.g. "...broadcast.PLAYLIST_NOT_LOADED" with NOT_FOUND gives
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
        return heard;
    }

    /**
     * Builds the file by plain concatenation with no escaping. The id is PACKAGE + screen, and the
     * name ends with the screen name minus its first five characters, e.g. "Audio278741" gives
     * "278741".
     */
    static String playlistJson(String screen, long timestamp, String... tracks) {
        return "{\"timestamp\":" + timestamp + ",\"id\":\"" + PACKAGE + screen + "\",\"name\":\"" + screen
                + "/playlist_763798_245788_" + screen.substring(5) + "\",\"tracks\":[" + String.join(",", tracks) + "]}";
    }

    static String track(String uri, String title, String type) {
        // The description is the title with " info" appended.
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"" + title + " info\",\"type\":\"" + type + "\"}";
    }

    /**
     * Writes UTF-8 text to app-private storage, replacing any earlier file of that name;
     * try-with-resources closes the stream.
     */
    static void writeFile(Context context, String name, String text) throws Exception {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    static Menu toolbarMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The row's context menu, as the list builds it on a long press. */
    static Menu rowMenu(Activity screen, int row) {
        // Lays out the list first so the row's view exists before getChildAt reads it.
        ShowScreen.rows(screen);
        // The row view's own context-menu creation fills this builder, giving the same items a
        // long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the distinct group ids in 11–19 in ascending order and ignores other items; each
     * counted item's id must equal the row index.
     */
    private static List<Integer> rowGroups(Activity screen, int row) {
        Menu menu = rowMenu(screen, row);
        TreeSet<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() >= 11 && item.getGroupId() <= 19) {
                assertEquals(row, item.getItemId());
                groups.add(item.getGroupId());
            }
        }
        return new ArrayList<>(groups);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> manager(String screen) {
        try {
            return (Class<? extends Service>) Class.forName(PACKAGE + screen + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
