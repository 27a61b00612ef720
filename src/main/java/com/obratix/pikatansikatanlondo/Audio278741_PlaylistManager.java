/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * saved playlist file, expands the loaded playlist with tracks named by string-array resources,
 * and saves it back. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. The
 * latest loaded or expanded playlist is kept in a static field that callers reach through
 * getLoadedPlaylist and setLoadedPlaylist. Results go out as local broadcasts, and every failure
 * uses one error action whose status extra names the cause. A CANCEL intent is seen in
 * onStartCommand on the main thread before it is queued, so it can stop work already running on
 * the worker thread.
 */
package com.obratix.pikatansikatanlondo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obratix.pikatansikatanlondo.Playlist.PlaylistExpander;
import com.obratix.pikatansikatanlondo.Playlist.PlaylistLoader;
import com.obratix.pikatansikatanlondo.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278741_PlaylistManager extends IntentService {
    private static final String CLASS = "Audio278741_PlaylistManager";
    private static final String PREFERENCES = "com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager";
    private static final String ACTION_PREFIX = "com.obratix.pikatansikatanlondo.Audio278741.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.obratix.pikatansikatanlondo.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. The load and expand branches replace it on
     * success, and the expand branch reads it as its input.
     */
    private static Playlist loadedPlaylist;    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread. Both loading and saving replace
     * the loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. The load branch checks it after its work and the expand branch
     * checks it before its work, and each then reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
    public Audio278741_PlaylistManager() {
        super(CLASS);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no age limit, so a load started
     * through this intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio278741_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored text must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException otherwise; setStatus only
     * writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
         
        if (preferences != null) {
        	if (preferences.contains(PREFERENCE_STATUS)) {
        		returnValue = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        	
        return returnValue;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = readStatus(contextWrapper);
    	
    	return ((currentStatus == PlaylistStatus.LOADING) ||
    			(currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus currentStatus = readStatus(contextWrapper);
    	
    	return ((currentStatus == PlaylistStatus.SAVING) ||
    			(currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load is cancelled through its state field and an expansion through cancel(). While status
     * is SAVING the loader is left alone, so the file write can complete.
     */
    @Override
    public void onDestroy() {
    	//if we're saving, let the save finish
    	if (status != PlaylistStatus.SAVING) {
    		if ((loader != null) &&
    			(loader.isPending() ||
    		     loader.isRunning())) {
    			loader.state = LoaderState.CANCELLED;
        	}
    	}
    	
    	if ((expander != null) &&
    		(expander.isPending() ||
       	     expander.isRunning())) {
    	   	expander.cancel();
       	}
		
    	super.onDestroy();
    }    
        
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        
        	// Status is set to LOADING before the filename is checked, so a poller sees LOADING
        	// even for a request that fails at once.
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		
        		String filename = intent.getStringExtra(EXTRA_FILENAME); 
        		// defaults to one day
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		Playlist playlist = null;
        		
        		// A missing or empty filename is reported as ERROR_LOADING, with no filename extra
        		// in the error broadcast.
        		if ((filename == null) ||
        			"".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		else {
        			playlist = loadPlaylist(filename, maxAgeMillis);
        			
        			// Any cancellation wins over the load result, whether it comes from the
        			// service flag, the loader or an expander left from an earlier expand. In that
        			// case a playlist that did load is not stored or broadcast as loaded.
        			if (cancelled ||
        				((loader != null) &&
        			     loader.isCancelled()) ||
	    				((expander != null) &&
	    			     expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);    				
 	    			}
        			else {
        				if (playlist != null) {
        					//if we loaded a file and returned a playlist, broadcast that the load succeeded
        					if (playlist != null) {
        						Intent broadcastIntent = new Intent();
        						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        						// The static playlist is replaced before the broadcast is sent, so
        						// a receiver calling getLoadedPlaylist sees the new playlist.
        						loadedPlaylist = playlist;
        						    						        		
        						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        						
        						broadcaster.sendBroadcast(broadcastIntent);
        					}
        				}
	        			else {
	        				//else broadcast that the load failed and why
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// status holds what loadPlaylist last set: STALE, NOT_FOUND or
	        				// ERROR_LOADING.
	        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				
	        				broadcaster.sendBroadcast(broadcastIntent);
	        			}
        			}
        		}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = loadedPlaylist;
    			Playlist newPlaylist = null;

    			// Without a loaded playlist there is nothing to expand, and the else branch
    			// reports ERROR_EXPANDING with neither a filename nor an id.
    			if (playlist != null) {
    				final String id = playlist.id;
    				// Missing extras default to 0. Each of the four ids must name a string-array
    				// resource, because getStringArray throws Resources.NotFoundException for an
    				// id it cannot find.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename passes this test. For example, with the save extra set to
    				// true, saveAfterExpanding becomes true and savePlaylist then rejects the null
    				// name with ERROR_SAVING.
    				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
	    			// Checked before the expander is created, so a cancel that arrives during the
	    			// build is caught only through expander.isCancelled() below.
	    			if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);    				
						return;
	    			}
	    			else if (playlist != null) {
			    			Resources resources = getResources();
			    			
			    			if (resources != null) {
			    				// The expander starts from the loaded playlist's id and name and
			    				// copies its title, creator, annotation and location. The new
			    				// playlist therefore keeps that metadata while addTracks adds
			    				// tracks from the four arrays.
			    				expander = new PlaylistExpander(playlist.id, playlist.name);
			    				
			    				if (expander != null) {   				
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.title = playlist.title;
									expander.creator = playlist.creator;
				    				expander.annotation = playlist.annotation;
				    				expander.location = playlist.location;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    				}
			    			}
	    			}

    				// A null result and a cancelled expander both end as failure. The cancelled
    				// case is told apart, so receivers get CANCELLED_EXPANDING instead of
    				// ERROR_EXPANDING, both with the old playlist's id.
    				if ((newPlaylist == null) ||
    					((expander != null) &&
           	    	     expander.isCancelled())) {
    					if ((expander != null) &&
    					    expander.isCancelled()) {
    		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    			broadcastError(null, id);    				
    					}
    					else {
    		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    			broadcastError(null, id);
    					}
    				}
    				else {
    					// Status becomes EXPANDED before the broadcast and before any save. A save
    					// then moves it on to SAVING, and then to SAVED or ERROR_SAVING.
    					setStatus(PlaylistStatus.EXPANDED);
	   					AudioService.playlistExpanded(playlist);
	
        				//broadcast success
	    				if (newPlaylist != null) {
	    					//if we expanded a playlist, broadcast that the expansion succeeded
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					loadedPlaylist = newPlaylist;
	    						    						        		
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    						
	    					broadcaster.sendBroadcast(broadcastIntent);
	    				}
	    				
	    				if (saveAfterExpanding) {
	    				    savePlaylist(newPlaylist, filename);
	    				}
    				}
    			}
    			else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);				
    			}
        	}
        	else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING itself only after its checks pass. Setting it here
        		// first means a rejected save still passes through SAVING before ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
       	}
        	else if (ACTION_CANCEL.equals(action)) {
        		// cancellation is handled in onStartCommand()
 	    }
        }
	}
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	if (ACTION_CANCEL.equals(intent.getAction())) {
        		cancelled = true;
        		
	        	if (loader != null) {
	        		loader.state = LoaderState.CANCELLED;
	        	}
	        	
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	
	        	this.stopSelf();
           	}
        }
        
        return super.onStartCommand(intent, flags, startId);
    }    

    /**
     * Writes both the field and the preference. commit writes synchronously, so a readStatus call
     * from another component right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;        
        
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}      
    }

    /**
     * Returns null when the copy is stale, missing, unreadable, cancelled or failed. Status
     * records which, except that a cancelled load leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader replaces the field on each call, so onStartCommand and onDestroy cancel the
        // load that is currently running.
        loader = new PlaylistLoader();
		
        if (loader != null) {
        	try {
		        // The current time is taken before the file is read, and the age is that time
		        // minus the timestamp stored in the file.
		        long timeNow = System.currentTimeMillis();
		        loader.load(this, filename);

		        if ((loader.isCancelled() == false) &&
		        	(loader.isFailed() == false)) {
		        	long ageMillis = timeNow - loader.timestamp;
		        	
	        		// A maxAgeMillis of 0 or less turns off the age check. Otherwise, a maximum of
	        		// 86400000 and a timestamp 172800000 ms before timeNow give an age above the
	        		// maximum, so the copy is STALE. A timestamp later than timeNow gives a
	        		// negative age and is also treated as stale.
	        		if ((maxAgeMillis > 0) &&
	        			((ageMillis < 0) ||
		        		 (ageMillis > maxAgeMillis))) {
	        			//it is too old, it's stale
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
	        			playlist = loader.build(this);
	        			
	        			setStatus(PlaylistStatus.FRESH);	       
	        			
	        			// Called only on a fresh load, before onHandleIntent decides whether to
	        			// publish the playlist.
	        			AudioService.playlistLoaded(playlist);
	        		}
		        }
		        else if (loader.isFailed()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		        }
        	}
        	catch (FileNotFoundException fnfe) {
	            setStatus(PlaylistStatus.NOT_FOUND);
        	} 
	        catch (IOException ioe) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            ioe.printStackTrace();
	        }	        
        }
		
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {    	
        // A null playlist, such as one not loaded yet, or a null or empty filename gives
        // ERROR_SAVING and an error broadcast without writing anything.
        if ((playlist != null) &&
        	(filename != null) &&
        	!"".equals(filename)) {
   			setStatus(PlaylistStatus.SAVING);
        	// The save replaces the loader field, which is why onDestroy checks for SAVING before
        	// it cancels the loader.
        	loader = new PlaylistLoader(playlist);
			
            if (loader != null) {
       			try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
	
					//if we saved a playlist, broadcast that the save succeeded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    						        		
					broadcaster.sendBroadcast(broadcastIntent);
       			}
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    // On failure the status changes to ERROR_SAVING before broadcastError runs, so
                    // the error broadcast carries that status.
                    setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);    				
                }
       		}
       }
       else {
    	   setStatus(PlaylistStatus.ERROR_SAVING);
    	   broadcastError(filename, null);
       }
    }

    /**
     * The status extra takes the current status, so each caller sets the failure status before
     * calling this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	
   		if (filename != null) {
   			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   		}
   		
   		if (playlistId != null) {
   			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   		}
   		
   		broadcaster.sendBroadcast(broadcastIntent);
	}
}
