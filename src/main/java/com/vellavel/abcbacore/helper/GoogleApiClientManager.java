/*
 * Wraps a GoogleApiClient so a worker thread can block until the client has stopped connecting.
 * waitWhileConnecting polls isConnecting every 500 ms; it returns true once connecting ends,
 * whether or not the connection succeeded, and false when the client is null or the wait is
 * interrupted.
 */
package com.vellavel.abcbacore.helper;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleApiClientManager
{
    /*================================================================================================
     * Members
	 ================================================================================================*/
    private GoogleApiClient _googleApiClient;


    /*================================================================================================
     * Functions
	 ================================================================================================*/
    public GoogleApiClientManager( GoogleApiClient iGoogleApiClient )
    {
        _googleApiClient = iGoogleApiClient;
    }

    public boolean waitWhileConnecting()
    {
        boolean res = true;

        if( _googleApiClient != null )
        {
            while( _googleApiClient.isConnecting() )
            {
                try
                {
                    synchronized( this )
                    {
                        // The loop has no time limit; it ends only when isConnecting turns false
                        // or the thread is interrupted.
                        wait( 500 );
                    }
                }
                catch( InterruptedException e )
                {
                    e.printStackTrace();
                    Log.add( "Exception in wait" );
                    res = false;
                    // Restores the interrupt flag the catch cleared before leaving with false.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        else
            res = false;

        return res;
    }

    public GoogleApiClient get()
    {
        return _googleApiClient;
    }
}
