package com.alrilio.newchristmassong2017;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio206027_TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio206027.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio206027 audio;

    Audio206027_TrackInfoFailure(Audio206027 audio)
    {
        this.audio = audio;
    }
}
