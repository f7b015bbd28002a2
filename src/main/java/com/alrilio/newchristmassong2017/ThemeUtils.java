package com.alrilio.newchristmassong2017;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes, such as the toolbar's theme overlay.
 */
public class ThemeUtils
{
    /** The resource id a theme attribute points at, or 0 when it is not set. */
    public static int getAttrResId( Context context, int attr )
    {
        TypedValue value = new TypedValue();
        if ( context.getTheme().resolveAttribute( attr, value, true ) )
        {
            return value.resourceId;
        }
        return 0;
    }

    /** The context themed by the given style, e.g. the toolbar's theme overlay. */
    public static Context getTheme( Context context, int themeResId )
    {
        return new ContextThemeWrapper( context, themeResId );
    }

    /** The colour of text and icons in the theme. */
    public static int getThemeColor( Context themed )
    {
        return getAttrColor( themed, android.R.attr.textColorPrimary );
    }

    /** The given colour with the theme's disabled alpha applied. */
    public static int getDimmedColor( Context themed, int color )
    {
        TypedArray a = themed.obtainStyledAttributes( new int[] { android.R.attr.disabledAlpha } );
        float alpha = a.getFloat( 0, 0.5f );
        a.recycle();
        return Color.argb( Math.round( Color.alpha( color ) * alpha ), Color.red( color ), Color.green( color ), Color.blue( color ) );
    }

    /** The colour a theme attribute gives. */
    public static int getAttrColor( Context context, int attr )
    {
        TypedArray a = context.obtainStyledAttributes( new int[] { attr } );
        int color = a.getColor( 0, Color.BLACK );
        a.recycle();
        return color;
    }
}
