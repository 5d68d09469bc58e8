package com.elvenix.GeorgesWassouf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenix.GeorgesWassouf.Playlist.AdvanceReason;
import com.elvenix.GeorgesWassouf.Playlist.RepeatMode;
import com.elvenix.GeorgesWassouf.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Row taps and context-menu creation arrive from PlaylistAdapter, and control-bar taps arrive
 * through View.OnClickListener; all of them end in playTrackAt or in intents started on the audio
 * service's class.
 */
public class Audio282563 extends AndromoActivity
                           implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
                                      View.OnClickListener
{
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches it to continue a pending ringtone request once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism; preparing
     * DIALOG_GETTING_TRACK_INFO is what starts the background fetch, and that fetch later opens
     * DIALOG_TRACK_INFO.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes double as pendingType values and as permission request codes, so one int
     * follows a choice from the menu to the permission result; a ringtone choice is group 1, then
     * requestPermissions code 1, then case 1 in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Aliasing keeps each context-menu group equal to its permission code, so
     * onContextItemSelected can pass the group straight to applyWithStoragePermission or
     * requestSettingsPermission.
     */
    private static final int CONTEXT_GROUP_RINGTONE = PERMISSIONS_REQUEST_RINGTONE;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = PERMISSIONS_REQUEST_NOTIFICATION_SOUND;
    private static final int CONTEXT_GROUP_ALARM_SOUND = PERMISSIONS_REQUEST_ALARM_SOUND;
    private static final int CONTEXT_GROUP_SHARE = 4;
    /**
     * Group ids that onContextItemSelected switches on; there group 14 falls through to the same
     * branch as CONTEXT_GROUP_PLAY_AUDIO and starts the track.
     */
    private static final int CONTEXT_GROUP_PLAY_AUDIO = 15;
    private static final int CONTEXT_GROUP_DOWNLOAD_AUDIO = 11;
    private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PAUSE_AUDIO = 16;
    private static final int CONTEXT_GROUP_STOP_AUDIO = 17;
    private static final int CONTEXT_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * File name handed to the playlist manager for load, save and expand requests, and also used
     * to build the load intent that a download-then-play notification carries.
     */
    private static final String PLAYLIST_SAVE_FILENAME = "Audio282563_playlist.json";
    /**
     * When the cache service connects, the records in this per-playlist file are merged into
     * CACHE_FILENAME and then deleted, so only the shared cache file remains in use.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio282563_cache.dat";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Maximum age handed to the manager when loading a saved playlist: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, one day. onCreate passes 0 instead when track info is being restored.
     */
    private static final long EXPIRATION_TIME_MILLESECS = 86400000;
    /**
     * This key stores the shuffle mode name.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Preference key under which setRepeatMode stores RepeatMode.name(); loadRepeatMode parses it
     * back with valueOf, so the stored value must stay an exact enum constant name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Interval for the self-rescheduling mPositionUpdater; the seek bar and current-time label
     * move at most once per second while playing.
     */
    private static final int UPDATE_POSITION_EVERY_MILLISECS = 1000;

    private static boolean sIgnoreKeyguardState = true;
    /**
     * One static checker shared by all instances of this activity; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app label, resolved in onCreate when still -1; used to build the fallback
     * share text with the app name.
     */
    int appLabelRes = -1;
    /**
     * Holds a ringtone, notification or alarm request across the write-settings and
     * storage-permission dialogs; -1 means nothing is pending, and every success, denial or cancel
     * resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * When true, the playlist comes from the manager service: it is saved in onStop, reloaded or
     * re-expanded in onRestart, and the refresh menu item is kept. When false, it is built
     * directly from resources.
     */
    private boolean mExpandablePlaylist;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mTrackTitle;
    private Toast mToast = null;
    private int mTextColorPrimary = 0xDFFFFFFF;  // set to 87% opaque white by default
    private int mTextColorSecondary = 0xDFFFFFFF;  // set to 87% opaque white by default
    private int mToolbarSwatch;
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * Feature switches for the context menu and the share action; the same flags are checked again
     * in the selection handlers, so turning one off hides both the item and its action.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationSoundEnabled = true;
    private boolean mAlarmSoundEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShareMenuEnabled = true;

    /**
     * mRequestedBind is set before bindService returns, so onStart never issues a second bind
     * while a connection is pending; onStop unbinds if either flag is set.
     */
    private boolean mBoundToService = false;
    private boolean mRequestedBind = false;
    private AudioService mAudioService;
    /**
     * Connection callbacks for AudioService; on connect the two playlists are reconciled and any
     * auto-play or pending refresh queued during onCreate is carried out.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // ServiceBinder wraps AudioService instance
            ServiceBinder typedBinder = (ServiceBinder)binder;
            // The binder wraps a reference to the service, which can come back null, so every
            // later use of mAudioService tests it first.
            mAudioService = (AudioService)typedBinder.serviceReference.get();
            mBoundToService = true;
            // Refreshes the controls before the playlist sync so the seek bar and title show the
            // service's current track as soon as the binding exists.
            updatePlaybackUi();

            // Resumes the blinking time label when the service is paused on this same playlist,
            // matching what the Paused broadcast does.
            if (mAudioService != null && isPlayingPlaylist() &&
                mAudioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }

            // When the service already holds an equivalent playlist, its instance is adopted so
            // the activity and service share one current index and player state, and the adapter
            // is repointed to it; autoplay is switched off so the handover does not start
            // playback.
            if (mPlaylist != null && mAudioService != null) {
                Playlist audioServicePlaylist = mAudioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(audioServicePlaylist)) {
                        mPlaylist = audioServicePlaylist;
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoplay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // If AudioService doesn't have a playlist, give it this one
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoplay(false);
                }

                // An AutoPlayTrack index from the launching intent is used once and reset to -1;
                // it also drops any pending refresh. Without it, a pending refresh starts the
                // first track.
                if (mAutoPlayTrack >= 0) {
                    playTrackAt(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mPendingPlaylistRefresh = false;
                } else if (mPendingPlaylistRefresh) {
                    playTrackAt(0);
                    mPendingPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            mBoundToService = false;
        }
    };

    private boolean mBoundToCacheService;
    private AudioCacheService mCacheService;
    private CacheBinding mCacheHolder;
    /**
     * Connection for AudioCacheService; once connected, the service works from CACHE_FILENAME with
     * the per-playlist cache file merged in, and the context-menu cache actions call it directly
     * instead of sending intents.
     */
    private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // ServiceBinder wraps AudioCacheService instance
            ServiceBinder typedBinder = (ServiceBinder)binder;
            mCacheService = (AudioCacheService)typedBinder.serviceReference.get();
            mBoundToCacheService = true;

            mCacheService.selectFile(CACHE_FILENAME);
            mCacheService.mergeAndDelete(PLAYLIST_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            mBoundToCacheService = false;

            // The holder is dropped along with the binding, so nothing keeps using the
            // disconnected cache service through it.
            mCacheHolder = null;
        }
    };

    /**
     * Background fetch behind the progress dialog; cancelling the dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once results arrive.
     */
    ProgressTask mPendingInfoTask;
    /**
     * Compared with a stream's URL by isNewFailedUrl and kept across configuration changes through
     * the instance state.
     */
    volatile String mLastBad7Html;
    /**
     * Text shown in the track-info dialog; onPrepareDialog hides each section whose string is null
     * or empty, and all of these are saved in the instance state so the dialog can be rebuilt
     * without another fetch.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Inflated in onCreateDialog and searched again on each prepare; also read in
     * onSaveInstanceState for the scroll position.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and reapplied after the dialog
     * lays out; reset to 0 for each new track.
     */
    int mTrackInfoScrollY;
    /**
     * True while the track-info dialog should be up; cleared by its OK button and its cancel
     * listener, and saved so a restart knows the dialog was open.
     */
    boolean mShowingTrackInfo;
    /**
     * Item whose info is being fetched; parcelled into the saved state so the progress dialog can
     * restart the fetch after a configuration change.
     */
    AudioItem mGettingTrackInfo;

    /**
     * Last text put into the track title; restored on recreation and compared with the no_track
     * string to tell a placeholder from real text.
     */
    private String mStatusText;
    private MenuItem mRefreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then starts it.
     */
    private boolean mStartRefreshIconWhenReady;
    /**
     * Whether the refresh menu item is kept at all; true only for expandable playlists.
     */
    private boolean mRefreshIconNeeded;
    /**
     * When set and the service is ready, refreshPlaylistView starts the first track; cleared once
     * handled.
     */
    private boolean mPendingPlaylistRefresh;
    private boolean mRetainingConfiguration;
    private Playlist mPlaylist;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    private PlaylistCacheTask mPlaylistCacheTask;
    /**
     * Display rotation captured in onCreate.
     */
    private int mLastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1; played once both the playlist and the
     * service exist, then reset.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * used to move dialog changes from task callbacks onto the UI.
     */
    private final Handler mHandler = new Handler();
    private boolean mBlinkOn = false;
    /**
     * Each run flips the current-time label between visible and invisible, so successive runs make
     * it blink while paused; stopBlink stops it and leaves the label shown.
     */
    private Blinker mBlinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (mCurrentTime != null) {
                mCurrentTime.setVisibility(mBlinkOn ? View.VISIBLE : View.INVISIBLE);
                mBlinkOn = !mBlinkOn;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and label, then reposts itself one second
     * later only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable mPositionUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int currentPosition = mAudioService.getPosition();
                    // A position of -1 means the service could not report one, so the label falls
                    // back to 0:00 instead of formatting it.
                    if (currentPosition != -1) {
                        mSeekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        mSeekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Call this again every second while the player is playing
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mPositionUpdater, UPDATE_POSITION_EVERY_MILLISECS);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio282563_activity_title); }

    /**
     * Always yields "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getEventKey() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the up/parent navigation target can be reached is decided by the shared static
        // checker.
        return sParentReachability.isReachable(this, "material");
    }

//------------------------------------------------------------------------------

    private void setStreamTrackInfo(AudioItem audioItem, LoadResult loadResult)
    {
        // Fills the dialog fields for a live stream. The title gets the stream name after two line
        // separators when the name is non-empty. The server status goes into the shoutcast
        // section, and the artist, album and year fields are cleared so onPrepareDialog hides
        // them.
        String shoutcast;
        // LoadResult.empty() is a sentinel compared by identity. It means no metadata and is
        // handled like null.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String nl = System.getProperty("line.separator");
            mTrackInfoTitle = loadResult.getStreamName().length() > 0 ?
                              audioItem.title + nl + nl + loadResult.getStreamName() :
                              audioItem.title;

            // Builds five lines joined by the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate; any
            // non-zero online value counts as online.
            shoutcast =
                getString(loadResult.online != 0 ?
                          R.string.metadata_status_online :
                          R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + nl +
                getString(R.string.metadata_bitrate, loadResult.bitrate);
        } else {
            mTrackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        mTrackInfoShoutcast = shoutcast;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.description;
    }

    /**
     * Called with fetch results; the task fields are cleared at once so a cancel no longer finds a
     * task, while the dialog swap is posted to the handler and runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result)
    {
        mPendingInfoTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // it fresh next time; the scroll is reset so the new text starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(audioItem, result);
                    mTrackInfoScrollY = 0;

                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Hands a playlist to the service, carrying over the current track and player state when the
     * service holds an equivalent one. If the service's playlist differs and is not the same
     * playlist, the method returns and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (mAudioService != null && playlist != null) {
            Playlist audioServicePlaylist = mAudioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                // Callers pass mPlaylist itself, so this compares the service's playlist with the
                // same list being handed over; when they are equal, only the player state is
                // copied.
                if (!audioServicePlaylist.isEqualTo(mPlaylist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Select the same track in the replacement playlist, at the same position if possible
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), mAudioService.getCurrentItem()))
                    {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the adapter and controls show the same paused or playing
                // state the service has.
                playlist.playerState = mAudioService.getPlayerState();
            }
            // Runs whether or not the service had a playlist, so a service with none always
            // receives this one.
            mAudioService.setPlaylist(playlist);
            // startIndex is reset every time the service is handed a playlist, here and
            // everywhere else in this class.
            mAudioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the resolved local
     * path exists on disk; an unbound cache service makes every cached file look unavailable.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return mCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(mCacheService.getLocalPath(fileName)).exists();
    }

//------------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        // Items use the action as group id and the track index as item id, so
        // onContextItemSelected recovers both from the MenuItem. Nothing is added for an invalid
        // index.
        if (mPlaylist != null && mPlaylist.isValidIndex(itemIndex)) {
            AudioItem audioItem = mPlaylist.getItem(itemIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The track-info entry appears only when the row resolves to an item; without one
                // the header falls back to the generic menu title.
                contextMenu.add(CONTEXT_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio, since a ringtone has no use without calls;
            // notification and alarm sounds are offered on any device.
            if (mRingtoneEnabled && hasCellularPhone()) {
                contextMenu.add(CONTEXT_GROUP_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationSoundEnabled) {
                contextMenu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmSoundEnabled) {
                contextMenu.add(CONTEXT_GROUP_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                contextMenu.add(CONTEXT_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Row taps start the tapped track; negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int itemIndex)
    {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control-bar buttons by view id; play, pause and stop all go through intents
     * started on the service's own class, so the service receives them as start commands.
     */
    @Override
    public void onClick(View view)
    {
        int id;

        if (view != null) {
            id = view.getId();
            // Play re-hands the current playlist to the service and sends the play action with the
            // playlist's current index (0 without a playlist) and player type 0.
            if (id == R.id.play) {
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;

                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    intent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this playlist; otherwise
                // just the playlist's cursor moves and the list is redrawn so the highlighted row
                // follows. With no playlist a toast reports it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode rather than the playlist's field, so it
                // stays in step with what the indicator shows.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 means the item came from another menu, and the
        // base class handles it.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // The three sound types first need WRITE_SETTINGS; with it they go straight to the
        // storage-permission step, and without it the settings dialog runs and onActivityResult
        // resumes the same request.
        case CONTEXT_GROUP_RINGTONE:
            if (mRingtoneEnabled) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSIONS_REQUEST_RINGTONE, itemIndex);
                } else {
                    requestSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, itemIndex);
                }
            }
            break;
        case CONTEXT_GROUP_NOTIFICATION_SOUND:
            if (mNotificationSoundEnabled) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemIndex);
                } else {
                    requestSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemIndex);
                }
            }
            break;
        case CONTEXT_GROUP_ALARM_SOUND:
            if (mAlarmSoundEnabled) {
                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSIONS_REQUEST_ALARM_SOUND, itemIndex);
                } else {
                    requestSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, itemIndex);
                }
            }
            break;
        // Sharing sends plain text built by describeTrack for the selected row, with a fallback
        // naming the app.
        case CONTEXT_GROUP_SHARE:
            if (mShareEnabled) {
                Intent intent = null;
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        String statusText = describeTrack(audioItem);
                        if (statusText.length() == 0) {
                            statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, statusText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case CONTEXT_GROUP_TRACK_INFO:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // The progress dialog starts the task that gets the track info
                    mGettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case CONTEXT_GROUP_DOWNLOAD_AUDIO:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    // The download path builds a play intent for the downloaded track, carrying
                    // the playlist id, the manager's action prefix and a PendingIntent that
                    // reloads the saved playlist. Both PendingIntents take fresh request codes
                    // from the generator so one does not replace the other.
                    int notificationId = NotificationIdGenerator.next();
                    Playlist playlist = mPlaylist;
                    String notificationTitle = audioItem.title;
                    Intent playIntent = new Intent("com.elvenix.GeorgesWassouf.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio282563_PlaylistManager.getActionPrefix());
                    if (notificationTitle != null && !notificationTitle.isEmpty()) {
                        playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TITLE", notificationTitle);
                    }
                    Intent loadIntent = Audio282563_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILENAME);
                    playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                    PendingIntent actionPlayAfterDownload = PendingIntent.getService(this, notificationId, playIntent, 0);
                    // Without a PendingIntent the download is not started, since nothing could
                    // play the track afterwards; the break leaves the switch and the method still
                    // returns true.
                    if (actionPlayAfterDownload == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A bound cache service is called directly; otherwise the same request goes to
                    // AudioCacheService as a DOWNLOAD intent with the URL, autoplay set and the
                    // play PendingIntent.
                    if (mCacheService != null) {
                        mCacheService.download(audioItem.url, false, true, actionPlayAfterDownload);
                    } else {
                        Intent serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD", null,
                                                          getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", audioItem.url);
                        serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT", actionPlayAfterDownload);
                        startService(serviceIntent);
                    }
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case CONTEXT_GROUP_QUEUE_DOWNLOAD:
            // Queuing follows the same bound-or-intent split, but with autoplay false and no play
            // intent; live streams and items that cannot be downloaded are skipped.
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    if (mCacheService != null) {
                        mCacheService.queueDownload(audioItem.url);
                    } else {
                        Intent serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD", null,
                                                          getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", audioItem.url);
                        serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        case CONTEXT_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; with none the selection is accepted without
            // effect.
            if (mPlaylist != null && mCacheService != null) {
                AudioItem audioItem = mPlaylist.getItem(itemIndex);
                if (audioItem != null) {
                    mCacheService.cancelDownload(audioItem.url);
                }
            }
            break;
        case 14:
        case CONTEXT_GROUP_PLAY_AUDIO:
            playTrackAt(itemIndex);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case CONTEXT_GROUP_PAUSE_AUDIO:
            // Pause and stop act only when the service is on this playlist and the row is
            // playable; they go out as intents, not direct calls.
            if (mAudioService != null && mPlaylist != null) {
                boolean isPlayingPlaylist = isPlayingPlaylist() && mPlaylist.isPlayable(itemIndex);
                if (isPlayingPlaylist) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoplay(false);

                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            }
            break;
        case CONTEXT_GROUP_STOP_AUDIO:
            if (mAudioService != null && mPlaylist != null) {
                boolean isPlayingPlaylist = isPlayingPlaylist() && mPlaylist.isPlayable(itemIndex);
                if (isPlayingPlaylist) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoplay(false);

                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            }
            break;
        case CONTEXT_GROUP_RESET_PROGRESS:
            // Resetting progress while this playlist plays also seeks the service to 0; otherwise
            // only the stored progress is zeroed, which needs the cache service. The list is
            // redrawn only when something changed.
            if (mAudioService != null && mPlaylist != null) {
                boolean progressReset = false;
                boolean isPlayingPlaylist = isPlayingPlaylist() && mPlaylist.isPlayable(itemIndex);
                if (isPlayingPlaylist) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoplay(false);
                    mAudioService.seekTo(0);
                    if (mCacheService != null) {
                        mCacheService.updateProgress(mPlaylist.getUrl(itemIndex), 0);
                    }
                    progressReset = true;
                } else if (mCacheService != null) {
                    mCacheService.updateProgress(mPlaylist.getUrl(itemIndex), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case CONTEXT_GROUP_DELETE_FROM_CACHE:
            // Deleting from cache follows the bound-or-intent split, using the DELETE action when
            // the service is not bound.
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(itemIndex);
                if (audioItem != null) {
                    if (mCacheService != null) {
                        mCacheService.deleteCached(audioItem.url);
                    } else {
                        Intent serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DELETE", null,
                                                          getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", audioItem.url);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        // Unknown groups go to the base class and return its result; every handled group returns
        // true even when its guards skipped the work.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if permission is now granted and a request is
        // pending, it continues to the storage step; if not, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applyWithStoragePermission(pendingType, pendingIndex);
                }
            } else {
                // Dialog directed user to turn on permission in device settings, but still not set
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

//------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Becomes true when the saved state shows the track-info dialog open or a fetch under way;
        // onCreate then passes a max age of 0 instead of a day when loading the playlist.
        boolean restoredTrackInfo;

        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);  // for broadcasts in same process as this app
        setToolbarTitle(R.string.Audio282563_activity_title);

        // The control bar is inflated from the music_controls layout; with NO_ID the inflated root
        // keeps whatever id that layout declares. The stub is hidden if inflation returns null.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);  // set inflated ID to "no ID"

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached, and every one routes to onClick, which tells
        // them apart by view id.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list uses a fixed-size linear layout; its adapter is attached later by
        // refreshPlaylistView, once a playlist exists.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppNameRes(this);
        }

        // Restores dialog text, refresh-icon flags and the expandable flag so the screen returns
        // as it was without refetching.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = restoredTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");

            // Was getting track info when config changed?
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                restoredTrackInfo = true;
            }

            // Restore dialog contents so they won't have to be reloaded
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            // These flags let onCreateOptionsMenu put back the refresh item and its spinner after
            // recreation.
            mStartRefreshIconWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mRefreshIconNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            mExpandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index waits until both the playlist and the service are ready, in
            // onServiceConnected or refreshPlaylistView.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mPendingPlaylistRefresh = false;
        // If PlaylistManager is not already loading playlist, load it from JSON file or expand from tracks
        if (!Audio282563_PlaylistManager.isLoadingOrExpanding(this)) {
            mExpandablePlaylist = Playlist.isExpandable(
                this, R.array.Audio282563_track_types, R.array.Audio282563_track_files);
            // An expandable playlist is loaded asynchronously by the manager and shown when
            // PLAYLIST_LOADED arrives; a plain one is built here from the four resource arrays
            // with the persisted modes and shown immediately.
            if (mExpandablePlaylist) {
                mRefreshIconNeeded = true;
                loadPlaylist(!mShowingTrackInfo && !restoredTrackInfo ? EXPIRATION_TIME_MILLESECS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio282563/playlist_768670_532887_282563";
                Playlist.PlaylistExpander trackExpander =
                    playlistExpander.withResources(this, R.array.Audio282563_track_files,
                                                      R.array.Audio282563_track_titles,
                                                      R.array.Audio282563_track_descriptions,
                                                      R.array.Audio282563_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                // The class name serves as the playlist id, and expandPlaylist uses the same one,
                // so both builds count as the same playlist for isSamePlaylist checks.
                trackExpander.id = getClass().getName();
                mPlaylist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already busy, the expandable flag is recomputed only on a fresh
            // start, since a saved state already restored it; a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                mRefreshIconNeeded = mExpandablePlaylist = Playlist.isExpandable(
                    this, R.array.Audio282563_track_types, R.array.Audio282563_track_files);
            }

            if (Audio282563_PlaylistManager.isExpanding(this)) {
                startRefreshIcon();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded for later comparison.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to read colors from the toolbar theme; onToolbarSwatchReady may
        // later recolor with a swatch text color.
        applyThemeColors(-1);
    }

    /**
     * The share item is forced into the action bar when enabled and removed otherwise; the refresh
     * item survives only for expandable playlists, and a spinner requested earlier is started on
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (mShareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (mRefreshIconNeeded) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartRefreshIconWhenReady) {
                startRefreshIcon();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId) {
        // Both OK and cancel clear mShowingTrackInfo, so a dismissed dialog is not shown again
        // after a configuration change.
        case DIALOG_TRACK_INFO:
            mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        mShowingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        mShowingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate progress dialog; cancelling it aborts the running fetch and removes
            // the dialog, so the next show builds a new one and starts a new fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (mPendingInfoTask != null) {
                        mPendingInfoTask.cancel(true);
                        mPendingInfoTask = null;
                        mGettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running fetch is cancelled so it cannot post results to a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (mPendingInfoTask != null) {
            mPendingInfoTask.cancel(true);
            mPendingInfoTask = null;
        }
        mGettingTrackInfo = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service's current track when it has one, else from the playlist's
     * current item, else a generic line with the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        String statusText;

        consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.share:
            statusText = "";
            if (mAudioService != null && mAudioService.hasTrack()) {
                String trackName = mAudioService.getTrackTitle();
                // The no_track placeholder shown by updatePlaybackUi is not treated as a title, so
                // it never ends up in shared text.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    statusText = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = mAudioService.getCurrentItem();
                // Remote items append their URL after a space, so the shared text links to the
                // stream or file.
                if (audioItem != null && audioItem.isRemote()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += audioItem.url;
                }
            } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                statusText = describeTrack(mPlaylist.getCurrentItem());
            }
            if (statusText.length() == 0) {
                statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusText);
            startActivity(intent);
            consumed = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.stop:
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
            consumed = true;
            break;
        // The shuffle items leave consumed false, so the base handler still sees the item and its
        // result decides the return value.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat changes are accepted only with a playlist present; without one they fall through
        // to the base handler.
        case R.id.repeat_mode_off:
            if (mPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (mPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (mPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.refresh:
            // The scroll position and current track are saved first, then the playlist is rebuilt
            // from resources by the manager, which also saves it.
            savePlaybackState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        default:
            break;
        }

        // Items not consumed here go to the base class, and its true result wins.
        if (consumed == false) {
            boolean baseResult = super.onOptionsItemSelected(item);
            if (baseResult) {
                return true;
            }
        }
        return consumed;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position, player state and current index each time the screen leaves the
        // foreground, so refreshPlaylistView can scroll back later.
        savePlaybackState();

        // Reset after each pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        mRetainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs before each show of the dialog. For track info, every section (artist, album, year,
        // shoutcast, description) shows its heading, divider and text together only when its
        // string is non-empty, and hides all three otherwise.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case DIALOG_TRACK_INFO: {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView textView;

                textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    textView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                                     mTrackInfoTitle :
                                     getString(R.string.track_has_no_title));
                }
                View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = mTrackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLineView = mTrackInfoView.findViewById(R.id.year_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            // Scrolling is posted because ScrollView clamps to its content height,
                            // which is only known after the new description is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            // Three fetch paths: live streams get server metadata, assets get file metadata read
            // from an asset descriptor, and anything else goes to ArtworkTask with its URL. A null
            // item posts the error runnable instead.
            final AudioItem getInfoItem = mGettingTrackInfo;
            if (getInfoItem != null) {
                if (getInfoItem.source.isLive()) {
                    // A stream whose URL equals mLastBad7Html is not fetched again; the dialog
                    // opens at once with the empty result, showing only the title and description.
                    if (isNewFailedUrl(getInfoItem.url)) {
                        // Get stream metadata and show it in dialog
                        mGettingTrackInfo = getInfoItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio282563MetadataCallback(this, getInfoItem));
                        mPendingInfoTask = metadataTask;
                        metadataTask.execute(new String[] { getInfoItem.url });
                    } else {
                        showTrackInfo(getInfoItem, LoadResult.empty());
                    }
                    break;
                }
                mGettingTrackInfo = getInfoItem;
                TrackInfoListener progressListener = new Audio282563TrackInfoCallback(this, getInfoItem);
                if (getInfoItem.isAsset()) {
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(progressListener);
                    mPendingInfoTask = fileMetadataTask;
                    try {
                        String fullPathToFile = getInfoItem.url;
                        String audioFolder = mPlaylist != null ? mPlaylist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set;
                        // folder "audio" and url "a.mp3" open "audio/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            fullPathToFile = audioFolder + "/" + fullPathToFile;
                        }
                        fileMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPathToFile) });
                    } catch (IOException e) {
                        e.printStackTrace();

                        mPendingInfoTask = null;
                        mGettingTrackInfo = null;
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    mTrackInfoTitle = getInfoItem.title;
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                    mTrackInfoDescription = getInfoItem.description;
                                    mTrackInfoShoutcast = "";

                                    mTrackInfoScrollY = 0;

                                    mShowingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    break;
                }
                ArtworkTask artworkTask = new ArtworkTask(progressListener);
                mPendingInfoTask = artworkTask;
                artworkTask.execute(new String[] { getInfoItem.url });
            } else if (mHandler != null) {
                mHandler.post(new Audio282563TrackInfoErrorRunnable(this));
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the shuffle and repeat submenus check the entries matching the
        // persisted modes; with no stored repeat mode the OFF entry stays the default.
        SubMenu subMenu = null;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                int checkId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                              R.id.shuffle_mode_off :
                              R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int checkItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkItem = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                menuItem = subMenu.findItem(checkItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, so a grant applies that sound type to pendingIndex; a
     * denial does nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSIONS_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads, then re-expands it when the manager
     * last expanded it, or reloads the saved copy when it last saved it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (mExpandablePlaylist) {
            AdManager.refresh();

            PlaylistStatus status = Audio282563_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPIRATION_TIME_MILLESECS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the upcoming stop belongs to a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mRetainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The dialog's scroll position is read from the view at save time, and only while the dialog
     * is shown; otherwise the previously stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose info is being fetched so the progress dialog can restart the task
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo) {
            if (mTrackInfoView != null) {
                View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    mTrackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartRefreshIconWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mRefreshIconNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mExpandablePlaylist);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is reread from preferences on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action and player type 0; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!mBoundToService && !mRequestedBind) {
            mRequestedBind = true;
            Intent intent = new Intent("com.elvenix.GeorgesWassouf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The three local receivers are registered here and unregistered in onStop, so they only
        // get broadcasts while the activity is visible; a non-null field means one is already
        // registered.
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
        // Runs before the binding completes, so it reflects a service reference left from an
        // earlier binding, or the no-track state if there is none.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, which avoids overlapping writes to the same file.
        if (mExpandablePlaylist && !Audio282563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mPlaylistCacheTask != null) {
            mPlaylistCacheTask.cancel(true);
            mPlaylistCacheTask = null;
        }

        // Unbinding on stop, paired with binding in onStart, means the service does not keep this
        // activity's connection while it is hidden.
        if (mBoundToService || mRequestedBind) {
            unbindService(mAudioServiceConnection);
            mBoundToService = false;
            mRequestedBind = false;
        }

        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Cached views are dropped so the next updates look them up again from the current layout.
        mTrackTitle = null;
        mSeekBar = null;

        stopRefreshIcon();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means no swatch color, so the control bar keeps its background; the text color still
     * reaches applyThemeColors, where -1 would trigger a theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            mToolbarSwatch = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(mToolbarSwatch);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Background pass that reconciles AudioCacheService's per-URL records with the playlist and
     * the current playback, returning whether any record changed; onPostExecute then redraws the
     * list. Its activity field must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio282563 activity;

        @Override
        protected final Boolean doInBackground(Object[] objects)
        {
            boolean listWasChanged = false;
            // Scan playlist and update the states stored in AudioCacheService
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                // Network state is sampled once per pass, so every track in it is judged against
                // the same online and Wi-Fi values.
                boolean networkOnline = NetworkUtils.isOnline();
                boolean onWiFi = NetworkUtils.isOnWifi();
                if (activity.mAudioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of its current item, and the playback branches below are skipped.
                    boolean isPlayingPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingPlaylist) {
                        currentItem = activity.mAudioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.mPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.mCacheService.isAvailable(filePath)) {
                                CacheItem cacheInfo = activity.mCacheService.getItem(filePath);
                                // A cached flag is kept only while on Wi-Fi and the
                                // cached file is still on disk. In every other case the flag is
                                // cleared.
                                if (cacheInfo.cached) {
                                    if (!(onWiFi && activity.isCachedFileAvailable(cacheInfo.path))) {
                                        activity.mCacheService.setCacheFlag(filePath, false);
                                        listWasChanged = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.isCachedFileAvailable(cacheInfo.path)) {
                                        activity.mCacheService.setCacheFlag(filePath, true);
                                    } else {
                                        activity.mCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    listWasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // Queued downloads are resumed only while online. Live streams and
                                // items that cannot be downloaded are never queued.
                                if (networkOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.mCacheService.queueDownload(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlayingPlaylist || !isCurrentItem))
                                {
                                    activity.mCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    listWasChanged = true;
                                }
                            }
                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // loop skips to the next track without counting a change.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.mCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    activity.mCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                }
                                listWasChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the cached flags and DOWNLOADED states are
                    // reconciled; items that are neither flagged nor downloaded are skipped.
                    int trackCount = activity.mPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.url;
                            if (activity.mCacheService.isAvailable(filePath)) {
                                CacheItem cacheInfo = activity.mCacheService.getItem(filePath);
                                if (cacheInfo.cached) {
                                    if (onWiFi && activity.isCachedFileAvailable(cacheInfo.path)) {
                                        continue;
                                    }
                                    activity.mCacheService.setCacheFlag(filePath, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Skip the rest if track has not been downloaded
                                        continue;
                                    }
                                    if (onWiFi && activity.isCachedFileAvailable(cacheInfo.path)) {
                                        activity.mCacheService.setCacheFlag(filePath, true);
                                    } else {
                                        activity.mCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                listWasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService cacheService = activity.mCacheService;
            }

            return listWasChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean listWasChanged)
        {
            // Redraws only when the pass finished uncancelled and changed something.
            if (!isCancelled() && listWasChanged && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces mPlaylist, a missing saved
     * playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it tells whether the service was on
                // the old list; a service with no playlist also counts as playing this one.
                boolean isPlayingPlaylist = true;
                if (mAudioService == null ||
                    mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist))
                {
                    isPlayingPlaylist = false;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                // The manager's playlist is adopted with the persisted modes applied, synced to
                // the service, shown and saved again, so the saved copy carries the current modes.
                Playlist playlist = Audio282563_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        // If the service was on the previous list, it gets the new instance so
                        // both sides share it.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if (mAudioService != null && isPlayingPlaylist() &&
                        mAudioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as after a load but without saving, since expansion is started with
            // SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist came back.
            if ("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = true;
                if (mAudioService == null ||
                    mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist))
                {
                    isPlayingPlaylist = false;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio282563_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isPlayingPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }
                stopRefreshIcon();
                return;
            }
            // Only the ERROR action gets past this condition; its STATUS extra must name a
            // PlaylistStatus constant, since valueOf throws for any other string.
            if (!"com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshIcon();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring them all while the service is on a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.STATE");
                intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; valueOf throws for anything else.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                // While preparing, the title comes from the service, the pause button shows, and
                // the position resets to 0:00.
                case Preparing:
                    if (mAudioService != null) {
                        setTrackTitle(mAudioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);

                    stopBlink();
                    if (mSeekBar != null) {
                        mSeekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // On stop the title is blanked unless it already shows no_track, so the
                // placeholder stays.
                case Stopped:
                    resetPosition();
                    updatePlayPauseButtons(false);

                    stopBlink();
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }

                // Update the item that is now playing or paused
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (mAudioService != null && mAudioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                } else {
                    // Display "No track"
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.elvenix.GeorgesWassouf.broadcast.TRACK_CHANGED".equals(action) &&
                       "com.elvenix.GeorgesWassouf.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

//------------------------------------------------------------------------------

    private void loadPlaylist(long expirationTimeMillisecs)
    {
        // Asks the manager to load the saved JSON playlist if it is no older than the given age;
        // the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.action.LOAD", null, this,
                                   Audio282563_PlaylistManager.class);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillisecs);
        startService(intent);
    }

    /**
     * A null URL gives false, so a null stream is treated like a previously failed one and skips
     * the metadata fetch.
     */
    private boolean isNewFailedUrl(String streamUrl)
    {
        // Don't download and show metadata
        // if this track has been tried before, and it failed
        return streamUrl != null && !streamUrl.equals(mLastBad7Html);
    }

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queuing one
     * toast after another; empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * The label is looked up lazily and cached; onStop and playTrackAt clear the cache so the next
     * call finds it again.
     */
    private void setTrackTitle(String nowPlayingText)
    {
        mStatusText = nowPlayingText;  // used to restore title on config change

        if (mTrackTitle == null) {
            mTrackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(nowPlayingText);
        }
    }

    /**
     * Looked up lazily and kept for the activity's life; blinking and theming use the same cached
     * view.
     */
    private void setCurrentTime(final String currTime)
    {
        if (mCurrentTime == null) {
            mCurrentTime = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(currTime);
        }
    }

    private void setTotalTime(final String totalTime)
    {
        if (mTotalTime == null) {
            mTotalTime = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTime != null) {
            mTotalTime.setText(totalTime);
        }
    }

    /**
     * Also caches the seek bar when it was not found yet.
     */
    private void resetPosition()
    {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Stopping happens only when the label exists, and the label is left visible, since the
     * blinker may have hidden it.
     */
    private void stopBlink()
    {
        if (mBlinker != null && mCurrentTime != null) {
            // Stop blinking mCurrentTime and make sure it's visible
            mBlinker.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A true argument means playing: pause shows and play hides. It is forced false when the
     * service is on another playlist, so this screen offers play then.
     */
    private void updatePlayPauseButtons(boolean visible)
    // Show either Play or Pause buttons
    {
        visible = visible && isPlayingPlaylist();  // don't display if playing a different playlist
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (visible) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (visible) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both indicators follow the persisted modes rather than the playlist's fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Off shows the shuffle icon tinted with the secondary color; on keeps the current drawable
     * and uses the primary color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mTextColorSecondary;
                break;
            case SHUFFLE:
                color = mTextColorPrimary;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(mTextColorSecondary, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. For ALL_TRACKS the colorPrimary filter is replaced
     * by the SRC_IN filter set after the switch, so the primary text color is what shows.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = mTextColorSecondary;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = mTextColorPrimary;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = mTextColorPrimary;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(mTextColorSecondary, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on our playlist and on the service's, shuffling each at most once; when both
     * are the same instance the second shuffle is skipped, so the order is not reshuffled twice.
     * The mode is committed synchronously to preferences.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
    {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (mAudioService != null) {
            audioServicePlaylist = mAudioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                (mPlaylist != null ? !audioServicePlaylist.isSameInstance(mPlaylist) : true))
            {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the service, the playlist, the indicator and the stored preference, so
     * loadRepeatMode and the menu agree on the next read.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Registers a freshly built playlist with the manager's id and modes as its current one, then
     * sends EXPAND with the four resource arrays and asks for a save afterwards; the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio282563_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio282563/playlist_768670_532887_282563";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio282563_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio282563_track_files);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio282563_track_titles);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio282563_track_descriptions);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio282563_track_types);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME",
                        PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIcon();
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner when the item appears.
     */
    private void startRefreshIcon()
    {
        boolean requested;
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress);
            requested = false;
        } else {
            // Start it once the menu item exists
            requested = true;
        }
        mStartRefreshIconWhenReady = requested;
    }

    /**
     * Also clears any deferred start, so a spinner stopped early does not appear once the menu is
     * built.
     */
    private void stopRefreshIcon()
    {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, (View) null);
        }
        mStartRefreshIconWhenReady = false;
    }

    /**
     * Creates the adapter the first time and swaps its playlist afterwards, scrolls to the saved
     * first row (0 if none), then handles a queued auto-play or pending refresh once the service
     * is bound.
     */
    private void refreshPlaylistView()
    {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio282563));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)mRecyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(mPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(savedIndex);
            }
        }
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean isPlayingPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a track already playing or paused here is never interrupted.
                if (mAudioService.isStopped() ||
                    mAudioService.isPaused() && isPlayingPlaylist == false) {
                    playTrackAt(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                if (!mPendingPlaylistRefresh) {
                    return;
                }
                boolean isPlayingPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                    mAudioService.isPaused() && isPlayingPlaylist == false) {
                    playTrackAt(0);
                }
            }
            mPendingPlaylistRefresh = false;
        }
    }

    /**
     * Checks storage, playlist, index, live stream and phone radio in that order, showing a toast
     * at the first failure; on success SetRingtoneService gets the item, its folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type)
    {
        // Don't issue Intent to set ringtone if external storage isn't mounted
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    audioItem = mPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getRingtoneTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds go ahead on Wi-Fi-only devices.
                        if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int labelResourceId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            labelResourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelResourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelResourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResourceId);
    }

    /**
     * Builds the share line: a title with whichever of artist, album and year exist in
     * parentheses, then the URL for remote items. Title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Without a title only the URL is used, and the result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String metadata = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist, album, year;
                boolean artistPresent, albumPresent, yearPresent;

                artist = track.artist;
                album = track.album;
                year = track.year;
                artistPresent = artist != null && artist.length() > 0;
                albumPresent = album != null && album.length() > 0;
                yearPresent = year != null && year.length() > 0;
                if (artistPresent || albumPresent || yearPresent) {
                    metadata = title + " ";
                    metadata += "(";
                    if (artistPresent) {
                        metadata += artist;
                        if (albumPresent) {
                            metadata += ", " + album;
                        }
                        if (yearPresent) {
                            metadata += ", " + year;
                        }
                    } else {
                        if (albumPresent) {
                            metadata += album;
                            if (yearPresent) {
                                metadata += ", " + year;
                            }
                        } else {
                            if (yearPresent) {
                                metadata += year;
                            }
                        }
                    }
                    metadata += ")";
                } else {
                    metadata = title;
                }
                if (track.isRemote()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    metadata = track.url;
                }
            }
        }
        return getString(R.string.listening_to, metadata);
    }

    /**
     * With -1, the primary color comes from the toolbar theme, and mTextColorPrimary keeps its
     * value when no theme is found. The secondary color derives from the same theme, falling back
     * to the primary. Buttons, title and times take the primary; the two mode indicators take the
     * secondary.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, themeId));
                mTextColorPrimary = primaryColor;
            }
        } else {
            mTextColorPrimary = primaryColor;
        }
        mTextColorSecondary = mTextColorPrimary;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mTextColorSecondary = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, themeId), mTextColorPrimary);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mTextColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mTextColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mTextColorPrimary);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mTextColorPrimary);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mTextColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mTextColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mTextColorSecondary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mTextColorSecondary, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mTextColorPrimary);
        }
    }

    /**
     * The manager saves whatever is registered as its current playlist, so mPlaylist is registered
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.elvenix.GeorgesWassouf.Audio282563.PlaylistManager.action.SAVE", null, this,
                       Audio282563_PlaylistManager.class);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        Audio282563_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then without storage permission either shows a rationale dialog
     * or requests it directly with the type as request code, and the result arrives in
     * onRequestPermissionsResult. With the permission already held, the sound is set at once and
     * the pending request is cleared.
     */
    private void applyWithStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio282563.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        switch (type) {
        case PERMISSIONS_REQUEST_RINGTONE:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSIONS_REQUEST_ALARM_SOUND:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package after the user agrees; the result
     * returns to onActivityResult under REQUEST_WRITE_SETTINGS, with pendingType and pendingIndex
     * still set.
     */
    private void requestSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener goToSettingsListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    Intent intent;
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI tells the settings screen which app's permission to
                        // show.
                        intent.setData(Uri.parse("package:com.elvenix.GeorgesWassouf"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), goToSettingsListener, onCancel);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in the activity's private preferences; refreshPlaylistView
     * reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (mLayoutManager == null) {
            return;
        }

        int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstVisiblePosition);

                if (mPlaylist != null) {
                    ed.putString("playerState", mPlaylist.playerState.name());
                    ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. If the service is on this playlist it fills the
     * bar and labels from the service and starts the position loop while playing; otherwise the
     * controls reset to no_track and 0:00.
     */
    private void updatePlaybackUi()
    {
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isPlayingPlaylist()) {
                mSeekBar.setEnabled(true);

                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());

                    // Restore title from AudioService
                    if (mTrackTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getTrackTitle());
                    }

                    // Update position indicators
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Position couldn't be retrieved; reset to 0:00
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown, so the total shows 0:00.
                    int duration = mAudioService.getDuration();
                    String timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mPositionUpdater, UPDATE_POSITION_EVERY_MILLISECS);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                // Replaced on each call; only user drags seek, and only while this playlist is
                // loaded in the service, though the time label follows the drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        String currTime;
                        if (fromUser && mAudioService != null) {
                            if (isPlayingPlaylist()) {
                                mAudioService.seekTo(progress);
                            }
                            currTime = TimeFormatter.format(progress);
                            setCurrentTime(currTime);
                        }
                    }
                });

                boolean isPlaying = mAudioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With preferences available, the stored name, or OFF as default, always wins; the playlist,
     * then the service, then OFF are used only when getPrefs returns null. valueOf throws if a
     * stored name matches no constant.
     */
    private RepeatMode loadRepeatMode()
    {
        // Get mode from SharedPreferences, else from the playlist or AudioService
        RepeatMode repeatModeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatModeName =
                RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        RepeatMode repeatMode;
        if (repeatModeName == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        } else {
            repeatMode = repeatModeName;
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, with SEQUENTIAL as the default and last fallback.
     */
    private ShuffleMode loadShuffleMode()
    {
        // Get mode from SharedPreferences, else from the playlist or AudioService
        ShuffleMode shuffleModeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleModeName =
                ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        ShuffleMode shuffleMode;
        if (shuffleModeName == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        } else {
            shuffleMode = shuffleModeName;
        }
        return shuffleMode;
    }

    /**
     * True whenever the service holds this same playlist, whatever its state, so a paused or
     * stopped service on this list still counts.
     */
    private boolean isPlayingPlaylist()
    {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this always returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as a phone, so the ringtone option stays available in
     * that case.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE on Wi-Fi-only tablets
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the playlist cursor, then plays only when the adapter yields an item and the service
     * exists. If the service is not bound yet, the play intent is reused to bind it and the UI
     * refresh waits for onServiceConnected.
     */
    private void playTrackAt(int trackIndex)
    {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        AudioItem trackAt = playlistAdapter != null ?
                            (AudioItem)playlistAdapter.getItem(trackIndex) :
                            null;
        if (trackAt != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
            mAudioService.setAutoplay(false);

            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            mTrackTitle = null;

            if (!mBoundToService) {
                // Bind to AudioService
                mRequestedBind = true;
                bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }
}
