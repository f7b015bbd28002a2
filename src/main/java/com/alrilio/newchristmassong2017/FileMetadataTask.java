package com.alrilio.newchristmassong2017;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Reads the tags of a local file, given its path or file: uri. The result is null when they
 * can't be read.
 */
public class FileMetadataTask extends MetadataTask<String, AudioMetadata>
{
    public FileMetadataTask(AsyncTaskListener<AudioMetadata> listener)
    {
        super(listener);
    }

    public FileMetadataTask(TrackInfoListener listener)
    {
        super(forTrackInfo(listener));
    }

    @Override
    protected AudioMetadata doInBackground(String... paths)
    {
        String path = paths[0];
        if (path != null && path.startsWith("file:"))
        {
            path = Uri.parse(path).getPath();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path);
            return AudioMetadata.read(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            AudioMetadata.release(retriever);
        }
    }
}
