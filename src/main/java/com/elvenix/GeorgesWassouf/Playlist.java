/*
 * Holds an ordered list of AudioItem tracks with a current index, repeat and shuffle modes and a
 * player state, and moves the current index in play order. PlaylistExpander gathers tracks from
 * resource arrays, reading M3U files over HTTP, and copies them into a new Playlist in build().
 * PlaylistLoader writes a playlist to a private JSON file and reads it back. advance and previous
 * convert between list indexes and play positions through positionOf and indexAt. When shuffle is
 * on, those use the drawn order array, so rows keep their list order while playback follows the
 * draw.
 */
package com.elvenix.GeorgesWassouf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with the current track, the repeat and shuffle modes and the player
 * state. The screen and AudioService share one instance, so the current index is the track the
 * service plays.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC replaces a track whose type is a playlist file (M3U) by the file's entries. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a Next command; TRACK_ENDED follows the repeat mode at a track's end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Track type of a playlist file that expansion replaces by its entries. */
    static final String TYPE_M3U = "m3u";

    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** Asset folder of the bundled tracks. */
    public String folder;
    /**
     * Both modes are read on every advance or previous, so a change takes effect at the next move.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Only build and fromJson fill this list, and nothing removes from it, so a playlist's size is
     * fixed once made.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so readers go through
     * isValidIndex or getItem, which give false or null for it.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: order[n] is the index of the n-th track to play. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A row can be paused, stopped or rewound when it is the current track. */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Entries with a null url never match, and a null argument matches nothing.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), not necessarily the same instance; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id here makes every comparison false, even with the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        // Comparing id and size first lets the loop index both lists in step without running past
        // the shorter one.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Playlists are shared by the screens and AudioService on the main thread only. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared and changed on the main thread");
        }
    }

    /** Draws a new play order, starting from the current track. The rows keep their order. */
    public void shuffle() {
        Random random = new Random();
        order = new int[items.size()];
        // Inside-out Fisher–Yates: value i lands at a random slot j in 0..i and the value already
        // there moves to slot i, giving a uniform permutation.
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Swaps the current track to position 0 so a shuffled advance visits every other track
        // before the end; order {1,2,0} with current 0 becomes {0,2,1}. With current -1 nothing
        // matches.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** A list loaded or expanded while shuffle is on draws its play order when first needed. */
    private boolean shuffled() {
        // Only a null order triggers a draw, so switching SHUFFLE off and on again reuses the old
        // order unless shuffle() is called.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Linear search; with shuffle off, or an index absent from order, the index is its own
     * position. With order {2,0,1}, positionOf(0) is 1.
     */
    private int positionOf(int index) {
        if (shuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Reverse of positionOf: with order {2,0,1}, indexAt(1) is 0; callers keep position in
     * 0..size-1.
     */
    private int indexAt(int position) {
        return shuffled() ? order[position] : position;
    }

    /**
     * Moves to the next track in play order; with ALL_TRACKS the last wraps to the first, and at
     * a track's end ONE_TRACK keeps the current one. False when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true without moving, so the caller replays the same track; a MANUAL advance
        // skips this and moves on even in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // No valid current track starts at position 0. With 3 tracks in sequence and current 2,
        // position 3 is past the end: OFF and ONE_TRACK return false, ALL_TRACKS wraps to index 0.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; with ALL_TRACKS the first wraps to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // No valid current track also gives position 0 here, so previous selects the first track,
        // not the last; with order {2,0,1} and current 2, position -1 wraps to index 1 only under
        // ALL_TRACKS.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** True when a track of the arrays is a playlist file that expansion would replace. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The arrays are read in parallel by index, and a track counts only with type m3u and a
        // non-empty file; no network is touched.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (TYPE_M3U.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel arrays of track files, titles, descriptions and
     * types. Expanding reads playlist files over the network, so the managers run it on their
     * worker thread, and cancel() stops it between tracks and lines.
     */
    public static class PlaylistExpander {
        public String storageKey;
        public String id;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because another thread polls these flags and calls cancel while addTracks runs
         * on the worker thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /** The playlist takes its title from the screen. */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * addTracks reads titles, descriptions and types at every index of files, so each array
         * needs at least as many entries as files.
         */
        public PlaylistExpander withResources(Context context, int files, int titles,
                int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Adds the tracks; a playlist file that cannot be read is left out. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // started stays true afterwards, so isPending is false for good; the finally clears
            // running even when an array access throws.
            started = true;
            running = true;
            try {
                // Checked before each track, so a cancel keeps the tracks added so far and build
                // still uses them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // The m3u track itself is never added; its entries replace it, or nothing does
                    // when reading fails.
                    if (TYPE_M3U.equals(types[i])) {
                        try {
                            addM3uEntries(files[i], titles[i], descriptions[i]);
                        } catch (IOException e) {
                            Log.w("Playlist", "Unable to read playlist " + files[i], e);
                        }
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.Source.fromType(types[i])));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * An entry's #EXTINF line gives its title; its length -1 marks a live stream. Relative
         * entries are resolved against the playlist file's URL.
         */
        private void addM3uEntries(String url, String title, String description) throws IOException {
            // A stalled connect or read ends after 15 s with an IOException, which addTracks logs
            // and skips.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String name = null;
                boolean live = false;
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    // "#EXTINF:" is 8 characters, so substring(8, comma) is the length field:
                    // "#EXTINF:-1,Radio" gives live true and name "Radio"; "#EXTINF:215,Song"
                    // gives live false. Without a comma the name stays null.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        name = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Without an #EXTINF name the entry takes the m3u track's title; every
                        // entry shares its description. Absolute lines stay as they are, and a
                        // relative one such as b.mp3 resolves against the file's directory.
                        items.add(new AudioItem(name != null ? name : title, description,
                                new URL(new URL(url), line).toString(),
                                live ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
                        // Reset so an #EXTINF applies only to the entry right after it.
                        name = null;
                        live = false;
                    }
                }
                in.close();
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Bundled tracks sit in the asset folder that starts the storage key ("Audio282540/…"
         * gives "Audio282540"); an expander made from an id alone takes the screen's name that
         * ends the id.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            // With no storageKey, id "a.b.Songs" gives key and folder "Songs"; an id without a dot
            // is kept whole since lastIndexOf gives -1; with neither, folder is null.
            String key = storageKey != null ? storageKey
                    : id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
            playlist.folder = key != null ? key.split("/")[0] : null;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The tracks are copied, so each build gives a separate playlist; its currentIndex
            // starts at -1 and order at null.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, but not yet adding tracks. */
        public boolean isPending() {
            // A cancel before addTracks also ends pending; a later addTracks call then stops
            // before its first track.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, stamped with the time it
     * was saved. Setting state to CANCELLED stops a load in progress.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread reaches the read loop; load and save move to
         * LOADED or SAVED only while still LOADING or SAVING, so a CANCELLED set meanwhile is
         * kept.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                // The state is checked after each 4096-char chunk; a cancel returns before
                // parsing, leaving playlist and timestamp as they were, and the finally still
                // closes the reader.
                while ((count = in.read(buffer)) > 0) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Bad JSON or a missing tracks, source or timestamp throws JSONException, which is
                // logged and sets FAILED; only IOException leaves the method.
                JSONObject json = new JSONObject(text.toString());
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                if (state == LoaderState.LOADING) {
                    state = LoaderState.LOADED;
                }
            } catch (JSONException e) {
                Log.w("Playlist", "Unreadable playlist " + filename, e);
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that load read, or null. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // The same now goes into the file and, after a successful write, into timestamp, so
            // both match what a later load reads.
            long now = System.currentTimeMillis();
            String text;
            try {
                // A toJson failure becomes an IOException so callers handle one exception type.
                text = toJson(playlist).put("timestamp", now).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                out.write(text);
            } finally {
                out.close();
            }
            timestamp = now;
            if (state == LoaderState.SAVING) {
                state = LoaderState.SAVED;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Writes the descriptive fields and tracks, with source stored by enum name; repeat,
         * shuffle, current index and player state are not saved, so a loaded playlist starts with
         * the defaults. put drops a key whose value is null, and optString reads it back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("source", item.source.name()));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("creator", playlist.creator).put("info", playlist.info)
                    .put("annotation", playlist.annotation).put("image", playlist.image)
                    .put("folder", playlist.folder).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.creator = json.optString("creator", null);
            playlist.info = json.optString("info", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.image = json.optString("image", null);
            playlist.folder = json.optString("folder", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null),
                        track.optString("description", null), track.optString("url", null),
                        AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
