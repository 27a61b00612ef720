package com.obratix.pikatansikatanlondo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * AudioService plays the tracks of its playlist with a MediaPlayer. Screens bind it to read its
 * state and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents. Every change is sent as a
 * local broadcast (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR).
 * <p>
 * A track plays from its file in the audio cache when there is one, else from its URL
 * (streaming), else from the bundled asset in the playlist's folder.
 */
public class AudioService extends Service {

    /**
     * The playback states; their names travel in the STATE extra
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.obratix.pikatansikatanlondo.audio.action.";
    private static final String BROADCAST_PREFIX = "com.obratix.pikatansikatanlondo.broadcast.";
    private static final String EXTRA_PREFIX = "com.obratix.pikatansikatanlondo.extra.";

    /**
     * The audio cache file the screens switch the cache service to
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, or null; read by the playlist hooks on the managers' worker threads
     */
    private static volatile AudioService instance;

    /**
     * Offset in ms at which the next newly loaded track starts, 0 means from the start
     */
    public int playbackPosition;

    // Volatile: CacheSyncTask reads these from a background thread.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * The asset folder of the playlist the current item was loaded from
     */
    private String currentFolder;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile boolean autoResume;
    private volatile String nowPlayingText = "";

    /**
     * Id of the playlist a cache autoplay request waits for, or null
     */
    private volatile String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    private MediaPlayer player;
    private Handler handler;

    private final PlayerListener playerListener = new PlayerListener();

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Binding never starts playback, whatever the intent
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Playlist p = playlist;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && p != null) {
            p.previous();
            playCurrent();
        } else if (getNextAction().equals(action) && p != null) {
            if (p.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (-1 = the current or first track). A cache autoplay request for a playlist
     * the service does not hold first sends its PLAYLIST_LOAD_INTENT and plays once
     * playlistLoaded delivers that playlist.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        Playlist p = playlist;
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            autoResume = true;
            pendingPlaylistId = playlistId;
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (title != null) {
                nowPlayingText = title;
                broadcastNowPlayingText();
            }
            sendLoadIntent();
            return;
        }
        pendingPlaylistId = null;
        play(index);
    }

    /**
     * Plays the item at index of the playlist, resuming it when it is already the loaded item
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = Math.max(p.getCurrentIndex(), 0);
        }
        AudioItem item = p.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        p.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && isCurrent(item, p)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        load(item);
    }

    /**
     * True if the item of playlist p is the current item: two bundled files are the same track
     * only in the same folder
     */
    private boolean isCurrent(AudioItem item, Playlist p) {
        return item.isSameAs(currentItem) && (!item.isAsset() || TextUtils.equals(p.folder, currentFolder));
    }

    /**
     * Loads the playlist's current item from its start, or stops when there is none
     */
    private void playCurrent() {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getCurrentItem() : null;
        if (item != null) {
            load(item);
        } else {
            stop();
        }
    }

    /**
     * Prepares a new MediaPlayer for the item; it starts at playbackPosition once prepared
     */
    private void load(AudioItem item) {
        releasePlayer();
        boolean changed = !isCurrent(item, playlist);
        currentItem = item;
        currentFolder = playlist.folder;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            String cached = item.isRemote() ? getCachedFile(item.uri) : null;
            streaming = cached == null && item.isRemote();
            if (cached != null) {
                player.setDataSource(cached);
            } else if (streaming) {
                player.setDataSource(item.uri);
            } else {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_play_track, nowPlayingText));
            return;
        }
        setState(PlaybackState.Preparing);
        if (changed) {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        }
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    /**
     * Returns the path of the item's file in the audio cache, or null if it has none
     */
    private static String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Stops playback and keeps the playlist
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stops playback and reports the message. Stopped goes first: the screens blank the title on
     * Stopped, and the ERROR then shows the message there.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Sets the state, on the playlist too, and broadcasts STATE_CHANGED
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Plays the pending autoplay track of the delivered playlist unless a screen cleared
     * auto-resume meanwhile
     */
    private void adoptPending(Playlist loaded) {
        if (autoResume && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * Hook for the playlist managers (any thread): a freshly loaded playlist. A running service
     * waiting to autoplay a track of that playlist id adopts it on the main thread.
     *
     * @param loaded the loaded playlist, may be null
     */
    public static void playlistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPending(loaded);
                }
            });
        }
    }

    /**
     * Hook for the playlist managers (any thread): the playlist about to be replaced by its
     * expanded version. A service waiting for that playlist id sends its load intent again, so
     * the expanded playlist is loaded once the manager has saved it.
     *
     * @param beforeExpansion the playlist before expansion
     */
    public static void playlistExpanded(final Playlist beforeExpansion) {
        final AudioService service = instance;
        if (service != null && beforeExpansion != null && beforeExpansion.id != null
                && beforeExpansion.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (beforeExpansion.id.equals(service.pendingPlaylistId)) {
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    /**
     * Returns the playlist, which may be null or empty
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist (null allowed) without touching playback; the playlist takes over the
     * service's state
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        if (old != null && old != newPlaylist) {
            old.playerState = PlaybackState.Stopped;
        }
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
        playlist = newPlaylist;
    }

    /**
     * When true, a pending autoplay request plays once its playlist arrives; screens clear it
     * when they take over
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is being prepared
     */
    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True when a track is prepared (playing or paused), so position and duration are known
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the current item plays from its URL rather than from a cached file or asset
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Returns the playback position in ms, or -1 when no track is prepared
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Returns the duration in ms, or -1 when unknown (nothing prepared, live stream)
     */
    public int getDuration() {
        AudioItem item = currentItem;
        if (!isPrepared() || item == null || item.type.isLiveStream()) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /**
     * Seeks the prepared track (not a live stream) and broadcasts POSITION_CHANGED
     *
     * @param position the position in ms
     */
    public void seekTo(int position) {
        AudioItem item = currentItem;
        if (isPrepared() && item != null && !item.type.isLiveStream()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * Returns the title bar text: the track's title (or uri), the pending autoplay title, or ""
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Returns the item loaded in the service, or null
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Listens to the current MediaPlayer; events of a released player are ignored
     */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            if (playbackPosition > 0) {
                mp.seekTo(playbackPosition);
            }
            playbackPosition = 0;
            mp.start();
            setState(PlaybackState.Playing);
        }

        /**
         * Advances as the repeat mode says: ONE_TRACK replays, ALL_TRACKS wraps, OFF stops at the
         * end
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            Playlist p = playlist;
            if (mp != player) {
                return;
            }
            if (p == null) {
                stop();
                return;
            }
            if (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                playCurrent();
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(getString(R.string.unable_to_play_track, nowPlayingText));
            }
            return true;
        }
    }
}
