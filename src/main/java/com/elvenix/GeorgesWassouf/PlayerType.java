/*
 * Offers a single value, STREAM, which PodcastPreferences returns by default.
 */
package com.elvenix.GeorgesWassouf;

/**
 * How the user prefers tracks to be played.
 */
public enum PlayerType {
    STREAM
}
