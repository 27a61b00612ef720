/*
 * Runs playlist requests one at a time on a worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, saving it, and cancelling. The current
 * playlist sits in a static field, so a later expand or save works on whatever an earlier load or
 * expand produced. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static readStatus helpers can report progress to other components. Cancel
 * intents are acted on in onStartCommand on the main thread, setting flags that the worker checks
 * once loading or expanding returns. Outcomes go out as local broadcasts named from the action
 * prefix.
 */
package com.obratix.pikatansikatanlondo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio278743_PlaylistManager extends IntentService {

	/**
	 * Returns the prefix of the action and broadcast names used by this service.
	 */
	public static String getActionPrefix() {
		return "com.obratix.pikatansikatanlondo.Audio278743.PlaylistManager.";
	}

	/**
	 * Computed from getActionPrefix so the action names and the broadcast names built below
	 * ("broadcast.PLAYLIST_LOADED" and the rest) share one prefix.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras use a prefix without the "Audio278743" part.
	private static final String EXTRA_PREFIX = "com.obratix.pikatansikatanlondo.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFERENCES_NAME = "com.obratix.pikatansikatanlondo.Audio278743.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day; the product fits in an int before widening to long.
	 * Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue
	 * empties; expand and save read it and never load it themselves.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile fields here are written on the main thread by onStartCommand or onDestroy and read
	 * on the worker thread by onHandleIntent.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	private volatile boolean cancelled;

	/**
	 * In-memory copy of the stored status, read by onDestroy and by broadcastError for the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

    /**
     * Returns an {@link Intent} with a {@link #ACTION_LOAD} action using the
     * supplied parameters.
     * 
     * @see IntentService
     */
	@SuppressWarnings("unused")
    static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
			Audio278743_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age test, so loads started from this intent
		// never end as STALE.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Reads and returns the stored playlist status.
	 */
	@SuppressWarnings("unused")
    static PlaylistStatus readStatus(ContextWrapper context) {
		// The stored string is written by setStatus as status.name(), so valueOf maps it back; a
		// missing key yields UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(
					STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Returns {@code true} if the playlist is currently in the expanding state.
	 * 
	 * @see PlaylistStatus#EXPANDING
 	 */
	@SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns {@code true} if the playlist is currently loading or expanding.
	 * 
	 * @see PlaylistStatus#LOADING
	 * @see PlaylistStatus#EXPANDING
	 */
	@SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns {@code true} if the playlist is currently saving or expanding.
	 * 
	 * @see PlaylistStatus#SAVING
	 * @see PlaylistStatus#EXPANDING
	 */
	@SuppressWarnings("unused")
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @SuppressWarnings("unused")
    public Audio278743_PlaylistManager() {

        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Audio278743_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A loader created by savePlaylist is left running so a save in progress is not
		// interrupted; a loader that is loading is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time in arrival order, so load,
        // expand and save never overlap.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty file name skips loading and reports ERROR_LOADING through the
				// error broadcast.
				if (fileName != null && !"".equals(fileName)) {
					Playlist result = loadPlaylist(fileName, maxAgeMillis);
					// A cancel from onStartCommand or onDestroy can arrive while loader.load runs. In
					// that case any result is dropped.
					if (!cancelled && !(loader != null && loader.isCancelled())
						&& !(expander != null && expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(ACTION_PREFIX
									+ "broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so a receiver
								// calling getCurrentPlaylist sees the new one.
								setCurrentPlaylist(result);
								playlistLoadedIntent.putExtra(
									EXTRA_FILENAME,
									fileName);
								playlistLoadedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									result.id);
								broadcastManager.sendBroadcast(
									playlistLoadedIntent);
							}
						}
						else {
							// The status is whatever loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
								fileName);
							broadcastManager.sendBroadcast(
								playlistNotLoadedIntent);
						}
					}
					else {
						// The error broadcast then carries CANCELLED_LOADING as its status.
						setStatus(
							PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
            }
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or expand; without one the
				// status becomes ERROR_EXPANDING.
				Playlist minimalPlaylist = getCurrentPlaylist();
				if (minimalPlaylist != null) {
					String oldPlaylistId = minimalPlaylist.id;
					// A missing extra yields id 0, which Resources.getStringArray cannot resolve
					// (it throws NotFoundException), so callers must pass all four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
					Playlist result = null;
					// cancelled is never reset in this instance, so after a cancel every later
					// expand or load it handles is refused.
					if (cancelled) {
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, minimalPlaylist.id);
						return;
					}
					else if (minimalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before addTracks runs, so onStartCommand or
							// onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistExpander(minimalPlaylist.id,
								minimalPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(
									filesResId);
								String[] titles = resources.getStringArray(
									titlesResId);
								String[] descriptions = resources.getStringArray(
									descriptionsResId);
								String[] trackTypes = resources.getStringArray(
									trackTypesResId);
								// Copies the descriptive fields so the expanded playlist keeps the
								// minimal playlist's metadata.
								expander.title = minimalPlaylist.title;
								expander.description = minimalPlaylist.description;
								expander.subtitle = minimalPlaylist.subtitle;
								expander.category = minimalPlaylist.category;
								result = expander.addTracks(
									files,
									titles,
									descriptions,
									trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built after a
					// cancel is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (result != null) {
						setStatus(
							PlaylistStatus.EXPANDED);
						// AudioService receives the minimal playlist here, before the static
						// playlist is replaced by the expanded result.
						AudioService.playlistExpanded(minimalPlaylist);
						if (result != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							playlistExpandedIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								result.id);
							broadcastManager.sendBroadcast(
								playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and SAVED or ERROR_SAVING.
							savePlaylist(result, fileName);
						}
					}
					else {
						setStatus(
							PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					setStatus(
						PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; if nothing was loaded it is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
        }
    }

	/**
	 * On receiving an intent with the {@link #ACTION_CANCEL} action, cancels
	 * any loading or expansion that is taking place, and stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so these flags take effect while the worker is inside
				// loader.load or addTracks; the cancel intent is still queued by
				// super.onStartCommand and ignored in onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio278743_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loading loader; onDestroy's SAVING check then keeps this one from being
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Any IOException from the write lands in the catch below and leaves the
					// status ERROR_SAVING.
					loader.save(this, fileName);
					// SAVED is reached only when loader.save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(ACTION_PREFIX
						+ "broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME,
						fileName);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		// Assigned to the field before load so a cancel from the main thread can reach this
		// loader.
		loader = new Playlist.PlaylistLoader();
		// Local reference to the loader just created. onStartCommand may set its state to
		// CANCELLED from the main thread during loader.load.
		Playlist.PlaylistLoader loader = this.loader;
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when the load started.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: timestamp two hours old gives 7,200,000 ms, within the default
					// 86,400,000, so FRESH; a timestamp in the future gives a negative age and
					// STALE.
					long ageMillis = nowMillis - this.loader.timestamp;
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						result = this.loader.build(this);
						setStatus(
							PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					}
					else {
						setStatus(
							PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(
						PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(
					PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(
					PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The field is set first and commit writes synchronously, so readStatus in another component
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX
			+ "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so each caller sets the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS,
			status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME,
				fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
