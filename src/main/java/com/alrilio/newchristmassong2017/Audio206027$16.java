package com.alrilio.newchristmassong2017;

/**
 * Passes metadata for one audio item to Audio206027 and records stream status messages.
 */
final class Audio206027$16
    implements MetadataRetriever.Listener
{

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(audioItem, streammetadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    final Audio206027 audio;

    final AudioItem audioItem;

    Audio206027$16(Audio206027 audio206027, AudioItem audioitem)
    {
        audio = audio206027;
        audioItem = audioitem;
    }
}
