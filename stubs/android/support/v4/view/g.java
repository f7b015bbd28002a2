package android.support.v4.view;

import android.view.MenuItem;

import com.alrilio.newchristmassong2017.R;

/**
 * Stand-in for the shrunk support-library name the screens call on the refresh item. It is not the
 * support library: b shows a progress spinner as the item's action view, a puts the item back.
 */
public class g
{
    public static MenuItem b( MenuItem item )
    {
        return item.setActionView( R.layout.refresh_progress );
    }

    public static MenuItem a( MenuItem item )
    {
        return item.setActionView( null );
    }
}
