/*
 * Reads the title, artist, album and year of an asset through a MediaMetadataRetriever pointed at
 * the asset's file descriptor, and hands them on as AudioMetadata. The retriever is released after
 * every run, whether the read worked or not.
 */
package com.alrilio.newchristmassong2017;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The result is null when they can't be read. The descriptor is
 * closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioMetadata>
{
    public AssetMetadataTask(AsyncTaskListener<AudioMetadata> listener)
    {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoListener listener)
    {
        super(forTrackInfo(listener));
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read, and the array must hold at least one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length bound the read to this asset, since its descriptor can point
            // into a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return AudioMetadata.read(retriever);
        }
        catch (RuntimeException e)
        {
            // Setting the source or reading the tags can throw a RuntimeException; it is logged
            // and becomes a null result.
            e.printStackTrace();
            return null;
        }
        finally
        {
            AudioMetadata.release(retriever);
            try
            {
                file.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
