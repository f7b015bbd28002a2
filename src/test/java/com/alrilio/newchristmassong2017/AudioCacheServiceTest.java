/*
 * Robolectric tests of AudioCacheService. They drive it through its intents and the accessors
 * reached through its binder, against local HTTP servers that each test starts and that are
 * stopped after every test. Broadcasts are collected in host.broadcasts, and the statuses and
 * count helpers filter them by action and file. The tests check what ends up in the cache folder,
 * the status the service reports and the broadcasts it sends. They cover downloads, file-name
 * clashes, failures, cancelling, deleting, saving and loading the cache file, and the order of
 * those steps.
 */
package com.alrilio.newchristmassong2017;

import static com.alrilio.newchristmassong2017.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
    /**
     * The payload served as audio; tests read files back from the cache folder and compare their
     * bytes with it.
     */
    private static final byte[] TONE = "RIFF....WAVEfmt tone bytes".getBytes();

    private final TestHost host = new TestHost();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /**
     * Kept so a test can destroy the service and then call start again for a new instance, as the
     * restart tests do.
     */
    private ServiceController<AudioCacheService> controller;

    {
        // JUnit makes a new instance for each test, so this initializer registers every listened
        // action afresh before each test runs.
        host.listen( BROADCAST_ERROR, BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADING, BROADCAST_SAVED,
                BROADCAST_LOADED, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_CANCELLED,
                BROADCAST_ALREADY_IN_CACHE );
    }

    /**
     * Stop delay 0 shuts each server down at once, so servers from one test never answer requests
     * in the next.
     */
    @After
    public void stopServers()
    {
        for ( HttpServer server : servers )
        {
            server.stop( 0 );
        }
    }

    /** Creates the service and takes it from its binder, as the screens do. */
    private AudioCacheService start()
    {
        controller = Robolectric.buildService( AudioCacheService.class ).create();
        // onBind is called directly and the result is cast to ServiceBinder, whose service field
        // holds the instance the accessors are called on.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind( new Intent( host.app, AudioCacheService.class ) );
        return (AudioCacheService) binder.service.get();
    }

    private String serve( String path, String type, byte[] body ) throws Exception
    {
        // Registering the server means stopServers shuts it down even when an assertion fails part
        // way through.
        HttpServer server = TestHost.serve( path, type, body );
        servers.add( server );
        return TestHost.url( server, path );
    }

    private static Intent intent( String action, String extra, String value )
    {
        Intent intent = new Intent( action );
        intent.putExtra( extra, value );
        return intent;
    }

    /** DOWNLOAD through the service's intent, with FileDownloader run by the host. */
    private void download( AudioCacheService service, String uri )
    {
        Intent intent = intent( ACTION_DOWNLOAD, EXTRA_FROM_URI, uri );
        // Set so tests can check the flag comes back on the DOWNLOADED and ALREADY_IN_CACHE
        // broadcasts.
        intent.putExtra( EXTRA_AUTOPLAY, true );
        service.onStartCommand( intent, 0, 1 );
        host.runStartedServices();
    }

    private List<String> statuses( String uri )
    {
        List<String> result = new ArrayList<String>();
        for ( Intent intent : host.broadcasts )
        {
            // Matching on EXTRA_FILE keeps the statuses of other uris out, and the list keeps the
            // order in which the broadcasts were sent.
            if ( BROADCAST_STATUS_CHANGE.equals( intent.getAction() ) && uri.equals( intent.getStringExtra( EXTRA_FILE ) ) )
            {
                result.add( intent.getStringExtra( EXTRA_STATUS ) );
            }
        }
        return result;
    }

    private int count( String action )
    {
        int n = 0;
        for ( Intent intent : host.broadcasts )
        {
            n += action.equals( intent.getAction() ) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolderAndBroadcastsEachStatus() throws Exception
    {
        AudioCacheService service = start();
        String uri = serve( "/songs/carol.mp3", "audio/mpeg", TONE );

        download( service, uri );

        Intent done = host.last( BROADCAST_DOWNLOADED );
        String path = done.getStringExtra( EXTRA_TO_PATH );
        assertEquals( uri, done.getStringExtra( EXTRA_FROM_URI ) );
        assertTrue( done.getBooleanExtra( EXTRA_AUTOPLAY, false ) );
        // The cache file takes the last segment of the uri's path, so /songs/carol.mp3 becomes
        // carol.mp3 in the cache folder.
        assertEquals( new File( service.getCacheDirPath(), "carol.mp3" ).getPath(), path );
        assertArrayEquals( TONE, Files.readAllBytes( new File( path ).toPath() ) );
        assertEquals( CacheItem.CacheStatus.DOWNLOADED, service.getStatus( uri ) );
        assertTrue( service.isCached( uri ) );
        assertEquals( path, host.last( BROADCAST_DOWNLOADING ).getStringExtra( EXTRA_TO_PATH ) );
        // The whole sequence is compared, so an extra, missing or reordered status fails the test.
        assertEquals( java.util.Arrays.asList( "QUEUED", "DOWNLOADING", "DOWNLOADED" ), statuses( uri ) );
    }

    @Test
    public void twoDownloadsOfTheSameNameQueuedTogetherGetTwoFiles() throws Exception
    {
        AudioCacheService service = start();
        // Both paths end in carol.mp3 but serve different bodies, so the byte checks below show
        // which file went where.
        String[] uris = { serve( "/a/carol.mp3", "audio/mpeg", TONE ), serve( "/b/carol.mp3", "audio/mpeg", "b".getBytes() ) };
        for ( String uri : uris )
        {
            // Both downloads are queued before the host runs anything, so the second name is
            // picked while the first download has not run yet.
            service.onStartCommand( intent( ACTION_DOWNLOAD, EXTRA_FROM_URI, uri ), 0, 1 );
        }
        host.runStartedServices();

        assertEquals( CacheItem.CacheStatus.DOWNLOADED, service.getStatus( uris[1] ) );
        assertArrayEquals( TONE, Files.readAllBytes( new File( service.getPath( uris[0] ) ).toPath() ) );
        // The second file holds only its own body, so it did not overwrite the first, and the
        // first keeps TONE.
        assertEquals( "b", new String( Files.readAllBytes( new File( service.getPath( uris[1] ) ).toPath() ) ) );
    }

    @Test
    public void downloadingACachedTrackAgainReportsItAlreadyInCache() throws Exception
    {
        AudioCacheService service = start();
        String uri = serve( "/carol.mp3", "audio/mpeg", TONE );
        download( service, uri );
        String path = service.getPath( uri );

        download( service, uri );

        // The second request is answered from the cache with the earlier path, and the autoplay
        // flag is carried through.
        Intent again = host.last( BROADCAST_ALREADY_IN_CACHE );
        assertEquals( path, again.getStringExtra( EXTRA_TO_PATH ) );
        assertTrue( again.getBooleanExtra( EXTRA_AUTOPLAY, false ) );
        assertEquals( CacheItem.CacheStatus.READY, service.getStatus( uri ) );
        // Only one DOWNLOADED broadcast means the second request fetched nothing.
        assertEquals( 1, count( BROADCAST_DOWNLOADED ) );
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsDownloadedAgain() throws Exception
    {
        AudioCacheService service = start();
        String uri = serve( "/carol.mp3", "audio/mpeg", TONE );
        download( service, uri );
        // The file is removed without telling the service, so the service has to check the disk
        // and not only its own record.
        assertTrue( new File( service.getPath( uri ) ).delete() );

        download( service, uri );

        assertNull( host.last( BROADCAST_ALREADY_IN_CACHE ) );
        assertEquals( 2, count( BROADCAST_DOWNLOADED ) );
        assertTrue( new File( service.getPath( uri ) ).exists() );
    }

    @Test
    public void anHtmlAnswerOrABrokenServerEndsInAnErrorWithAMessage() throws Exception
    {
        AudioCacheService service = start();
        // The server answers 200 but with an html type, so this failure depends on the content
        // type and not on the status code.
        String page = serve( "/carol.mp3", "text/html; charset=utf-8", "<html>gone</html>".getBytes() );
        HttpServer broken = TestHost.serve( "/", "audio/mpeg", TONE );
        String down = TestHost.url( broken, "/carol.mp3" );
        // Stopping the server before use leaves a url on a port where nothing listens, so the
        // connection itself fails.
        broken.stop( 0 );

        for ( String uri : new String[] { page, down } )
        {
            download( service, uri );

            Intent error = host.last( BROADCAST_ERROR );
            assertEquals( uri, error.getStringExtra( EXTRA_FILE ) );
            assertFalse( error.getStringExtra( EXTRA_ERROR_MESSAGE ).isEmpty() );
            assertEquals( CacheItem.CacheStatus.ERROR, service.getStatus( uri ) );
            assertFalse( service.isCached( uri ) );
            // Neither failure may leave a partial file behind in the cache folder.
            assertEquals( 0, new File( service.getCacheDirPath() ).list().length );
        }
        assertEquals( 0, count( BROADCAST_DOWNLOADED ) );
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception
    {
        AudioCacheService service = start();
        final CountDownLatch release = new CountDownLatch( 1 );
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        servers.add( server );
        server.createContext( "/long.mp3", exchange ->
        {
            exchange.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
            // The announced length is twice the bytes sent before the latch opens, so the client
            // blocks mid-body until release.
            exchange.sendResponseHeaders( 200, 2 * TONE.length );
            OutputStream out = exchange.getResponseBody();
            out.write( TONE );
            out.flush();
            try
            {
                release.await();
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            out.write( TONE );
            out.close();
        } );
        server.start();
        final String uri = TestHost.url( server, "/long.mp3" );

        // FileDownloader runs its queue on its own thread, so the download blocks there.
        ServiceController<FileDownloader> downloader = Robolectric.buildService( FileDownloader.class ).create();
        service.onStartCommand( intent( ACTION_DOWNLOAD, EXTRA_FROM_URI, uri ), 0, 1 );
        // getNextStartedService pops the intent that AudioCacheService sent to start
        // FileDownloader, and the test hands it to its own instance.
        downloader.get().onStartCommand( shadowOf( host.app ).getNextStartedService(), 0, 1 );
        // Waiting for DOWNLOADING makes sure the cancel arrives while the body is still being
        // read.
        TestHost.await( () -> service.getStatus( uri ) == CacheItem.CacheStatus.DOWNLOADING );

        service.cancelDownload( uri );
        // cancelDownload started FileDownloader again, and that intent goes to the same running
        // instance as startId 2.
        downloader.get().onStartCommand( shadowOf( host.app ).getNextStartedService(), 0, 2 );
        // The server is released only after the cancel, so the rest of the body does arrive, yet
        // the result must still be CANCELLED.
        release.countDown();
        TestHost.await( () -> service.getStatus( uri ) == CacheItem.CacheStatus.CANCELLED );

        assertEquals( "CANCELLED", statuses( uri ).get( statuses( uri ).size() - 1 ) );
        assertFalse( service.isCached( uri ) );
        assertEquals( 0, new File( service.getCacheDirPath() ).list().length );
        assertNull( host.last( BROADCAST_DOWNLOADED ) );
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception
    {
        AudioCacheService service = start();
        final String uri = serve( "/carol.mp3", "audio/mpeg", TONE );
        download( service, uri );
        final File file = new File( service.getPath( uri ) );

        service.onStartCommand( intent( ACTION_DELETE, EXTRA_FROM_URI, uri ), 0, 2 );
        // Deleting is not run through runStartedServices, so the test polls until the DELETED
        // broadcast appears.
        TestHost.await( () -> host.last( BROADCAST_DELETED ) != null );

        assertFalse( file.exists() );
        assertEquals( file.getPath(), host.last( BROADCAST_DELETED ).getStringExtra( EXTRA_TO_PATH ) );
        assertEquals( uri, host.last( BROADCAST_DELETED ).getStringExtra( EXTRA_FROM_URI ) );
        // After a delete the item goes back to READY while isCached turns false.
        assertEquals( CacheItem.CacheStatus.READY, service.getStatus( uri ) );
        assertFalse( service.isCached( uri ) );
    }

    @Test
    public void saveCacheAndLoadCacheKeepTheItemsAcrossARestart() throws Exception
    {
        AudioCacheService service = start();
        String uri = serve( "/carol.mp3", "audio/mpeg", TONE );
        download( service, uri );
        String path = service.getPath( uri );
        service.onStartCommand( new Intent( ACTION_SAVE_CACHE ), 0, 2 );
        host.runStartedServices();
        // With no EXTRA_FILENAME the save goes to this default name, which the load below reads
        // back.
        assertEquals( "com.alrilio.newchristmassong2017_cache.dat", host.last( BROADCAST_SAVED ).getStringExtra( EXTRA_FILENAME ) );
        controller.destroy();

        AudioCacheService restarted = start();
        // A new instance starts with no items until a load brings them in.
        assertFalse( restarted.hasItem( uri ) );
        restarted.onStartCommand( new Intent( ACTION_LOAD_CACHE ), 0, 1 );
        host.runStartedServices();

        assertEquals( "com.alrilio.newchristmassong2017_cache.dat", host.last( BROADCAST_LOADED ).getStringExtra( EXTRA_FILENAME ) );
        assertTrue( restarted.isCached( uri ) );
        assertEquals( path, restarted.getPath( uri ) );
        assertEquals( CacheItem.CacheStatus.DOWNLOADED, restarted.getStatus( uri ) );
    }

    @Test
    public void requestCacheSavesTheLoadedFileBeforeLoadingTheOther() throws Exception
    {
        AudioCacheService service = start();
        String uri = serve( "/carol.mp3", "audio/mpeg", TONE );
        // Loading first.dat before the download makes it the current file, which the later
        // requestCache call saves.
        service.requestCache( "first.dat" );
        host.runStartedServices();
        download( service, uri );

        service.requestCache( "second.dat" );
        host.runStartedServices();
        assertFalse( service.hasItem( uri ) );
        assertEquals( "first.dat", host.last( BROADCAST_SAVED ).getStringExtra( EXTRA_FILENAME ) );
        assertEquals( "second.dat", host.last( BROADCAST_LOADED ).getStringExtra( EXTRA_FILENAME ) );
        // Comparing list positions proves that the save of first.dat was broadcast before the load
        // of second.dat.
        assertTrue( host.broadcasts.indexOf( host.last( BROADCAST_SAVED ) ) < host.broadcasts.indexOf( host.last( BROADCAST_LOADED ) ) );

        controller.destroy();
        // Services started while the old instance shut down are run before the new instance
        // starts.
        host.runStartedServices();
        AudioCacheService restarted = start();
        restarted.requestCache( "first.dat" );
        host.runStartedServices();
        assertTrue( restarted.isCached( uri ) );
    }

    @Test
    public void aLateLoaderResultForAnotherFileIsIgnored() throws Exception
    {
        AudioCacheService service = start();
        String uri = serve( "/carol.mp3", "audio/mpeg", TONE );
        download( service, uri );
        service.onStartCommand( intent( ACTION_SAVE_CACHE, EXTRA_FILENAME, "old.dat" ), 0, 2 );
        host.runStartedServices();

        service.onStartCommand( intent( ACTION_LOAD_CACHE, EXTRA_FILENAME, "old.dat" ), 0, 3 );
        service.onStartCommand( intent( ACTION_LOAD_CACHE, EXTRA_FILENAME, "new.dat" ), 0, 4 );
        // The first queued start intent is the load of old.dat; it is held back so that it runs
        // after the load of new.dat.
        Intent oldLoad = shadowOf( host.app ).getNextStartedService();
        host.run( shadowOf( host.app ).getNextStartedService() );
        host.run( oldLoad );

        // The late result for old.dat is dropped, so its item never returns and only the load of
        // new.dat is broadcast.
        assertFalse( service.hasItem( uri ) );
        assertEquals( 1, count( BROADCAST_LOADED ) );
        assertEquals( "new.dat", host.last( BROADCAST_LOADED ).getStringExtra( EXTRA_FILENAME ) );
    }

    @Test
    public void noScreenOffersTheDownloadMenuGroups() throws Exception
    {
        for ( Class<? extends Activity> screen : java.util.Arrays.asList( Audio205878.class, Audio206027.class ) )
        {
            // Each screen is launched and the context menu is built for its first row.
            ContextMenuBuilder menu = TestHost.contextMenu( host.launch( screen ).get(), 0 );

            assertTrue( menu.size() > 0 );
            for ( int i = 0; i < menu.size(); i++ )
            {
                MenuItem item = menu.getItem( i );
                // The message names the screen and the group, so a failure shows which screen
                // offered which group.
                assertTrue( screen + " offers group " + item.getGroupId(), item.getGroupId() < 11 || item.getGroupId() > 19 );
            }
        }
    }
}
