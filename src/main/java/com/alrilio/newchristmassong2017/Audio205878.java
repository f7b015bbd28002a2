package com.alrilio.newchristmassong2017;

import android.Manifest;
import android.app.Dialog;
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

//
// Audio activity
//
@SuppressWarnings("ALL")
public class Audio205878 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackMenuListener
{
    /**
     * Ids for the two managed dialogs. onCreateDialog builds each one and onPrepareDialog fills
     * it; showing DIALOG_GETTING_ID starts the metadata task, and the task's listener later
     * removes it and shows DIALOG_TRACKINFO_ID.
     */
    private static final int DIALOG_TRACKINFO_ID = 2;
    private static final int DIALOG_GETTING_ID = 3;

    // Context menu groups. The ringtone, notification and alarm groups are also
    // used as permission request codes.
    private static final int CONTEXT_MENU_RINGTONE_ITEM = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ITEM = 2;
    private static final int CONTEXT_MENU_ALARM_ITEM = 3;
    /**
     * In the context menu the group id selects the action and the item id carries the track index,
     * which is how onContextItemSelected recovers both from one MenuItem. Groups 11 to 19 are
     * handled there alongside the groups that onCreateTrackContextMenu adds.
     */
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ITEM = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK_ITEM = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_SINGLE_TRACK_ITEM = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK_ITEM = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_TRACK_ITEM = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_SINGLE_TRACK_ITEM = 19;

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    static private boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares the one helper; only isParentReachable
     * consults it.
     */
    static private NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * startProgressWhenReady remembers a spinner request made before the menu existed so that
     * onCreateOptionsMenu can replay it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Null whenever the refresh item was removed from the menu or the menu has not been built yet;
     * showRefreshAction and hideRefreshAction check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheStore;

    /**
     * The activity's playlist. It is replaced when the manager reports a loaded or expanded
     * playlist, and by onServiceConnected, which adopts the service's instance when both describe
     * the same playlist so that both sides share one object.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0 and clears
     * the flag; onCreate always resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the track resources need expanding through the playlist manager; saved across
     * recreation and checked again in onRestart and onStop.
     */
    private boolean playlistExpandable;

    // Layout views
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll row in refreshPlaylistAdapter and to read the first
     * fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the accent colour has not been looked up; onCreate fills it from the theme. Its
     * colour name is the fallback share text.
     */
    int accentColor = -1;
    private int toolbarSwatchColor;

    /**
     * Inflated once by onCreateDialog and reused each time onPrepareDialog fills the info dialog.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched. Listener callbacks compare it by reference with the
     * item they were created for, so clearing or replacing it makes a late result from an older
     * task be ignored.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled with interruption in onDestroy and when the progress
     * dialog is cancelled.
     */
    MetadataTask pendingTask;
    /**
     * The text shown in the info dialog. These fields are written before showDialog and saved in
     * onSaveInstanceState, so a recreated activity can fill the dialog again without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved only while the dialog is showing and applied with a
     * posted scrollTo once the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Only compared by isNotLastBadStream and saved under the key LastBad7Html; volatile, so any
     * read sees the latest write from any thread.
     */
    volatile String lastBadStreamUri;
    /**
     * Set true just before the info dialog is shown and false on its OK button or cancel; a
     * restored true value makes onCreate treat track info as being restored.
     */
    boolean showingTrackInfo;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it and broadcasts can compare it with the no_track string.
     */
    private String statusText;
  /**
   * -1 means no request is waiting. These two carry the context-menu group and track index across
   * the permission dialog, the system permission prompt and the write-settings screen, and every
   * outcome resets both to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so each new message updates and reshows the same toast
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * Starting colours only; applyToolbarColors overwrites both from the toolbar theme or a
     * supplied colour before the indicators are tinted.
     */
    private int normalIconColor = 0xDFFFFFFF;  // default menu icon enabled color
    private int dimIconColor = 0xDFFFFFFF;     // default menu icon disabled color

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still hold the last service instance.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, so onStart does not bind twice
     * while waiting for the connection; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, which keeps
     * each start paired with one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection; every user checks for null and falls back to a started-service
     * intent or skips the step.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * All true here; each gates both adding its context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created with the activity, so it is tied to the main thread's looper and every runnable
     * posted to it runs on the UI thread, which the metadata callbacks rely on.
     */
    private final Handler handler = new Handler();

