/*
 * Runs each test once per screen class. The tests check that a screen keeps its modes and list
 * position across a restart, takes in a list loaded by its manager, and shows a refresh spinner
 * while an expansion runs. Tracks are chosen through the activity's OnTrackClickListener rather
 * than a row view, and each choice is followed by running the started services so the AudioService
 * holds the playing list. Manager jobs and broadcasts are addressed by the screen's simple name.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Each screen's playlist, through its menu, its track list and its manager. */
@RunWith( ParameterizedRobolectricTestRunner.class )
public class PlaylistScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters
    public static Collection<Object[]> screens()
    {
        // Each row is the single constructor argument for one run of every test.
        return Arrays.asList( new Object[][] { { Audio205878.class }, { Audio206027.class } } );
    }

    private final TestHost host = new TestHost();
    private final Class<? extends Activity> screen;
    private final String name;

    public PlaylistScreenTest( Class<? extends Activity> screen )
    {
        this.screen = screen;
        // The simple name, such as Audio205878, is the form that managerJob and managerBroadcast
        // take.
        this.name = screen.getSimpleName();
    }

    @Test
    public void modesAndListPositionAreKeptAcrossRestarts()
    {
        // The first instance sets both modes and scrolls to row 2, then is torn down fully before
        // the second instance is created.
        ActivityController<? extends Activity> first = host.launch( screen );
        host.pickOption( first.get(), R.id.shuffle_mode_on );
        host.pickOption( first.get(), R.id.repeat_mode_all );
        ( (RecyclerView) first.get().findViewById( R.id.recycler ) ).scrollToPosition( 2 );
        assertEquals( 2, firstShown( first.get() ) );
        first.pause().stop().destroy();

        // Checked before the window's first layout, which shows all three rows.
        ActivityController<? extends Activity> again = host.build( screen ).create();
        // Row 2 shown first right after create means the position was restored before start and
        // resume.
        assertEquals( 2, firstShown( again.get() ) );
        again.start().postCreate( null ).resume().visible();
        TestHost.idle();
        // Playing a track shows that the modes chosen in the first instance reached the service's
        // playlist.
        tap( again.get(), 0 );
        Playlist playing = host.audioService.getPlaylist();
        assertEquals( Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode );
        assertEquals( Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode );
    }

    @Test
    public void aLoadedListReplacesTheListAndKeepsTheServiceTrack() throws Exception
    {
        Activity activity = host.launch( screen ).get();
        tap( activity, 1 );
        // The saved JSON reuses the playing list's id.
        String id = host.audioService.getPlaylist().id;

        // The saved list has a new last track and no current track.
        StringBuilder json = new StringBuilder( "{\"id\":\"" + id + "\",\"tracks\":[" );
        for ( int n = 1; n <= 4; n++ )
        {
            // The comma goes before every entry except the first, giving four asset tracks, Track
            // 1 to Track 4.
            json.append( n > 1 ? "," : "" ).append( "{\"uri\":\"track" + n + ".wav\",\"title\":\"Track " + n + "\",\"source\":\"ASSET\"}" );
        }
        Files.write( new File( activity.getFilesDir(), "saved.json" ).toPath(), json.append( "]}" ).toString().getBytes( "UTF-8" ) );
        host.run( host.managerJob( name, "LOAD", "saved.json" ) );

        // Four rows show that the list was replaced, and Track 2 still being current shows that
        // the service kept its track.
        assertEquals( 4, ( (RecyclerView) activity.findViewById( R.id.recycler ) ).getAdapter().getItemCount() );
        assertEquals( "Track 2", host.audioService.getPlaylist().getCurrent().title );
    }

    @Test
    @Config( qualifiers = "w411dp" )
    public void refreshSpinsUntilExpandedOrErrorAndKeepsTheServiceTrack()
    {
        // A screen of an expandable list, recreated: Refresh is offered.
        Bundle saved = new Bundle();
        // Passed as saved state to setup, so the screen starts as if recreated with these two
        // flags.
        saved.putBoolean( "NeedRefreshAction", true );
        saved.putBoolean( "PlaylistIsExpandable", true );
        Activity activity = host.build( screen ).setup( saved ).get();
        TestHost.idle();
        tap( activity, 2 );
        Playlist before = host.audioService.getPlaylist();

        MenuItem refresh = shadowOf( activity ).getOptionsMenu().findItem( R.id.refresh );
        // With no refresh running, the item has no action view; during a refresh the spinner is
        // its action view.
        assertNull( refresh.getActionView() );
        activity.onOptionsItemSelected( refresh );
        TestHost.idle();
        assertTrue( "the spinner shows on the action bar", refresh.getActionView().isShown() );
        // Running the started services finishes the expansion, which clears the spinner and gives
        // the service a new Playlist object that keeps current index 2.
        host.runStartedServices();
        assertNull( refresh.getActionView() );
        Playlist playing = host.audioService.getPlaylist();
        assertNotSame( before, playing );
        assertEquals( 2, playing.getCurrentIndex() );

        // A second refresh is left running and ended by a hand-sent ERROR broadcast carrying
        // ERROR_EXPANDING, which must also clear the spinner.
        activity.onOptionsItemSelected( refresh );
        assertNotNull( refresh.getActionView() );
        activity.sendBroadcast( new Intent( TestHost.managerBroadcast( name, "ERROR" ) ).addCategory( Intent.CATEGORY_DEFAULT )
                .putExtra( TestHost.PACKAGE + "PlaylistManager.extra.STATUS", "ERROR_EXPANDING" ) );
        TestHost.idle();
        assertNull( refresh.getActionView() );
    }

    private void tap( Activity activity, int track )
    {
        ( (TrackListAdapter.OnTrackClickListener) activity ).onTrackClick( track );
        host.runStartedServices();
    }

    /** Lays the list out a little under two rows high; returns its first fully shown row. */
    private static int firstShown( Activity activity )
    {
        // A short height keeps row 2 from showing in full alongside earlier rows, so the first
        // fully shown row reflects the scroll position.
        RecyclerView list = TestHost.layOut( (RecyclerView) activity.findViewById( R.id.recycler ), 100 );
        return ( (LinearLayoutManager) list.getLayoutManager() ).findFirstCompletelyVisibleItemPosition();
    }
}
