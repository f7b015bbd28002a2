/*
 * Drives the set-as-ringtone, notification, alarm and share items through a screen's track context
 * menu, and runs every test once for Audio205878 and once for Audio206027. setUp makes a TestHost
 * that records the SetRingtoneService result broadcasts, grants both permissions, launches the
 * screen and delivers the services it started. A test long-presses a row through select(), answers
 * any dialog or permission request, and assertSoundSet then runs the started SetRingtoneService
 * and checks the media store insert, the copied bytes and the system default. tearDown clears both
 * managers' current playlists, which are set through static calls and would otherwise carry into
 * the next test.
 */
package com.alrilio.newchristmassong2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Set as ringtone / notification / alarm and share track, through each screen's track context menu. */
@RunWith( ParameterizedRobolectricTestRunner.class )
public class RingtoneShareTest
{
    /**
     * These are the menu group ids of the screen's track context menu. select() also expects each
     * item's id to equal the row index.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Naming each run after its screen class makes a failure show which screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters( name = "{0}" )
    public static Collection<Object[]> screens()
    {
        return Arrays.asList( new Object[][] { { "Audio205878" }, { "Audio206027" } } );
    }

    /**
     * True for Audio205878. It chooses both the class that is launched and the resource arrays
     * used by aLiveStreamRefusesWithItsToast.
     */
    private final boolean first;
    private TestHost host;
    private Activity screen;
    private ShadowContentResolver resolver;

    public RingtoneShareTest( String name )
    {
        first = name.equals( "Audio205878" );
    }

    @Before
    public void setUp()
    {
        host = new TestHost();
        host.listen( SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR );
        resolver = shadowOf( host.app.getContentResolver() );
        // Inserts get ids counting up from 1, so the nth insert of a test has the uri
        // EXTERNAL_CONTENT_URI/n. assertSoundSet's row argument depends on this.
        resolver.setNextDatabaseIdForInserts( 1 );
        grant( Manifest.permission.WRITE_SETTINGS, true );
        grant( STORAGE, true );
        screen = first ? host.launch( Audio205878.class ).get() : host.launch( Audio206027.class ).get();
        // Delivers the services the screen started while it was created. The later
        // peekNextStartedService checks then see only what the menu action started.
        host.runStartedServices();
    }

    @After
    public void tearDown()
    {
        Audio205878_PlaylistManager.setCurrentPlaylist( null );
        Audio206027_PlaylistManager.setCurrentPlaylist( null );
    }

