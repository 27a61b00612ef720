/*
 * Shows one playlist in a RecyclerView above a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar, time labels) and drives playback by sending action intents to a bound
 * AudioService. Playback events come back as local broadcasts; AudioServiceReceiver turns them
 * into button, title, seek bar and blink updates, and refreshControls rebuilds the whole bar from
 * the service's state. The playlist is built from resource arrays when it has only bundled files;
 * otherwise Audio278736_PlaylistManager loads, expands or saves it, handing the result over
 * through its static getPlaylist/setPlaylist and announcing it by broadcast. AudioCacheService is
 * started and bound as well, and CacheSyncTask reconciles each item's cache state with the files
 * on disk and with the service's current track. onStart binds both services and registers all four
 * receivers, and onStop undoes each of these in turn, so every callback that touches views or
 * services runs only between the two.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * This Activity uses a RecyclerView and Adapter to display a list of audio items from a Playlist. Use a long-click to find the
 * option to set any item as a ringtone or notification sound, or to share it.
 */
public class Audio278736 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean enabled = true;

	// label resource used when there is nothing to share
	int appLabelRes = -1;
	/**
	 * Background colour for the music control bar, taken from the toolbar palette in
	 * onToolbarSwatchReady whenever that palette colour is not -1.
	 */
	private int toolbarColor;

	/**
	 * Lowercases "Audio" and appends "_event", so the result is "audio_event"; it has no inputs,
	 * so every call returns the same string.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// track user's context menu choice if we have to wait for permission grant
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the list position for the ringtone, notification or alarm request in
	 * pendingPermissionRequest; the pair is set together before any permission step and reset
	 * together to -1 on refusal, cancel, completion or a permission result.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
	 * one already on screen instead of queueing another toast behind it.
	 */
	private Toast toast = null;

	// theme colors and controls that need our attention
	private int highlightColor = 0xDFFFFFFF; // theme's highlight color
	private int iconColor = 0xDFFFFFFF; // used for drawable icon tint

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop;
	 * refreshControls-driven UI relies on audioService, not on this flag.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind a second time while a connection is
	 * still pending; only onStop clears it, alongside serviceBound.
	 */
	private boolean serviceBinding = false;

	// handle details of audio playback
	private AudioService audioService;
	/**
	 * Each receiver field is created and registered in onStart only when null and is unregistered
	 * and set back to null in onStop, so null also means "not registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// links to UI elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Looked up again on every refreshControls call and set to null in onStop, so code that runs
	 * after onStop finds null here and skips seek bar updates.
	 */
	private SeekBar seekBar;

	/**
	 * These four flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; they start true and this class does not reassign them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// update UI elements, blink tracking text, etc
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; it defers
	 * progress dialog removal and the track info display.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Each run of this Runnable flips the current time label between visible and invisible, so
	 * repeated runs by BlinkController make the paused time blink; it is started on Paused and
	 * stopped through stopBlinking.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			// The time label is found lazily by setCurrentTimeText, so it can still be null when
			// the blinker first fires.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// moves the seek bar and time label once a second while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Copies the service's position into the seek bar and time label, then posts itself
			// again one second later only while the service is playing, so a pause or stop ends
			// the loop; refreshControls starts it.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// -1 is the service's value for "no position", in which case the label shows
					// "0:00" instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Runs when the audio service binding completes: stores the service, redraws the controls,
	 * starts blinking for a paused track, reconciles the activity's playlist with the service's
	 * and then plays any track requested at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// we have a service so update UI elements
			ServiceBinder sBinder = (ServiceBinder) binder;
			// The service comes from the binder's service holder through get(); every later use
			// below checks audioService for null, so a missing service simply skips the playlist
			// work.
			audioService = (AudioService) sBinder.service.get();
			serviceBound = true;

			refreshControls();

			if (audioService != null) {
				// Blinking is restored only when the service's playlist is similar to the one this
				// screen shows, since a paused track from another playlist is not displayed here.
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					// we may have to blink the time label if it is paused
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// is there more to do?
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = null;

				// does the current service actually have one to give us (other than the empty playlist)?
				servicePlaylist = audioService.getPlaylist();
				// A service playlist with zero items counts as none, so the else branch hands this
				// screen's playlist to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// if it matches the current one then we will use its instance because it's been started and may
					// be further along in its sequence
					if (playlist.isSimilarTo(servicePlaylist)) {
						playlist = servicePlaylist;
						// Whenever the service's playlist is set or swapped here, playbackPosition
						// is reset to 0 and auto-resume is turned off; the same pair of steps
						// follows every hand-over in this class.
						audioService.playbackPosition = 0;
						audioService.setAutoResume(false);
						// The adapter is pointed at the service's instance too, so the rows show
						// the current index the service has already advanced to.
						PlaylistAdapter aa = (PlaylistAdapter) recyclerView.getAdapter();
						if (aa != null) {
							aa.setPlaylist(servicePlaylist);
						}
					}

				} else {
					audioService.setPlaylist(playlist);
					audioService.playbackPosition = 0;
					audioService.setAutoResume(false);
				}

				// either the new instance or the one from the service is in place, so start the requested track
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are drawn from the modes stored in preferences, not from the service,
			// matching what the option menu shows.
			updateShuffleIndicator(getShuffleModeOrDefault());
			updateRepeatIndicator(getRepeatModeOrDefault());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, so null
			// checks on it do not notice a lost connection.
			serviceBound = false;
		}

	};
	/**
	 * Set from the return value of bindService in onStart, set again when the connection arrives
	 * and cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Once the cache service connects it switches to the shared cache file, merges this screen's
	 * own cache file into it and then starts a sync, so the sync sees the merged states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sBinder.service.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio278736_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the flag and loader are reset here; audioCacheService keeps its last value,
			// which the context menu and hasCachedFile still test for null.
			cacheLoader = null;
		}

	};

	/**
	 * Last text passed to setTrackTitle; it survives rotation through the saved state and is
	 * compared against the no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private AudioCacheController cacheLoader;
	/**
	 * At most one sync task is referenced at a time; startCacheSync replaces it and onStop cancels
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Runs a new CacheSyncTask for this screen, cancelling the one that runs, so one sync runs at a time.
	 */
	private void startCacheSync() {
		// cancel(true) makes the old task's loop stop at its next isCancelled check, and AsyncTask
		// then skips that task's onPostExecute, so a stale result never refreshes the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The activity reference must be in place before execute, because doInBackground reads the
		// playlist and both services through it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached files and the service's playback.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Back reference set by startCacheSync; the task reads and writes the activity's services
		 * through it from its background thread.
		 */
		Audio278736 activity;

		/**
		 * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute, so a cancelled
		 * run leaves the adapter alone.
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks the playlist and corrects each tracked item's cache record, returning whether
		 * anything was changed. With an audio service it also marks the current item as streaming,
		 * playing or paused; without one it only reconciles the cached files.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true as soon as one item's cache record is written, which is what triggers
			// the adapter refresh in onPostExecute.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				// Both settings are read once per run, so a toggle during a long run takes effect
				// on the next sync.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queuedDownloadEnabled = CacheSettings.isQueuedDownloadEnabled();
				if (activity.audioService != null) {

					// When the service plays a different playlist, currentServiceItem is the empty
					// item, so isSameAs below matches no entry of this list.
					boolean isCurrentPlaylist = activity.playlist.isSimilarTo(activity.audioService.getPlaylist());
					AudioItem currentServiceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The isCancelled test lets a replacement sync or onStop stop this loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String uri = item.uri;
							boolean isItemCurrent = item.isSameAs(currentServiceItem);
							// Only tracked URIs have a cache record; an untracked current item
							// still gets its playing state set further down.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked cached keeps that mark only while caching is on
								// and its file exists. Example: cached is true but caching was
								// switched off, so the record is marked not completed and changed
								// becomes true.
								if (cacheItem.cached) {
									// drop the flag if the cached file is no longer usable
									if (!(cachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setCompleted(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// does it have a file?
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										// A finished download whose file is present is promoted to
										// completed; if the file is gone or caching is off the
										// record falls back to NONE.
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The queued and playing checks below use the state of the record
								// fetched above, read after the file checks.
								CacheItem.CacheState state = cacheItem.state;
								// A queued item is handed back to the download queue only when
								// queued downloads are enabled and the item is remote and not a
								// live stream; this branch does not mark the run as changed.
								if (queuedDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isItemCurrent)) {
									// it is not the service's current item, so it can't be playing
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets its live state on every run, whether
							// or not its URI is tracked; a current item that is neither playing
							// nor paused is left untouched.
							if (isCurrentPlaylist && isItemCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the cached-file checks run; the continue
					// statements skip items that need no change, so changed is set only after a
					// setter has run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										// Cached and the file is still there, so the record is
										// already correct.
										continue;
									}
									activity.audioCacheService.setCompleted(uri, false);
								} else {
									// Records that are neither cached nor freshly downloaded have
									// nothing to reconcile here.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}

			}

			// Boxed so the untyped AsyncTask can pass it to onPostExecute on the UI thread.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;

			// The list is redrawn only when this run was not cancelled, something changed and the
			// RecyclerView exists.
			if (!isCancelled() && changedResult.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives playlist events from Audio278736_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the PlaylistManager's loaded, not-loaded, expanded and error broadcasts; the
		 * saved broadcast is registered but has no branch here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// A saved playlist was read from storage: it replaces the screen's playlist, keeps the
			// current shuffle and repeat modes, is passed to the service and saved again.
			if ("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist is replaced, so it compares the service's
				// playlist with the old one; a service with no playlist counts as playing this
				// one.
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSimilarTo(playlist)) {
						isPlaying = true;
					}
				}

				// Modes are captured from preferences before the swap and written onto the new
				// playlist, so a loaded file does not override the user's current choice.
				Playlist.RepeatMode previousRepeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode previousShuffleMode = getShuffleModeOrDefault();

				// The manager leaves its result in a static slot; a null result leaves the current
				// playlist and controls unchanged.
				Playlist thisPlaylist = Audio278736_PlaylistManager.getPlaylist();
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					// adoptPlaylist may already hand the new playlist to the service; the
					// isPlaying step below does so again when the service was on the old playlist.
					adoptPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					// The loaded playlist, now carrying the current modes, is sent back to the
					// manager for saving.
					savePlaylist();

					// isPlaying can only be true when audioService was non-null, so the service is
					// present here.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playbackPosition = 0;
					}
					refreshControls();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							// we may have to blink the time label if it is paused
							if (state == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}

			} else if ("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();

			} else if ("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same hand-over as the loaded case, but without saving (the expand request
				// already asks the manager to save) and without redrawing the controls.
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSimilarTo(playlist)) {
						isPlaying = true;
					}
				}

				Playlist.RepeatMode previousRepeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode previousShuffleMode = getShuffleModeOrDefault();

				// retrieve the Playlist object that PlaylistManager saved for us
				Playlist thisPlaylist = Audio278736_PlaylistManager.getPlaylist();
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					adoptPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playbackPosition = 0;
					}
				}

				// The refresh spinner is hidden even when the manager returned no playlist, so it
				// cannot stay open after a failed expansion.
				hideRefreshProgress();

			} else if (!"com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses only ERROR_EXPANDING changes the UI, by closing the
				// refresh spinner; saving and loading errors are ignored.
				String statusString = intent.getStringExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives background events from AudioService to update the UI, etc...
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Updates the control bar from the service's state, position, title and error broadcasts,
		 * but only while the service plays this screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// only events for the playlist shown here are of interest
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// The state extra is turned into a PlaybackState by name, so the service must send one
			// of the enum names.
			if ("com.obratix.pikatansikatanlondo.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.STATE");
				intent.getIntExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the upcoming title, switches to the pause button, stops blinking
				// and resets the time to zero before playback begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared on stop unless it already shows the no-track text,
					// which stays visible.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// refreshControls sets the seek bar's maximum and starts the once-a-second
				// progress updater for the new track.
				case Playing:
					refreshControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// A paused track shows the play button and a blinking time label.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so the row of the current track shows its
				// new state.
				RecyclerView.Adapter ra = recyclerView.getAdapter();
				if (ra != null) {
					ra.notifyDataSetChanged();
				}
			} else if ("com.obratix.pikatansikatanlondo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service's new position, defaulting to 0 when the extra is missing, moves
					// both the seek bar and the time label.
					int seekPos = intent.getIntExtra("com.obratix.pikatansikatanlondo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.obratix.pikatansikatanlondo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no-track text. Example: the service is
				// stopped, sends "Song A", and the title currently shows something other than the
				// no-track text, so the title is cleared instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.obratix.pikatansikatanlondo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obratix.pikatansikatanlondo.broadcast.ERROR".equals(action)) {
				// An error message from the service takes the title's place and is stored as
				// statusText like any other title.
				String message = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obratix.pikatansikatanlondo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Syncs the cache states on LOADED, DOWNLOADED and DELETED.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the loaded, downloaded or deleted broadcasts triggers a full resync,
			// replacing a sync that is still running.
			startCacheSync();
		}
	}

	/**
	 * Rebuilds the control bar from the service's state; called from onStart, on connection, on
	 * playing, after a playlist load and after starting a track.
	 */
	private void refreshControls() {
		// Looked up on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are active only while the service plays a playlist similar to this one;
			// otherwise everything is disabled and reset.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// set the seek pos/current time related items using the service's playback pos
				if (audioService.isPrepared()) {
					// The seek bar's range is the track's duration, in the same units as the
					// positions passed to setProgress and seekTo.
					seekBar.setMax(audioService.getDuration());

					// The service's title is shown only when there is no title yet or it shows the
					// no-track text, so an error message or cleared title is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 means none is known, and the total label falls back to
					// "0:00".
					int dur = audioService.getDuration();
					setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

					// Starts the progress loop, which then keeps posting itself while the service
					// plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only changes with fromUser set seek, so
				// updates from the progress loop do not seek back into the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// A drag seeks the service only while it still plays this playlist,
							// but the time label follows the thumb either way.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar arg0) {
					}

				});

				// Chooses between the play and pause buttons from whether the service is playing.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Inactive state: seek bar disabled, times at "0:00", the no-track title and a
				// steady time label; the list is redrawn so no row appears as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// don't clear the playlist

				RecyclerView.Adapter ra = recyclerView.getAdapter();
				if (ra != null) {
					ra.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry carries the action as its group id and the list position as its item id;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An out-of-range position builds an empty menu, which Android does not show.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem menuItem = playlist.getItem(position);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, as reported by hasPhone.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the parent class names from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.obratix.pikatansikatanlondo.R.array.activity_000_classes);
	}

	/**
	 * One helper shared by all instances of this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Delegates to the shared helper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Fixed label sent with analytics for this type of screen.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.obratix.pikatansikatanlondo.R.string.Audio278736_activity_title);
	}

	/**
	 * Every view lookup in onCreate depends on the layout set here.
	 */
	@Override
	protected void setContentView() {
		setContentView(com.obratix.pikatansikatanlondo.R.layout.audio_main);
	}

	/**
	 * Request code 50 is the one passed to startActivityForResult when opening the system
	 * write-settings screen; other codes go straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// returning from the system's write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With write access granted the stored request moves on to the storage permission
				// step; without it the pending request is dropped.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		// The superclass gets every result, including the write-settings one.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * One listener serves all seven control buttons; it switches on the view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		// Play hands this screen's playlist to the service, replacing what it held, and starts the
		// playlist's current track; the service must already be bound.
		case com.obratix.pikatansikatanlondo.R.id.play: {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.playbackPosition = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Without a playlist the index falls back to 0.
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.obratix.pikatansikatanlondo.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case com.obratix.pikatansikatanlondo.R.id.pause: {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
			break;
		}
		case com.obratix.pikatansikatanlondo.R.id.stop: {
			if (audioService == null) {
				return;
			}
			// keep playlist but stop playback
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
			break;
		}
		// While the service plays this playlist, previous is sent to the service; otherwise only
		// the list's highlighted track moves back, without starting playback.
		case com.obratix.pikatansikatanlondo.R.id.prev: {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Without a playlist there is nothing to move, so an error toast is shown.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter ra = recyclerView.getAdapter();
					if (ra != null) {
						ra.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		// Same as previous, moving forward with the MANUAL advance reason when the service is on
		// another playlist.
		case com.obratix.pikatansikatanlondo.R.id.next: {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter ra = recyclerView.getAdapter();
					if (ra != null) {
						ra.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		// Toggles shuffle: SEQUENTIAL turns into SHUFFLE and any other mode into SEQUENTIAL, with
		// a toast naming the new state.
		case com.obratix.pikatansikatanlondo.R.id.indicator_shuffle: {
			Playlist.ShuffleMode currentMode = getShuffleModeOrDefault();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.obratix.pikatansikatanlondo.R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.obratix.pikatansikatanlondo.R.string.audio_shuffle_is_off));
			}
			break;
		}
		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step saves the mode
		// and shows its toast.
		case com.obratix.pikatansikatanlondo.R.id.indicator_repeat: {
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.obratix.pikatansikatanlondo.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.obratix.pikatansikatanlondo.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.obratix.pikatansikatanlondo.R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position that onCreateItemContextMenu stored; the group id picks
		// the action.
		int position = item.getItemId();
		// -1 is passed on to the superclass unchanged.
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Track info stores the chosen item and opens the progress dialog; onPrepareDialog for
			// that dialog starts the metadata fetch.
			case 6: // INFO
				if (playlist == null) {
					break;
				}
				AudioItem target = playlist.getItem(position);
				if (target == null) {
					break;
				}

				target.type.isLiveStream();
				pendingTrackItem = target;
				showDialog(3);
				break;

			// Setting a sound needs system write access first and then storage access. Example:
			// ringtone on position 4 without write access stores (1, 4), opens the settings
			// screen, and onActivityResult continues with setAsWithStoragePermission(1, 4).
			case 1: // RINGTONE
				if (ringtoneEnabled) {
					// With write access already granted the write-settings screen is skipped.
					if (canWriteSettings()) {
						setAsWithStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2: // NOTIFICATION_SOUND
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3: // ALARM_SOUND
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			// Sharing sends a plain-text description of the chosen track to any app that handles
			// SEND.
			case 4: // SHARE
				if (!shareEnabled) {
					break;
				}

				Intent sendIntent = null;

				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						// describeTrack wraps the track in the listening-to text; if the result is
						// empty the app's label is used instead.
						String shareStr = describeTrack(shareItem);
						if (shareStr.length() == 0) {
							shareStr = getString(com.obratix.pikatansikatanlondo.R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
						}

						sendIntent = new Intent("android.intent.action.SEND");
						sendIntent.setType("text/plain");
						sendIntent.putExtra("android.intent.extra.TEXT", shareStr);
					} else {
						Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				break;

			// Downloads a remote, non-live track into the cache and plays it when done; local
			// files and live streams are left alone.
			case 11: // CONTEXT_CACHE
				if (playlist == null) {
					break;
				}
				AudioItem cacheable = playlist.getItem(position);
				if (cacheable == null || !cacheable.isRemote() || cacheable.type.isLiveStream()) {
					break;
				}

				// Android treats two PendingIntents with matching intents and the same request
				// code as one, ignoring extras, so each PendingIntent here gets its own code from
				// NotificationIdGenerator.next.
				int requestCodeToCache = NotificationIdGenerator.next();

				int playerTypeToCache = 0;
				Playlist playlistToCache = playlist;
				String trackTitleToCache = cacheable.title;

				// The play intent carries everything the service needs to play this track later
				// without the activity: index, player type, playlist id, the manager's action
				// prefix, the title and a PendingIntent that reloads the saved playlist file.
				Intent playIntent = new Intent("com.obratix.pikatansikatanlondo.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.obratix.pikatansikatanlondo.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", playerTypeToCache);
				if (playlistToCache != null) {
					playIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYLIST_ID", playlistToCache.id);
				}
				playIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYLIST_MANAGER_PREFIX", Audio278736_PlaylistManager.getActionPrefix());
				if (trackTitleToCache != null && !trackTitleToCache.isEmpty()) {
					playIntent.putExtra("com.obratix.pikatansikatanlondo.extra.TITLE", trackTitleToCache);
				}

				Intent loadIntent = Audio278736_PlaylistManager.createLoadIntent(this, "Audio278736_playlist.json");
				playIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCodeToCache, playIntent, 0);
				if (autoPlayIntent == null) {
					Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				// A bound cache service is called directly; otherwise the same download is
				// requested with a DOWNLOAD intent that carries the URI, the autoplay flag and the
				// play PendingIntent.
				if (audioCacheService != null) {
					audioCacheService.downloadAudio(cacheable.uri, false, true, autoPlayIntent);
				} else {
					Intent service = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", cacheable.uri);
					service.putExtra("com.obratix.pikatansikatanlondo.extra.AUTOPLAY", true);
					service.putExtra("com.obratix.pikatansikatanlondo.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(service);
				}

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Queues a remote, non-live track for download without autoplay, through the bound
			// service or a DOWNLOAD intent.
			case 12: // CONTEXT_QUEUE
				if (playlist == null) {
					break;
				}
				AudioItem queueItem = playlist.getItem(position);
				if (queueItem == null) {
					break;
				}

				// feature is not available for non-web sources
				if (!queueItem.isRemote()) {
					break;
				}
				if (queueItem.type.isLiveStream()) {
					break;
				}

				// Same fallback as the cache action: a direct call when bound, otherwise an intent
				// with autoplay set to false.
				if (audioCacheService != null) {
					audioCacheService.queueDownload(queueItem.uri);
				} else {
					Intent service = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", queueItem.uri);
					service.putExtra("com.obratix.pikatansikatanlondo.extra.AUTOPLAY", false);
					startService(service);
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback for it.
			case 13: // CONTEXT_CANCEL
				if (playlist == null || audioCacheService == null) {
					break;
				}

				AudioItem cancelItem = playlist.getItem(position);
				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
				}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause is sent only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService == null || playlist == null) {
					break;
				}

				// Both conditions must hold: the service's playlist is similar to this one and the
				// chosen position is its current index.
				boolean isPlayingTarget = playlist.isSimilarTo(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (isPlayingTarget) {
					audioService.playbackPosition = 0;
					audioService.setAutoResume(false);
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
				break;

			// Stop works like pause: it is sent only for the service's current track of this
			// playlist.
			case 17:
				if (audioService == null || playlist == null) {
					break;
				}

				isPlayingTarget = playlist.isSimilarTo(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (isPlayingTarget) {
					audioService.playbackPosition = 0;
					audioService.setAutoResume(false);
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				break;

			// Rewinds rather than stopping: the current track is sought to 0 and its cached
			// progress reset; for any other track only the cached progress is reset.
			case 18: // CONTEXT_STOP

				if (audioService == null || playlist == null) {
					break;
				}

				boolean updatePlaylistAdapter = false;
				isPlayingTarget = playlist.isSimilarTo(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// The service's own position is reset only for its current track; other rows would
				// not affect playback.
				if (isPlayingTarget) {
					audioService.playbackPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}

					updatePlaylistAdapter = true;
				} else if (audioCacheService != null) {
					// Resetting another row's progress needs the cache service, and the list is
					// redrawn only when such a reset happened.
					audioCacheService.setProgress(playlist.getUri(position), 0);
					updatePlaylistAdapter = true;
				}

				if (updatePlaylistAdapter) {
					RecyclerView.Adapter aa = recyclerView.getAdapter();
					if (aa != null) {
						aa.notifyDataSetChanged();
					}
				}
				break;

			case 19: // CONTEXT_DELETE
				if (playlist == null) {
					break;
				}
				AudioItem deleteItem = playlist.getItem(position);
				if (deleteItem == null) {
					break;
				}
				// Deletes the cached file through the bound service, or with a DELETE intent when
				// it is not bound.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(deleteItem.uri);
				} else {
					Intent service = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", deleteItem.uri);
					startService(service);
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group returns true, including those that stopped early on missing
			// data.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.obratix.pikatansikatanlondo.R.string.Audio278736_activity_title);

		// The stub is replaced by the music controls layout, after which findViewById can reach
		// the play, pause and time views inside it.
		ViewStub vs = findViewById(com.obratix.pikatansikatanlondo.R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(com.obratix.pikatansikatanlondo.R.layout.music_controls);
			// With NO_ID the inflated root keeps its own id, which onToolbarSwatchReady uses to
			// find the control bar.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// The same lazy lookup pattern as in updatePlayPauseButtons, so either place may fill the
		// field first.
		if (playButton == null) {
			playButton = findViewById(com.obratix.pikatansikatanlondo.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(com.obratix.pikatansikatanlondo.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(com.obratix.pikatansikatanlondo.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(com.obratix.pikatansikatanlondo.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(com.obratix.pikatansikatanlondo.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(com.obratix.pikatansikatanlondo.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(com.obratix.pikatansikatanlondo.R.id.recycler);
		// The list is set up before any playlist is built, since refreshPlaylistAdapter and
		// playTrackAt call recyclerView without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no label resource yet, so the app's default label is used.
		if (appLabelRes == -1) {
			appLabelRes = AppLabels.getDefaultLabel(this);
		}

		// True when a track info request was in flight before the restart; the saved playlist is
		// then reloaded regardless of age so that item can be found.
		boolean playlistExists = false;
		if (savedInstanceState != null) {
			// Restores the track info dialog's fields so onPrepareDialog can show the same content
			// after a rotation.
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_INFO_STATE_FLAG);
			lastBadUrl = savedInstanceState.getString(SAVED_HTML_FLAG);
			pendingTrackItem = savedInstanceState.getParcelable(SAVED_INFO_FLAG);
			if (pendingTrackItem != null) {
				playlistExists = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_TEXT_STATUS);
			// The saved title is shown right away, before any service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// refreshInProgress, needRefresh and playlistExpandable restore the refresh menu item
			// and its spinner.
			refreshInProgress = savedInstanceState.getBoolean(SAVED_REFRESH_STATE_FLAG);
			needRefresh = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION_FLAG);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means the launch intent asked for no particular track.
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (Audio278736_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start computes the flags here; after a restart they come from the
				// saved state.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_types, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_files);
			}

			// An expansion in progress shows the spinner, or marks it to show once the menu
			// exists.
			if (Audio278736_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Expandable playlists depend on the track types and files arrays; a list of only
			// bundled files is built at once.
			playlistExpandable = Playlist.isExpandable(this, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_types, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_files);
			// a playlist made only of bundled files can be built right away
			if (!playlistExpandable) {
				// Built from the resource arrays of files, titles, descriptions and types, with
				// the stored modes and this class's name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio278736/playlist_763798_245788_278736";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_files, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_titles, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_descriptions, com.obratix.pikatansikatanlondo.R.array.Audio278736_track_types);
				resourceBuilder.origin = Playlist.Origin.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeOrDefault();
				resourceBuilder.repeatMode = getRepeatModeOrDefault();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				// The service is usually not bound yet, so any launch autoplay waits for
				// onServiceConnected.
				refreshPlaylistAdapter();
			}
			// otherwise the PlaylistManager loads the saved playlist
			else {
				// Expandable playlists get the refresh menu item.
				needRefresh = true;
				// reload a saved playlist older than a day, or always while restoring the track info dialog
				long maxAge = 1000 * 60 * 60 * 24;
				// maxAge starts at 1000 * 60 * 60 * 24 = 86,400,000 ms; 0 forces a reload while
				// restoring track info.
				if (showingTrackInfo || playlistExists) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes the highlight colour from the toolbar theme; onToolbarSwatchReady may apply a
		// different colour later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog can
		// fill it each time it opens.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(com.obratix.pikatansikatanlondo.R.layout.audio_track_info, null);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle(com.obratix.pikatansikatanlondo.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both dismissing and cancelling clear the flag, so onSaveInstanceState no
					// longer records the dialog as showing.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			return alertDialogBuilder.create();

		// Indeterminate progress shown while metadata is fetched; onPrepareDialog starts the fetch
		// for pendingTrackItem.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(com.obratix.pikatansikatanlondo.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the task, clears the pending item so late callbacks are
					// ignored, and removes the dialog so it is built again next time.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}

			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.obratix.pikatansikatanlondo.R.menu.audio_list_options_menu, menu);

		// Shows the share item as an action or removes it.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(com.obratix.pikatansikatanlondo.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(com.obratix.pikatansikatanlondo.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.obratix.pikatansikatanlondo.R.id.share);
		}

		// The refresh item exists only when needRefresh is set; a refresh started before the menu
		// existed shows its spinner now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(com.obratix.pikatansikatanlondo.R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.obratix.pikatansikatanlondo.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs the superclass's delayed ad handling and then loads the banner into the content ad
	 * layout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the pending item and the service reference; unbinding
	 * is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True means the case was handled here; a case that leaves it false, such as the shuffle
		// items, also lets the superclass handle the item.
		boolean superResult = false;
		Playlist.ShuffleMode requestedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode requestedRepeatMode = Playlist.RepeatMode.OFF;

		switch (item.getItemId()) {
		case com.obratix.pikatansikatanlondo.R.id.stop: {
			// keep playlist but stop playback
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			superResult = true;
			break;
		}
		// Saves the scroll position before rebuilding, so the list can return to it when the
		// expanded playlist arrives.
		case com.obratix.pikatansikatanlondo.R.id.refresh: {
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			superResult = true;
			break;
		}
		// Menu shuffle choices pass no toast text, so setPlaylistMode shows no message.
		case com.obratix.pikatansikatanlondo.R.id.shuffle_mode_on: {
			requestedShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(requestedShuffleMode, null);
			break;
		}
		case com.obratix.pikatansikatanlondo.R.id.shuffle_mode_off: {
			requestedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(requestedShuffleMode, null);
			break;
		}
		// Repeat choices require a playlist and are then fully handled here.
		case com.obratix.pikatansikatanlondo.R.id.repeat_mode_single: {
			if (playlist != null) {
				requestedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(requestedRepeatMode, null);
				superResult = true;
			}
			break;
		}
		case com.obratix.pikatansikatanlondo.R.id.repeat_mode_all: {
			if (playlist != null) {
				requestedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(requestedRepeatMode, null);
				superResult = true;
			}
			break;
		}
		case com.obratix.pikatansikatanlondo.R.id.repeat_mode_off: {
			if (playlist != null) {
				requestedRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(requestedRepeatMode, null);
				superResult = true;
			}
			break;
		}
		// Only shows a toast.
		case com.obratix.pikatansikatanlondo.R.id.goto_current_track: {
			Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.no_current_track, Toast.LENGTH_LONG).show();
			superResult = true; // we have handled it, no need for parent class
			break;
		}
		// With a prepared service the now-playing text and the track's URL are shared; otherwise
		// the highlighted track of the list; failing both, the app's label.
		case com.obratix.pikatansikatanlondo.R.id.share: {
			String shareStr = "";
			Intent sendIntent;
			do {
				// if the service is running, then use the track that is being played
				String trackString;
				if (audioService != null && audioService.isPrepared()) {
					trackString = audioService.getNowPlayingText();
					// The no-track text is not shared as a title.
					if (trackString != null && trackString.length() > 0 && !trackString.equals(getString(R.string.no_track))) {
						shareStr = getString(R.string.listening_to, trackString);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// The URL is appended, separated by a space, only for items that have one.
						if (currentItem.hasUrl()) {
							if (shareStr.length() > 0) {
								shareStr += " ";
							}

							shareStr += currentItem.uri;
						}
					}
				} else {
					// otherwise use the highlighted track in the list, if a track has been picked

					if (playlist != null) {
						// -1 means no track has been picked in the list.
						if (playlist.getCurrentIndex() != -1) {
							AudioItem target = playlist.getCurrentItem();
							shareStr = describeTrack(target);
						}
					}
				}

				// use the app label if the user is not currently playing/paused
				if (shareStr.length() == 0) {
					// Fallback text naming the app.
					shareStr = getString(com.obratix.pikatansikatanlondo.R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
				}

				sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareStr);
				startActivity(sendIntent);

			} while (false);

			superResult = true; // we have handled it
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

		// Handled cases return true; the rest also go to the superclass.
		return superResult ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position, player state and current track are stored every time the screen leaves
		// the foreground.
		savePlaylistState();

		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Only fills the info dialog while it is meant to be showing.
			if (!showingTrackInfo) {
				break;
			}
			if (trackInfoView == null) {
				break;
			}

			TextView labelView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.title_text);
			if (labelView != null) {
				// A missing or empty title shows the no-title text instead.
				labelView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.obratix.pikatansikatanlondo.R.string.track_has_no_title));
			}

			View labelHeading = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.artist_heading);
			View labelLine = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.artist_line);
			labelView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.artist_text);
			// Each optional section (artist, album, year, stream statistics, description) shows
			// its heading, divider and text only when its string is non-empty. Example: an empty
			// year hides all three year views.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.VISIBLE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.VISIBLE);
				}
				if (labelView != null) {
					labelView.setText(trackInfoArtist);
					labelView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.GONE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.GONE);
				}
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
			}

			labelHeading = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.album_heading);
			labelLine = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.album_line);
			labelView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.VISIBLE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.VISIBLE);
				}
				if (labelView != null) {
					labelView.setText(trackInfoAlbum);
					labelView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.GONE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.GONE);
				}
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
			}

			labelHeading = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.year_heading);
			labelLine = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.year_line);
			labelView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.VISIBLE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.VISIBLE);
				}
				if (labelView != null) {
					labelView.setText(trackInfoYear);
					labelView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.GONE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.GONE);
				}
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
			}

			labelHeading = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.shoutcast_heading);
			labelLine = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.shoutcast_line);
			labelView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.VISIBLE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.VISIBLE);
				}
				if (labelView != null) {
					labelView.setText(trackInfoShoutcast);
					labelView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.GONE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.GONE);
				}
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
			}

			labelHeading = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.description_heading);
			labelLine = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.description_line);
			labelView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.VISIBLE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.VISIBLE);
				}
				if (labelView != null) {
					labelView.setText(trackInfoDescription);
					labelView.setVisibility(View.VISIBLE);

					// restore the scroll position the dialog had before
					final ScrollView scrollView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling now could be limited by the previous content height.
						scrollView.post(new Runnable() {

							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (labelHeading != null) {
					labelHeading.setVisibility(View.GONE);
				}
				if (labelLine != null) {
					labelLine.setVisibility(View.GONE);
				}
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
			}

			break;

		// Starts the metadata fetch for pendingTrackItem: a web page for live streams, asset
		// metadata for bundled files, stream metadata for other items.
		case 3:
			AudioItem requestItem = pendingTrackItem;
			// No item means the request was cancelled, so the progress dialog is removed.
			if (requestItem == null) {
				if (handler != null) {
					// Removal is posted to the handler so it runs after this preparation returns.
					handler.post(new Runnable() {

						@Override
						public final void run() {
							// dismiss the progress dialog
							removeDialog(3);
						}
					});
				}
			}

			else if (requestItem.type.isLiveStream()) {
				// A URL that failed last time is not fetched again; the dialog opens at once with
				// empty stream statistics.
				if (hasNewUrl(requestItem.uri)) {
					pendingTrackItem = requestItem;
					HtmlFetchTaskCallback callback = new HtmlFetchTaskCallback() {

						@Override
						public final void onHtmlFetched(String html) {
							// pendingTrackItem is read again when the page arrives; a cancel sets
							// it to null, and the result is then dropped.
							AudioItem requestItem = pendingTrackItem;

							// if task was cancelled, pending item was nulled out and dialog dismissed
							if (requestItem == null) {
								trackInfoTask = null;
								return;
							}

							// remember a URL whose page could not be read so it isn't fetched again
							if (html == null) {
								lastBadUrl = requestItem.uri;
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public final void run() {
											// dismiss the progress dialog
											removeDialog(3);
										}
									});
								}
								return;
							}
							// A successful fetch clears the remembered bad URL.
							lastBadUrl = null;

							// The page is parsed together with the item's title, and showTrackInfo
							// finishes on the handler.
							ShoutcastInfo info = new ShoutcastInfo(html, requestItem.title);
							showTrackInfo(requestItem, info);
						}
					};

					HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
					trackInfoTask = htmlTask;
					htmlTask.execute(new String[] { requestItem.uri });
				} else {
					showTrackInfo(requestItem, ShoutcastInfo.empty());
				}
			}

			else {
				pendingTrackItem = requestItem;
				// The metadata callback clears the task and pending item, removes the progress
				// dialog and fills the info fields, then opens the info dialog.
				TrackInfoCallback callback = new TrackInfoCallback() {

					@Override
					public final void onTrackInfo(TrackInfo info) {
						AudioItem requestItem = pendingTrackItem;
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);

						// if task was cancelled, pending item was nulled out and dialog dismissed
						if (requestItem == null || info == null) {
							return;
						}

						trackInfoTitle = requestItem.title;
						trackInfoShoutcast = "";
						trackInfoArtist = info.artist != null ? info.artist : "";
						trackInfoAlbum = info.album != null ? info.album : "";
						trackInfoYear = info.year != null ? info.year : "";
						// Artist, album and year default to empty; the description falls back to
						// the item's own.
						trackInfoDescription = info.description != null ? info.description : requestItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				// Bundled assets are read through a file descriptor, stream items by URI.
				if (requestItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					trackInfoTask = assetTask;
					try {
						String path = requestItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist's folder is prefixed to the item's path. Example: folder
						// "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
						// leaves the path unchanged.
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						// If the asset cannot be opened, the request is dropped and the progress
						// dialog is removed.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									// dismiss the progress dialog
									removeDialog(3);
								}
							});
						}
					}
				} else {
					// Non-asset items have their metadata read from the URI.
					StreamMetadataTask streamTask = new StreamMetadataTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { requestItem.uri });
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(com.obratix.pikatansikatanlondo.R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				MenuItem subItem;
				// Checks whichever shuffle submenu item matches the stored mode.
				subItem = sm.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? com.obratix.pikatansikatanlondo.R.id.shuffle_mode_off : com.obratix.pikatansikatanlondo.R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		mi = menu.findItem(com.obratix.pikatansikatanlondo.R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				MenuItem subItem;
				// Every mode other than ONE_TRACK and ALL_TRACKS checks the off item.
				switch (getRepeatModeOrDefault()) {
				case ONE_TRACK:
					subItem = sm.findItem(com.obratix.pikatansikatanlondo.R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subItem = sm.findItem(com.obratix.pikatansikatanlondo.R.id.repeat_mode_all);
					break;
				default:
					subItem = sm.findItem(com.obratix.pikatansikatanlondo.R.id.repeat_mode_off);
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
	 * Request codes 1, 2 and 3 are the action codes passed to requestPermissions, mapped here to
	 * ringtone, notification and alarm types for the pending track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty result array, as for an interrupted request, sets nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared whatever the outcome, so a later permission result cannot
		// reuse it.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists check the manager's stored status on restart.
		if (playlistExpandable) {
			AdManager.resume();
			// An expanded status runs the expansion again; a saved status reloads a file no older
			// than a day.
			PlaylistStatus status = Audio278736_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// 86400000 ms equals 1000 * 60 * 60 * 24, the same one-day limit onCreate
					// uses.
					startPlaylistLoad(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog's content and state, the in-flight request, the last failed URL,
	 * the refresh flags and the title.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(SAVED_INFO_FLAG, pendingTrackItem);
		}
		outState.putString(SAVED_HTML_FLAG, lastBadUrl);

		outState.putBoolean(SAVED_INFO_STATE_FLAG, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.obratix.pikatansikatanlondo.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_INFO_SCROLL_Y, trackInfoScrollY);
			}

		}

		outState.putString(SAVED_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INFO_DESCRIPTION, trackInfoDescription);

		// Lets onCreate and onCreateOptionsMenu restore the refresh item and its spinner.
		outState.putBoolean(SAVED_REFRESH_STATE_FLAG, refreshInProgress);
		outState.putBoolean(SAVED_REFRESH_ACTION_FLAG, needRefresh);
		outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_TEXT_STATUS, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read from PodcastPreferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service
		// if needed, and onServiceConnected runs later.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.obratix.pikatansikatanlondo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obratix.pikatansikatanlondo.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well, so an unbind does not end a running download.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.obratix.pikatansikatanlondo.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// cacheBound takes the bind result, so a failed bind is retried on the next onStart.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The service's state, title, position, track and error broadcasts go to
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.obratix.pikatansikatanlondo.broadcast.STATE_CHANGED");
			filter.addAction("com.obratix.pikatansikatanlondo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obratix.pikatansikatanlondo.broadcast.POSITION_CHANGED");
			filter.addAction("com.obratix.pikatansikatanlondo.broadcast.TRACK_CHANGED");
			filter.addAction("com.obratix.pikatansikatanlondo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.obratix.pikatansikatanlondo.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter f = new IntentFilter("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter f = new IntentFilter("com.obratix.pikatansikatanlondo.AudioCache.broadcast.LOADED");
			f.addAction("com.obratix.pikatansikatanlondo.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.obratix.pikatansikatanlondo.AudioCache.broadcast.DELETED");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, f);
		}

		// Runs before any service connects, so the bar first shows its inactive state and is
		// redrawn on connection.
		refreshControls();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio278736_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops the sync so it does not write cache states after the screen has stopped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is unbound too. Both flags are cleared so onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The cache service keeps running after the unbind because onStart also started it.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Both views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Closes the refresh spinner and clears the pending-spinner flag.
		hideRefreshProgress();
	}

	/**
	 * Keys for the saved instance state; onSaveInstanceState writes and onCreate reads each of
	 * them.
	 */
	static final String SAVED_INFO_STATE_FLAG = "ShowingTrackInfo";
	static final String SAVED_TEXT_STATUS = "StatusText";
	static final String SAVED_INFO_FLAG = "GettingTrackInfo";
	static final String SAVED_HTML_FLAG = "LastBad7Html";
	static final String SAVED_INFO_TITLE = "TrackInfoTitle";
	static final String SAVED_INFO_ALBUM = "TrackInfoAlbum";
	static final String SAVED_INFO_ARTIST = "TrackInfoArtist";
	static final String SAVED_INFO_YEAR = "TrackInfoYear";
	static final String SAVED_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String SAVED_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String SAVED_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String SAVED_REFRESH_STATE_FLAG = "StartProgressWhenActionReady";
	static final String SAVED_REFRESH_ACTION_FLAG = "NeedRefreshAction";
	static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int searchActionModeColor) {
		// -1 means the palette gave no colour, and the control bar keeps its background.
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout layout = findViewById(com.obratix.pikatansikatanlondo.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// Also -1 for this colour makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(searchActionModeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the first fully visible list row, the player state and the current track in this
	 * activity's own preferences; refreshPlaylistAdapter scrolls back to the stored row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as with an empty list, is stored as row 0.
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// is paused.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than millis; the answer
	 * arrives as a loaded or not-loaded broadcast.
	 */
	private void startPlaylistLoad(long millis) {
		Intent intent = new Intent("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.action.LOAD", null, this, Audio278736_PlaylistManager.class);
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", "Audio278736_playlist.json");
		// A max age of 0 forces the reload.
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(intent);
	}

	/**
	 * Sends the current playlist to the manager's SAVE action under this screen's playlist file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.action.SAVE", null, this, Audio278736_PlaylistManager.class);
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", "Audio278736_playlist.json");
		// the PlaylistManager needs the data before we can tell it to save
		Audio278736_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the result arrives as the expanded broadcast.
	 */
	private void expandPlaylist() {

		// prepare to expand the playlist in the service
		Intent intent = new Intent("com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio278736_PlaylistManager.class);

		// The builder holds only the path, origin, modes and id; the manager fills in the tracks
		// from the resource ids sent below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Audio278736/playlist_763798_245788_278736";
		builder.origin = Playlist.Origin.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.id = this.getClass().getName();

		// Stored before the intent is sent, so the manager finds this base playlist when it
		// handles the request.
		Audio278736_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILES_RES_ID", com.obratix.pikatansikatanlondo.R.array.Audio278736_track_files);
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.TITLES_RES_ID", com.obratix.pikatansikatanlondo.R.array.Audio278736_track_titles);
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.obratix.pikatansikatanlondo.R.array.Audio278736_track_descriptions);
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.obratix.pikatansikatanlondo.R.array.Audio278736_track_types);
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", "Audio278736_playlist.json");
		// The manager saves after expanding, which is why the expanded branch of the receiver does
		// not save again.
		intent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the spinner, or marks it to show once the menu is created.
		showRefreshProgress();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the service's current track and state when the
	 * playlists have the same content.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist there is nothing to hand over.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		// A service with no playlist simply receives the new one.
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.checkState();
			// Callers assign playlist before calling, so this compares the service's playlist with
			// the new one; equal playlists skip the track mapping but still copy the state.
			if (!currentPlaylist.isEqualTo(playlist)) {
				if (!currentPlaylist.isSimilarTo(newPlaylist)) {
					// nothing in common, so the service keeps what it is playing
					return;
				}

				// Starts from the service's current index, kept when its item is still the
				// service's current item. Otherwise the service's item is searched in the new
				// list, first as the same object, then by URI. Example: the service plays URI X,
				// which is at position 5 of the new list, so the new current index is 5.
				int newPlaylistCurrentTrack = currentPlaylist.getCurrentIndex();
				if (newPlaylistCurrentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(newPlaylistCurrentTrack), audioService.getCurrentItem())) {
					// find the service's item in the new playlist, first by instance and then by uri
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						newPlaylistCurrentTrack = newPlaylist.indexOf(serviceItem);
						if (newPlaylistCurrentTrack == -1) {
							newPlaylistCurrentTrack = newPlaylist.indexOf(serviceItem.uri);
						}
					} else {
						newPlaylistCurrentTrack = -1;
					}
				}

				// A -1 or out-of-range result leaves the new playlist's own current index.
				if (newPlaylist.isValidIndex(newPlaylistCurrentTrack)) {
					newPlaylist.setCurrentIndex(newPlaylistCurrentTrack);
				}
			}

			// copy over state
			newPlaylist.playerState = audioService.getState();
		}

		// Every path that gets this far hands the new playlist to the service with position 0.
		audioService.setPlaylist(newPlaylist);
		audioService.playbackPosition = 0;
	}

	/**
	 * Configure the recycler View to show the current playlist and act on a pending auto-play request.
	 */
	private void refreshPlaylistAdapter() {
		// Nothing to show before onCreate sets the RecyclerView.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.obratix.pikatansikatanlondo.R.layout.audio_list_row_audio278736);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter aa = (PlaylistAdapter) recyclerView.getAdapter();
			if (aa != null) {
				aa.setPlaylist(playlist);
			}
		}

		// Scrolls back to the row savePlaylistState stored, or to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A launch track plays only when the service is stopped, or paused on another
			// playlist, so a track already running from this playlist is not restarted. Example:
			// autoplay index 3 with a stopped service plays track 3; either way the index is
			// cleared.
			if (autoPlayTrackIndex >= 0) {
				// don't interrupt the service while it is busy with this playlist
				boolean isPlaying = playlist.isSimilarTo(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// The pending first-track request follows the same rule as the explicit index.
				if (!autoPlayPending) {
					return;
				}
				boolean isPlaying = playlist.isSimilarTo(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Compares by similarity rather than identity, so an equivalent playlist held by the service
	 * counts as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSimilarTo(audioService.getPlaylist());
	}

	/**
	 * Request to play the first track once the playlist and the service are both ready; cleared
	 * once acted on.
	 */
	private boolean autoPlayPending;

	/**
	 * Track requested by the launch intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Sends the track index to the audio service and binds to it if necessary.
	 * 
	 * @param index the item to play
	 */
	private void playTrackAt(int index) {
		// The list's current index moves even when there is no service or item, so the row is
		// highlighted either way.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The item is taken from the adapter; without an adapter or item nothing is sent.
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		if (pa != null) {
			item = pa.getItem(index);
		}

		// Hands this playlist to the service and starts the chosen index with its play action.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playbackPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obratix.pikatansikatanlondo.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			// Binding uses the same play intent; a bound service only needs the controls redrawn.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * The track info fields are filled by the metadata callbacks and showTrackInfo, read by
	 * onPrepareDialog and kept across rotation through the saved state.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched; null means none or cancelled, and the callbacks
	 * drop their result when they find it null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	AsyncTask trackInfoTask;
	/**
	 * volatile so a value written on one thread is seen by a read on another; hasNewUrl compares
	 * URIs against it.
	 */
	volatile String lastBadUrl;

	/**
	 * True while the info dialog should show; it is saved so onPrepareDialog fills the dialog
	 * again after rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * Drops the finished track info task. Called by TrackInfoReadyCallback and TrackInfoFallback.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Makes the track info dialog open at the top. Called by TrackInfoReadyCallback and
	 * TrackInfoFallback once every field is set.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Marks the track info request as no longer pending. Called by TrackInfoReadyCallback and
	 * TrackInfoFallback.
	 */
	void clearPendingTrackItem() {
		pendingTrackItem = null;
	}

	/**
	 * Clears the request right away, then on the handler removes the progress dialog, builds the
	 * title and stream statistics, and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem requestItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// dismiss the progress dialog
					removeDialog(3);
					// The empty info object is detected by reference, and then only the item's
					// title is shown.
					if (info != null && info != ShoutcastInfo.empty()) {
						String sep = System.getProperty("line.separator");
						// A song title from the page goes below the item's title after a blank
						// line. Example: "Radio X" and song "Tune" give "Radio X", an empty line,
						// then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = requestItem.title + sep + sep + info.getSongTitle();
						} else {
							trackInfoTitle = requestItem.title;
						}

						trackInfoShoutcast = "";
						// Any non-zero status counts as online.
						trackInfoShoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += sep;
						// The statistics lines are joined with the system line separator: current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += sep;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += sep;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += sep;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = requestItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = requestItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewUrl(requestItem.uri);
				}
			});
		}
	}

	private boolean retainingConfig;

	/**
	 * True when the spinner should appear once the refresh menu item exists.
	 */
	private boolean refreshInProgress;
	/**
	 * Null until the menu is built, or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			// no menu item yet, so show it once the menu is created
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the action view if present and clears the pending flag in every case.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Set in onCreate; savePlaylistState and refreshPlaylistAdapter read and scroll through it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreate; many methods call getAdapter on it without a null check, so they rely on
	 * onCreate having run.
	 */
	protected RecyclerView recyclerView;

	/**
	 * True when the track types and files arrays need the PlaylistManager; decides between
	 * building locally and loading or expanding.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist this screen shows; it is replaced by the manager's broadcasts and by the
	 * service's instance when the two are similar.
	 */
	private Playlist playlist;

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist, updates the button,
	 * stores the mode and optionally shows a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Each call with SHUFFLE reshuffles, even when shuffle was already on.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's copy is reshuffled only when its order differs from this playlist, so a
		// shared instance is not shuffled twice.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// keep the service's order when it already has the same sequence
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameSequence(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE in the shared file, where getShuffleModeOrDefault reads it
		// back.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {

		// The service receives the repeat mode directly; the playlist field is then updated
		// separately.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Stored under REPEAT_MODE, which getRepeatModeOrDefault reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the per-activity
	 * file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.obratix.pikatansikatanlondo.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name is mapped back to the enum, defaulting to SEQUENTIAL when nothing is
			// stored.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// The fallbacks to the playlist and then the service are reached only when there are no
		// preferences.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;

	}

	/**
	 * Same lookup as the shuffle mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {

		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;

	}

	/**
	 * Sets the image and tint of the shuffle button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		// SEQUENTIAL resets the shuffle icon and tints it with the icon colour; SHUFFLE keeps the
		// drawable and uses the highlight colour.
		ImageButton indicator = findViewById(com.obratix.pikatansikatanlondo.R.id.indicator_shuffle);
		if (indicator != null) {
			int tintColor;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(com.obratix.pikatansikatanlondo.R.drawable.ic_shuffle_black_24dp));
				tintColor = iconColor;
				break;
			case SHUFFLE:
				tintColor = highlightColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(com.obratix.pikatansikatanlondo.R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Sets the image and tint of the repeat button.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		// OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; both
		// active modes get the highlight tint.
		ImageView indicator = findViewById(com.obratix.pikatansikatanlondo.R.id.indicator_repeat);
		if (indicator != null) {
			int tintColor;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(com.obratix.pikatansikatanlondo.R.drawable.ic_repeat_black_24dp));
				tintColor = iconColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(com.obratix.pikatansikatanlondo.R.drawable.ic_repeat_one_black_24dp));
				tintColor = highlightColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(com.obratix.pikatansikatanlondo.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getColorAttribute(this, com.obratix.pikatansikatanlondo.R.attr.colorPrimary));
				tintColor = highlightColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(com.obratix.pikatansikatanlondo.R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Construct a description of the track for sharing. Uses the title, album, artist & year, depending on what is actually
	 * present.
	 * 
	 * @param audioItem an AudioItem
	 * @return the "listening to" text for the track
	 */
	private String describeTrack(AudioItem audioItem) {
		// Builds "title (album, artist, year)" with only the parts present, then a space and the
		// URL if the item has one, all wrapped in the listening-to text.
		String text = "";
		String thisTitle = null;

		do { // to allow 'break'
			if (audioItem == null) {
				break;
			}

			thisTitle = audioItem.title;
			// Without a title only the URI is used, with no parentheses and no second copy of the
			// URL.
			if (thisTitle == null || thisTitle.length() <= 0) {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					text = audioItem.uri;
				}
				break;
			}

			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			// Example: title "Song", album "A", no artist, year "1999" and no URL give "Song (A,
			// 1999)".
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			boolean hasSubtext = hasAlbum || hasArtist || hasYear;

			text = thisTitle;
			if (hasSubtext) {
				text = text + " (";
				if (hasAlbum) {
					text += album;
					if (hasArtist) {
						text += ", " + artist;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasArtist) {
					text += artist;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}

			if (audioItem.hasUrl()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.uri;
			}

		} while (false);
		// A null item still returns the listening-to text, with an empty track part.
		return getString(R.string.listening_to, text);
	}

	// so channels with URLs that don't work won't be fetched again
	private boolean hasNewUrl(String uri) {
		// A null URI counts as not new; while lastBadUrl is null every non-null URI is new.
		return uri != null && !uri.equals(lastBadUrl);
	}

	private boolean hasCachedFile(String fileName) {
		// Checks the file on disk at the path the cache service reports; it needs a bound cache
		// service and a non-empty name, and is called from CacheSyncTask's background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M there is no runtime check for writing system settings, so access is
		// assumed; from M on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone; PHONE_TYPE_NONE means the device has
		// no telephony radio.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(int requestedAction, int requestedIndex) {
		// The request is stored first so onActivityResult can continue it after the settings
		// screen.
		pendingPermissionRequest = requestedAction;
		pendingTrackIndex = requestedIndex;

		String explanation = getString(com.obratix.pikatansikatanlondo.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system screen where the user grants this package write access to
					// settings; request code 50 brings the result back to onActivityResult.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.obratix.pikatansikatanlondo"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancel or any other button drops the stored request.
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(explanation, onClickListener, onCancelListener);
	}

	/**
	 * Sets the item as ringtone (1), notification sound (2) or alarm sound (3) once the storage permission is granted, asking
	 * for it first when necessary.
	 */
	private void setAsWithStoragePermission(int requestedAction, int index) {
		// The request is stored because the permission dialog's answer arrives later, in
		// onRequestPermissionsResult.
		pendingPermissionRequest = requestedAction;
		pendingTrackIndex = index;

		// Writing the sound file needs the storage permission; without it, a rationale dialog or
		// the system request comes first.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android advises an explanation, a confirm dialog comes first and its OK button
			// asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String explanation = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The action code doubles as the request code, which
							// onRequestPermissionsResult maps back to a sound type.
							ActivityCompat.requestPermissions(Audio278736.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
							break;

						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(explanation, onClickListener, onCancelListener);
			} else {
				// permission has not been granted yet, request it
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestedAction);
			}
		} else {
			// permission has been granted
			switch (requestedAction) {
			// With the permission already granted, each action code maps straight to its
			// RingtoneManager type.
			case 1:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// The stored request is done and cleared.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;

		}
	}

	private void showConfirmDialog(String explanation, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One click listener serves both buttons and tells them apart by which; back or an outside
		// tap calls the cancel listener.
		new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows the pause button while this playlist is active in the service, the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean isActive) {

		// The pause button replaces the play button only when isActive is set and the service
		// plays this playlist. Example: isActive true but the service is on another playlist
		// leaves the play button showing.
		boolean serviceIsPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

		boolean hide = isActive && serviceIsPlayingCurrentPlaylist;

		if (playButton == null) {
			playButton = findViewById(com.obratix.pikatansikatanlondo.R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(hide ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(com.obratix.pikatansikatanlondo.R.id.pause);
		}
		if (pauseButton != null) {
			// Exactly one of the two buttons is visible after each call.
			pauseButton.setVisibility(!hide ? View.GONE : View.VISIBLE);
		}
	}

	private void stopBlinking() {
		// The label is made visible again, since the blinker may have stopped while it was hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String text) {

		// statusText is updated even when the title view cannot be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(com.obratix.pikatansikatanlondo.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {

		// Looked up lazily because the view lives in the inflated control bar.
		if (currentTimeView == null) {
			currentTimeView = findViewById(com.obratix.pikatansikatanlondo.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {

		// Same lazy lookup for the total time label.
		if (totalTimeView == null) {
			totalTimeView = findViewById(com.obratix.pikatansikatanlondo.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void applyThemeColors(int colorParam) {
		// -1 means take the highlight color from the toolbar theme
		if (colorParam == -1) {
			// A theme attribute of 0 means none is set, and the highlight colour keeps its
			// previous value.
			int chosenTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
			if (chosenTheme != 0) {
				highlightColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, chosenTheme));
			}
		} else {
			highlightColor = colorParam;
		}

		// The indicator colour starts as the highlight colour and is refined from the toolbar
		// theme when one is set.
		iconColor = highlightColor;
		int chosenTheme = ThemeUtils.getResourceAttribute(this, com.obratix.pikatansikatanlondo.R.attr.toolbar_theme);
		if (chosenTheme != 0) {
			iconColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this, chosenTheme), highlightColor);
		}

		// Play, pause, previous, next, the title and both time labels take the highlight colour.
		ImageView imageView = findViewById(com.obratix.pikatansikatanlondo.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(com.obratix.pikatansikatanlondo.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(com.obratix.pikatansikatanlondo.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		textView = findViewById(com.obratix.pikatansikatanlondo.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
		imageView = findViewById(com.obratix.pikatansikatanlondo.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(com.obratix.pikatansikatanlondo.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat buttons take the indicator colour; updateShuffleIndicator and
		// updateRepeatIndicator may retint them later.
		imageView = findViewById(com.obratix.pikatansikatanlondo.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(com.obratix.pikatansikatanlondo.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(com.obratix.pikatansikatanlondo.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(highlightColor);
		}
	}

	/**
	 * Asks SetRingtoneService to set the item; ringtoneType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void setAsRingtoneOrSound(int index, int ringtoneType) {
		// if there is external storage to use for saving the item, proceed
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Only mounted external storage is accepted; otherwise a toast names the requested
			// sound type.
			AudioItem item = null;

			if (playlist != null) {
				// An invalid index gives a null item and an error toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item == null) {
					Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// Live streams have no file to use as a sound.
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(com.obratix.pikatansikatanlondo.R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				// A ringtone on a device without telephony is refused with a toast; notification
				// and alarm sounds are still allowed.
				Toast.makeText(this, com.obratix.pikatansikatanlondo.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				// SetRingtoneService receives the item, the playlist folder and the sound type;
				// its result comes back as a local broadcast.
				Intent service = new Intent(this, SetRingtoneService.class);
				service.putExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.AUDIO_ITEM", item);
				service.putExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				service.putExtra("com.obratix.pikatansikatanlondo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(service);
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSetAsLabel(int type) {
		// Maps the three RingtoneManager types to their label strings.
		int resId = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = com.obratix.pikatansikatanlondo.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = com.obratix.pikatansikatanlondo.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = com.obratix.pikatansikatanlondo.R.string.alarm_sound;
			break;
		default:
			// Any other type throws IllegalArgumentException; the callers here pass only the three
			// types.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
}
