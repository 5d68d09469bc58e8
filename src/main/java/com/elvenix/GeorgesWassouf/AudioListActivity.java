/*
 * Drives one audio screen: it asks its PlaylistManager service to load the saved playlist, expands
 * the track arrays when the manager reports none, and shows the result in a RecyclerView. Playback
 * runs in AudioService, which the screen binds to from onStart to onStop. Once the screen and the
 * service hold the same playlist instance, row taps, the player buttons and the mode toggles act
 * through it, and the service's local broadcasts redraw the player bar. Shuffle and repeat modes
 * live in shared preferences and are copied onto each playlist as it arrives. Track info runs in a
 * chain: the context menu sets pendingItem, showing the progress dialog starts the matching lookup
 * task, and its callback closes that dialog and opens the info dialog filled from the trackInfo
 * fields.
 */
package com.elvenix.GeorgesWassouf;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenix.GeorgesWassouf.Playlist.RepeatMode;
import com.elvenix.GeorgesWassouf.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * An audio screen: the tracks of its four arrays, as its PlaylistManager loads them from the saved
 * playlist file or expands them anew, played by AudioService under the player controls, with the
 * info of a track (a stream's status, a file's tags) from the row's context menu.
 * <p>
 * Each screen is a subclass that gives what is its own: its title and track arrays, its
 * PlaylistManager and its playlist file, and its track-info callbacks, which call the members
 * here that they fill and show.
 */
abstract class AudioListActivity extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Ids for the two managed dialogs and for the context-menu group; onContextItemSelected passes
     * any item outside this group to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /** A manager's actions and broadcasts start with getManagerPrefix(); its extras with this. */
    private static final String EXTRA_PREFIX = "com.elvenix.GeorgesWassouf.PlaylistManager.extra.";
    /** A saved playlist up to a day old is used as it is; an older one is expanded anew. */
    private static final long EXPIRATION_TIME_MILLISECS = 86400000L;
    /** The shuffle and repeat modes, kept for all the audio screens alike. */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Modes are stored as enum names and read back with valueOf, so a saved value reads back only
     * while a constant of that name exists.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Posts dialog changes to the UI thread's queue, so they run after the current dialog callback
     * has returned.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView currentTime;
    private TextView totalTime;
    private Playlist playlist;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop; every use
     * either checks it or goes through isPlayingPlaylist.
     */
    private AudioService audioService;
    /** Set while the screen has asked to be bound, from onStart to onStop. */
    private boolean boundToService;
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The null check below covers a binder reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // A service that plays this playlist shares its instance with the list, so both see
            // the same current track and modes.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playlist = audioService.getPlaylist();
                refreshPlaylistView();
            }
            // This runs whether or not the playlists matched, so the bar shows Stopped while the
            // service is busy with another list.
            updatePlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** The running lookup of track info and its item; both null when none runs. */
    ProgressTask<?, ?> infoTask;
    AudioItem pendingItem;
    /** A stream whose status page failed once; it is not asked again. Written by the lookup's thread. */
    volatile String lastBadUrl;
    /**
     * The info dialog's text. It is filled by showTrackInfo or the subclass callbacks, and saved
     * across restarts while showingTrackInfo is set.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the info dialog opens and cleared by its OK button or by cancelling;
     * onSaveInstanceState keeps the text only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated along with the info dialog and null before that, so setTrackInfoDialogText does
     * nothing until the dialog is first created.
     */
    private View trackInfoView;

    /** The screen's title and its four arrays: files, titles, descriptions, types. */
    abstract int getTitleRes();

    /**
     * Must hold at least four resource ids; expandPlaylist reads slots 0 to 3 in that order.
     */
    abstract int[] getTrackArrays();

    /**
     * Its PlaylistManager: the service, the start of its actions and broadcasts, the playlist file
     * it saves, the storage key of the playlist, and the manager's statics.
     */
    abstract Class<? extends IntentService> getManagerClass();

    abstract String getManagerPrefix();

    abstract String getPlaylistFilename();

    abstract String getStorageKey();

    /**
     * Checked in onCreate so that a screen recreated in the middle of a load does not start a
     * second one; the running load's broadcast reaches it once onStart registers the receiver.
     */
    abstract boolean isManagerLoadingOrExpanding();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Its track-info callbacks: a stream's status, a file's tags, the item's own text when its file
     * cannot be opened, and the failure when the progress dialog comes back without its lookup.
     */
    abstract MetadataTask.DataCallback newStreamInfoCallback(AudioItem item);

    abstract TrackInfoListener newTrackInfoCallback(AudioItem item);

    abstract Runnable newTrackInfoResetRunnable(AudioItem item);

    abstract Runnable newTrackInfoErrorRunnable();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleRes());

        // The controls layout goes into the stub before any control is looked up, because the ids
        // below exist only after inflation.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        musicControlsStub.inflate();
        // All six controls share onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        trackTitle = (TextView) findViewById(R.id.track_title);
        currentTime = (TextView) findViewById(R.id.time_current);
        totalTime = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only a drag seeks, and only in this playlist's track.
                if (fromUser && isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                    currentTime.setText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            // A stream that failed before stays skipped after a restart; it is read back under the
            // key it was saved with.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // The info dialog comes back by itself after a restart, with its text restored here.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // A load or expansion already under way answers this screen too.
        if (!isManagerLoadingOrExpanding()) {
            loadPlaylist();
        }
        // The indicators read the preferences directly, so they are right even before any playlist
        // arrives.
        updateModeIndicators();

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If bindService returns false, boundToService stays false, so onStop does not unbind and
        // the next onStart tries again.
        if (!boundToService) {
            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent intent = new Intent("com.elvenix.GeorgesWassouf.audio.action.START", null, this, AudioService.class);
            boundToService = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        intentFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        intentFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intentFilter.addAction(AudioService.BROADCAST_ERROR);
        audioServiceReceiver = new AudioServiceReceiver();
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

        // The manager's broadcast actions carry this screen's prefix, so each screen hears only
        // its own manager.
        intentFilter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);

        // Refreshes the bar after the stopped period, because broadcasts sent while the receivers
        // were unregistered were missed.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (boundToService) {
            // audioService is cleared here because onServiceDisconnected is not called on an
            // ordinary unbind.
            unbindService(audioServiceConnection);
            boundToService = false;
            audioService = null;
        }
        // Both receivers are registered in onStart and removed here, which keeps the pairs
        // balanced.
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running would show its dialog on a screen that is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        releaseTrackInfoTask();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LastBad7Html", lastBadUrl);
        // The info dialog's text is kept only while the dialog shows.
        if (showingTrackInfo) {
            outState.putBoolean("ShowingTrackInfo", true);
            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);
        }
    }

