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

/**
 * Acts as its own click listener for the control buttons, the track rows and the row context
 * menus, so all user actions arrive at onClick, onTrackClick and onCreateTrackContextMenu in this
 * class and are turned into playTrack calls, service intents or permission requests.
 */
public class Audio206027 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Context menu group ids; the group id says which action a menu entry performs while the item
     * id carries the track index. MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM also serve as
     * permission request codes, which onRequestPermissionsResult switches on, so they must stay
     * distinct from REQUEST_WRITE_SETTINGS and from codes the superclass handles.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Dialog ids for showDialog: DIALOG_TRACK_INFO_PROGRESS is shown while metadata loads, and
     * showTrackInfo later removes it and shows DIALOG_TRACK_INFO. onCreateDialog builds each one
     * and onPrepareDialog fills or starts it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * 24 hours, the maximum age of a saved playlist before LOAD refreshes it.
     */
    private static final int DEFAULT_REFRESH_INTERVAL_MS = (1000 * 60 * 60 * 24);
    /**
     * Result code for the system write-settings screen; onActivityResult uses it to resume the
     * pending set-as request once that permission has been granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final boolean TOOLBAR_ENABLED = true;
    private static final boolean DETAIL_ACTIVITY = false;
    /**
     * Storage key given to every Playlist.Builder made here; the same key in onCreate and
     * expandPlaylist lets a resource-built list and an expanded list be recognised as the same
     * source.
     */
    private static final String SOURCE_ID = "Audio206027/playlist_681878_495624_206027";
    /**
     * One filename is passed to the manager's LOAD, SAVE and EXPAND actions, so a load reads back
     * exactly what the last save or expansion wrote.
     */
    private static final String PLAYLIST_FILENAME = "Audio206027_" + "playlist.json";
    /**
     * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries; it is separate from the
     * activity's own preferences that savePosition writes.
     */
    private static final String AUDIO_PREFS = "com.alrilio.newchristmassong2017.AudioActivity";
    private static boolean firstRun = true;
    /**
     * Created with the activity on the main thread, so runnables posted here by showTrackInfo and
     * the metadata failure paths run on the UI thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private static NavigationHelper parentChecker = new NavigationHelper();
    /**
     * Track info dialog state: setTrackInfo fills the strings, onPrepareDialog reads them, and
     * onSaveInstanceState stores them so the dialog and its scroll offset can be rebuilt after the
     * activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * metadataTask is the running metadata load, cancelled when the progress dialog is cancelled
     * and in onDestroy. A non-null pendingTrackInfoItem means a track info request is still in
     * progress; it is saved as a parcelable and tells onCreate to force an immediate playlist
     * load.
     */
    MetadataTask metadataTask;
    AudioItem pendingTrackInfoItem;
    /**
     * Volatile, so a read on the UI thread sees the value most recently written by any thread;
     * isNotLastBadStream compares stream uris against it to skip reading stream metadata again.
     */
    volatile String lastBadStreamUri;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 stands for not yet known; onCreate fills it from the theme the first time.
     */
    int accentColor = -1;
    private int toolbarSwatchColor;
    private String statusText;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * -1 means no set-as request is pending. Both values carry a ringtone, notification or alarm
     * request across the confirm dialog, the system settings screen and the permission callback,
     * and every exit path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheStore cacheStore;
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set when bindService is called and only cleared in onStop, so onStop
     * unbinds whenever a bind was started, even if the connection has not yet arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * needRefreshAction keeps the refresh menu entry; playlistIsExpandable decides whether the
     * list goes through the playlist manager (load, expand, save) or is built directly from
     * resources.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    private Toast toast = null;
    private boolean retaining;
    /**
     * Remembers a request for the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next service connection or track list refresh starts track 0; onCreate always
     * clears it.
     */
    private boolean pendingRefresh;
    /**
     * Gate both the creation of the matching context menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible and then flips it: starting from false, the first tick hides
     * the current time, the second shows it, and so on, giving the paused blink. Ticks do nothing
     * while currentTimeView has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible; // switch to other state
            }
        }
    });
    private MenuItem refreshItem;
    /**
     * Screen rotation captured once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Default ARGB colours: white with alpha 0xDF. applyThemeColors replaces both from the toolbar
     * theme or the swatch text colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Read from podcast preferences in onStart each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Called once the bind made in onStart or playTrack completes; the binder holds a reference to
     * the service, which becomes the audioService used by every control method in this class.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused gets the blinking time display straight away,
            // matching what the Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty list that isSameAs ours, the activity
            // switches to the service's instance, so the current index and playback state shown
            // are the service's own. If the service holds a different non-empty list, nothing is
            // handed over and that list keeps playing. Only an empty or missing service list is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off are set the same way at every place this
                        // class hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that asked for playback before the service was bound is carried out
                // here, then cleared so it runs only once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIndicators();
        }

        // Only the bound flag is cleared; the audioService reference stays, so methods that check
        // it for null still see the old instance.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binder for the cache service; once connected it loads its cache data from this activity's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.loadCache("Audio206027_cache.dat");
        }

        // Clears the bound flag and cacheStore; cacheService itself keeps its last value.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    /**
     * Null until the cache service connects; download and delete requests fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService cacheService;
    // Updates the seek bar and current time while playing
    private Runnable
            progressUpdater = new Runnable() {
        // Refreshes the seek bar and time text from the service position. A position of -1 sets
        // the bar to -1 and shows 0:00. It reposts itself every 1000 ms only while the service
        // reports playing, so the loop stops when playback stops or when onStop clears seekBar.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Check if still playing, if so repeat once a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index and its
     * group id is the action, which onContextItemSelected decodes. Invalid indexes get no menu;
     * track info is offered only for a non-null item, and the ringtone entry only on devices with
     * a phone type.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.get(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellular()) {
                menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in brackets, then
     * the uri for a streamable item, all wrapped in the listening_to string. For title Song, no
     * album, artist Ann, year 1999 the label is Song (Ann, 1999). Without a title only the uri is
     * used, and with neither the label inside the string is empty.
     */
    private String getTrackLabel(AudioItem audioItem) {
        String label;

        if (audioItem != null) {
            label = audioItem.title;
            if (label != null && label.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Brackets appear only when at least one of album, artist or year is non-empty,
                // and the items inside are joined with commas in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += (", " + artist);
                        }
                        if (hasYear) {
                            label += (", " + year);
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += (", " + year);
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // For a streamable item the uri is appended after a space, so the shared text lets
                // someone else open the stream.
                if (audioItem.isStreamable()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held. The request is recorded first because the dialog and permission callbacks run later
     * and read only the pending fields. With permission, setAs runs at once and the pending state
     * is cleared; without it, either a rationale dialog or the system request follows, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestAndSetAs(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, request the permission.
                String rationale =
                        getString(R.string.file_save_permission_request);
                // The same listener serves both dialog buttons (see showConfirmDialog), so the
                // which value picks between asking for permission and dropping the request.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for permission
                                        ActivityCompat.requestPermissions(Audio206027.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                // Back or an outside touch also drops the pending request, so a later permission
                // result has no stale track to act on.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(rationale, listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // already granted - just set as
            switch (requestCode) {
                // Only the three sound types are handled; any other code falls through with
                // nothing set, and the pending fields are still reset below.
                case MENU_RINGTONE:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // reset pending flags
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Label used for analytics events from this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206027_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return TOOLBAR_ENABLED;
    }

    @Override
    protected boolean isDetailActivity() {
        return DETAIL_ACTIVITY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity candidates come from a resource array; isParentReachable checks them through
     * the shared NavigationHelper.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative index means no row was resolved, so nothing is played.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles only the return from the write-settings screen. If that permission is now held and a
     * request is still pending, requestAndSetAs runs again, which checks storage permission next;
     * otherwise the pending request is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // continue with the original request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // reset pending flags
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands our list to the service and starts it at the list's
     * current index (0 without a list); pause and stop send plain action intents. Prev and next go
     * to the service only when it holds this list, otherwise they just move the local current
     * index and redraw the rows. Shuffle toggles between two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.alrilio.newchristmassong2017.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.alrilio.newchristmassong2017.extra.TRACK_INDEX", 0);
                    }
                    // Player type 0 is sent with every play request from this class, the same
                    // value onStart uses when binding.
                    intent.putExtra("com.alrilio.newchristmassong2017.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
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
                // When another list is loaded in the service, prev only moves the highlighted
                // track so that a later Play starts from it, without disturbing what the service
                // is doing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // just update playlist, don't start anything
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // just update playlist, don't start anything
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences rather than the playlist, so the
                // toggle still works before a playlist exists.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Applies a shuffle mode to the local list and to the service's list, then updates the
     * indicator and stores the mode name under PLAYLIST_MODE. Both lists are reshuffled only when
     * switching to SHUFFLE. A toast appears only for a non-empty text, so the options menu path,
     * which passes null, stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // update our local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // update service's playlist (if it has one)
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                // The service's list is reshuffled only when it does not have the same tracks as
                // the local list, or when there is no local list; when the tracks match, only the
                // local list is shuffled here.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                        && (playlist != null ? !serviceList.hasSameTracks(playlist) : true)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode call straight after this sees
                // the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track index and the group id the action.
     * Sound actions need write-settings permission first (via the settings screen) and storage
     * permission second (via requestAndSetAs). Download and play and download differ only in the
     * autoplay flag, and live sources are never downloaded. Pause, stop and restart act on the
     * service only for the current track of the list it is playing. Known groups return true even
     * when nothing happened; unknown ones go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // setting a ringtone also requires permission to write system settings
                        if (canWriteSettings()) {
                            requestAndSetAs(MENU_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(MENU_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        // setting a notification sound also requires permission to write system settings
                        if (canWriteSettings()) {
                            requestAndSetAs(MENU_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(MENU_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmEnabled) {
                        // setting an alarm sound also requires permission to write system settings
                        if (canWriteSettings()) {
                            requestAndSetAs(MENU_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(MENU_ALARM, trackIndex);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(trackIndex);
                            if (audioItem != null) {
                                String trackLabel = getTrackLabel(audioItem);
                                // If the label somehow came out empty, the app's package name is
                                // shared in its place inside the same listening_to text.
                                if (trackLabel.length() == 0) {
                                    String packageName = AppInfo.getPackageName(this, accentColor);
                                    trackLabel = getString(R.string.listening_to, packageName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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

                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem curItem = playlist.get(trackIndex);
                        if (curItem != null) {
                            curItem.source.isLive();
                            // The item is parked in pendingTrackInfoItem because onPrepareDialog
                            // for the progress dialog starts the metadata fetch from it; the
                            // dialog is only the trigger.
                            pendingTrackInfoItem = curItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem curItem = playlist.get(trackIndex);
                        if (curItem != null && curItem.isDownloadable() && !curItem.source.isLive()) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri and the autoplay flag,
                            // and the service is started to handle it.
                            if (cacheService != null) {
                                cacheService.download(curItem.uri, false, true);
                            } else {
                                intent = new Intent("com.alrilio.newchristmassong2017.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alrilio.newchristmassong2017.extra.FROM_URI", curItem.uri);
                                intent.putExtra("com.alrilio.newchristmassong2017.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem curItem = playlist.get(trackIndex);
                        if (curItem != null && curItem.isDownloadable() && !curItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(curItem.uri, false, false);
                            } else {
                                intent = new Intent("com.alrilio.newchristmassong2017.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alrilio.newchristmassong2017.extra.FROM_URI", curItem.uri);
                                intent.putExtra("com.alrilio.newchristmassong2017.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Resume and play do the same thing: playTrack at the chosen index, leaving any
                // saved position to the service.
                case MENU_PLAY:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_RESUME:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem curItem = playlist.get(trackIndex);
                        if (curItem != null) {
                            cacheService.cancelDownload(curItem.uri);
                        }
                    }
                    break;

                case MENU_PAUSE:
                    // Only the current track of the list the service holds can be paused; a pause
                    // chosen on any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case MENU_RESTART:
                    // Restart on the playing track seeks the service to 0 and clears the cached
                    // progress; on any other track only the cached progress is cleared, which
                    // needs the cache service. For example, restarting track 3 while track 1 plays
                    // resets only track 3's stored progress. Rows are redrawn only when something
                    // changed.
                    boolean changed;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem curItem = playlist.get(trackIndex);
                        if (curItem != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound cache service, or through a
                                // DELETE intent when it is not bound.
                                cacheService.deleteDownload(curItem.uri);
                            } else {
                                intent = new Intent("com.alrilio.newchristmassong2017.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alrilio.newchristmassong2017.extra.FROM_URI", curItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls, restores saved dialog and refresh state, then obtains the playlist. A
     * non-expandable list is built from resources and shown at once. An expandable list starts a
     * background LOAD and arrives later in PlaylistManagerReceiver, so playlist stays null until
     * then. If a load is already running, no new one starts and only the spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gettingTrackInfo = false;
        setToolbarTitle(R.string.Audio206027_activity_title);

        // initialize music controls if present in layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once with the music controls layout; if inflation yields nothing
        // the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout, which the findViewById calls
            // below rely on.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Null checks let the buttons already looked up by updatePlayPauseButtons be reused.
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

        // The recycler view is assumed present in the layout; it has no null check, unlike the
        // control buttons.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // These keys must match the ones onSaveInstanceState writes; a missing key reads as null,
        // false or 0. A restored status text is put back on the title view straight away.
        if (savedInstanceState != null) {
            // retrieve track info dialog state if available
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // The manager's loading flag means an earlier instance of this activity already started a
        // load whose broadcast will arrive here, so starting another is skipped.
        if (!Audio206027_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio206027_track_types,
                    R.array.Audio206027_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // load the playlist in the background - 24 hour expiration,
                // or immediate refresh while track info is being shown
                startLoadPlaylist((showingTrackInfo || gettingTrackInfo)
                        ? 0 : DEFAULT_REFRESH_INTERVAL_MS);
            } else {
                // load playlist from string array resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The resource-built list uses the same storage key and the saved shuffle and
                // repeat modes as an expanded one, so both behave alike.
                builder.storageKey = SOURCE_ID;
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio206027_track_files,
                        R.array.Audio206027_track_titles,
                        R.array.Audio206027_track_descriptions,
                        R.array.Audio206027_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.tag = getClass().getName();
                playlist = tracksBuilder.build();
                refreshTrackList();
            }
        } else {
            // if there is a pending playlist load or expansion, preserve that
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio206027_track_types,
                        R.array.Audio206027_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio206027_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme; onToolbarSwatchReady
        // may later reapply them with a swatch text colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two track info dialogs. The info view is kept in trackInfoView because
     * onPrepareDialog fills it each time it is shown. Both OK and cancel clear showingTrackInfo so
     * the state saved afterwards no longer asks for the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // The progress dialog is indeterminate since the metadata tasks report no
                // progress.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and drops the pending item.
                        // removeDialog discards the dialog, so the next showDialog builds and
                        // prepares a fresh one and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * The share entry becomes an always-visible action when showShareAction is set. The refresh
     * entry is kept only for expandable lists, and refreshItem is stored so startRefreshProgress
     * and stopRefreshProgress can swap its action view. A spinner asked for before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide options menu groups depending on settings
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and menu plus a false flag and finishes
        // building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the metadata task so it does not deliver results to a destroyed activity, and drops
     * the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Shuffle entries return unhandled so the superclass also sees them,
     * and repeat entries are unhandled when no playlist exists. The result is true when handled
     * here, otherwise whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.share: {
                String trackLabel = "";
                // Share text prefers the service's prepared track: its title (unless it is the
                // no_track placeholder) plus the stream uri. Without a prepared track the local
                // current item's label is used, and if that is still empty the package name is
                // shared.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isStreamable()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem curItem = playlist.getCurrent();
                    trackLabel = getTrackLabel(curItem);
                }
                if (trackLabel.length() == 0) {
                    String packageName = AppInfo.getPackageName(this, accentColor);
                    trackLabel = getString(R.string.listening_to, packageName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // The list position is saved before expanding so refreshTrackList can scroll back to
            // it when the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track on every pause so they survive the activity being
     * killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retaining = false;
    }

    /**
     * Runs each time a dialog is shown. For track info it fills each section and hides any section
     * whose value is empty, heading and divider line included. For the progress dialog it starts
     * the right metadata task for the pending item: stream metadata for a live source, an asset or
     * file tag reader otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll position is restored through post because the text has only
                        // just been set and the scroll view has not laid it out yet; scrolling
                        // earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {

            // A null pending item means there is nothing to fetch, for example after the request
            // was cancelled, and a failure runnable is posted instead.
            final AudioItem curItem = pendingTrackInfoItem;
            if (curItem != null) {
                if (curItem.source.isLive()) {
                    // A stream whose uri matches the last one that failed is not queried again;
                    // its info is shown straight away without stream data.
                    if (isNotLastBadStream(curItem.uri)) {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio206027_StreamInfoListener(this, curItem));
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(curItem.uri);
                    } else {
                        // stream info could not be read before - show track info without it
                        showTrackInfo(curItem, StreamMetadata.empty());
                    }
                } else {

                    TrackInfoListener trackInfoCallback = new Audio206027_TagInfoListener(this, curItem);
                    if (curItem.isAsset()) {
                        // look for asset file
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                        metadataTask = assetMetadataTask;
                        try {
                            String filePath = curItem.uri;
                            // no playlist yet while it loads after a recreate: the uri as is
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetMetadataTask.execute(getAssets().openFd(filePath));
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the request is cleared and a blank
                            // track info runnable is posted so the progress dialog still gets
                            // closed.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio206027_BlankTrackInfo(this, curItem));
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoCallback);
                        metadataTask = fileMetadataTask;
                        fileMetadataTask.execute(curItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio206027_TrackInfoFailure(this));
            }

        }
    }

    /**
     * Marks the shuffle and repeat submenu radio items from the stored preferences, so the menu
     * matches the indicator buttons; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // check radio button for shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            int itemId;
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // check radio button for repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            int itemId;
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a set-as request after the storage permission prompt. The request code is the menu
     * group id and the track comes from pendingTrackIndex, set before the request. An empty result
     * array means the prompt was dismissed, and nothing is set. Pending state is cleared for every
     * code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted - go ahead and set ringtone
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted - go ahead and set notification
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted - go ahead and set alarm
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset pending flags
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, returning from the background reacts to the manager's last status: an
     * expanded list is expanded again, and a saved one is reloaded, refreshed only when older than
     * 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status = Audio206027_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist in background, if needed
                startLoadPlaylist(DEFAULT_REFRESH_INTERVAL_MS);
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
     * Marks that the activity is being rebuilt for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // flag indicates the activity is being re-created for a configuration change
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is taken live from the scroll
     * view only while the info dialog shows; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind is active or in progress, then
     * registers the service, ringtone and playlist manager receivers once each, guarded by null
     * checks. onStop undoes all three, so each start and stop pair registers them exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.alrilio.newchristmassong2017.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.alrilio.newchristmassong2017.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register audio service receiver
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
            // Register ringtone receiver
            IntentFilter filter2 = new IntentFilter("com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.alrilio.newchristmassong2017.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter3);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds and unregisters everything onStart set up, and drops seekBar and the title view.
     * Without a seekBar the progress updater stops reposting, and the next updateSeekBar looks the
     * views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable
                && !Audio206027_PlaylistManager.isSaving(this)) {
            saveCurrentPlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. With no metadata
     * (null or the empty instance) only the title is used. Otherwise the stream title goes under
     * the item title after a blank line, e.g. Radio, blank line, Song, and the stream status lines
     * are joined with the platform line separator. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String delim = System.getProperty("line.separator");
            if (streamMetadata.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + delim + delim + streamMetadata.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            String onlineStatusText;
            boolean isOnline = streamMetadata.online != 0;
            if (isOnline) {
                onlineStatusText = getString(R.string.metadata_status_online);
            } else {
                onlineStatusText = getString(R.string.metadata_status_offline);
            }
            String currentListenersText = getString(R.string.metadata_current_listeners,
                    streamMetadata.currentListeners, streamMetadata.uniqueListeners);
            String peakListenersText = getString(R.string.metadata_peak_listeners,
                    streamMetadata.peakListeners);
            String maxListenersText = getString(R.string.metadata_max_listeners,
                    streamMetadata.maxListeners);
            String bitRateText = getString(R.string.metadata_bitrate, streamMetadata.bitrate);

            trackInfoShoutcast =
                    onlineStatusText + delim +
                            currentListenersText + delim +
                            peakListenersText + delim +
                            maxListenersText + delim +
                            bitRateText;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending request at once so a state save no longer reopens the progress dialog,
     * then posts the dialog swap to the handler. The order matters: the progress dialog is
     * removed, the fields are set and the scroll offset reset before showDialog, because
     * onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(audioItem, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Write-settings permission only exists from API 23 (M) on; earlier versions have no such
     * check, so they always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Opens the system write-settings screen for this package after a confirm dialog; the pending
     * fields are set first because the result arrives later in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alrilio.newchristmassong2017"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded list to the service without losing its place. The callers
     * have already stored newList in playlist, so when the service's list equals it no reindexing
     * is done. A service list that is not the same list is left alone and nothing is handed over.
     * Otherwise the service's current item is located in newList, its playback state copied, and
     * newList becomes the service's list.
     */
    private void syncPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        // not same list - leave remote player alone
                        return;
                    }

                    // make sure same track is selected in the new list
                    int trackIndex = oldList.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise the item is searched by identity, then by uri. For example, if the
                    // playing track moved from index 2 to 5 in the new list, indexOf finds 5 and
                    // that becomes current.
                    if (trackIndex == -1 || !AudioItem.isSame(oldList.get(trackIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackIndex = newList.indexOf(curItem);
                            if (trackIndex == -1) {
                                // try getting item by URI
                                trackIndex = newList.indexOfUri(curItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // update playstate to match old list
                newList.playbackState = audioService.getPlaybackState();
            }

            // set new list as current list for service
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE intent starts the service.
     */
    private void saveCurrentPlaylist() {
        Intent serviceIntent = new Intent("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.action.SAVE", null, this,
                Audio206027_PlaylistManager.class);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio206027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws, and the
     * callers here pass only the three sound types.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks that external storage is mounted, that the track exists and that it is not a live
     * stream; a ringtone also needs a device with a phone type. Each failure shows a toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * through broadcasts that SetRingtoneReceiver receives.
     */
    private void setAs(int trackIndex, int ringtoneType) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.get(trackIndex);
                }
                if (audioItem != null) {

                    if (audioItem.source.isLive()) {
                        // inform user that we can't save a streaming url
                        String typeName = getTypeName(ringtoneType);
                        String message =
                                getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // inform user that Ringtones can't be set on a device without
                        // a cellular connection
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // schedule new ringtone in service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alrilio.newchristmassong2017.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.alrilio.newchristmassong2017.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            String typeName = getTypeName(ringtoneType);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved list; the long extra is the maximum age in milliseconds
     * before the manager refreshes it instead, so 0 forces a refresh.
     */
    private void startLoadPlaylist(long maxAgeToForceRefresh) {
        Intent serviceIntent = new Intent("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.action.LOAD", null, this,
                Audio206027_PlaylistManager.class);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeToForceRefresh);
        startService(serviceIntent);
    }

    /**
     * Shows the spinner in the refresh action. Before the options menu exists the request is only
     * remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered request, so a menu created afterwards does not start
     * it again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Treats a device as cellular unless it reports PHONE_TYPE_NONE; with no telephony service
     * object it assumes cellular.
     */
    private boolean isCellular() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        int type = manager.getPhoneType();
        return (type != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playback state and
     * the current track in the activity's own preferences. The list index is what refreshTrackList
     * scrolls back to.
     */
    private void savePosition() {
        // save list position and current track in the activity preferences
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, keeping scroll
     * state. It then scrolls to the saved row and, when a refresh asked for playback, starts track
     * 0.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new TrackListAdapter(this,
                        this, // listener
                        this, // context menu listener
                        playlist,
                        R.layout.audio_list_row_audio206027));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to last list position as saved in preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());

                // start the first track if the player is stopped, or if it is
                // paused on a playlist that no longer matches this one
                if (audioService.isStopped() || audioService.isPaused() && !match) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Registers an empty list with the same storage key and saved modes as the manager's current
     * playlist and asks it to fill that list from the four resource arrays. It saves the result
     * afterwards, so no separate save follows PLAYLIST_EXPANDED. The application context is used
     * for the intent, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio206027_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = SOURCE_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.tag = getClass().getName();
        Audio206027_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206027_track_files);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206027_track_titles);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206027_track_descriptions);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206027_track_types);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored; an unknown
     * stored name makes valueOf throw. The fallbacks to the playlist, then the service, then
     * SEQUENTIAL run only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;

        prefs = getSharedPreferences(
                AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            String modeName =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Same scheme as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;

        prefs = getSharedPreferences(
                AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            String modeName =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Unlike shuffle, the repeat mode is set on the service itself rather than on its playlist,
     * then on the local list, the indicator and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential resets the shuffle icon and dims it; shuffle only applies the active colour and
     * keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each repeat mode gets its icon and colour: off is dimmed, one track uses the repeat-one
     * icon, and all tracks ends up in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(primaryColor);
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Uses the same listener for OK and Cancel, so callers must switch on the button value; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
     * onCreate can show it again.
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
     * Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops the current time field blinking and shows it, while playback is not paused.
     */
    private void stopBlinking() {
        // If the view has not been looked up yet the timer keeps running; it is only stopped
        // together with forcing the view visible.
        if (blinkTimer != null && currentTimeView != null) {
            // Show immediately (don't wait for interval)
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time field, as a way to show playback is paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * One Toast is reused, so fast repeated toggles replace its text instead of queueing a toast
     * for each tap.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme when it is -1, keeping the
     * previous value if the theme attribute is missing. inactiveColor is a dimmed form of it.
     * Transport buttons and time texts get the active colour; shuffle and repeat start dimmed
     * until updateModeIndicators recolours them.
     */
    private void applyThemeColors(int drawableColor) {
        if (drawableColor == -1) {
            // get active color from toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            // use active color
            activeColor = drawableColor;
        }

        // get inactive color from toolbar theme
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A null uri counts as the bad stream, so no stream metadata is requested for it.
     */
    private boolean isNotLastBadStream(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * service's path for that uri.
     */
    private boolean hasCachedFile(String fromUri) {
        return cacheService != null
                && (fromUri != null && fromUri.length() > 0)
                && (new File(cacheService.getPath(fromUri))).exists();
    }

    /**
     * A bar colour of -1 leaves the control background unchanged; the body text colour becomes the
     * active colour, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyTextColor) {
        if (barColor != -1) {
            toolbarSwatchColor = barColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Pause is shown only when playback has started and the service holds this list; in every
     * other case play is shown, so another list playing in the service never shows pause here.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean visible = (started && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. It is enabled only while
     * the service holds this list; a prepared track sets the bar's maximum to the duration, the
     * position and time texts, and starts the once-a-second updater when playing. The title is
     * fetched only if the view has not been found yet, which playTrack forces by clearing it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        setTotalTime(TimeFormat.format(maxPos));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start seek bar update once a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only moves made by the user seek, and only when the service holds this
                        // list; changes made by setProgress come with fromUser false and are
                        // ignored.
                        if (fromUser) {
                            // change made by the user - seek the player
                            // if it's playing this playlist
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // needed for interface but no functionality required
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // needed for interface but no functionality required
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and time text; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Marks the index current, reads the row's item from the adapter and, if it exists and the
     * service is known, hands the list over and starts playback at that index. Before the first
     * connection audioService is null, so only the highlighted index changes. An unbound service
     * is bound with the same intent; a bound one refreshes the seek bar at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // start music service and signal intended play track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.alrilio.newchristmassong2017.extra.TRACK_INDEX", index);
                startService(intent);

                // look up the track title view again on next update
                trackTitleView = null;

                // Without a binding the seek bar is refreshed later, by onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Receiver for broadcasts (intents) sent by AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts, but only while the service holds this
         * list; this also returns when audioService is null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore intent if player is currently playing a different playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.alrilio.newchristmassong2017.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.alrilio.newchristmassong2017.extra.STATE");
                // valueOf throws if the state extra is missing or unknown, so the service must
                // always send one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                // Preparing clears progress and shows the new title; Stopped resets progress and
                // blanks the title unless it shows the no_track text; Playing refreshes the seek
                // bar, which restarts the updater; Paused shows play and starts the blink. Every
                // state change then redraws the rows.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // update track list in response
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alrilio.newchristmassong2017.broadcast.POSITION_CHANGED".equals(action)) {
                // get seek position (ms)
                if (seekBar != null) {
                    // The position extra is in milliseconds, the same unit the bar maximum uses,
                    // and defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.alrilio.newchristmassong2017.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.alrilio.newchristmassong2017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get now playing message
                String text = intent.getStringExtra("com.alrilio.newchristmassong2017.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, new text blanks the title
                // unless no_track is already showing: stopped, showing Song, receiving X gives an
                // empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // blank title when stopped and no other message is up
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.alrilio.newchristmassong2017.broadcast.TRACK_CHANGED".equals(action)) {
                // no action required
            } else if ("com.alrilio.newchristmassong2017.broadcast.ERROR".equals(action)) {
                // get error message string, if present
                String text = intent.getStringExtra("com.alrilio.newchristmassong2017.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }


    /**
     * Receiver for broadcasts (intents) sent by SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // results of setting a ringtone are not shown to the user
            if ("com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alrilio.newchristmassong2017.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Receiver for broadcasts (intents) sent by AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Receiver for broadcasts (intents) sent by PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results. isPlaying is computed before the playlist field
         * is replaced, so it compares the service's list with the old local list, and it is also
         * true when the service has no list yet. Loaded and expanded lists take the stored shuffle
         * and repeat modes, so preferences override whatever the list carried.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = ((audioService != null)
                    && (audioService.getPlaylist() == null || audioService
                    .getPlaylist().isSameAs(playlist)));

            if ("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio206027_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();
                    // A list that was just loaded is saved back at once, while an expanded one is
                    // not, because the manager already saves after expanding.
                    saveCurrentPlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A service paused on this list gets the blinking time display after the
                    // reload, since no Paused broadcast follows.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // saved playlist not available - try expanding instead
                expandPlaylist();
            } else if ("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio206027_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // stop progress icon on refresh action item, if present
                stopRefreshProgress();
            } else if ("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action required
            } else if ("com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.alrilio.newchristmassong2017.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error needs handling here: it stops the spinner. valueOf
                    // throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache item flags with the files on storage and with the
     * service's playback state, returning true when any flag changed so the rows are redrawn. The
     * activity field is dereferenced throughout doInBackground, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio206027 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is unavailable validateCache is false, so every item marked
                // downloaded is reset, since the file check is skipped rather than passed. When
                // downloads are not allowed, queued items are left queued.
                boolean validateCache = StorageUtils.isStorageAvailable();
                boolean validateQueue = StorageUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // get list in service to compare
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes isCurrentItem
                    // false for every row.
                    AudioItem playingItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // reset the status of each cached item that should not be shown
                    // as playing, paused or downloading
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            // When the service plays another playlist, playingItem is
                            // AudioItem.empty(), so no item in this list counts as current.
                            boolean isCurrentItem = audioItem.matches(playingItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // reset downloaded item if its cached file can't be confirmed
                                if (cacheItem.downloaded && !(validateCache && activity.hasCachedFile(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                if (validateQueue && status == CacheItem.CacheStatus.QUEUED) {
                                    // start download for a queued, downloadable, non-streaming item
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(
                                                audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // not the currently playing item - reset to stopped
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's flag follows the live service state: streaming,
                            // playing or paused. A stopped service leaves it unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // make sure no items whose cached files are gone
                    // still show up as downloaded
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.hasItem(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(validateCache && activity.hasCachedFile(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; nothing is redrawn after a cancel or
            // when no flag changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
