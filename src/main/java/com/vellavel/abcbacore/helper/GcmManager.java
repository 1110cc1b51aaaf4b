/*
 * Keeps a Google Cloud Messaging registration id for the app. retrieveRegistrationId reads the id
 * cached in preferences and discards it when the stored app version differs or
 * AccountStatusManager asks for a check; registration then runs on an AsyncTask or on the caller's
 * thread. A successful registration stores the new id with the current version and raises
 * _needGcmUpdate when the id differs from the previously stored one. Callers use isReady or
 * waitReady before getRegistrationId, and resetNeedGcmUpdate once the new id has been handled.
 */
package com.vellavel.abcbacore.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmManager
{
    private static final String CLASS_NAME = "GcmManager";

    /*================================================================================================
     * Members
	 ================================================================================================*/
    //Generic variables
    private Context _context;
    private GoogleCloudMessaging _gcm;
    /**
     * Null means not ready; written by the registration thread and read by others, hence volatile.
     */
    private volatile String _registrationId = null;
    /**
     * The id found in preferences by the last retrieveRegistrationId call, kept even when that
     * call discarded it; registerSynchronously compares the new id against it.
     */
    private String _oldRegistrationId;
    /**
     * Set when a new registration returns an id different from the stored one; only
     * resetNeedGcmUpdate clears it.
     */
    private volatile boolean _needGcmUpdate = false;

    //Prefs variables
    private static final String PROPERTY_REG_ID = "GcmRegId";
    private static final String PROPERTY_APP_VERSION = "AppVersion";
    /**
     * Request code handed to the Play Services error dialog, so the activity's onActivityResult
     * can recognise the result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //GCM sender id
    private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    /*================================================================================================
     * Functions
	 ================================================================================================*/

    public GcmManager( Context iContext )
    {
        _context = iContext;
        // With false, a missing id is fetched on an AsyncTask and the constructor does not block;
        // isReady stays false until that task finishes.
        checkRegistration(false);
    }


    public void waitReady()
    {
        // nbTest starts at 5 and the loop runs while it is at least 0, so up to 6 one-second
        // waits, about 6 seconds, before returning ready or not.
        int nbTest = 5;
        while( !isReady() && nbTest >= 0 )
        {
            nbTest--;

            try
            {
                synchronized( this )
                {
                    // wait requires holding the monitor; it returns after the timeout so isReady
                    // is checked again.
                    wait( 1000 );
                }
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }


    public void invalidate()
    {
        // Only the in-memory id is cleared; the stored id stays, so the next checkRegistration can
        // restore it from preferences.
        _registrationId = null;
    }

    public boolean isReady()
    {
        return _registrationId != null;
    }

    public String getRegistrationId()
    {
        return _registrationId;
    }


    public boolean needGcmUpdate()
    {
        return _needGcmUpdate;
    }


    public void resetNeedGcmUpdate()
    {
        _needGcmUpdate = false;
    }

    /**********************************************
     * Check if the GCM registration is ok, if not, do it in background
     *********************************************/
    public boolean checkRegistration( boolean iSync )
    {
        // When Play Services are unavailable nothing changes and true is returned.
        if( checkPlayServices() )
        {
            String registrationId = retrieveRegistrationId();
            // Empty means there is no usable stored id: none was saved, the app version changed,
            // or a check was requested.
            if( registrationId.length() == 0 )
            {
                _registrationId = null;
                // Only the synchronous path returns the registration outcome; the background path
                // returns true before registration completes.
                if( iSync )
                    return registerSynchronously();
                else
                    registerInBackground();
            }
            else
                _registrationId = registrationId;

            return true;
        }

        return true;
    }


    /**********************************************
     * Check if Google Play services are available, showing the error dialog if recoverable
     *********************************************/
    public boolean checkPlayServices( Activity iActivity )
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( _context );
        if( resultCode != ConnectionResult.SUCCESS )
        {
            // The dialog needs an activity; without one, or for an unrecoverable error, false is
            // returned and no UI is shown.
            if( iActivity != null && GooglePlayServicesUtil.isUserRecoverableError( resultCode ) )
                try
                {
                    GooglePlayServicesUtil.getErrorDialog( resultCode, iActivity, PLAY_SERVICES_RESOLUTION_REQUEST ).show();
                }
                catch( Exception e )
                {
                }

            return false;
        }
        return true;
    }


    /**********************************************
     * Check if Google Play services are available
     *********************************************/
    private boolean checkPlayServices()
    {
        if( GooglePlayServicesUtil.isGooglePlayServicesAvailable( _context ) != ConnectionResult.SUCCESS )
            return false;
        return true;
    }


    /*================================================================================================
     * Private methods
	 ================================================================================================*/

    /***********************************************
     * Retrieve the GCM registration id from shared preferences
     ***********************************************/
    private String retrieveRegistrationId()
    {
        final SharedPreferences prefs = _context.getSharedPreferences( CLASS_NAME, 0 );
        // -1 never equals a real versionCode, which Android requires to be positive, so the first
        // run always registers.
        int registeredVersion = prefs.getInt( PROPERTY_APP_VERSION, -1 );
        int currentVersion = getAppVersion();
        // Read before the early return so a later registration can tell whether the id changed.
        _oldRegistrationId = prefs.getString( PROPERTY_REG_ID, "" );
        // AccountStatusManager's flag forces registration even when the stored id matches the
        // current app version.
        if( registeredVersion != currentVersion || AccountStatusManager.getNeedGcmCheck( _context ) )
            return "";

        return _oldRegistrationId;
    }


    /***********************************************
     * Store the given registration id in shared preferences
     ***********************************************/
    private void storeRegistrationId( String iNewId )
    {
        // Context.MODE_PRIVATE is 0, the mode used when reading, and the file name is the same, so
        // both access the same preferences.
        final SharedPreferences prefs = _context.getSharedPreferences( CLASS_NAME, Context.MODE_PRIVATE );
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( PROPERTY_REG_ID, iNewId );
        // Storing the version with the id makes an app update discard it in
        // retrieveRegistrationId.
        editor.putInt( PROPERTY_APP_VERSION, appVersion );
        editor.commit();
    }


    /***********************************************
     * Get the app version code
     ***********************************************/
    private int getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo( _context.getPackageName(), 0 );
            return packageInfo.versionCode;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            throw new RuntimeException( "Could not get package name: " + e );
        }
    }


    /**********************************************
     * Do the GCM registration thread
     *********************************************/
    private void registerInBackground()
    {
        // GoogleCloudMessaging.register does network I/O and blocks, so it runs on the AsyncTask's
        // worker thread.
        new AsyncTask<Void, Integer, Void>()
        {
            @Override
            protected Void doInBackground( Void... arg0 )
            {
                registerSynchronously();
                return null;
            }
        }.execute();
    }


    /**********************************************
     * Do the GCM registration synchronously
     *********************************************/
    private boolean registerSynchronously()
    {
        final boolean[] res = {true};

        try
        {
            // The client is created once, on first use, and reused afterwards.
            if( _gcm == null )
                _gcm = GoogleCloudMessaging.getInstance( _context );

            // Cleared first so isReady is false while register runs, and stays false if it throws.
            _registrationId = null;
            _registrationId = _gcm.register( PROJECT_NUMBER );

            // _oldRegistrationId is set by retrieveRegistrationId, which checkRegistration always
            // runs first; it is "" when nothing was stored, so a first registration also raises
            // the flag.
            if( !_oldRegistrationId.equals( _registrationId ) )
            {
                Log.add( "GCM registration id changed, update on server is needed" );
                _needGcmUpdate = true;
            }

            //Store in preferences
            AccountStatusManager.setNeedGcmCheck( _context, false );
            // Reached, like the flag reset above, only when register succeeded; after an
            // IOException neither runs, so the next checkRegistration tries again.
            storeRegistrationId( _registrationId );
        }
        catch( IOException ex )
        {
            res[0] = false;
        }

        if( res[0] )
            Log.add( "GCM: successfully registered" );
        else
            Log.add( "GCM: failed to register" );


        return res[0];
    }
}
