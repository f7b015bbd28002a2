package com.alrilio.newchristmassong2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Plays the host's part for the tests: starts screens from their launcher entry, binds AudioService
 * as the system would, delivers started-service intents and idles the main looper so broadcasts
 * arrive; lays out a screen's track list and builds its menus as the window and a finger would.
 */
class TestHost
{
    static final String PACKAGE = "com.alrilio.newchristmassong2017.";
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.setupService( AudioService.class );
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    /** Every broadcast the app sent since the host started, in order. */
    final List<Intent> broadcasts = new ArrayList<Intent>();

    TestHost()
    {
        // The device's part: every media file plays for ten seconds, and storage is mounted.
        ShadowMediaPlayer.setMediaInfoProvider( new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get( DataSource source )
            {
                return new ShadowMediaPlayer.MediaInfo( 10000, 0 );
            }
        } );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        shadowOf( app ).setComponentNameAndServiceForBindService(
                new ComponentName( app, AudioService.class ), audioService.onBind( null ) );
        services.put( AudioService.class, audioService );
    }

    /** Starts the screen the way the launcher does. */
    <T extends Activity> ActivityController<T> launch( Class<T> screen )
    {
        ActivityController<T> controller = build( screen ).setup();
        idle();
        return controller;
    }

    /** The screen built from its launcher entry, as {@link #launch} does, but not yet created. */
    <T extends Activity> ActivityController<T> build( Class<T> screen )
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
        return Robolectric.buildActivity( screen, launch.setClassName( app, screen.getName() ) );
    }

    /** The intent the screen sends to start its playlist manager's action on the file. */
    Intent managerJob( String screen, String action, String filename )
    {
        return new Intent( PACKAGE + screen + ".PlaylistManager.action." + action )
                .setClassName( app, PACKAGE + screen + "_PlaylistManager" )
                .putExtra( PACKAGE + "PlaylistManager.extra.FILENAME", filename );
    }

    /** The broadcast action of the screen's playlist manager with this name. */
    static String managerBroadcast( String screen, String name )
    {
        return PACKAGE + screen + ".PlaylistManager.broadcast." + name;
    }

    /**
     * Puts the playlist in the running screen as its manager does: as the manager's current
     * playlist, then its PLAYLIST_EXPANDED broadcast.
     */
    void expandPlaylist( Activity screen, Playlist playlist )
    {
        if ( screen instanceof Audio205878 )
        {
            Audio205878_PlaylistManager.setCurrentPlaylist( playlist );
        }
        else
        {
            Audio206027_PlaylistManager.setCurrentPlaylist( playlist );
        }
        app.sendBroadcast( new Intent( managerBroadcast( screen.getClass().getSimpleName(), "PLAYLIST_EXPANDED" ) )
                .addCategory( Intent.CATEGORY_DEFAULT ) );
        idle();
    }

    /** Measures and lays the view out 480 wide and this high, as a window does. */
    static <V extends View> V layOut( V view, int height )
    {
        view.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ),
                View.MeasureSpec.makeMeasureSpec( height, View.MeasureSpec.EXACTLY ) );
        view.layout( 0, 0, 480, height );
        return view;
    }

    /** The screen's track list, laid out on a 480 by 800 screen. */
    static RecyclerView trackList( Activity screen )
    {
        return layOut( (RecyclerView) screen.findViewById( R.id.recycler ), 800 );
    }

    /** The screen's own context menu for the row, as a long press builds it. */
    static ContextMenuBuilder contextMenu( Activity screen, int row )
    {
        ContextMenuBuilder menu = new ContextMenuBuilder( screen );
        trackList( screen ).getChildAt( row ).createContextMenu( menu );
        return menu;
    }

    /** The first item of the row's context menu that is the one wanted. */
    static MenuItem contextItem( Activity screen, int row, Predicate<MenuItem> wanted )
    {
        ContextMenuBuilder menu = contextMenu( screen, row );
        for ( int i = 0; i < menu.size(); i++ )
        {
            if ( wanted.test( menu.getItem( i ) ) )
            {
                return menu.getItem( i );
            }
        }
        throw new AssertionError( "no such item in the menu of row " + row );
    }

    /** The screen's options menu as it builds and prepares it. */
    static Menu optionsMenu( Activity screen )
    {
        Menu menu = new PopupMenu( screen, screen.findViewById( R.id.play ) ).getMenu();
        screen.onCreateOptionsMenu( menu );
        screen.onPrepareOptionsMenu( menu );
        return menu;
    }

    /** Picks the item of the screen's options menu, then delivers the services it started. */
    boolean pickOption( Activity screen, int id )
    {
        boolean handled = screen.onOptionsItemSelected( optionsMenu( screen ).findItem( id ) );
        runStartedServices();
        return handled;
    }

    /** Delivers every intent passed to startService so far, then idles the main looper. */
    void runStartedServices()
    {
        Intent intent;
        while ( ( intent = shadowOf( app ).getNextStartedService() ) != null )
        {
            run( intent );
        }
        idle();
    }

    /** Delivers one started-service intent: IntentServices handle it at once, here. */
    @SuppressWarnings( "unchecked" )
    void run( Intent intent )
    {
        try
        {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName( intent.getComponent().getClassName() );
            Service service = services.get( cls );
            if ( IntentService.class.isAssignableFrom( cls ) )
            {
                Robolectric.buildIntentService( (Class<? extends IntentService>) cls, intent ).create().handleIntent();
            }
            else
            {
                if ( service == null )
                {
                    service = Robolectric.buildService( cls, intent ).create().get();
                    services.put( cls, service );
                }
                service.onStartCommand( intent, 0, 1 );
            }
        }
        catch ( ClassNotFoundException e )
        {
            throw new AssertionError( e );
        }
        idle();
    }

    @SuppressWarnings( "unchecked" )
    <S extends Service> S service( Class<S> cls )
    {
        return (S) services.get( cls );
    }

    static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** Lets this much time pass on the main looper. */
    static void advance( long milliseconds )
    {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( milliseconds ) );
    }

    /** Records the broadcasts with these actions in {@link #broadcasts}. */
    void listen( String... actions )
    {
        IntentFilter filter = new IntentFilter();
        for ( String action : actions )
        {
            filter.addAction( action );
        }
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        app.registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                broadcasts.add( intent );
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED );
    }

    /** The last recorded broadcast with this action, or null. */
    Intent last( String action )
    {
        for ( int i = broadcasts.size() - 1; i >= 0; i-- )
        {
            if ( action.equals( broadcasts.get( i ).getAction() ) )
            {
                return broadcasts.get( i );
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void await( Callable<Boolean> condition ) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while ( !condition.call() )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "timed out" );
            }
            idle();
            Thread.sleep( 20 );
        }
    }

    /** Serves the body at the path on 127.0.0.1; returns the server, whose port the URL takes. */
    static HttpServer serve( String path, final String contentType, final byte[] body ) throws Exception
    {
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( path, exchange ->
        {
            exchange.getResponseHeaders().set( "Content-Type", contentType );
            exchange.sendResponseHeaders( 200, body.length );
            OutputStream out = exchange.getResponseBody();
            out.write( body );
            out.close();
        } );
        server.start();
        return server;
    }

    static String url( HttpServer server, String path )
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
