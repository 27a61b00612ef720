package com.obratix.pikatansikatanlondo;

final class Audio278743$18 implements Runnable {
            Audio278743$18(Audio278743 audio, AudioItem item) {
            this$0   = audio;
            val$item = item;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            this$0.stopBlink();
            this$0.refreshList();
            // Shows the item with only its title and description. Every other field is emptied so
            // nothing from the previous track stays visible.
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.updateTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        final Audio278743 this$0;
        final AudioItem val$item;
    }
