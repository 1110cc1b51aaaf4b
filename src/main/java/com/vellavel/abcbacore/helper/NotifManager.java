/*
 * Posts status bar notifications whose icon and channel come from the Type and whose tap opens the
 * caller's intent through a PendingIntent. addNotif derives one id and uses it three times: as the
 * notify id, as the PendingIntent request code and as the extra in the intent. cancelNotif is
 * static, so the opened screen can pass that id back without an instance.
 */
package com.vellavel.abcbacore.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.vellavel.abcbacore.R;

/**
 * Status bar notifications, one channel per Type. The notification id is put in the opened intent
 * (PARAM_NOTIF_ID), so that the screen can cancel it.
 */
public class NotifManager
{
    //------------------------------------------------------------------------------------------------------------------
    // Types
    //------------------------------------------------------------------------------------------------------------------

    public enum Type
    {
        ACCOUNT_UPDATE(R.drawable.ic_action_refresh_white),
        NEW_ACCOUNT(R.drawable.ic_action_group_white);

        private final int _icon;

        Type(int iIcon)
        {
            _icon = iIcon;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    public static final String PARAM_NOTIF_ID = "notifId";

    private Context _context;

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    public NotifManager(Context iContext)
    {
        _context = iContext;
    }

    /**
     * ACCOUNT_UPDATE notifications replace each other, NEW_ACCOUNT ones are kept apart by their
     * text. iDefaults takes Notification.DEFAULT_* flags: -1 for all, 0 for a silent one.
     */
    public void addNotif(Type iType, String iTitle, String iText, Intent iIntent, int iDefaults)
    {
        // An ACCOUNT_UPDATE always gets id 1, so each new one replaces the one shown. Any other
        // type uses the text's hash, so two NEW_ACCOUNT notifications with the same text share an
        // id and the second replaces the first, while different texts are shown side by side. A
        // null text throws here.
        int id = iType == Type.ACCOUNT_UPDATE ? 1 : iText.hashCode();
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from Android O. Every notification of a Type shares one channel
        // named after Type.name(), and this call's title is used as the channel name. A silent
        // call (iDefaults 0) asks for low importance, and any other value asks for default
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(iType.name(), iTitle,
                    iDefaults == 0 ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Writes into the caller's own intent, so the same Intent object carries this id
        // afterwards.
        iIntent.putExtra(PARAM_NOTIF_ID, id);
        // The request code is the notification id, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with that id, so the
        // PARAM_NOTIF_ID it delivers is the one just set.
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, id, iIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, iType.name())
                .setSmallIcon(iType._icon)
                .setContentTitle(iTitle)
                .setContentText(iText)
                .setContentIntent(pendingIntent)
                .setDefaults(iDefaults)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    /**
     * The id to pass is the one addNotif put in PARAM_NOTIF_ID.
     */
    public static void cancelNotif(Context iContext, int iNotifId)
    {
        ((NotificationManager) iContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(iNotifId);
    }
}
