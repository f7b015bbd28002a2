/*
 * Launches each of the two screens and checks its title, its three track rows titled "Track 1" to
 * "Track 3", and that every playback control is visible. It then draws the laid-out window into a
 * PNG under target/screens. NATIVE graphics mode gives the bitmap real drawing.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class ScreenStartTest
{
    @Test
    public void audio205878OpensWithItsTracksAndControls() throws Exception
    {
        checkScreen( Audio205878.class, "Songs" );
    }

    @Test
    public void audio206027OpensWithItsTracksAndControls() throws Exception
    {
        checkScreen( Audio206027.class, "Carols" );
    }

    /**
     * Both tests share this path and differ only in the screen class and the title expected.
     */
    private void checkScreen( Class<? extends Activity> screen, String title ) throws Exception
    {
        Activity activity = new TestHost().launch( screen ).get();
        assertEquals( title, activity.getTitle().toString() );

        RecyclerView list = TestHost.trackList( activity );
        // The child count is taken after trackList lays the list out 800 high, and all three rows
        // must be on screen.
        assertEquals( 3, list.getChildCount() );
        for ( int i = 0; i < 3; i++ )
        {
            TextView row = (TextView) list.getChildAt( i ).findViewById( android.R.id.text1 );
            assertEquals( "Track " + ( i + 1 ), row.getText().toString() );
        }
        for ( int id : new int[] { R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.seekbar,
                R.id.indicator_shuffle, R.id.indicator_repeat } )
        {
            assertEquals( View.VISIBLE, activity.findViewById( id ).getVisibility() );
        }
        saveScreen( activity, screen.getSimpleName() );
    }

    /** Leaves a picture of the screen in target/screens for a person to look at. */
    private static void saveScreen( Activity activity, String name ) throws Exception
    {
        // The decor view is laid out at 480 by 800, the same size as the bitmap it is drawn into.
        View root = TestHost.layOut( activity.getWindow().getDecorView(), 800 );
        Bitmap bitmap = Bitmap.createBitmap( 480, 800, Bitmap.Config.ARGB_8888 );
        root.draw( new android.graphics.Canvas( bitmap ) );
        File dir = new File( "target/screens" );
        // mkdirs' result is not checked; the FileOutputStream below fails if the folder is still
        // missing.
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream( new File( dir, name + ".png" ) );
        assertNotNull( out );
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        out.close();
    }
}
