/*
 * A Runnable bound to one Audio278741 screen and one AudioItem, used when no other track info
 * applies. When run, it closes dialog 3, drops the pending task and item, and writes the item's
 * own title and description into the screen's shared track info fields. It then marks the info as
 * showing and opens dialog 2.
 */
package com.obratix.pikatansikatanlondo;

final class Audio278741TrackInfoFallback implements Runnable {
    final Audio278741 outer;
    final AudioItem item;

    Audio278741TrackInfoFallback(final Audio278741 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; artist, album, year and
        // shoutcast stay empty.
        this.outer.removeDialog(3);
        this.outer.clearPendingTask();
        this.outer.clearPendingItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.cleanTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
