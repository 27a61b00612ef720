package com.obratix.pikatansikatanlondo;

final class Audio278743$16 implements ShoutcastInfoLoader.LoadListener {
            Audio278743$16(Audio278743 audio, AudioItem item) {
            this$0   = audio;
            val$item = item;
        }

        @Override
        public final void onLoaded(ShoutcastInfo lookupresult) {
            this$0.showTrackInfo(val$item, lookupresult);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 keep the stream's URL in this$0.lastBadHtml; any other code is
            // ignored.
            if(i == -3 || i == -1)
                this$0.lastBadHtml = s;
        }

        final Audio278743 this$0;
        final AudioItem val$item;
    }
