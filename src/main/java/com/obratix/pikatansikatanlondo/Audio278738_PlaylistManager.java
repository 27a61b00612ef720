/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps one static playlist that load and expand replace and that save writes to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences under "STATUS",
 * so the static helpers can report progress to other components. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved or error, carrying the filename, playlist id or
 * status name. CANCEL is handled in onStartCommand on the main thread, which flags the running
 * loader or expander while onHandleIntent is still busy.
 */
package com.obratix.pikatansikatanlondo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278738_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander, cancelled and status fields are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; broadcastError copies it into its STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, SAVE
	 * writes it out, and setCurrentPlaylist can set it from outside.
	 */
	private static Playlist sharedPlaylist;

	public Audio278738_PlaylistManager() {
		super("Audio278738_PlaylistManager");
		// Only the in-memory field starts at UNKNOWN; the stored preference keeps its old value
		// until the first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent loadIntent = new Intent("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.action.LOAD", null, context, Audio278738_PlaylistManager.class);
		loadIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age; the one-day limit
		// applies only when this extra is absent.
		loadIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * loader leaves status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before the load, so the age is measured from the start of the
				// load. With a one-day limit of 86400000 and a timestamp 3600000 ms earlier, the
				// age is 3600000, so the file is FRESH. A timestamp in the future gives a negative
				// age, which is STALE unless the limit is 0 or less.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long loadedAge = currentTimeMillis - this.loader.timestamp;
					if (maxAgeMillis <= 0L || (loadedAge >= 0L && loadedAge <= maxAgeMillis)) {
						result = this.loader.build(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.playlistLoaded(result);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored values are written by setStatus with name(), so valueOf gets them back as the
			// same constants; a missing key yields UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING on an IOException. It replaces this.loader with one that wraps the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, playlistFilename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", playlistFilename);
				this.broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * The field is set first, so a following broadcastError reports this status. commit() writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this
				.getSharedPreferences("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses the current status field, so callers call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast relies on this manager; onCreate runs before onStartCommand and
		// onHandleIntent.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save in progress runs to its
		// end.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so an empty name goes from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					// Any one of the service flag, the loader or the expander field marks this
					// load cancelled, even when a playlist was returned.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only when a load succeeds.
								Audio278738_PlaylistManager.sharedPlaylist = loadedPlaylist;
								loadedIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								this.broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// The STATUS extra tells why nothing was loaded: NOT_FOUND, STALE or
							// ERROR_LOADING.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio278738_PlaylistManager.sharedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// All four array ids must be passed. The 0 default is not a valid resource id,
					// so Resources.getStringArray would throw.
					final int filesResId = intent
							.getIntExtra(
									"com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra(
									"com.obratix.pikatansikatanlondo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.obratix.pikatansikatanlondo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.obratix.pikatansikatanlondo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then ends at
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.obratix.pikatansikatanlondo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// A cancel that arrives before the build skips the expansion entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the id, name and metadata of the current
							// playlist, then appends tracks built from four parallel resource
							// arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.baseUrl = playlist.baseUrl;
								this.expander.album = playlist.album;
								this.expander.artist = playlist.artist;
								this.expander.artworkUrl = playlist.artworkUrl;
								expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion;
						// sharedPlaylist is switched to the expanded one just below.
						AudioService.playlistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio278738_PlaylistManager.sharedPlaylist = expandedPlaylist;
							expandedIntent
									.putExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
				} else {
					// Expansion needs a shared playlist from an earlier load or from
					// setCurrentPlaylist.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist may replace this SAVING with ERROR_SAVING when there is no shared
				// playlist or no filename.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						Audio278738_PlaylistManager.sharedPlaylist,
						intent.getStringExtra("com.obratix.pikatansikatanlondo.PlaylistManager.extra.FILENAME"));
			} else if ("com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, so a CANCEL takes effect at once instead of waiting in the
		// queue behind the running intent. stopSelf then leads to onDestroy.
		if (intent != null
				&& "com.obratix.pikatansikatanlondo.Audio278738.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
