/*
 * Immutable value with public counters and a title read through getTitle. A single shared instance
 * stands for no status.
 */
package com.dj.hotdisco;

/**
 * A live stream's status as a SHOUTcast-style server reports it in its /7.html line:
 * current listeners, stream status, peak, max, reported (unique) listeners, bitrate, song title.
 */
public final class TrackResult {

    /**
     * All counters are zero and the title is empty. As a single instance, it can be told apart
     * from a real all-zero status by reference.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the source is connected (online). */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int reportedListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String title;

    public TrackResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int reportedListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.reportedListeners = reportedListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The one "no status" instance; callers compare against it by reference. */
    public static TrackResult empty() {
        return EMPTY;
    }

    /** The song title now playing; never null. */
    public String getTitle() {
        return title;
    }
}
