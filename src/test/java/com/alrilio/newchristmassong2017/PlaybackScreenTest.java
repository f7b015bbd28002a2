/*
 * Drives the two playback screens, Audio205878 and Audio206027, through track taps, button clicks,
 * seek drags and menu picks, and checks the views, the stored preferences and the state of the
 * AudioService the host binds. Each test method passes one screen class to a shared private
 * scenario, so both screens run the same steps. Every scenario begins with open, which builds a
 * fresh TestHost and launches the screen. Then tap and click run the services the action started
 * before the assertions read the result. The scenarios move time only through TestHost.advance and
 * TestHost.idle, so progress, track ends and blinking are stepped by explicit amounts.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


/** Playback on both screens, with the real AudioService bound as the host binds it. */
@RunWith( RobolectricTestRunner.class )
public class PlaybackScreenTest
{
    /**
     * Short aliases for the two screen classes; shareAndStop also compares the class against A to
     * pick the text it expects when nothing is playing.
     */
    private static final Class<Audio205878> A = Audio205878.class;
    private static final Class<Audio206027> B = Audio206027.class;

    /**
     * Both are set by open at the start of every scenario: host reaches the bound audioService,
     * and screen is the launched activity that the view helpers read.
     */
    private TestHost host;
    private Activity screen;

    /**
     * Each scenario runs once per screen class, and the suffix of the test name matches the class
     * it passes.
     */
    @Test public void tapTrackPlaysIt205878() { tapTrackPlaysIt( A ); }
    @Test public void tapTrackPlaysIt206027() { tapTrackPlaysIt( B ); }
    @Test public void playPausePrevNext205878() { playPausePrevNext( A ); }
    @Test public void playPausePrevNext206027() { playPausePrevNext( B ); }
    @Test public void dragSeekBar205878() { dragSeekBar( A ); }
    @Test public void dragSeekBar206027() { dragSeekBar( B ); }
    @Test public void shuffleAndRepeatButtons205878() { shuffleAndRepeatButtons( A ); }
    @Test public void shuffleAndRepeatButtons206027() { shuffleAndRepeatButtons( B ); }
    @Test public void shuffleAndRepeatMenu205878() { shuffleAndRepeatMenu( A ); }
    @Test public void shuffleAndRepeatMenu206027() { shuffleAndRepeatMenu( B ); }
    @Test public void shareAndStop205878() { shareAndStop( A ); }
    @Test public void shareAndStop206027() { shareAndStop( B ); }
    @Test public void goToCurrentTrack205878() { goToCurrentTrack( A ); }
    @Test public void goToCurrentTrack206027() { goToCurrentTrack( B ); }
    @Test public void timeBlinksOnlyWhilePaused205878() { timeBlinksOnlyWhilePaused( A ); }
    @Test public void timeBlinksOnlyWhilePaused206027() { timeBlinksOnlyWhilePaused( B ); }
    @Test public void unplayableTrackShowsError205878() { unplayableTrackShowsError( A ); }
    @Test public void unplayableTrackShowsError206027() { unplayableTrackShowsError( B ); }

    /**
     * Row 1 is the second track, so the title reads Track 2. The seek bar's maximum is the track
     * length in milliseconds, 10000, shown as 0:10.
     */
    private void tapTrackPlaysIt( Class<? extends Activity> cls )
    {
        open( cls );
        tap( 1 );
        assertEquals( AudioService.PlaybackState.Playing, host.audioService.getPlaybackState() );
        assertEquals( "Track 2", text( R.id.track_title ) );
        assertEquals( View.GONE, screen.findViewById( R.id.play ).getVisibility() );
        assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
        SeekBar seekBar = (SeekBar) screen.findViewById( R.id.seekbar );
        assertEquals( 10000, seekBar.getMax() );
        assertEquals( "0:10", text( R.id.time_total ) );
        // Progress is checked with at least 3000 rather than an exact value, because the screen's
        // update lands somewhere within the 3100 ms; 3100 ms still shows as 0:03.
        TestHost.advance( 3100 );
        assertTrue( seekBar.getProgress() >= 3000 );
        assertEquals( "0:03", text( R.id.time_current ) );
    }

    /**
     * Pause and play swap which of the two buttons is visible. Next and prev move the title on the
     * screen and in the service together, and after prev the state is still Playing, so changing
     * tracks keeps playback going.
     */
    private void playPausePrevNext( Class<? extends Activity> cls )
    {
        open( cls );
        tap( 0 );
        click( R.id.pause );
        assertEquals( AudioService.PlaybackState.Paused, host.audioService.getPlaybackState() );
        assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
        assertEquals( View.GONE, screen.findViewById( R.id.pause ).getVisibility() );
        click( R.id.play );
        assertEquals( AudioService.PlaybackState.Playing, host.audioService.getPlaybackState() );
        assertEquals( "Track 1", text( R.id.track_title ) );
        click( R.id.next );
        assertEquals( "Track 2", text( R.id.track_title ) );
        assertEquals( "Track 2", host.audioService.getTitle() );
        click( R.id.prev );
        assertEquals( "Track 1", text( R.id.track_title ) );
        assertEquals( AudioService.PlaybackState.Playing, host.audioService.getPlaybackState() );
    }

