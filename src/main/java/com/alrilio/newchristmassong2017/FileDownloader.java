/*
 * Each queued request runs on the IntentService worker thread: onHandleIntent records its URI as
 * current, calls download, then clears it. onStartCommand runs on the main thread for every
 * request. For a CANCEL request it compares the URI with the current one, under the same lock, and
 * raises the volatile flag that the copy loop polls. A request that passes the argument and target
 * checks gets DOWNLOADING first. Each request then ends in an ERROR, CANCELLED or DOWNLOADED
 * broadcast, built by newBroadcast with the source URI attached.
 */
package com.alrilio.newchristmassong2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URL per request into a file, one request at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The data goes to a ".part" file beside the target that is
 * renamed when complete, so the target path only ever holds a whole download. A CANCEL request is
 * taken in onStartCommand, ahead of the queue, so it can stop the running download.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.alrilio.newchristmassong2017.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.alrilio.newchristmassong2017.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.alrilio.newchristmassong2017.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.alrilio.newchristmassong2017.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.alrilio.newchristmassong2017.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.alrilio.newchristmassong2017.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.alrilio.newchristmassong2017.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Used for both the connect and the read timeout, so a server that stalls for 15 seconds
     * raises an IOException that is reported as ERROR.
     */
    static final int TIMEOUT_MS = 15000;

    // URI being downloaded now.
    private String currentURI;
    /**
     * Written under the lock but read in the copy loop without it; volatile makes the main
     * thread's write visible to the worker thread.
     */
    private volatile boolean cancelRequested;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fromURI = intent!=null ? intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) : null;

        synchronized (this)
        {
            // Only the download running now can be cancelled. A cancel for a URI still waiting in
            // the queue sets nothing, and onHandleIntent resets the flag when that request starts,
            // so it runs as usual.
            if (intent!=null && ACTION_CANCEL.equals(intent.getAction()) && fromURI!=null && fromURI.equals(currentURI))
            {
                cancelRequested = true;
            }
        }

        // The cancel is queued too, where onHandleIntent skips it, so that the service still stops
        // itself after the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent==null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        final String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // Resetting the flag here drops any cancel aimed at an earlier download, and the lock
        // keeps onStartCommand from seeing a half-updated pair.
        synchronized (this)
        {
            currentURI = fromURI;
            cancelRequested = false;
        }

        try
        {
            download(intent, fromURI, toPath);
        }
        finally
        {
            // Runs on every return path, so a cancel for this URI that arrives after it finished
            // matches nothing.
            synchronized (this)
            {
                currentURI = null;
                cancelRequested = false;
            }
        }
    }

    private void download(Intent intent, String fromURI, String toPath)
    {
        // The error broadcast may then carry a null or empty source URI.
        if (fromURI==null || fromURI.length()==0 || toPath==null || toPath.length()==0)
        {
            broadcastError(fromURI, "Nothing to download");
            return;
        }

        final File target = new File(toPath);
        final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);

        // Without EXTRA_OVERWRITE an existing file is never replaced, and this is decided before
        // any network access.
        if (target.exists() && !overwrite)
        {
            broadcastError(fromURI, "File already exists: " + toPath);
            return;
        }

        broadcastDownloading(fromURI, toPath);

        // For example "/cache/a.mp3" is written to "/cache/a.mp3.part", and the part file is
        // deleted in finally whatever the outcome.
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept!=null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails. A 404, for example, gives "HTTP 404" followed
            // by the server's reason phrase.
            if (code < 200 || code >= 300)
            {
                broadcastError(fromURI, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // The type is compared lower-cased on both sides, so "Audio/MPEG; charset=x" matches a
            // refused "audio/mpeg". A response without a Content-Type is not screened.
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType!=null && unacceptable!=null)
            {
                for (String refused : unacceptable)
                {
                    if (refused!=null && mimeType.equals(refused.toLowerCase(Locale.US)))
                    {
                        broadcastError(fromURI, "Unacceptable content type: " + mimeType);
                        return;
                    }
                }
            }

            File dir = part.getParentFile();
            if (dir!=null)
            {
                // The result is not checked; a folder that could not be made shows up as the
                // FileOutputStream failing.
                dir.mkdirs();
            }

            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                // Checked after each read, so a cancel takes effect within one buffer of up to
                // 8192 bytes, or after a blocked read ends.
                if (cancelRequested)
                {
                    break;
                }
                out.write(buffer, 0, count);
            }
            // Closing here, before the rename, writes out all data. Setting out to null keeps the
            // finally block from closing it again.
            out.close();
            out = null;

            // Checked again because the loop can end either by break or at end of stream with the
            // flag raised just after the last read.
            if (cancelRequested)
            {
                broadcastCancelled(fromURI);
                return;
            }

            // The old file is removed first so the rename finds nothing in its way at the target
            // path.
            if (overwrite)
            {
                target.delete();
            }
            if (!part.renameTo(target))
            {
                broadcastError(fromURI, "Unable to write " + toPath);
                return;
            }

            broadcastDownloaded(fromURI, toPath, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        }
        catch (IOException | RuntimeException e)
        {
            String message = e.getMessage();
            // An exception without a message is reported by its class name, for example
            // "SocketTimeoutException".
            broadcastError(fromURI, message!=null && message.length() > 0 ? message : e.getClass().getSimpleName());
        }
        finally
        {
            close(in);
            close(out);
            if (connection!=null)
            {
                connection.disconnect();
            }
            // Whatever is left of the partial file is removed.
            part.delete();
        }
    }

    /**
     * The lower-case type part of a Content-Type value, without its parameters; null for none.
     */
    static String mimeTypeOf(String contentType)
    {
        if (contentType==null)
        {
            return null;
        }

        // For example " text/HTML ; charset=utf-8" gives "text/html", while ";charset=x" leaves an
        // empty type and gives null.
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        return type.length() > 0 ? type.toLowerCase(Locale.US) : null;
    }

    /**
     * Swallowing the close error keeps cleanup in finally from replacing the outcome that was
     * already broadcast.
     */
    private static void close(java.io.Closeable closeable)
    {
        if (closeable!=null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                // nothing left to do
            }
        }
    }

    private void broadcastDownloading(String fromURI, String toPath)
    {
        Intent intent = newBroadcast(BROADCAST_DOWNLOADING, fromURI);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromURI, String toPath, boolean autoplay)
    {
        Intent intent = newBroadcast(BROADCAST_DOWNLOADED, fromURI);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromURI)
    {
        sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromURI));
    }

    private void broadcastError(String fromURI, String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR, fromURI);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast carries the source URI under EXTRA_FROM_URI so receivers can tell which
     * track the event is about.
     */
    private static Intent newBroadcast(String action, String fromURI)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
        return intent;
    }
}
