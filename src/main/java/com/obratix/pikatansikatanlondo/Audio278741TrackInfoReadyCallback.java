/*
 * A TrackInfoCallback for one Audio278741 screen and AudioItem that turns a metadata result into
 * the contents of dialog 2. The title and description always come from the item, while artist,
 * album and year come from the result, and the shoutcast field is always emptied.
 */
package com.obratix.pikatansikatanlondo;

final class Audio278741TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio278741 outer;
    final AudioItem item;

    Audio278741TrackInfoReadyCallback(final Audio278741 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is dismissed and media released before dialog 2 opens.
        this.outer.removeDialog(3);
        this.outer.clearPendingTask();
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.cleanTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.clearPendingItem();
        this.outer.showDialog(2);
    }
}