    private void dragSeekBar( Class<? extends Activity> cls )
    {
        open( cls );
        tap( 0 );
        SeekBar seekBar = (SeekBar) screen.findViewById( R.id.seekbar );
        // Calls the registered listener directly at 6000 ms with fromUser true, as a finger drag
        // would report it.
        shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 6000, true );
        // Lets the posted work run, so the service seek and the time label are updated before they
        // are read.
        TestHost.idle();
        assertEquals( 6000, host.audioService.getPosition() );
        assertEquals( "0:06", text( R.id.time_current ) );
    }

    /**
     * Shuffle toggles between SHUFFLE and SEQUENTIAL in the screen's preferences, with a toast
     * each time. Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF over three
     * clicks.
     */
    private void shuffleAndRepeatButtons( Class<? extends Activity> cls )
    {
        open( cls );
        ImageView shuffle = (ImageView) screen.findViewById( R.id.indicator_shuffle );
        // The filter before the first click, kept to show that turning shuffle on changes the
        // icon's tint.
        Object dimmed = shuffle.getColorFilter();
        click( R.id.indicator_shuffle );
        assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );
        assertEquals( "SHUFFLE", pref( "PLAYLIST_MODE" ) );
        assertNotEquals( dimmed, shuffle.getColorFilter() );
        click( R.id.indicator_shuffle );
        assertEquals( "Shuffle is off", ShadowToast.getTextOfLatestToast() );
        assertEquals( "SEQUENTIAL", pref( "PLAYLIST_MODE" ) );

        click( R.id.indicator_repeat );
        assertEquals( "Repeating the current song", ShadowToast.getTextOfLatestToast() );
        assertEquals( "ONE_TRACK", pref( "REPEAT_MODE" ) );
        ImageView repeat = (ImageView) screen.findViewById( R.id.indicator_repeat );
        // Robolectric's shadow records which resource the drawable was created from, so the icon
        // is checked by its resource id.
        assertEquals( R.drawable.ic_repeat_one_black_24dp, shadowOf( repeat.getDrawable() ).getCreatedFromResId() );
        tap( 2 );
        // 10050 ms is 50 ms past a 10-second track, so exactly one end of track is reached; under
        // ONE_TRACK the same title keeps playing.
        TestHost.advance( 10050 );   // Track 3 ends and plays again
        assertEquals( "Track 3", host.audioService.getTitle() );
        assertEquals( AudioService.PlaybackState.Playing, host.audioService.getPlaybackState() );

        click( R.id.indicator_repeat );
        assertEquals( "Repeating all songs", ShadowToast.getTextOfLatestToast() );
        assertEquals( R.drawable.ic_repeat_black_24dp, shadowOf( repeat.getDrawable() ).getCreatedFromResId() );
        click( R.id.indicator_repeat );
        assertEquals( "Repeat is off", ShadowToast.getTextOfLatestToast() );
        assertEquals( "OFF", pref( "REPEAT_MODE" ) );
    }

    /**
     * Sets the same modes through the options menu, and the checked item follows the choice. With
     * ALL_TRACKS the end of the third track wraps to Track 1; with OFF the same ending stops the
     * player and shows play again.
     */
    private void shuffleAndRepeatMenu( Class<? extends Activity> cls )
    {
        open( cls );
        host.pickOption( screen, R.id.shuffle_mode_on );
        assertEquals( "SHUFFLE", pref( "PLAYLIST_MODE" ) );
        assertTrue( TestHost.optionsMenu( screen ).findItem( R.id.shuffle_mode_on ).isChecked() );
        host.pickOption( screen, R.id.shuffle_mode_off );
        assertEquals( "SEQUENTIAL", pref( "PLAYLIST_MODE" ) );

        host.pickOption( screen, R.id.repeat_mode_all );
        assertEquals( "ALL_TRACKS", pref( "REPEAT_MODE" ) );
        assertTrue( TestHost.optionsMenu( screen ).findItem( R.id.repeat_mode_all ).isChecked() );
        tap( 2 );
        TestHost.advance( 10050 );   // the last track ends: the list wraps
        assertEquals( "Track 1", text( R.id.track_title ) );

        host.pickOption( screen, R.id.repeat_mode_single );
        assertEquals( "ONE_TRACK", pref( "REPEAT_MODE" ) );
        host.pickOption( screen, R.id.repeat_mode_off );
        // Checked on the service rather than in the preferences, showing that the menu choice
        // reaches the player.
        assertEquals( Playlist.RepeatMode.OFF, host.audioService.getRepeatMode() );
        // Row 2 is tapped again so that the ending under OFF starts from the last track.
        tap( 2 );
        TestHost.advance( 10050 );   // the last track ends: the player stops
        assertEquals( AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState() );
        assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
    }

    /**
     * Share sends an ACTION_SEND whose text, before anything plays, differs by screen; once Track
     * 2 plays, the text names that title. Stop returns the service to Stopped, blanks the title,
     * shows play and resets the seek bar to 0.
     */
    private void shareAndStop( Class<? extends Activity> cls )
    {
        open( cls );
        host.pickOption( screen, R.id.share );
        // The two screens differ in the text shown when nothing is playing, so only its start is
        // matched and not the whole string.
        assertTrue( sharedText().startsWith( cls == A ? "Listening to #" : "Listening to com.alrilio.newchristmassong2017" ) );
        tap( 1 );
        host.pickOption( screen, R.id.share );
        assertEquals( "Listening to Track 2", sharedText() );

        host.pickOption( screen, R.id.stop );
        assertEquals( AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState() );
        assertEquals( "", text( R.id.track_title ) );
        assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
        assertEquals( 0, ( (SeekBar) screen.findViewById( R.id.seekbar ) ).getProgress() );
    }

    private void goToCurrentTrack( Class<? extends Activity> cls )
    {
        open( cls );
        // The pick is expected to report true even with nothing playing, where the only result is
        // a toast.
        assertTrue( host.pickOption( screen, R.id.goto_current_track ) );
        assertEquals( "No track is playing", ShadowToast.getTextOfLatestToast() );
    }

    /**
     * Four half-second steps while playing never hide the time. Once paused, it hides and
     * reappears on alternate 500 ms steps, so one blink cycle is 1000 ms. Pressing play at the
     * point where the next step would hide it makes it visible at once, and it stays visible
     * through the next 1500 ms.
     */
    private void timeBlinksOnlyWhilePaused( Class<? extends Activity> cls )
    {
        open( cls );
        tap( 0 );
        View time = screen.findViewById( R.id.time_current );
        for ( int i = 0; i < 4; i++ )
        {
            TestHost.advance( 500 );
            assertEquals( View.VISIBLE, time.getVisibility() );
        }
        click( R.id.pause );
        TestHost.advance( 500 );
        assertEquals( View.INVISIBLE, time.getVisibility() );
        TestHost.advance( 500 );
        assertEquals( View.VISIBLE, time.getVisibility() );
        TestHost.advance( 500 );
        click( R.id.play );
        assertEquals( View.VISIBLE, time.getVisibility() );
        TestHost.advance( 1500 );
        assertEquals( View.VISIBLE, time.getVisibility() );
    }

    private void unplayableTrackShowsError( Class<? extends Activity> cls )
    {
        open( cls );
        ShadowMediaPlayer.setMediaInfoProvider( source -> null );   // the device can't read the file
        tap( 0 );
        assertEquals( AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState() );
        // The title is passed as the failure message, so a mismatch prints the whole text that was
        // shown.
        assertTrue( text( R.id.track_title ), text( R.id.track_title ).startsWith( "Cannot play Track 1" ) );
        assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
    }

    // --- driving the screen ---

    private void open( Class<? extends Activity> cls )
    {
        // A new host per scenario; the launched controller's activity becomes screen for the view
        // helpers.
        host = new TestHost();
        screen = host.launch( cls ).get();
    }

    /** Taps the row of the track list, as a finger would. */
    private void tap( int row )
    {
        // Finds the bound holder of the row, so the row must already be laid out; a row that is
        // not laid out gives a null holder.
        TestHost.trackList( screen ).findViewHolderForAdapterPosition( row ).itemView.performClick();
        // Runs the service the tap started, so the playback state is current before the assertions
        // read it.
        host.runStartedServices();
    }

    private void click( int id )
    {
        screen.findViewById( id ).performClick();
        host.runStartedServices();
    }

    private String sharedText()
    {
        // Takes the next activity the screen started; checking the action first fails the test if
        // that activity is not a send.
        Intent intent = shadowOf( screen ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, intent.getAction() );
        return intent.getStringExtra( Intent.EXTRA_TEXT );
    }

    private String text( int id )
    {
        return ( (TextView) screen.findViewById( id ) ).getText().toString();
    }

    private String pref( String key )
    {
        // Reads the preference file named after AudioActivity, where the screen's mode choices
        // land; a key that is not set gives null.
        return screen.getSharedPreferences( "com.alrilio.newchristmassong2017.AudioActivity", 0 ).getString( key, null );
    }
}
