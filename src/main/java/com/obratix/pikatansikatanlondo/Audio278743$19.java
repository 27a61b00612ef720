package com.obratix.pikatansikatanlondo;

import android.widget.Toast;

final class Audio278743$19 implements Runnable {
            Audio278743$19(Audio278743 audio) {
            outer = audio;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a toast. Track info fields and showingTrackInfo stay
            // as they were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio278743 outer;
    }
