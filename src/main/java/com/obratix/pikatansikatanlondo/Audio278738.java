package com.obratix.pikatansikatanlondo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Compact audio screen of bundled tracks and a live stream. The playlist is loaded, expanded from
 * the Audio278738_track_* arrays (also by the Refresh action) and saved through
 * Audio278738_PlaylistManager; a tapped row plays through AudioService and the row menu shows
 * track info (dialog 3 while fetching, dialog 2 with the result, through the helper classes at
 * the end of this file).
 */
public class Audio278738 extends AndromoActivity
        implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static final String MANAGER_PREFIX = Audio278738_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.obratix.pikatansikatanlondo.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio278738_playlist.json";
    private static ActivityHelper helper = new ActivityHelper();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    private boolean serviceBound;
    private MenuItem refreshMenuItem;
    /**
     * The refresh indicator was asked for before the menu existed.
     */
    private boolean progressPending;
    final Handler handler = new Handler();
    View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). They survive
     * recreation through onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3, and the task fetching it.
     */
    AudioItem pendingItem;
    AsyncTask pendingTask;
    /**
     * URI of the last live stream whose status page could not be read; it is not fetched again.
     */
    volatile String lastBadUrl;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            // A service already playing this playlist (e.g. before a rotation) keeps its own
            // copy; the list shows that one so the current row and its state follow playback.
            Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
            if (playlist != null && playlist.isSimilarTo(servicePlaylist)) {
                playlist = servicePlaylist;
                ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * Handles Audio278738_PlaylistManager broadcasts: a loaded or expanded playlist is shown, a
     * missing or stale one is expanded from the resource arrays, and an expand result or error
     * ends the refresh indicator. AudioService state and track changes redraw the rows, so the
     * current row and its state text stay right.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.startsWith(MANAGER_PREFIX)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            } else {
                boolean expanded = (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action);
                Playlist loaded = Audio278738_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // A reload holds what the service may be playing already: its own copy is
                    // shown then. A refresh (expansion) replaces the list, in the service too, at
                    // the track it plays, so that row stays marked.
                    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                    if (!expanded && playlist.isSimilarTo(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (playlist.isSimilarTo(servicePlaylist)) {
                        playlist.setCurrentIndex(playlist.indexOf(servicePlaylist.getUri(servicePlaylist.getCurrentIndex())));
                        audioService.setPlaylist(playlist);
                    }
                    ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
                }
                if (expanded) {
                    hideRefreshAction();
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio278738_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio278738_activity_title);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio278738));
        // The list arrives through the receiver. While the manager is busy its result is
        // awaited; otherwise the saved playlist is loaded (expanded when missing or stale).
        if (!Audio278738_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist();
        } else if (Audio278738_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
        }
    }

    /**
     * Picks up a load or expansion that finished while the screen was stopped, when its
     * broadcast could not be received.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status = Audio278738_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent intent = new Intent("com.obratix.pikatansikatanlondo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter("com.obratix.pikatansikatanlondo.broadcast.STATE_CHANGED");
        filter.addAction("com.obratix.pikatansikatanlondo.broadcast.TRACK_CHANGED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Saved unless the manager is saving, or expanding (that saves the new list itself).
        if (playlist != null && !Audio278738_PlaylistManager.isSavingOrExpanding(this)) {
            Audio278738_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio278738_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE));
        }
        hideRefreshAction();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            audioService = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Only Refresh applies to this screen; the menu's other items are removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode}) {
            menu.removeItem(id);
        }
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressPending) {
            showRefreshAction();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the refresh progress (the item's action view), or once the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * Asks the manager for the saved playlist if at most one day old; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist() {
        startService(new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio278738_PlaylistManager.class)
            .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE)
            .putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24));
    }

    /**
     * Hands the manager a trackless playlist with this screen's path and id, to be expanded from
     * the resource arrays and saved; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio278738/playlist_763798_245788_278738";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.id = getClass().getName();
        Audio278738_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio278738_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio278738_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio278738_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio278738_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio278738_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    /**
     * Marks the row current and plays it through the service; before the service connects only
     * the row is marked. A position with no item (such as RecyclerView.NO_POSITION) is ignored.
     */
    private void playTrack(int position) {
        if (playlist == null || playlist.getItem(position) == null) {
            return;
        }
        playlist.setCurrentIndex(position);
        recyclerView.getAdapter().notifyDataSetChanged();
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playbackPosition = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
            .putExtra("com.obratix.pikatansikatanlondo.extra.TRACK_INDEX", position));
    }

    /**
     * The only row entry here is track info (group 6, item id = row position). The playback and
     * cache entries (groups 11-19) that PlaylistAdapter adds are dropped: this screen has none.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        for (int group = 11; group <= 19; group++) {
            menu.removeGroup(group);
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            AudioItem selectedItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            if (selectedItem != null) {
                // onPrepareDialog(3) reads pendingItem to start the fetch.
                pendingItem = selectedItem;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
     * progress shown while the info is fetched; cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                    }
                    pendingItem = null;
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingItem:
     * the status page of a live stream, the tags of a bundled file or of a remote one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                        ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the saved offset is applied after the new text is laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isLiveStream()) {
                if (item.uri != null && !item.uri.equals(lastBadUrl)) {
                    pendingTask = new ShoutcastInfoLoader(new TrackInfoLoadListener(this, item)).load(item.uri, item.title);
                } else {
                    handler.post(new TrackInfoFallback(this, item));
                }
            } else if (item.isAsset()) {
                try {
                    String folder = playlist != null ? playlist.folder : null;
                    String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                    AssetFileDescriptor descriptor = getAssets().openFd(path);
                    AssetMetadataTask task = new AssetMetadataTask(new TrackInfoReadyCallback(this, item));
                    pendingTask = task;
                    task.execute(descriptor);
                } catch (IOException e) {
                    pendingItem = null;
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            } else {
                StreamMetadataTask task = new StreamMetadataTask(new TrackInfoReadyCallback(this, item));
                pendingTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows a dialog-2 field with its heading and divider, or hides all three when it is empty.
     */
    private void showField(int headingId, int lineId, int textId, String value) {
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView)trackInfoView.findViewById(textId);
        if (text != null) {
            text.setText(value);
            text.setVisibility(visibility);
        }
    }

    /**
     * Called by the track info helpers: the finished task is dropped.
     */
    void clearPendingTask() {
        pendingTask = null;
    }

    /**
     * Called by the track info helpers: empty fields instead of nulls, and the dialog opens at the top.
     */
    void cleanTrackInfo() {
        if (trackInfoTitle == null) {
            trackInfoTitle = "";
        }
        if (trackInfoArtist == null) {
            trackInfoArtist = "";
        }
        if (trackInfoAlbum == null) {
            trackInfoAlbum = "";
        }
        if (trackInfoYear == null) {
            trackInfoYear = "";
        }
        if (trackInfoShoutcast == null) {
            trackInfoShoutcast = "";
        }
        if (trackInfoDescription == null) {
            trackInfoDescription = "";
        }
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers: the request is no longer pending.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Shows a live stream's info in dialog 2: the item's title (plus the current song) and
     * description, and the server status. A null or empty info shows the item's own info only.
     * Posted, so it never runs inside the preparation of dialog 3.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                clearPendingTask();
                clearPendingItem();
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // By reference: only the shared empty() instance counts as no info.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                    }
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                        + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                cleanTrackInfo();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Hands a live stream's loaded status page to showTrackInfo.
     */
    static final class TrackInfoLoadListener implements ShoutcastInfoLoader.LoadListener {
        final Audio278738 outer;
        final AudioItem item;

        TrackInfoLoadListener(final Audio278738 activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(final ShoutcastInfo result) {
            this.outer.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(final String url, final int code) {
            // Only codes -3 and -1 keep the stream's URL in lastBadUrl; any other error is dropped.
            if (code == -3 || code == -1) {
                this.outer.lastBadUrl = url;
            }
        }
    }

    /**
     * Shows a track's tags in dialog 2 once the metadata task has read them.
     */
    static final class TrackInfoReadyCallback implements TrackInfoCallback {
        final Audio278738 outer;
        final AudioItem item;

        TrackInfoReadyCallback(final Audio278738 activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is dismissed and media released before dialog 2 opens.
            this.outer.removeDialog(3);
            this.outer.clearPendingTask();
            this.outer.trackInfoTitle = this.item.title;
            if (info != null) {
                this.outer.trackInfoArtist = info.artist;
                this.outer.trackInfoAlbum = info.album;
                this.outer.trackInfoYear = info.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.cleanTrackInfo();
            this.outer.showingTrackInfo = true;
            this.outer.clearPendingItem();
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's own title and description.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio278738 outer;
        final AudioItem item;

        TrackInfoFallback(final Audio278738 activity, final AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows dialog 2 with only the item's title and description; artist, album, year and
            // shoutcast stay empty.
            this.outer.removeDialog(3);
            this.outer.clearPendingTask();
            this.outer.clearPendingItem();
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.cleanTrackInfo();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that no track info could be read.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audio278738 outer;

        UnableToGetTrackInfoRunnable(final Audio278738 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and reports the failure in a long toast.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
