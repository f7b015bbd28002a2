/*
 * Keeps a cache of downloaded audio files keyed by source URI and drives three helper services:
 * FileDownloader fetches files, AudioCacheLoader reads a saved cache file, and AudioCacheSaver
 * writes the current map to a file. Each helper is started with startService and reports back
 * through broadcasts. Three inner receivers, registered in onCreate, turn those broadcasts into
 * cache updates and into this service's own AudioCache broadcasts. The fields loadedFile,
 * loadingFile, savingFile and pendingFile record which cache file is current or in flight, so
 * switching files saves the old map before the new one is loaded. Clients either send ACTION
 * intents or bind and call the CacheStore methods, which delegate to the current map.
 */
package com.alrilio.newchristmassong2017;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the cache field, so bound clients query and update
 * entries through the service; the delegate is replaced whenever a cache file finishes loading.
 */
public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Set when a load request goes out; the loader receiver and the lifecycle methods clear it.
     */
    private boolean loading;
    /**
     * Name of the file the current map came from. It is empty until the first LOADED broadcast.
     * requestCache compares against it, and onDestroy saves to it.
     */
    private String loadedFile="";
    /**
     * File of the outstanding load. Loader broadcasts naming any other file are ignored, and
     * loadCache does not restart a load for this same name.
     */
    private String loadingFile;

    private boolean saving;
    /**
     * File of the outstanding save. Saver broadcasts for other names are ignored, and saveCache
     * skips a second request for this name until an outcome resets it to empty.
     */
    private String savingFile;

    // cache file to load once the current save has finished
    private String pendingFile ="";

    /**
     * Optional outside listener, told of each status change after the STATUS_CHANGE broadcast has
     * been sent; when null, only the broadcast goes out.
     */
    private CacheListener cacheListener;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Translates FileDownloader broadcasts into entry updates and into the matching AudioCache
     * broadcasts, so clients listen to one set of action names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alrilio.newchristmassong2017.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

                // Broadcasts for a URI with no entry in the current map are dropped. This happens,
                // for example, once a different cache file has replaced the map.
                if (fromURI!=null && fromURI.length() > 0 && cache.hasItem(fromURI))
                {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);

                    // Re-sends the progress notice under this service's own DOWNLOADING action,
                    // with the same source URI and target path.
                    broadcastDownloading(fromURI, toPath);
                }
            }

            if ("com.alrilio.newchristmassong2017.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromURI!=null && fromURI.length() > 0 && cache.hasItem(fromURI))
                {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // A finished download sets both the downloaded flag and the DOWNLOADED status
                    // on the entry.
                    cache.setDownloaded(fromURI, true);
                    cache.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);

                    // The autoplay flag given to download() travels through the downloader and
                    // back here, defaulting to false, so the client can decide to start playback.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    broadcastDownloaded(fromURI, toPath, autoplay);
                }
            }
            else if ("com.alrilio.newchristmassong2017.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromURI!=null && fromURI.length() > 0 && cache.hasItem(fromURI))
                {
                    // For a cancel, only the entry's status changes; no AudioCache broadcast is
                    // sent directly from this branch.
                    cache.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                }
            }
            else if ("com.alrilio.newchristmassong2017.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromURI!=null && fromURI.length() > 0 && cache.hasItem(fromURI))
                {
                    cache.setStatus(fromURI, CacheItem.CacheStatus.ERROR);

                    final String errMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A non-empty downloader message is passed on with the URI; otherwise the
                    // generic error carries an empty EXTRA_FILE.
                    if (errMessage!=null && errMessage.length() > 0)
                    {
                        broadcastError(errMessage, fromURI);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles the outcome of the load started by loadCache. Only a result naming loadingFile is
     * acted on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Comparing with loadingFile drops late or stray results. After onDestroy,
                // loadingFile is empty, so no name can match.
                if (filename!=null && filename.equals(loadingFile))
                {
                    loadedFile = filename;
                    // The loaded map replaces the whole cache, so entries added since the last
                    // save are gone unless they were saved first, which is why requestCache saves
                    // before loading.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // A load that satisfies the pending request clears it, so the saver receiver
                    // will not load the same file again.
                    if (filename.equals(pendingFile))
                    {
                        pendingFile = "";
                    }

                    // The new map object has no listener, so the one that forwards status changes
                    // as broadcasts and to cacheListener is attached again here.
                    cache.setListener(new CacheListener()
                    {
                        @Override
                        public void onStatusChanged(String fromURI, CacheItem.CacheStatus newStatus)
                        {
                            broadcastStatus(fromURI, newStatus);

                            if (cacheListener!=null)
                            {
                                cacheListener.onStatusChanged(fromURI, newStatus);
                            }
                        }
                    });

                    broadcastLoaded(filename);

                    // Cleared only after the LOADED broadcast, so loadCache would refuse a repeat
                    // request for this file until the broadcast has been sent.
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename!=null && filename.equals(loadingFile))
                {
                    // On cancel or error, loadedFile and the previous map stay as they were.
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename!=null && filename.equals(loadingFile))
                {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles the outcome of the save started by saveCache, then starts any load that requestCache
     * queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename!=null && filename.equals(savingFile))
                {
                    broadcastSaved(filename);

                    saving = false;
                    savingFile = "";

                    // Example: with loadedFile "a.dat", requestCache("b.dat") sets pendingFile to
                    // "b.dat" and saves "a.dat". The SAVED broadcast for "a.dat" then calls
                    // loadCache("b.dat"), and its LOADED broadcast makes "b.dat" the loaded file.
                    if (pendingFile!=null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename!=null && filename.equals(savingFile))
                {
                    // The pending load also starts after a cancelled save, so the switch of files
                    // goes ahead without the old map having been written.
                    broadcastCancelled(filename);

                    saving = false;
                    savingFile = "";

                    if (pendingFile!=null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename!=null && filename.equals(savingFile))
                {
                    // The same happens after a failed save: the error is reported, and then the
                    // queued file is loaded anyway.
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (pendingFile!=null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast names clients filter on to follow the cache; each is sent by one of the broadcast
     * methods below.
     */
    public static final String BROADCAST_ERROR = "com.alrilio.newchristmassong2017.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.alrilio.newchristmassong2017.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.alrilio.newchristmassong2017.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_SAVED = "com.alrilio.newchristmassong2017.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.alrilio.newchristmassong2017.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADED = "com.alrilio.newchristmassong2017.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.alrilio.newchristmassong2017.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.alrilio.newchristmassong2017.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.alrilio.newchristmassong2017.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_DOWNLOAD = "com.alrilio.newchristmassong2017.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.alrilio.newchristmassong2017.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.alrilio.newchristmassong2017.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.alrilio.newchristmassong2017.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_START = "com.alrilio.newchristmassong2017.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.alrilio.newchristmassong2017.AudioCache.action.SET_ITEM";
    /**
     * Intent extra keys. FILENAME, FROM_URI, TO_PATH, AUTOPLAY and ERROR_MESSAGE are also read
     * from the helper services' broadcasts.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.alrilio.newchristmassong2017.extra.AUDIO_CACHE";
    public static final String EXTRA_OVERWRITE = "com.alrilio.newchristmassong2017.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.alrilio.newchristmassong2017.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.alrilio.newchristmassong2017.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.alrilio.newchristmassong2017.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.alrilio.newchristmassong2017.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.alrilio.newchristmassong2017.extra.STATUS";
    public static final String EXTRA_FILE = "com.alrilio.newchristmassong2017.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.alrilio.newchristmassong2017.extra.AUTOPLAY";

    /**
     * A map exists from construction so that the CacheStore methods work even before onCreate;
     * onCreate only replaces it when it is null or the EMPTY instance.
     */
    private CacheStore cache = new AudioCacheMap();

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, which means the cache field
     * must hold an AudioCacheMap here. An empty name or a null cache does nothing.
     */
    private void saveCache(final String filename)
    {
        if (filename!=null && filename.length() > 0 && cache!=null)
        {
            // While a save of this same file is outstanding, the request is ignored, not queued.
            if (!filename.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, filename);

                saving = true;
                savingFile = filename;

                startService(intent);
            }
        }
    }

    /**
     * The CacheStore methods below delegate to the current map. After onDestroy clears it, getters
     * return "", false, NONE or CacheItem.empty(), and setters do nothing.
     */
    @Override
    public final void setListener(CacheListener listener)
    {
        cacheListener = listener;
    }
    @Override
    public final String getCacheDirPath()
    {
        return cache!=null ? cache.getCacheDirPath() : "";
    }
    @Override
    public final CacheItem getItem(final String fromURI)
    {
        return cache!=null ? cache.getItem(fromURI) : CacheItem.empty();
    }
    @Override
    public final boolean hasItem(final String fromURI)
    {
        return cache!=null ? cache.hasItem(fromURI) : false;
    }
    @Override
    public final void setStatus(final String fromURI, final CacheItem.CacheStatus newStatus)
    {
        if (cache!=null)
        {
            cache.setStatus(fromURI, newStatus);
        }
    }
    @Override
    public final boolean isCached(final String fromURI)
    {
        return cache!=null ? cache.isCached(fromURI) : false;
    }
    @Override
    public final CacheItem.CacheStatus getStatus(final String fromURI)
    {
        return cache!=null ? cache.getStatus(fromURI) : CacheItem.CacheStatus.NONE;
    }
    @Override
    public final void setProgress(final String fromURI, final int percentComplete)
    {
        if (cache!=null)
        {
            cache.setProgress(fromURI, percentComplete);
        }
    }
    @Override
    public final void setProgressAndStatus(final String fromURI, final int percentComplete, final CacheItem.CacheStatus newStatus)
    {
        if (cache!=null)
        {
            cache.setProgressAndStatus(fromURI, percentComplete, newStatus);
        }
    }
    @Override
    public final void setPath(String fromURI, String newPath)
    {
        if (cache!=null)
        {
            cache.setPath(fromURI, newPath);
        }
    }
    @Override
    public final void setDownloaded(String fromURI, boolean state)
    {
        if (cache!=null)
        {
            cache.setDownloaded(fromURI, state);
        }
    }
    @Override
    public final String getPath(String fromURI)
    {
        return cache!=null ? cache.getPath(fromURI) : "";
    }
    @Override
    public final String getFileName(String fromURI)
    {
        return cache!=null ? cache.getFileName(fromURI) : "";
    }
    @Override
    public final String createPath(String fromURI)
    {
        return cache!=null ? cache.createPath(fromURI) : "";
    }

    /**
     * Starts AudioCacheLoader for the file and records it as loadingFile. The map is replaced only
     * when the LOADED broadcast arrives, not when this call returns.
     */
    final void loadCache(final String filename)
    {
        if (filename!=null && filename.length() > 0 && cache!=null)
        {
            // A repeat call for the file already loading is ignored. A different name overwrites
            // loadingFile, so the earlier load's result is then dropped by the receiver.
            if (!filename.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);

                loading = true;
                loadingFile = filename;

                startService(intent);

                // Starting the pending file itself clears the queue entry.
                if (filename.equals(pendingFile))
                {
                    pendingFile = "";
                }
            }
        }
    }

    // Saves the currently loaded cache first when another cache file is requested
    public final void requestCache(final String filename)
    {
        // An empty name is ignored.
        if (filename.length() > 0)
        {
            if (loadedFile!=null && loadedFile.length()!=0)
            {
                // Asking for the file that is already loaded cancels any earlier queued switch and
                // starts no work.
                if (!filename.equals(loadedFile))
                {
                    // Only one file can wait. A later request with another name overwrites this
                    // one, and that name is loaded after the save finishes.
                    pendingFile = filename;
                    saveCache(loadedFile);
                }
                else
                {
                    pendingFile = "";
                }
            }
            else
            {
                // With nothing loaded yet, there is no map to keep, so the load starts at once.
                loadCache(filename);
            }
        }
    }

    private final Handler handler = new Handler();

    /**
     * Sends CANCEL to FileDownloader only when the entry is DOWNLOADING; entries in any other
     * status, including QUEUED, are left alone. The status becomes CANCELLED only when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String fromURI)
    {
        if (cache!=null && fromURI!=null && fromURI.length() > 0)
        {
            CacheItem.CacheStatus curStatus = cache.getStatus(fromURI);

            if (curStatus== CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.alrilio.newchristmassong2017.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the file is already present or a download request was sent. It returns
     * false for a null cache, an empty URI or unavailable storage. True does not mean the download
     * succeeded; the outcome arrives as broadcasts.
     */
    public final boolean download(final String fromURI, final boolean overwrite, final boolean autoplay)
    {
        if (cache!=null && fromURI!=null && fromURI.length() > 0)
        {
            // Without overwrite, a cached entry whose file still exists is reused. A cached entry
            // whose file is missing falls through to a fresh download.
            if (!overwrite)
            {
                if (cache.isCached(fromURI))
                {
                    final String toPath = cache.getPath(fromURI);
                    final File file = new File(toPath);

                    if (file.exists())
                    {
                        // The entry is set to READY, and ALREADY_IN_CACHE replaces the usual
                        // downloaded broadcast, passing on the same autoplay flag.
                        cache.setStatus(fromURI, CacheItem.CacheStatus.READY);

                        broadcastAlreadyInCache(fromURI, toPath, autoplay);

                        return true;
                    }
                }
            }

            // This check runs before any state change, so on false the entry's status is left as
            // it was.
            if (StorageUtils.isStorageAvailable() == false)
            {
                return false;
            }

            // QUEUED is set before the request goes out; FileDownloader's DOWNLOADING broadcast
            // later moves the entry on.
            cache.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);

            File cacheDir = new File(cache.getCacheDirPath());
            // The cache directory is created first so the target path is valid when the downloader
            // writes to it.
            cacheDir.mkdirs();

            String toPath = cache.createPath(fromURI);
            // The freshly created path is stored on the entry and then read back for the extra, so
            // the entry and the downloader agree on the target file.
            cache.setPath(fromURI, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromURI);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromURI));
            // The downloader asks for audio content and is given text/html as a type it must not
            // accept.
            intent.putExtra("com.alrilio.newchristmassong2017.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The overwrite choice was already applied above, so the downloader always receives
            // false here.
            intent.putExtra(EXTRA_OVERWRITE, false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");

            intent.putStringArrayListExtra("com.alrilio.newchristmassong2017.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Returns false for a null cache, an empty URI, unavailable storage or an entry that is not
     * cached; otherwise it returns true. True is also returned when the entry has no path, in
     * which case nothing is done.
     */
    public final boolean deleteDownload(final String fromURI)
    {
        if (cache!=null && fromURI!=null && fromURI.length() > 0)
        {
            if (!StorageUtils.isStorageAvailable())
            {
                return false;
            }

            if (cache.isCached(fromURI) == false)
            {
                return false;
            }

            final String toPath = cache.getPath(fromURI);

            if (toPath!=null && toPath.length() > 0)
            {
                final File file = new File(toPath);

                if (file.exists())
                {
                    // The file is deleted through FileDeleteTask, and the entry is updated in the
                    // callback according to the result.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result)
                            {
                                // the service's own setters: cache is null once onDestroy ran
                                setDownloaded(fromURI, false);
                                setStatus(fromURI, CacheItem.CacheStatus.READY);

                                // On success, the entry becomes READY with its downloaded flag
                                // cleared, and DELETED reports the URI and the removed path.
                                broadcastDeleted(fromURI, toPath);
                            }
                            else
                            {
                                // On failure, the entry stays as it was and an error broadcast
                                // carries a localized message naming the path.
                                broadcastError(getString(R.string.unable_to_delete_file, toPath), fromURI);
                            }
                        }
                    });

                    task.execute(toPath);
                }
                else
                {
                    // When the file is already gone, the entry is simply reset and no broadcast is
                    // sent.
                    cache.setDownloaded(fromURI, false);
                    cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Generic error with an empty EXTRA_FILE, for cases with no URI or message to report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Every broadcast here adds CATEGORY_DEFAULT. A receiver's IntentFilter must list that
        // category to match, because an intent matches only when each of its categories is in the
        // filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastError(final String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * The second argument is written as EXTRA_FILE; callers in this class pass the source URI
     * there.
     */
    final void broadcastError(final String errMessage, final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
        intent.putExtra(EXTRA_FILE, filename);
        sendBroadcast(intent);
    }

    final void broadcastStatus(final String fromURI, final CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver turns it back into a value with
        // CacheStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromURI);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromURI, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromURI, final String toPath, final boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromURI, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Binding returns a ServiceBinder around this instance, so a bound client calls the public
     * methods directly rather than sending intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, a constant that exists
     * only from that level; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Prepares the map and registers the three receivers. It must run before any helper broadcast
     * can be handled; a load or save result that arrives while no receiver is registered is lost.
     */
    @Override
    public void onCreate()
    {
        // The EMPTY instance is replaced as well as null, so the service never works on that
        // shared instance.
        if (cache==null || cache==AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }

        // Every status change in the map becomes a STATUS_CHANGE broadcast and then a call to
        // cacheListener. The loader receiver attaches the same kind of listener to each newly
        // loaded map.
        cache.setListener(new CacheListener()
        {
            @Override
            public void onStatusChanged(String filename, CacheItem.CacheStatus newStatus)
            {
                broadcastStatus(filename, newStatus);

                if (cacheListener!=null)
                {
                    cacheListener.onStatusChanged(filename, newStatus);
                }
            }
        });

        // Each receiver is created and registered only when its field is null, so a second
        // onCreate on the same instance does not register it twice.
        if (downloaderReceiver==null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.alrilio.newchristmassong2017.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alrilio.newchristmassong2017.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alrilio.newchristmassong2017.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alrilio.newchristmassong2017.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver==null)
        {
            IntentFilter saverFilter = new IntentFilter("com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alrilio.newchristmassong2017.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);
                // The in-flight markers are reset together with registration, since no earlier
                // outcome can reach a new receiver.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver==null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alrilio.newchristmassong2017.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Unregisters the receivers and resets the in-flight markers, then saves the loaded map and
     * drops the cache. This order matters: the final save needs the map, which is nulled
     * afterwards.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver!=null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver!=null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // savingFile was just reset, so this save is never skipped as a repeat. With loadedFile
        // empty, nothing is saved. Its outcome broadcast is not handled, because the saver
        // receiver is already gone.
        saveCache(loadedFile);

        if (cache!=null)
        {
            cache.setListener(null);
        }
        // After this, the CacheStore methods return defaults; the delete callback relies on that
        // by calling them rather than the map.
        cache = null;
    }

    /**
     * Dispatches on the intent's action. Each branch starts asynchronous work whose result comes
     * back as broadcasts, never through the return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // ACTION_START only makes sure the service is created, which registers the receivers
            // in onCreate.
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename==null || filename.length()==0)
            {
                // A missing or empty filename falls back to the default cache file name; loading
                // below uses the same default.
                filename = "com.alrilio.newchristmassong2017_cache.dat";
            }

            saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename==null || filename.length()==0)
            {
                filename = "com.alrilio.newchristmassong2017_cache.dat";
            }

            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            download(fromURI, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);

            deleteDownload(fromURI);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own, and the cache state in memory is gone until it is loaded again.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
}
