package com.alrilio.newchristmassong2017;

import android.os.AsyncTask;

/**
 * Common base of the track info tasks. The listener is told on the main thread when the task
 * starts, is cancelled or finishes; after cancel(true) no result is delivered.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
        implements AsyncTaskWrapper<Result>
{
    private final AsyncTaskListener<Result> listener;

    protected MetadataTask(AsyncTaskListener<Result> listener)
    {
        this.listener = listener;
    }

    /**
     * Hands an AudioMetadata result to a TrackInfoListener (Audio206027's listener form).
     */
    static AsyncTaskListener<AudioMetadata> forTrackInfo(final TrackInfoListener trackInfoListener)
    {
        return new AsyncTaskListener<AudioMetadata>()
        {
            @Override
            public void startTask(AsyncTaskWrapper<AudioMetadata> task)
            {
            }

            @Override
            public void cancelTask(AsyncTaskWrapper<AudioMetadata> task)
            {
            }

            @Override
            public void finishTask(AsyncTaskWrapper<AudioMetadata> task, AudioMetadata result)
            {
                trackInfoListener.onTrackInfo(result);
            }
        };
    }

    @Override
    protected void onPreExecute()
    {
        if (listener != null)
        {
            listener.startTask(this);
        }
    }

    @Override
    protected void onCancelled()
    {
        if (listener != null)
        {
            listener.cancelTask(this);
        }
    }

    @Override
    protected void onPostExecute(Result result)
    {
        if (listener != null)
        {
            listener.finishTask(this, result);
        }
    }
}
