/*
 * Shows a playlist of audio tracks and steers playback by sending intents to a bound AudioService,
 * whose local broadcasts keep the seek bar, times, title and buttons current.
 * Audio282540_PlaylistManager loads, expands or saves the playlist. The two sides exchange it
 * through that class's static current playlist, and each finished load or expansion comes back as
 * a broadcast whose handler also passes it to the service. onStart binds the service and registers
 * the receivers, and onStop undoes both. Shuffle and repeat modes are kept in shared preferences
 * and copied onto both playlists.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the audio tracks.
 */
public class Audio282540 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * A single checker shared by every instance of the activity; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate looks up the app's name resource.
     */
    int appNameResId = -1;
    /**
     * Sound type waiting on a permission answer, using the same codes as the context menu groups:
     * 1 ringtone, 2 notification sound, 3 alarm. It doubles as the runtime permission request code
     * and goes back to -1 once the answer is handled or the user declines.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position that the pending sound type applies to. It is set and cleared together
     * with pendingPermissionType, and onActivityResult resumes only when neither of the two is -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already shown instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls, the title and both times, and for the shuffle and repeat
     * indicators while their mode is on; applyToolbarTheme replaces the starting value.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarTheme takes
     * it from the toolbar theme's secondary text color and falls back to activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the music controls bar, taken from the toolbar swatch unless that swatch
     * reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved with the instance state and compared with the "no track" string by
     * refreshPlaybackUi and the broadcast handlers.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy. The binding completes
     * asynchronously, which is why the code checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack binds again
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Tracks the cache service binding made through cacheConnection.
     */
    private boolean cacheServiceBound = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; cancel(true) makes its loop stop at the next isCancelled
     * check.
     */
    private CacheSyncTask cacheSyncTask;
    private PendingAction pendingAction;
    /**
     * Each of these four flags switches one context menu entry, and onContextItemSelected checks
     * the same flag again before acting on a chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu shows the share item as an always-visible action or removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by textBlinker on every tick. It starts false, so the first tick hides the current
     * time.
     */
    private boolean textBlinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so dialog work posted from
     * showTrackInfoDialog and onPrepareDialog runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotationValue = -1;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected
     * or refreshList plays it once and resets it to -1; until a service is connected the request
     * is kept.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when bindService is called before the connection arrives, so onStart does not bind a
     * second time. onStop unbinds when this flag or serviceBound is set, then clears both.
     */
    private boolean serviceStarting = false;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running AudioService; the value from get() is
            // cast back to that type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Syncs the controls with whatever the service is already doing, before the playlist
            // handoff below possibly starts a track.
            refreshPlaybackUi();
            // A service paused on this playlist makes the current time blink again, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                textBlinker.start();
            }
            if ((playlist != null) && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this activity's playlist
                // with start index 0 and autoplay off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The service already holds this playlist, so use its copy.
                    playlist = serviceList;
                    // The same reset as for an empty service playlist: start index 0 and autoplay
                    // off.
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    // The list is pointed at the service's copy as well, so the rows and the
                    // service share one playlist object.
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track requested by the launching intent wins over startFromFirstTrack, and
                // both are cleared so a request plays only once. This runs only when both a
                // playlist and the service exist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    startFromFirstTrack = false;
                    playTrack(0);
                }
            }
            // The indicators are driven by the stored preferences, so they match what the options
            // menu checks.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the activity's own cache file name is
            // passed to mergeAndDelete, and both calls run on every connection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio282540_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Any pending cache action is dropped together with the service.
            pendingAction = null;
        }
    };
    /**
     * Makes the current time blink while playback is paused.
     */
    private final Blinker textBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily, so ticks that come before it exists do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggling after each setVisibility call alternates hidden and visible on
                // consecutive ticks.
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar and current time. It
     * stops rescheduling itself when playback stops, and ends at once if seekBar or audioService
     * is null, which is what onStop relies on when it clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                // The service reports -1 when it has no position, and the label then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar runs the next tick on the UI thread 1000 ms later.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the text for sharing a track and wraps it in the listening_to string. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a remote item adds a
     * space and its url. An item without a title uses only its url, and a null item passes an
     * empty string to the format.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                shareText = title;
                // The parenthesis appears only when at least one of artist, album or year is
                // non-empty; the parts keep that order and are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // Only remote items get their url appended; local files are described by their
                // details alone.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.url;
                }
            } else {
                // Without a title neither the details nor the remote check apply, and a non-empty
                // url is used whatever kind of item it is.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    shareText = item.url;
                }
            }
        }
        // The result always goes through the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Runs the storage permission step for setting a track as a sound. The pending fields are set
     * first because the rationale dialog and onRequestPermissionsResult both read them later. When
     * permission is missing the request code is the sound type, with a confirm dialog first if the
     * platform says a rationale should be shown; when it is already granted the sound is set at
     * once.
     */
    private void requestSoundPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read back from
                                        // pendingPermissionType, and onRequestPermissionsResult
                                        // maps it to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio282540.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other choice drop the
                                        // pending request.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button drops it as well.
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type values match the context menu group ids: 1 ringtone, 2 notification sound, 3
            // alarm; any other value sets nothing but still clears the pending state.
            switch (type) {
                case 1:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use so a later permission answer does not reuse this track.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing the given
     * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver either adopts the loaded playlist or falls back to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.action.LOAD", null, this,
                Audio282540_PlaylistManager.class);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282540_playlist.json");
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Texts that onPrepareDialog puts into the track info dialog; a null or empty text hides its
     * whole section. They are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view, applied again after the description has been set.
     */
    int trackInfoScrollY;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    ProgressTask infoTask;
    /**
     * Item whose details are being fetched. onPrepareDialog reads it when the progress dialog
     * opens, and a non-null value saved across recreation makes onCreate treat track info as
     * shown.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live item's url by isNewHtml and saved with the instance state; volatile, so
     * a write made on one thread is visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancelling it
     * clear the flag.
     */
    boolean showingTrackInfo;

    /**
     * Called once metadata is ready. It clears the running task and pending item at once, then on
     * the handler removes the progress dialog, fills the dialog texts and shows the info dialog.
     * Artist, album and year are set empty so those sections stay hidden, and the scroll offset
     * returns to the top.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoText = "";
                    // == compares the reference with what LoadResult.empty() returns; in that
                    // case, or for null, only the item title is shown.
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String LS = System.getProperty("line.separator");
                        // With a stream name the title reads the item title, a blank line, then
                        // the stream name, joined with the platform line separator.
                        trackInfoTitle = (info.getStreamName().length() > 0)
                                ? item.title + LS + LS + info.getStreamName()
                                : item.title;
                        // The stats block has one line each for status, current and unique
                        // listeners, peak, maximum and bitrate; online is a number where 0 selects
                        // the offline text.
                        infoText = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + LS
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + LS
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + LS
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + LS
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: activeColor for SHUFFLE, inactiveColor with the plain shuffle icon
     * for SEQUENTIAL, and the same inactive look for any other value.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int textColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    textColor = activeColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    textColor = inactiveColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the activity's playlist, the service's
     * playlist, the indicator and the stored preference. It then shows infoText as a toast when
     * that has text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String infoText) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on calls shuffle() right away; switching to SEQUENTIAL only changes
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode even when the activity has no playlist of its
        // own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its tracks differ from this one's.
                if ((playlist == null) || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleMode reads back with valueOf; commit writes
                // synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so choosing a mode there shows no toast, while the
        // indicator button passes a message.
        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * Sets the repeat icon and tint: the single-repeat icon for ONE_TRACK and the plain one
     * otherwise; activeColor for ONE_TRACK and ALL_TRACKS, inactiveColor for OFF and any other
     * value.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int textColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    textColor = activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    textColor = activeColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    textColor = inactiveColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the activity's playlist, the indicator
     * and the stored preference, and finally shows infoText if it has text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (infoText != null && infoText.length() > 0) {
            showToast(infoText);
        }
    }

    /**
     * Builds a two-button dialog where both buttons share okListener, which tells them apart by
     * its which argument; pressing back or touching outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only while the service plays this activity's playlist; in every other
     * case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Asks the user to allow changing the system settings; the answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored for onActivityResult, which resumes the storage permission step for this track
        // once the setting is granted.
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user lets this app change
                                // system settings; request code 50 is matched in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elvenix.GeorgesWassouf"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a temporary message, or does nothing if it is null or empty.
     *
     * @param text The text to show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Made once with an empty text; later calls only change its text before showing it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and kept for later calls.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Derives activeColor and inactiveColor and tints the controls with them. A value of -1 means
     * no color was given, so the toolbar theme's primary text color is used; if the theme
     * attribute is missing, activeColor keeps its value. inactiveColor is the theme's secondary
     * text color, or activeColor when there is no toolbar theme.
     */
    private void applyToolbarTheme(int toolbarPrimaryColor) {
        if (toolbarPrimaryColor == -1) {
            // Take the color from this activity's toolbar theme.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarPrimaryColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                activeColor = toolbarPrimaryColor;
            }
        } else {
            activeColor = toolbarPrimaryColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }
        // Play, pause, prev, next, the title and both time labels take activeColor; the two mode
        // indicators start with inactiveColor until their update methods run.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It checks
     * in turn that external storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones only, that the device has a phone radio; each failed
     * check shows a long toast naming the problem.
     */
    private void setRingtoneForTrack(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the ringtone
                        // type; its results come back as broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Makes the service play the track at a list position. The index is set on the playlist first
     * and the item is looked up through the adapter, so a position the adapter cannot resolve
     * plays nothing. Without a service only the playlist index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);
                // The play action comes from the service itself, and TRACK_INDEX tells it which
                // track to start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // startService has already delivered the play intent; binding here connects the
                // activity so onServiceConnected can refresh the controls.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Gives "audio_event": the lower-cased type name plus a fixed suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setTrackTitle(String title) {
        // Kept first so the text survives even when the view cannot be found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts the playlist manager expanding the full playlist and shows the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio282540_PlaylistManager.class);
        // This partly built playlist holds only its storage key, modes and id; the manager
        // receives it through the static setCurrentPlaylist, together with the resource arrays
        // sent in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio282540/playlist_768670_532887_282540";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio282540_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282540_track_files);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282540_track_titles);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282540_track_descriptions);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282540_track_types);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282540_playlist.json");
        // The PLAYLIST_EXPANDED handler does not call savePlaylist itself, unlike the
        // PLAYLIST_LOADED one.
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR carrying ERROR_EXPANDING, or onStop.
        startRefreshProgress();
    }

    /*
     * Shows the playlist in the list, restores the scroll position and starts any requested track.
     */
    private void refreshList() {
        // Nothing happens before onCreate has found the list.
        if (trackList == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the current playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio282540));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // These are the activity's own preferences, separate from getPrefs; savePlaylistPosition
        // writes listIndex here on every pause.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            // Without a service both requests are kept for onServiceConnected.
            if (audioService != null) {
                // A requested track starts only if the service is stopped, or paused on a
                // different playlist. Example: a service paused on this playlist with
                // autoPlayTrack 2 plays nothing, yet autoPlayTrack still goes back to -1.
                if (autoPlayTrack >= 0) {
                    boolean newSelection = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && newSelection)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startFromFirstTrack) {
                    boolean newSelection = (!playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && newSelection)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                // Cleared once the service had its chance, whether or not a track started.
                startFromFirstTrack = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. The playlist and then the service are
     * consulted only if the preferences object is null. valueOf throws IllegalArgumentException
     * for a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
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
     * Same scheme for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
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
     * Saves the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it; with a playlist it also saves its player state and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSamePlaylist with this activity's;
     * the controls and the service broadcasts take effect only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE means the device has
     * no phone radio.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Shows the progress layout as the refresh item's action view. onCreateOptionsMenu calls this
     * again while the pending flag is set.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            // The menu item does not exist yet; start the progress once the menu is created.
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and the pending flag, so a later menu creation does not start it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on every call because onStop drops it. When the service is not playing this playlist,
     * every control returns to the idle state with the "no track" title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing useful is
                    // shown, so a now playing text delivered by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Installed on every call, replacing the earlier listener. Only user drags seek,
                // and only while the service still holds this playlist; the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTextBlinking();
            // The list redraws to match the idle state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist to the manager through its static setter, then asks it to
     * save the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.action.SAVE", null, this,
                Audio282540_PlaylistManager.class);
        intent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282540_playlist.json");
        Audio282540_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist isEqualTo the activity's current one, the index
                // search is skipped, but the state copy and the handoff below still happen.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other playlist is left untouched; the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise the item is searched for in the new playlist, first
                    // as an item and then by url, and with no current item the index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's selection as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Set when the refresh progress should start as soon as the refresh menu item exists.
    private boolean progressPending;
    // Set when the options menu offers the refresh action.
    private boolean refreshNeeded;
    /**
     * Refresh action found in onCreateOptionsMenu, or null when the menu is not created yet or has
     * no refresh action; the progress methods check it before use.
     */
    private MenuItem refreshMenuItem;
    // Set when the playlist can be expanded by the playlist manager.
    private boolean playlistExpandable;
    // Set when playback should start from the first track once the playlist is ready.
    private boolean startFromFirstTrack;
    // Set while the activity is being recreated for a configuration change.
    private boolean configChanging;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarAccentTextColor) {
        // A swatch color of -1 leaves the controls background as it is; the accent text color goes
        // to applyToolbarTheme, where -1 means use the theme.
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarAccentTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Track list; several methods call getAdapter on it without a null check, so they rely on
     * onCreate having found it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist, null until the manager delivers one or onCreate builds it from
     * resources.
     */
    private Playlist playlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services are registered through this in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio282540_activity_title);

        // The controls are a ViewStub replaced by the music_controls layout; NO_ID lets the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Clicks on all the buttons go to onClick, which switches on the view id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The result is used without a check, so the layout must contain the recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Looked up once; the share texts use it for the app name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameRes(this);
        }
        boolean isOrWasShowingTrackInfo = false;
        // Restores the track info dialog and status across recreation, using the same keys as
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending and a dialog on screen both count as track info being shown.
            isOrWasShowingTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check for intent extras.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no such extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Create the playlist.
        startFromFirstTrack = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started.
        if (!Audio282540_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment stores whether the playlist is expandable and tests it in one step.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio282540_track_types, R.array.Audio282540_track_files)) {
                // Load the saved playlist; it is reloaded without an age limit while track info is shown.
                refreshNeeded = true;
                // 86400000 ms is 24 hours; the value goes out as the manager's maximum age, and is
                // 0 when track info is or was shown.
                long maxCacheDays = (!isOrWasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylistFile(maxCacheDays);
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio282540/playlist_768670_532887_282540";
                builder = builder.withResources(this,
                        R.array.Audio282540_track_files,
                        R.array.Audio282540_track_titles,
                        R.array.Audio282540_track_descriptions,
                        R.array.Audio282540_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works these flags out from the resources;
            // after recreation they come from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio282540_track_types,
                        R.array.Audio282540_track_files);
            }
            // Shows the spinner if an expansion is still running.
            if (Audio282540_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, containerLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }
        // Tints the controls from the theme until onToolbarSwatchReady supplies colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when non-null, so a restored bundle yields null otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog so that reopening it after recreation returns to
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start, since onStop clears both flags. BIND_AUTO_CREATE creates the
        // service if needed, and the intent reaches it through onBind rather than onStartCommand.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.elvenix.GeorgesWassouf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED");
            filter.addAction("com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvenix.GeorgesWassouf.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvenix.GeorgesWassouf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Covers the loaded, not loaded, saved, expanded and error broadcasts of this activity's
        // playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are synced at once, even before the binding completes; onServiceConnected syncs
        // them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio282540_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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
        // Cached views are dropped; clearing seekBar also ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again. An EXPANDED status starts a new expansion,
        // SAVED reloads the file with the 24-hour limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio282540_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and pendingItem and audioService are cleared before the
        // base class runs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions refer to no row and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String eventParam = getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of the list item at the given position.
     *
     * @param menu     The menu being created.
     * @param position The position within the content.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Entries are added only for a valid index. Each entry's group id names the action and
            // its item id carries the position, which onContextItemSelected reads back.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track info entry is offered only when the item exists.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String eventParam = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist; otherwise they
                // just move the selection in the local playlist and redraw the list without
                // playing anything.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the track position as the item id and the action as the group id
        // (see onCreateItemContextMenu). A position of -1 goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            boolean fileOk;
            switch (item.getGroupId()) {
                // For the three sound entries, the write-settings grant is asked for first when it
                // is missing, and requestSoundPermission then handles storage access; the group id
                // becomes the pending type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share uses the item's text, or the listening_to string with the app name
                    // when that text is empty. No intent is started when the playlist or the item
                    // is missing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // The progress dialog opens with the chosen item pending, and onPrepareDialog
                    // starts the fetch. This case returns true even without a playlist or item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Downloads a downloadable, non-live item and plays it afterwards through a
                    // PendingIntent for AudioService's play action.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIdGenerator. Two PendingIntents with equal intents and
                            // equal request codes would otherwise resolve to the same one, and one
                            // track's autoplay would replace another's.
                            int requestCode = NotificationIdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Intent that plays the track once it has been downloaded.
                            Intent playIntent = new Intent("com.elvenix.GeorgesWassouf.audio.action.PLAY", null, this,
                                    AudioService.class);
                            // TRACK_INDEX is the list position at the time the download starts.
                            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio282540_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TITLE", title);
                            }
                            // A PendingIntent for the manager's load intent travels inside the
                            // play intent, with a request code of its own.
                            Intent loadIntent = Audio282540_PlaylistManager.createLoadIntent(this, "Audio282540_playlist.json");
                            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set starts
                                // AudioCacheService and carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
                                }
                                String event = getEventName();
                                String eventParam = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Queues a download without autoplay, by a direct call when the cache service
                    // is bound or by an intent otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.url);
                            } else {
                                Intent serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop applies only when the service holds this playlist and the position is
                    // playable.
                    fileOk = false;
                    if (audioService != null && playlist != null) {
                        fileOk = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (fileOk) {
                            fileOk = playlist.isPlayable(position);
                        }
                        if (fileOk) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 19:
                    // Deletes the item's cached copy, directly or through a DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                Intent serviceIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 18:
                    // When the service holds this playlist and the track is playable, the service
                    // seeks to 0 and the cached progress is set to 0; otherwise only the cached
                    // progress is reset, and only with the cache service bound. The list redraws
                    // after either change.
                    fileOk = false;
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        fileOk = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (fileOk) {
                            fileOk = playlist.isPlayable(position);
                        }
                        if (fileOk) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause applies under the same conditions as stop.
                    fileOk = false;
                    if (audioService != null && playlist != null) {
                        fileOk = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (fileOk) {
                            fileOk = playlist.isPlayable(position);
                        }
                        if (fileOk) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Both entries play the track at this position.
                case 15:
                    playTrack(position);
                    String event = getEventName();
                    String eventParam = getActivityTitleForAnalytics();
                    return true;
                default:
                    // Groups not listed here go to the base class.
                    return super.onContextItemSelected(item);
            }
            // Every case that breaks out of the switch ends here and reports the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its share icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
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
        // The refresh action is kept only when refreshNeeded; a pending spinner starts now that
        // the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's own overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // These are managed dialogs: onCreateDialog builds each id once until removeDialog, and
        // onPrepareDialog fills it in every time it is shown.
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // The content view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the grant is
        // present now and a request is pending, the storage permission step continues; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types; an empty grantResults array, as after an
        // interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true unless a case clears it; unhandled items go to the base class.
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                savePlaylistPosition();
                expandPlaylist();
                String event = getEventName();
                String eventParam = getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service the text is its title, unless that is empty or "no
                // track", plus the url of a remote item; otherwise the playlist's current item is
                // described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getTrackTitle();
                    if (playingText != null && playingText.length() > 0) {
                        if (!playingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, playingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices are marked unhandled, so the base class also sees the item after
                // the mode is applied.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat choices need a playlist; without one they pass to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can restore it.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // The info dialog is filled only while showingTrackInfo is set.
        if (dialogId == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                // Each section has a heading, a divider line and a text; all three are shown or
                // hidden together, depending on whether the text is non-empty.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after the new description text has been
                            // laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // For the progress dialog, chooses how to fetch details of the pending item.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live stream is queried only when its url differs from lastHtml; otherwise
                    // the info dialog opens at once with the empty result.
                    if (isNewHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        TrackInfoDataCallback listener = new TrackInfoDataCallback(this, audioItem);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfoDialog(audioItem, LoadResult.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoDialogListener listener = new TrackInfoDialogListener(this, audioItem);
                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder. Example: folder "music" and url "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;
                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // item's own info is shown through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowItemInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other non-live items go to ArtworkTask with their url.
                        ArtworkTask task = new ArtworkTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item an error toast is posted instead.
                handler.post(new ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, so the menu marks follow the
        // preferences.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        boolean result = (shuffleMenuItem != null);
        if (result) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem subMenuItem;
                subMenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        result = (repeatMenuItem != null);
        if (result) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem subMenuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                }
                subMenuItem = submenu.findItem(repeatModeResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Views looked up lazily on first use; titleView and seekBar are dropped in onStop, so they
     * are looked up again after a restart.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Receives the AudioService broadcasts about playback state, position, now playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.STATE");
                    intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlayerState constant; Enum.valueOf throws for
                    // null or an unknown name.
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                    switch (newState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            // Preparing already shows the pause button and resets the time to
                            // 0:00.
                            updatePlayPauseButtons(true);
                            stopTextBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTextBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused brings back the play button and starts the blinking time.
                            textBlinker.start();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTextBlinking();
                            // Stopped clears the title unless it already shows "no track".
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After any state change the list redraws its rows.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The time label follows the reported position, which is 0 when the extra
                        // is missing.
                        int position = intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows "no track".
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the info display while stopped unless it already shows "No track".
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.elvenix.GeorgesWassouf.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing message changes nothing.
                    if (message != null) {
                        setTrackTitle(message);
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
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!"com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, keep the stored shuffle and repeat modes on it and hand it to the service;
     * NOT_LOADED starts an expansion; ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: the service counts as following this
                // activity when it has no playlist or holds the same one.
                boolean wasConnectedToService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes win over whatever the loaded playlist carries.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist myPlaylist = Audio282540_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();
                    // A service that followed the old playlist is given the new one here as well.
                    if (wasConnectedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Resume blinking if still paused.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        textBlinker.start();
                    }
                }
            } else if ("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasConnectedToService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist myPlaylist = Audio282540_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasConnectedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.elvenix.GeorgesWassouf.Audio282540.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = data.getStringExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored; valueOf throws for an unknown status name.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private void stopTextBlinking() {
        // Acts only once the time view exists; the view is forced visible because the blinker may
        // stop while it is hidden.
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the files on disk
     * and, when the service is bound, with its playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it on a background thread.
         */
        Audio282540 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Runs only with a playlist and a bound cache service, and returns false otherwise.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkUtils.isOnWifi();
                boolean networkAvailable = NetworkUtils.isOnline();
                boolean serviceBound = (activity.audioService != null);
                boolean playlistSameAsService = false;
                AudioItem serviceAudioItem = null;
                if (serviceBound) {
                    playlistSameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, serviceAudioItem is
                    // AudioItem.empty().
                    serviceAudioItem = playlistSameAsService
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                }
                int trackCount = activity.playlist.size();
                for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                    // Cancellation is checked before each item, so a cancelled sync stops between
                    // items.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null) {
                        String url = item.url;
                        boolean isServiceItem = serviceBound && item.isSameAs(serviceAudioItem);
                        if (activity.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A cached item keeps its flag only when on Wi-Fi with a non-empty
                                // path whose local file exists; otherwise the flag is cleared,
                                // which off Wi-Fi happens even when the file is present.
                                boolean validPath = wifiAvailable
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && (new File(activity.audioCacheService.getLocalPath(cacheItem.path)).exists());
                                if (!validPath) {
                                    activity.audioCacheService.setCacheFlag(url, false);
                                    dataChanged = true;
                                }
                            } else {
                                // A DOWNLOADED item without the flag gets it back when the same
                                // check passes, or drops to NONE when it fails.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validPath = wifiAvailable
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && (new File(activity.audioCacheService.getLocalPath(cacheItem.path)).exists());
                                    if (validPath) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                            if (serviceBound) {
                                CacheItem.CacheState state = cacheItem.state;
                                // With the network up, queued items that are downloadable and not
                                // live are queued again.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    // Put queued downloadable items back in the download queue.
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistSameAsService || !isServiceItem) {
                                        // Only the service's current item can be playing.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                        // Mirror the service's playback state on its current item.
                        if (playlistSameAsService && isServiceItem) {
                            // A playing service maps to STREAMING or PLAYING depending on
                            // isStreaming, a paused one to PAUSED; other states leave the status
                            // as it is.
                            boolean servicePlaying = activity.audioService.isPlaying();
                            if (servicePlaying) {
                                CacheItem.CacheState status = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(url, status);
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any status changed.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Object param) {
            // Runs on the UI thread; the list redraws only when something changed and the task was
            // not cancelled.
            if (!isCancelled()) {
                Boolean result = (Boolean) param;
                if (result && (activity.trackList != null)) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
