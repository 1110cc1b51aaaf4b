package com.vellavel.abcbacore.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Runtime permissions, handed on to EasyPermissions. Each requested permission is recorded, so
 * that one never asked for is not taken as permanently denied.
 */
public class PermissionManager
{
    private static String CLASS_NAME = "PermissionManager";

    public static boolean hasPermissions(Context iContext, String... iPermissions)
    {
        return EasyPermissions.hasPermissions(iContext, iPermissions);
    }

    /**
     * Meant for a permission not held: true once it was asked for and the system no longer shows
     * its request dialog.
     */
    public static boolean isPermissionPermanentlyDenied(Activity iActivity, String iPermission)
    {
        return iActivity.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE).getBoolean(iPermission, false)
               && EasyPermissions.permissionPermanentlyDenied(iActivity, iPermission);
    }

    public static void requestPermissions(Activity iActivity, int iRationale, int iRequestCode, String[] iPermissions)
    {
        SharedPreferences.Editor editor = iActivity.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE).edit();
        for (String permission : iPermissions)
        {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        EasyPermissions.requestPermissions(iActivity, iActivity.getString(iRationale), iRequestCode, iPermissions);
    }

    /**
     * The receiver gets onPermissionsGranted / onPermissionsDenied when it implements
     * EasyPermissions.PermissionCallbacks.
     */
    public static void onRequestPermissionsResult(int iRequestCode, String[] iPermissions, int[] iGrantResults, Object iReceiver)
    {
        EasyPermissions.onRequestPermissionsResult(iRequestCode, iPermissions, iGrantResults, iReceiver);
    }
}
