package com.obratix.pikatansikatanlondo;

import android.widget.Toast;

final class Audio278743$19 implements Runnable {
            Audio278743$19(Audio278743 audio) {
            this$0 = audio;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a toast. Track info fields and showingTrackInfo stay
            // as they were.
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio278743 this$0;
    }
