package com.obratix.pikatansikatanlondo;

import android.widget.Toast;

/**
 * Handles the event that track info can't be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio278736 audio;

	UnableToGetTrackInfoRunnable(final Audio278736 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void run() {
		// Removes the same dialog that the other track info handlers remove. Toast needs a thread
		// with a Looper, so this has to run on the UI thread.
		audio.removeDialog(3);
		// Display a toast alert.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