    // Broadcast Receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Five actions are told apart by string comparison on the intent action; TRACK_CHANGED is
         * accepted by the filter but takes no action here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts for other playlists.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.alrilio.newchristmassong2017.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.alrilio.newchristmassong2017.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException if the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                // A new track is starting: show its title and the pause button, stop any pause
                // blinking with the time left visible, and reset the position to 0:00.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                }
                break;
                case Stopped: {
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked on stop unless it already shows the no_track text, so
                    // that message stays on screen.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                }
                break;
                case Playing: {
                    // bindSeekBar re-reads the duration and position and starts the one-second
                    // poll, because the service may not have been prepared when the bar was last
                    // bound.
                    bindSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case Paused: {
                    updatePlayPauseButtons(false);
                    // The blink timer toggles the elapsed-time view on each tick, giving a
                    // flashing time while paused.
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
                break;
                default:
                    break;
                }
                // Update status of all visible list items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.alrilio.newchristmassong2017.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not bound; the same value
                // drives both bar and label, e.g. 75000 would be formatted by TimeFormat for the
                // label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alrilio.newchristmassong2017.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.alrilio.newchristmassong2017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.alrilio.newchristmassong2017.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped and the title is not
                // no_track, in which case it becomes an empty title; missing or empty text shows
                // the no_track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("com.alrilio.newchristmassong2017.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.alrilio.newchristmassong2017.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String message = intent.getStringExtra("com.alrilio.newchristmassong2017.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts; onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String getEventName() {
        // Returns "audio_event": the literal "Audio" lower-cased with "_event" appended.
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Entry point for ringtone, notification and alarm requests after write-settings access is
     * known. type is a context-menu group (1, 2 or 3), which doubles as the storage permission
     * request code, so onRequestPermissionsResult can tell the three requests apart.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // Recorded first because the dialog listeners and onRequestPermissionsResult run later and
        // read these fields instead of the parameters.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        int rc = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (rc !=  PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system reports that the user previously
            // refused; the system prompt is then requested only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            // Requests with the stored group as request code, so the answer lands
                            // in the matching case of onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(
                                    Audio205878.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                        }
                        break;

                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            // Cancel, or any other button, abandons the request.
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    onClickListener, onCancelListener);

            } else {
                // No rationale needed, so the system prompt is requested directly with type as the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // Permission already held: act now. A type other than the three sound groups does
            // nothing.
            switch (type) {
            case CONTEXT_MENU_RINGTONE_ITEM: {
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case CONTEXT_MENU_NOTIFICATION_ITEM: {
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case CONTEXT_MENU_ALARM_ITEM: {
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default: {
            } break;
            }

            // The request finished synchronously here, so nothing is left waiting.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, a non-live
     * item, and telephony when a ringtone is wanted. Each failure shows its own toast; only when
     * all pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSoundFromTrack(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Ringtones can't be set on devices without telephony.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.alrilio.newchristmassong2017.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.alrilio.newchristmassong2017.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager types to display strings used in the toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            typeName = getString(R.string.ringtone);
        }
        break;
        case RingtoneManager.TYPE_NOTIFICATION: {
            typeName = getString(R.string.notification_sound);
        }
        break;
        case RingtoneManager.TYPE_ALARM: {
            typeName = getString(R.string.alarm_sound);
        }
        break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }


    private boolean hasTelephony() {
        // A missing telephony manager is treated as having telephony; only a reported
        // PHONE_TYPE_NONE yields false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    // BroadcastReceiver for ringtone.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both SetRingtoneService results are accepted by the filter but take no action here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.alrilio.newchristmassong2017.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and released in onStop like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;


    //
    // Playlist expansion
    //

    private void loadPlaylist(long expiredMilliseconds) {
        // Asks the playlist manager to read the saved JSON playlist, giving it the age limit; it
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
        // handles.
        Intent intent = new Intent("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.LOAD", null,
                this, Audio205878_PlaylistManager.class);
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME",
                "Audio205878_playlist.json");
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiredMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // Builds the playlist from the four track resource arrays in the manager service. The
        // application context is used for the intent so it does not hold this activity.
        Intent intent = new Intent(
                "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio205878_PlaylistManager.class);

        // The builder gives an empty playlist with the storage key, automatic expansion and the
        // stored shuffle and repeat modes; the manager fills it from the resource ids below.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio205878/playlist_681878_495624_205878";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();
        // The intent carries only resource ids, so the playlist object itself is handed over
        // through the manager's static current-playlist slot; the receiver later reads the result
        // from the same slot.
        Audio205878_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio205878_track_files);
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio205878_track_titles);
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio205878_track_descriptions);
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio205878_track_types);
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME",
                "Audio205878_playlist.json");
        // Asks the manager to save once expansion is done, which is why the PLAYLIST_EXPANDED
        // branch does not call savePlaylist.
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshAction.
        showRefreshAction();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each branch reads the manager's static current playlist; LOADED and EXPANDED adopt
            // it, NOT_LOADED starts an expansion, and ERROR hides the spinner only for an
            // expansion error.
            String action = intent.getAction();

            if ("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Despite its name, isPlaying here means the service has no playlist or holds one
                // that isSameAs this screen's old playlist, checked before playlist is replaced;
                // it does not mean audio is playing.
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                // Read before the replacement so the user's stored modes overwrite whatever the
                // saved file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio205878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle modes to user's settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new playlist to the service, carrying over the service's current
                    // track and playback state when it is the same playlist.
                    syncWithService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist back so the stored copy has the user's current
                    // modes.
                    savePlaylist();

                    if (isPlaying) {
                        // Set audioService to new playlist contents.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Rebinding after the swap makes the seek bar follow the new instance, and a
                    // paused service restarts the blinking time.
                    bindSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Create a playlist using the data from the resource file.
                expandPlaylist();

            } else if ("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio205878_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Set repeat and shuffle modes to user's settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager's slot held no playlist.
                hideRefreshAction();

            } else if ("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.alrilio.newchristmassong2017.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // PlaylistStatus.valueOf throws for an unknown name; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                    }
                    break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is expected to be a ServiceBinder whose service field yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Bind the seek bar, if needed.
            bindSeekBar();

            // A service that is already paused makes the elapsed time blink immediately.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();

                // An empty service gets this playlist without autoplay. When the service holds the
                // same playlist, this activity adopts the service's instance and points the
                // adapter at it, so track positions and states stay shared; a different playlist
                // is left alone.
                if (other == null || other.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else {
                    if (playlist.isSameAs(other)) {
                        playlist = other;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(other);
                        }
                    }
                }

                // A refresh that asked for playback before the service existed starts track 0 now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Make sure indicators are up to date.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept so the last known instance stays available until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // On connect the cache service is asked for this activity's cache file; on disconnect
            // the cache store reference is dropped.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio205878_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    private SeekBar seekBar;

    /**
     * Phase of the pause blink; each tick shows the view when true, hides it when false, then
     * flips.
     */
    private boolean blinkVisible = false;

    /**
     * The timer runs this on each tick; the Paused state starts it and Preparing, Stopped and
     * Playing stop it and leave the time visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing. Each run updates bar and label, then reposts
     * itself only while the service reports playing, so the loop ends on the first tick after a
     * pause or stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // After onStop clears seekBar the next tick returns here, which also ends the loop.
            if (seekBar == null) {
                return;
            }

            // Show elapsed time
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));

            } else {
                // -1 means no position; ProgressBar clamps it to its minimum and the label reads
                // 0:00.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);  // repost (poll every second)
            }
        }
    };

    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Both time setters look the view up lazily and cache it, doing nothing while the layout has
     * no such view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;


    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so the title survives even when the view is
        // not inflated yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePlaybackState (0 if none), and finally handles a pending
     * refresh.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio205878);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the position remembered for this Activity.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If refresh was requested and service is stopped, or paused on another playlist, start playing.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

                // Start track 0 when the service is stopped, or paused on a different playlist; a
                // service paused on this playlist or playing anything is left as is.
                // refreshPending is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is on and the service plays this activity's
        // playlist; if another playlist is playing, this screen still shows the play button.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // All track-info fields are saved even when no dialog is open, so a pending fetch or open
        // dialog can be rebuilt in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no TrackInfoScrollY entry is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
               trackInfoScrollY = trackInfoScroller.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    // Return activity type for use by analytics.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Return activity title for use by analytics.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio205878_activity_title);
    }

    // Return a list of the names of the possible parent classes.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the Activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: toolbar title, inflate the player controls, wire the buttons, set up the
        // list, restore saved state, then obtain the playlist either from the manager or straight
        // from resources.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio205878_activity_title);

        // Inflate music controls layout into view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The music_controls layout is placed into the stub; if inflation returns null the
            // stub is hidden so no empty space remains.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize layout manager and recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get default.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // Restore the current item.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a metadata fetch was pending or the info dialog was open at save time.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back in the title view straight away instead of waiting
            // for a broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // Load the playlist.
        if (!Audio205878_PlaylistManager.isLoadingOrExpanding(this)) {
             // Expandable playlists go through the manager service. The one-day limit applies on a
             // fresh start; when track info is showing or being restored, 0 is passed as the age
             // limit instead.
             playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio205878_track_types,
                        R.array.Audio205878_track_files);

            if (playlistExpandable) {
                    long expiredMilliseconds = (!showingTrackInfo && !restoringTrackInfo)
                            ? PLAYLIST_MAX_AGE_MILLISECS
                            : 0L;
                    needRefreshAction = true;  // Assume we will need to refresh

                    loadPlaylist(expiredMilliseconds);

            } else {
               // Non-expandable playlists are built synchronously from the four resource arrays,
               // so the list fills without any broadcast round trip.
               Playlist.Builder builder = new Playlist.Builder(this);
               builder.storageKey = "Audio205878/playlist_681878_495624_205878";
               builder = builder.fromResources(this,
                        R.array.Audio205878_track_files,
                        R.array.Audio205878_track_titles,
                        R.array.Audio205878_track_descriptions,
                        R.array.Audio205878_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.tag = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {  // loading or expanding
            // A load or expansion is already under way, so no new request is sent; on a fresh
            // start the flags are computed, otherwise they come from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio205878_track_types,
                        R.array.Audio205878_track_files);
                needRefreshAction = playlistExpandable;  // Assume we will need to refresh
            }

            // Shows the spinner again if the manager is still expanding.
            if (Audio205878_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the device's screen orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the toolbar colors.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        // Binds to the service, registers three receivers if not already registered, and binds the
        // seek bar to whatever state the service is in.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once; the connection callback sets serviceBound and audioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.alrilio.newchristmassong2017.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.alrilio.newchristmassong2017.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrilio.newchristmassong2017.broadcast.STATE_CHANGED");
            filter.addAction("com.alrilio.newchristmassong2017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alrilio.newchristmassong2017.broadcast.POSITION_CHANGED");
            filter.addAction("com.alrilio.newchristmassong2017.broadcast.TRACK_CHANGED");
            filter.addAction("com.alrilio.newchristmassong2017.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alrilio.newchristmassong2017.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the bar is disabled until
        // onServiceConnected calls bindSeekBar again.
        bindSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position, playback state and current track before the activity may be
        // stopped or killed.
        savePlaybackState();  // for listIndex, state, and current track

        retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: a stored EXPANDED status triggers a
        // new expansion, SAVED triggers a load with the one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.resumeAds();

            PlaylistStatus status = Audio205878_PlaylistManager.readStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the running metadata task; the item reference is dropped too, so
        // a late listener callback finds no matching pendingItem.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. Each of the five sections has a
        // heading, a divider and a text view, all shown only when its value is non-empty and all
        // hidden otherwise; for example a track with artist "Choir" and no album shows only the
        // artist section.
        if (id == DIALOG_TRACKINFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View sectionView;
                View lineView;
                TextView sectionText;

                sectionView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);

                        final ScrollView trackInfoScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScroller != null) {
                           // Posted so the scroll happens after the description text has been laid
                           // out; scrolling earlier would be limited by the old content height.
                           trackInfoScroller.post(new Runnable() {
                               @Override
                               public void run() {
                                   trackInfoScroller.scrollTo(0, trackInfoScrollY);
                               }
                           });
                        }

                    }
                } else {
                    if (sectionView != null) {
                        sectionView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                     sectionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_ID) {
            // The item saved by the context-menu handler (or restored after recreation) decides
            // which metadata task runs; with no item the progress dialog is removed.
            AudioItem savedItem = pendingItem;
            if (savedItem != null) {
                if (savedItem.source.isLive()) {
                    // Live items get a stream metadata request only when isNotLastBadStream accepts
                    // the uri. Otherwise the title and description are shown with empty stream
                    // metadata and no network request is made.
                    if (isNotLastBadStream(savedItem.uri)) {
                        pendingItem = savedItem;

                        StreamMetadataListener listener = new StreamMetadataListener(this, savedItem);

                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(savedItem.uri);

                    } else {
                        // Use the empty set of track info.
                        showTrackInfo(savedItem, StreamMetadata.empty());
                    }

                } else {
                    pendingItem = savedItem;  // in case the app restarts
                    MetadataListener listener = new MetadataListener(this, savedItem);

                    // Assets are read through an AssetFileDescriptor; any other non-live item is
                    // read from its uri by FileMetadataTask.
                    if (savedItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;

                        try {
                            String uri = savedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "songs" and uri "a.mp3" give "songs/a.mp3". A null
                            // or empty folder, or no playlist yet (still loading after a
                            // recreate), uses the uri as is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(assetPath));

                        } catch (IOException e) {
                            // A missing asset clears the pending state and shows the basic title
                            // and description instead of leaving the progress dialog open.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, savedItem));
                            }
                        }

                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;

                        task.execute(savedItem.uri);
                    }
                }

            } else {
                if (handler != null) {
                   // Posted rather than removed directly, because this runs while the dialog is
                   // being shown.
                   handler.post(new NoPendingItemRunnable(this));
                }
            }
        }
    }

    //
    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is forced into the toolbar with its icon, or removed entirely; the
        // refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        refreshMenuItem = null;
        if (needRefreshAction) {
           refreshMenuItem = menu.findItem(R.id.refresh);
           // Replays a spinner request made before the menu existed.
           if (startProgressWhenReady) {
               showRefreshAction();
           }
        } else {
           menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // This method is called once the menu is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for actions fully handled here; the shuffle items return false so the base
        // activity also sees them, and unknown items go to the base class.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {

        case R.id.share: {  // Share Action

            String shareText = "";

            // Share text comes from the service when it has a prepared track: the listening_to
            // string with the title (skipped for an empty or no_track title), then a space and the
            // uri when the item is streamable. Otherwise the playlist's current item is described.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.isStreamable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += playingItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrent();
                    shareText = describeItem(currentItem);
                }
            }

            // With nothing to describe, the share text names the accent colour instead.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
            }

            // Launch Share Activity
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;

        } break;

        case R.id.stop: {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;

        } break;

        case R.id.refresh: {

            // The scroll position and playback state are saved before the playlist is rebuilt from
            // resources.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } break;

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } break;

        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } break;

        // Repeat changes are handled here only when a playlist exists; otherwise the base class
        // gets the item.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
        } break;

        case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
        } break;

        case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
        } break;

        case R.id.goto_current_track: {

            // Always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;

        } break;

        default: break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry matching the stored modes; OFF is the fallback repeat entry for
        // any unmatched value.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItemChoice = submenu.findItem(shuffleModeItemId);
                if (shuffleMenuItemChoice != null) {
                    shuffleMenuItemChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case OFF: {
                    repeatModeItemId = R.id.repeat_mode_off;
                } break;
                case ONE_TRACK: {
                    repeatModeItemId = R.id.repeat_mode_single;
                } break;
                case ALL_TRACKS: {
                    repeatModeItemId = R.id.repeat_mode_all;
                } break;
                default:
                    break;
                }
                MenuItem repeatMenuItemChoice = submenu.findItem(repeatModeItemId);
                if (repeatMenuItemChoice != null){
                    repeatMenuItemChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_TRACKINFO_ID is a plain dialog around trackInfoView; DIALOG_GETTING_ID is an
        // indeterminate progress dialog whose cancel stops the fetch. Other ids go to the base
        // class.
        Dialog dialog;

        switch(id) {
        case DIALOG_TRACKINFO_ID:

            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Dismissing the info dialog either way clears showingTrackInfo, so it is
                        // not reopened after recreation.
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
                    })

                    .create();

            break;

        case DIALOG_GETTING_ID:

            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling removes the dialog and drops the task and item only when a task
                    // is running; otherwise the dialog is just cancelled.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_ID);
                    }
                }
            });

            break;

        default:
            dialog = super.onCreateDialog(id);

            break;
        }

        return dialog;
    }


    /**
     * -1 takes the icon colour from the toolbar theme, any other value is used as is. Play, pause,
     * previous, next, title and both times get the normal colour; shuffle and repeat get the
     * dimmed colour until the indicator updates set their state colours.
     */
    private void applyToolbarColors(int toolbarColor) {
        int themeResId;

        if (toolbarColor == -1) {
            themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalIconColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, themeResId));
            }
        } else {
            normalIconColor = toolbarColor;
        }

        // Without a toolbar theme the dimmed colour equals the normal colour, so inactive
        // indicators look the same as active ones.
        dimIconColor = normalIconColor;
        themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, themeResId), normalIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalIconColor);
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int secondaryAccentColor) {

        // A lightVibrantColor of -1 leaves the controls background unchanged; secondaryAccentColor
        // is passed on as is, so -1 there falls back to the theme colour.
        if (lightVibrantColor != -1) {
            toolbarSwatchColor = lightVibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(secondaryAccentColor);
    }


    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, then cancels
        // background work, unbinds the service, unregisters the three receivers and hides the
        // spinner.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio205878_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next bindSeekBar set the title from the service
        // again; seekBar is cleared so a pending seekUpdater tick stops.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // Set bindings for the seekbar.
    private void bindSeekBar() {

        // Looked up afresh each time. The bar is enabled only while the service plays this
        // activity's playlist; a prepared service supplies the range, position, total time and, if
        // playing, the start of the one-second poll.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Sets the title from the service only after the title view cache was cleared
                    // by onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Begin polling at every second
                        seekBar.postDelayed(seekUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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

            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    // Serialize the playlist.
    private void savePlaylist() {
        // The playlist travels through the manager's static slot; the intent carries only the
        // action and file name.
        Intent intent = new Intent("com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.SAVE", null,
                this, Audio205878_PlaylistManager.class);
        intent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME",
                "Audio205878_playlist.json");
        Audio205878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the service's playlist position and state in step with a newly loaded playlist.
    private void syncWithService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's place. The check uses the
        // playlist field, which callers have already set to newPlaylist. If the service holds a
        // playlist that is neither equal to it nor the same playlist, the method returns without
        // touching the service; otherwise the service's current track and playback state are
        // copied over before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the played item is found in newPlaylist by item, then by
                    // uri. For example, after expansion reorders tracks, a song at index 2 that is
                    // now at index 5 is found by indexOf and index 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in newPlaylist (including -1) leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //
    // Start Setting Indicator Methods.
    //

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon dimmed; SHUFFLE keeps the current icon
     * and tints it with the normal colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

            ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            dimIconColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(
                            normalIconColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            dimIconColor, PorterDuff.Mode.SRC_IN);
                } break;
                }
            }
    }


    /**
     * OFF shows the dimmed repeat icon, ONE_TRACK the repeat-one icon in the normal colour, and
     * ALL_TRACKS the plain repeat icon in the normal colour, so OFF and ALL_TRACKS differ only by
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

           ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
           if (repeatIndicator != null) {
                switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            dimIconColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            normalIconColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            normalIconColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            dimIconColor, PorterDuff.Mode.SRC_IN);
                } break;
                }
           }
    }


    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL, so with preferences available the result is
        // never null; a stored name that is not a ShuffleMode constant makes valueOf throw. The
        // playlist, service and SEQUENTIAL fallbacks apply only if no preferences object is
        // returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.alrilio.newchristmassong2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
        // The activity's playlist is shuffled when switching to SHUFFLE; the service's playlist is
        // shuffled separately only when there is no activity playlist or it does not have the same
        // tracks.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.alrilio.newchristmassong2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next
                // getShuffleMode call.
                editor.commit();
            }
        }

        // A toast appears only for non-empty messages; the options-menu path passes null and stays
        // silent.
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }


    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, with OFF as the stored default and final fallback.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.alrilio.newchristmassong2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
        // Synchronize the repeat setting with the service.
        if (audioService != null) {
           // The service is told first so playback follows the new mode immediately; the mode is
           // then copied into the playlist, the indicator and the stored preference.
           audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.alrilio.newchristmassong2017.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value on the next
                // call.
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    //
    // End Setting Indicator Methods.
    //

    //
    // Start Track Info Methods.
    //

    final class StreamMetadataListener
            implements AsyncTaskListener<StreamMetadata>
    {
        /**
         * Holds the activity and the item the fetch was started for; cancelTask clears the pending
         * state and removes the progress dialog.
         */
        private AudioItem savedItem;
        private Audio205878 activity;

        public StreamMetadataListener(Audio205878 activity, AudioItem savedItem) {
            this.activity = activity;
            this.savedItem = savedItem;
        }

        @Override
        public void startTask(AsyncTaskWrapper<StreamMetadata> task) {
        }

        @Override
        public void cancelTask(AsyncTaskWrapper<StreamMetadata> task) {
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GETTING_ID);
        }

        @Override
        public void finishTask(AsyncTaskWrapper<StreamMetadata> task, StreamMetadata result) {
            // Reference comparison, so a result for an item the user has since abandoned or
            // replaced is dropped without showing anything.
            if (activity.pendingItem == savedItem) {
                activity.showTrackInfo(savedItem, result);
            }
        }
    }

    final class MetadataListener
            implements AsyncTaskListener<AudioMetadata>
    {
        private AudioItem savedItem;
        private Audio205878 activity;

        public MetadataListener(Audio205878 activity, AudioItem savedItem) {
            this.activity = activity;
            this.savedItem = savedItem;
        }

        @Override
        public void startTask(AsyncTaskWrapper<AudioMetadata> task) {
        }

        @Override
        public void cancelTask(AsyncTaskWrapper<AudioMetadata> task) {
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GETTING_ID);
        }

        @Override
        public void finishTask(AsyncTaskWrapper<AudioMetadata> task, final AudioMetadata result) {
            // The pending state is cleared before posting so a second callback for the same item
            // is ignored.
            if (activity.pendingItem == savedItem) {
                activity.pendingTask = null;
                activity.pendingItem = null;

                if (result != null) {
                    // The dialog work is posted to the activity handler so it runs on the UI
                    // thread.
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(DIALOG_GETTING_ID);

                            // An empty or missing tag title falls back to the playlist item's
                            // title; the Shoutcast section stays empty for file and asset tracks.
                            activity.trackInfoTitle = result.title != null && result.title.length() > 0
                                    ? result.title : savedItem.title;
                            activity.trackInfoArtist = result.artist;
                            activity.trackInfoAlbum = result.album;
                            activity.trackInfoYear = result.year;
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = savedItem.description;
                            activity.trackInfoScrollY = 0;

                            activity.showingTrackInfo = true;
                            activity.showDialog(DIALOG_TRACKINFO_ID);
                        }
                    });
                } else {
                    // A null result shows the basic title and description instead.
                    activity.handler.post(new TrackInfoErrorRunnable(activity, savedItem));
                }
            }
        }
    }

    // Shows the basic track info when the metadata couldn't be read.
    final class TrackInfoErrorRunnable implements Runnable {
        private Audio205878 activity;
        private AudioItem savedItem;

        TrackInfoErrorRunnable(Audio205878 activity, AudioItem savedItem) {
            this.activity = activity;
            this.savedItem = savedItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(savedItem, StreamMetadata.empty());
        }
    }

    // Closes the progress dialog when there is no track to get info for.
    final class NoPendingItemRunnable implements Runnable {
        private Audio205878 activity;

        NoPendingItemRunnable(Audio205878 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removes the progress dialog when it was opened without a pending item.
            activity.removeDialog(DIALOG_GETTING_ID);
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadStreamUri. A null uri therefore always
     * falls back to the empty stream info in onPrepareDialog.
     */
    private boolean isNotLastBadStream(String uri) {
        return (uri != null) && !uri.equals(lastBadStreamUri);
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // path the cache service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Pending state is cleared immediately so no other listener result is accepted; the dialog
        // switch itself is posted to the UI thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_ID);

                    String lineSeparator = System.getProperty("line.separator");
                    String trackTitle = "";

                    // The empty metadata object is recognised by reference. With real metadata the
                    // stream title is added after a blank line, and the status section lists
                    // online state, current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        String onlineStatus = "";
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0) {
                            onlineStatus += getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus += getString(R.string.metadata_status_offline);
                        }
                        onlineStatus += lineSeparator;
                        onlineStatus += getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners);
                        onlineStatus += lineSeparator;
                        onlineStatus += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        onlineStatus += lineSeparator;
                        onlineStatus += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        onlineStatus += lineSeparator;
                        onlineStatus += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = onlineStatus;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no tag data, so artist, album and year are blanked and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO_ID);

                }
            });
        }
    }

    // Describe a track for sharing.
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts that exist, adds the uri for
        // streamable items, and wraps the result in the listening_to string. For example title
        // "Silent Night", artist "Choir", no album, year "1990" gives "Silent Night (Choir,
        // 1990)". An untitled item uses only its uri.
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (item.isStreamable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }

            } else {
                // No title found.
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    //
    // End Track Info Methods.
    //

    private boolean isPlayingPlaylist() {
        // True only when the service is known, a playlist exists and the service's playlist
        // isSameAs this one; playback controls and broadcasts are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Saves the list position and playback state of the current Activity.
    private void savePlaybackState() {
        // Save the current scroll position.
        if (layoutManager != null) {
            // When no row is fully visible, position 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current track are written only when a playlist exists;
                    // the list index is always written.
                    if (playlist != null) {
                      editor.putString("playerState", playlist.playbackState.name());
                      editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }


    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // the dialog runs the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }


    private boolean canWriteSettings() {
        // Before Android 6.0 (API level 23) apps may write settings without asking, so the check
        // passes.
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this app.
     * Request code 50 ties the return to onActivityResult, which resumes with
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE: {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.alrilio.newchristmassong2017"));
                    startActivityForResult(intent, /* requestCode */ 50);
                }
                break;

                case Dialog.BUTTON_NEGATIVE:
                default: {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
              }
          };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result came back from WRITE_SETTINGS permission.
        if (requestCode == 50) {
            // On return, the stored request resumes only if write access was granted and both
            // pending values are set; the storage check then happens in setSoundWithPermission.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    // Respond to the user's storage permission decision for a ringtone set request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group, choosing ringtone, notification or alarm. A
        // denied or empty result does nothing, and the pending values are reset in every case.
        switch (requestCode) {
        case CONTEXT_MENU_RINGTONE_ITEM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;

        case CONTEXT_MENU_NOTIFICATION_ITEM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;

        case CONTEXT_MENU_ALARM_ITEM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        break;

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    private void playTrack(int trackIndex) {

        // Makes the track current, gives the service this playlist without autoplay and sends a
        // play intent with the index. Nothing happens when the adapter has no item at that index
        // or the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
           audioService.setPlaylist(playlist);
           audioService.startIndex = 0;
           audioService.setAutoPlay(false);

           Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
           intent.putExtra("com.alrilio.newchristmassong2017.extra.TRACK_INDEX", trackIndex);

           startService(intent);

           // Clearing the cached view makes bindSeekBar set the new track's title.
           trackTitleView = null;

            // If not yet bound, the same play intent is also used to bind, and onServiceConnected
            // binds the seek bar later.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

            } else {
                 bindSeekBar();
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 with no playlist. Previous and next go
            // through the service only while it plays this playlist; otherwise they just move the
            // local cursor and redraw the list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.alrilio.newchristmassong2017.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.alrilio.newchristmassong2017.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode.
                switch (getRepeatMode()) {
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


    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // The track index is stored as each entry's item id and the action as its group id. Track
        // info is added only when the item exists; the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.get(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ITEM, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_ITEM, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_ITEM, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_ITEM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ITEM, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    //
    // Context menu notifications
    //

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unknown groups and an item id of -1 go to the base class.
        boolean processed = true;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need write-settings access: with it, the
            // storage permission step runs at once; without it, the settings screen is requested
            // and onActivityResult resumes the flow.
            case CONTEXT_MENU_RINGTONE_ITEM: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE_ITEM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ITEM, trackIndex);
                    }
                }
            }
            break;
            case CONTEXT_MENU_NOTIFICATION_ITEM: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_ITEM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_ITEM, trackIndex);
                    }
                }
            }
            break;
            case CONTEXT_MENU_ALARM_ITEM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_ALARM_ITEM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_ITEM, trackIndex);
                    }
                }
            }
            break;
            case CONTEXT_MENU_SHARE_ITEM: {  // Share
                if (shareMenuEnabled) {
                    Intent intent = null;

                    // A track that exists is shared as text built by describeItem; a missing item
                    // or playlist shows a toast and no chooser.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(trackIndex);
                        if (trackItem != null) {
                            String shareText = describeItem(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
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
                    }
                }
            }
            break;
            case CONTEXT_MENU_TRACK_INFO_ITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(trackIndex);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        // Storing the item before showDialog lets onPrepareDialog find it and
                        // start the metadata task.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_ID);
                    }
                }
            }
            break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK_ITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(trackIndex);
                    // Only downloadable, non-live tracks are downloaded. The bound cache service
                    // is called directly; otherwise a DOWNLOAD intent starts it, with AUTOPLAY
                    // true here and false for the plain download entry.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.alrilio.newchristmassong2017.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alrilio.newchristmassong2017.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.alrilio.newchristmassong2017.extra.AUTOPLAY", true);  // play after download
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
            case CONTEXT_MENU_DOWNLOAD_SINGLE_TRACK_ITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.alrilio.newchristmassong2017.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alrilio.newchristmassong2017.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.alrilio.newchristmassong2017.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.get(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
            break;
            case CONTEXT_MENU_PLAY_TRACK_ITEM: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case CONTEXT_MENU_RESUME_TRACK_ITEM: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case CONTEXT_MENU_PAUSE_TRACK_ITEM: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the index
                    // can be played; otherwise the entry does nothing.
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(trackIndex);
                    if (isPlayingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;
            case CONTEXT_MENU_STOP_TRACK_ITEM: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(trackIndex);
                    if (isPlayingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;
            case CONTEXT_MENU_RESET_PROGRESS_ITEM: {
                boolean changed = false;

                // For the track being played, the position is sought to 0 and its stored cache
                // progress is reset; for other tracks only the stored progress is reset, which
                // needs the cache service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(trackIndex);
                    if (isPlayingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_DELETE_SINGLE_TRACK_ITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(trackIndex);
                    if (trackItem != null) {
                        // Deletes the track's download directly through the bound cache service,
                        // or with a DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.alrilio.newchristmassong2017.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.alrilio.newchristmassong2017.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            default: {
                processed = false;
             }
            break;
            }
        } else {
            processed = false;
        }

        return processed || super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" style name.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Show spinner in place of refresh
    private void showRefreshAction() {
        // Without a refresh item yet, the request is remembered in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Revert spinner to refresh
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Clears any remembered spinner request even when there is no menu item.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the cache state of every playlist track in line with the player and the files on storage.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... params) {
            // With the service known, each track's cache record is checked: a downloaded flag is
            // cleared when storage or the file is missing, a queued track is downloaded when
            // downloads are allowed, and a PLAYING or STREAMING mark is set to STOPPED unless it
            // is the current track; the current track then gets STREAMING, PLAYING or PAUSED.
            // Without the service only the downloaded flags are checked.
            boolean changed;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and playingThis is false, so the status-setting step for the current track
                    // is skipped for every item.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, as onStop does; changed
                    // reports whether any record was updated.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && isCachedFileAvailable(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for a completed pass that changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
