package com.alrilio.newchristmassong2017;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio206027$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio206027 audio;

    Audio206027$19(Audio206027 audio206027)
    {
        audio = audio206027;
    }
}
