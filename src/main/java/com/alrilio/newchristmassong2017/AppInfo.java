package com.alrilio.newchristmassong2017;

import android.content.Context;

/**
 * The app's package name; the colour the screens pass is not needed for it.
 */
public class AppInfo
{
    public static String getPackageName( Context context, int accentColor )
    {
        return context.getPackageName();
    }
}
