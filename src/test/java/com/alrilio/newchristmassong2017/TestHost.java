package com.alrilio.newchristmassong2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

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

    TestHost()
    {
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
}
