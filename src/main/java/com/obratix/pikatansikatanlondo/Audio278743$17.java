package com.obratix.pikatansikatanlondo;

final class Audio278743$17 implements TrackInfoCallback {
            Audio278743$17(Audio278743 audio, AudioItem item) {
            this$0   = audio;
            val$item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            this$0.removeDialog(3);
            this$0.stopBlink();
            this$0.trackInfoTitle = val$item.title;
            // With no track info, artist, album and year are emptied so values from a previously
            // shown item do not remain.
            if(trackinfo != null) {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // Shoutcast is always cleared; title and description always come from val$item.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.updateTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.refreshList();
            this$0.showDialog(2);
        }

        final Audio278743 this$0;
        final AudioItem val$item;
    }
