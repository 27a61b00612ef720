package com.obratix.pikatansikatanlondo;

final class Audio278741TrackInfoLoadListener implements ShoutcastInfoLoader.LoadListener {
    final Audio278741 outer;
    final AudioItem item;

    Audio278741TrackInfoLoadListener(final Audio278741 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the stream's URL in lastBadUrl; any other error is dropped.
        if (code == -3 || code == -1) {
            this.outer.lastBadUrl = url;
        }
    }
}
