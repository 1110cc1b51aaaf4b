/*
 * Runs all background work queued by the app's broadcast receivers on a single JobIntentService.
 * The static enqueue methods store an Action ordinal, plus any arguments, in an intent;
 * onHandleWork decodes the ordinal and sends it to one execute method per action. Updates and
 * backups load the app data lazily through getData first. Shared state, such as the backup-pending
 * and need-update flags, is written here and read back by RcvConnectivityChange to decide what to
 * queue when the network returns.
 */
package com.vellavel.abcbacore.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.vellavel.abcbacore.ActAccountList;
import com.vellavel.abcbacore.ActSyncAccount;
import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.helper.AccountStatusManager;
import com.vellavel.abcbacore.helper.BackupManager;
import com.vellavel.abcbacore.helper.DriveRestManager;
import com.vellavel.abcbacore.helper.GcmManager;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.helper.NotifManager;
import com.vellavel.abcbacore.helper.ServerManager;
import com.vellavel.abcbacore.helper.UpdateManager;

import java.util.Iterator;
import java.util.UUID;

public class SrvReceivers extends JobIntentService {
    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1000;

    /**
     * Created in onCreate, which runs on the main thread, so it posts to the main looper; it is
     * passed to updates that run on this service's worker thread.
     */
    private Handler _handlerForToast;

    public static String PARAM_ACTION = "action";
    public static String PARAM_GCM_ACCOUNT_ID = "id";
    public static String PARAM_GCM_ACCOUNT_NAME = "name";
    public static String PARAM_SMS_PHONE_NUMBER = "phoneNumber";
    public static String PARAM_SMS_MESSAGE = "message";

    public SrvReceivers() {
        super();
    }

    /**
     * Travels as its ordinal, so the order of these constants must stay the same for the ordinals
     * decoded in onHandleWork to match.
     */
    public enum Action
    {
        UNKNOWN,
        GCM,
        SMS,
        UPDATE,
        GCM_ID_CHECK,
        BACKUP
    }

    /**
     * Loads the data at most once: when lockInit returns true this call reads from the database
     * and then calls unlockInit, otherwise it calls waitForInit instead. In both cases the same
     * data object is returned.
     */
    private AbcbaData getData(AppAbcba app) {
        AbcbaData data = app.getUnititializedData();
        if (!data.isInitialized()) {
            if (app.lockInit()) {
                data.initFromDb();
                app.unlockInit();
            } else {
                app.waitForInit();
            }
        }
        return data;
    }

    public static void enqueueBackup(Context context)
    {
        enqueueWork(context, getJobIntent(Action.BACKUP));
    }

    public static void enqueueGcmIdCheck(Context context)
    {
        enqueueWork(context, getJobIntent(Action.GCM_ID_CHECK));
    }

    public static void enqueueAccountUpdate(Context context)
    {
        enqueueWork(context, getJobIntent(Action.UPDATE));
    }

    public static void enqueueGcm(Context context, String name, String id)
    {
        Intent intent = getJobIntent(Action.GCM);
        intent.putExtra(PARAM_GCM_ACCOUNT_NAME, name);
        intent.putExtra(PARAM_GCM_ACCOUNT_ID, id);
        enqueueWork(context, intent);
    }

    public static void enqueueSms(Context context, String phoneNumber, String message)
    {
        Intent intent = getJobIntent(Action.SMS);
        intent.putExtra(PARAM_SMS_PHONE_NUMBER, phoneNumber);
        intent.putExtra(PARAM_SMS_MESSAGE, message);
        enqueueWork(context, intent);
    }

    private static Intent getJobIntent(Action action)
    {
        Intent intent = new Intent();
        // The ordinal is sent instead of the enum, for example BACKUP goes as 5 and is read back
        // with Action.values()[5].
        intent.putExtra(PARAM_ACTION, action.ordinal());
        return intent;
    }

    private static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, SrvReceivers.class, JOB_ID, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _handlerForToast = new Handler();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra defaults to UNKNOWN, which matches no case below and is only logged.
        Action action = Action.values()[intent.getIntExtra(PARAM_ACTION, Action.UNKNOWN.ordinal())];

        Log.add("Execute service: " + action.toString());

