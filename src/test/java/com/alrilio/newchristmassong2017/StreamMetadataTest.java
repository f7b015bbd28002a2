/*
 * Checks how StreamMetadata.parse reads a status line: the fields it requires, the tags and spaces
 * it removes, and the title that may hold commas. A page that is not a status line must be
 * reported as a bad response. Unparseable input gives the shared empty instance, so assertSame is
 * used. The task test serves HTML from a local HTTP server and waits through TestHost.await for
 * the listener calls made on other threads.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Shoutcast status line rules, and what the stream task reports for a page that is not one.
 */
@RunWith( RobolectricTestRunner.class )
public class StreamMetadataTest
{
    @Test
    public void shortLinesAndNonNumbersAreNoMetadata()
    {
        // Six fields and no title, a field that is not a number, and null all give the shared
        // empty metadata.
        assertSame( StreamMetadata.empty(), StreamMetadata.parse( "12,1,30,100,8,128" ) );
        assertSame( StreamMetadata.empty(), StreamMetadata.parse( "12,1,30,many,8,128,Title" ) );
        assertSame( StreamMetadata.empty(), StreamMetadata.parse( null ) );
    }

    @Test
    public void tagsAndSpacesGoAndTheTitleKeepsItsCommas()
    {
        // The tags are removed and the fields trimmed, then read in order: current, online, peak,
        // max, unique and bitrate. Everything after the sixth comma is the title, so "A, B" keeps
        // its comma.
        StreamMetadata metadata = StreamMetadata.parse( "<html><body> 12, 0,30,100,8,64,A, B </body></html>" );
        assertEquals( 12, metadata.currentListeners );
        assertEquals( 0, metadata.online );
        assertEquals( 30, metadata.peakListeners );
        assertEquals( 100, metadata.maxListeners );
        assertEquals( 8, metadata.uniqueListeners );
        assertEquals( 64, metadata.bitrate );
        assertEquals( "A, B", metadata.getStreamTitle() );
        // A trailing seventh comma gives valid metadata with an empty title, unlike the six-field
        // line above.
        assertEquals( 0, StreamMetadata.parse( "1,1,1,1,1,1," ).getStreamTitle().length() );
    }

    /** A server that answers with something else is a bad response, told with the stream's uri. */
    @Test
    public void aPageThatIsNoStatusLineIsReportedAsBadResponse() throws Exception
    {
        // The server answers only /7.html, with a page that is not a status line, while the task
        // is given /live.
        HttpServer server = TestHost.serve( "/7.html", "text/html", "<html>Not here</html>".getBytes( "UTF-8" ) );
        final List<Object> told = new ArrayList<Object>();
        try
        {
            String uri = TestHost.url( server, "/live" );
            // The listener records onStatus as its uri and code, then onMetadata, so the order of
            // the calls shows in the list.
            new StreamMetadataTask( new MetadataRetriever.Listener()
            {
                @Override
                public void onMetadata( StreamMetadata metadata )
                {
                    told.add( metadata );
                }

                @Override
                public void onStatus( String uri, int code )
                {
                    told.add( uri );
                    told.add( code );
                }
            } ).execute( uri );
            // The task reports from another thread; await idles the main looper until all three
            // values have arrived or ten seconds pass.
            TestHost.await( () -> told.size() == 3 );
            assertEquals( uri, told.get( 0 ) );
            assertEquals( MetadataRetriever.STATUS_BAD_RESPONSE, told.get( 1 ) );
            assertSame( StreamMetadata.empty(), told.get( 2 ) );
        }
        finally
        {
            // Stopped in finally so the port is freed whether or not the assertions pass.
            server.stop( 0 );
        }
    }
}
