/*
 * Reacts to connectivity changes by queuing the work that earlier receivers or backups left
 * pending, and only while some network is up. A pending GCM check wins over a pending account
 * update, since only one of them is queued per event. Backup is queued independently, on Wi-Fi
 * always and on other networks only when the wifi-only setting is off.
 */
package com.vellavel.abcbacore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellavel.abcbacore.helper.AccountStatusManager;
import com.vellavel.abcbacore.helper.BackupManager;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.helper.UpdateManager;

public class RcvConnectivityChange extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateManager.NetworkStatus networkStatus = UpdateManager.getNetworkStatus(context);
        if (networkStatus != UpdateManager.NetworkStatus.NET_OFFLINE) {
            if (AccountStatusManager.getNeedGcmCheck(context)) {
                Log.add("OnConnectivityChange and need gcm check");
                // The update is not lost here: executeGcmIdCheck itself runs an update when GCM or
                // the account status asks for one.
                SrvReceivers.enqueueGcmIdCheck(context);
            } else if (AccountStatusManager.getNeedUpdate(context)) {
                Log.add("OnConnectivityChange and need update");
                SrvReceivers.enqueueAccountUpdate(context);
            }
            if (BackupManager.isBackupPending(context)) {
                if (networkStatus == UpdateManager.NetworkStatus.NET_WIFI) {
                    Log.add("OnConnectivityChange and backup pending");
                    SrvReceivers.enqueueBackup(context);
                } else if (!BackupManager.isWifiOnly(context)) {
                    Log.add("OnConnectivityChange and backup pending");
                    SrvReceivers.enqueueBackup(context);
                }
            }
        }
    }
}
