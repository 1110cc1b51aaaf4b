/*
 * Stores the backup settings in a private SharedPreferences file: the scheduled hour and minute, a
 * Wi-Fi-only flag and a pending flag. It also logs Google Drive connection events. Changing the
 * time reschedules the alarm through RcvAlarm at once, and getTime turns the stored hour and
 * minute into the next moment they occur. The connection callbacks only build and write a log
 * line.
 */
package com.vellavel.abcbacore.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.vellavel.abcbacore.receiver.RcvAlarm;
import com.google.android.gms.common.ConnectionResult;

import java.util.Calendar;

public class BackupManager {
    final static String CLASS_NAME = "BackupManager";
    final static String PROPERTY_BACKUP_PENDING = "PENDING";
    final static String PROPERTY_BACKUP_WIFI = "WIFI";
    final static String PROPERTY_BACKUP_HOUR = "HOUR";
    final static String PROPERTY_BACKUP_MINUTE = "MINUTE";

    public static void setTime(Context context, int hour, int minute) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PROPERTY_BACKUP_HOUR, hour);
        editor.putInt(PROPERTY_BACKUP_MINUTE, minute);
        // commit writes synchronously, so the new values are already stored when setAlarm runs.
        editor.commit();

        // setAlarm is called on every change, even when the hour and minute are unchanged.
        RcvAlarm.setAlarm(context);
    }

    public static Calendar getTime(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);

        // If nothing is stored, both default to 0, which is midnight.
        int hour = sharedPref.getInt(PROPERTY_BACKUP_HOUR, 0);
        int minute = sharedPref.getInt(PROPERTY_BACKUP_MINUTE, 0);

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());

        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds keep their current values; only the hour and minute are
        // replaced.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        // If that time has already passed today, the result moves to tomorrow. Example: at 14:30
        // with 09:00 stored, the result is 09:00 tomorrow; with 16:00 stored, it stays today.
        // Because cal is read after nowCal, a stored time equal to the current hour and minute
        // stays today.
        if (cal.getTimeInMillis() < nowCal.getTimeInMillis())
            cal.add(Calendar.DAY_OF_MONTH, 1);

        return cal;
    }

    public static void setWifiOnly(Context context, boolean onlyWifi) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PROPERTY_BACKUP_WIFI, onlyWifi);
        editor.commit();
    }

    public static boolean isWifiOnly(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PROPERTY_BACKUP_WIFI, false);
    }

    public static void setBackupPending(Context context, boolean pending) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PROPERTY_BACKUP_PENDING, pending);
        editor.commit();
    }

    /**
     * Defaults to false when it was never set.
     */
    public static boolean isBackupPending(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(PROPERTY_BACKUP_PENDING, false);
    }

    public static void onConnected(Context context, Bundle bundle) {
        Log.add("Connected to Google Drive services");
    }

    public static void onConnectionSuspended(Context context, int i) {
        String logMsg = "Google Drive connection is suspended...";
        // Cause codes 1 and 2 get a readable reason; any other code is logged as unknown.
        switch (i) {
            case 1:
                logMsg += " (service disconnected";
                break;

            case 2:
                logMsg += " (network lost";
                break;

            default:
                logMsg += " (unknown reason";
                break;
        }
        // Closes the parenthesis that every branch above opens.
        logMsg += ")";

        Log.add(logMsg);
    }

    public static void onConnectionFailed(Context context, ConnectionResult result) {
        String logMsg;
        int errorCode = result.getErrorCode();
        // The message starts with the raw code, and the switch appends the matching
        // ConnectionResult constant name.
        logMsg = "Drive connection failed, code:" + errorCode + " desc: ";
        switch (errorCode) {
            case 0:
                logMsg += "SUCCESS";
                break;
            case 1:
                logMsg += "SERVICE_MISSING";
                break;
            case 2:
                logMsg += "SERVICE_VERSION_UPDATE_REQUIRED";
                break;
            case 3:
                logMsg += "SERVICE_DISABLED";
                break;
            case 4:
                logMsg += "SIGN_IN_REQUIRED";
                break;
            case 5:
                logMsg += "INVALID_ACCOUNT";
                break;
            case 6:
                logMsg += "RESOLUTION_REQUIRED";
                break;
            case 7:
                logMsg += "NETWORK_ERROR";
                break;
            case 8:
                logMsg += "INTERNAL_ERROR";
                break;
            case 9:
                logMsg += "SERVICE_INVALID";
                break;
            case 10:
                logMsg += "DEVELOPER_ERROR";
                break;
            case 11:
                logMsg += "LICENSE_CHECK_FAILED";
                break;
            case 13:
                logMsg += "CANCELED";
                break;
            case 14:
                logMsg += "TIMEOUT";
                break;
            case 15:
                logMsg += "INTERRUPTED";
                break;
            case 16:
                logMsg += "API_UNAVAILABLE";
                break;
            case 1500:
                logMsg += "DRIVE_EXTERNAL_STORAGE_REQUIRED";
                break;
            default:
                logMsg = "unknown reason...";
                break;
        }

        Log.add(logMsg);
    }
}
