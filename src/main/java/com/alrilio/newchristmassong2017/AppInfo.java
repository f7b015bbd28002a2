package com.alrilio.newchristmassong2017;

import android.content.Context;

/**
 * The app's own details.
 */
public class AppInfo
{
    /** The app's package name; the colour the screen passes is not needed for it. */
    public static String getPackageName( Context context, int themeColorResId )
    {
        return context.getPackageName();
    }
}
