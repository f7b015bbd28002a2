package com.alrilio.newchristmassong2017;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's content view and its action bar: the title, and
 * the Up button when the screen's parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether one of a screen's parent screens can be reached.
     */
    public static class NavigationHelper
    {
        /**
         * A parent is reachable when one of the screen's parent class names names a class of the
         * app. In the "material" navigation style the parent is reached through the toolbar's Up
         * button, so the screen must also have its toolbar.
         */
        public boolean canReachParent( AndromoActivity activity, String navigationStyle )
        {
            if ( "material".equals( navigationStyle ) && !activity.isToolbarEnabled() )
            {
                return false;
            }
            String[] parents = activity.getParentClassNamesArray();
            if ( parents != null )
            {
                for ( String name : parents )
                {
                    try
                    {
                        Class.forName( name );
                        return true;
                    }
                    catch ( ClassNotFoundException ignored )
                    {
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            if ( isToolbarEnabled() )
            {
                actionBar.setDisplayHomeAsUpEnabled( isDetailActivity() || isParentReachable() );
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
        // There is no toolbar image to take a swatch from, so no swatch colour is found.
        onToolbarSwatchReady( -1, -1 );
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    protected void setToolbarTitle( int stringRes )
    {
        setTitle( stringRes );
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have inflated their items; hideItems hides
     * them all.
     */
    protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean hideItems )
    {
        if ( hideItems )
        {
            for ( int i = 0; i < menu.size(); i++ )
            {
                menu.getItem( i ).setVisible( false );
            }
        }
        return super.onCreateOptionsMenu( menu );
    }

    /**
     * Called once the toolbar's colours are known: the bar colour and the colour of text and icons
     * on it, each -1 when none was found.
     */
    protected void onToolbarSwatchReady( int barColor, int textColor )
    {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
