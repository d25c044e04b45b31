/*
 * Immutable holder for the four text tags passed to ResolveListener. read fills it from a
 * MediaMetadataRetriever whose data source the caller has already set.
 */
package com.dj.hotdisco;

import android.media.MediaMetadataRetriever;

/** A track's tags; any of them may be null when the file does not carry it. */
public final class ResolvedTrack {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public ResolvedTrack(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source. */
    static ResolvedTrack read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks. A file without tags therefore
        // yields an instance whose four fields are all null, not a null track.
        return new ResolvedTrack(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