    @Test
    public void eachItemSetsThatDefaultSoundFromTheChosenTrack() throws Exception
    {
        // Indexed by group - 1: RINGTONE (1) gives TYPE_RINGTONE, and ALARM (3) gives TYPE_ALARM.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for ( int group = RINGTONE; group <= ALARM; group++ )
        {
            // Group g uses row g - 1, so each sound comes from a different track. It is also the
            // g-th insert, hence row g. For example, ALARM gives row 2, then track3.wav titled
            // "Track 3" in media store row 3.
            select( group, group - 1 );
            assertSoundSet( group, types[group - 1], "track" + group + ".wav", "Track " + group );
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogAndSystemScreenComeFirst() throws Exception
    {
        // With the write-settings app op refused, choosing the item must first show the
        // explanation dialog. Its positive button opens the system screen for a result, and no
        // service starts yet.
        grant( Manifest.permission.WRITE_SETTINGS, false );
        select( ALARM, 1 );
        clickLatestDialog( R.string.write_settings_permission_request, Dialog.BUTTON_POSITIVE );
        ShadowActivity.IntentForResult request = shadowOf( screen ).getNextStartedActivityForResult();
        assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction() );
        assertEquals( Uri.parse( "package:" + host.app.getPackageName() ), request.intent.getData() );
        assertNull( shadowOf( host.app ).peekNextStartedService() );

        grant( Manifest.permission.WRITE_SETTINGS, true );
        // Coming back with the op now allowed resumes the pending request. It is still the test's
        // first insert, so row 1.
        shadowOf( screen ).receiveResult( request.intent, Activity.RESULT_OK, null );
        assertSoundSet( 1, RingtoneManager.TYPE_ALARM, "track2.wav", "Track 2" );

        // Still refused when the system screen comes back: the request is dropped.
        grant( Manifest.permission.WRITE_SETTINGS, false );
        // A canceled return while still refused drops the request, so a later RESULT_OK for the
        // same intent finds nothing to resume and starts no service.
        select( ALARM, 0 );
        clickLatestDialog( R.string.write_settings_permission_request, Dialog.BUTTON_POSITIVE );
        request = shadowOf( screen ).getNextStartedActivityForResult();
        shadowOf( screen ).receiveResult( request.intent, Activity.RESULT_CANCELED, null );
        grant( Manifest.permission.WRITE_SETTINGS, true );
        shadowOf( screen ).receiveResult( request.intent, Activity.RESULT_OK, null );
        assertNull( shadowOf( host.app ).peekNextStartedService() );
    }

    @Test
    public void withoutStorageTheRequestResumesFromThePermissionResult() throws Exception
    {
        grant( STORAGE, false );
        // With storage refused and no rationale due, the permission is asked for directly and the
        // request waits. answer() grants it, and the service then runs as the first insert.
        select( NOTIFICATION, 2 );
        ShadowActivity.PermissionsRequest asked = shadowOf( screen ).getLastRequestedPermission();
        assertArrayEquals( new String[] { STORAGE }, asked.requestedPermissions );
        assertNull( shadowOf( host.app ).peekNextStartedService() );
        answer( asked, PackageManager.PERMISSION_GRANTED );
        assertSoundSet( 1, RingtoneManager.TYPE_NOTIFICATION, "track3.wav", "Track 3" );
    }

    @Test
    public void aDueRationaleComesFirstAndADenialDropsTheRequest() throws Exception
    {
        grant( STORAGE, false );
        // With a rationale due, the dialog comes before any permission request. The request code
        // is the menu group, here RINGTONE.
        shadowOf( host.app.getPackageManager() ).setShouldShowRequestPermissionRationale( STORAGE, true );
        select( RINGTONE, 0 );
        assertNull( shadowOf( screen ).getLastRequestedPermission() );
        clickLatestDialog( R.string.file_save_permission_request, Dialog.BUTTON_POSITIVE );
        ShadowActivity.PermissionsRequest asked = shadowOf( screen ).getLastRequestedPermission();
        assertEquals( RINGTONE, asked.requestCode );
        answer( asked, PackageManager.PERMISSION_DENIED );
        // A later grant for the same code finds nothing pending.
        answer( asked, PackageManager.PERMISSION_GRANTED );
        assertNull( shadowOf( host.app ).peekNextStartedService() );
        // Nothing was written, so the default ringtone stays unset.
        assertNull( RingtoneManager.getActualDefaultRingtoneUri( host.app, RingtoneManager.TYPE_RINGTONE ) );
    }

    @Test
    public void aLiveStreamRefusesWithItsToast()
    {
        // The same arrays as the screen's own playlist, but row 1 is turned into a live stream.
        // expandPlaylist hands it to the running screen the way its manager does.
        Playlist playlist = new Playlist.Builder( host.app ).fromResources( host.app,
                first ? R.array.Audio205878_track_files : R.array.Audio206027_track_files,
                first ? R.array.Audio205878_track_titles : R.array.Audio206027_track_titles,
                first ? R.array.Audio205878_track_descriptions : R.array.Audio206027_track_descriptions,
                first ? R.array.Audio205878_track_types : R.array.Audio206027_track_types ).build();
        playlist.get( 1 ).source = AudioItem.Source.STREAM;
        // Port 1 on the loopback address. The test then expects the refusal toast and no service
        // start.
        playlist.get( 1 ).uri = "http://127.0.0.1:1/live";
        host.expandPlaylist( screen, playlist );

        select( ALARM, 1 );
        // The toast names the sound type that was chosen, here the alarm.
        assertEquals( "A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( host.app ).peekNextStartedService() );
    }

    @Test
    public void withoutTelephonyTheRingtoneIsLeftOutAndRefused()
    {
        // With telephony present, the menu order is track info, then the three sound items, then
        // share.
        assertEquals( Arrays.asList( TRACK_INFO, RINGTONE, NOTIFICATION, ALARM, SHARE ), groups( TestHost.contextMenu( screen, 0 ) ) );
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService( Context.TELEPHONY_SERVICE );
        // A phone type of NONE stands for a device without telephony. The ringtone item is then
        // left out of the menu built next.
        shadowOf( telephony ).setPhoneType( TelephonyManager.PHONE_TYPE_NONE );
        ContextMenuBuilder menu = TestHost.contextMenu( screen, 0 );
        assertEquals( Arrays.asList( TRACK_INFO, NOTIFICATION, ALARM, SHARE ), groups( menu ) );

        // The ringtone item is added by hand so its selection code still runs, and it must refuse
        // with the toast instead of starting the service.
        screen.onContextItemSelected( menu.add( RINGTONE, 0, 0, "ringtone" ) );
        assertEquals( "This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( host.app ).peekNextStartedService() );
    }

    @Test
    public void withoutExternalStorageItRefusesWithItsToast()
    {
        // Each TestHost sets storage to mounted when it is made, so this removal holds only for
        // this test.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
        select( NOTIFICATION, 0 );
        assertEquals( "No external storage: cannot set the notification sound.", ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( host.app ).peekNextStartedService() );
    }

    @Test
    public void shareTrackSendsTheListeningToText()
    {
        // Sharing row 1 sends its title, "Track 2", as plain text in an ACTION_SEND intent.
        select( SHARE, 1 );
        Intent sent = shadowOf( screen ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, sent.getAction() );
        assertEquals( "text/plain", sent.getType() );
        assertEquals( "Listening to Track 2", sent.getStringExtra( Intent.EXTRA_TEXT ) );
    }

    @Test
    public void anUnreadableTrackBroadcastsErrorAndLeavesNoSound()
    {
        // The service is run directly with an asset that the checks below treat as missing. It
        // must broadcast an error whose message names the file, make no insert and leave the alarm
        // default unset.
        host.run( new Intent( host.app, SetRingtoneService.class )
                .putExtra( SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem( "missing.wav", "Gone", "", AudioItem.Source.ASSET ) )
                .putExtra( SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM ) );
        assertTrue( host.last( SetRingtoneService.ACTION_ERROR ).getStringExtra( SetRingtoneService.EXTRA_MESSAGE ).contains( "missing.wav" ) );
        assertTrue( resolver.getInsertStatements().isEmpty() );
        assertNull( RingtoneManager.getActualDefaultRingtoneUri( host.app, RingtoneManager.TYPE_ALARM ) );
    }

    // ---- helpers ----

    /** Storage is a runtime permission; write-settings is the app op the system settings screen toggles. */
    private void grant( String permission, boolean granted )
    {
        // Write-settings is modeled as the app op, with MODE_ERRORED when refused. Storage is a
        // runtime grant or denial on the application.
        if ( permission.equals( Manifest.permission.WRITE_SETTINGS ) )
        {
            shadowOf( (AppOpsManager) host.app.getSystemService( Context.APP_OPS_SERVICE ) ).setMode( AppOpsManager.OP_WRITE_SETTINGS,
                    Process.myUid(), host.app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED );
        }
        else if ( granted )
        {
            shadowOf( host.app ).grantPermissions( permission );
        }
        else
        {
            shadowOf( host.app ).denyPermissions( permission );
        }
    }

    private static List<Integer> groups( ContextMenuBuilder menu )
    {
        // The group ids in menu order, so that a whole menu can be compared with one list.
        Integer[] groups = new Integer[menu.size()];
        for ( int i = 0; i < menu.size(); i++ )
        {
            groups[i] = menu.getItem( i ).getGroupId();
        }
        return Arrays.asList( groups );
    }

    /** Long-presses the track and picks the menu item of that group. */
    private void select( int group, int track )
    {
        // Picks the first item of the wanted group. Its id must equal the row, which is how the
        // screen ties an item to its track. idle() then runs the work the selection posted.
        MenuItem item = TestHost.contextItem( screen, track, candidate -> candidate.getGroupId() == group );
        assertEquals( track, item.getItemId() );
        screen.onContextItemSelected( item );
        TestHost.idle();
    }

    private void clickLatestDialog( int message, int button )
    {
        // The dialog's message must match the expected string resource before the button is
        // clicked, so a wrong dialog fails here.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals( screen.getString( message ),
                ( (TextView) dialog.findViewById( android.R.id.message ) ).getText().toString() );
        dialog.getButton( button ).performClick();
        TestHost.idle();
    }

    private void answer( ShadowActivity.PermissionsRequest asked, int result )
    {
        // The permission state is changed before the result is delivered, so code that checks the
        // permission again sees a state that matches the answer.
        grant( STORAGE, result == PackageManager.PERMISSION_GRANTED );
        screen.onRequestPermissionsResult( asked.requestCode, asked.requestedPermissions, new int[] { result } );
        TestHost.idle();
    }

    /** Runs the started SetRingtoneService and checks the media store row, the copied bytes and the default. */
    private void assertSoundSet( int row, int type, String asset, String title ) throws Exception
    {
        // The uri of the insert numbered row, counting from the id 1 set in setUp.
        // registerOutputStream captures whatever the service writes to it.
        Uri expected = Uri.parse( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + row );
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        resolver.registerOutputStream( expected, copy );
        host.runStartedServices();

        assertEquals( expected, RingtoneManager.getActualDefaultRingtoneUri( host.app, type ) );
        // getInsertStatements is in insert order, so row n is at index n - 1.
        ContentValues values = resolver.getInsertStatements().get( row - 1 ).getContentValues();
        assertEquals( title, values.getAsString( MediaStore.MediaColumns.TITLE ) );
        assertEquals( asset, values.getAsString( MediaStore.MediaColumns.DISPLAY_NAME ) );
        // Each type has its standard media folder: alarms, notifications, or ringtones for
        // anything else.
        assertEquals( type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES, values.getAsString( MediaStore.MediaColumns.RELATIVE_PATH ) );
        assertEquals( type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean( MediaStore.Audio.AudioColumns.IS_RINGTONE ) );
        assertEquals( type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean( MediaStore.Audio.AudioColumns.IS_NOTIFICATION ) );
        assertEquals( type == RingtoneManager.TYPE_ALARM, values.getAsBoolean( MediaStore.Audio.AudioColumns.IS_ALARM ) );
        InputStream in = host.app.getAssets().open( asset );
        // The asset is read in one read() call, and the test asserts that this fills the buffer
        // before comparing it with the bytes the service wrote.
        byte[] bytes = new byte[in.available()];
        assertEquals( bytes.length, in.read( bytes ) );
        assertArrayEquals( bytes, copy.toByteArray() );
        // The most recent recorded broadcast must be the success action.
        assertEquals( SetRingtoneService.ACTION_RINGTONE_SET, host.broadcasts.get( host.broadcasts.size() - 1 ).getAction() );
    }
}
