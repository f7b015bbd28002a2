/*
 * Hands the result of one track's stream metadata fetch to Audio206027: the metadata goes to
 * showTrackInfo for that track, and a failed fetch records the stream's uri in lastBadStreamUri.
 */
package com.alrilio.newchristmassong2017;

final class Audio206027_StreamInfoListener
    implements MetadataRetriever.Listener
{

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        // On a failed fetch this runs after onStatus, with StreamMetadata.empty().
        audio.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onStatus(String uri, int code)
    {
        // Only a bad response or a failed connection stores the uri; all other codes are ignored.
        switch (code)
        {
        default:
            return;

        case MetadataRetriever.STATUS_BAD_RESPONSE: 
        case MetadataRetriever.STATUS_CONNECTION_FAILED: 
            // Success never clears this field here; only a later failure overwrites it.
            audio.lastBadStreamUri = uri;
            break;
        }
    }

    final Audio206027 audio;

    final AudioItem audioItem;

    Audio206027_StreamInfoListener(Audio206027 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }
}
