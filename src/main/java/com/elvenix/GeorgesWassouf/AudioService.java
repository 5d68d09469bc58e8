/*
 * Runs playback as a service that is both bound and sent commands. onStartCommand dispatches the
 * transport actions, and onPlay chooses to resume, restart or ask for the playlist to be loaded.
 * playTrack builds a fresh MediaPlayer for every track, and that player's prepared, completion and
 * error callbacks move the state on. Every state change goes through setState, which copies it
 * into the playlist, broadcasts it and restarts the position broadcasts. Playlists loaded on
 * worker threads arrive through the static handOver, which moves to the main thread and reaches
 * the running service through the static instance, so onCreate must have run first.
 */
package com.elvenix.GeorgesWassouf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, through MediaPlayer. Screens bind
 * it with the START action and drive it with the other actions; it tells them what happens by
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError; hasTrack counts only Playing
     * and Paused as having a player whose position and duration can be read.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions handled by onStartCommand; an intent with no action or with any other action is
     * ignored.
     */
    public static final String ACTION_PLAY = "com.elvenix.GeorgesWassouf.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.elvenix.GeorgesWassouf.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.elvenix.GeorgesWassouf.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.elvenix.GeorgesWassouf.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.elvenix.GeorgesWassouf.audio.action.NEXT";

    /**
     * The first four extras are read from a PLAY intent in onPlay; the last four are put on the
     * broadcasts below.
     */
    public static final String EXTRA_TRACK_INDEX = "com.elvenix.GeorgesWassouf.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.elvenix.GeorgesWassouf.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.elvenix.GeorgesWassouf.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.elvenix.GeorgesWassouf.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.elvenix.GeorgesWassouf.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.elvenix.GeorgesWassouf.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.elvenix.GeorgesWassouf.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE";

    /**
     * Local broadcasts sent by this service; TRACK_CHANGED carries no extra, and each of the
     * others carries its matching extra.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.elvenix.GeorgesWassouf.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.elvenix.GeorgesWassouf.broadcast.ERROR";

    /** The running service, for the managers' statics; touched on the main thread only. */
    private static AudioService instance;
    /**
     * Static, so that handOver can post to the main thread without a service; positionUpdater also
     * runs its ticks on it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Track to play when a PLAY names none and the playlist has no current track. */
    public int startIndex;
    /** Set while a PLAY waits for its playlist to be loaded; it then plays startIndex. */
    private boolean autoplay;
    /**
     * Id of the playlist that a waiting PLAY asked to load; handOver starts playback only for a
     * playlist with this id.
     */
    private String pendingPlaylistId;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Written only in setState, so every change of it is broadcast and copied to the held
     * playlist.
     */
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";

    /**
     * Reposts itself every 1000 ms only while Playing, so any other state ends the chain; setState
     * removes the pending tick before running it, so only one chain exists at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static handOver find the running service; onDestroy clears it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only while it still points at this service, so a newer instance
        // that has already set it is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // Not sticky: a service killed by the system is not recreated, and only a new command
            // starts it again.
            return START_NOT_STICKY;
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE in any other state, for example while Preparing, is dropped.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // playTrack runs whatever index previous() leaves, so even an unchanged index restarts
            // its track from the beginning.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports no next track, NEXT does nothing, whereas onCompletion then
            // stops the service.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist the service does not hold (one sent after a download) asks the
     * playlist's manager to load it; the manager's onPlaylistLoaded then starts the track.
     */
    private void onPlay(Intent intent) {
        // -1 means the intent names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for a playlist other than the one held, and without a load intent, returns
        // without playing anything.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Kept for handOver, which plays startIndex once the playlist with
                // pendingPlaylistId arrives.
                startIndex = index;
                autoplay = true;
                pendingPlaylistId = playlistId;
                // The title is shown at once, before the playlist has loaded.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no playlist will arrive, so nothing waits for
                    // one.
                    autoplay = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // With no index given, a valid current index such as 3 plays track 3; an invalid
            // current index falls back to startIndex.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // Compares the track already in the player with the one asked for.
        boolean sameTrack = AudioItem.areSame(currentItem, playlist.getItem(index));
        // Three outcomes: paused on the same track resumes where it stopped, playing the same
        // track changes nothing, and anything else starts the track afresh.
        if (state == PlayerState.Paused && sameTrack) {
            player.start();
            setState(PlayerState.Playing);
        } else if (state != PlayerState.Playing || !sameTrack) {
            playTrack(index);
        }
    }

    /**
     * An index without an item leaves everything as it was. Otherwise the old player is released
     * before the new one is made, so at most one MediaPlayer exists, and onPrepared starts
     * playback later.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED and the new title are sent before the data source is set, so they go out
        // even when the track then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        try {
            if (item.isAsset()) {
                // Asset path example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                // empty folder leaves the url as it is.
                String path = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; Preparing holds until onPrepared or onError.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException e) {
            // An IOException takes the same path as a player error: the player is released, the
            // state becomes Stopped and BROADCAST_ERROR is sent.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes pick the next one, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false, stop ends the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message names the current track, or uses an empty title when there is none.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, title)));
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Unlike onError, stop also clears the title and ends the service with stopSelf; the playlist
     * and currentItem stay set.
     */
    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    private void releasePlayer() {
        // Does nothing when no player exists, so it can be called more than once.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The held playlist keeps a copy of the state; handOver sets it on any replacement
            // copy.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
        // Removing the pending tick and then running once broadcasts a position at once when
        // Playing and otherwise ends the chain.
        mainHandler.removeCallbacks(positionUpdater);
        positionUpdater.run();
    }

    private void setNowPlayingText(String text) {
        // Never null: null is mapped to the empty string, which is also what stop sets.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** A manager loaded a playlist file. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager expanded a playlist; it passes the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on a manager's worker thread. A service waiting for this playlist plays it; one that
     * plays another copy of it takes the new one, keeping its track. A playlist without tracks
     * changes nothing.
     */
    private static void handOver(final Playlist playlist) {
        // Posting to the main handler keeps every read and write of instance, autoplay and
        // playlist on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || playlist == null || playlist.size() == 0) {
                    return;
                }
                // A waiting PLAY comes first; autoplay is cleared, so a later load of the same id
                // only replaces the copy.
                if (service.autoplay && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.autoplay = false;
                    service.playlist = playlist;
                    service.playTrack(service.startIndex);
                } else if (playlist.isSamePlaylist(service.playlist) && !playlist.isSameInstance(service.playlist)) {
                    if (service.currentItem != null) {
                        // The current track is found in the new copy by its URL.
                        playlist.setCurrentIndex(playlist.indexOfUrl(service.currentItem.url));
                    }
                    playlist.playerState = service.state;
                    service.playlist = playlist;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps only the reference; the player and its state are untouched.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False stops a PLAY that waits for its playlist from starting when the playlist arrives. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return !isStopped() && currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    /** In ms; -1 without a prepared track. */
    public int getPosition() {
        // Guarded by hasTrack because the player is null when nothing has been played or after a
        // release, and cannot report a position while Preparing.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 without a prepared track or for a live stream. */
    public int getDuration() {
        // A duration of 0 or less, such as the -1 that MediaPlayer gives when none is known,
        // becomes -1.
        int duration = hasTrack() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF and SEQUENTIAL are reported when no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters return the action constants, for callers that build intents from a service
     * reference.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
