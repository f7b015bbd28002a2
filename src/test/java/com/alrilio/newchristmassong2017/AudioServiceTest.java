/*
 * Robolectric tests of AudioService, driven by the intents the screens send through host.run.
 * Every MediaPlayer the service creates is caught by ShadowMediaPlayer's create listener into
 * players, in creation order, so tests can inspect those players or make them fail. Playlists come
 * from list, which titles tracks T0, T1 and so on, so a title in an assertion names the track's
 * index. TestHost.advance and TestHost.idle move time forward and run pending work, which lets
 * tracks complete and preparation finish.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AudioService's rules, driven by its intents as the screens send them. */
@RunWith( RobolectricTestRunner.class )
public class AudioServiceTest
{
    private final TestHost host = new TestHost();
    /**
     * The service belongs to the TestHost, so it is the one that host.run delivers intents to.
     */
    private final AudioService service = host.audioService;
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    {
        // The listener is static and registered again for each test instance, so players.get(0) is
        // the first player of the current test.
        ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> players.add( shadow ) );
        host.listen( AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_ERROR );
    }

    @Test
    public void trackEndFollowsRepeatMode()
    {
        // All modes run on one service, and the STOP at the end of the loop resets it before the
        // next mode.
        for ( Playlist.RepeatMode mode : Playlist.RepeatMode.values() )
        {
            Playlist list = list( "asset", "track1.wav", "asset", "track2.wav" );
            list.repeatMode = mode;
            service.setPlaylist( list );
            // Index 1 is the last track, so the track's end tests the end-of-list rule for each
            // mode.
            play( 1 );
            assertEquals( AudioService.PlaybackState.Playing, service.getPlaybackState() );
            // Asset tracks last 10000 ms (see the getDuration check below), so 10050 ms takes
            // playback just past the end.
            TestHost.advance( 10050 );
            switch ( mode )
            {
            case OFF:   // end of the list: the player stops
                assertEquals( AudioService.PlaybackState.Stopped, service.getPlaybackState() );
                assertEquals( "Stopped", host.last( AudioService.BROADCAST_STATE_CHANGED )
                        .getStringExtra( AudioService.EXTRA_STATE ) );
                assertEquals( "", service.getTitle() );
                break;
            case ONE_TRACK:   // the same track again
                assertEquals( 1, list.getCurrentIndex() );
                assertEquals( "T1", service.getTitle() );
                assertTrue( service.isPlaying() );
                break;
            // Every other mode goes back to index 0 and reports T0 as the now-playing text.
            default:   // wraps to the first track
                assertEquals( 0, list.getCurrentIndex() );
                assertEquals( "T0", host.last( AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED )
                        .getStringExtra( AudioService.EXTRA_NOW_PLAYING_TEXT ) );
                assertTrue( service.isPlaying() );
            }
            send( AudioService.ACTION_STOP );
        }
    }

    @Test
    public void prevAndNextMoveWithinTheList()
    {
        Playlist list = list( "asset", "track1.wav", "asset", "track2.wav", "asset", "track3.wav" );
        service.setPlaylist( list );
        play( 0 );
        TestHost.advance( 3000 );
        send( AudioService.ACTION_PREV );   // at the start: the player is left as it is
        // The position is still at least 3000, which shows PREV at index 0 did not restart the
        // track.
        assertTrue( service.getPosition() >= 3000 );
        assertEquals( "T0", service.getTitle() );
        send( AudioService.ACTION_NEXT );
        send( AudioService.ACTION_NEXT );
        assertEquals( "T2", service.getTitle() );
        int created = players.size();
        send( AudioService.ACTION_NEXT );   // at the end: the player is left as it is
        // No new player was created, which proves NEXT at the last track changed nothing.
        assertEquals( created, players.size() );
        assertEquals( "T2", service.getTitle() );
        assertTrue( service.isPlaying() );
        send( AudioService.ACTION_PREV );
        assertEquals( "T1", service.getTitle() );
        assertEquals( 1, list.getCurrentIndex() );
        assertTrue( service.isPlaying() );
    }

    @Test
    public void pauseResumeAndAutoPlayStart()
    {
        Playlist list = list( "asset", "track1.wav", "asset", "track2.wav" );
        service.setPlaylist( list );
        send( AudioService.ACTION_START );   // no auto-play: nothing starts
        assertTrue( service.isStopped() );

        // PAUSE while the track prepares: once prepared it stays paused.
        Intent play = new Intent( AudioService.ACTION_PLAY ).putExtra( AudioService.EXTRA_TRACK_INDEX, 0 );
        service.onStartCommand( play, 0, 1 );
        // PAUSE is delivered before idle lets preparation finish, so it has to be remembered and
        // applied once the track is prepared.
        service.onStartCommand( new Intent( AudioService.ACTION_PAUSE ), 0, 2 );
        TestHost.idle();
        assertTrue( service.isPrepared() );
        assertTrue( service.isPaused() );
        // The shadow player was never started, so the track stayed paused through preparation.
        assertFalse( players.get( 0 ).isReallyPlaying() );

        // Clearing the broadcasts lets the TRACK_CHANGED check below judge only the PLAY that
        // follows.
        host.broadcasts.clear();
        send( AudioService.ACTION_PLAY );   // no index: resumes the current track, not a new one
        assertTrue( service.isPlaying() );
        // Still a single player, so the PLAY resumed the prepared track instead of loading it
        // again.
        assertEquals( 1, players.size() );
        assertNull( host.last( AudioService.BROADCAST_TRACK_CHANGED ) );

        send( AudioService.ACTION_STOP );
        service.setAutoPlay( true );
        // Set on the field directly; with auto-play on, START begins at this index, so the title
        // becomes T1.
        service.startIndex = 1;
        send( AudioService.ACTION_START );
        assertTrue( service.isPlaying() );
        assertEquals( "T1", service.getTitle() );
    }

    @Test
    public void unplayableTracksBroadcastAnError()
    {
        String path = new java.io.File( host.app.getFilesDir(), "gone.mp3" ).getPath();
        // setDataSource on this path now throws, and the exception's message appears in the error
        // broadcast.
        ShadowMediaPlayer.addException( DataSource.toDataSource( path ), new IOException( "no file" ) );
        service.setPlaylist( list( "file", path, "asset", "track1.wav" ) );
        play( 0 );   // the source can't be opened
        assertTrue( service.isStopped() );
        assertEquals( "Cannot play T0: no file", host.last( AudioService.BROADCAST_ERROR )
                .getStringExtra( AudioService.EXTRA_ERROR_MESSAGE ) );

        play( 1 );
        TestHost.advance( 2000 );
        // The what and extra values are passed to the error listener, and the broadcast message
        // below repeats them as "error 1 (-1004)".
        players.get( players.size() - 1 ).invokeErrorListener( 1, -1004 );   // the player fails while playing
        TestHost.idle();
        assertTrue( service.isStopped() );
        // After a player error the service is both stopped and no longer prepared.
        assertFalse( service.isPrepared() );
        assertEquals( "Cannot play T1: error 1 (-1004)", host.last( AudioService.BROADCAST_ERROR )
                .getStringExtra( AudioService.EXTRA_ERROR_MESSAGE ) );
    }

    @Test
    public void streamsPlayFromTheirUrlAndAssetsFromTheApp() throws Exception
    {
        HttpServer server = TestHost.serve( "/live", "audio/mpeg", new byte[1024] );
        try
        {
            String url = TestHost.url( server, "/live" );
            service.setPlaylist( list( "asset", "track1.wav", "stream", url ) );
            play( 0 );
            assertFalse( service.isStreaming() );
            assertEquals( 10000, service.getDuration() );
            // The asset track is not read from the stream's url.
            assertNotEquals( DataSource.toDataSource( url ), players.get( 0 ).getDataSource() );

            play( 1 );
            assertTrue( service.isStreaming() );
            assertTrue( service.isPlaying() );
            assertEquals( DataSource.toDataSource( url ), players.get( 1 ).getDataSource() );
            // The first player has reached END, so it was released when the stream started.
            assertEquals( ShadowMediaPlayer.State.END, players.get( 0 ).getState() );   // the old one is released
        }
        finally
        {
            server.stop( 0 );
        }
    }

    /** A playlist of (type, uri) pairs titled T0, T1, ... */
    private static Playlist list( String... typeAndUri )
    {
        // Integer division drops an odd trailing argument, so five arguments give two tracks.
        int n = typeAndUri.length / 2;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for ( int i = 0; i < n; i++ )
        {
            types[i] = typeAndUri[2 * i];
            files[i] = typeAndUri[2 * i + 1];
            titles[i] = "T" + i;
        }
        return new Playlist.PlaylistExpander( "service-test", "Test" )
                .withTracks( files, titles, new String[n], types ).build();
    }

    private void play( int index )
    {
        // The intent names AudioService explicitly, as the screens' intents do.
        host.run( new Intent( AudioService.ACTION_PLAY, null, host.app, AudioService.class )
                .putExtra( AudioService.EXTRA_TRACK_INDEX, index ) );
    }

    private void send( String action )
    {
        host.run( new Intent( action, null, host.app, AudioService.class ) );
    }
}
