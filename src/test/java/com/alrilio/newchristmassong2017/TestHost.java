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

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the tests: starts screens from their launcher entry, binds AudioService
 * as the system would, delivers started-service intents and idles the main looper so broadcasts
 * arrive.
 */
class TestHost
{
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
        Intent intent = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
        intent.setClassName( app, screen.getName() );
        ActivityController<T> controller = Robolectric.buildActivity( screen, intent ).setup();
        idle();
        return controller;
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
