package com.vellavel.abcbacore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Google Play services availability check (GooglePlayServicesUtil), which under
 * Robolectric finds no signed Play services app: Play services count as available, so GcmManager
 * registers. Set for every test in robolectric.properties.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil
{
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
