/*
 * Turns an incoming GCM broadcast into a queued GCM job, passing on the "Account" and "Id" extras
 * unchanged. Either may be null; executeGcm in SrvReceivers ignores null or empty values.
 */
package com.vellavel.abcbacore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellavel.abcbacore.helper.Log;

public class RcvGcm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String accountName = intent.getStringExtra("Account");
        String accountId = intent.getStringExtra("Id");

        Log.add("Gcm notification for " + accountName + " (" + accountId + ")");

        SrvReceivers.enqueueGcm(context, accountName, accountId);
    }
}
