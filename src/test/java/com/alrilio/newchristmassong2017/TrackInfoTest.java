/*
 * Robolectric tests that put the same checks to two screen classes through shared helpers. Each
 * check launches a screen, gives it a one-track playlist or a tagged asset, picks "Track info"
 * from a row's context menu, and then reads the progress dialog and the info dialog that replaces
 * it. Tags come from ShadowMediaMetadataRetriever entries keyed by data source or path, and stream
 * status comes from a local HttpServer. The helpers share the host field and Robolectric's
 * latest-dialog record, so awaitInfo is only meaningful after select has started a request.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

/**
 * Track info from each screen's context menu: asset and file tags, a stream's Shoutcast status,
 * an unreachable status server, cancelling, and the dialog after the activity is recreated.
 */
@RunWith( RobolectricTestRunner.class )
public class TrackInfoTest
{
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host and nothing
     * launched in one test carries into the next.
     */
    private final TestHost host = new TestHost();

    @Test
    public void assetTagsOn205878() throws Exception
    {
        assetTags( Audio205878.class, "Embedded" );
    }

    /** 206027's listener (Audio206027_TagInfoListener) takes the title from the list, not the file. */
    @Test
    public void assetTagsOn206027() throws Exception
    {
        assetTags( Audio206027.class, "Track 2" );
    }

    @Test
    public void fileTagsOn205878() throws Exception
    {
        fileTags( Audio205878.class );
    }

    @Test
    public void fileTagsOn206027() throws Exception
    {
        fileTags( Audio206027.class );
    }

    @Test
    public void streamStatusOn205878() throws Exception
    {
        streamStatus( Audio205878.class );
    }

    @Test
    public void streamStatusOn206027() throws Exception
    {
        streamStatus( Audio206027.class );
    }

    @Test
    public void unreachableServerOn205878() throws Exception
    {
        unreachable( Audio205878.class );
    }

    /** 206027 also remembers the stream, so asking again fetches nothing and shows the same. */
    @Test
    public void unreachableServerOn206027IsNotAskedAgain() throws Exception
    {
        Audio206027 screen = (Audio206027) unreachable( Audio206027.class );
        // After the failed status fetch the screen holds the stream's uri, which is the first
        // track's uri.
        assertEquals( Audio206027_PlaylistManager.getCurrentPlaylist().get( 0 ).uri, screen.lastBadStreamUri );
        ShadowDialog.getLatestDialog().dismiss();
        select( screen, 0 );
        // Asking again for the remembered bad stream starts no task, yet the same basic dialog
        // still appears.
        assertNull( screen.metadataTask );
        checkBasic( awaitInfo() );
    }

    @Test
    public void cancellingOn205878StopsTheTask() throws Exception
    {
        // Each screen keeps its running task in a field with a different name, so the test passes
        // in a function that reads it.
        cancel( Audio205878.class, a -> ( (Audio205878) a ).pendingTask );
    }

    @Test
    public void cancellingOn206027StopsTheTask() throws Exception
    {
        cancel( Audio206027.class, a -> ( (Audio206027) a ).metadataTask );
    }

    @Test
    public void dialogComesBackAfterRotationOn205878() throws Exception
    {
        rotate( Audio205878.class, "Embedded" );
    }

    @Test
    public void dialogComesBackAfterRotationOn206027() throws Exception
    {
        rotate( Audio206027.class, "Track 2" );
    }

    @Test
    public void pendingInfoAfterRotationWhileThePlaylistLoadsOn205878() throws Exception
    {
        rotatePending( Audio205878.class, "Embedded" );
    }

    @Test
    public void pendingInfoAfterRotationWhileThePlaylistLoadsOn206027() throws Exception
    {
        rotatePending( Audio206027.class, "Track 2" );
    }

    private ActivityController<? extends Activity> assetTags( Class<? extends Activity> screen, String title )
            throws Exception
    {
        ActivityController<? extends Activity> controller = withTags( screen );
        // Row 1 is the second track, the tagged asset; while its tags are read the screen first
        // shows a progress dialog.
        assertTrue( select( controller.get(), 1 ) instanceof ProgressDialog );
        Dialog info = awaitInfo();
        assertEquals( title, text( info, R.id.title_text ) );
        assertEquals( "Singer", text( info, R.id.artist_text ) );
        assertEquals( "Album", text( info, R.id.album_text ) );
        // No year tag is registered and an asset is not a stream, so both of these headings stay
        // hidden.
        assertEquals( View.GONE, info.findViewById( R.id.year_heading ).getVisibility() );
        assertEquals( View.GONE, info.findViewById( R.id.shoutcast_heading ).getVisibility() );
        assertEquals( "Second track", text( info, R.id.description_text ) );
        return controller;
    }

