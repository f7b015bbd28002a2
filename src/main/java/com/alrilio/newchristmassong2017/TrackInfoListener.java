package com.alrilio.newchristmassong2017;

/**
 * Audio206027's listener form for the asset and file metadata tasks. The track info is null when
 * the file's tags could not be read.
 */
interface TrackInfoListener
{
    void onTrackInfo(AudioMetadata trackInfo);
}
