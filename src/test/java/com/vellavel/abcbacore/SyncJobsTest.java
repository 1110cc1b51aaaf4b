/*
 * Runs the app's sharing and sync flows against an in-process SyncServer. The server is started
 * before each test, its address is published through the abcba.server system property, and it is
 * stopped afterwards. A test acts as one phone and moves to another with AppRunner.switchPhone. It
 * checks results both in the app's data and by asking the server directly through ask, without the
 * app. ShadowJobIntentService holds the jobs that receivers enqueue, so broadcast can send an
 * intent and then run the one job its receiver queued. The helpers build the shared starting
 * states: a stored account with friend Bob, that account shared, and a shared account renamed on
 * phone A and synced to version 2.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.vellavel.abcbacore.helper.AccountStatusManager;
import com.vellavel.abcbacore.receiver.RcvAppUpdate;
import com.vellavel.abcbacore.receiver.RcvBootCompleted;
import com.vellavel.abcbacore.receiver.RcvConnectivityChange;
import com.vellavel.abcbacore.receiver.RcvGcm;
import com.vellavel.abcbacore.receiver.RcvSms;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.protobuf.Protos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import syncserver.SyncServer;

/** Online sharing and synchronisation against the replacement sync server, two phones in turn. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobIntentService.class)
public class SyncJobsTest
{
    /**
     * JUnit builds a new test instance for each test, so each test gets a server of its own.
     */
    private SyncServer _server = new SyncServer();

    @Before
    public void startServer() throws Exception
    {
        // The server is started with 0. The address the app must use is read back with getAddress
        // and set as the abcba.server property.
        _server.start(0);
        System.setProperty("abcba.server", _server.getAddress());
    }

    @After
    public void stopServer()
    {
        // The property is cleared so a later test never reads the address of a stopped server.
        System.clearProperty("abcba.server");
        _server.stop();
    }

    @Test
    public void ownerSharesReadOnlyThenStopsSharing()
    {
        Account account = storeAccount("Trip");
        ActAccountList list = AppRunner.start();
        // The Share account entry of Trip's menu opens ActShareAccount.
        ActShareAccount share = openShare(list, "Trip", R.string.buttonShareAccount);
        ((CheckBox) share.findViewById(R.id.checkShare)).setChecked(true);
        ((CheckBox) share.findViewById(R.id.checkAllowChanges)).setChecked(false);
        share.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(share::isFinishing);
        assertTrue(AppRunner.next(share) instanceof ActSendAccountLink);
        // checkAllowChanges was left unticked, so the shared account is owned and read-only.
        assertTrue(account.isSynchronized() && account.isOwner() && account.isReadOnly());
        // R_OK to a version request shows the server now knows the account's id.
        assertEquals(Protos.Response.Result.R_OK, ask("version", account).getResult());

        share = openShare(list, "Trip", R.string.buttonShareSettings);
        ((CheckBox) share.findViewById(R.id.checkShare)).setChecked(false);
        share.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(share::isFinishing);
        // The unshare reaches the server asynchronously, so the test polls until the server
        // answers R_ACCOUNT_NOT_FOUND.
        AppRunner.waitUntil(() -> ask("version", account).getResult() == Protos.Response.Result.R_ACCOUNT_NOT_FOUND);
        assertFalse(account.isSynchronized());
    }

    @Test
    public void sendTheLinkAsQrCodeClipboardSmsEmailAndToOtherApps()
    {
        Account account = storeAccount("Trip");
        ActSendAccountLink send = share(AppRunner.start(), "Trip");
        // The expected link is the server address, then /sync?a= and the account id. The QR code
        // must be drawn at least 200 pixels wide.
        String link = _server.getAddress() + "/sync?a=" + account.getId();
        assertTrue(((BitmapDrawable) ((ImageView) send.findViewById(R.id.imageBarcode)).getDrawable()).getBitmap().getWidth() >= 200);

        AppRunner.tap(send.findViewById(R.id.buttonCopyTheLink));
        ClipboardManager clipboard = (ClipboardManager) send.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AppRunner.tap(send.findViewById(R.id.buttonSendBySMS));
        ActSelectRecipients recipients = AppRunner.next(send);
        AppRunner.tap(recipients.getWindow().getDecorView(), "Bob");
        recipients.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(recipients::isFinishing);
        Intent sms = shadowOf(recipients).getNextStartedActivity();
        // The SMS goes to Bob's mobile as set by storeAccount, with the link inside the invitation
        // text.
        assertEquals("sms:+33600000001", sms.getDataString());
        assertEquals("Join the ABCBA event \"Trip\": " + link, sms.getStringExtra("sms_body"));

        AppRunner.tap(send.findViewById(R.id.buttonSendByEmail));
        recipients = AppRunner.next(send);
        AppRunner.tap(recipients.getWindow().getDecorView(), "Bob");
        recipients.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(recipients::isFinishing);
        // Both e-mail and other apps go through a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent email = shadowOf(recipients).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("bob@example.com"));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));

        AppRunner.tap(send.findViewById(R.id.buttonSendByOther));
        // The send screen finishes once it hands the link to other apps.
        AppRunner.waitUntil(send::isFinishing);
        Intent other = shadowOf(send).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertTrue(other.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
    }

    @Test
    public void friendJoinsFromTheLinkAndRetriesWhenTheServerIsDown() throws Exception
    {
        Account account = storeAccount("Trip");
        share(AppRunner.start(), "Trip");
        AppRunner.switchPhone("phoneA", "phoneB");
        AppRunner.start();
        // This account was never shared, so its link names an id the server lacks. The join screen
        // closes without adding anything.
        Account unknown = new Account();
        AppRunner.waitUntil(openLink(unknown)::isFinishing);
        assertEquals(null, data().getAccounts().get(unknown.getId()));
        // The port is kept so the restarted server answers at the address still set in the
        // property.
        int port = _server.getPort();
        _server.stop();
        ActSyncAccount sync = openLink(account);
        // With the server down the join screen shows its error layout and stores nothing.
        AppRunner.waitUntil(() -> sync.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertEquals(null, data().getAccounts().get(account.getId()));

        _server.start(port);
        // After the server is back, Retry completes the join.
        AppRunner.tap(sync.findViewById(R.id.buttonRetry));
        AppRunner.waitUntil(sync::isFinishing);
        Account joined = data().getAccounts().get(account.getId());
        assertEquals("Trip", joined.getName());
        assertEquals("Bob", joined.getFriends().getList().get(0).getName());
        // An account joined from a link is synchronized, but this phone is not its owner.
        assertTrue(joined.isSynchronized() && !joined.isOwner());
        assertTrue(AppRunner.next(sync) instanceof ActAccountList);
    }

    @Test
    public void changeOnOnePhoneReachesTheOtherWithAReport() throws Exception
    {
        // When renamedOnPhoneA returns, the server holds version 2 with Bob renamed Robert.
        Account account = renamedOnPhoneA("Robert");
        AppRunner.switchPhone("phoneA", "phoneB");
        ActAccountList list = startSettled();
        // The settled start on phone B fetches the change and opens ActUpdateReport, which must
        // name Robert.
        ActUpdateReport report = AppRunner.next(list);
        assertTrue(AppRunner.find(report.getWindow().getDecorView(), "Robert") != null);
        assertEquals("Robert", data().getAccounts().get(account.getId()).getFriends().getList().get(0).getName());

        AppRunner.item(list.getWindow().getDecorView(), "Trip").performLongClick();
        AppRunner.tap(null, list.getString(R.string.buttonSynchronize));
        assertTrue(AppRunner.next(list) instanceof ActSorry);
    }

    @Test
    public void pushQueuesTheAccountNotifiesAndItsSyncFetchesTheChange() throws Exception
    {
        Account account = renamedOnPhoneA("Robert");
        AppRunner.switchPhone("phoneA", "phoneB");
        AppAbcba app = (AppAbcba) RuntimeEnvironment.getApplication();
        // takePushes hands back the pushes the server recorded. The first carries the account and
        // id that are fed to RcvGcm as a GCM message.
        SyncServer.Push push = _server.takePushes().get(0);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, RcvGcm.class)
                .putExtra("Account", push.account).putExtra("Id", push.id));
        // Idling lets RcvGcm run, and it must queue exactly one job. Running that job posts the
        // notification.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowJobIntentService.runQueued());

        // Notification 1 carries the event-updated title and the account name. The need-update
        // flag must be set for the next sync.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.notifEventUpdatedTitle), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Trip", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(AccountStatusManager.getNeedUpdate(app));
        // The connectivity job and the restart that follows must end in a sync that shows the
        // update report.
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").setClass(app, RcvConnectivityChange.class));
        AppRunner.switchPhone("phoneB", "phoneB"); // the app restarts: the same phone, its data read anew
        assertTrue(AppRunner.next(startSettled()) instanceof ActUpdateReport);
        assertEquals("Robert", data().getAccounts().get(account.getId()).getFriends().getList().get(0).getName());
    }

    @Test
    public void accountDeletedByItsOwnerStopsSyncingOnTheOtherPhone() throws Exception
    {
        Account account = renamedOnPhoneA("Robert");
        // Phone A, the owner, stops sharing, and the test waits until the server has dropped the
        // account.
        ActShareAccount share = openShare(AppRunner.start(), "Trip", R.string.buttonShareSettings);
        ((CheckBox) share.findViewById(R.id.checkShare)).setChecked(false);
        share.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(() -> ask("version", account).getResult() == Protos.Response.Result.R_ACCOUNT_NOT_FOUND);

        AppRunner.switchPhone("phoneA", "phoneB");
        // On phone B the settled start finds the account gone from the server. It keeps the
        // account and its name but stops syncing it.
        startSettled();
        Account kept = data().getAccounts().get(account.getId());
        assertFalse(kept.isSynchronized());
        assertEquals("Trip", kept.getName());
    }

    @Test
    public void bootAppUpdateAndConnectivityRunTheGcmCheckAndThePendingSync() throws Exception
    {
        Account account = storeAccount("Trip");
        share(AppRunner.start(), "Trip");
        renameBob("Robert");
        AppAbcba app = (AppAbcba) RuntimeEnvironment.getApplication();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, RcvBootCompleted.class));
        // The boot job syncs the pending rename, bringing the server to version 2, and clears the
        // GCM-check flag.
        assertEquals(2, ask("version", account).getVersion());
        assertFalse(AccountStatusManager.getNeedGcmCheck(app));

        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, RcvAppUpdate.class));
        assertFalse(AccountStatusManager.getNeedGcmCheck(app));

        // The need-update flag is set by hand so the connectivity job has a pending sync to run
        // and then clear.
        AccountStatusManager.setNeedUpdate(app);
        broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").setClass(app, RcvConnectivityChange.class));
        assertFalse(AccountStatusManager.getNeedUpdate(app));
    }

    @Test
    public void smsInvitationPostsTheNewEventNotificationThatOpensTheJoinScreen() throws Exception
    {
        AppAbcba app = (AppAbcba) RuntimeEnvironment.getApplication();
        // The text is built with the same formatShareSms string the app sends, so RcvSms can
        // recognise the invitation.
        String link = _server.getAddress() + "/sync?a=" + UUID.randomUUID();
        String text = app.getString(R.string.formatShareSms, "Trip", link);
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").setClass(app, RcvSms.class)
                .putExtra("pdus", pdus("33600000001", text)).putExtra("format", "3gpp"));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notifNewEventTitle), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notifEventShared, "Trip"), notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open ActSyncAccount with the link as its data.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActSyncAccount.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getDataString());
    }

    //------------------------------------------------------------------------------------------------------------------

    private static AbcbaData data()
    {
        // The data is loaded from the database only if not yet initialised, so the helpers work
        // before any activity has started.
        AbcbaData data = ((AppAbcba) RuntimeEnvironment.getApplication()).getUnititializedData();
        if (!data.isInitialized())
            data.initFromDb();
        return data;
    }

    /** An account as the user made it before: one friend, Bob, with a mobile and an e-mail. */
    static Account storeAccount(String name)
    {
        Account account = new Account();
        account.setName(name);
        account.setData(data());
        account.addToData(true);
        Friend friend = new Friend();
        friend.setAccount(account);
        friend.setName("Bob");
        friend.setMobile("+33600000001");
        friend.setEmail("bob@example.com");
        friend.addToData(true);
        // Both additions are written in one save so the next start reads the account with Bob.
        data().saveToDb();
        return account;
    }

    /** Starts the app and lets the sync pass of its first resume end. */
    static ActAccountList startSettled()
    {
        ActAccountList list = AppRunner.start();
        // The sync pass is taken as over once GcmManager no longer needs a GCM update.
        AppRunner.waitUntil(() -> !list._app.getGcmManager().needGcmUpdate());
        return list;
    }

    /** Phone A shares Trip, phone B joins it, then A renames Bob and syncs (version 2 on the server). */
    private Account renamedOnPhoneA(String name) throws Exception
    {
        Account account = storeAccount("Trip");
        share(AppRunner.start(), "Trip");
        // Phone B joins the shared account, then the test moves back to phone A to rename Bob
        // there.
        AppRunner.switchPhone("phoneA", "phoneB");
        AppRunner.start();
        AppRunner.waitUntil(openLink(account)::isFinishing);
        AppRunner.switchPhone("phoneB", "phoneA");
        startSettled();
        renameBob(name);
        AppRunner.start();
        // The start on phone A syncs the rename, and the wait ends when the server reports version
        // 2.
        AppRunner.waitUntil(() -> ask("version", account).getVersion() == 2);
        return account;
    }

    /** Shares the account from the list's menu as the owner does, allowing changes. */
    static ActSendAccountLink share(ActAccountList list, String account)
    {
        ActShareAccount share = openShare(list, account, R.string.buttonShareAccount);
        ((CheckBox) share.findViewById(R.id.checkShare)).setChecked(true);
        share.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(share::isFinishing);
        return AppRunner.next(share);
    }

    /** Opens the share link as the system does, through the manifest's VIEW filter. */
    static ActSyncAccount openLink(Account account)
    {
        Context app = RuntimeEnvironment.getApplication();
        // The fixed https host must match the manifest's VIEW filter. The resolved activity's
        // class is then set on the intent so AppRunner.launch starts it directly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://abcba.vellavel.com/sync?a=" + account.getId()));
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return AppRunner.launch(view);
    }

    /** Renames the first friend as the friend screen does for the owner. */
    private static void renameBob(String name)
    {
        Friend bob = data().getAccounts().getList().get(0).getFriends().getList().get(0);
        bob.setName(name);
        // The friend row is written first. setDataUpdated then marks the data as changed so the
        // next sync sends the rename.
        bob.insertOrUpdateDb();
        bob.setDataUpdated();
        data().saveToDb();
    }

    /** Sends the broadcast and runs the one job its receiver queues. */
    private static void broadcast(Intent intent) throws Exception
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Each receiver tested this way must queue exactly one job, and that job runs before the
        // call returns.
        assertEquals(1, ShadowJobIntentService.runQueued());
    }

    /** SMS-DELIVER PDUs from the number, the text in UCS-2, 60 characters each. */
    private static Object[] pdus(String number, String text)
    {
        List<byte[]> pdus = new ArrayList<>();
        // The text is cut every 60 characters, so a 130-character text gives three PDUs of 60, 60
        // and 10 characters.
        for (int start = 0; start < text.length(); start += 60) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0);
            pdu.write(0x04);
            pdu.write(number.length());
            pdu.write(0x91);
            for (int i = 0; i < number.length(); i += 2)
                pdu.write((i + 1 < number.length() ? number.charAt(i + 1) - '0' : 0xF) << 4 | number.charAt(i) - '0');
            pdu.write(0);
            pdu.write(0x08);
            pdu.write(new byte[7], 0, 7);
            // UTF-16BE uses two bytes per character, so a 60-character chunk gives 120 bytes, and
            // its length fits the single length byte.
            byte[] body = text.substring(start, Math.min(text.length(), start + 60)).getBytes(StandardCharsets.UTF_16BE);
            pdu.write(body.length);
            pdu.write(body, 0, body.length);
            pdus.add(pdu.toByteArray());
        }
        return pdus.toArray();
    }

    static ActShareAccount openShare(ActAccountList list, String account, int button)
    {
        AppRunner.item(list.getWindow().getDecorView(), account).performLongClick();
        // Long-clicking the account opens its menu. The entry whose text is the given string
        // resource then opens ActShareAccount.
        AppRunner.tap(null, list.getString(button));
        return AppRunner.next(list);
    }

    Protos.Response ask(String kind, Account account)
    {
        // The account UUID travels as its two 64-bit halves. answer is called on the server
        // directly, with no network in between.
        return _server.answer(kind, Protos.Request.newBuilder()
                .setAccountMostSignificantBits(account.getId().getMostSignificantBits())
                .setAccountLeastSignificantBits(account.getId().getLeastSignificantBits()).build().toByteArray());
    }
}
