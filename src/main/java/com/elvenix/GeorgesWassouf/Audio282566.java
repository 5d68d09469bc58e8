/*
 * Supplies AudioListActivity with this screen's title, track resource arrays, playlist service,
 * file name and storage key. Its four track-info callbacks are built as nested classes, each
 * holding the activity and, except the failure runnable, one item. The stream callback forwards
 * results to showTrackInfo. The tag callback and the title-only runnable write the activity's
 * track info fields and open dialog 2. The failure runnable only drops dialog 3 and shows a toast.
 * The current playlist is kept by the static accessors of Audio282566_PlaylistManager.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;
import android.widget.Toast;

/**
 * An audio screen (see AudioListActivity) with its own tracks, PlaylistManager and track-info
 * callbacks (StreamInfoCallback, TrackTagsCallback, TitleOnlyInfoRunnable and
 * TrackInfoFailedRunnable).
 */
public class Audio282566 extends AudioListActivity {

    @Override
    int getTitleRes() {
        return R.string.Audio282566_activity_title;
    }

    @Override
    int[] getTrackArrays() {
        // Files, titles, descriptions and types, in the same order Audio282554 uses.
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
        // The file name and storage key carry this screen's id, which keeps them apart from
        // Audio282554's.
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
        // Each factory binds a new callback to this activity and, where given, to one item, so a
        // late answer still lands on the track that was asked about.
        return new StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoCallback(AudioItem item) {
        return new TrackTagsCallback(this, item);
    }

    @Override
    Runnable newTrackInfoResetRunnable(AudioItem item) {
        return new TitleOnlyInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    /**
     * Forwards a stream-info result to the owner for the given item.
     */
    static final class StreamInfoCallback
        implements MetadataTask.DataCallback
    {

        @Override
        public final void onResult(LoadResult loadresult)
        {
            // The item is the one bound at construction, so a late result is shown for the track
            // that asked for it.
            owner.showTrackInfo(item, loadresult);
        }

        @Override
        public final void onError(String host, int code)
        {
            // Only codes -3 and -1 record the host. Any other error code is ignored.
            if(code != -3 && code != -1) {
                return;
            }
            // A later failure with either code replaces the stored host.
            owner.lastBadUrl = host;
        }

        StreamInfoCallback(Audio282566 audio282566, AudioItem audioitem)
        {
            owner = audio282566;
            item = audioitem;

        }

        final Audio282566 owner;
        final AudioItem item;
    }

    /**
     * Shows the info dialog using track details when present, else blanks.
     */
    static final class TrackTagsCallback
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.releaseTrackInfoTask();
            // Title and description come from the item, so they show even when no tags were read;
            // only artist, album and year depend on trackinfo.
            owner.trackInfoTitle = item.title;
            if(trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Dialog text is built from the fields just written and before showDialog(2), so the
            // dialog opens with this track's values.
            owner.setTrackInfoDialogText();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        TrackTagsCallback(Audio282566 audio282566, AudioItem audioitem)
        {
            owner = audio282566;
            item = audioitem;

        }

        final Audio282566 owner;
        final AudioItem item;
    }

    /**
     * Opens the info dialog with only the item's own title and description.
     */
    static final class TitleOnlyInfoRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            // The same steps as TrackTagsCallback with trackinfo treated as absent, for the case
            // where no tags are read at all.
            owner.removeDialog(3);
            owner.releaseTrackInfoTask();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.setTrackInfoDialogText();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        TitleOnlyInfoRunnable(Audio282566 audio282566, AudioItem audioitem)
        {
            owner = audio282566;
            item = audioitem;

        }

        final Audio282566 owner;
        final AudioItem item;
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class TrackInfoFailedRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            // The track info fields and showingTrackInfo stay as they were; only dialog 3 goes and
            // the message appears.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailedRunnable(Audio282566 audio282566)
        {
            owner = audio282566;

        }

        final Audio282566 owner;
    }
}
