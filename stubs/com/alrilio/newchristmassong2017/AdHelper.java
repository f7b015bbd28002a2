package com.alrilio.newchristmassong2017;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is loaded or shown, and the
 * ad layout stays empty.
 */
public class AdHelper
{
    public static void showContentAd( Activity activity, LinearLayout layout )
    {
    }

    public static void resumeAds()
    {
    }
}
