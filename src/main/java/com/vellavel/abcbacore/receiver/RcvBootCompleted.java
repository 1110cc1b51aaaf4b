/*
 * On boot, re-arms the daily backup alarm and records that a GCM check is needed, queuing it at
 * once when online. When offline, only the flag remains, and RcvConnectivityChange reads it to
 * queue the check once connectivity returns.
 */
package com.vellavel.abcbacore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellavel.abcbacore.helper.AccountStatusManager;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.helper.UpdateManager;

public class RcvBootCompleted extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.add("OnBootCompleted");

        RcvAlarm.setAlarm(context);

        AccountStatusManager.setNeedGcmCheck(context, true);

        if (UpdateManager.getNetworkStatus(context) != UpdateManager.NetworkStatus.NET_OFFLINE) {
            SrvReceivers.enqueueGcmIdCheck(context);
        } else {
            Log.add("No network, will check gcm when network will be back");
        }
    }
}
