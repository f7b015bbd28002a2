/*
 * Keeps one CacheItem per track URI, with the downloaded file's path, a downloaded flag, a
 * progress value and a CacheStatus. Setters add an item on a URI's first use through obtain, while
 * getters answer unknown URIs with defaults and add nothing. Only setStatus tells the listener,
 * and only when the status really changes. writeTo and writeToParcel write the same fields in the
 * same order, and readFrom and CREATOR read them back.
 */
package com.alrilio.newchristmassong2017;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: a map from each track's URI to its CacheItem. The files live in a folder under
 * the app's files folder on the external storage. The map goes to AudioCacheSaver and comes back from
 * AudioCacheLoader as a parcelable; the listener is not carried along. Its methods are synchronized
 * because the saver writes it out on its own thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * A shared empty map; AudioCacheService never edits it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The path is relative to the external storage root; getCacheDirPath joins the two.
     */
    static final String CACHE_DIR = "Android/data/com.alrilio.newchristmassong2017/files/audio_cache";

    /**
     * Insertion order is kept, so saved and parcelled maps list URIs in the order they were first
     * seen, and reading them back restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    @Override
    public synchronized void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String getCacheDirPath()
    {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getPath();
    }

    @Override
    public synchronized CacheItem getItem(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        // An unknown URI gets CacheItem.empty() and no entry is added. For a known URI the stored
        // object itself is returned, so changes made to it change the map.
        return item!=null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String fromURI)
    {
        return fromURI!=null && items.containsKey(fromURI);
    }

    @Override
    public void setStatus(String fromURI, CacheItem.CacheStatus newStatus)
    {
        CacheListener toTell = null;

        synchronized (this)
        {
            // obtain adds the item even when newStatus is null or unchanged, so a call with a new,
            // non-empty URI leaves an entry behind.
            CacheItem item = obtain(fromURI);
            if (item!=null && newStatus!=null && item.status!=newStatus)
            {
                item.status = newStatus;
                // Two calls that set the same status for one URI notify the listener only once.
                toTell = listener;
            }
        }

        // The listener is called outside the lock, and only for a real change.
        if (toTell!=null)
        {
            toTell.onStatusChanged(fromURI, newStatus);
        }
    }

    @Override
    public synchronized boolean isCached(String fromURI)
    {
        CacheItem item = fromURI!=null ? items.get(fromURI) : null;
        // An item counts as cached only with both the downloaded flag and a non-empty path;
        // whether the file still exists on disk is not checked here.
        return item!=null && item.downloaded && item.path!=null && item.path.length() > 0;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fromURI)
    {
        CacheItem item = fromURI!=null ? items.get(fromURI) : null;
        return item!=null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized void setProgress(String fromURI, int percentComplete)
    {
        CacheItem item = obtain(fromURI);
        if (item!=null)
        {
            // The value is stored as given, with no range check, and no listener is told.
            item.progress = percentComplete;
        }
    }

    @Override
    public void setProgressAndStatus(String fromURI, int percentComplete, CacheItem.CacheStatus newStatus)
    {
        // Progress is stored first, so a listener that setStatus tells of the change already finds
        // the new progress.
        setProgress(fromURI, percentComplete);
        setStatus(fromURI, newStatus);
    }

    @Override
    public synchronized void setPath(String fromURI, String newPath)
    {
        CacheItem item = obtain(fromURI);
        if (item!=null)
        {
            // A null path is stored as "", so getPath and isCached treat it as no path.
            item.path = newPath!=null ? newPath : "";
        }
    }

    @Override
    public synchronized void setDownloaded(String fromURI, boolean state)
    {
        CacheItem item = obtain(fromURI);
        if (item!=null)
        {
            item.downloaded = state;
        }
    }

    @Override
    public synchronized String getPath(String fromURI)
    {
        CacheItem item = fromURI!=null ? items.get(fromURI) : null;
        return item!=null && item.path!=null ? item.path : "";
    }

    @Override
    public String getFileName(String fromURI)
    {
        String path = getPath(fromURI);
        // A path ending in audio_cache/song.mp3 gives song.mp3; an item with no path gives an
        // empty name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public synchronized String createPath(String fromURI)
    {
        // The name is the URI's last path segment, reduced to safe characters. A number goes
        // before the extension while the name is taken.
        String name = fromURI!=null ? Uri.parse(fromURI).getLastPathSegment() : null;
        // Each character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "My Song!.mp3" becomes "My_Song_.mp3".
        name = name!=null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // "" becomes "audio", and ".mp3" becomes "audio.mp3", so there is always a base in front
        // of the extension.
        if (name.length()==0 || name.startsWith("."))
        {
            name = "audio" + name;
        }

        // Splitting at the last dot keeps the extension at the end when a number is added:
        // "song.mp3" gives "song-1.mp3", while a name with no dot gets the number at its end.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";

        File dir = new File(getCacheDirPath());
        File file = new File(dir, name);
        // A name is taken when a file of that name exists or an item already records that path.
        // With song.mp3 and song-1.mp3 present, the result is song-2.mp3.
        for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++)
        {
            file = new File(dir, base + "-" + i + ext);
        }

        // The path is not recorded here, so until setPath stores it, another call with the same
        // name can return the same path.
        return file.getPath();
    }

    private boolean isPathTaken(String path)
    {
        for (CacheItem item : items.values())
        {
            if (path.equals(item.path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The URI's item, added when missing; null for an empty URI.
     */
    private CacheItem obtain(String fromURI)
    {
        // Null or empty URIs get no entry, so every setter ignores them.
        if (fromURI==null || fromURI.length()==0)
        {
            return null;
        }

        CacheItem item = items.get(fromURI);
        if (item==null)
        {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    /**
     * Writes the items for AudioCacheSaver.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException
    {
        // The layout is the item count, then each item's URI, path, downloaded flag, progress and
        // status name. readFrom reads the same fields in the same order, so any change here needs
        // the same change there.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path!=null ? item.path : "");
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
    }

    /**
     * Reads what writeTo wrote, for AudioCacheLoader.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            String fromURI = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            try
            {
                // A status name that matches no CacheStatus constant fails the whole read as an
                // IOException, which AudioCacheLoader reports as an error.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Unknown cache status", e);
            }
            // When a URI appears twice, the later item replaces the earlier one.
            map.items.put(fromURI, item);
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Unlike writeTo, which writes a null path as "", the parcel keeps a null path null.
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                String fromURI = in.readString();
                CacheItem item = new CacheItem();
                item.path = in.readString();
                item.downloaded = in.readInt()!=0;
                item.progress = in.readInt();
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                map.items.put(fromURI, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
