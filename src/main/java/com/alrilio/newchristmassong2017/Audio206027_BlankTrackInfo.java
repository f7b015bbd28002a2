/*
 * Shows the track info dialog for one audio item in place of the progress dialog, filled with only
 * its title and description while the artist, album, year and Shoutcast fields stay empty.
 */
package com.alrilio.newchristmassong2017;

final class Audio206027_BlankTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        // Replaces the progress dialog with the track info dialog, as in Audio206027_TagInfoListener.
        audio.removeDialog(Audio206027.DIALOG_TRACK_INFO_PROGRESS);
        audio.metadataTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // The scroll offset is reset so the dialog opens at the top for this item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio206027.DIALOG_TRACK_INFO);
    }

    final Audio206027 audio;

    final AudioItem audioItem;

    Audio206027_BlankTrackInfo(Audio206027 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
