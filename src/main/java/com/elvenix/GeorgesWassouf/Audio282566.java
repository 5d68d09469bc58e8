package com.elvenix.GeorgesWassouf;

import android.app.IntentService;

/**
 * An audio screen (see AudioListActivity) with its own tracks, PlaylistManager and track-info
 * callbacks (Audio282566$16 to $19).
 * <p>
 * Those callbacks are top-level classes named like javac's anonymous classes: this class has no
 * anonymous classes, so that none of them is numbered into those names.
 */
public class Audio282566 extends AudioListActivity {

    @Override
    int getTitleRes() {
        return R.string.Audio282566_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        return new int[] {R.array.Audio282566_track_files, R.array.Audio282566_track_titles,
                R.array.Audio282566_track_descriptions, R.array.Audio282566_track_types};
    }

    @Override
    Class<? extends IntentService> getManagerClass() {
        return Audio282566_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio282566_PlaylistManager.getActionPrefix();
    }

    @Override
    String getPlaylistFilename() {
        return "Audio282566_playlist.json";
    }

    @Override
    String getStorageKey() {
        return "Audio282566/playlist_282566";
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio282566_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio282566_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio282566_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataTask.DataCallback newStreamInfoCallback(AudioItem item) {
        return new Audio282566$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoCallback(AudioItem item) {
        return new Audio282566$17(this, item);
    }

    @Override
    Runnable newTrackInfoResetRunnable(AudioItem item) {
        return new Audio282566$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio282566$19(this);
    }
}
