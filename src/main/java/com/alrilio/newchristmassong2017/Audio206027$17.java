package com.alrilio.newchristmassong2017;

/**
 * Fills the info fields for one audio item once its track info arrives, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audio206027$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio206027.access$5100(audio);
        audio.infoTitle = audioItem.title;
        // A null trackInfo leaves artist, album and genre empty. Title and description always come
        // from the audio item.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = audioItem.description;
        Audio206027.access$4900(audio);
        audio.trackInfoShown = true;
        Audio206027.access$5300(audio);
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
