package com.alrilio.newchristmassong2017;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of an audio file. Any field may be null when the file does not have that tag.
 */
public class AudioMetadata
{
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static AudioMetadata read(MediaMetadataRetriever retriever)
    {
        AudioMetadata metadata = new AudioMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
