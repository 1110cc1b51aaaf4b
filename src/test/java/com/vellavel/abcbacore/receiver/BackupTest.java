package com.vellavel.abcbacore.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.api.client.json.GenericJson;
import com.vellavel.abcbacore.ActAccountList;
import com.vellavel.abcbacore.ActEditAccount;
import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.AppRunner;
import com.vellavel.abcbacore.DriveShareTest;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.helper.AccountStatusManager;
import com.vellavel.abcbacore.helper.BackupManager;
import com.vellavel.abcbacore.helper.DriveRestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import driveserver.DriveServer;

/**
 * Runs automatic backup end to end under Robolectric, against a local DriveServer kept in a
 * temporary folder; its URL reaches the app through the abcba.drive property. The first test turns
 * on auto backup from the edit screen and signs in to Drive. It checks the daily alarm, feeds that
 * alarm's intent to RcvAlarm, and then runs the service's work directly to find the file in Drive.
 * The second test shows the wifi-only rule and a Drive failure leaving the backup pending. It also
 * shows the connectivity receiver queuing the job again only once the network is wifi. setUp
 * clears the static JobIntentService map so that each test's work reaches its own application's
 * scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest
{
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private DriveServer _drive;
    private Context _context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        _drive = new DriveServer(0, _temp.newFolder("drive"));
        System.setProperty("abcba.drive", _drive.getUrl());
        // JobIntentService keeps the job scheduler of the first test's application in a static map
        java.lang.reflect.Field enqueuers = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>)enqueuers.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown()
    {
        _drive.stop();
        System.clearProperty("abcba.drive");
    }

    /** Runs the service's work as the job scheduler hands it the backup request. */
    private void runBackup()
    {
        // Calls onHandleWork directly, in place of the job scheduler; the action goes as the
        // enum's ordinal, so the extra must be read back as the same int.
        Robolectric.setupService(SrvReceivers.class).onHandleWork(new Intent().putExtra(SrvReceivers.PARAM_ACTION, SrvReceivers.Action.BACKUP.ordinal()));
    }

    /** The files named so in the user's Drive folder /Abcba, as the replacement stores them. */
    private List<GenericJson> backups(String name) throws Exception
    {
        // An empty result is returned when the Abcba folder was never created, as after a skipped
        // backup.
        List<GenericJson> folders = _drive.children(_drive.rootId("ann@example.com"), "Abcba");
        // Only the first folder named Abcba is searched.
        return folders.isEmpty() ? folders : _drive.children((String)folders.get(0).get("id"), name);
    }

    private void setNetwork(int type)
    {
        // A connected, available network of the given type, subtype 0, as the app's network checks
        // see it.
        shadowOf((ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void dailyBackupSignsInThenAlarmBacksUpAccount() throws Exception
    {
        ActAccountList list = AppRunner.start();
        Account account = AppRunner.newAccount(list, "Trip");
        // As the list's contextual "edit" does
        ((AppAbcba)list.getApplication()).getAccountEditor().setAccount(account);
        list.startActivityForResult(new Intent(list, ActEditAccount.class), 1);
        ActEditAccount edit = AppRunner.next(list);
        edit.findViewById(R.id.checkAutoBackup).performClick();
        DriveShareTest.pickAccount(edit, "ann@example.com");
        // Drive registration finishes in the background, so the test waits for it before
        // confirming the edit.
        AppRunner.waitUntil(() -> !DriveRestManager.isDriveRegistrationNeeded(_context));
        edit.findViewById(R.id.imageConfirm).performClick();
        assertTrue(account.getAutoBackup());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)_context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The alarm fires: the system hands its intent to the receiver it names
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RcvAlarm.class.getName(), fired.getComponent().getClassName());
        new RcvAlarm().onReceive(_context, fired);
        // RcvAlarm is expected to queue a job under id 1000, the same id checked after the
        // connectivity change below.
        assertNotNull(((JobScheduler)_context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000));
        runBackup();
        // The uploaded file must have content, not only a name.
        assertTrue(_drive.content((String)backups("Trip.abcba").get(0).get("id")).length() > 0);
        assertFalse(account.needsBackup());
        assertFalse(BackupManager.isBackupPending(_context));
    }

    @Test
    public void wifiRuleOrFailureLeavesBackupPendingAndConnectivityRetries() throws Exception
    {
        // Presets the Drive account and clears the registration and GCM checks, so the backup goes
        // straight to the network rule.
        DriveRestManager.selectDriveAccount(_context, "ann@example.com");
        DriveRestManager.setDriveRegistrationNeeded(_context, false);
        AccountStatusManager.setNeedGcmCheck(_context, false);
        Account account = AppRunner.newAccount(AppRunner.start(), "Trip");
        account.setAutoBackup(true);
        BackupManager.setWifiOnly(_context, true);
        // Wifi-only on a mobile network: the backup is deferred and nothing reaches Drive.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        runBackup();
        assertTrue(BackupManager.isBackupPending(_context));
        assertTrue(backups("Trip.abcba").isEmpty());

        JobScheduler jobs = (JobScheduler)_context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Empties the queue so that the next checks see only what the connectivity receiver
        // queues.
        jobs.cancelAll();
        new RcvConnectivityChange().onReceive(_context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Still on mobile, the receiver queues nothing.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        new RcvConnectivityChange().onReceive(_context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(jobs.getPendingJob(1000));

        // With the server stopped, the upload fails, so the backup stays pending and the account
        // still needs backing up.
        _drive.stop();
        runBackup();
        assertTrue(BackupManager.isBackupPending(_context));
        assertTrue(account.needsBackup());
    }
}
