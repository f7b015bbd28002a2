package com.alrilio.newchristmassong2017;

/**
 * Fallback when no track info is available: blank fields, with the item's title and description.
 */
final class Audio206027$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Replaces dialog 3 with dialog 2, as in Audio206027$17.
        audio.removeDialog(3);
        Audio206027.access$5100(audio);
        Audio206027.access$5300(audio);
        audio.infoTitle = audioItem.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = audioItem.description;
        Audio206027.access$4900(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    final Audio206027 audio;

    final AudioItem audioItem;

    Audio206027$18(Audio206027 audio206027, AudioItem audioitem)
    {
        audio = audio206027;
        audioItem = audioitem;
    }
}
