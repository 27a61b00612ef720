package com.obratix.pikatansikatanlondo;

final class Audio278743$16 implements ShoutcastInfoLoader.LoadListener {
            Audio278743$16(Audio278743 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(ShoutcastInfo result) {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int code) {
            // Only codes -3 and -1 keep the stream's URL in lastBadHtml; any other code is
            // ignored.
            if(code == -3 || code == -1)
                outer.lastBadHtml = html;
        }

        final Audio278743 outer;
        final AudioItem item;
    }
