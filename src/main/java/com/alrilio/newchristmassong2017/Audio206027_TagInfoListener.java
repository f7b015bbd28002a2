package com.alrilio.newchristmassong2017;

/**
 * Fills the info fields for one audio item once its track info arrives, then shows the track info
 * dialog in place of the progress dialog.
 */
final class Audio206027_TagInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(AudioMetadata trackInfo)
    {
        audio.removeDialog(Audio206027.DIALOG_TRACK_INFO_PROGRESS);
        audio.metadataTask = null;
        audio.trackInfoTitle = audioItem.title;
        // A null trackInfo leaves artist, album and year empty. Title and description always come
        // from the audio item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio206027.DIALOG_TRACK_INFO);
    }

    final Audio206027 audio;

    final AudioItem audioItem;

    Audio206027_TagInfoListener(Audio206027 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
