/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. A load reads a playlist file, rejects it as stale when its
 * timestamp falls outside the allowed age, and publishes a loaded playlist in the static current
 * playlist. An expand builds a new playlist from that current one plus track arrays read from
 * string-array resources, optionally saving it afterwards, and a save writes the current playlist
 * to a named file. Every step records a status both in a volatile field and in private shared
 * preferences, so the static status checks can read the last state from any context. A cancel
 * request is caught in onStartCommand, before it is queued, and flags the running file task and
 * expander so the request being handled can report itself as cancelled.
 */
package com.alrilio.newchristmassong2017;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio205878_PlaylistManager extends IntentService
{
    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread; volatile makes the write visible to the worker's
     * checks.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance and can be read through getCurrentPlaylist; it
     * is replaced by a successful load or expand and is the source for both expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written by setStatus; broadcasts copy its name into their STATUS
     * extra, while the static checks read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file task of the most recent load or save, kept in a field so onStartCommand and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * The expander of the most recent expand request, held in a field for the same reason, so a
     * cancel can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Loads filename through a new file task and turns it into a playlist only when the file's
     * timestamp is within maxAgeMillis of the time taken just before loading; a maxAgeMillis of
     * zero or less disables the check. With a one-day limit, a file stamped two days ago gives
     * STALE and null, and a timestamp in the future gives a negative age, which is also STALE.
     * Every path other than FRESH returns null.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillis )
    {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if ( fileTask != null )
        {
            try
            {
                long now = System.currentTimeMillis();
                fileTask.load( this, filename );
                // A task that was cancelled or failed without throwing leaves the status at the
                // caller's LOADING and returns null.
                if ( fileTask.isCancelled() == false && fileTask.hasFailed() == false )
                {
                    long age = now - fileTask.timestamp;
                    if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = fileTask.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch ( FileNotFoundException fnfEx )
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one to give NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ioEx )
            {
                ioEx.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    public Audio205878_PlaylistManager()
    {
        // The name is given to the worker thread that IntentService creates.
        super( "Audio205878_PlaylistManager" );
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none has been stored yet;
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStoredStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager", Context.MODE_PRIVATE );
        if ( settings != null )
        {
            if ( settings.contains( "STATUS" ) )
            {
                status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return status;
    }

    /**
     * Lets other code replace the static playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename, or sets
     * ERROR_SAVING and broadcasts an error. A null playlist, a null or empty filename, or an
     * IOException from the write all take the error path; the exception's stack trace is printed
     * and not passed on.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        boolean saved = false;
        if ( playlist != null && filename != null && "".equals( filename ) == false )
        {
            setStatus( PlaylistStatus.SAVING );
            fileTask = new Playlist.PlaylistFile( playlist );
            if ( fileTask != null )
            {
                try
                {
                    fileTask.save( this ,filename );
                    setStatus( PlaylistStatus.SAVED );
                    saved = true;
                }
                catch ( IOException ioEx )
                {
                    ioEx.printStackTrace();
                }
            }
        }
        if ( saved )
        {
            Intent savedIntent = new Intent();
            savedIntent.setAction( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            savedIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME", filename );
            sendBroadcast( savedIntent );
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Updates the in-memory status and persists it with a synchronous commit, so a status check
     * made right after this returns sees the new value.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager", Context.MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", newStatus.name() );

                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with the current status name; the filename and playlist id extras are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null )
        {
            errorIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null )
        {
            errorIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( errorIntent );
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a service
     * instance, for example from an activity, and reflect the last step any instance recorded.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStoredStatus( context );
        if ( status == PlaylistStatus.EXPANDING )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStoredStatus( context );
        if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStoredStatus( context );
        if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // The file task is marked cancelled only when the status is not SAVING, so a write under
        // way is left to finish; a pending or running expander is cancelled in every case.
        if ( status != PlaylistStatus.SAVING && fileTask != null && ( fileTask.isPending() || fileTask.isRunning() ) )
        {
            fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread, dispatching on the action to load,
     * expand or save; a CANCEL that reaches here does nothing because onStartCommand has already
     * acted on it.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.LOAD".equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME" );
                // Defaults to one day when the extra is absent; passing zero or a negative value
                // accepts a file of any age.
                long maxAgeMillis = intent.getLongExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
                Playlist playlist = null;
                if ( filename != null && "".equals( filename ) == false )
                {
                    playlist = loadPlaylist( filename, maxAgeMillis );
                    // A cancel that arrived during loading overrides whatever loadPlaylist
                    // produced, even a loaded playlist, so the request ends as CANCELLED_LOADING.
                    if ( cancelled == false && ( fileTask == null || fileTask.isCancelled() == false ) && ( expander == null || expander.isCancelled() == false ) )
                    {
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // The current playlist is replaced only here, after the cancel
                                // check, so a cancelled load never publishes its result.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME", filename );
                                sendBroadcast( loadedIntent );
                            }
                        }
                        else
                        {
                            // The STATUS extra here is STALE, NOT_FOUND or ERROR_LOADING, or
                            // LOADING if the file task was cancelled or failed without an exception.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            notLoadedIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.STATUS", status.name() );
                            notLoadedIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( notLoadedIntent );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
                else
                {
                    // A missing or empty filename is reported as a loading error without touching
                    // any file.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.EXPAND".equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion starts from the playlist held in the static field, so a load or
                // setCurrentPlaylist must have supplied one earlier; otherwise this ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if ( oldPlaylist != null )
                {
                    String playlistId = oldPlaylist.id;
                    int filesResourceId = intent.getIntExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResourceId = intent.getIntExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResourceId = intent.getIntExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResourceId = intent.getIntExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String filename = intent.getStringExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME" );
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty; a null filename still passes this test, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ( "".equals( filename ) == false ) && intent.getBooleanExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                    }
                    else
                    {
                        if ( oldPlaylist != null )
                        {
                            Resources resources = getResources();
                            if ( resources != null )
                            {
                                // The expander takes the id and title from the old playlist, and
                                // its description, genre, author and artwork URL are copied just
                                // below, so these carry over while the tracks come from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.title );
                                if ( expander != null )
                                {
                                    String[] files = resources.getStringArray( filesResourceId );
                                    String[] titles = resources.getStringArray( titlesResourceId );
                                    String[] descriptions = resources.getStringArray( descriptionsResourceId );
                                    String[] trackTypes = resources.getStringArray( trackTypesResourceId );
                                    expander.description = oldPlaylist.description;
                                    expander.genre = oldPlaylist.genre;
                                    expander.author = oldPlaylist.author;
                                    expander.artworkUrl = oldPlaylist.artworkUrl;
                                    newPlaylist = expander.withTracks( files, titles, descriptions, trackTypes ).build();
                                }
                            }
                        }
                    }
                    // Checked after the build, so a cancel from onStartCommand that reached the
                    // expander turns the outcome into CANCELLED_EXPANDING even if a playlist was
                    // produced.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else
                    {
                        if ( newPlaylist != null )
                        {
                            // EXPANDED is set before the optional save, so a following save moves
                            // the status on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus( PlaylistStatus.EXPANDED );
                            if ( newPlaylist != null )
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                                expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                currentPlaylist = newPlaylist;
                                expandedIntent.putExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
                                sendBroadcast( expandedIntent );
                            }
                            if ( saveAfterExpanding )
                            {
                                savePlaylist( newPlaylist, filename );
                            }
                        }
                        else if ( cancelled == false )
                        {
                            // When the cancel flag is set, a missing result raises no expansion
                            // error here.
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlistId );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.SAVE".equals( action ) )
            {
                // SAVING is set here and again inside savePlaylist; a null current playlist or an
                // empty filename ends as ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( "com.alrilio.newchristmassong2017.PlaylistManager.extra.FILENAME" );
                savePlaylist( currentPlaylist, filename );
            }
            else if ( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
     * a request that onHandleIntent is still working on; the CANCEL intent is still passed to the
     * superclass and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            String action = intent.getAction();
            if ( "com.alrilio.newchristmassong2017.Audio205878.PlaylistManager.action.CANCEL".equals( action ) )
            {
                cancelled = true;
                if ( fileTask != null )
                {
                    fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if ( expander != null )
                {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any file task or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
