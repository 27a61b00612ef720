package com.obratix.pikatansikatanlondo;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is null. Files carry no description, so description
 * stays null and callers use the item's own.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    /**
     * Reads the tags from a retriever whose data source is set; the year falls back to the date.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
    }
}
