/*
 * Runs the audio screen: it shows a playlist in a RecyclerView, mirrors the playback service's
 * state in the seek bar, time labels and play/pause buttons, and turns taps, menu choices and
 * per-track context-menu choices into intents for the playback, cache, playlist-manager and
 * ringtone services. The playlist field is shared state. onServiceConnected and the
 * PlaylistManagerReceiver replace or reconcile it with the service's copy, and most controls check
 * isPlayingCurrentPlaylist before they talk to the service. onStart binds the service and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so service
 * results only reach the screen while it is started. Loading, expanding and saving the playlist
 * happen in a separate manager service, whose outcome comes back as broadcasts. Setting a ringtone
 * runs through write-settings and storage permission steps, which carry the chosen action and row
 * in two pending fields.
 */
package com.elvenix.GeorgesWassouf;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context-menu listener, and refreshAdapter
 * passes it as all three when it builds the PlaylistAdapter.
 */
public class Audio282559 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker
            sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Kept only when onToolbarSwatchReady reports a color other than -1, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view can't be found. Other
     * code compares it with the no_track string to decide whether to overwrite or blank the title,
     * and it survives recreation through the "StatusText" key.
     */
    private String statusText;

    // Track info fields
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what the track-info dialog (id 2) shows. showTrackInfo fills
     * them, onPrepareDialog renders them, and they are saved and restored so the dialog can be
     * rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
     * result arrives or the fetch is cancelled. If it is still set in saved state, onCreate treats
     * a fetch as in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata or artwork task. Cancelling the progress dialog cancels it, onDestroy
     * cancels it too, and showTrackInfoDialog clears it once a result is delivered.
     */
    ProgressTask infoTask;
    /**
     * A URL that isNewTrackInfoHtml compares against. When a live item's URL matches it,
     * onPrepareDialog skips the network fetch and shows an empty result. It is read and written
     * across threads, so it is volatile.
     */
    volatile String lastBadHtml;

    // Service binding
    private AudioService audioService;
    /**
     * Non-null exactly while registered. onStart registers it only when it is null, and onStop
     * unregisters it and sets it back to null, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheConnection;
    /**
     * Obtained at the start of onCreate. It has to exist before onStart registers the receivers
     * with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Playlist
    private Playlist playlist;
    /**
     * Listens for the ringtone service's success and error broadcasts. Like the other receivers,
     * it is registered in onStart and released in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts,
     * and swaps in the manager's playlist when one arrives.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, if one is running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * When true and no specific track was requested, the first track starts once both the service
     * and the playlist are ready. onServiceConnected or refreshAdapter clears it after acting on
     * it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources need expanding through the playlist manager. That decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * onRetainCustomNonConfigurationInstance sets this to true and onPause sets it back to false.
     */
    private boolean finishing;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh spinner was asked for while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState reads the scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppNameRes.
     */
    int appNameResId = -1;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's child views.
     */
    private View trackInfoView;

    /**
     * The sound action waiting on a permission: 1 = ringtone, 2 = notification sound, 3 = alarm
     * sound, -1 = none. The same number is used as the permission request code and as the
     * context-menu group id.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist row the pending sound action applies to, or -1. It is reset together with
     * pendingPermissionRequest on every path that ends the request.
     */
    private int pendingPermissionItem = -1;

    // Media
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created and then reused, so quick toggles replace the text already on screen
     * instead of queuing new toasts.
     */
    private Toast trackToast = null;

    /**
     * Set up in onCreate with fixed size and a LinearLayoutManager. Many handlers read it without
     * a null check, so it must be in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Controls
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily with findViewById. onStop clears trackTitleView
     * and seekBar so they are looked up again after restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Theme colors
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off. It starts equal to activeColor
     * and then takes the theme's secondary text color.
     */
    private int inactiveColor = -536870913;

    // Service connections
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt don't bind a second time
     * while a connection is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBindRequested = false;

    // Options
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // Blinking time indicator
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables such as the dialog
     * updates run there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * The row to play once the playlist and service are ready, taken from the launching intent's
     * "AutoPlayTrack" extra. -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Gets the service object from the binder, makes the activity's playlist and the service's
     * playlist agree, and then applies any pending autoplay.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The service comes from the binder's serviceReference and can be null, which is why
            // later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Brings the controls in line with the service before reconciling the playlist, so a
            // track that is already playing shows at once.
            refreshPlaybackUi();

            // A paused track on this playlist makes the current-time label blink.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty playlist keeps it; when it describes
                // the same list, the activity adopts the service's instance.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Sharing one instance means the current index, shuffle order and player
                        // state seen by the list are the ones the service uses.
                        playlist = servicePlaylist;

                        // Resetting the start index and turning autoplay off makes the service
                        // hold the list without starting playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist gets the activity's list, again without
                    // autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // A specific requested track takes precedence over the generic autoplay of row 0.
                // Both requests are consumed here so refreshAdapter won't repeat them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no specific track, autoplay starts at the first row of the adapter.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat tints are redrawn from the stored preferences now that a
            // service-side fallback exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at the shared "audio_cache.dat" file and then
     * calls mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Storing the instance lets the context-menu download actions call the cache service
            // directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio282559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the connection object here pairs with the flag reset.
            cacheConnection = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label according to blinkVisible and then flips the
     * flag. startBlinking and stopBlinking drive the ticks through Blinker.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // The label may not be found yet, in which case the tick does nothing and the flag
            // stays put.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reposts itself only when
     * isPlaying is true, so polling stops on pause or stop, and refreshPlaybackUi posts it again
     * later.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none to report, and the label then
                    // shows "0:00".
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling goes through the seek bar's own queue, so the 1000 ms delay is
                    // measured from this tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title plus an optional parenthesised
     * artist/album/year tail, the URL for remote items, and finally the listening_to format.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
     * item then adds a space and its URL.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";

        // A null item leaves title as "", so the result is the listening_to text formatted with an
        // empty title.
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // A part counts as present only when it is non-null and non-empty. Null and "" are
                // treated the same.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts are joined with ", " and only the parts that exist are added. Example:
                // album "B" and year "2001" with no artist gives " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += album;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            itemTitle += year;
                        }
                    }
                    itemTitle += ")";
                }

                // Append the track's address when it has one
                title = audioItem.isRemote()
                        ? (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.url
                        : itemTitle;
            } else {
                // With no title, the URL stands in for the name, if there is one.
                String uriOrId = audioItem.url;
                if (uriOrId != null && uriOrId.length() > 0) {
                    title = audioItem.url;
                }
            }
        }

        // The chosen text is passed as the argument of the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the sound action and row, then either asks for external-storage write permission or,
     * when it is already granted, sets the sound at once. A later onRequestPermissionsResult
     * answer uses the stored row, because the request code only carries the action.
     */
    private void checkPermissionAndSetSound(int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. Without it, the flow goes through
        // the system permission request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation should be shown, a confirm dialog runs first,
            // and only its OK button triggers the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                // The request code comes from the field, which equals requestCode
                                // here, so the result callback sees 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                        Audio282559.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {

                                // Cancel, or any other button, abandons the request, so both
                                // pending values go back to -1.
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing the dialog with back or an outside tap also abandons the request.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        };

                // Both buttons share the same listener, which tells them apart by the which
                // argument.
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // Without an explanation dialog, the system request goes out directly with the
                // action number as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Maps the action number to the RingtoneManager type. Any other number does nothing
            // apart from clearing the pending state.
            switch (requestCode) {

                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The action has finished, so nothing remains pending for the permission or settings
            // callbacks.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * PLAYLIST_LOADED, handled by adopting the manager's playlist, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMS) {

        Intent intent = new Intent("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.LOAD",
                null, this, Audio282559_PlaylistManager.class);
        // The file name must match the one used by savePlaylist, expandPlaylist and the download
        // intent, so all of them refer to the same stored playlist.
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282559_playlist.json");
        // Callers pass 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when onCreate is restoring
        // a track-info dialog or fetch.
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Fills the track-info fields from a stream metadata result, or from the item alone when there
     * is no result.
     */
    private void showTrackInfo(AudioItem item, LoadResult metadata) {
        // The empty result is tested by reference, so only the exact object returned by
        // LoadResult.empty() counts as no metadata.
        if (metadata != null && metadata != LoadResult.empty()) {

            String lineSeparator = System.getProperty("line.separator");

            // A non-empty stream name goes under the title after a blank line. Example: title
            // "Song" and stream name "Radio" give "Song", an empty line, then "Radio".
            trackInfoTitle = metadata.getStreamName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamName()
                    : item.title;

            // Builds five lines joined with the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners, and bitrate. A
            // non-zero online flag picks the online text.
            String metadataText =
                    getString(metadata.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners))
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.peakListeners))
                            + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.maxListeners))
                            + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(metadata.bitrate));

            trackInfoShoutcast = metadataText;

        } else {

            // Without metadata, the stream section is blank and onPrepareDialog hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so their rows are hidden in the dialog.
        // The description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes a finished metadata or file-info result and swaps the progress dialog for the
     * track-info dialog. It is package-visible so the callback objects built in onPrepareDialog
     * can call it.
     */
    void showTrackInfoDialog(final AudioItem item,
                                     final LoadResult result) {

        // Clearing these first means that cancelling the progress dialog afterwards can't cancel a
        // task that has already delivered its result.
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog steps are posted to the handler, so they run on the thread that created
            // the activity whichever thread called this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 drops the progress dialog so it is rebuilt fresh next
                    // time, then the fields are filled before showDialog(2) triggers
                    // onPrepareDialog.
                    removeDialog(3);

                    showTrackInfo(item, result);

                    // A new result always opens at the top. A restored dialog instead uses the
                    // saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfoHtml(item.url);
                }
            });
        }
    }

    /**
     * Shows the shuffle state. SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE
     * keeps the current icon with the active tint, and any other mode resets the icon and returns
     * after tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int colorToUse;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = inactiveColor;
                    break;

                // No drawable is set for SHUFFLE, so the icon already on the button is kept.
                case SHUFFLE:
                    colorToUse = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, and saves the mode under PLAYLIST_MODE so getShuffleMode returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {

        // Switching to SHUFFLE reorders the list immediately. Switching back only changes the mode
        // field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serverPlaylist = null;
        if (audioService != null) {
            serverPlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode even when it is a different playlist from the
        // one on screen.
        if (serverPlaylist != null) {
            serverPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references point to one instance, it was already shuffled above.
                // Shuffling again is skipped so the order doesn't change twice.
                boolean shuffleServerPlaylist = playlist == null ? true
                        : !serverPlaylist.isSameInstance(playlist);

                if (shuffleServerPlaylist) {
                    serverPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name, and getShuffleMode reads it back with valueOf.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new value is on disk before the next read.
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat state. ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain
     * repeat icon and differ only in tint. An unknown mode gets the inactive tint and returns
     * early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int colorToUse;

            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = inactiveColor;
                    break;

                // ONE_TRACK uses a different drawable, so the repeat-one state can be seen without
                // relying on color.
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = activeColor;
                    break;

                // The final tint at the end of the switch is applied after this primary-color
                // filter.
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorToUse = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, redraws the indicator,
     * saves it under REPEAT_MODE, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {

        // The service is told directly. It is not reached through its playlist, unlike shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A simple OK/Cancel alert. Both buttons report to the same click listener, and back or an
     * outside tap reaches the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the play button or the pause button, never both.
     */
    private void updatePlayControls(boolean playing) {
        // A playing service counts only when it holds this screen's playlist. Otherwise the play
        // button stays visible.
        if (playing && !isPlayingCurrentPlaylist()) {
            playing = false;
        }

        // The lazy lookup lets this run before onCreate has cached the buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. Null always gives false.
     */
    private boolean isNewTrackInfoHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why changing system sounds needs the write-settings permission and, on OK, opens
     * the system screen. onActivityResult then goes on with the stored action and row when access
     * is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);

        // OK opens the settings screen, and any other button abandons the pending action.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {

                        // This screen is where the user grants this app permission to change
                        // system settings.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.elvenix.GeorgesWassouf"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {

                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

        showConfirmDialog(msg, clickListener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null new list changes nothing. A null service playlist means the new
        // list is handed over as it is, without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds something other than the current field playlist, its
                // position is carried into the new list. A different list entirely makes the
                // method return without changing the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when the item at that index
                    // is the one the service says is current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // If the index is -1 or points at another item, the current item is looked up
                    // in the new list instead.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The lookup tries the item itself first and then its URL. Example:
                            // the service plays a track whose URL sits at row 2 of the new list,
                            // so the new index becomes 2 even if it was 4 before.
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index not found stays -1, and the new list then keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copying the player state keeps the rows' playing or paused marks right after the
                // switch.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the single reused toast is updated and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created with empty text and filled in below, so the same object serves
            // every message.
            if (trackToast == null) {
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (trackToast != null) {
                trackToast.setText(text);
                trackToast.show();
            }
        }
    }

    /**
     * Works out the active and inactive tints and paints the control bar with them. An argument of
     * -1 means "derive from the toolbar theme", and any other value is used directly as the active
     * color.
     */
    private void applyThemeColors(int primaryColor) {
        // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarTheme));

                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        // Inactive starts equal to active and becomes the toolbar theme's secondary text color
        // when a theme exists, with active passed as that lookup's fallback.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Buttons and time labels take the active tint. The indicators take the inactive tint
        // until the update methods redraw them with their real state.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These inactive tints are provisional and are replaced the next time the mode indicators
        // are updated.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks storage, playlist, row, stream type and device before asking SetRingtoneService to
     * install the item as the given sound type. Each failed check shows its own long toast
     * instead.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String sdCardState = Environment.getExternalStorageState();
        // The sound file is written to external storage, so a storage volume that is not mounted
        // stops the action.
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ?
                        playlist.getItem(itemIndex) : null;

                if (audioItem != null) {
                    // Live streams have no fixed file to install, so they are refused for every
                    // sound type.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        // Only the ringtone type is refused on devices without telephony, such as
                        // Wi-Fi-only tablets. Notification and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder it comes from, and the
                        // type. It reports the result with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total-time label, looking it up the first time.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback at a row. It updates the list's current index, hands the playlist to the
     * service, and starts the service's play action with the row index. Rows the adapter can't
     * resolve, or a missing service, only move the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set before the service sees the list, so the service starts from the
            // requested row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        // The row is looked up through the adapter, so the index refers to the order shown on
        // screen.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // The service gets the list with autoplay off, so playback starts only from the
            // explicit play intent below.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            // The play action string comes from the service instance, and the intent targets that
            // instance's class.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Clearing the cached title view makes the next refreshPlaybackUi take the title from
            // the service.
            trackTitleView = null;

            // If the service isn't bound yet, binding now lets onServiceConnected refresh the
            // screen. If it is bound, the screen is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts. Only ringtone,
     * notification and alarm are accepted.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws. Callers pass only the three supported constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText before updating the label, so comparisons and saved state
     * follow the latest title even if the label isn't found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resources through the playlist manager and shows the
     * refresh spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides the spinner again.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio282559_PlaylistManager.class);

        // A placeholder playlist is built with the stored key, the saved shuffle and repeat modes,
        // and this class name as its id, and is given to the manager before the expand request.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio282559/playlist_768670_532887_282559";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The manager keeps this playlist as its current one, and the intent below carries only
        // resource ids and the file name.
        Audio282559_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four parallel resource arrays give files, titles, descriptions and track types by
        // row.
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282559_track_files);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282559_track_titles);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282559_track_descriptions);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282559_track_types);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282559_playlist.json");

        // Asks the manager to write the expanded playlist to the same file that loadPlaylist
        // reads.
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shown after the request goes out, so the refresh item turns into a spinner or the
        // request is remembered for when the menu exists.
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position, and applies any
     * pending autoplay once the service is known.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once. Later calls just swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio282559));
        } else {
            // Swapping the playlist keeps the adapter and its listeners when a new playlist
            // arrives.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaylistState and defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits until both the playlist and the service exist. Otherwise the pending
        // request stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            // A requested track plays only when the service is stopped, or paused on a different
            // list. A track paused on this list is left alone.
            if (autoPlayTrack >= 0) {

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: the service is paused on another screen's playlist and autoPlayTrack is
                // 3, so row 3 starts here.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {

                    playTrackAt(autoPlayTrack);
                }

                // The request is used up even when playback was not started, so it can't fire
                // later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {

                // The generic autoplay follows the same rule as above, but starts from row 0.
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {

                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A preferences file shared by name, separate from getPreferences, which holds this activity's
     * list position. It stores the REPEAT_MODE and PLAYLIST_MODE values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.elvenix.GeorgesWassouf.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF by default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // A missing entry gives OFF.name(), so a fresh install reads OFF.
            String serializedMode = settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored string that isn't a constant name and never returns
            // null. The fallbacks below are only reached when the preferences object itself is
            // null.
            repeatMode = Playlist.RepeatMode.valueOf(serializedMode);
        }

        // Fallback order: the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {

                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {

                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL by default, with the same fallback order as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String serializedMode = settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with repeat, only a null preferences object reaches the fallbacks.
            shuffleMode = Playlist.ShuffleMode.valueOf(serializedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {

                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {

                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index into
     * this activity's own preferences.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            // When no row is fully visible, NO_POSITION is returned and stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // refreshAdapter reads this value back to scroll the list.
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {

                        // The player state is stored by enum name, next to the current index,
                        // which may be -1.
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist describes the same list as the one
     * shown. Most service commands depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23), system settings don't need runtime approval, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // From M on, the user must grant write-settings access, and canWrite reports whether that
        // has happened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Reports whether the device has a phone radio.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as a
            // phone.
            isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Turns the refresh item into a progress view if the menu exists, or records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            // The spinner is visible now, so nothing is left to replay.
            refreshProgressShown = false;
        } else {
            // Without a menu item yet, onCreateOptionsMenu sees this flag and calls back here.
            refreshProgressShown = true;
        }
    }

    /**
     * Puts the seek bar at 0 and the label at "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh icon and drops any spinner request waiting to be replayed.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshProgressShown = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. It
     * works only when the service holds this screen's playlist; otherwise it disables the seek bar
     * and shows the no_track state.
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up again on every call, because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // A service playing some other playlist is treated like no service at all.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track, the bar stays enabled at 0 and no times are filled in.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The bar's range is the track duration as the service reports it, the same
                    // units as the position.
                    seekBar.setMax(duration);

                    // The title is replaced only when there is no cached view, no text yet, or the
                    // no_track placeholder, so a live now-playing text isn't overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    // As in seekBarUpdater, -1 means no position and is shown as "0:00".
                    int newPosition = audioService.getPosition();
                    String timeFormatted;
                    if (newPosition != -1) {

                        seekBar.setProgress(newPosition);

                        timeFormatted = TimeFormatter.format(newPosition);
                    } else {
                        seekBar.setProgress(0);

                        timeFormatted = "0:00";
                    }
                    setCurrentTimeText(timeFormatted);

                    // The duration is read again for the total label. -1 also shows as "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeFormatted = TimeFormatter.format(duration);
                    } else {
                        timeFormatted = "0:00";
                    }
                    setTotalTimeText(timeFormatted);

                    // Polling resumes only while playing. seekBarUpdater stops itself otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {

                        // Only moves made by the user seek. Progress set by code also fires this
                        // callback and must not loop back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeFormatted = TimeFormatter.format(progress);
                            setCurrentTimeText(timeFormatted);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause buttons follow the service's playing flag.
                updatePlayControls(audioService.isPlaying());
            } else {
                // Disabling the bar stops the user from seeking a track that belongs to another
                // playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);

                String timeFormatted = "0:00";
                setCurrentTimeText(timeFormatted);
                setTotalTimeText(timeFormatted);

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redrawing the rows clears any playing or paused marks left from before.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the shared playlist file. The
     * playlist object travels as the manager's current playlist, not inside the intent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.action.SAVE",
                null, this, Audio282559_PlaylistManager.class);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282559_playlist.json");

        // Must be set before startService, so the manager saves this list and not an older one.
        Audio282559_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts the current-time blink used while paused.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink and forces the label visible, so it never stays hidden mid-blink. Nothing
     * happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            // Restoring visibility matters because a blink tick may have left the label invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A tap on a row plays that row.
     */
    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Both calls build analytics strings whose results are not used here.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id encodes the
     * row, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                          int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 is track info, and it is offered only when the row has an item.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 (ringtone) also requires telephony. Groups 2 to 4 depend only on their
            // option flags.
            if (showRingtoneOption && isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The activity title doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks the "material" parent through the shared checker.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, the write-settings screen, is handled here. Other codes pass straight to
        // the superclass.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                // With access granted, the stored action continues to the storage-permission step.
                // Both pending values must still be set.
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionItem != -1) {

                    checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                // If access is still missing, the pending action is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        // Every result is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service; previous and next go to the
     * service or, when it holds another list, move the local cursor; the two indicators cycle the
     * shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play does nothing until the service is connected.
            if (id == R.id.play) {

                if (audioService != null) {

                    // Play always hands the screen's playlist to the service first, so a tap
                    // switches playback to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The current index of the list is played, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type extra is always 0 here, as in onStart.
                    serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // If the service is on this list, it moves to the previous track. Otherwise only
                // the list's current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {

                    // Without a playlist, a long error toast is shown instead.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice. The item id is the playlist row and the group id is the
     * action; groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 download, play, pause,
     * stop, restart or delete, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 carries no row, so the superclass handles it.
        int audioItemIndex = item.getItemId();
        if (audioItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent;
        AudioItem audioItem;

        // Groups 1, 2 and 3 also serve as the permission request codes, so the same number runs
        // through both permission steps.
        switch (item.getGroupId()) {
            case 1:
                // Each sound action first needs write-settings access. Only then is storage
                // permission checked.
                if (showRingtoneOption) {
                    // With write-settings access, go straight to the storage check. Otherwise ask
                    // for access first.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, audioItemIndex);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, audioItemIndex);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, audioItemIndex);
                    }
                }
                break;

            // Sharing builds text for the chosen row and opens the system share sheet as plain
            // text.
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(audioItemIndex);

                        if (selectedItem != null) {

                            // buildNowPlayingText always wraps its title in listening_to. The
                            // app-name fallback applies only if that formatting gives an empty
                            // string.
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Opening the info dialog only records the item. The fetch itself starts in
            // onPrepareDialog(3).
            case 6:

                if (playlist != null) {
                    AudioItem audioItemToCheck = playlist.getItem(audioItemIndex);

                    if (audioItemToCheck != null) {
                        audioItemToCheck.source.isLive();

                        // Stored before showDialog so onPrepareDialog(3) finds the item. It is
                        // also saved across recreation.
                        pendingTrackInfoItem = audioItemToCheck;

                        // Dialog 3 is the indeterminate progress dialog shown while the info
                        // loads.
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads the row and then plays it. Live streams and items that can't be
            // downloaded are skipped.
            case 11:

                if (playlist != null) {
                    audioItem = playlist.getItem(audioItemIndex);
                    // isDownloadable and a non-live source are both required, as for queued
                    // downloads.
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {

                        // Separate ids from NotificationIdGenerator give the play intent and the
                        // load intent different request codes, so the two PendingIntents stay
                        // separate.
                        int requestId = NotificationIdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.elvenix.GeorgesWassouf.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", audioItemIndex);
                        intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio282559_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.elvenix.GeorgesWassouf.extra.TITLE", title);
                        }

                        // The load intent is wrapped in a PendingIntent and carried in the play
                        // intent, so it can reload this playlist from its file.
                        Intent loadIntent =
                                Audio282559_PlaylistManager.createLoadIntent(this, "Audio282559_playlist.json");

                        intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        NotificationIdGenerator.next(), loadIntent, 0));

                        // The wrapped play intent is run when the download completes, which starts
                        // playback of the row.
                        PendingIntent pendingServiceIntent = PendingIntent.getService(this,
                                requestId, intent, 0);

                        if (pendingServiceIntent != null) {

                            // A bound cache service takes the call directly. Otherwise a DOWNLOAD
                            // intent carries the URL, the autoplay flag and the play
                            // PendingIntent.
                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.url,
                                        false,
                                        true,
                                        pendingServiceIntent);

                            } else {

                                // The intent is built on the application context, matching the
                                // other cache-service intents.
                                Intent downloadIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT",
                                        pendingServiceIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 queues a download without playing it afterwards.
            case 12:

                if (playlist != null) {
                    audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {

                        // Like group 11, it calls the bound service directly when possible, and
                        // otherwise sends an intent with autoplay false.
                        if (audioCacheService != null) {

                            audioCacheService.queueDownload(audioItem.url);

                        } else {

                            serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI",
                                    audioItem.url);
                            serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. There is no intent fallback.
            case 13:

                // Without a playlist or a bound cache service, the choice is silently ignored.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:

                playTrackAt(audioItemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pause and stop act only when the service is on this playlist and the chosen item
                // is playable. startIndex is reset first.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(audioItemIndex)) {
                    // Autoplay is off, so only the pause intent acts on the service.
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                break;

            case 17:

                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(audioItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                break;

            // Group 18 restarts a row. When the service is on this list and the row is playable it
            // seeks to 0; in either case the cache's saved progress for that URL is reset to 0, if
            // the cache service is bound.
            case 18:

                boolean listUpdated = false;

                if (audioService != null && playlist != null) {
                    // The seek happens only when the service is on this list and the row can play.
                    // Otherwise only the stored progress is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(audioItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(audioItemIndex), 0);
                        }
                        listUpdated = true;

                    } else if (audioCacheService != null) {

                        // A bound cache service is still needed to reset progress for a row that
                        // isn't playing.
                        audioCacheService.updateProgress(playlist.getUrl(audioItemIndex), 0);
                        listUpdated = true;
                    }

                    if (listUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the row's cached file, either directly or through a DELETE intent
            // to the cache service.
            case 19:

                if (playlist != null) {
                    audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null) {

                        // The direct call needs the bound service. Otherwise a DELETE intent
                        // carries the URL.
                        if (audioCacheService != null) {

                            audioCacheService.deleteCached(audioItem.url);

                        } else {

                            serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI",
                                    audioItem.url);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views and listeners, restores dialog and refresh state, reads the autoplay row, and
     * then gets the playlist. It waits when the manager is already busy, loads or builds it for
     * expandable resources, or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio282559_activity_title);

        // The control bar is a ViewStub filled with the music_controls layout when the screen is
        // created.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (controlsStub.inflate() == null) {

                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView must exist in the layout, because the next lines call it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and passed to AppInfo.getAppName for share text fallbacks.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameRes(this);
        }

        boolean startProgress = false;

        // Restoring state brings back the info dialog fields, the title and the refresh flags
        // saved by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means an info fetch was in progress, and that changes how
            // the playlist is loaded below.
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a spinner request that onCreateOptionsMenu will replay.
            refreshProgressShown =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent can ask for a row to play via "AutoPlayTrack". -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            // Read here and applied once both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit row is honoured at startup. Generic autoplay always starts off.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent, and the
        // playlist arrives later through PlaylistManagerReceiver.
        if (Audio282559_PlaylistManager.isLoadingOrExpanding(this)) {

            // On a fresh start the flags are worked out from resources. After recreation, the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio282559_track_types,
                        R.array.Audio282559_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner straight away.
            if (Audio282559_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {

            // Loading from the file normally allows a one-day-old copy. While an info dialog or
            // fetch is being restored, the age is 0.
            boolean loadFromPlaylistFile =
                    !(showingTrackInfo || startProgress);

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio282559_track_types,
                    R.array.Audio282559_track_files);

            // Expandable playlists load through the manager, and a missing file leads to expansion
            // through PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load request carries either 86400000 ms or 0 as its maximum age.
                loadPlaylist(loadFromPlaylistFile ? 86400000L : 0L);
            } else {

                // A non-expandable playlist is built here from the four resource arrays with the
                // saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio282559/playlist_768670_532887_282559";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio282559_track_files,
                        R.array.Audio282559_track_titles,
                        R.array.Audio282559_track_descriptions,
                        R.array.Audio282559_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();

                // The playlist exists before the service connects, so onServiceConnected can give
                // it to the service.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout. onDelayedAdLoad loads it again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives tints from the toolbar theme until onToolbarSwatchReady supplies real colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info alert built on trackInfoView, 3 is the
     * progress dialog shown while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // The info view is inflated once per dialog instance and filled later by
            // onPrepareDialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK or cancel clears showingTrackInfo, so
                                // a recreated activity won't reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog. Cancelling it also cancels the running task.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancellation acts only while a task exists. Once a result has arrived,
                        // infoTask is already null.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. It shows Share as an action with its icon, or removes it, and
     * keeps the refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction decides whether Share appears as a toolbar action or is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // When the refresh item exists, it is kept for showRefreshProgress. Otherwise it is
        // removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument menu method with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again when a delayed ad becomes ready.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the references to the service and the pending item.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Cleared so a later result can't refer to this instance's pending item.
        pendingTrackInfoItem = null;

        // Only the reference is dropped here. Unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items. Share, refresh, stop and the repeat items count as handled; the
     * shuffle items are applied but left unhandled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This only shows a toast saying there is no current track.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Refresh saves the scroll position and state, then starts a new expansion with the
            // spinner.
            case R.id.refresh:
                // Saved first so refreshAdapter can scroll back to the same row after the playlist
                // changes.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text order: the service's title, plus the URL of a remote track; otherwise
            // text built from the list's current item; otherwise the app name.
            case R.id.share: {
                String nowPlaying = "";

                // A service with a track supplies the title. The no_track placeholder is never
                // shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // For remote tracks the URL is appended after a space, or becomes the whole
                    // text if there was no title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += ' ';
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {

                    // Without a service track, the list's current item is used.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing produced text, the listening_to string is filled with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The repeat items act only when a playlist exists. Otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle items leave handled false, so the superclass also processes them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false even though the mode was applied.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop sends the service's stop action and counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled here, or left unhandled on purpose, goes to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        finishing = false;
    }

    /**
     * Fills a managed dialog before it is shown. For 2 it fills the info sections, for 3 it starts
     * the right fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;

            // Sections are filled only while the info dialog is meant to be shown and its view
            // exists.
            case 2:
                // Each of the five sections (title, artist, album, year, stream, description)
                // shows its heading, divider and text when its field is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or null title shows track_has_no_title instead.
                        String newText = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        view.setText(newText);
                    }

                    // Artist, album and year are always blank after showTrackInfo, so these
                    // sections end up hidden.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable, after layout, so
                            // scrollTo has content to move over.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is 0 for a new result, or the saved offset
                                // after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses a loader for the pending item. Each loader reports back through
            // showTrackInfoDialog, which replaces this dialog.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    // Live streams query stream metadata by URL.
                    if (item.source.isLive()) {

                        // A URL equal to lastBadHtml isn't fetched again. The dialog opens with
                        // the empty result instead.
                        if (isNewTrackInfoHtml(item.url)) {
                            pendingTrackInfoItem = item;

                            final MetadataTask.DataCallback listener = new MetadataCallback(this, item);

                            MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            // Shows the dialog right away with no stream section.
                            showTrackInfoDialog(item, LoadResult.empty());
                        }
                    } else {

                        // Files and remote tracks read their tags through a TrackInfoListener
                        // callback bound to this activity.
                        pendingTrackInfoItem = item;
                        final TrackInfoListener listener = new Audio282559TrackInfoCallback(this, item);

                        // Bundled assets are opened from the APK assets and read from the file
                        // descriptor.
                        if (item.isAsset()) {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                            infoTask = fileMetadataTask;
                            try {
                                // The asset path is folder/file when the playlist has a non-empty
                                // folder. Example: folder "music" and url "a.mp3" give
                                // "music/a.mp3"; an empty or null folder gives "a.mp3".
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName
                                        : fileName;
                                fileMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset can't be opened, the fetch is dropped and the
                                // progress dialog is removed in a posted runnable, so it is not
                                // torn down while being prepared.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {

                            // Any other item is read from its URL by the artwork task.
                            ArtworkTask artworkTask = new ArtworkTask(listener);
                            infoTask = artworkTask;
                            artworkTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, for example a progress dialog restored without one,
                    // the dialog is removed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId;

                // SEQUENTIAL checks "off", and any other shuffle mode checks "on".
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId;

                // An unknown repeat mode is shown as OFF.
                switch (repeatMode) {
                    default:
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request for a sound action. A grant sets the stored row as
     * that sound type, and a denial does nothing; the pending state is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            // The request codes 1, 2 and 3 come from checkPermissionAndSetSound and choose the
            // sound type. Only the first grant result is checked, since one permission was asked
            // for.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every answer, including other codes and denials.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * When an expandable screen returns from the background, it refreshes ads and reloads or
     * re-expands the playlist according to the manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists are rebuilt only in onCreate, so there is nothing to reload
        // here.
        if (playlistExpandable) {

            AdManager.refresh();

            // The manager's stored status decides the next step.
            PlaylistStatus status = Audio282559_PlaylistManager.readStatus(this);
            // EXPANDED leads to another expansion, with the spinner.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // SAVED reloads the file with a one-day maximum age. Other statuses do nothing.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as going through a configuration change before the superclass returns its
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears the flag again.
        finishing = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog fields, refresh flags and title, using the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is saved only when non-null, so its presence alone tells onCreate a fetch
        // was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing. Otherwise the field's
        // previous value isn't stored.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the spinner request lets the next instance replay it once its menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service if needed, registers the three local
     * receivers, and refreshes the controls. onStop undoes these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only once per start. A bind already requested, even if not yet
        // connected, is not repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it isn't running.
            Intent serviceIntent = new Intent("com.elvenix.GeorgesWassouf.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.elvenix.GeorgesWassouf.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.elvenix.GeorgesWassouf.broadcast.ERROR");
            // The default category must match the category on the broadcasts, or they won't reach
            // the receiver.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone receiver takes success and error broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver covers every result the manager can broadcast.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the service's state right away if it is already bound, and the stopped layout
        // otherwise.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters all receivers,
     * drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so requests
        // don't overlap.
        if (playlistExpandable &&
                !Audio282559_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // A running sync task is cancelled and dropped so it doesn't outlive the visible screen.
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if not yet connected, and clears both flags
        // so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The receivers are set back to null after unregistering, so onStart creates and registers
        // them again.
        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Also forgets any pending spinner request.
        hideRefreshProgress();
    }

    /**
     * Receives the toolbar colors once they are ready. A color other than -1 paints the control
     * bar, and the primary color retints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(
            int toolbarColor,
            int primaryColor) {

        // -1 means no toolbar color was found, and the control bar keeps its background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The primary color goes to applyThemeColors, where -1 again means derive from the theme.
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The screen layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes and reconcile it with the service, NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced. True when the service has no
                // playlist or holds the same list as the old one.
                boolean playing = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is taken from the manager's current playlist, not from the
                // broadcast.
                Playlist serverPlaylist = Audio282559_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null) {

                    // Stored modes override whatever the loaded file carried.
                    playlist = serverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the service's position into the new list before
                    // the service takes it over.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();

                    // When the service held no list or the same list, it gets the new instance and
                    // starts from 0.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the controls are refreshed, and the label blinks if the
                    // service is paused on this list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved file, or one too old, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as LOADED, except the list isn't saved again here and the spinner is
                // hidden afterwards.
                boolean playing = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serverPlaylist = Audio282559_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null) {

                    playlist = serverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Like the LOADED branch, a service with no list or the same list switches to
                    // the expanded instance.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshProgress();

            } else if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elvenix.GeorgesWassouf.Audio282559.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status arrives as an enum name. A missing extra skips the switch.
                String statusName =
                        intent.getStringExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a name that isn't a PlaylistStatus constant.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING: {

                            break;
                        }

                        case ERROR_EXPANDING: {

                            // Only an expansion error changes anything visible: the refresh
                            // spinner stops.
                            hideRefreshProgress();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, and only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored completely.
            if (!isPlayingCurrentPlaylist()) {

                return;
            }

            if ("com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED".equals(action)) {

                String stateName =
                        intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.STATE");

                intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);

                // The state extra is an enum name that valueOf turns back into a PlayerState.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the service's title and the pause button, stops blinking,
                    // and puts the position at zero.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the controls and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        // no_track stays, but any other title is cleared to empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the once-a-second seek-bar
                    // polling.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayControls(true);

                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayControls(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after each state change so they show the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 and moves both the bar and the label.
                if (seekBar != null) {
                    int timemS = intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(timemS);

                    String timeFormatted = TimeFormatter.format(timemS);
                    setCurrentTimeText(timeFormatted);
                }

            } else if ("com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text replaces the title.
                String nowPlayingText =
                        intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() ==
                                AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    // When the service is stopped and the title isn't no_track, the title is
                    // blanked instead, as in the Stopped case.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.elvenix.GeorgesWassouf.broadcast.ERROR".equals(action)) {
                // A non-null error message is shown in the title line.
                String errorMessage = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache records of each playlist item with files on disk
     * and with what the service is playing. It returns whether anything changed, and the list is
     * redrawn in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read. It has to be assigned before execute.
         */
        Audio282559 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean wifiAvailable;
            boolean networkAvailable;
            boolean updatedAny = false;

            // Without a playlist or a bound cache service, no item is touched and the result is
            // false.
            Playlist pl = activity.playlist;

            if (pl != null && activity.audioCacheService != null) {

                // Network state is read once for the whole pass.
                wifiAvailable = NetworkUtils.isOnWifi();
                networkAvailable = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    // The current item is compared only when the service is on this list.
                    // Otherwise an empty item matches no row.
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // AudioItem.empty() stands in as a value that no playlist row matches.
                    AudioItem serviceItem = (samePlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // loop between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;

                            // Marks the row the service is currently on, which below is kept out
                            // of the STOPPED reset and gets the live status.
                            boolean sameTrack = item.isSameAs(serviceItem);

                            // Only URLs the cache service knows are reconciled.
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                boolean exists;

                                // A cached entry keeps its flag only if its file counts as
                                // present. Otherwise the flag is cleared.
                                if (ci.cached) {

                                    // A file counts as present only when Wi-Fi is reported, the
                                    // path is non-empty, and the file exists at the cache
                                    // service's local path.
                                    exists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            ci.path != null &&
                                            ci.path.length() > 0 &&
                                            (new File(
                                                    activity.audioCacheService.
                                                            getLocalPath(ci.path))).exists();
                                    if (!exists) {

                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        updatedAny = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED entry becomes cached when its file counts as
                                    // present, and resets to NONE otherwise. Either way the entry
                                    // changed.
                                    exists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            ci.path != null &&
                                            ci.path.length() > 0 &&
                                            (new File(activity.audioCacheService.getLocalPath(ci.path))).exists();
                                    // Using the same presence test as above keeps the flag and the
                                    // file in step.
                                    if (exists) {

                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }

                                // The state is read from the record fetched before any updates in
                                // this pass.
                                CacheItem.CacheState state = ci.state;

                                // QUEUED items are re-queued only while online, and only if they
                                // can be downloaded and aren't live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() &&
                                            !item.source.isLive()) {

                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING mark on a row the service isn't
                                    // playing is reset to STOPPED.
                                    if (!samePlaylist || !sameTrack) {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updatedAny = true;
                                    }
                                }
                            }

                            // The row the service is on gets its live status: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (samePlaylist && sameTrack) {
                                boolean updatedStatus = true;

                                // Playing from the network counts as STREAMING, and playing from a
                                // local copy counts as PLAYING.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A stopped service leaves the row's status alone and doesn't
                                    // count as a change.
                                    updatedStatus = false;
                                }

                                if (updatedStatus) {
                                    updatedAny = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service only the file checks run. Queued and playing states are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                boolean exists;
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // Same cached and DOWNLOADED rules as in the branch with a
                                // service.
                                if (ci.cached) {

                                    exists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            ci.path != null &&
                                            ci.path.length() > 0 &&
                                            (new File(activity.audioCacheService.getLocalPath(ci.path))).exists();
                                    if (!exists) {

                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        updatedAny = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

                                    exists = wifiAvailable &&
                                            activity.audioCacheService != null &&
                                            ci.path != null &&
                                            ci.path.length() > 0 &&
                                            (new File(activity.audioCacheService.getLocalPath(ci.path))).exists();
                                    if (exists) {

                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updatedAny = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so onPostExecute can tell whether a redraw is needed.
            return Boolean.valueOf(updatedAny);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the list only when the pass changed something and wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedAny = (Boolean) result;

            // Cancelled tasks skip the redraw even if they had already changed cache records.
            if (!isCancelled() && updatedAny.booleanValue()) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
