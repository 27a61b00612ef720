package com.obratix.pikatansikatanlondo;

final class Audio278743$17 implements TrackInfoCallback {
            Audio278743$17(Audio278743 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(3);
            outer.stopBlink();
            outer.trackInfoTitle = item.title;
            // With no track info, artist, album and year are emptied so values from a previously
            // shown item do not remain.
            if(info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Shoutcast is always cleared; title and description always come from item.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.refreshList();
            outer.showDialog(2);
        }

        final Audio278743 outer;
        final AudioItem item;
    }
