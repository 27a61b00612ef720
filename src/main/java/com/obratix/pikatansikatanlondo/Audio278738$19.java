package com.obratix.pikatansikatanlondo;

import android.widget.Toast;

final class Audio278738$19 implements Runnable {
    final Audio278738 outer;

    Audio278738$19(final Audio278738 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure in a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