        switch (action) {
            case UPDATE:
                executeUpdate(intent);
                break;
            case GCM:
                executeGcm(intent);
                break;
            case GCM_ID_CHECK:
                executeGcmIdCheck(intent);
                break;
            case SMS:
                executeSms(intent);
                break;
            case BACKUP:
                executeBackup(intent);
                break;
        }
    }

    /**
     * Skips the update while the app is in the foreground. The check is repeated after getData,
     * because loading may take long enough for the app to come to the front in the meantime.
     */
    protected void executeUpdate(Intent intent)
    {
        AppAbcba app = getAbcbaApplication();
        if (app != null) {
            if (!app.isAbcbaOnTop()) {
                getData(app);
                UpdateManager updateManager = app.getUpdateManager();
                if (!app.isAbcbaOnTop()) {
                    updateManager.updateSynchronously(_handlerForToast, this);
                } else {
                    Log.add("cannot update because ABCBA is on top after getting data");
                }
            } else {
                Log.add("cannot update because ABCBA is on top");
            }
        } else {
            Log.add("ERROR: cannot get application instance");
        }
    }

    protected void executeGcm(Intent intent)
    {
        String name = intent.getStringExtra(PARAM_GCM_ACCOUNT_NAME);
        String id = intent.getStringExtra(PARAM_GCM_ACCOUNT_ID);

        // An id that is not UUID text makes UUID.fromString throw an IllegalArgumentException.
        if (id != null && id.length() > 0) {
            AccountStatusManager.addAccount(getApplicationContext(), UUID.fromString(id));
            if (name != null && name.length() > 0) {
                Log.add("Received GCM push to update " + name);
            } else {
                Log.add("Received GCM push to update " + id);
            }
        }

        // A notification is posted only when a name came with the push; an id alone just records
        // the account in AccountStatusManager.
        if (name != null && name.length() > 0) {
            Intent listIntent = ActAccountList.getIntent(this, null, null);
            NotifManager notifManager = new NotifManager(this);
            notifManager.addNotif(NotifManager.Type.ACCOUNT_UPDATE, getString(R.string.notifEventUpdatedTitle), name, listIntent, -1);
        }
    }

    /**
     * Pulls the event name from between the first and last double quotes and the sync URI from the
     * first occurrence of the server string to the end of the message. For example, in x "Ski" S/1
     * with S as the server, iName1 is 2 and iName2 is 6, so the name is substring(3, 6), which is
     * Ski.
     */
    protected void executeSms(Intent intent)
    {
        String message = intent.getStringExtra(PARAM_SMS_MESSAGE);
        int iName1 = message.indexOf("\"");
        int iName2 = message.lastIndexOf("\"");
        int iId = message.indexOf(ServerManager.getServer());
        // The conditions are > 0, so a quote or server string at index 0 also rejects the message,
        // and a single quote fails because iName2 then equals iName1.
        if (iName1 > 0 && iName2 > iName1 && iId > 0) {
            String eventName = message.substring(iName1 + 1, iName2);
            Uri syncUri = Uri.parse(message.substring(iId));
            Intent syncIntent = ActSyncAccount.getIntent(this, syncUri, eventName);
            NotifManager notifManager = new NotifManager(this);
            String notifText = String.format(getString(R.string.notifEventShared), eventName);
            notifManager.addNotif(NotifManager.Type.NEW_ACCOUNT, getString(R.string.notifNewEventTitle), notifText, syncIntent, 0);
            Log.add("SMS received for event " + eventName);
        }
    }

    /**
     * Blocks until GCM reports ready, re-checks the registration, and then reuses executeUpdate
     * with the same intent if either GCM or the stored account status asks for an update.
     */
    protected void executeGcmIdCheck(Intent intent)
    {
        AppAbcba app = getAbcbaApplication();
        if (app != null) {
            GcmManager gcm = app.getGcmManager();
            gcm.waitReady();
            gcm.checkRegistration(true);
            if (gcm.isReady()) {
                if (gcm.needGcmUpdate()) {
                    executeUpdate(intent);
                } else if (AccountStatusManager.getNeedUpdate(this)) {
                    executeUpdate(intent);
                } else {
                    Log.add("no GCM update and no account update needed");
                }
            } else {
                Log.add("ERROR: GCM not ready");
            }
        } else {
            Log.add("ERROR: cannot get app");
        }
    }

    /**
     * Backs up every auto-backup account that needs it, but only when the wifi-only setting allows
     * the current network. If any export fails or the network is not allowed, the pending flag is
     * set so RcvConnectivityChange queues the backup again later. When Drive registration is
     * needed, nothing runs and the flag is left as it was.
     */
    protected void executeBackup(Intent intent) {
        AppAbcba app = getAbcbaApplication();
        if (app != null)  {
            if (DriveRestManager.isDriveRegistrationNeeded(this)) {
                Log.add("Do not try to backup, Google Drive registration needed");
            } else {
                AbcbaData data = getData(app);
                boolean allAccountsOK = true;
                int nbBackupsExpected = 0;
                Iterator<Account> iterator = data.getAccounts().getList().iterator();

                if (!BackupManager.isWifiOnly(this) || UpdateManager.getNetworkStatus(this) == UpdateManager.NetworkStatus.NET_WIFI) {
                    while (iterator.hasNext()) {
                        Account account = iterator.next();
                        if (account.getAutoBackup()) {
                            // Accounts that do not need a backup count as succeeded, and the
                            // export runs only when needsBackup is true.
                            if (account.needsBackup() && !data.exportAndSendToDriveSynchronously(this, account, true)) {
                                allAccountsOK = false;
                            }
                            // Counts every auto-backup account, whether or not it needed a backup,
                            // so the alarm is cancelled only when no account has auto backup on.
                            nbBackupsExpected++;
                        }
                    }
                    if (nbBackupsExpected == 0) {
                        RcvAlarm.cancelAlarm(this);
                    }
                } else {
                    Log.add("Network status not ready for backup");
                    allAccountsOK = false;
                }

                if (allAccountsOK) {
                    BackupManager.setBackupPending(this, false);
                    // Saved only after all exports succeed.
                    data.saveToDb();
                } else {
                    Log.add("Retry backup later");
                    BackupManager.setBackupPending(this, true);
                }
            }
        }
    }

    /**
     * Returns null when the Application is not an AppAbcba, and every caller checks for null
     * before use.
     */
    private AppAbcba getAbcbaApplication() {
        AppAbcba app = null;
        try {
            app = (AppAbcba) getApplication();
        } catch (ClassCastException ex) {
            Log.add("Cannot cast to AppAbcba: " + ex.getMessage());
        }
        return app;
    }
}
