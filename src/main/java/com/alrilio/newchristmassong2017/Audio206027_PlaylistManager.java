/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * announces each outcome with a broadcast. A static currentPlaylist carries results between
 * intents: a successful load or expand replaces it, EXPAND reads it as its source, and SAVE writes
 * it to a file. Every status change goes to the volatile field and to private SharedPreferences,
 * so other components can poll progress through readStatus and the is… helpers. Cancel requests
 * are handled in onStartCommand on the main thread, which marks the active file or expand task and
 * sets a flag that onHandleIntent checks after loading or expanding.
 */
package com.alrilio.newchristmassong2017;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through broadcasts.
 */
public class Audio206027_PlaylistManager extends IntentService {
    /**
     * onHandleIntent compares these action strings with equals; an intent with any other action is
     * ignored.
     */
    public static final String ACTION_LOAD = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_STATUS carries a PlaylistStatus constant's name(), so receivers can rebuild it with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_FILENAME = "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alrilio.newchristmassong2017.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alrilio.newchristmassong2017.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alrilio.newchristmassong2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alrilio.newchristmassong2017.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alrilio.newchristmassong2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.alrilio.newchristmassong2017.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.alrilio.newchristmassong2017.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT, so receivers filter on the action
     * string.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file that stores the last status under KEY_STATUS, so the status can be
     * read without a reference to the running service.
     */
    private static final String PREFERENCES_NAME = "com.alrilio.newchristmassong2017.Audio206027.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single intent and is shared across service instances in
     * the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent and never reset in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio206027_PlaylistManager() {
        super("Audio206027_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains(KEY_STATUS)) {
            String name = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * EXPANDING counts as loading, so a caller sees loading from the start of LOAD through the end
     * of a following EXPAND.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;

    }

    /**
     * EXPANDING also counts as saving, so while an expand runs both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops any running file or expand task when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel the expand and file tasks.
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) &&
                    (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((expandTask != null) &&
                (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String action;
        String playlistID = null;

        // IntentService can pass a null intent, for example when the process restarts the service.
        if (intent == null) {
            return;
        }

        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist result = null;
            long maxAge;

            // Status becomes LOADING before any work, so isLoading reports true for the whole
            // load, even when the filename check below fails.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day are treated as stale.
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if ((filename != null) &&
                    !"".equals(filename)) {
                result = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancel that arrives during
                // load() is reported as CANCELLED_LOADING even when a playlist came back.
                if (cancelled || ((fileTask != null) && fileTask.isCancelled()) ||
                        ((expandTask != null) && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result leaves whatever status loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, and the failure broadcast carries it so
                    // receivers can tell why.
                    if (result != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = result;
                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(successIntent);
                    } else {
                        Intent failureIntent = new Intent();
                        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failureIntent.putExtra(EXTRA_STATUS, status.name());
                        failureIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(failureIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            int filesID, titlesID, descriptionsID, trackTypesID;
            Playlist result = null;
            Resources res;
            boolean saveAfterExpanding = false;

            // A local copy keeps this expand working on one playlist even if setCurrentPlaylist
            // runs on another thread meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                playlistID = sourcePlaylist.id;
                // A missing resource extra gives 0, which is not a valid resource ID, so
                // getStringArray would throw Resources.NotFoundException.
                filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                // A cancel that arrived before this point skips the expansion and reports
                // CANCELLED_EXPANDING at once.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    res = getResources();
                    if (res != null) {
                        // The expander is built from the source's id and title, and the other
                        // metadata is copied onto it before build().
                        expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expandTask != null) {
                            String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;

                            filesArray = res.getStringArray(filesID);
                            titlesArray = res.getStringArray(titlesID);
                            descriptionsArray = res.getStringArray(descriptionsID);
                            trackTypesArray = res.getStringArray(trackTypesID);
                            expandTask.description = sourcePlaylist.description;
                            expandTask.genre = sourcePlaylist.genre;
                            expandTask.author = sourcePlaylist.author;
                            expandTask.artworkUrl = sourcePlaylist.artworkUrl;
                            result = expandTask.withTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // Checked after build(), so a cancel that arrives during expansion wins over any
                // result.
                if ((expandTask != null) && expandTask.isCancelled()) {
                    // Cancelled while expanding.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (result != null) {
                    // EXPANDED is stored before the broadcast; a following save then moves the
                    // status to SAVING and on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (result != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(successIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // With no current playlist the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist checks its arguments itself, so a null currentPlaylist or a missing
            // filename ends as ERROR_SAVING with an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Loads a Playlist from a file.
     *
     * @param filename The name of the file containing the Playlist to load.
     * @param maxAge   The maximum age in milliseconds; if greater than zero, a
     *                 file older than this (or dated in the future) is treated
     *                 as stale and not loaded.
     * @return The Playlist loaded from the file, or null if it was stale,
     * missing, cancelled or failed to load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Each load gets a new PlaylistFile, which replaces the field so a cancel request reaches
        // the task now running.
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            // now is taken before load(), so the time spent reading is not added to the file's
            // age.
            long now = 0;
            long age = 0;
            try {
                now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING,
                // because neither branch below runs.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    age = now - fileTask.timestamp;
                    // For example, with maxAge 86400000 and a file modified 25 hours ago, age is
                    // 90000000 and the file is STALE. A negative age means timestamp lies in
                    // the future. A maxAge of 0 or less turns the check off.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any invalid argument falls through to the ERROR_SAVING broadcast at the end of the
        // method.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new file task replaces the field, so onDestroy can see that a save is running
            // and, while the status is SAVING, leaves it alone.
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent successIntent = new Intent();
                successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(successIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field, then persists the name with commit(), which writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name, and adds the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a CANCEL
     * takes effect at once instead of waiting behind the task that onHandleIntent is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any task that is still pending
            // or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
