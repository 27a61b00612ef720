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
 * <p>An {@link IntentService} subclass for handling asynchronous {@link Playlist}-related
 * work requests such as loading, expanding and saving on a background thread.  Sends a
 * local broadcast {@link Intent} when the work is done.
 * </p>
 * <ul>
 * <li><b>action.LOAD:</b>
 * Loads the playlist named by the FILENAME extra.  If MAX_AGE_MILLISECS is positive, a
 * playlist saved longer ago than that is rejected as stale.  Sends PLAYLIST_LOADED on
 * success and PLAYLIST_NOT_LOADED (with the STATUS extra) otherwise.
 * </li>
 * <li><b>action.EXPAND:</b>
 * Adds the tracks held in the string array resources given by the FILES_RES_ID,
 * TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID extras to the current playlist
 * (the one returned from {@link #getPlaylist()}) and sends PLAYLIST_EXPANDED.  If
 * SAVE_AFTER_EXPANDING is set and FILENAME is not empty, the result is saved afterwards.
 * </li>
 * <li><b>action.SAVE:</b>
 * Saves the current playlist to FILENAME and sends PLAYLIST_SAVED.
 * </li>
 * <li><b>action.CANCEL:</b>
 * Cancels the work in progress and stops the service.
 * </li>
 * </ul>
 * <p>Failures send an ERROR broadcast carrying the current {@link PlaylistStatus} in the
 * STATUS extra.  The status is also stored in the shared preferences so that clients can
 * query it.</p>
 */
public class Audio278736_PlaylistManager extends IntentService {

	/**
	 * Get the common prefix of the Intent actions used by this service.
	 * @return <em>"com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager."</em>
	 */
	public static String getActionPrefix() {
		// This must stay the common prefix of the ACTION_ constants below.
		return "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.";
	}

	/**
	 * Prefix of every Intent extra key used by this service.
	 */
	private static final String EXTRA_PREFIX = "com.obratix.pikatansikatanlondo.PlaylistManager.extra.";

	/**
	 * Prefix of every broadcast action sent by this service in response to
	 * loading, saving and expanding operations.
	 */
	private static final String BROADCAST_PREFIX = "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.broadcast.";

	/**
	 * Actions understood by {@link #onHandleIntent(Intent)}.
	 */
	static final String ACTION_LOAD = "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager.action.CANCEL";

	/**
	 * <p>Creates an {@link Intent Intent} requesting that a playlist be loaded
	 * from storage, with no limit on its age.
	 * </p><p>
	 * The Intent can be passed to {@link Context#startService(Intent)} to begin execution
	 * on a background thread.
	 * </p>
	 * @param callingActivity the context instantiating the {@link Intent}
	 * @param fileOrAssetName the name of the file or asset to load
	 */
	static Intent createLoadIntent (final Context callingActivity, final String fileOrAssetName) {
		Intent result = new Intent(ACTION_LOAD, null, callingActivity, Audio278736_PlaylistManager.class);
		result.putExtra(KEY_FILENAME, fileOrAssetName);
		// Zero turns off the age check in loadPlaylist. When the extra is missing altogether, the
		// one-day default applies instead.
		result.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static final String KEY_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String KEY_STATUS = EXTRA_PREFIX + "STATUS";
	static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it is shared by every instance and outlives the service itself.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	static void setPlaylist(final Playlist newPlaylist) {
	   currentPlaylist = newPlaylist;
	}

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	private static final String PREFERENCES_NAME = "com.obratix.pikatansikatanlondo.Audio278736.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Names the worker thread after the service.
     */
    public Audio278736_PlaylistManager() {
        super("Audio278736_PlaylistManager");
    }

    /**
     * <p>Obtain the current status of the {@link Audio278736_PlaylistManager} from the
     * {@link SharedPreferences}, where the current status is stored.</p>
     * @param context the {@link ContextWrapper} used to open the preferences
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus (final ContextWrapper context) {
    	// Returns UNKNOWN when the preferences are unavailable or hold no value. valueOf throws if
    	// the stored text is not a constant name.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
        	return result;
        }
        if (prefs.contains(PREFERENCE_STATUS)) {
        	result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

    	return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
    	return (readStatus(context)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putString(PREFERENCE_STATUS, status.name());
		editor.commit();
    }

    /**
     * The broadcast carries the status as it is at the time of the call, so setStatus has to come
     * first.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(KEY_STATUS, status.name());
        if (filename!=null) {
            broadcast.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed, but a load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader!=null) && (loader.isRunning()||loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander!=null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(KEY_FILENAME);
				// If the extra is missing, the limit is one day, 86,400,000 ms. createLoadIntent
				// always puts 0 here.
				final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, (1000L * 60 * 60 * 24));
		    	Playlist playlist = null;
		    	if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
		    	} else {
		    		playlist = loadPlaylist(filename, maxAgeMillisecs);
		    	}

		    	// A cancel from any source reports CANCELLED_LOADING, even if the playlist did
		    	// load.
		    	if (!cancelRequested && ((loader == null) || !loader.isCancelled())
		    			&& ((expander == null) || !expander.isCancelled())) {
		        	if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    // The current playlist is replaced only when a load succeeds and was not
					    // cancelled.
					    currentPlaylist = playlist;
                        broadcast.putExtra(KEY_FILENAME, filename);
					    broadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
					    broadcastManager.sendBroadcast(broadcast);
		        	} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    // This status was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					    broadcast.putExtra(KEY_STATUS, status.name());
					    broadcast.putExtra(KEY_FILENAME, filename);
					    broadcastManager.sendBroadcast(broadcast);
		        	}
		    	} else {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
		    	}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);

		    	final Playlist playlist = currentPlaylist;
		    	if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
			    }
		    	// Captured here so that later error broadcasts name this playlist, even if
		    	// currentPlaylist changes in the meantime.
		    	final String eventPlaylistId = playlist.id;

		    	// Unpack the Intent extra data.
		    	final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
		    	final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
		    	final int typesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				// A null filename passes this check. If the flag is set, savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
				final Playlist expandedPlaylist;
		    	if (cancelRequested) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
		    	} else if (playlist == null) {
					expandedPlaylist = null;
				} else {
					final Resources res = getResources();
					if (res == null) {
						expandedPlaylist = null;
					} else {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander == null) {
							expandedPlaylist = null;
						} else {
							// A missing extra leaves the id at 0, and getStringArray throws
							// Resources.NotFoundException for it.
							final String [] files = res.getStringArray(filesResId);
							final String [] titles = res.getStringArray(titlesResId);
							final String [] descriptions = res.getStringArray(descriptionsResId);
							final String [] types = res.getStringArray(typesResId);

					    	// The expander is seeded with the current playlist's track arrays
					    	// before the resource tracks are added.
					    	expander.files = playlist.files;
					    	expander.descriptions = playlist.descriptions;
					    	expander.titles = playlist.titles;
					    	expander.types = playlist.types;
							expandedPlaylist = expander.addTracks (files, titles, descriptions, types).build();
						}
					}
				}

		    	// A cancel that arrived during expansion overrides a playlist that was already
		    	// built.
		    	if ((expander != null) && (expander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, eventPlaylistId);
		    		return;
		    	}
		    	if (expandedPlaylist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	AudioService.playlistExpanded(playlist);
		        	if (expandedPlaylist!=null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    // Replaced before the broadcast is sent, so receivers calling
					    // getPlaylist get the expanded playlist.
					    currentPlaylist = expandedPlaylist;
					    broadcast.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
					    broadcastManager.sendBroadcast(broadcast);
		        	}
		        	if (saveAfterExpanding) {
		        		// The save outcome is reported separately, through PLAYLIST_SAVED or
		        		// ERROR.
		        		savePlaylist(expandedPlaylist, filename);
		        	}
		    	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, eventPlaylistId);
					return;
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(KEY_FILENAME);
		    	// A null playlist or an empty filename ends with an ERROR_SAVING broadcast.
		    	savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; cancellation is handled in onStartCommand.
		    }
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread. Queued in
		// onHandleIntent, it would only run after the work it is meant to stop.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels any loader or expander that is
			// still active.
			stopSelf();
		}
		// The parent class still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    private Playlist loadPlaylist(final String filenameOrAsset, final long maxAgeMillisecs) {
    	Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	final long requestTimestamp = System.currentTimeMillis();
				loader.load(this, filenameOrAsset);
				if (!(loader.isCancelled()) && !(loader.isFailed())) {
					// A negative age means the saved timestamp lies in the future, which is
					// treated as stale just like too old. For example, with a one-day limit, a
					// save 90,000,000 ms ago is STALE.
					final long timeSinceLastSave = (requestTimestamp - loader.timestamp);
					if ((maxAgeMillisecs > 0) && ((timeSinceLastSave < 0) || (timeSinceLastSave > maxAgeMillisecs))) {
			        	setStatus(PlaylistStatus.STALE);
			        	result = null;
					} else {
			        	result = loader.build(this);
			        	// FRESH is set only after build() returns.
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.playlistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
	        	// Either failure leaves the result null. A missing file reports NOT_FOUND, and any
	        	// other I/O error reports ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (result);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist==null) || (filename==null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader==null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so receivers that read the status see it.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(KEY_FILENAME, filename);
		    broadcastManager.sendBroadcast(broadcast);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
}
