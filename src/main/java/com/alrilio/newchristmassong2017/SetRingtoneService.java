/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the track,
 * playlist folder and sound type from the intent, then picks the target folder and a file name.
 * open() gives a stream for the track, and copy() writes it either into a new media store entry or
 * into a file that is registered afterwards. The resulting uri becomes the default sound for the
 * type; any IOException or RuntimeException on the way becomes an ERROR broadcast instead.
 */
package com.alrilio.newchristmassong2017;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. From API 29 the media store writes the
 * file (scoped storage); before, the file is written and then registered by its path. Broadcasts RINGTONE_SET when done, or
 * ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.alrilio.newchristmassong2017.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.alrilio.newchristmassong2017.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.alrilio.newchristmassong2017.SetRingtoneService.MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.alrilio.newchristmassong2017.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.alrilio.newchristmassong2017.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout of URL tracks, so a stalled server ends in an
     * IOException after 15 seconds rather than holding the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; any value other than notification or alarm also lands in
        // the Ringtones folder below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try
        {
            // Refused tracks go through the same catch as every other failure and end in an ERROR
            // broadcast.
            if (item == null || item.uri == null || item.uri.length() == 0 || item.source.isLive())
            {
                throw new IOException("No track that can be saved");
            }
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // For a uri ending in /songs/jingle%20bells.mp3 the decoded segment is "jingle
            // bells.mp3", which the next step turns into "jingle_bells.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0)
            {
                name = item.title != null ? item.title : "sound";
            }
            // Only word characters, dots and hyphens are kept, so slashes cannot lead the file out
            // of the chosen folder.
            name = name.replaceAll("[^\\w.\\-]", "_");
            // With no extension or an unknown one this is null, and audio/mpeg is stored instead.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag matching the requested type is true, so the entry is marked as one
            // kind of sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // the track is opened first, so an unreadable track leaves no media store entry
            InputStream in = open(item, folder);
            Uri sound;
            if (Build.VERSION.SDK_INT >= 29)
            {
                // scoped storage: the media store creates the file in the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null)
                {
                    // copy() is what normally closes the input, and it is not reached on this
                    // path.
                    in.close();
                    throw new IOException("The media store did not take " + name);
                }
                // The entry's uri is the only handle to the new file, so the insert has to come
                // before the write.
                copy(in, getContentResolver().openOutputStream(sound));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                if (!dir.isDirectory() && !dir.mkdirs())
                {
                    throw new IOException("Cannot create " + dir);
                }
                // An existing file with the same name is overwritten.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The delete and the insert both use this table, derived from the file's own path.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // a sound set before from the same file is replaced, not listed twice
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                sound = getContentResolver().insert(table, values);
                if (sound == null)
                {
                    throw new IOException("The media store did not take " + file);
                }
            }
            // The same type value chose the folder and now chooses which default is replaced.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // toString() gives the class name and message, e.g. "java.io.IOException: No track
            // that can be saved".
            sendBroadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_MESSAGE, e.toString()));
        }
    }

    /**
     * Assets are found under the playlist folder, files by path or file: uri, anything else by URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // With folder "songs" and uri "carol.mp3" the asset path is "songs/carol.mp3"; a null
            // or empty folder uses the uri alone.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.source == AudioItem.Source.FILE)
        {
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }

    /**
     * Takes ownership of both streams: the finally block closes them even when a read or write
     * fails, so callers must not use them afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // read may fill less than the buffer, so only count bytes are written each pass; -1
            // marks the end of the track.
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
