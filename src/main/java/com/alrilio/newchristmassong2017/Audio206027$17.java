package com.alrilio.newchristmassong2017;

/**
 * Fills the info fields for one audio item once its track info arrives, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audio206027$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(AudioMetadata trackInfo)
    {
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }

    final Audio206027 audio;

    final AudioItem audioItem;

    Audio206027$17(Audio206027 audio206027, AudioItem audioitem)
    {
        audio = audio206027;
        audioItem = audioitem;
    }
}
