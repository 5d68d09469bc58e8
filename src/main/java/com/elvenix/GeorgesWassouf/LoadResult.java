/*
 * An immutable value that MetadataTask.parse builds from the seven fields of a status line.
 */
package com.elvenix.GeorgesWassouf;

/**
 * A live stream's status, as its host's status page gives it (see MetadataTask).
 */
final class LoadResult {
    /**
     * All counts are zero and the name is empty; the same instance is always returned, so an
     * identity check finds it.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Not 0 when the stream is on the air. */
    final int online;
    /**
     * peakListeners, maxListeners, uniqueListeners and bitrate are the integers as parsed from the
     * page, with nothing checked or converted.
     */
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamName;

    /** In the order of the status page's fields. */
    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    /** The one "nothing found" result; the screens compare with it by ==. */
    static LoadResult empty() {
        return EMPTY;
    }

    /** The title the status page gives, never null ("" when there is none). */
    String getStreamName() {
        return streamName;
    }
}
