package com.alrilio.newchristmassong2017;

import android.content.Context;

/**
 * The app's accent colour.
 */
public class ColorUtils
{
    public static int getAccentColor( Context context )
    {
        return ThemeUtils.getAttrColor( context, R.attr.colorAccent );
    }

    /** The colour's name: its #RRGGBB code. */
    public static String getColorName( Context context, int color )
    {
        return String.format( "#%06X", color & 0xFFFFFF );
    }
}