//------------------------------------------------------------------------------

    @Override
    public void onItemClick(int itemIndex) {
        // A negative index is ignored, because play treats -1 as the selected track rather than as
        // a row.
        if (itemIndex >= 0) {
            play(itemIndex);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Here -1 asks play for the selected track, or for the first track when none is
            // selected.
            play(-1);
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause goes to the service as a start command carrying the service's own action;
                // with no bound service the press does nothing.
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While this list plays, Previous and Next go to the service; otherwise they move the
            // selection that Play starts from.
            if (isPlayingPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                // The rows are redrawn so that the moved selection shows.
                refreshPlaylistView();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode is read from the preferences rather than from the playlist, so the
            // toggle also works with no playlist loaded.
            setShuffleMode(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL);
        } else if (id == R.id.indicator_repeat) {
            // Each press goes OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            RepeatMode[] modes = RepeatMode.values();
            // Example: from ALL_TRACKS, ordinal 2 plus 1 is 3, and 3 mod 3 is 0, which is OFF.
            setRepeatMode(modes[(loadRepeatMode().ordinal() + 1) % modes.length]);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        // The item id is the playlist index; onContextItemSelected reads it back.
        AudioItem audioItem = playlist != null ? playlist.getItem(itemIndex) : null;
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(CONTEXT_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != CONTEXT_GROUP_TRACK_INFO) {
            return super.onContextItemSelected(item);
        }
        // This reads back the index that onCreateItemContextMenu stored as the item id; a null
        // item still consumes the selection.
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (audioItem != null) {
            // The progress dialog starts the lookup of this item
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            // The view is kept in trackInfoView so setTrackInfoDialogText can fill it now and on
            // every later show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops a restart from reopening a dialog the user has
                        // closed.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancelled lookup reports nothing.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    releaseTrackInfoTask();
                    // The dialog is removed rather than dismissed, so the next lookup builds a new
                    // one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // onPrepareDialog runs on every showDialog, not only the first, so each show gets the
        // current text and starts a fresh lookup.
        if (dialogId == DIALOG_TRACK_INFO) {
            setTrackInfoDialogText();
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog starts the lookup; what comes of it is posted, as it
            // closes this dialog, which is being shown now.
            AudioItem item = pendingItem;
            if (item == null) {
                // The dialog came back after a restart, without its lookup
                handler.post(newTrackInfoErrorRunnable());
            } else if (item.source.isLive()) {
                // A stream with no url, or the one whose status page failed before, goes straight
                // to the empty result and shows only the track's own text.
                if (item.url != null && !item.url.equals(lastBadUrl)) {
                    MetadataTask metadataTask = new MetadataTask(newStreamInfoCallback(item));
                    infoTask = metadataTask;
                    metadataTask.execute(item.url);
                } else {
                    showTrackInfo(item, LoadResult.empty());
                }
            } else if (item.isAsset()) {
                // Asset tracks sit under the playlist's folder: folder music and url a.mp3 give
                // music/a.mp3, while a null or empty folder uses the url alone.
                String folder = playlist != null ? playlist.folder : null;
                try {
                    AssetFileDescriptor file = getAssets().openFd(
                            folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(newTrackInfoCallback(item));
                    infoTask = fileMetadataTask;
                    fileMetadataTask.execute(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the file cannot be opened, the reset callback is posted, so it runs after
                    // this preparation returns and shows the item's own text.
                    handler.post(newTrackInfoResetRunnable(item));
                }
            } else {
                // Any other source is a remote file, and its url goes to ArtworkTask.
                ArtworkTask artworkTask = new ArtworkTask(newTrackInfoCallback(item));
                infoTask = artworkTask;
                artworkTask.execute(item.url);
            }
        }
    }

    /**
     * A stream's info: its status page's title under the track's, and the stream's status. The
     * dialogs change in a posted task, as this may be called while the progress dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Releasing first clears pendingItem, so a later show of the progress dialog with no new
        // menu choice reports the error instead of repeating this lookup.
        releaseTrackInfoTask();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The empty result comes after a failed lookup: the track's own title and
                // description only.
                if (result != null && result != LoadResult.empty()) {
                    String nl = System.getProperty("line.separator");
                    // A blank stream name leaves the title as the track's own.
                    if (result.getStreamName().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + result.getStreamName();
                    }
                    // Any nonzero online value counts as online; the five lines are joined with
                    // the platform line separator.
                    trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                                                                      : R.string.metadata_status_offline) + nl
                        + getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + nl
                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                        + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                        + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Streams have no tags, so the tag sections are emptied and therefore hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // On the first show trackInfoView is still null and this does nothing;
                // onPrepareDialog then fills the new view.
                setTrackInfoDialogText();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** The lookup is over, or given up. */
    void releaseTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    /** Puts the track info into the info dialog, once it exists; empty sections are hidden. */
    void setTrackInfoDialogText() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                                                      : getString(R.string.track_has_no_title));
        setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
        // Scrolls back to the top so a reused dialog does not open where the last one was left.
        trackInfoView.scrollTo(0, 0);
    }

    private void setTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // The heading, the divider line and the text share one visibility: all are shown for
        // non-empty text and all are gone for null or empty text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

//------------------------------------------------------------------------------

    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist, or a stale one: the arrays are expanded anew
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                // LOADED and EXPANDED both take the result from the manager's static playlist; if
                // there is none, the broadcast is ignored.
                setPlaylist(getManagerPlaylist());
            }
        }
    }

    class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The player bar follows this screen's playlist only.
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // The position defaults to 0 when the extra is missing.
                int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                seekBar.setProgress(position);
                currentTime.setText(TimeFormatter.format(position));
            } else {
                // State, now-playing text and error broadcasts all redraw the whole bar; after
                // that, an error replaces the title with its message.
                updatePlaybackUi();
                if (AudioService.BROADCAST_ERROR.equals(action)) {
                    trackTitle.setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            }
        }
    }

    private void loadPlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        // The maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", EXPIRATION_TIME_MILLISECS);
        startService(intent);
    }

    /**
     * The manager expands the arrays into a copy of the empty playlist set here, and saves it. The
     * id names this screen, whose asset folder holds its bundled tracks.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = getStorageKey();
        expander.id = getClass().getName();
        // Set before startService, so it is in place when the service handles EXPAND.
        setManagerPlaylist(expander.build());
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        int[] arrays = getTrackArrays();
        // Slots 0 to 3 of getTrackArrays travel as resource ids, not as array contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Shows a loaded or expanded playlist in the saved modes. A service playing another copy of it
     * goes on with its track in this one.
     */
    private void setPlaylist(Playlist newPlaylist) {
        // The saved modes replace whatever modes the loaded playlist carried.
        newPlaylist.repeatMode = loadRepeatMode();
        newPlaylist.shuffleMode = loadShuffleMode();
        if (audioService != null && newPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                // The service's current track is found again by its url, because the new copy has
                // its own indexes.
                newPlaylist.setCurrentIndex(newPlaylist.indexOfUrl(currentItem.url));
            }
            newPlaylist.playerState = audioService.getPlayerState();
            // From here on, the service and the screen share newPlaylist, so mode changes reach
            // both.
            audioService.setPlaylist(newPlaylist);
        }
        playlist = newPlaylist;
        refreshPlaylistView();
    }

    private void refreshPlaylistView() {
        // The adapter is created once; later playlists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Plays the track at the index, or with -1 the selected track (the first when none is). The
     * service is handed this playlist first, without a current track when it held another one.
     */
    private void play(int trackIndex) {
        // Nothing plays until the service is bound and a playlist has arrived.
        if (audioService == null || playlist == null) {
            return;
        }
        if (trackIndex < 0) {
            // Example: with no selection the current index is -1, and max(-1, 0) picks the first
            // track.
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!isPlayingPlaylist()) {
            // After this, only the index in the play intent decides which track starts.
            playlist.setCurrentIndex(-1);
            audioService.setPlaylist(playlist);
        }
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        startService(intent);
    }

    /** The player bar and the rows, as AudioService stands with this playlist. */
    private void updatePlaybackUi() {
        boolean ours = isPlayingPlaylist();
        // When the service holds any other playlist, this screen sees Stopped and shows the Play
        // button.
        AudioService.PlayerState state = ours ? audioService.getPlayerState() : AudioService.PlayerState.Stopped;
        boolean active = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;
        playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);

        String title = ours ? audioService.getTrackTitle() : "";
        // An empty title shows the no-track text.
        trackTitle.setText(title.length() > 0 ? title : getString(R.string.no_track));
        int position = ours ? audioService.getPosition() : -1;
        int duration = ours ? audioService.getDuration() : -1;
        // With no known duration (-1 here when the service plays another list), the seek bar is
        // disabled and its max and progress are pinned to 0.
        seekBar.setEnabled(duration > 0);
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        currentTime.setText(TimeFormatter.format(Math.max(position, 0)));
        totalTime.setText(TimeFormatter.format(Math.max(duration, 0)));
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean isPlayingPlaylist() {
        // Holds only while the screen is bound and both sides hold the same playlist by
        // isSamePlaylist; the service-driven controls check this first.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // One preferences file serves every audio screen, so a mode set on one screen applies to
        // all of them.
        return getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode loadShuffleMode() {
        return ShuffleMode.valueOf(getPrefs().getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
    }

    private RepeatMode loadRepeatMode() {
        return RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
    }

    /** The service shares the playlist instance, so it plays on in the new mode. */
    private void setShuffleMode(ShuffleMode shuffleMode) {
        // commit writes synchronously, so updateModeIndicators below reads the new value back.
        getPrefs().edit().putString(PREF_SHUFFLE_MODE, shuffleMode.name()).commit();
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles; turning it off only changes the mode field.
                playlist.shuffle();
            }
        }
        updateModeIndicators();
        Toast.makeText(this, shuffleMode == ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
                                                                : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
    }

    private void setRepeatMode(RepeatMode repeatMode) {
        // Like the shuffle mode, this is committed before the indicators read it back.
        getPrefs().edit().putString(PREF_REPEAT_MODE, repeatMode.name()).commit();
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateModeIndicators();
        Toast.makeText(this, repeatMode == RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                             : repeatMode == RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs
                             : R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
    }

    /** A mode that is off shows its indicator faded; repeating one track has its own icon. */
    private void updateModeIndicators() {
        // Off shows at 40 percent opacity and on shows at full opacity.
        findViewById(R.id.indicator_shuffle).setAlpha(loadShuffleMode() == ShuffleMode.SHUFFLE ? 1f : 0.4f);
        RepeatMode repeatMode = loadRepeatMode();
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        repeatIndicator.setImageResource(repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                                                                             : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setAlpha(repeatMode == RepeatMode.OFF ? 0.4f : 1f);
    }
}
