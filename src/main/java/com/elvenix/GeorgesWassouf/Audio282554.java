/*
 * Supplies AudioListActivity with everything specific to this screen. That covers its title, the
 * four track resource arrays, the playlist service class and its action prefix, the playlist file
 * name and storage key. It also builds the callbacks that fill the track info dialog. The current
 * playlist lives in static members of Audio282554_PlaylistManager, which this screen reads and
 * writes only through the manager accessors.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;

/**
 * An audio screen (see AudioListActivity) with its own tracks, PlaylistManager and track-info
 * callbacks (Audio282554MetadataCallback, Audio282554TrackInfoCallback,
 * Audio282554TrackInfoResetRunnable and Audio282554TrackInfoErrorRunnable).
 */
public class Audio282554 extends AudioListActivity {

    @Override
    int getTitleRes() {
        return R.string.Audio282554_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        // Files, titles, descriptions and types, in the same order Audio282566 uses.
        return new int[] {R.array.Audio282554_track_files, R.array.Audio282554_track_titles,
                R.array.Audio282554_track_descriptions, R.array.Audio282554_track_types};
    }

    @Override
    Class<? extends IntentService> getManagerClass() {
        return Audio282554_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio282554_PlaylistManager.getActionPrefix();
    }

    @Override
    String getPlaylistFilename() {
        // The file name and storage key both carry this screen's id, which keeps them apart from
        // Audio282566's.
        return "Audio282554_playlist.json";
    }

    @Override
    String getStorageKey() {
        return "Audio282554/playlist_282554";
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio282554_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio282554_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio282554_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataTask.DataCallback newStreamInfoCallback(AudioItem item) {
        // Each factory binds a new callback to this activity and, where given, to one item, so a
        // late answer still lands on the track that was asked about.
        return new Audio282554MetadataCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoCallback(AudioItem item) {
        return new Audio282554TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoResetRunnable(AudioItem item) {
        return new Audio282554TrackInfoResetRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio282554TrackInfoErrorRunnable(this);
    }
}
