package com.obratix.pikatansikatanlondo;

/**
 * Receives the result of the asynchronous track info lookup
 * started by the main activity.
 */
final class TrackInfoLoadListener implements ShoutcastInfoLoader.LoadListener {
	final Audio278736 audio;
	final AudioItem item;

	TrackInfoLoadListener (final Audio278736 activity, final AudioItem listItem)
		{
			super();
			audio = activity;
			item = listItem;
		}

	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		// The result is forwarded together with the list item this listener was created for.
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -1 and -3 keep the stream's URL.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// For any other error code, the URL stored earlier in lastBadUrl stays as it was.
		audio.lastBadUrl = url;
	}

}
