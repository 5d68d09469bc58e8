/*
 * Names each stage of loading, expanding and saving a playlist file, with its outcomes, plus
 * UNKNOWN.
 */
package com.elvenix.GeorgesWassouf;

/**
 * Where a screen's PlaylistManager stands with its playlist file; stored by name in preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
