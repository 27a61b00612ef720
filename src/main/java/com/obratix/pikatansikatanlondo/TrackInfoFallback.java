package com.obratix.pikatansikatanlondo;

/**
 * Shows track info built only from the list item, with artist, album, year and shoutcast left
 * empty.
 */
final class TrackInfoFallback implements Runnable {
	final Audio278736 audio;
	final AudioItem item;

	TrackInfoFallback(final Audio278736 activity, final AudioItem listItem) {
		super();
		audio = activity;
		item = listItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		// Drop the finished task first.

		audio.clearTrackInfoTask();
		// Here the request stops being pending straight away, before the fields are filled in
		// again.
		audio.clearPendingTrackItem();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();

		// Publish the results.

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
