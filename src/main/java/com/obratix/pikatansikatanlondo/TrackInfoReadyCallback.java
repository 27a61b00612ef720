package com.obratix.pikatansikatanlondo;

/**
 * Builds the activity's track info from a lookup result. A null result leaves artist, album and
 * year empty, while title and description always come from the list item.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio278736 audio;
	final AudioItem item;

	TrackInfoReadyCallback(final Audio278736 activity, final AudioItem listItem) {
		super();
		audio = activity;
		item = listItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
		{
			// Dialog 3 is removed before the track info is rebuilt, and dialog 2 is shown only at
			// the end.
			audio.removeDialog(3);

			// Drop the finished task first.

			audio.clearTrackInfoTask();

			// Construct track info.

			audio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			// With every field set, the dialog is made to open at the top.
			audio.resetTrackInfoScroll();

			// Publish the results.

			audio.showingTrackInfo = true;
			audio.clearPendingTrackItem();
			audio.showDialog(2);
		}

}
