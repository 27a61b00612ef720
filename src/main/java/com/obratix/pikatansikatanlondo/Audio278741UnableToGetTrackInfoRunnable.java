/*
 * Dismisses dialog 3 of the Audio278741 activity and shows a long toast saying that the track info
 * could not be obtained.
 */
package com.obratix.pikatansikatanlondo;

import android.widget.Toast;

final class Audio278741UnableToGetTrackInfoRunnable implements Runnable {
    final Audio278741 outer;

    Audio278741UnableToGetTrackInfoRunnable(final Audio278741 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
