package com.alrilio.newchristmassong2017;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and a play order. The list order never changes;
 * shuffling only changes the order in which next() and previous() visit the tracks.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    private static final Charset UTF_8 = Charset.forName( "UTF-8" );

    /** The storage key: playlists with the same id come from the same source. */
    public String id;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String artworkUrl;
    /** Asset folder of the tracks; "" is the assets root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Last known state of the player for this playlist; a new playlist is not playing. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Shuffled play order (list indexes); made on first use while shuffling. */
    private int[] shuffleOrder;
    private final Random random = new Random();

    private Playlist( String id, List<AudioItem> items )
    {
        this.id = id;
        this.items = items;
    }

    /**
     * True when the track arrays hold a podcast entry, which only the playlist manager can expand.
     */
    static boolean isExpandable( Context context, int typesRes, int filesRes )
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray( typesRes );
        int count = Math.min( types.length, res.getStringArray( filesRes ).length );
        for ( int i = 0; i < count; i++ )
        {
            if ( AudioItem.Source.fromType( types[i] ) == AudioItem.Source.PODCAST )
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex( int index )
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an invalid index.
     */
    public AudioItem get( int index )
    {
        return isValidIndex( index ) ? items.get( index ) : null;
    }

    /**
     * Returns null for an invalid index or a track without a uri.
     */
    public String getUri( int index )
    {
        AudioItem item = get( index );
        return item != null ? item.uri : null;
    }

    /**
     * A valid index whose track has a uri to play.
     */
    public boolean canPlay( int index )
    {
        String uri = getUri( index );
        return uri != null && uri.length() > 0;
    }

    public boolean isCurrentIndex( int index )
    {
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns -1 when no track is current.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track (-1).
     */
    public void setCurrentIndex( int index )
    {
        currentIndex = isValidIndex( index ) ? index : -1;
    }

    public AudioItem getCurrent()
    {
        return get( currentIndex );
    }

    /**
     * Index of the first track matching item, or -1.
     */
    public int indexOf( AudioItem item )
    {
        for ( int i = 0; i < items.size(); i++ )
        {
            if ( items.get( i ).matches( item ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first track with this uri, or -1.
     */
    public int indexOfUri( String uri )
    {
        if ( uri != null )
        {
            for ( int i = 0; i < items.size(); i++ )
            {
                if ( uri.equals( items.get( i ).uri ) )
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same source: both playlists have the same non-null id.
     */
    public boolean isSameAs( Playlist other )
    {
        return other != null && ( other == this || ( id != null && id.equals( other.id ) ) );
    }

    /**
     * Same source, same tracks in the same order and the same current track.
     */
    public boolean isEqualTo( Object other )
    {
        if ( other == this )
        {
            return true;
        }
        if ( !( other instanceof Playlist ) )
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs( playlist ) && hasSameTracks( playlist ) && currentIndex == playlist.currentIndex;
    }

    /**
     * The same number of tracks, each matching the other's track at the same index.
     */
    public boolean hasSameTracks( Playlist other )
    {
        if ( other == null || other.items.size() != items.size() )
        {
            return false;
        }
        for ( int i = 0; i < items.size(); i++ )
        {
            if ( !items.get( i ).matches( other.items.get( i ) ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first in it.
     */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<Integer>();
        for ( int i = 0; i < items.size(); i++ )
        {
            if ( i != currentIndex )
            {
                order.add( i );
            }
        }
        Collections.shuffle( order, random );
        if ( isValidIndex( currentIndex ) )
        {
            order.add( 0, currentIndex );
        }
        shuffleOrder = new int[order.size()];
        for ( int i = 0; i < shuffleOrder.length; i++ )
        {
            shuffleOrder[i] = order.get( i );
        }
    }

    /**
     * Moves the current index to the next track of the play order. A track that ended while
     * repeating one track is played again. At the end of the order ALL_TRACKS wraps to the start;
     * otherwise nothing moves and false is returned.
     */
    public boolean next( AdvanceReason reason )
    {
        if ( items.isEmpty() )
        {
            return false;
        }
        if ( reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex( currentIndex ) )
        {
            return true;
        }
        int position = orderPosition() + 1;
        if ( position >= items.size() )
        {
            if ( repeatMode != RepeatMode.ALL_TRACKS )
            {
                return false;
            }
            position = 0;
        }
        currentIndex = orderIndex( position );
        return true;
    }

    /**
     * Moves the current index to the previous track of the play order. At the start ALL_TRACKS
     * wraps to the end; otherwise nothing moves and false is returned.
     */
    public boolean previous()
    {
        if ( items.isEmpty() )
        {
            return false;
        }
        int position = orderPosition() - 1;
        if ( position < 0 )
        {
            if ( repeatMode != RepeatMode.ALL_TRACKS )
            {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = orderIndex( position );
        return true;
    }

    /**
     * Position of the current track in the play order; -1 when there is none.
     */
    private int orderPosition()
    {
        if ( !isValidIndex( currentIndex ) )
        {
            return -1;
        }
        if ( shuffleMode != ShuffleMode.SHUFFLE )
        {
            return currentIndex;
        }
        int[] order = playOrder();
        for ( int i = 0; i < order.length; i++ )
        {
            if ( order[i] == currentIndex )
            {
                return i;
            }
        }
        return -1;
    }

    private int orderIndex( int position )
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder()
    {
        if ( shuffleOrder == null || shuffleOrder.length != items.size() )
        {
            shuffle();
        }
        return shuffleOrder;
    }

    private static String entry( String[] values, int index )
    {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Collects the settings and tracks of a new playlist.
     */
    public static class Builder
    {
        /** Becomes the playlist's id. */
        public String storageKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Names who asked for the playlist (a class name). */
        public String tag;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder( Context context )
        {
        }

        /**
         * Adds one track per entry of four parallel string arrays. A missing title or description
         * is empty; a missing type is read as "url".
         */
        public Builder fromResources( Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes )
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray( filesRes );
            String[] titles = res.getStringArray( titlesRes );
            String[] descriptions = res.getStringArray( descriptionsRes );
            String[] types = res.getStringArray( typesRes );
            for ( int i = 0; i < files.length; i++ )
            {
                items.add( new AudioItem( files[i], entry( titles, i ), entry( descriptions, i ),
                        AudioItem.Source.fromType( i < types.length ? types[i] : null ) ) );
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist( storageKey, new ArrayList<AudioItem>( items ) );
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The JSON holds the time
     * it was saved.
     */
    public static class PlaylistFile
    {
        public enum FileState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to drop a load in progress. */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds; set by load. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile( Playlist playlist )
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == FileState.PENDING;
        }

        public boolean isRunning()
        {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == FileState.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist and IOException when it can't
         * be read or holds no playlist.
         */
        public void load( Context context, String filename ) throws IOException
        {
            if ( !begin() )
            {
                return;
            }
            File file = new File( context.getFilesDir(), filename );
            try
            {
                InputStream in = new FileInputStream( file );
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ( ( count = in.read( buffer ) ) != -1 && !isCancelled() )
                    {
                        bytes.write( buffer, 0, count );
                    }
                }
                finally
                {
                    in.close();
                }
                if ( isCancelled() )
                {
                    return;
                }
                JSONObject json = new JSONObject( new String( bytes.toByteArray(), UTF_8 ) );
                timestamp = json.optLong( "timestamp", file.lastModified() );
                playlist = fromJson( json );
            }
            catch ( JSONException | IllegalArgumentException ex )
            {
                state = FileState.FAILED;
                throw new IOException( "Not a playlist file: " + filename, ex );
            }
            catch ( IOException ex )
            {
                state = FileState.FAILED;
                throw ex;
            }
            finish();
        }

        /**
         * The playlist given to the constructor or read by load.
         */
        public Playlist toPlaylist( Context context )
        {
            return playlist;
        }

        /**
         * Writes to a temporary file first, so a failed save leaves the old file whole.
         */
        public void save( Context context, String filename ) throws IOException
        {
            if ( !begin() )
            {
                return;
            }
            File file = new File( context.getFilesDir(), filename );
            File temp = new File( context.getFilesDir(), filename + ".tmp" );
            try
            {
                if ( playlist == null )
                {
                    throw new IOException( "No playlist to save" );
                }
                OutputStream out = new FileOutputStream( temp );
                try
                {
                    out.write( toJson( playlist, System.currentTimeMillis() ).toString().getBytes( UTF_8 ) );
                }
                finally
                {
                    out.close();
                }
                if ( !temp.renameTo( file ) )
                {
                    throw new IOException( "Can't write " + file );
                }
            }
            catch ( JSONException ex )
            {
                state = FileState.FAILED;
                throw new IOException( ex );
            }
            catch ( IOException ex )
            {
                state = FileState.FAILED;
                temp.delete();
                throw ex;
            }
            finish();
        }

        /**
         * Moves PENDING to RUNNING; false when the job was cancelled first.
         */
        private synchronized boolean begin()
        {
            if ( isCancelled() )
            {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        private synchronized void finish()
        {
            if ( !isCancelled() )
            {
                state = FileState.DONE;
            }
        }

        private static JSONObject toJson( Playlist playlist, long timestamp ) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put( "timestamp", timestamp );
            json.put( "id", playlist.id );
            json.put( "title", playlist.title );
            json.put( "description", playlist.description );
            json.put( "genre", playlist.genre );
            json.put( "author", playlist.author );
            json.put( "artworkUrl", playlist.artworkUrl );
            json.put( "folder", playlist.folder );
            json.put( "shuffleMode", playlist.shuffleMode.name() );
            json.put( "repeatMode", playlist.repeatMode.name() );
            json.put( "currentIndex", playlist.currentIndex );
            JSONArray tracks = new JSONArray();
            for ( AudioItem item : playlist.items )
            {
                JSONObject track = new JSONObject();
                track.put( "uri", item.uri );
                track.put( "title", item.title );
                track.put( "description", item.description );
                track.put( "artist", item.artist );
                track.put( "album", item.album );
                track.put( "year", item.year );
                track.put( "source", item.source.name() );
                tracks.put( track );
            }
            json.put( "tracks", tracks );
            return json;
        }

        private static Playlist fromJson( JSONObject json ) throws JSONException
        {
            JSONArray tracks = json.getJSONArray( "tracks" );
            List<AudioItem> items = new ArrayList<AudioItem>();
            for ( int i = 0; i < tracks.length(); i++ )
            {
                JSONObject track = tracks.getJSONObject( i );
                AudioItem item = new AudioItem( track.getString( "uri" ), track.optString( "title", null ),
                        track.optString( "description", null ), AudioItem.Source.valueOf( track.getString( "source" ) ) );
                item.artist = track.optString( "artist", null );
                item.album = track.optString( "album", null );
                item.year = track.optString( "year", null );
                items.add( item );
            }
            Playlist playlist = new Playlist( json.optString( "id", null ), items );
            playlist.title = json.optString( "title", null );
            playlist.description = json.optString( "description", null );
            playlist.genre = json.optString( "genre", null );
            playlist.author = json.optString( "author", null );
            playlist.artworkUrl = json.optString( "artworkUrl", null );
            playlist.folder = json.optString( "folder", "" );
            playlist.shuffleMode = ShuffleMode.valueOf( json.optString( "shuffleMode", ShuffleMode.SEQUENTIAL.name() ) );
            playlist.repeatMode = RepeatMode.valueOf( json.optString( "repeatMode", RepeatMode.OFF.name() ) );
            playlist.setCurrentIndex( json.optInt( "currentIndex", -1 ) );
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each podcast entry (an RSS feed URL) by
     * the feed's episodes, fetched over HTTP. The channel's description, category, author and
     * image fill the playlist's metadata. Other entries pass through unchanged.
     */
    public static class PlaylistExpander
    {
        private static final int TIMEOUT_MILLIS = 15000;

        public String description;
        public String genre;
        public String author;
        public String artworkUrl;

        private final String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander( String id, String title )
        {
            this.id = id;
            this.title = title;
        }

        public boolean isPending()
        {
            return state == PlaylistFile.FileState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistFile.FileState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        /**
         * Stops the expansion; a download in progress is cut off.
         */
        public void cancel()
        {
            state = PlaylistFile.FileState.CANCELLED;
            HttpURLConnection open = connection;
            if ( open != null )
            {
                open.disconnect();
            }
        }

        /**
         * Runs the expansion on the calling thread. A feed that can't be fetched or read fails
         * the whole expansion.
         */
        public PlaylistExpander withTracks( String[] files, String[] titles, String[] descriptions, String[] types )
        {
            synchronized ( this )
            {
                if ( isCancelled() )
                {
                    return this;
                }
                state = PlaylistFile.FileState.RUNNING;
            }
            try
            {
                for ( int i = 0; i < files.length && !isCancelled(); i++ )
                {
                    AudioItem.Source source = AudioItem.Source.fromType( i < types.length ? types[i] : null );
                    if ( source == AudioItem.Source.PODCAST )
                    {
                        readFeed( files[i] );
                    }
                    else
                    {
                        items.add( new AudioItem( files[i], entry( titles, i ), entry( descriptions, i ), source ) );
                    }
                }
            }
            catch ( IOException | XmlPullParserException ex )
            {
                if ( !isCancelled() )
                {
                    ex.printStackTrace();
                    state = PlaylistFile.FileState.FAILED;
                }
            }
            synchronized ( this )
            {
                if ( state == PlaylistFile.FileState.RUNNING )
                {
                    state = PlaylistFile.FileState.DONE;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed, was cancelled or has not run.
         */
        public Playlist build()
        {
            if ( state != PlaylistFile.FileState.DONE )
            {
                return null;
            }
            Playlist playlist = new Playlist( id, new ArrayList<AudioItem>( items ) );
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            return playlist;
        }

        private void readFeed( String feedUrl ) throws IOException, XmlPullParserException
        {
            HttpURLConnection http = (HttpURLConnection) new URL( feedUrl ).openConnection();
            connection = http;
            try
            {
                http.setConnectTimeout( TIMEOUT_MILLIS );
                http.setReadTimeout( TIMEOUT_MILLIS );
                int code = http.getResponseCode();
                if ( code != HttpURLConnection.HTTP_OK )
                {
                    throw new IOException( "HTTP " + code + " for " + feedUrl );
                }
                InputStream in = http.getInputStream();
                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput( in, null );
                    parseFeed( parser );
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                connection = null;
                http.disconnect();
            }
        }

        /**
         * One track per item with an enclosure. Channel values that are present replace the
         * copied metadata (the first author, category and image found win); the channel title is
         * used only when the playlist has none.
         */
        private void parseFeed( XmlPullParser parser ) throws IOException, XmlPullParserException
        {
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosureUrl = null;
            String channelAuthor = null;
            String channelImage = null;
            String channelGenre = null;
            for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next() )
            {
                if ( event == XmlPullParser.START_TAG )
                {
                    String name = localName( parser.getName() );
                    if ( "item".equals( name ) )
                    {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosureUrl = null;
                    }
                    else if ( "image".equals( name ) )
                    {
                        String href = parser.getAttributeValue( null, "href" );
                        if ( href != null )
                        {
                            if ( !inItem && channelImage == null )
                            {
                                channelImage = href;
                                artworkUrl = href;
                            }
                        }
                        else
                        {
                            inImage = true;
                        }
                    }
                    else if ( "enclosure".equals( name ) )
                    {
                        if ( inItem )
                        {
                            enclosureUrl = parser.getAttributeValue( null, "url" );
                        }
                    }
                    else if ( "category".equals( name ) )
                    {
                        String text = parser.getAttributeValue( null, "text" );
                        if ( text == null )
                        {
                            text = parser.nextText();
                        }
                        if ( !inItem && !isEmpty( text ) && channelGenre == null )
                        {
                            channelGenre = text.trim();
                            genre = channelGenre;
                        }
                    }
                    else if ( "title".equals( name ) || "description".equals( name ) || "author".equals( name )
                            || "url".equals( name ) )
                    {
                        String text = parser.nextText().trim();
                        if ( inItem )
                        {
                            if ( "title".equals( name ) && itemTitle == null )
                            {
                                itemTitle = text;
                            }
                            else if ( "description".equals( name ) && itemDescription == null )
                            {
                                itemDescription = text;
                            }
                        }
                        else if ( inImage )
                        {
                            if ( "url".equals( name ) && !isEmpty( text ) && channelImage == null )
                            {
                                channelImage = text;
                                artworkUrl = text;
                            }
                        }
                        else if ( !isEmpty( text ) )
                        {
                            if ( "title".equals( name ) && isEmpty( title ) )
                            {
                                title = text;
                            }
                            else if ( "description".equals( name ) )
                            {
                                description = text;
                            }
                            else if ( "author".equals( name ) && channelAuthor == null )
                            {
                                channelAuthor = text;
                                author = text;
                            }
                        }
                    }
                }
                else if ( event == XmlPullParser.END_TAG )
                {
                    String name = localName( parser.getName() );
                    if ( "item".equals( name ) )
                    {
                        if ( !isEmpty( enclosureUrl ) )
                        {
                            items.add( new AudioItem( enclosureUrl, itemTitle != null ? itemTitle : "",
                                    itemDescription != null ? itemDescription : "", AudioItem.Source.URL ) );
                        }
                        inItem = false;
                    }
                    else if ( "image".equals( name ) )
                    {
                        inImage = false;
                    }
                }
            }
        }

        /**
         * "itunes:author" and "author" both give "author", whether or not the parser resolves
         * namespaces.
         */
        private static String localName( String name )
        {
            return name.substring( name.indexOf( ':' ) + 1 );
        }

        private static boolean isEmpty( String text )
        {
            return text == null || text.trim().length() == 0;
        }
    }
}
