/*
 * Drives AudioService through real screen activities and checks the service's playback state, the
 * shown title and time, the play and pause buttons, and the player position. setUp registers a
 * 5000 ms track with no preparation delay for rows 1 to 3 of both screens. Each test opens a
 * screen with open(), which waits for its rows. It then taps a row, clicks a button or picks a
 * menu item, and each of these ends in host.run(), which hands started intents to the service and
 * drains the main looper. Playback time moves only through idle(), which advances the main
 * looper's clock. The shown field keeps one screen resumed at a time.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * AudioService playback as the two whole screens drive it (row taps, control buttons, seek bar,
 * options menu), the rules of track end, position and resume, and the cache autoplay request.
 * ShadowMediaPlayer stands for the device's player: every track lasts 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Used to build the action and extra keys of the PLAY intent in the cache autoplay test.
     */
    private static final String PREFIX = "com.obratix.pikatansikatanlondo.";
    /**
     * Index s of SCREENS, TITLES and source(s, …) must agree: 0 is the screen with bundled assets,
     * 1 the screen with remote URLs.
     */
    private static final Class<?>[] SCREENS = {Audio278736.class, Audio278741.class};
    /**
     * TITLES[s][r] is the title of row r on screen s, which is track r + 1 of source(s, r + 1).
     */
    private static final String[][] TITLES = {
            {"Morning Song", "Evening Song", "Night Song"},
            {"Online Song One", "Online Song Two", "Online Song Three"}};

    /**
     * A fresh Host per test, whose constructor clears the shared LocalBroadcastManager.
     */
    private Host host;
    /**
     * The Host constructor already created this instance to take its binder, so the screens bind
     * to the same object the tests query.
     */
    private AudioService service;
    /**
     * Kept so open() can pause and stop the previous screen before starting the next.
     */
    private ActivityController<? extends Activity> shown;

    @Before
    public void setUp() throws IOException {
        // Asset sources are told apart by their offset in the resource apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        // host.service caches by class, so this returns the instance built for binding, not a new
        // one.
        service = host.service(AudioService.class);
        // MediaInfo(5000, 0) means a 5000 ms duration and a 0 ms preparation delay. Later play()
        // calls for the same source replace these entries.
        for (int track = 1; track <= 3; track++) {
            play(source(0, track), new MediaInfo(5000, 0));
            play(source(1, track), new MediaInfo(5000, 0));
        }
    }

    @Test
    public void tappedRowPlaysItsTrack() throws IOException {
        // Both iterations share one service, so the second screen's tap replaces whatever the
        // first screen left playing.
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            tap(screen, 1);
            untilPlaying(TITLES[s][1]);
            assertEquals(TITLES[s][1], text(screen, R.id.track_title));
            // The 5000 ms duration is shown as minutes:seconds, "0:05".
            assertEquals("0:05", text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void pauseAndPlayButtonsActOnTheTrack() throws IOException {
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            tap(screen, 0);
            untilPlaying(TITLES[s][0]);
            click(screen, R.id.pause);
            assertTrue(service.isPaused());
            click(screen, R.id.play);
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(TITLES[s][0], text(screen, R.id.track_title));
        }
    }

    @Test
    public void nextAndPrevButtonsStepThroughThePlaylist() throws IOException {
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            tap(screen, 0);
            untilPlaying(TITLES[s][0]);
            click(screen, R.id.next);
            untilPlaying(TITLES[s][1]);
            assertEquals(TITLES[s][1], text(screen, R.id.track_title));
            click(screen, R.id.prev);
            untilPlaying(TITLES[s][0]);
            assertEquals(TITLES[s][0], text(screen, R.id.track_title));
        }
    }

    @Test
    public void seekBarDragSeeksTheTrack() throws IOException {
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            tap(screen, 0);
            untilPlaying(TITLES[s][0]);
            SeekBar bar = screen.findViewById(R.id.seekbar);
            assertEquals(5000, bar.getMax());
            // Calls the listener directly with fromUser true, as a drag to 3000 of 5000 would.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
            host.run();
            // The upper bound leaves 1000 ms for the clock movement that UI frames cause.
            assertBetween(3000, service.getCurrentPosition(), 4000);
            assertEquals("0:03", text(screen, R.id.time_current));
        }
    }

    @Test
    public void menuStopStopsAndKeepsThePlaylist() throws IOException {
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            tap(screen, 0);
            untilPlaying(TITLES[s][0]);
            menu(screen, R.id.stop);
            assertTrue(service.isStopped());
            // The title is cleared on stop while the playlist's first item remains.
            assertEquals("", text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(TITLES[s][0], service.getPlaylist().getItem(0).title);
        }
    }

    @Test
    public void finishedTrackAdvancesToTheNext() throws IOException {
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            tap(screen, 0);
            untilPlaying(TITLES[s][0]);
            // Idling the full 5000 ms lets the track reach its end, so completion starts the next
            // row.
            idle(5000);
            untilPlaying(TITLES[s][1]);
            assertEquals(TITLES[s][1], text(screen, R.id.track_title));
        }
    }

    @Test
    public void trackWhoseSourceFailsShowsTheError() throws IOException {
        // Screen 0's third track fails when its source is set. Screen 1's third track prepares but
        // reports an error 500 ms into playback.
        ShadowMediaPlayer.addException(source(0, 3), new IOException("missing"));
        MediaInfo failing = new MediaInfo(5000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        play(source(1, 3), failing);
        for (int s = 0; s < 2; s++) {
            Activity screen = open(s);
            tap(screen, 2);
            // 1000 ms passes the 500 ms error offset, so both failure paths have fired before the
            // checks.
            idle(1000);
            assertTrue(service.isStopped());
            assertEquals("Unable to play " + TITLES[s][2], text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    /** OFF stops after the last track, ALL_TRACKS wraps, ONE_TRACK replays, SHUFFLE plays each once. */
    @Test
    public void repeatAndShuffleModesDecideTheTrackAfterTheEnd() throws IOException {
        // Row 2 is the last track, so under the repeat mode in force at the start, its end stops
        // playback.
        Activity screen = open(0);
        tap(screen, 2);
        untilPlaying(TITLES[0][2]);
        idle(5000);
        assertTrue(service.isStopped());

        menu(screen, R.id.repeat_mode_all);
        tap(screen, 2);
        untilPlaying(TITLES[0][2]);
        idle(5000);
        // With repeat all, the end of the last row wraps to row 0.
        untilPlaying(TITLES[0][0]);

        menu(screen, R.id.repeat_mode_single);
        // Under repeat single, row 0 starts again: its position below 1000 ms shows a restart
        // rather than a continued track.
        idle(5000);
        untilPlaying(TITLES[0][0]);
        assertBetween(0, service.getCurrentPosition(), 1000);

        menu(screen, R.id.repeat_mode_all);
        menu(screen, R.id.shuffle_mode_on);
        Set<String> played = new HashSet<>();
        // Three track ends under shuffle must yield three different titles. A set size of 3 shows
        // that no track repeated before each had played.
        for (int i = 0; i < 3; i++) {
            idle(5000);
            host.until("next shuffled track", service::isPlaying);
            played.add(service.getNowPlayingText());
        }
        assertEquals(3, played.size());
    }

    @Test
    public void positionAndDurationAreMinusOneWhileNothingIsPrepared() throws IOException {
        // Before any tap nothing is prepared, so both values are -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        // Replaces track 1's entry with a 1000 ms preparation delay, so the tap leaves the service
        // loading until idle(1000).
        play(source(0, 1), new MediaInfo(5000, 1000));
        Activity screen = open(0);
        tap(screen, 0);
        assertTrue(service.isLoading());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getDuration());
        menu(screen, R.id.stop);
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void playAfterPauseResumesWhereItPaused() throws IOException {
        Activity screen = open(0);
        tap(screen, 0);
        untilPlaying(TITLES[0][0]);
        // At about 2000 ms in, the pause is taken. The 1000 ms idle while paused must not move the
        // position, so play resumes within [paused, paused + 1000).
        idle(2000);
        click(screen, R.id.pause);
        int paused = service.getCurrentPosition();
        idle(1000);
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertBetween(paused, service.getCurrentPosition(), paused + 1000);
    }

    /** The PLAY a finished cache download sends for a playlist the service does not hold. */
    @Test
    public void cacheAutoplayLoadsItsPlaylistThenPlaysTheTrack() throws IOException {
        // Opens screen 1 only to read its playlist id. Screen 0 is then played so that the service
        // holds a different playlist when PLAY arrives.
        open(1);
        String id = service.getPlaylist().id;
        open(0);
        tap(shown.get(), 0);
        untilPlaying(TITLES[0][0]);
        // The load intent below names this file, so the test waits until screen 1's playlist has
        // been saved.
        host.until("saved playlist", () -> host.app.getFileStreamPath("Audio278741_playlist.json").exists());

        // Wrapped in a PendingIntent so the service can ask for the playlist it does not hold.
        Intent load = Audio278741_PlaylistManager.createLoadIntent(host.app, "Audio278741_playlist.json");
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", id)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio278741_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", TITLES[1][1])
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        // Robolectric only records the start. untilPlaying's host.run() delivers it to the
        // service.
        host.app.startService(play);
        untilPlaying(TITLES[1][1]);
        assertEquals(id, service.getPlaylist().id);
        // Track index 1 is the second row, hence track2.mp3.
        assertEquals("http://audio.example.com/278741/track2.mp3", service.getCurrentItem().uri);
    }

    /** A bundled file of another screen's folder under the same name is another track. */
    @Test
    public void sameFileNameOfAnotherScreenPlaysFromItsOwnFolder() throws IOException {
        // The other screen's track1.wav sits at its own offset in the apk, so it gets its own
        // "asset@offset" key, separate from source(0, 1).
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio278738/track1.wav")) {
            play(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo(5000, 0));
        }
        Activity compact = Robolectric.buildActivity(Audio278738.class).setup().get();
        host.until("rows", () -> ShowScreen.rows(compact).size() == 4);
        tap(compact, 0);
        untilPlaying("First Tune");
        tap(open(0), 0);
        untilPlaying(TITLES[0][0]);
        // Reads the service's private "player" field. Its source must be screen 0's own asset
        // offset, not the one just played from the same file name.
        assertEquals(source(0, 1), shadowOf(ReflectionHelpers.<MediaPlayer>getField(service, "player")).getDataSource());
    }

    /** Starts a screen (stopping the one shown before) and waits for its rows. */
    private Activity open(int screen) {
        if (shown != null) {
            // pause().stop() follows the activity lifecycle order before the next screen's setup()
            // runs create, start and resume.
            shown.pause().stop();
        }
        shown = Robolectric.buildActivity(SCREENS[screen].asSubclass(Activity.class)).setup();
        Activity activity = shown.get();
        // More than two rows means the screen's playlist has loaded.
        host.until(activity.getLocalClassName() + " rows", () -> ShowScreen.rows(activity).size() > 2);
        return activity;
    }

    /** A track's data source: screen 0's bundled assets, screen 1's remote URLs. */
    private DataSource source(int screen, int track) throws IOException {
        if (screen == 1) {
            return DataSource.toDataSource("http://audio.example.com/278741/track" + track + ".mp3");
        }
        // The descriptor is closed after use. The key comes from the offset through the transform
        // set in setUp, matching what the service's player opens.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio278736/track" + track + ".wav")) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static void play(DataSource source, MediaInfo info) {
        // Robolectric looks up media info by data source when a player is given that source.
        ShadowMediaPlayer.addMediaInfo(source, info);
    }

    private void tap(Activity screen, int row) {
        // rows() is called for its effect before the list's child views are read; its result is
        // unused.
        ShowScreen.rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    /** Clicks a control button, which must be visible. */
    private void click(Activity screen, int id) {
        View button = screen.findViewById(id);
        // Guards the visibility contract, so clicking a hidden button fails instead of passing
        // silently.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        host.run();
    }

    private void menu(Activity screen, int id) {
        // Triggers the activity's options menu handler as if the user picked the item.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void untilPlaying(String title) {
        // Both the current item and the now-playing text must match, so a state left over from the
        // previous track cannot satisfy the wait.
        host.until(title, () -> service.isPlaying() && service.getCurrentItem() != null
                && title.equals(service.getCurrentItem().title) && title.equals(service.getNowPlayingText()));
    }

    /** UI frames move the clock a little, so positions are checked within a range. */
    private static void assertBetween(int low, int value, int high) {
        // The range is half-open: low is included, high is not.
        assertTrue(value + " not in [" + low + ", " + high + ")", value >= low && value < high);
    }

    private static void idle(long ms) {
        // Advances the main looper's fake clock and runs the tasks that fall due, which is how
        // playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
