package com.obratix.pikatansikatanlondo;

/**
 * Receives the tags read by AssetMetadataTask or StreamMetadataTask on the UI thread.
 */
public interface TrackInfoCallback {

    /**
     * @param info the tags, or null when the track could not be read
     */
    void onTrackInfo(TrackInfo info);
}
