/*
 * Checks the playlist rules: how next and previous behave at the ends under each repeat mode, how
 * shuffling orders the tracks, how a podcast entry expands into tracks, and a round trip through a
 * JSON file. Most tests build a fresh playlist through tracks() from the Audio205878 resource
 * arrays and treat indices 0 to 2 as the whole list. The podcast test serves an RSS feed from a
 * local HTTP server made by TestHost.serve and stops that server in finally.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules the playlists rest on. */
@RunWith( RobolectricTestRunner.class )
public class PlaylistTest
{
    /**
     * The Robolectric application is the context for the builder, for the resource arrays and for
     * saving and loading the playlist file.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds from four parallel resource arrays (files, titles, descriptions, types), one entry
     * per track. The storage key and repeat mode are set on the builder before build(), and every
     * test uses the same key.
     */
    private Playlist tracks( Playlist.RepeatMode repeat )
    {
        Playlist.Builder builder = new Playlist.Builder( app ).fromResources( app, R.array.Audio205878_track_files,
                R.array.Audio205878_track_titles, R.array.Audio205878_track_descriptions, R.array.Audio205878_track_types );
        builder.storageKey = "key";
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
    {
        // Looping over values() means a new repeat mode is checked as well, and mode.name() as the
        // assertion message shows which mode failed.
        for ( Playlist.RepeatMode mode : Playlist.RepeatMode.values() )
        {
            Playlist list = tracks( mode );
            // Worked through: under ALL_TRACKS, next() at index 2 returns true and moves to 0, and
            // previous() at 0 returns true and moves to 2. Under the other modes both calls return
            // false and the index stays where it was, so a MANUAL skip never replays the track
            // under ONE_TRACK.
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            list.setCurrentIndex( 2 );
            assertEquals( mode.name(), wraps, list.next( Playlist.AdvanceReason.MANUAL ) );
            assertEquals( mode.name(), wraps ? 0 : 2, list.getCurrentIndex() );
            list.setCurrentIndex( 0 );
            assertEquals( mode.name(), wraps, list.previous() );
            assertEquals( mode.name(), wraps ? 2 : 0, list.getCurrentIndex() );
            // A track that ended: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops.
            list.setCurrentIndex( 2 );
            // TRACK_ENDED differs from MANUAL under ONE_TRACK: next() returns true but the index
            // stays at 2.
            assertEquals( mode.name(), mode != Playlist.RepeatMode.OFF, list.next( Playlist.AdvanceReason.TRACK_ENDED ) );
            assertEquals( mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, list.getCurrentIndex() );
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryOtherOnce()
    {
        // The shuffle is random, so twenty runs check the rule against many orders instead of one.
        for ( int run = 0; run < 20; run++ )
        {
            Playlist list = tracks( Playlist.RepeatMode.OFF );
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            list.setCurrentIndex( 1 );
            // The current index is set before shuffle(), and after the shuffle it must still be 1.
            list.shuffle();
            assertEquals( 1, list.getCurrentIndex() );
            Set<Integer> seen = new HashSet<Integer>();
            seen.add( 1 );
            // With repeat OFF, next() eventually returns false instead of wrapping, so the loop
            // ends. Set.add returning false would mean a track came up twice.
            while ( list.next( Playlist.AdvanceReason.MANUAL ) )
            {
                assertTrue( seen.add( list.getCurrentIndex() ) );
            }
            // Three seen means the current track plus the two others, each visited exactly once.
            assertEquals( 3, seen.size() );
        }
    }

    @Test
    public void podcastEntryExpandsToOneTrackPerEnclosureAndFillsTheChannelFields() throws Exception
    {
        // Three items: one with a title, description and enclosure, one with no enclosure, and one
        // with only an enclosure. The channel supplies the description, author, category and
        // artwork.
        String rss = "<rss xmlns:itunes=\"i\"><channel><title>Feed title</title><description>Feed text</description>"
                + "<itunes:author>Someone</itunes:author><itunes:category text=\"Music\"/>"
                + "<image><url>art.png</url></image>"
                + "<item><title>Episode 1</title><description>One</description>"
                + "<enclosure url=\"e1.mp3\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><enclosure url=\"e2.mp3\"/></item>"
                + "</channel></rss>";
        HttpServer server = TestHost.serve( "/feed", "application/rss+xml", rss.getBytes( "UTF-8" ) );
        try
        {
            // The four parallel arrays give one asset and one podcast entry. The result has 3
            // tracks: the asset stays at 0, and the feed adds e1.mp3 and e2.mp3 while the item
            // without an enclosure adds nothing.
            Playlist list = new Playlist.PlaylistExpander( "id", "Kept title" ).withTracks(
                    new String[] { "track1.wav", TestHost.url( server, "/feed" ) }, new String[] { "Track 1", "" },
                    new String[] { "", "" }, new String[] { "asset", "podcast" } ).build();
            assertEquals( 3, list.size() );
            assertEquals( "track1.wav", list.getUri( 0 ) );
            assertEquals( "Episode 1", list.get( 1 ).title );
            assertEquals( "One", list.get( 1 ).description );
            assertEquals( "e2.mp3", list.getUri( 2 ) );
            // The title passed to the expander is kept over the feed's title, while the
            // description, author, genre and artwork come from the channel.
            assertEquals( "Kept title", list.title );
            assertEquals( "Feed text", list.description );
            assertEquals( "Someone", list.author );
            assertEquals( "Music", list.genre );
            assertEquals( "art.png", list.artworkUrl );

            // A feed that can't be fetched fails the whole expansion.
            assertNull( new Playlist.PlaylistExpander( "id", "t" ).withTracks( new String[] { TestHost.url( server, "/gone" ) },
                    new String[0], new String[0], new String[] { "podcast" } ).build() );
        }
        finally
        {
            // Stopping with no delay in finally frees the port even when an assertion above fails.
            server.stop( 0 );
        }
    }

    @Test
    public void jsonFileRoundTripKeepsTracksModesAndMetadata() throws Exception
    {
        // ONE_TRACK, SHUFFLE, a current index of 2 and an artist on one track are all values a
        // plain build would not give, so a round trip that dropped any of them fails.
        Playlist list = tracks( Playlist.RepeatMode.ONE_TRACK );
        list.title = "Title";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex( 2 );
        list.get( 1 ).artist = "Artist";
        // Taken before save() so that timestamp >= before shows the file was stamped at save time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile( list ).save( app, "round.json" );

        // A PlaylistFile made with the no-argument constructor is filled by load() and then turned
        // back into a playlist.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load( app, "round.json" );
        Playlist copy = file.toPlaylist( app );
        // isEqualTo compares the copy with the original; the title, both modes and the track's
        // artist are then each checked on their own.
        assertTrue( copy.isEqualTo( list ) );
        assertTrue( file.timestamp >= before );
        assertEquals( "Title", copy.title );
        assertEquals( Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode );
        assertEquals( Playlist.RepeatMode.ONE_TRACK, copy.repeatMode );
        assertEquals( "Artist", copy.get( 1 ).artist );
    }
}
