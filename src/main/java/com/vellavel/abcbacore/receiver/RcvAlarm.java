/*
 * Schedules and cancels a daily, inexact, wake-up alarm whose broadcast comes back to this
 * receiver, which only queues a backup job in SrvReceivers. setAlarm takes its start time from
 * BackupManager, and cancelAlarm rebuilds a matching PendingIntent so that same alarm is removed;
 * SrvReceivers calls cancelAlarm when no account has auto backup enabled.
 */
package com.vellavel.abcbacore.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellavel.abcbacore.helper.BackupManager;
import com.vellavel.abcbacore.helper.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RcvAlarm extends BroadcastReceiver {
    public RcvAlarm() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SrvReceivers.enqueueBackup(context);
    }

    /**
     * Does nothing on a null context; because every call registers the same PendingIntent, calling
     * it again replaces the earlier schedule instead of adding a second alarm.
     */
    public static void setAlarm(Context context) {
        if (context != null) {
            Calendar calendar = BackupManager.getTime(context);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent alarmIntent = new Intent(context, RcvAlarm.class);
            // Request code 0 and an explicit intent for this class are used here and in
            // cancelAlarm, because PendingIntent matching depends on both.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Repeat daily from the configured backup time
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmPendingIntent);

            Log.add("Set alarm: " + sdf.format(calendar.getTime()));
        }
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, RcvAlarm.class);
        // Matches the PendingIntent made by setAlarm through the same component and request code,
        // so the cancel hits that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        Log.add("Cancel alarm");
    }
}
