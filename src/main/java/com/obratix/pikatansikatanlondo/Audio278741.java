/*
 * Shows one playlist, plays it through a bound AudioService and tracks per-track download state
 * through a bound AudioCacheService. onCreate either builds the list at once from four resource
 * arrays or asks Audio278741_PlaylistManager to load or expand it; the manager answers with local
 * broadcasts, and PlaylistManagerReceiver adopts the list and hands it to the service. onStart
 * binds both services and registers four receivers, and onStop saves the list, unbinds and
 * unregisters them. Buttons, row clicks and context-menu entries become service intents, and the
 * service's broadcasts drive the seek bar, the time texts and the title. Track info is fetched on
 * a background task behind progress dialog 3 and shown in dialog 2, and setting a ringtone passes
 * through write-settings and storage permission steps before SetRingtoneService is started.
 */
package com.obratix.pikatansikatanlondo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Uses a RecyclerView to display the playlist.

public class Audio278741 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.OnItemClickListener,
            PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Syncs the cache states on LOADED, DOWNLOADED and DELETED.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The action is not inspected, so LOADED, DOWNLOADED and DELETED all lead to the same full
         * resync of the list. startCacheSync cancels a sync that is still running before it starts
         * the new one.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startCacheSync();
        }
    }
    /**
     * Turns the playlist manager's result broadcasts into UI and service updates. LOADED and
     * EXPANDED both adopt the manager's loaded playlist, with the saved shuffle and repeat modes
     * applied to it. NOT_LOADED falls back to expanding the list from resources. For ERROR, only
     * an expansion error has an effect, which is closing the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService is false when no service is bound or when the service holds a
                // playlist that does not match the current one. It is true when the service has no
                // playlist or a matching one. It is computed before playlist is replaced below, so
                // the comparison is against the old list.
                boolean handToService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSimilarTo(playlist)));
                // The modes are read from app preferences and then written onto the loaded list,
                // so the user's last choice replaces whatever the stored list carried.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                final Playlist loadedPlaylist = Audio278741_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // playlistSync runs after the field is replaced, so inside it playlist and
                    // newPlaylist are the same object. Its isEqualTo check therefore compares the
                    // service's list with the new list.
                    playlistSync(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Only this branch saves again. savePlaylist also publishes the list as the
                    // manager's loaded playlist before it starts the SAVE action.
                    savePlaylist();
                    // handToService is only true with audioService non-null, so the calls below
                    // cannot see a null service.
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        // playbackPosition is reset to 0 every time the service is handed a playlist in
                        // this class.
                        audioService.playbackPosition = 0;
                    }
                    // The UI is refreshed after any hand-over. A service that is paused on this
                    // list then restarts the blinking of the current-time text, as
                    // onServiceConnected does.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list came back. expandPlaylist rebuilds the list from the resource
                // arrays, and the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch repeats the LOADED handling with three differences. It does not
                // save, because expandPlaylist already asks the manager to save after expanding.
                // It does not refresh the playback UI. It closes the refresh progress even when no
                // list came back.
                boolean handToService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSimilarTo(playlist)));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                final Playlist loadedPlaylist = Audio278741_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    playlistSync(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other string, so the sender must use exact
                // names.
                final String error_status = intent.getStringExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.STATUS");
                if (error_status != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error_status);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
        /**
         * Hands newPlaylist to the service and carries over the service's current index and player
         * state. When the service holds a list that is neither equal to the current field nor
         * similar to newPlaylist, the method returns and nothing changes. When the service holds
         * no list, newPlaylist is handed over with no index carried. A null service or a null
         * newPlaylist leaves everything as it is.
         */
        private void playlistSync(Playlist newPlaylist) {
            // Carries the service's current track and playback state over to the new playlist.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.isSimilarTo(newPlaylist)) {
                            return;
                        }
                        // Worked case: the service's index is 3, but the item at 3 is X while
                        // getCurrentItem returns Y. The index is then looked up again as Y's
                        // position in newPlaylist, first by item and then by its uri. An index
                        // that stays -1, or that newPlaylist does not accept as valid, leaves
                        // newPlaylist's own current index.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            // The index is missing or points at another track, so locate the current item again.
                            AudioItem playing = audioService.getCurrentItem();
                            index = (playing != null ? newPlaylist.indexOf(playing) : -1);
                            if (index == -1 && playing != null) {
                                index = newPlaylist.indexOf(playing.uri);
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The player state is copied whenever the service holds a list, including the
                    // case where the lists are equal and no index was carried over.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playbackPosition = 0;
            }
        }
    }
    /**
     * Mirrors AudioService broadcasts into the controls. A broadcast is dropped unless the service
     * holds a list similar to this screen's, so playback of another list leaves this seek bar and
     * title alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.obratix.pikatansikatanlondo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.STATE");
                intent.getIntExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name. valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
                switch (stateEnum) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Preparing resets the bar and the time text to zero and shows the pause
                    // button before any position broadcast arrives. It also shows the service's
                    // now-playing text at once.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the blinker, whose runnable toggles
                    // the visibility of the current-time text.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped can arrive after onStop cleared seekBar, so the view is looked
                        // up again before the bar is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // that label stays when no track was selected.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows. recyclerView is used without a null check
                // here and is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obratix.pikatansikatanlondo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the bar's max, which updatePlaybackUi
                    // takes from getDuration. A missing extra reads as 0.
                    int position = intent.getIntExtra("com.obratix.pikatansikatanlondo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obratix.pikatansikatanlondo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track label. A non-empty text becomes an
                // empty title when the service is stopped and the title is not the no-track label,
                // which matches what the Stopped branch leaves.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.obratix.pikatansikatanlondo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obratix.pikatansikatanlondo.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obratix.pikatansikatanlondo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * The four receivers are non-null only between onStart and onStop. onStart registers one only
     * while its field is null, which keeps any of them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Stops the blinker and leaves the current-time text visible, since the blinker may have
     * stopped while the text was hidden. Nothing happens while the time view has not yet been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title is stored in statusText even when the view cannot be found, so the saved state and
     * the no-track comparisons still see it. onStop clears the view field, so the view is looked
     * up again here.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so a disconnect
     * leaves the old reference in place. Many intents here are built with audioService.getClass(),
     * which is why each path checks this field first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Takes the result of bindService in onStart and becomes true again on connect. It becomes
     * false after an unbind in onStop or a disconnect.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These fields feed dialog 2 and are written into the saved state, so the dialog shows the
     * same content after recreation. They are package-visible because the track-info helper
     * classes read and set them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable, so
     * after recreation onPrepareDialog for dialog 3 still has an item to fetch for.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem. It is cancelled when dialog 3 is cancelled and in
     * onDestroy, and the listeners clear it when a result arrives.
     */
    AsyncTask pendingTask;
    /**
     * URI of the last live stream whose info fetch returned no response. isDifferentUrl uses it
     * to skip fetching that URI again.
     */
    volatile String lastBadUrl;
    private int toolbarColor;
    /**
     * True when the resource arrays describe a list that the manager must expand. It decides
     * between loading and building in onCreate, gates saving in onStop and gates reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retaining;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable lists and kept in
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel. While it is true,
     * onSaveInstanceState also records the dialog's scroll position.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private Playlist playlist;
    private AudioCacheController loadTask;
    /**
     * The last title passed to setTrackTitle. Several paths compare it with the no-track text to
     * decide whether to replace or blank the title.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate fills it with the default label id. The share fallbacks use it to
     * name the app.
     */
    int appNameId = -1;

    /**
     * Ringtone request waiting for a permission. The code is 1 for ringtone, 2 for notification
     * and 3 for alarm. pendingTrackIndex holds the playlist index from the context menu. Both
     * are -1 when nothing is waiting, and every path that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced by applyThemeColors, which onCreate calls, so the starting value matters only until
     * then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStop unbinds when either one is set, so a binding that is still in
     * progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries. All start true and nothing in this class assigns them
     * again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private static boolean defaultEnabled = true;
    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private static ActivityHelper helper = new ActivityHelper();
    /**
     * Track index from the launching intent's AutoPlayTrack extra. onServiceConnected or
     * refreshList plays it once, whichever first runs with both a list and a service, and then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio278741_activity_title);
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

    /**
     * Request 50 comes from the system write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again here instead of reading
     * resultCode. When it is granted, the stored request goes on to the storage-permission step;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    prepareSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons, told apart by view id. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so it takes over
                    // from any other list. It then asks the service to play the list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playbackPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obratix.pikatansikatanlondo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, Previous goes to the service. Otherwise
                // only the local current index moves and the rows are redrawn, and no playback
                // starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Next on a list that is not playing only advances the local index, with
                    // MANUAL given as the reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the list's mode, so it agrees with
                // the icon, which is also set from preferences.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index and the group id selects the action, as set in
        // onCreateItemContextMenu. An id of -1 goes straight to the superclass. A known group
        // whose guard fails breaks out of the switch and still returns true, and only unknown
        // groups reach the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            Intent shareIntent = null;
            switch (group) {
                case 1:
                    // Groups 1 to 3 set a ringtone, a notification sound or an alarm. Without
                    // write-settings permission the request is stored and the settings screen is
                    // offered, and onActivityResult resumes the request.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            prepareSetRingtone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            prepareSetRingtone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            prepareSetRingtone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Share text comes from describeItem for the chosen row. A null item
                            // or a missing list shows a toast and opens no share sheet.
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String message = describeItem(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabels.getLabel(Audio278741.this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio278741.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio278741.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Track info stores the item and shows progress dialog 3.
                            // onPrepareDialog then starts the fetch for pendingItem.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 15:
                    // Groups 15 and 14 both play the chosen row.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download then play applies only to remote items that are not live
                        // streams. A PLAY intent for this index, carrying the playlist id and
                        // manager prefix, is wrapped in a PendingIntent. A second PendingIntent,
                        // which reloads the stored playlist, travels inside it, so the service can
                        // run both once the download finishes.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int notificationId = NotificationIdGenerator.next();
                            Playlist p = playlist;
                            String itemTitle = audioItem.title;
                            Intent autoplayIntent = new Intent("com.obratix.pikatansikatanlondo.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.obratix.pikatansikatanlondo.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                autoplayIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYLIST_ID", p.id);
                            }
                            autoplayIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYLIST_MANAGER_PREFIX", Audio278741_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.obratix.pikatansikatanlondo.extra.TITLE", itemTitle);
                            }
                            Intent playlistLoadIntent = Audio278741_PlaylistManager.createLoadIntent(this, "Audio278741_playlist.json");
                            // Each PendingIntent gets a fresh request code from
                            // NotificationIdGenerator, so two downloads do not share one
                            // PendingIntent. With flags 0, a matching PendingIntent that already
                            // exists would be returned unchanged.
                            PendingIntent playlistLoader = PendingIntent.getService(this, NotificationIdGenerator.next(), playlistLoadIntent, 0);
                            autoplayIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYLIST_LOAD_INTENT", playlistLoader);
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, notificationId, autoplayIntent, 0);
                            if (autoplayPendingIntent != null) {
                                // The bound cache service is used when present. Otherwise the
                                // cache service is started with a DOWNLOAD intent that carries the
                                // same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.obratix.pikatansikatanlondo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obratix.pikatansikatanlondo.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio278741.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Queue-only download, with AUTOPLAY false. Live streams and local items
                        // fall through without action.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obratix.pikatansikatanlondo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the cache binding. Without it nothing happens, and the
                        // break still leads to returning true.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting the cached file goes through the binding or, when there is
                            // none, through a DELETE intent that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the service holds this playlist
                        // and the index is its current one. setAutoResume(false) is set first.
                        boolean playing = (playlist.isSimilarTo(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (playing) {
                            audioService.playbackPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = (playlist.isSimilarTo(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (playing) {
                            audioService.playbackPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // Restarting the current item seeks to 0 and resets its cached progress.
                        // For any other item only the cached progress is reset, which needs the
                        // cache binding. Rows are redrawn only when something changed.
                        boolean playing = (playlist.isSimilarTo(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (playing) {
                            audioService.playbackPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else {
                            // Item is not the current item, so only the cache service is updated.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list and restores dialog and refresh state. It then starts
        // a playlist load, builds the list directly, or, when the manager is busy, waits for the
        // manager's broadcast.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio278741_activity_title);
        // The control bar arrives through a ViewStub. The findViewById calls for play, pause and
        // the other controls find their views only after this inflation.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // The audio_main layout must contain R.id.recycler, because this line and several later
        // ones use it without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppLabels.getDefaultLabel(this);
        }

        // gettingTrackInfo becomes true when the info dialog was open or a fetch was still pending
        // before recreation.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // This key must match the one onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a row to start once both the list and the service exist. The
            // default is -1, which means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is idle, an expandable list is loaded from its stored file. A fixed
        // list is instead built at once from the four resource arrays and shown.
        if (!Audio278741_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio278741_track_types, R.array.Audio278741_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked numbers: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the same value
                // onRestart uses. When track info was showing or pending, 0 is passed instead.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio278741.this);
                // The parts join to "Audio278741/playlist_763798_245788_278741", the same path
                // expandPlaylist sets.
                builder.path = "Audio278741/" + "playlist" + "_" + 763798 + "_" + 245788 + "_" + 278741;
                builder = builder.fromResources(Audio278741.this,
                    R.array.Audio278741_track_files, R.array.Audio278741_track_titles, R.array.Audio278741_track_descriptions, R.array.Audio278741_track_types);
                builder.origin = Playlist.Origin.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                // The id is this class's name, as in expandPlaylist, and context-menu group 11
                // passes it as PLAYLIST_ID.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // When the manager is busy, a fresh start still works out whether the list is
            // expandable, while a recreated activity already has that from its saved state. The
            // list itself arrives later through a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio278741_track_types, R.array.Audio278741_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio278741_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means there is no custom color, so the toolbar theme's colors are used.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // A color of -1 leaves the control bar's background unchanged. themeColor is passed on, so
        // a -1 there also falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info filled in by onPrepareDialog, and dialog 3 is the progress
        // shown while info is fetched. Both are managed dialogs, so onPrepareDialog runs each time
        // one is shown.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Audio278741.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Audio278741.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and removes the dialog, so it is
                        // created again next time. With no task running, the dialog simply closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar. Refresh is kept only when needRefreshAction is set,
        // and a progress request recorded earlier is applied now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending fetch and drops the references to the item and the service before
        // the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle entries leave handled false, so they also reach the superclass. The repeat
        // entries count as handled only when a list exists.
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            // Refresh first stores the scroll position and current index, then re-expands from
            // resources. The manager answers with PLAYLIST_EXPANDED.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry always answers with the no-current-track toast.
            handled = true;
            Toast.makeText(Audio278741.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            // The share text prefers the prepared service: listening_to formatted with its
            // now-playing title, followed by a space and the uri when the current item is remote.
            // Without a prepared service it describes the list's current item. If both give
            // nothing, it names the app.
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1){
                AudioItem selectedItem = playlist.getCurrentItem();
                message = describeItem(selectedItem);
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppLabels.getLabel(Audio278741.this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the scroll position, player state and current index every time the screen leaves
        // the foreground.
        super.onPause();
        savePlaylistState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each field section appears only when its text is non-empty. For dialog 3,
        // the fetch for pendingItem starts here, so each showing starts one task.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // The title never hides. An empty title shows a placeholder text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the text.
                        // trackInfoScrollY is either restored from saved state or 0 for a newly
                        // fetched item.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // A live stream's station info is fetched unless its uri equals lastBadUrl. In
                // that case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentUrl(item.uri)) {
                        pendingItem = item;
                        HtmlFetchListener listener = new HtmlFetchListener(item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    AssetMetadataListener assetListener = new AssetMetadataListener(item);
                    // Assets are opened with AssetManager.openFd, relative to the playlist folder
                    // when one is set. For example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3". Other items are read from their uri by StreamMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(assetListener);
                        pendingTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the pending state is cleared, and
                            // the posted showMetadata call removes dialog 3 and opens dialog 2.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null metadata is shown as unknown values.
                                        Audio278741.this.showMetadata(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(assetListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so removing dialog 3 is posted
                // rather than done inside this callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio278741.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat submenu entries matching the saved
        // modes are checked.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        subItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        subItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from prepareSetRingtone and pick the ringtone type;
     * pendingTrackIndex holds the track index. An empty results array (an interrupted request)
     * grants nothing. The pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On returning from the stopped state, an expandable list follows the manager's last
        // status. EXPANDED re-expands, and SAVED reloads with a one-day max age of 86,400,000 ms.
        // Any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio278741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change that retains state. onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones onCreate reads. The scroll position is written only while
        // dialog 2 is showing, and otherwise onCreate reads the default of 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService and AudioCacheService and registers four local receivers. Each is
        // guarded, so a repeated onStart without onStop neither binds nor registers twice; onStop
        // undoes all of it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent carries PLAYER_TYPE 0, as the other play intents in this class do.
            Intent intent = new Intent("com.obratix.pikatansikatanlondo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well, so an unbind does not end a running download.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes the bind result, so a failed bind is never unbound in onStop.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obratix.pikatansikatanlondo.broadcast.STATE_CHANGED");
            filter.addAction("com.obratix.pikatansikatanlondo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obratix.pikatansikatanlondo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obratix.pikatansikatanlondo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obratix.pikatansikatanlondo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obratix.pikatansikatanlondo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obratix.pikatansikatanlondo.AudioCache.broadcast.LOADED");
            filter.addAction("com.obratix.pikatansikatanlondo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obratix.pikatansikatanlondo.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The UI is refreshed at once. Until onServiceConnected refreshes it again, it shows the
        // idle state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, and cancels
        // the cache sync. It then unbinds both services, unregisters every receiver and forgets
        // the title and seek-bar views, which later calls look up again.
        super.onStop();

        if (playlistExpandable && !Audio278741_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void applyThemeColors(int customColor) {
        // A customColor of -1 takes the control color of the toolbar theme. Any other value is
        // used directly as the active color.
        int color = customColor;
        int themeId = -1;
        if (color != -1) {
            activeColor = color;
        } else {
            themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        // The inactive color starts equal to the active one and becomes the theme's indicator
        // color when a toolbar theme exists. Play, pause, previous, next and both time texts use
        // the active color, while shuffle and repeat use the inactive one.
        inactiveColor = activeColor;
        themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view to show progress. When the menu does not exist
        // yet, the request is kept in progressPending instead.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private boolean hasCellularTelephony() {
        TelephonyManager tm = (TelephonyManager)Audio278741.this.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type other than NONE, or no TelephonyManager at all, counts as telephony. The
        // answer decides whether the ringtone entry is offered and allowed.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is completely visible, as with an empty list; it is stored
            // as 0. refreshList reads it back from the same activity preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This list means one that isSimilarTo the service's list, not necessarily the same
        // object.
        return (audioService != null && playlist != null && playlist.isSimilarTo(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below Android 6.0 writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Reads PLAYLIST_MODE, with SEQUENTIAL as the default. valueOf throws for a stored
            // name that is not a constant. When no preferences object is available, the mode comes
            // from the list, then from the service, and otherwise is SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Same scheme as the shuffle mode: REPEAT_MODE with OFF as the default, and the list,
            // then the service, then OFF as fallbacks.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return mode;
    }

    private SharedPreferences getAppPrefs() {
        // A fixed-name file holds the modes. The list position is kept separately in this
        // activity's own getPreferences file.
        return getSharedPreferences("com.obratix.pikatansikatanlondo.AudioActivity", Context.MODE_PRIVATE);
    }

    private String getRingtoneTypeName(int type) {
        String name = null;
        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void updatePlaybackUi() {
        // When the service plays this list, the bar takes the duration as its max and shows the
        // current position, the times and title are filled in, and a one-second progress loop
        // starts while playing. Otherwise every control resets and the title shows no track.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it is the
                    // no-track text, so an error text set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText = "0:00";
                    // -1 from getCurrentPosition means unknown; it is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00, just as the position does.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this list, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Update the list items too
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when the service is playing this list. In every case exactly one of
        // play and pause is visible, provided both views exist.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so a new message replaces the old one instead of queuing. Null or
        // empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Sets the mode on this list and shuffles it when shuffle is turned on. The service's list
        // also takes the mode, but is shuffled only when isSameSequence says its order differs
        // from this list's, which avoids a second shuffle when both fields hold the same object.
        // The mode is then saved under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = servicePlaylist.isSameSequence(playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE uses the active color. SEQUENTIAL and any other mode reset the drawable and use
        // the inactive color.
        ImageButton toggle = findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service takes the mode directly, this list is updated too, and the choice is saved
        // under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the repeat drawable and
        // differ only in color.
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getColorAttribute(Audio278741.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. The request is stored first so onRequestPermissionsResult can
     * resume it; requestCode also serves as the permission request code. The rationale dialog
     * appears when the system asks for one. With the permission already held, the ringtone is set
     * at once and the pending fields are cleared.
     */
    private void prepareSetRingtone(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio278741.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio278741.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio278741.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio278741.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int type = 0;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtone(int index, int type) {
        // Checks run in this order: external storage mounted, a list exists, the index is valid,
        // the item is not a live stream, and telephony exists for TYPE_RINGTONE. Each failed check
        // shows its own toast. The work itself goes to SetRingtoneService with the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Stores the request, then offers to open the system write-settings screen for this
        // package under request code 50. Declining or cancelling clears the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obratix.pikatansikatanlondo"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which value. A cancel by
        // back press or outside touch goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present, adds a space and
        // the uri for remote items, and wraps the result in listening_to. Example: title "Song",
        // artist "Band", year "Y", no album gives "Song (Band, Y)". Without a title the text is
        // the uri alone, and with neither the text inside listening_to is empty.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                message = title;
                if (item.isRemote()) {
                    message = message.length() > 0 ? message + " " : message;
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, takes the service from the binder, refreshes the UI, and then reconciles the
        // two lists. A service with no list, or an empty one, takes this list. A similar non-empty
        // list replaces this screen's list, so both sides share one object. A pending
        // AutoPlayTrack plays here once and is then cleared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder. The null checks that follow allow for get
            // returning null.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A list of size zero counts as no list.
                boolean gotPlaylist = (servicePlaylist != null && servicePlaylist.size() != 0);
                if (!gotPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSimilarTo(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playbackPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are set from the saved modes here, because the theme colors and the
            // service modes are in place by now.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect, the cache service switches to audio_cache.dat and merges
        // Audio278741_cache.dat, in that order, and a sync then reconciles this list's states.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio278741_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops loadTask.
            loadTask = null;
        }
    };

    /**
     * Runs a new CacheSyncTask for this screen, cancelling the one that runs, so one sync runs at a time.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    /**
     * Walks every item of the activity's list on a background thread and reconciles the cache
     * service's records with files on disk and with the live playback state. It returns whether
     * anything changed, so onPostExecute can redraw the rows. Cancellation is checked once per
     * item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio278741 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled no file counts as existing. Cached entries are then marked
                // not completed, and DOWNLOADED entries reset to NONE.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean queueOnComplete = CacheSettings.isQueuedDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSimilarTo(activity.audioService.getPlaylist());
                    // When the service is playing another list, current is AudioItem.empty() rather
                    // than an item from that list.
                    AudioItem current = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone is marked not completed. A
                                // DOWNLOADED entry is confirmed as completed when its file exists,
                                // and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean exists = (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (exists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when queued downloads are
                                // enabled. PLAYING or STREAMING entries that are not the service's
                                // current item of this list become STOPPED.
                                if (queueOnComplete && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item then gets STREAMING, PLAYING or PAUSED
                            // from the live state, whether or not the cache tracked it before.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file existence is reconciled, and play states
                    // are left unchanged.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (exists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object param) {
            Boolean result = (Boolean)param;
            // Rows are redrawn only for a run that was not cancelled and that changed something.
            if (!this.isCancelled()) {
                if (result.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private BlinkController blinker;
    private Runnable progressUpdater;
    {
        // Each time the BlinkController runs this runnable, the current-time text flips between
        // visible and invisible, which marks a paused track. stopBlinking ends with the text
        // visible.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the position every second while the service plays. A -1 position goes to the bar
        // as given, which ProgressBar clamps to 0, and the time text shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar == null) return;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Sets the index on this list. If the adapter has an item there and the service is known, it
     * hands the list to the service and sends PLAY for that index. When serviceBound is false, the
     * same intent is also used to bind, so the connection callback refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playbackPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obratix.pikatansikatanlondo.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view reference is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the stored JSON playlist, passing maxAge in milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.action.LOAD", null, this, Audio278741_PlaylistManager.class);
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", "Audio278741_playlist.json");
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.action.SAVE", null, this, Audio278741_PlaylistManager.class);
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", "Audio278741_playlist.json");
        // The list is published as the manager's loaded playlist before SAVE starts, so the
        // manager saves this list under the same file name loadPlaylist reads.
        Audio278741_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built only from path, origin, saved modes and id, then sends
     * the four resource array ids so the manager fills the list, saves it and answers
     * PLAYLIST_EXPANDED. Refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio278741_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio278741.this);
        builder.path = "Audio278741/playlist_763798_245788_278741";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio278741_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio278741_track_files);
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio278741_track_titles);
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio278741_track_descriptions);
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio278741_track_types);
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", "Audio278741_playlist.json");
        intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    private void refreshList() {
        // Creates the adapter on the first call or otherwise swaps its list, and restores the
        // saved scroll position. It then may start autoplay: the AutoPlayTrack row, or row 0 when
        // refreshPending, plays only when the service is loading or is paused on a different list.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    Audio278741.this, // menuListener
                    Audio278741.this, // clickListener
                    playlist,
                    R.layout.audio_list_row_audio278741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean gotPlaylist = playlist.isSimilarTo(servicePlaylist);
                if (audioService.isLoading() || (audioService.isPaused() && !gotPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when the conditions did not allow playing, so this
                // path tries it at most once.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean gotPlaylist = playlist.isSimilarTo(servicePlaylist);
                if (audioService.isLoading() || (audioService.isPaused() && !gotPlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position such as RecyclerView.NO_POSITION is ignored. Any other position
        // plays that row.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id selects the action in onContextItemSelected, and its item id is
        // the row index. The ringtone entry appears only on devices with telephony, and no entries
        // are added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasCellularTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows live-stream info once the fetch finishes, with the UI work posted to handler. An empty
     * or null response records the URI in lastBadUrl so it is not fetched again; a non-empty one
     * clears it.
     */
    class HtmlFetchListener implements HtmlFetchTaskCallback {
        private final AudioItem fetchItem;

        HtmlFetchListener(AudioItem item) {
            this.fetchItem = item;
        }

        public void onHtmlFetched(final String response) {
            // The task is cleared on the calling thread. The UI work waits for the handler.
            pendingTask = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio278741.this.removeDialog(3);
                        AudioItem item = fetchItem;
                        ShoutcastInfo info = (response == null || response.length() == 0) ? ShoutcastInfo.empty() : new ShoutcastInfo(response, item.title);
                        showTrackInfo(item, info);
                        if (response != null && response.length() > 0) {
                            lastBadUrl = null;
                        } else {
                            lastBadUrl = item.uri;
                        }
                        pendingItem = null;
                    }
                });
            }
        }
    }
    /**
     * Receives metadata from the asset or stream task. It clears the task at once and shows the
     * result on the handler thread.
     */
    class AssetMetadataListener implements TrackInfoCallback {
        private final AudioItem fetchItem;

        AssetMetadataListener(AudioItem item) {
            this.fetchItem = item;
        }

        public void onTrackInfo(final TrackInfo metadata) {
            pendingTask = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AudioItem item = fetchItem;
                        showMetadata(item, metadata);
                        pendingItem = null;
                    }
                });
            }
        }
    }

    /**
     * Called by the track-info helper classes Audio278741TrackInfoReadyCallback and
     * Audio278741TrackInfoFallback once a fetch has finished, to drop the finished task.
     */
    void clearPendingTask() {
        pendingTask = null;
    }

    /**
     * Called by the track-info helper classes Audio278741TrackInfoReadyCallback and
     * Audio278741TrackInfoFallback before dialog 2 is shown: a null artist, album, year or
     * description becomes an empty string, and the dialog opens scrolled to the top.
     */
    void cleanTrackInfo() {
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
        if (trackInfoDescription == null) trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track-info helper classes Audio278741TrackInfoReadyCallback and
     * Audio278741TrackInfoFallback when dialog 2 is about to show, so the item is no longer
     * pending.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Fills the dialog 2 fields for a live stream and shows the dialog on the handler, after
     * removing progress dialog 3. Station details appear only for info other than the
     * ShoutcastInfo.empty() instance, and a song title joins the item title after a blank line.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastInfo = "";
                if (info != null && info != ShoutcastInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 reads as offline and any other value as online. The listener
                    // and bitrate lines follow, one per line.
                    shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                        + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentUrl(item.uri);
            }
        });
    }

    /**
     * Fills dialog 2 from file metadata, or with the unknown-item text in every field when the
     * metadata is null. The description always comes from the item, and the station section stays
     * empty.
     */
    private void showMetadata(final AudioItem item, final TrackInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                if (metadata != null) {
                    trackInfoTitle = metadata.title;
                    trackInfoArtist = metadata.artist;
                    trackInfoAlbum = metadata.album;
                    trackInfoYear = metadata.year;
                } else {
                    trackInfoTitle = getString(R.string.unknown_item);
                    trackInfoArtist = getString(R.string.unknown_item);
                    trackInfoAlbum = getString(R.string.unknown_item);
                    trackInfoYear = getString(R.string.unknown_item);
                }
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentUrl(item.uri);
            }
        });
    }

    private boolean isDifferentUrl(String uri) {
        // True for a non-null uri that differs from lastBadUrl. When lastBadUrl is null, every
        // non-null uri counts as different.
        return (uri != null && !uri.equals(lastBadUrl));
    }
}
