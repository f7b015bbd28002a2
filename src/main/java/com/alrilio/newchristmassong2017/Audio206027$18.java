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
        audio.metadataTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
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
