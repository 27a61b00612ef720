package com.obratix.pikatansikatanlondo;

final class Audio278743$18 implements Runnable {
            Audio278743$18(Audio278743 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.stopBlink();
            outer.refreshList();
            // Shows the item with only its title and description. Every other field is emptied so
            // nothing from the previous track stays visible.
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audio278743 outer;
        final AudioItem item;
    }