    /** The screen started with tags in its second track, an asset. */
    private ActivityController<? extends Activity> withTags( Class<? extends Activity> screen ) throws Exception
    {
        // an asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
        AssetFileDescriptor fd = host.app.getAssets().openFd( "track2.wav" );
        // Tags are looked up by data source, so this key is built from the asset's descriptor,
        // offset and length; with the transform above it becomes "asset@" plus the offset,
        // matching the source the retriever is given for the same asset.
        DataSource track2 = DataSource.toDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
        ShadowMediaMetadataRetriever.addMetadata( track2, MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded" );
        ShadowMediaMetadataRetriever.addMetadata( track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer" );
        ShadowMediaMetadataRetriever.addMetadata( track2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album" );
        // The metadata is registered before launch, so it is already in place when the screen
        // reads the track.
        return host.launch( screen );
    }

    private void fileTags( Class<? extends Activity> screen ) throws Exception
    {
        File file = new File( host.app.getFilesDir(), "carol.wav" );
        // An empty file is enough, since its tags come from the shadow keyed by the path, but the
        // file must exist.
        file.createNewFile();
        // Only the year is registered, so the checks below expect the artist line and the album
        // line to be hidden.
        ShadowMediaMetadataRetriever.addMetadata( file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999" );
        Activity activity = open( screen, file.getPath(), "file" );
        assertTrue( select( activity, 0 ) instanceof ProgressDialog );
        Dialog info = awaitInfo();
        // no embedded title: the list's
        assertEquals( "Radio", text( info, R.id.title_text ) );
        assertEquals( "1999", text( info, R.id.year_text ) );
        assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );
        assertEquals( View.GONE, info.findViewById( R.id.album_line ).getVisibility() );
        assertEquals( "On air", text( info, R.id.description_text ) );
    }

    private void streamStatus( Class<? extends Activity> screen ) throws Exception
    {
        // Read against the assertions below: 12 listeners, 1 giving "Online", 30 peak, 100 max, 8
        // unique, 128 kbps, and everything after the sixth comma, comma included, as the song.
        HttpServer server = TestHost.serve( "/7.html", "text/html",
                "<html><body>12,1,30,100,8,128,Carols, live</body></html>".getBytes( "UTF-8" ) );
        try
        {
            // Only the status page is served; the stream path itself is never fetched with
            // content.
            Activity activity = open( screen, TestHost.url( server, "/stream" ), "stream" );
            assertTrue( select( activity, 0 ) instanceof ProgressDialog );
            Dialog info = awaitInfo();
            // The dialog joins its lines with the platform line separator, so the expected strings
            // are built with it rather than with a literal newline.
            String nl = System.getProperty( "line.separator" );
            // Expected title: the list's title, a blank line, then the song from the status page.
            assertEquals( "Radio" + nl + nl + "Carols, live", text( info, R.id.title_text ) );
            assertEquals( "Online" + nl + "Listeners: 12 (8 unique)" + nl + "Peak listeners: 30" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text( info, R.id.shoutcast_text ) );
            assertEquals( View.GONE, info.findViewById( R.id.artist_heading ).getVisibility() );
            assertEquals( "On air", text( info, R.id.description_text ) );
        }
        finally
        {
            server.stop( 0 );
        }
    }

    private Activity unreachable( Class<? extends Activity> screen ) throws Exception
    {
        HttpServer server = TestHost.serve( "/7.html", "text/html", new byte[0] );
        // The server is stopped at once, so the URL names a port with no listener and the status
        // fetch fails; the dialog then shows only the list's fields.
        server.stop( 0 );
        Activity activity = open( screen, TestHost.url( server, "/stream" ), "stream" );
        select( activity, 0 );
        checkBasic( awaitInfo() );
        return activity;
    }

    private void checkBasic( Dialog info )
    {
        assertEquals( "Radio", text( info, R.id.title_text ) );
        assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
        assertEquals( View.GONE, info.findViewById( R.id.artist_text ).getVisibility() );
        assertEquals( "On air", text( info, R.id.description_text ) );
    }

    private void cancel( Class<? extends Activity> screen, Function<Activity, MetadataTask> task ) throws Exception
    {
        final CountDownLatch asked = new CountDownLatch( 1 );
        // The first latch signals that the request reached the server, and the second holds back
        // the reply until the test releases it.
        final CountDownLatch answer = new CountDownLatch( 1 );
        HttpServer server = TestHost.serve( "/none", "text/html", new byte[0] );
        // a status server that answers only when the test lets it
        server.createContext( "/7.html", exchange ->
        {
            asked.countDown();
            try
            {
                answer.await();
            }
            catch ( InterruptedException e )
            {
                // Re-setting the interrupt flag keeps the interruption visible to the server's
                // handler thread.
                Thread.currentThread().interrupt();
            }
            byte[] body = "1,1,1,1,1,1,Late".getBytes( "UTF-8" );
            exchange.sendResponseHeaders( 200, body.length );
            OutputStream out = exchange.getResponseBody();
            out.write( body );
            out.close();
        } );
        try
        {
            Activity activity = open( screen, TestHost.url( server, "/stream" ), "stream" );
            Dialog progress = select( activity, 0 );
            // Waiting here means the cancel below happens while the task is blocked on the
            // network, not before it starts.
            TestHost.await( () -> asked.getCount() == 0 );
            // The task is captured before cancelling so its state can still be checked afterwards.
            MetadataTask running = task.apply( activity );
            // cancel, unlike dismiss, fires the dialog's cancel listener, which is the path under
            // test.
            progress.cancel();
            TestHost.idle();
            assertTrue( running.isCancelled() );
            assertFalse( progress.isShowing() );
            // The reply is released only after the cancellation is asserted, so the late result
            // arrives at a task that is already cancelled.
            answer.countDown();
            TestHost.await( () -> running.getStatus() == AsyncTask.Status.FINISHED );
            // The late result opens no info dialog: the most recent dialog is still the progress
            // one.
            assertTrue( ShadowDialog.getLatestDialog() == progress );
        }
        finally
        {
            // Counting down again is harmless once the latch is at zero, and it keeps a failed
            // assertion from leaving the handler blocked, which would stall stop.
            answer.countDown();
            server.stop( 0 );
        }
    }

    private void rotate( Class<? extends Activity> screen, String title ) throws Exception
    {
        ActivityController<? extends Activity> controller = assetTags( screen, title );
        // At this point the latest dialog is the info dialog that assetTags checked.
        Dialog before = ShadowDialog.getLatestDialog();
        recreate( controller );
        Dialog info = ShadowDialog.getLatestDialog();
        // The recreated screen must show a new dialog instance, not the old activity's.
        assertTrue( info != before && info.isShowing() );
        assertEquals( title, text( info, R.id.title_text ) );
        assertEquals( "Singer", text( info, R.id.artist_text ) );
        assertEquals( "Second track", text( info, R.id.description_text ) );
    }

    /**
     * Recreated while the asset's info is still being read and the manager is loading the playlist,
     * so the new screen asks again before it has a playlist.
     */
    private void rotatePending( Class<? extends Activity> screen, String title ) throws Exception
    {
        List<Runnable> held = new ArrayList<Runnable>();
        // Tasks handed to the AsyncTask executor are held in the list instead of running, so the
        // asset read stays pending across the recreation.
        ShadowPausedAsyncTask.overrideExecutor( held::add );
        ActivityController<? extends Activity> controller = withTags( screen );
        select( controller.get(), 1 );
        // commit writes synchronously, so the recreated screen already sees the loading status.
        host.app.getSharedPreferences( TestHost.PACKAGE + screen.getSimpleName() + ".PlaylistManager", 0 ).edit()
                .putString( "STATUS", "LOADING" ).commit();
        recreate( controller );
        // A copy is iterated because a held task may submit another one, which would change the
        // list during iteration.
        new ArrayList<Runnable>( held ).forEach( Runnable::run );
        assertEquals( title, text( awaitInfo(), R.id.title_text ) );
    }

    /**
     * Recreates the screen with the framework's part that Robolectric's showDialog shadow leaves
     * out: dialogs showing through showDialog when the state is saved are dismissed with the old
     * activity and shown again by the new one.
     */
    private static void recreate( ActivityController<? extends Activity> controller )
    {
        List<Dialog> showing = new ArrayList<Dialog>();
        List<Integer> ids = new ArrayList<Integer>();
        // Only ids 0 to 19 are scanned, so a dialog shown with a higher id would not be restored.
        for ( int id = 0; id < 20; id++ )
        {
            Dialog dialog = shadowOf( controller.get() ).getDialogById( id );
            if ( dialog != null && dialog.isShowing() )
            {
                showing.add( dialog );
                ids.add( id );
            }
        }
        // The showing dialogs are collected before this call, because afterwards controller.get()
        // returns the new activity.
        controller.recreate();
        showing.forEach( Dialog::dismiss );
        // showDialog on the new activity builds each dialog again through its own creation path,
        // under the same ids.
        ids.forEach( controller.get()::showDialog );
        // Runs the main-looper work the recreation and the new dialogs posted.
        TestHost.idle();
    }

    /** The screen with one track, "Radio" / "On air", put in its list as an expanded playlist. */
    private Activity open( Class<? extends Activity> screen, String uri, String type )
    {
        Activity activity = host.launch( screen ).get();
        // The arrays are parallel, one entry per track: uri, title, description and type, all at
        // index 0.
        host.expandPlaylist( activity, new Playlist.PlaylistExpander( "test", "Test" ).withTracks( new String[] { uri },
                new String[] { "Radio" }, new String[] { "On air" }, new String[] { type } ).build() );
        return activity;
    }

    /** Long-presses the row and picks "Track info"; returns the dialog then showing. */
    private Dialog select( Activity activity, int row )
    {
        // contextItem supplies the row's menu item titled "Track info", and the screen must report
        // it as handled by returning true.
        assertTrue( activity.onContextItemSelected(
                TestHost.contextItem( activity, row, item -> "Track info".equals( item.getTitle().toString() ) ) ) );
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog awaitInfo() throws Exception
    {
        // Polls until the progress dialog has been replaced by a showing AlertDialog, the info
        // dialog.
        TestHost.await( () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() );
        return ShadowDialog.getLatestDialog();
    }

    private static String text( Dialog dialog, int id )
    {
        TextView view = (TextView) dialog.findViewById( id );
        // Checking visibility first makes a hidden view fail the test instead of returning
        // whatever text it still holds.
        assertEquals( View.VISIBLE, view.getVisibility() );
        return view.getText().toString();
    }
}
