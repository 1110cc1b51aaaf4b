package com.vellavel.abcbacore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Google Play services availability check (GooglePlayServicesUtilLight, behind
 * GooglePlayServicesUtil and GoogleApiAvailability), which under Robolectric finds no signed Play
 * services app: Play services count as available, so GcmManager registers and DriveRestManager
 * goes on to the account. Set for every test in robolectric.properties.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtil
{
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int version)
    {
        return ConnectionResult.SUCCESS;
    }
}
