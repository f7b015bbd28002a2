/*
 * Exercises the SAVE, LOAD, EXPAND and CANCEL actions of the two playlist managers, and the status
 * they store. Each manager is described by one row of MANAGERS. Its static methods are found by
 * reflection and invoked through call, so one loop checks both managers even though their status
 * readers and helper names differ. A typical test subscribes to the manager's broadcasts with
 * host.listen, puts a list in place with save, and runs a job built by host.managerJob. It then
 * reads the extras of the latest broadcast and the status the manager reports.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;

/** Both playlist managers' actions, each started by the intent its screen sends. */
@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
    private static final String PKG = TestHost.PACKAGE;
    /**
     * Prefix of the extra keys the managers use; extra and load append names such as FILENAME or
     * MAX_AGE_MILLISECS to it.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, used as the usual maximum age.
     */
    private static final long DAY = 86400000L;
    /** Each manager's screen, its status reader and its helpers: expanding, loading, saving. */
    private static final String[][] MANAGERS = {
            { "Audio205878", "readStoredStatus", "isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding" },
            { "Audio206027", "readStatus", "isExpanding", "isLoading", "isSaving" } };

    /**
     * JUnit creates a new instance for every test, so each test gets its own host.
     */
    private final TestHost host = new TestHost();

    /** Calls a static method of the manager: with no argument, a Playlist or the app. */
    private Object call( String[] m, String name, Object... args ) throws Exception
    {
        // Picks the parameter type from the method name: a name starting with set takes a
        // Playlist, any other one-argument method takes a ContextWrapper, and no argument means no
        // parameters. Callers cast a null Playlist so that varargs sees one null element rather
        // than a null array.
        Class<?>[] types = args.length == 0 ? new Class<?>[0]
                : new Class<?>[] { name.startsWith( "set" ) ? Playlist.class : ContextWrapper.class };
        // The class name is the package prefix, the screen name and _PlaylistManager; invoking
        // with a null receiver works because these methods are static.
        return Class.forName( PKG + m[0] + "_PlaylistManager" ).getDeclaredMethod( name, types ).invoke( null, args );
    }

    private PlaylistStatus status( String[] m ) throws Exception
    {
        // m[1] names the manager's status reader, called with the application.
        return (PlaylistStatus) call( m, m[1], (ContextWrapper) host.app );
    }

    private static String broadcast( String[] m, String name )
    {
        return TestHost.managerBroadcast( m[0], name );
    }

    private String extra( String[] m, String broadcast, String name )
    {
        // host.last gives the latest intent received for that broadcast, or null if none arrived,
        // as cancelDropsTheQueuedLoad relies on; the extra is read by its full key.
        return host.last( broadcast( m, broadcast ) ).getStringExtra( EXTRA + name );
    }

    private int array( String[] m, String name )
    {
        // Looks up the screen's own arrays by name, such as Audio205878_track_files; an unknown
        // name gives 0.
        return host.app.getResources().getIdentifier( m[0] + "_track_" + name, "array", host.app.getPackageName() );
    }

    /** Saves the screen's list (its own arrays) through the manager's SAVE action. */
    private Playlist save( String[] m ) throws Exception
    {
        // Built from the same four arrays the managers expand, with storage key "key", which
        // EXPAND later reports as the playlist id.
        Playlist.Builder builder = new Playlist.Builder( host.app ).fromResources( host.app, array( m, "files" ),
                array( m, "titles" ), array( m, "descriptions" ), array( m, "types" ) );
        builder.storageKey = "key";
        Playlist list = builder.build();
        // The list becomes the manager's current one, and SAVE then writes it to a file named
        // after the screen, which later LOADs in the same test read back.
        call( m, "setCurrentPlaylist", list );
        host.run( host.managerJob( m[0], "SAVE", m[0] + ".json" ) );
        return list;
    }

    /** Gives the saved file this age, then runs LOAD with this maximum age. */
    private void load( String[] m, long age, long maxAge ) throws Exception
    {
        // The file must already exist from an earlier save, since it is read before it is changed.
        File file = new File( host.app.getFilesDir(), m[0] + ".json" );
        JSONObject json = new JSONObject( new String( Files.readAllBytes( file.toPath() ), "UTF-8" ) );
        // The timestamp becomes now minus age, so a negative age dates the save in the future; the
        // LOAD then compares that age with MAX_AGE_MILLISECS.
        json.put( "timestamp", System.currentTimeMillis() - age );
        Files.write( file.toPath(), json.toString().getBytes( "UTF-8" ) );
        host.run( host.managerJob( m[0], "LOAD", m[0] + ".json" ).putExtra( EXTRA + "MAX_AGE_MILLISECS", maxAge ) );
    }

    @Test
    public void saveWritesTheCurrentListAndSaysSo() throws Exception
    {
        // A good save broadcasts the file name and leaves the status SAVED. A save with no current
        // list broadcasts ERROR with the status ERROR_SAVING.
        for ( String[] m : MANAGERS )
        {
            host.listen( broadcast( m, "PLAYLIST_SAVED" ), broadcast( m, "ERROR" ) );
            save( m );
            assertEquals( m[0] + ".json", extra( m, "PLAYLIST_SAVED", "FILENAME" ) );
            assertEquals( PlaylistStatus.SAVED, status( m ) );

            call( m, "setCurrentPlaylist", (Playlist) null );
            host.run( host.managerJob( m[0], "SAVE", m[0] + ".json" ) );
            assertEquals( "ERROR_SAVING", extra( m, "ERROR", "STATUS" ) );
        }
    }

    @Test
    public void loadOfAFreshFileHandsOnTheSavedList() throws Exception
    {
        // Loading a file aged 0 under a one-day limit broadcasts the file name, installs a new
        // Playlist object equal in content to the saved one, and reports FRESH.
        for ( String[] m : MANAGERS )
        {
            host.listen( broadcast( m, "PLAYLIST_LOADED" ) );
            Playlist saved = save( m );
            load( m, 0, DAY );
            assertEquals( m[0] + ".json", extra( m, "PLAYLIST_LOADED", "FILENAME" ) );
            Playlist loaded = (Playlist) call( m, "getCurrentPlaylist" );
            assertNotSame( saved, loaded );
            assertTrue( saved.isEqualTo( loaded ) );
            assertEquals( PlaylistStatus.FRESH, status( m ) );
        }
    }

    @Test
    public void loadOfAStaleMissingOrUnreadableFileSaysWhyNothingLoaded() throws Exception
    {
        // Written once for both managers; an opening brace with no closing one makes it
        // unparseable JSON.
        Files.write( new File( host.app.getFilesDir(), "broken.json" ).toPath(), "{ not json".getBytes( "UTF-8" ) );
        for ( String[] m : MANAGERS )
        {
            host.listen( broadcast( m, "PLAYLIST_NOT_LOADED" ), broadcast( m, "ERROR" ) );
            save( m );
            // Age and maximum age: just under the limit, just over it, saved in the future, no limit.
            long[][] cases = { { DAY - 5000, DAY }, { DAY + 1, DAY }, { -60000, DAY }, { 100 * DAY, 0 } };
            for ( int i = 0; i < cases.length; i++ )
            {
                load( m, cases[i][0], cases[i][1] );
                // Cases 0 and 3 are FRESH: DAY minus 5000 is under DAY, and a maximum age of 0
                // accepts even 100 days. Cases 1 and 2, one millisecond over and a minute in the
                // future, are STALE. The message m[0] + i names the failing case.
                assertEquals( m[0] + i, i % 3 == 0 ? PlaylistStatus.FRESH : PlaylistStatus.STALE, status( m ) );
            }
            // Only the latest NOT_LOADED broadcast is read, which is case 2's, since case 3
            // loaded.
            assertEquals( "STALE", extra( m, "PLAYLIST_NOT_LOADED", "STATUS" ) );
            host.run( host.managerJob( m[0], "LOAD", "missing.json" ) );
            assertEquals( "NOT_FOUND", extra( m, "PLAYLIST_NOT_LOADED", "STATUS" ) );
            host.run( host.managerJob( m[0], "LOAD", "broken.json" ) );
            assertEquals( "ERROR_LOADING", extra( m, "PLAYLIST_NOT_LOADED", "STATUS" ) );
            // An empty file name fails differently from a missing file: it arrives as an ERROR
            // broadcast rather than PLAYLIST_NOT_LOADED.
            host.run( host.managerJob( m[0], "LOAD", "" ) );
            assertEquals( "ERROR_LOADING", extra( m, "ERROR", "STATUS" ) );
        }
    }

    @Test
    public void expandBuildsTheListFromTheArraysThenSavesIt() throws Exception
    {
        // EXPAND rebuilds the list from the four arrays, keeps the title of the current list, and
        // reports its storage key as PLAYLIST_ID. With SAVE_AFTER_EXPANDING true, it also saves to
        // expanded.json.
        for ( String[] m : MANAGERS )
        {
            host.listen( broadcast( m, "PLAYLIST_EXPANDED" ), broadcast( m, "PLAYLIST_SAVED" ), broadcast( m, "ERROR" ) );
            Playlist saved = save( m );
            // The title is set on the object handed to setCurrentPlaylist, so a matching title
            // afterwards shows that the expansion carried it over.
            saved.title = "Title";
            host.run( host.managerJob( m[0], "EXPAND", "expanded.json" ).putExtra( EXTRA + "FILES_RES_ID", array( m, "files" ) )
                    .putExtra( EXTRA + "TITLES_RES_ID", array( m, "titles" ) )
                    .putExtra( EXTRA + "DESCRIPTIONS_RES_ID", array( m, "descriptions" ) )
                    .putExtra( EXTRA + "TRACK_TYPES_RES_ID", array( m, "types" ) )
                    .putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true ) );
            assertEquals( "key", extra( m, "PLAYLIST_EXPANDED", "PLAYLIST_ID" ) );
            Playlist expanded = (Playlist) call( m, "getCurrentPlaylist" );
            assertNotSame( saved, expanded );
            assertTrue( expanded.hasSameTracks( saved ) );
            assertEquals( "Title", expanded.title );
            assertEquals( "expanded.json", extra( m, "PLAYLIST_SAVED", "FILENAME" ) );
            assertEquals( PlaylistStatus.SAVED, status( m ) );

            // With no list to expand from, the expansion fails.
            call( m, "setCurrentPlaylist", (Playlist) null );
            host.run( host.managerJob( m[0], "EXPAND", m[0] + ".json" ) );
            assertEquals( "ERROR_EXPANDING", extra( m, "ERROR", "STATUS" ) );
        }
    }

    @Test
    public void cancelDropsTheQueuedLoad() throws Exception
    {
        // The LOAD intent is handed to the service when it is built, but a CANCEL arrives through
        // onStartCommand before handleIntent runs the load. The load then ends with
        // CANCELLED_LOADING and no PLAYLIST_LOADED.
        for ( String[] m : MANAGERS )
        {
            host.listen( broadcast( m, "PLAYLIST_LOADED" ), broadcast( m, "ERROR" ) );
            save( m );
            Intent load = host.managerJob( m[0], "LOAD", m[0] + ".json" );
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
                    Class.forName( load.getComponent().getClassName() ).asSubclass( IntentService.class ), load ).create();
            service.get().onStartCommand( host.managerJob( m[0], "CANCEL", null ), 0, 1 );
            service.handleIntent();
            assertEquals( "CANCELLED_LOADING", extra( m, "ERROR", "STATUS" ) );
            assertNull( host.last( broadcast( m, "PLAYLIST_LOADED" ) ) );
            service.destroy();
        }
    }

    @Test
    public void helpersReadTheStoredStatus() throws Exception
    {
        // Rows follow stored, columns follow the helpers in m[2] to m[4]. EXPANDING makes all
        // three helpers true, LOADING only the second, SAVING only the third and NOT_FOUND none,
        // for both managers.
        String[] stored = { "EXPANDING", "LOADING", "SAVING", "NOT_FOUND" };
        boolean[][] busy = { { true, true, true }, { false, true, false }, { false, false, true }, { false, false, false } };
        for ( String[] m : MANAGERS )
        {
            // With nothing stored yet, the reader reports UNKNOWN.
            assertEquals( PlaylistStatus.UNKNOWN, status( m ) );
            for ( int i = 0; i < stored.length; i++ )
            {
                // What a manager stopped in the middle of an action leaves behind.
                host.app.getSharedPreferences( PKG + m[0] + ".PlaylistManager", 0 ).edit().putString( "STATUS", stored[i] ).commit();
                assertEquals( stored[i], status( m ).name() );
                for ( int h = 0; h < 3; h++ )
                {
                    // The failure message joins the screen, the status and the helper index, for
                    // example Audio206027SAVING2.
                    assertEquals( m[0] + stored[i] + h, busy[i][h], call( m, m[2 + h], (ContextWrapper) host.app ) );
                }
            }
        }
    }
}
