/*
 * Runs a music screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, using start-service intents for commands and local broadcasts for status. onCreate
 * builds the playlist or asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver adopts the result. onStart binds the player and registers the receivers,
 * and onStop saves, unbinds and unregisters them. The playlist field is shared with the service
 * and may be swapped for the service's own instance. Shuffle and repeat modes persist in
 * SharedPreferences and are copied onto both playlists.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshAdapter, so list rows report their positions back
 * here.
 */
public class Audio282546 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
  /**
   * Contents of the track info dialog (id 2); showTrackInfo fills them, onPrepareDialog displays
   * them, and onSaveInstanceState/onCreate carry them across recreation so a reopened dialog shows
   * the same text.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * The inflated layout of dialog 2, set in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset, so both skip their work while it is null.
   */
  private View infoView;
  /**
   * Vertical scroll offset of the info dialog's ScrollView; showTrackInfo resets it to 0 for a new
   * track and onPrepareDialog scrolls back to it after layout.
   */
  int infoScrollY;
  /**
   * URL compared by isNewHtml to decide whether a live item needs a fresh metadata lookup; it is
   * saved and restored with instance state under its own key.
   */
  volatile String lastHtml;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; several places
   * compare it with the no_track string to tell a real title from the placeholder.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Playlist shown by the adapter; built in onCreate, replaced by the manager's result in
   * PlaylistManagerReceiver, or replaced by the service's instance in onServiceConnected when both
   * describe the same playlist.
   */
  private Playlist playlist;
  /**
   * True when the track resources need expanding by the playlist manager; it decides whether
   * onStop saves and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Whether the refresh menu item is kept in onCreateOptionsMenu; expandable playlists set it in
   * onCreate.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a request to show the refresh spinner made before the options menu existed;
   * onCreateOptionsMenu applies it once refreshItem is known.
   */
  private boolean startProgressWhenReady;
  /**
   * When true, onServiceConnected and refreshAdapter start track 0 after loading; both reset it to
   * false once handled.
   */
  private boolean refreshPending;
  /**
   * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it
   * and onCreate restores it.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info is being looked up; onPrepareDialog(3) reads it to choose a lookup task and
   * dismisses the progress dialog at once when it is null.
   */
  AudioItem pendingItem;
  private MenuItem refreshItem;
  /**
   * Running metadata lookup; cancelling the progress dialog or destroying the activity cancels it,
   * and showTrackInfo drops the reference when it finishes.
   */
  ProgressTask loadTask;

  /**
   * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and the
   * share fallbacks pass it to AppInfo.getAppName.
   */
  int appNameResId = -1;

  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
   * configuration change in progress.
   */
  private boolean retainingConfig;

  /**
   * Registered in onStart for the ringtone-set and error actions that SetRingtoneService
   * broadcasts after setRingtone starts it.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      final String action = intent.getAction();
      if ("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET".equals(action)) 
      {
      }
      else if ("com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR".equals(action)) 
      {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    }
  }

  /**
   * Handles the playlist manager's broadcasts: LOADED and EXPANDED adopt
   * Audio282546_PlaylistManager.getCurrentPlaylist(), NOT_LOADED falls back to expanding from
   * resources, and an ERROR carrying ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      final String action = intent.getAction();
      if ("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
      {
        // Decided before playlist is overwritten because the test compares against the old
        // playlist: the service is updated only when it is bound and either has no playlist or is
        // holding this same playlist, so a different playlist it is playing is left alone.
        boolean updateService = true;
        if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))
          updateService = false;

        // Modes come from preferences and overwrite those stored in the loaded file, so the user's
        // latest shuffle and repeat choices win over the saved copy.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio282546_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Runs before the adapter refresh so the new playlist already carries the service's
          // current index and player state when the rows are drawn.
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the adopted playlist straight back through the manager so the saved file
          // carries the current modes.
          savePlaylist();

          if (updateService)
          {
            service.setPlaylist(playlist);
            // Service playlist replaced again here after the sync, with startIndex reset to 0 as
            // every other hand-off in this class does.
            service.startIndex = 0;
          }

          refreshPlaybackUi();

          // A paused track of this playlist restarts the blinking time label, since the receiver
          // only blinks on later state changes.
          if (service != null && isPlayingCurrentPlaylist()
              && service.getPlayerState() == AudioService.PlayerState.Paused)
          {
            if (blinkTask != null)
              blinkTask.start();
          }
        }
      }
      else if ("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved copy was found, so the playlist is rebuilt from resources; expandPlaylist asks
        // the manager to save after expanding.
        expandPlaylist();
      }
      else if ("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same adoption as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist already
        // requested a save after expanding, and without refreshing the playback controls.
        boolean updateService = true;
        if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))
          updateService = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio282546_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updateService)
          {
            service.setPlaylist(playlist);
            service.startIndex = 0;
          }
        }

        // Runs even when the manager returned no playlist, so the spinner always stops after an
        // expand finishes.
        stopRefreshSpin();
      }
      else if ("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.ERROR".equals(action))
      {
        final String statusStr = intent.getStringExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // valueOf throws IllegalArgumentException if the status name does not match a
          // PlaylistStatus constant; only expand errors change the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;

            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }

  private AudioServiceReceiver serviceReceiver;
  /**
   * Mirrors the service's broadcasts into the controls; every action is dropped unless the service
   * is playing this activity's playlist, so another screen's playback never changes this UI.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      final String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
        return;

      if ("com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED".equals(action)) 
      {
        final String stateStr = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.STATE");
        intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
        // A missing STATE extra reaches valueOf as null and makes it throw, as does a name that
        // matches no PlayerState.
        final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
        switch (state)
        {
          // A new track is loading: show its title, show the pause button, stop blinking and reset
          // the seek bar and time label to zero.
          case Preparing:
            if (service != null)
              setTrackTitle(service.getTrackTitle());
            updatePlayPauseButtons(true);
            stopBlink();

            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");

            break;

          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;

          // Pause shows the play button and starts the blinking time label that Preparing, Playing
          // and Stopped turn off.
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTask != null)
              blinkTask.start();
            break;

          case Stopped:
            // onStop nulls seekBar, so it is looked up again before resetting it.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);

            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");

            updatePlayPauseButtons(false);

            stopBlink();
            // The title is blanked only when it shows a real track; the no_track placeholder stays
            // as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;

          default:
            break;
        }

        // Every state change redraws the list so the row states follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position uses the same units as the seek bar's maximum, which refreshPlaybackUi
          // sets from service.getDuration(), and TimeFormatter turns it into the label text.
          final int position = intent.getIntExtra("com.elvenix.GeorgesWassouf.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track placeholder; while the player is Stopped and
        // a real title is showing, new text is blanked instead. Example: statusText "Song A",
        // state Stopped, incoming "Song B" sets the title to "".
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else
        {
          if (service != null && service.getPlayerState() == AudioService.PlayerState.Stopped)
          {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.elvenix.GeorgesWassouf.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.elvenix.GeorgesWassouf.broadcast.ERROR".equals(action))
      {
        // The service's error message replaces the track title; a broadcast with no message
        // changes nothing.
        final String errorMsg = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE");
        if (errorMsg != null)
          setTrackTitle(errorMsg);
      }
    }
  }

  /**
   * Starting colour kept until applyTheme finds a toolbar theme or is given a swatch colour.
   */
  private int accentColor = -536870913;

  /**
   * Colour for the shuffle and repeat indicators in their inactive state; applyTheme sets it from
   * the toolbar theme's secondary text colour, or from accentColor.
   */
  private int tintColor = -536870913;

  // Brings the cache states of the playlist items in line with the player and the files on disk
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Activity the task reads and updates; doInBackground dereferences it, so it must be set
     * before execute.
     */
    Audio282546 activity;

    @Override
    protected final Object doInBackground(Object[] params) 
    {
      // Returns false without touching anything when there is no playlist or no bound cache
      // service.
      Playlist currentPlaylist = activity.playlist;
      boolean modified = false;

      if (currentPlaylist != null && activity.cacheService != null)
      {
        // Network state is sampled once per run. Each file-presence result is ANDed with
        // wifiAvailable, so off Wi-Fi a cached item has its flag cleared and a DOWNLOADED item is
        // reset to NONE even when its file exists.
        boolean wifiAvailable = NetworkUtils.isOnWifi();
        boolean networkAvailable = NetworkUtils.isOnline();

        if (activity.service != null)
        {
          // An item counts as playing only when the service holds this playlist and the item
          // matches the service's current item; otherwise item is AudioItem.empty(), which matches
          // nothing real.
          boolean playerIsPlaying = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
          AudioItem item = playerIsPlaying ? activity.service.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // The loop checks isCancelled on each pass so onStop's cancel(true) ends it early.
          for (int i = 0; i < size && !isCancelled(); ++i)
          {
            AudioItem it = activity.playlist.getItem(i);
            if (it == null)
              continue;

            String url = it.url;
            boolean itemIsPlaying = it.isSameAs(item);

            if (activity.cacheService.isAvailable(url))
            {
              CacheItem ci = activity.cacheService.getItem(url);

              // Did the file get deleted?
              if (ci.cached)
              {
                boolean result = wifiAvailable && activity.isCachedFilePresent(ci.path);
                if (!result)
                {
                  activity.cacheService.setCacheFlag(url, false);
                  modified = true;
                }
              }
              else if (ci.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean result = wifiAvailable && activity.isCachedFilePresent(ci.path);
                if (result)
                  activity.cacheService.setCacheFlag(url, true);
                else
                  activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);

                modified = true;
              }

              CacheItem.CacheState state = ci.state;
              // A QUEUED item is handed to the downloader again when any network is up, provided
              // it is downloadable and not a live stream.
              if (networkAvailable && state == CacheItem.CacheState.QUEUED)
              {
                if (it.isDownloadable() && !it.source.isLive())
                  activity.cacheService.queueDownload(it.url);
              }
              else if ((state == CacheItem.CacheState.PLAYING
                       || state == CacheItem.CacheState.STREAMING)
                       && (!playerIsPlaying || !itemIsPlaying)
                      )
              {
                // An item still marked PLAYING or STREAMING that the service is not actually
                // playing is reset to STOPPED.
                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                modified = true;
              }
            }

            if (playerIsPlaying && itemIsPlaying)
            {
              // Make sure the cache status reflects what the service
              // is really doing
              if (activity.service.isPlaying())
              {
                if (activity.service.isStreaming())
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                else
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                modified = true;
              }
              else if (activity.service.isPaused())
              {
                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                modified = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player only the cached-file checks run; play states are left as they
          // are.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i)
          {
            AudioItem it = activity.playlist.getItem(i);
            if (it == null)
              continue;

            String url = it.url;
            if (activity.cacheService.isAvailable(url))
            {
              CacheItem ci = activity.cacheService.getItem(url);                
              if (ci.cached)
              {
                boolean result = wifiAvailable && activity.isCachedFilePresent(ci.path);
                if (!result)
                {
                  activity.cacheService.setCacheFlag(url, false);
                  modified = true;
                }
              }
              else if (ci.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean result = wifiAvailable && activity.isCachedFilePresent(ci.path);
                if (result)
                  activity.cacheService.setCacheFlag(url, true);
                else
                  activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);

                modified = true;
              }
            }
          }
        }
      }

      // Boxed because the raw AsyncTask passes Object; onPostExecute unboxes it.
      return new Boolean(modified);
    }

    @Override
    protected final void onPostExecute(Object result) 
    {
      Boolean mod = (Boolean)result;
      // The list is redrawn only when some status changed and the task was not cancelled.
      if (!isCancelled() && mod.booleanValue() == true && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() 
    {
    }
  }
  /**
   * Background task that reconciles cache states; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * bindRequested is set as soon as bindService is called, before the connection callback sets
   * serviceBound, so onStart and playTrack do not bind twice; onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService service;
  /**
   * Player type read from preferences in onStart.
   */
  private PlayerType audioMode = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null; 
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
   * or refreshAdapter plays it once and resets it to -1.
   */
  private int autoPlayTrack = -1;

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker, passing this activity and the "material" string.
    return parentChecker.isReachable(this, "material");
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
  protected boolean isToolbarEnabled() 
  {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio282546_activity_title);
  }

  private static String getEventName()
  {
    // Lower-cases the type name and appends a suffix, giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int primaryTextColor)
  {
    // -1 means no swatch colour was found; otherwise the colour also becomes the music controls'
    // background.
    if (statusBarColor != -1)
    {
      toolbarColor = statusBarColor;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    // Passing the primary text colour makes applyTheme use it as the accent; a -1 here makes
    // applyTheme fall back to the toolbar theme.
    applyTheme(primaryTextColor);
  }

  /**
   * Static, so every instance of this activity shares one checker.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean forceEnabled = true;

  private int toolbarColor;

  // Context menu handling
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The
   * values match the context menu group ids and are reused as permission request codes, so the
   * permission result arrives under the same number.
   */
  private int pendingRequestCode = -1;
  /**
   * This holds the list position of that request. -1 means none.
   */
  private int pendingTrackIndex = -1;

  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
      return;

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
      return;

    AudioItem item = playlist.getItem(position);
    // Track info is offered only for a real item; a null item still gets the sound and share
    // entries under a generic header.
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    // The ringtone entry needs telephony hardware; hasPhone treats an unknown telephony manager as
    // present.
    if (ringtoneEnabled && hasPhone())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationEnabled)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Entries with id -1 carry no list position, so the base class handles them.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    Intent shareIntent = null;
    switch (item.getGroupId())
    {
      case 1: // ringtone
        if (ringtoneEnabled)
        {
          // Each sound action first needs WRITE_SETTINGS; with it, requestRingtonePermission moves
          // on to the storage permission, and without it the user is first sent to the system
          // settings screen.
          if (canWriteSettings()) 
            requestRingtonePermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
          return true;
        }
        break;

      case 2: // notification sound
        if (notificationEnabled)
        {
          if (canWriteSettings())
            requestRingtonePermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
          return true;
        }
        break;

      case 3: // alarm sound
        if (alarmEnabled)
        {
          if (canWriteSettings())
            requestRingtonePermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
          return true;
        }
        break;

      case 4: // share
        if (shareEnabled)
        {
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
              // Uses the track's title, album, artist, year and remote URL; the length check
              // supplies the app-name text as a fallback.
              String title = buildShareText(selectedItem);
              if (title.length() == 0)
              {
                // Need to come up with *something* that'll do
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (shareIntent != null)
          {
            startActivity(shareIntent);
            return true;
          }
        }
        break;

      case 6: // track info
        if (playlist != null)
        {
          AudioItem ai = playlist.getItem(position);
          if (ai != null)
          {
            ai.source.isLive();
            // Stored before showDialog(3) because onPrepareDialog reads pendingItem to choose
            // which lookup to run.
            pendingItem = ai;
            showDialog(3);
          }
        }

        return true;

      case 11: // download and play
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
          {
            // Distinct request codes keep the two PendingIntents below from replacing each other
            // or earlier ones of the same shape.
            int notificationId = NotificationIdGenerator.next();

            Playlist currentPlaylist = playlist;
            String title = selectedItem.title;

            // This play command is not sent now; it is wrapped in a PendingIntent that the cache
            // service fires once the download is ready.
            Intent playIntent = new Intent("com.elvenix.GeorgesWassouf.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null)
              playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_ID", currentPlaylist.id);

            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_MANAGER_PREFIX", Audio282546_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TITLE", title);

            // Lets the player reload this playlist from its JSON file when started from the
            // download, even if this activity is gone.
            Intent loadIntent = Audio282546_PlaylistManager.createLoadIntent(this, "Audio282546_playlist.json");
            playIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

            // The cache service starts playback through this once the download is ready
            PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
            if (autoPlayIntent != null)
            {
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD intent with the autoplay PendingIntent attached.
              if (cacheService != null)
                cacheService.download(selectedItem.url, false, true, autoPlayIntent);
              else
              {
                Intent cacheIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", selectedItem.url);
                cacheIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(cacheIntent);
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }

        return true;

      case 12: // download only
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
          {
            // Queues without autoplay; when the cache service is not bound, a DOWNLOAD intent with
            // AUTOPLAY false is sent instead.
            if (cacheService != null)
              cacheService.queueDownload(selectedItem.url);
            else
            {
              Intent cacheIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", selectedItem.url);
              cacheIntent.putExtra("com.elvenix.GeorgesWassouf.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }

        return true;

      case 13: // cancel download
        // Cancelling needs the bound cache service; otherwise it falls out of the switch, which
        // still reports the entry as handled.
        if (playlist != null && cacheService != null)
        {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null)
          {
            cacheService.cancelDownload(selectedItem.url);
            return true;
          }
        }
        break;

      case 14:
      case 15: // play track
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case 16: // pause
        // Pause and stop act only when the service holds this playlist and the chosen row is
        // playable; autoplay is turned off before the command is sent.
        if (service != null && playlist != null
            && playlist.isSamePlaylist(service.getPlaylist())
            && playlist.isPlayable(position))
        {
          service.startIndex = 0;
          service.setAutoplay(false);

          Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
          startService(intent);

          return true;
        }
        break;

      case 17: // stop
        if (service != null && playlist != null
            && playlist.isSamePlaylist(service.getPlaylist())
            && playlist.isPlayable(position))
        {
          service.startIndex = 0;
          service.setAutoplay(false);

          Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
          startService(intent);

          return true;
        }
        break;

      case 18: // rewind
        if (service != null && playlist != null)
        {
          // Seeking to 0 happens only for the current playlist, but a bound cache service always
          // has its stored progress for the row's URL reset to 0, and either change redraws the
          // list.
          boolean current = playlist.isSamePlaylist(service.getPlaylist())
                            && playlist.isPlayable(position);

          if (current)
          {
            service.startIndex = 0;
            service.setAutoplay(false);
            service.seekTo(0);
          }

          boolean needsRefresh = current;
          if (cacheService != null)
          {
            cacheService.updateProgress(playlist.getUrl(position), 0);
            needsRefresh = true;
          }

          if (needsRefresh)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return true;
          }
        }
        break;

      case 19: // delete cached file
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null)
          {
            // Deletes through the bound cache service, or sends a DELETE intent when it is not
            // bound.
            if (cacheService != null)
              cacheService.deleteCached(selectedItem.url);
            else
            {
              Intent cacheIntent = new Intent("com.elvenix.GeorgesWassouf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", selectedItem.url);
              startService(cacheIntent);
            }

            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Cases that break out of the switch land here, so such entries count as handled even when
    // nothing ran.
    return true;
  }

  /**
   * Saves the pending action and row, then asks to open the system write-settings screen; the
   * answer returns to onActivityResult under request code 50, and declining or cancelling clears
   * the pendings.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    String confirmMsg = getString(R.string.write_settings_permission_request);
      
    showConfirmDialog(confirmMsg, 
        new DialogInterface.OnClickListener() 
        {
          @Override
          public void onClick(DialogInterface dialog, int which) 
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                {
                  // Send the user to the system screen where the permission is granted
                  Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI points the settings screen at this application's own entry.
                  i.setData(Uri.parse("package:com.elvenix.GeorgesWassouf"));
                  startActivityForResult(i, 50);
                }
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Reset the pendings by hand
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Reset the pendings by hand
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
      );
  }

  /**
   * The same listener serves both buttons, so it must branch on the which argument; back or
   * outside taps go to cancelListener.
   */
  private void showConfirmDialog(String confirmMsg, 
                                 DialogInterface.OnClickListener confirmListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
                   .setMessage(confirmMsg)
                   .setPositiveButton(android.R.string.ok, confirmListener)
                   .setNegativeButton(android.R.string.cancel, confirmListener)
                   .setOnCancelListener(cancelListener)
                   .create()
                   .show();
  }

  private boolean canWriteSettings()
  {
    // Before Android M (API 23) WRITE_SETTINGS is granted at install, so only newer systems ask at
    // run time.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
  }

  /**
   * Stores the pending action, then either asks for storage access (after an explanation dialog
   * when the system advises one) and lets onRequestPermissionsResult finish, or, with access
   * already granted, sets the sound immediately.
   */
  private void requestRingtonePermission(final int requestCode, final int position)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this, 
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) 
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
      {
        String confirmMsg = getString(R.string.file_save_permission_request);
          
        showConfirmDialog(confirmMsg, 
            new DialogInterface.OnClickListener() 
            {
              @Override
              public void onClick(DialogInterface dialog, int which) 
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Passes pendingRequestCode, equal to requestCode at this point, so the result
                    // comes back under 1, 2 or 3.
                    ActivityCompat.requestPermissions(Audio282546.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
          );
      }
      else
      {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              requestCode);
      }
    }
    else
    {
      // Permission has already been granted
      switch (requestCode)
      {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // The sound was set synchronously above, so nothing is left pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    // Request codes 1 to 3 come from requestRingtonePermission; anything else goes to the base
    // class.
    switch (requestCode)
    {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 
             && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // pendingTrackIndex holds the list position saved when the request was made. If the
          // activity was recreated meanwhile it is -1, and setRingtone then reports that no item
          // was found.
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 
             && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 
             && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }      

    // Cleared after every result, granted or not, including codes handed to the base class.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    // 50 is the request code used by requestWriteSettingsPermission.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // Continues the chain at the storage step. Example: on API 23 without WRITE_SETTINGS,
        // choosing notification sound on row 2 stores 2 and 2, opens settings; after the user
        // allows it, this calls requestRingtonePermission(2, 2).
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
        {
          // The user has just let this application change a system setting
          requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Needs mounted external storage, a playlist and a valid row; live streams are refused, and so
   * is a ringtone without telephony. Otherwise SetRingtoneService gets the item, the playlist
   * folder and the RingtoneManager type, and reports back through SetRingtoneReceiver.
   */
  private void setRingtone(int position, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        // isValidIndex guards the -1 left in pendingTrackIndex once it is cleared, turning it into
        // the could-not-get-item toast.
        AudioItem selectedItem = playlist.isValidIndex(position)
                                    ? playlist.getItem(position)
                                    : null;
        if (selectedItem != null)
        {
            if (selectedItem.source.isLive())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent setRingtone = new Intent(this, SetRingtoneService.class);
              // The item travels as an intent extra; onSaveInstanceState also stores items with
              // putParcelable.
              setRingtone.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_ITEM", selectedItem);
              setRingtone.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtone.putExtra("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtone);
            }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else 
    {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 

    // A missing telephony manager is treated as having a phone; only PHONE_TYPE_NONE, as on a
    // Wi-Fi-only tablet, reports no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // UI
  private String getTypeName(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Set only by cacheConnection; every cache call in this class checks it for null first or has an
   * intent fallback.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * Local broadcasts stay inside this process; onStart registers the three receivers on it and
   * onStop unregisters them.
   */
  private LocalBroadcastManager broadcastManager;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  @Override
  public void onSaveInstanceState(Bundle outState) 
  {
    super.onSaveInstanceState(outState);

    // A lookup in progress is saved so onCreate marks it for restoring and the progress dialog can
    // start the lookup again.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);

    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && infoView != null)
    {
      View sv = infoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        // Read live from the dialog's ScrollView so the restored dialog reopens at the same place.
        infoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) 
  {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change; onPause clears it again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    MenuInflater menuInflater = getMenuInflater();
    // Inflate the menu; this adds items to the action bar if it is present.
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) 
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) 
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction)
    {
      // Kept so updateRefreshItem and stopRefreshSpin can swap its action view later; null means
      // there is no refresh item.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        updateRefreshItem();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) 
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) 
      {
        int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on;
        MenuItem modeItem = shuffleMenu.findItem(id);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) 
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) 
      {
        int id;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        MenuItem modeItem = repeatMenu.findItem(id);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    final int itemId = item.getItemId();
    boolean processed = true;

    switch (itemId) 
    {
      // Saves the list scroll position before asking the manager to expand again from resources.
      case R.id.refresh:
        {
          // Get the latest list
          savePlaybackState();

          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.share:
        {
          // With a current track the text is listening_to around its title, plus the URL for a
          // remote item. Example: title "Song", remote URL u gives listening_to("Song") + " " + u.
          // Without a track, buildShareText is used for the playlist's current item, then the
          // app-name fallback.
          String title = service != null && service.hasTrack()
                          ? service.getTrackTitle()
                          : "";

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            title = getString(R.string.listening_to, title);
          else
            title = "";

          if (service != null && service.hasTrack())
          {
            AudioItem selectedItem = service.getCurrentItem();
            if (selectedItem != null)
            {
              if (selectedItem.isRemote())
              {
                if (title.length() > 0)
                  title += " ";
                title += selectedItem.url;
              }
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            title = buildShareText(playlist.getCurrentItem());
          }
  
          if (title.length() == 0)
          {
            // Need to come up with *something* that'll do
            title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
          }
  
          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
          startActivity(sharingIntent);
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.shuffle_mode_off:
        // processed is false, so the selection is also passed to super.onOptionsItemSelected.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
        break;

      case R.id.repeat_mode_off:
        // Without a playlist the repeat choice is not applied here and the item goes to the base
        // class.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        else
          processed = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        else
          processed = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        else
          processed = false;
        break;

      // Sends the service's stop action; with no service bound the item is still reported as
      // handled.
      case R.id.stop:
        if (service != null)
        {
          Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
          startService(intent);
        }
        break;

      default:
        processed = false;
        break;
    }

    // Unhandled items go to the base class, whose answer is returned.
    if (!processed)
    {
      if (super.onOptionsItemSelected(item))
        return true;

      return false;
    }

    return true;
  }

  private String buildShareText(AudioItem selectedItem)
  {
    String title = "";

    if (selectedItem != null)
    {
      String itemTitle = selectedItem.title;
      if (itemTitle == null || itemTitle.length() <= 0)
      {
        if (selectedItem.url != null && selectedItem.url.length() > 0)
        {
          title = selectedItem.url;
        }
      }
      else
      {
        String album = selectedItem.album;
        String artist = selectedItem.artist;
        String year = selectedItem.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        title = itemTitle;
        if (hasAlbum || hasArtist || hasYear)
        {
          title = itemTitle + " (";

          // A separator goes before a part only when an earlier part was written, so no leading
          // comma appears.
          boolean needComma = false;
          if (hasAlbum)
          {
            title += album;
            needComma = true;
          }
          if (hasArtist)
          {
            if (needComma)
              title += ", ";
            title += artist;
            needComma = true;
          }
          if (hasYear)
          {
            if (needComma)
              title += ", ";
            title += year;
          }

          title += ")";
        }

        if (selectedItem.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += selectedItem.url;
        }
      }
    }

    return getString(R.string.listening_to, title);
  }

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheBinding cacheWatcher;
  /**
   * On connect, selectFile runs before mergeAndDelete, so the per-screen cache file is merged into
   * the shared one that was just selected.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() 
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) 
    {
      // The binder must be a ServiceBinder whose reference still holds the service.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio282546_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) 
    {
      cacheBound = false;
      cacheWatcher = null;
    }
  };

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection playerConnection = new ServiceConnection() 
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) 
    {
      // Works only while the bound service's reference still points at it; the UI is refreshed
      // right away so the controls match the player.
      service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      // Update the UI, if necessary
      refreshPlaybackUi();

      if (service != null && isPlayingCurrentPlaylist())
      {
        if (service.getPlayerState() == AudioService.PlayerState.Paused)
        {
          if (blinkTask != null)
            blinkTask.start();
        }
      }

      // An empty service gets this playlist; if it already holds the same playlist, the activity
      // adopts the service's instance so both share one object. A service playing a different
      // playlist is left alone.
      if (playlist != null && service != null)
      {
        Playlist servicePlaylist = service.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          service.setPlaylist(playlist);
          service.startIndex = 0;
          service.setAutoplay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          playlist = servicePlaylist;
          service.startIndex = 0;
          service.setAutoplay(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // A launch-intent track wins over a pending refresh; both are cleared once one of them
        // plays.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) 
    {
      serviceBound = false;
    }
  };

  /**
   * True only when a service is bound and holds the same playlist as this activity.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    if (service == null)
      return false;

    return playlist != null && playlist.isSamePlaylist(service.getPlaylist());
  }

  /**
   * Only user drags act: the service seeks only when it is playing this playlist, while the time
   * label follows the thumb either way.
   */
  private SeekBar.OnSeekBarChangeListener seekBarHandler = new SeekBar.OnSeekBarChangeListener() 
  {
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) 
    {
      // Nothing to do here
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) 
    {
      // Nothing to do here
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {
      if (fromUser && service != null) 
      {
        if (isPlayingCurrentPlaylist())
          service.seekTo(progress);
        setCurrentTime(TimeFormatter.format(progress));
      }
    }
  };

  /**
   * Each tick of the Blinker flips the current-time label between visible and invisible while
   * paused; blinkVisible holds the next state.
   */
  private Blinker blinkTask = new Blinker(new Runnable() 
  {
    @Override
    public void run() 
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Stops the blinking and leaves the label visible; nothing happens before the label has been
   * looked up.
   */
  private void stopBlink()
  {
    if (blinkTask != null && currentTimeView != null)
    {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so posted runnables touch views safely; it posts
   * dialog removals and showTrackInfo's UI work.
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service's position and reschedules itself on the seek bar every 1000 ms while the
   * service plays, stopping once playback stops or seekBar is null. A -1 position shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() 
  {
    @Override
    public void run() 
    {
      if (service == null)
        return;

      if (seekBar != null)
      {
        int progress = service.getPosition();
        if (progress != -1)
        {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
        else
        {
          seekBar.setProgress(progress);
          setCurrentTime("0:00"); 
        }

        if (service.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Looks up the label on first use and caches it; the setters below follow the same lazy pattern.
   */
  private void setCurrentTime(String progressTime)
  {
    if (currentTimeView == null)
        currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(progressTime);
  }

  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null)
        totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }

  /**
   * statusText is updated even when the view is missing, so onSaveInstanceState and the title
   * checks still see the latest text.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null)
        titleView = (TextView)findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(title);
  }

  /**
   * Marks the row current, gives the service this playlist and sends play with the index; nothing
   * is sent without a bound service or a row item from the adapter.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem playItem = adapter != null 
        ? (AudioItem)adapter.getItem(trackIndex)
        : null;
    if (playItem != null)
    {
      if (service != null)
      {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoplay(false);

        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
        intent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing titleView makes refreshPlaybackUi take the new title from the service instead
        // of keeping the old one.
        titleView = null;
        // An unbound service is bound with the same intent; a bound one gets an immediate UI
        // refresh.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
          refreshPlaybackUi();
      }
    }
  }

  /**
   * Resets every control to zero and no_track unless the service is playing this playlist;
   * otherwise it loads duration, position and title from the service and starts polling when
   * playing.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) 
    {
      if (service == null || !isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
 
        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        seekBar.setEnabled(true);
        if (service.hasTrack())
        {
          // The seek bar's maximum is the track duration, so service positions map straight onto
          // progress.
          seekBar.setMax(service.getDuration());

          // The service's title is used only when no real title is showing, so error or status
          // text already set stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(service.getTrackTitle());

          int progress = service.getPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00"); 
          }

          int totalTime = service.getDuration();
          setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00"); 

          if (service.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(seekBarHandler);

        updatePlayPauseButtons(service.isPlaying());
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button shows only while playing this playlist. Example: another screen's playlist
    // playing with playing true still shows play, since playlistEnabled is false.
    boolean playlistEnabled = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(playlistEnabled ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(playlistEnabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    // Inflates the controls, wires buttons and the list, restores saved state, then builds the
    // playlist or asks the manager to load or expand it.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio282546_activity_title);

    // Set up the music controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID makes the inflated controls keep their own layout id, which onToolbarSwatchReady
      // later finds.
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setOnClickListener(this);

    ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip relayout when adapter contents change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1)
      appNameResId = AppInfo.getAppNameRes(this);

    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // restoringTrackInfo is true when the info dialog was open or a lookup was running, which
      // changes how the playlist is loaded below.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;

      // Restore any pending "Get Info" state
      lastHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        restoringTrackInfo = true;

      // Restore the track info dialog
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
  
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      restoringTrackInfo = false;

    Intent i = getIntent();
    if (i != null)
    {
      // -1 means no track was requested for autoplay.
      autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // While the manager is already loading or expanding, no second request is made; its broadcast
    // fills the list later.
    if (!Audio282546_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Determine if we care about doing a load/expand
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio282546_track_types,
              R.array.Audio282546_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old; when an info
        // dialog is being restored, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable playlists are built directly from the resource arrays, with the stored
        // modes and this class name as id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio282546/playlist_768670_532887_282546";
        expander = expander.withResources(this,
                     R.array.Audio282546_track_files,
                     R.array.Audio282546_track_titles,
                     R.array.Audio282546_track_descriptions,
                     R.array.Audio282546_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();

        refreshAdapter();
      }
    }
    else
    {
      // Without saved state the flags are recomputed; otherwise the restored values stand.
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                     R.array.Audio282546_track_types,
                                     R.array.Audio282546_track_files);
      }

      // An expand in progress shows the spinner, or queues it until the menu exists.
      if (Audio282546_PlaylistManager.isExpanding(this))
        updateRefreshItem();
    }

    // Volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 makes applyTheme take its colours from the toolbar theme.
    applyTheme(-1);
  }

  private int rotation = -1;

  /**
   * Chooses the accent colour (swatch or toolbar theme) and the tint (toolbar secondary text
   * colour, else the accent), then applies them: accent to buttons and text, tint to the shuffle
   * and repeat indicators.
   */
  private void applyTheme(int secondarySwatchColor)
  {
    if (secondarySwatchColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        accentColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
      accentColor = secondarySwatchColor;

    // Default the tint to be the same as our accent color; if we have a
    // toolbar theme, get the color from there.
    tintColor = accentColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      tintColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);      
    if (playButton != null)
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);      
    if (pauseButton != null)
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if (titleTextView != null)
      titleTextView.setTextColor(accentColor);

    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if (currentTimeTextView != null)
      currentTimeTextView.setTextColor(accentColor);

    ImageView prevView = (ImageView)findViewById(R.id.prev);      
    if (prevView != null)
    {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView)findViewById(R.id.next);      
    if (nextView != null)
    {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);      
    if (shuffleView != null)
      shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);      
    if (repeatView != null)
      repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
    if (totalTimeTextView != null)
      totalTimeTextView.setTextColor(accentColor);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dlg = null;

    switch (id)
    {
      case 2: // track info
        {
          View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          infoView = view;

          dlg = new AlertDialog.Builder(this)
                                    .setCancelable(true)
                                    .setView(view)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                                    {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) 
                                      {
                                        // Both closing paths clear the flag, so a recreated
                                        // activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                      }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                      @Override
                                      public void onCancel(DialogInterface dialog) 
                                      {
                                        showingTrackInfo = false;
                                      }
                                    })
                                    .create();
        }
        break;

      case 3: // getting track info
        {
          dlg = new ProgressDialog(this);
          ((ProgressDialog)dlg).setMessage(getString(R.string.getting_track_info));
          ((ProgressDialog)dlg).setIndeterminate(true);
          dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Cancelling stops a running lookup, forgets the item and removes the dialog so the
              // next showDialog(3) builds it afresh.
              if (loadTask != null)
              {
                loadTask.cancel(true);
                loadTask = null;
                pendingItem = null;
                Audio282546.this.removeDialog(3);
              }
            }
          });
        }
        break;

      default:
        dlg = super.onCreateDialog(id);
        break;
    }

    return dlg;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) 
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2: // track info
        // Nothing is filled unless the dialog is meant to show and its view exists.
        if (!showingTrackInfo || infoView == null)
          return;

        TextView title = (TextView)infoView.findViewById(R.id.title_text);
        if (title != null)
          title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        View artistHeading = infoView.findViewById(R.id.artist_heading);
        View artistLine = infoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
        // Each optional field hides its heading, divider and text together when empty, so no empty
        // sections show.
        if (infoArtist != null && infoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(infoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } 
        else 
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = infoView.findViewById(R.id.album_heading);
        View albumLine = infoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(infoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } 
        else 
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = infoView.findViewById(R.id.year_heading);
        View yearLine = infoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) 
          {
            yearText.setText(infoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } 
        else 
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null) 
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) 
          {
            shoutcastText.setText(infoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } 
        else 
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) 
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = infoView.findViewById(R.id.description_heading);
        View descriptionLine = infoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) 
          {
            descriptionText.setText(infoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll runs after the new text has been laid out; scrolling earlier
              // would clamp to the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        } 
        else 
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) 
            descriptionText.setVisibility(View.GONE);
        }
        break;

      case 3: // getting track info
        // Chooses the lookup by item: live streams get an online metadata lookup, bundled assets a
        // file read, and other files an artwork lookup.
        final AudioItem item = pendingItem;
        if (item == null)
        {
          // Removal is posted to run after onPrepareDialog returns, not while the dialog is being
          // prepared.
          if (handler != null)
            handler.post(new Runnable() 
            {
              @Override
              public void run()
              {
                removeDialog(3);
              }
            });
          return;
        }

        if (item.source.isLive())
        {
          // Handle online lookup
          if (isNewHtml(item.url))
          {
            pendingItem = item;

            MetadataTask metadataTask = new MetadataTask(new AudioItemCallback(this, item));
            loadTask = metadataTask;
            metadataTask.execute(new String[]{item.url});
          }
          else
          {
            showTrackInfo(item, LoadResult.empty());
          }
        }
        else
        {
          pendingItem = item;

          TrackInfoCallback callback = new TrackInfoCallback(this, item);

          if (item.isAsset())
          {
            // Handle bundled file lookup
            FileMetadataTask fileTask = new FileMetadataTask(callback);
            loadTask = fileTask;

            try 
            {
              String url = item.url;
              String folder = playlist != null ? playlist.folder : null;
              // Joins the playlist folder and file name. Example: folder "music", url "a.mp3"
              // gives "music/a.mp3"; a null or empty folder uses the URL alone.
              String path = folder != null && !"".equals(folder)
                            ? folder + "/" + url
                            : url;

              // openFd throws IOException for a missing asset or one stored compressed; the catch
              // below then closes the progress dialog.
              fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException e)
            {
              e.printStackTrace();

              loadTask = null;
              pendingItem = null;

              if (handler != null)
                handler.post(new Runnable() 
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                  }
                });
            }
          }
          else
          {
            ArtworkTask artworkTask = new ArtworkTask(callback);
            loadTask = artworkTask;
            artworkTask.execute(new String[]{item.url});
          }
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected void onDestroy() 
  {
    // A lookup still running is cancelled so its callback does not run against a destroyed
    // activity.
    if (loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }

    pendingItem = null;
    service = null;

    super.onDestroy();
  }

  /**
   * Callback for all three lookup tasks; the work is posted to the handler so it runs on the main
   * thread, replaces the progress dialog with the info dialog and clears the lookup state first.
   */
  void showTrackInfo(final AudioItem item, final LoadResult loadResult)
  {
    loadTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable() 
      {
        @Override
        public void run()
        {
          removeDialog(3);

          // A null result or the shared empty instance (compared by identity) means no stream
          // data, so only the item title shows.
          if (loadResult == null || loadResult == LoadResult.empty())
          {
            infoTitle = item.title;
            infoShoutcast = "";
          }
          else
          {
            // This is a streaming audio provider
            // Build up the title line and the information lines from the
            // result returned.
            String result = loadResult.getStreamName();
            String eol = System.getProperty("line.separator");

            // The stream name goes below the title after a blank line; an empty name leaves the
            // title alone.
            infoTitle = result.length() > 0
                        ? item.title + eol + eol + result
                        : item.title;

            String status = getString(loadResult.online != 0 
                   ? R.string.metadata_status_online
                   : R.string.metadata_status_offline);
            // The stream-status block lists online state, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            infoShoutcast = status + eol
                  + getString(R.string.metadata_current_listeners,
                              loadResult.currentListeners,
                              loadResult.uniqueListeners) + eol
                  + getString(R.string.metadata_peak_listeners,
                              loadResult.peakListeners) + eol
                  + getString(R.string.metadata_max_listeners,
                              loadResult.maxListeners) + eol
                  + getString(R.string.metadata_bitrate,
                              loadResult.bitrate);
          }

          // These fields are reset for every new dialog, so nothing from the previous track
          // carries over.
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = item.description;
          infoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.url);
        }
      });
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onStart() 
  {
    super.onStart();

    audioMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;

      // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
      // playerConnection completes the setup.
      Intent intent = new Intent("com.elvenix.GeorgesWassouf.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (serviceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.elvenix.GeorgesWassouf.broadcast.STATE_CHANGED");
      filter.addAction("com.elvenix.GeorgesWassouf.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.elvenix.GeorgesWassouf.broadcast.POSITION_CHANGED");
      filter.addAction("com.elvenix.GeorgesWassouf.broadcast.TRACK_CHANGED");
      filter.addAction("com.elvenix.GeorgesWassouf.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      serviceReceiver = new AudioServiceReceiver();
      // Each receiver is registered only when its field is null, and onStop nulls the fields after
      // unregistering, so each start registers once.
      if (serviceReceiver != null)
        broadcastManager.registerReceiver(serviceReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.elvenix.GeorgesWassouf.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.elvenix.GeorgesWassouf.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio282546_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onStop() 
  {
    super.onStop();

    // The save is skipped while the manager reports a save or expand in progress.
    if (playlistExpandable && !Audio282546_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || bindRequested) 
    {
      // Unbinds when a bind was only requested too, since the connection is registered from the
      // bindService call.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (serviceReceiver != null)
    {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared so the next lookups find the views again after restart.
    titleView = null;
    seekBar = null;

    stopRefreshSpin();
  }

  @Override
  protected void onPause() 
  {
    super.onPause();
    // Saves the list position and player state on every pause, before the activity can be stopped
    // or killed.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onResume() 
  {
    super.onResume();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  private void stopRefreshSpin()
  {
    // Clears the spinner and any spinner request still pending for when the menu appears.
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, (View) null);
    startProgressWhenReady = false;
  }

  private void updateRefreshItem()
  {
    // Shows the spinner now, or records the request when the menu item does not exist yet.
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  @Override
  public void onClick(View v) 
  {
    if (v == null)
      return;

    Intent intent = null;

    switch (v.getId())
    {
      case R.id.play:
        if (service != null)
        {
          // Plays the playlist's current index, or 0 without a playlist.
          service.setPlaylist(playlist);
          service.startIndex = 0;

          intent = new Intent(service.getPlayAction(), null, this, service.getClass());
          intent.putExtra("com.elvenix.GeorgesWassouf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.elvenix.GeorgesWassouf.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (service != null)
        {
          intent = new Intent(service.getPauseAction(), null, this, service.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (service != null)
        {
          intent = new Intent(service.getStopAction(), null, this, service.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // Prev and next go to the service when it plays this playlist; otherwise only the
        // playlist's current index moves and the list is redrawn.
        if (isPlayingCurrentPlaylist())
        {
          intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        break;

      case R.id.next:
        if (isPlayingCurrentPlaylist())
        {
          intent = new Intent(service.getNextAction(), null, this, service.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        break;

      case R.id.indicator_shuffle:
        // Flips between sequential and shuffle and shows a toast naming the new mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;

      case R.id.indicator_repeat:
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
        switch (getRepeatMode())
        {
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
        break;

      default:
        break;
    }
  }

  private void showToast(String message)
  {
    // Empty or null messages show nothing.
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
      if (toast != null) 
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    // Private preferences file shared by the mode getters and setters.
    return getSharedPreferences("com.elvenix.GeorgesWassouf.AudioActivity", Context.MODE_PRIVATE);
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // When both fields point at the same instance it was already shuffled above; shuffling
        // again would reorder it twice.
        boolean shuffle = playlist == null || !servicePlaylist.isSameInstance(playlist);
        if (shuffle)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) 
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) 
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode reads the new value right after.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) 
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (service != null)
        mode = service.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (service != null)
      service.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) 
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) 
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) 
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (service != null)
        mode = service.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) 
    {
      int color;

      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;

        case SHUFFLE:
          color = accentColor;
          break;

        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) 
    {
      int color;

      switch (repeatMode)
      {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;

        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
  
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;

        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void loadPlaylist(long ageToTolerate)
  {
    Intent loadIntent = new Intent("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.action.LOAD", null, this, Audio282546_PlaylistManager.class);
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282546_playlist.json");
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.MAX_AGE_MILLISECS", ageToTolerate);
    startService(loadIntent);
  }

  private void refreshAdapter()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282546));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Reads the activity-private preferences written by savePlaybackState; the default 0 scrolls
    // to the top.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && service != null)
    {
      // Autoplay starts only when the player is stopped, or paused on a different playlist.
      // Example: paused on this same playlist plays nothing, but autoPlayTrack is still cleared.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
        if (service.isStopped()
            || service.isPaused() && 
                  !samePlaylist)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (!refreshPending)
        return;
      else
      {
        boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
        if (service.isStopped()
            || service.isPaused() && 
                  !samePlaylist)
          playTrack(0);
      }

      refreshPending = false;
    }
  }

  // Hands the freshly loaded playlist to the service, carrying over the current track and player state
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (service != null && newPlaylist != null)
    {
      Playlist currentPlaylist = service.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.checkState();
        // When the service's playlist equals this activity's, index matching is skipped; otherwise
        // a new playlist that is not the same playlist aborts the sync and leaves the service
        // unchanged.
        if (!currentPlaylist.isEqualTo(playlist))
        {
          if (!currentPlaylist.isSamePlaylist(newPlaylist))
            return;

          int index = currentPlaylist.getCurrentIndex();
          // The stored index is trusted only when it still names the service's current item;
          // otherwise the item is searched for, and -1 leaves the new index unchanged.
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), service.getCurrentItem()))
          {
            AudioItem currentItem = service.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.url);
            }
            else
              index = -1;
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        // The player state goes onto the new playlist, so savePlaybackState records the right
        // state later.
        newPlaylist.playerState = service.getPlayerState();
      }

      service.setPlaylist(newPlaylist);
      service.startIndex = 0;
    }
  }

  private void expandPlaylist()
  {
    Intent loadIntent = new Intent("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282546_PlaylistManager.class);

    // Set up our pre-configured Playlist so that the service can call us back
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Audio282546/playlist_768670_532887_282546";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();

    expander.id = getClass().getName();
    Audio282546_PlaylistManager.setCurrentPlaylist(expander.build());
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282546_track_files);
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282546_track_titles);
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282546_track_descriptions);
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282546_track_types);
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282546_playlist.json");
    loadIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadIntent);

    updateRefreshItem();
  }

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.elvenix.GeorgesWassouf.Audio282546.PlaylistManager.action.SAVE", null, this, Audio282546_PlaylistManager.class);
    saveIntent.putExtra("com.elvenix.GeorgesWassouf.PlaylistManager.extra.FILENAME", "Audio282546_playlist.json");
    // The manager saves the playlist held in its static slot, so it must be set before the service
    // starts.
    Audio282546_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // When no item is fully visible, 0 is stored instead.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      { 
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private boolean isCachedFilePresent(String path)
  {
    return cacheService != null && path != null && path.length() > 0
           && new File(cacheService.getLocalPath(path)).exists();
  }

  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(lastHtml);
  }
}
