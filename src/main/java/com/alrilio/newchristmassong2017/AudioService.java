package com.alrilio.newchristmassong2017;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it for its state and send
 * it the PLAY, PAUSE, STOP, PREV and NEXT actions with startService; every change of state, title
 * and position goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Stopped, Playing, Paused
    }

    public static final String ACTION_START = "com.alrilio.newchristmassong2017.audio.action.START";
    public static final String ACTION_PLAY = "com.alrilio.newchristmassong2017.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.alrilio.newchristmassong2017.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.alrilio.newchristmassong2017.audio.action.STOP";
    public static final String ACTION_PREV = "com.alrilio.newchristmassong2017.audio.action.PREV";
    public static final String ACTION_NEXT = "com.alrilio.newchristmassong2017.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.alrilio.newchristmassong2017.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.alrilio.newchristmassong2017.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.alrilio.newchristmassong2017.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.alrilio.newchristmassong2017.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.alrilio.newchristmassong2017.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.alrilio.newchristmassong2017.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.alrilio.newchristmassong2017.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.alrilio.newchristmassong2017.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.alrilio.newchristmassong2017.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.alrilio.newchristmassong2017.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.alrilio.newchristmassong2017.extra.ERROR_MESSAGE";

    /**
     * The track played when PLAY names no track and the playlist has no current one, and the
     * track START plays when auto-play is on.
     */
    public int startIndex = 0;

    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    // The folder currentItem was loaded from, so an asset of another folder is not taken for it.
    private String currentFolder;
    private String title = "";
    private int playerType;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
        {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (action.equals(ACTION_START))
        {
            // START only brings the service up; with auto-play on, an idle player starts the
            // playlist at startIndex.
            if (autoPlay && isStopped())
            {
                play(startIndex);
            }
        }
        else if (action.equals(ACTION_PLAY))
        {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (action.equals(ACTION_PAUSE))
        {
            pause();
        }
        else if (action.equals(ACTION_STOP))
        {
            stop();
        }
        else if (action.equals(ACTION_PREV))
        {
            // At the start of the list (no wrap), prev leaves the player as it is.
            if (playlist != null && playlist.previous())
            {
                load(playlist.getCurrent());
            }
        }
        else if (action.equals(ACTION_NEXT))
        {
            // At the end of the list (no wrap), next leaves the player as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            {
                load(playlist.getCurrent());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();
        super.onDestroy();
    }

    /**
     * -1 plays the playlist's current track, or startIndex when it has none. The track the player
     * already holds is resumed (or left playing) instead of starting over.
     */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index < 0)
        {
            index = playlist.getCurrentIndex();
        }
        if (index < 0)
        {
            index = startIndex;
        }
        AudioItem item = playlist.get(index);
        if (item == null)
        {
            return;
        }
        playlist.setCurrentIndex(index);

        if (player != null && AudioItem.isSame(item, currentItem) && equal(playlist.folder, currentFolder))
        {
            if (state == PlaybackState.Paused)
            {
                if (prepared)
                {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                else
                {
                    // Paused while preparing: onPrepared starts it.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        load(item);
    }

    /**
     * Opens the item in a new player and prepares it asynchronously; onPrepared starts it.
     */
    private void load(AudioItem item)
    {
        release();
        if (item == null)
        {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        currentFolder = playlist.folder;
        title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        setState(PlaybackState.Preparing);
        broadcastNowPlayingText(title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
            {
                // A file path, or the http(s) URL of a remote item.
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail(e.getMessage());
        }
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing)
        {
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
        currentFolder = null;
        title = "";
    }

    private void fail(String message)
    {
        String text = "Cannot play " + title;
        release();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message != null && message.length() > 0 ? text + ": " + message : text);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
        {
            return;
        }
        prepared = true;
        if (state == PlaybackState.Preparing)
        {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves on by its shuffle and repeat modes; at the end of the
     * list, with no repeat, the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
        {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
        {
            load(playlist.getCurrent());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            fail("error " + what + " (" + extra + ")");
        }
        return true;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text)
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // The screens' receivers list CATEGORY_DEFAULT, so every broadcast carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service the list to play from. The player keeps playing what it holds.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            playlist.playbackState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /**
     * The title of the loaded track ("" when none).
     */
    public String getTitle()
    {
        return title;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the loaded track comes from the network.
     */
    public boolean isStreaming()
    {
        return currentItem != null && currentItem.isStreamable();
    }

    /**
     * Position in ms, -1 when no track is prepared.
     */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, -1 when no track is prepared or the stream has none.
     */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms)
    {
        if (prepared)
        {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
