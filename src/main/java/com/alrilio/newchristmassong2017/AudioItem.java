package com.alrilio.newchristmassong2017;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder), a file
 * path or an http(s) URL, depending on the source.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The lower-case names are the words used in the track-type arrays.
     */
    public enum Source
    {
        ASSET, FILE, URL, STREAM, PODCAST;

        /**
         * A live stream has no end and no fixed content, so it can't be downloaded or saved.
         */
        public boolean isLive()
        {
            return this == STREAM;
        }

        /**
         * Maps a track-type word ("asset", "file", "url", "stream", "podcast") to its source. A
         * missing or unknown word is read as "url".
         */
        static Source fromType( String type )
        {
            if ( type != null )
            {
                for ( Source source : values() )
                {
                    if ( source.name().equalsIgnoreCase( type.trim() ) )
                    {
                        return source;
                    }
                }
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem( "", "", "", Source.URL );

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem( String uri, String title, String description, Source source )
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem( Parcel in )
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf( in.readString() );
    }

    /**
     * The shared item that stands for "no track"; it matches no item, itself included.
     */
    static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Assets are opened through the AssetManager, with the playlist's folder in front of the uri.
     */
    boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * True for tracks played from the network.
     */
    boolean isStreamable()
    {
        return source == Source.URL || source == Source.STREAM || source == Source.PODCAST;
    }

    /**
     * Only plain remote files can be downloaded into the cache.
     */
    boolean isDownloadable()
    {
        return source == Source.URL;
    }

    /**
     * Two items match when they have the same source, uri and title. An item without a uri
     * matches nothing.
     */
    boolean matches( AudioItem other )
    {
        return other != null && uri != null && uri.length() > 0 && source == other.source
                && uri.equals( other.uri ) && ( title == null ? other.title == null : title.equals( other.title ) );
    }

    /**
     * Null-safe form of matches; false when either item is null.
     */
    static boolean isSame( AudioItem a, AudioItem b )
    {
        return a != null && a.matches( b );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        out.writeString( uri );
        out.writeString( title );
        out.writeString( description );
        out.writeString( artist );
        out.writeString( album );
        out.writeString( year );
        out.writeString( source.name() );
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel( Parcel in )
        {
            return new AudioItem( in );
        }

        @Override
        public AudioItem[] newArray( int size )
        {
            return new AudioItem[size];
        }
    };
}
