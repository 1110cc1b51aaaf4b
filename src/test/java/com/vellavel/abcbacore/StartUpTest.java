/*
 * Checks start-up and the licence lock. The first test writes a database and leftover files before
 * starting, then checks what the start loads, creates and deletes. The second adds operations
 * until the fab opens the locked page instead of a new operation, then checks the buy and
 * check-unlock buttons. The third sends an unlock broadcast with a bad key.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Recurrence;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.receiver.RcvUnlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/** Start-up and the licence. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    @Test
    public void coldStartLoadsDataCreatesDueOperationsAndCleansFiles() throws Exception
    {
        AppRunner.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        // Data a previous run saved: an account with a daily operation last made three days ago.
        AbcbaData saved = new AbcbaData(context);
        Account trip = new Account();
        trip.setData(saved);
        trip.setName("Trip");
        trip.addToData(true);
        trip.createDefaultCategories(context);
        // 3 * 86400000 ms is three days. The daily recurrence was last processed then, so the
        // start has three days of operations to catch up.
        Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * 86400000L);
        Operation rent = new Operation();
        rent.setAccount(trip);
        rent.setTitle("Rent");
        rent.setDate(threeDaysAgo);
        Recurrence daily = new Recurrence();
        daily.setAccount(trip);
        daily.setType(Recurrence.Type.DAILY);
        daily.setLastProcessedDate(threeDaysAgo);
        daily.setReadyToCalculate(false);
        daily.addToData(true);
        rent.setRecurrence(daily);
        rent.addToData(true);
        saved.saveToDb();
        File tmp = FileManager.getFile(FileManager.Directory.DIR_TMP, "left.tmp");
        assertTrue(tmp.createNewFile());
        File receipt = new File(FileManager.getDir(FileManager.Directory.DIR_RECEIPTS), UUID.randomUUID() + ".ajpg");
        assertTrue(receipt.createNewFile());
        // The receipt is dated 600000 ms, ten minutes, back and no operation refers to its random
        // name. The start is expected to delete it along with the leftover temp file.
        receipt.setLastModified(System.currentTimeMillis() - 600000);

        ActAccountList list = AppRunner.start();
        // Idling the main looper runs the work posted during start-up before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppRunner.find(list.getWindow().getDecorView(), "Trip"));
        Account loaded = list._data.getAccounts().getList().get(0);
        // Seven categories come from createDefaultCategories. Four operations means Rent plus the
        // three the daily recurrence is expected to make for the missed days.
        assertEquals(7, loaded.getCategoryCount());
        assertEquals(4, loaded.getOperationCount());
        assertFalse(tmp.exists());
        assertFalse(receipt.exists());
        // A second start reads what the first saved, the due operations with it.
        assertEquals(4, AccountListTest.reload().getAccounts().getList().get(0).getOperationCount());
    }

    /** With no unlock app the app stays locked: the 41st operation opens the locked page. */
    @Test
    public void lockedPageGuardsOperationsPastForty()
    {
        ActAccount account = AccountMenuTest.open("Trip");
        assertTrue(account._app.isLocked());
        Account trip = account._app.getCurrentAccount();
        // With 39 more operations the fab still opens ActNewOperation. One more and the next tap
        // opens ActLocked instead.
        AccountListTest.addOperations(trip, 39);
        account.findViewById(R.id.fab).performClick();
        assertEquals(ActNewOperation.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        AccountListTest.addOperations(trip, 1);
        account.findViewById(R.id.fab).performClick();
        ActLocked locked = AppRunner.next(account);
        AppRunner.tap(locked.findViewById(R.id.buttonBuy));
        Intent store = shadowOf(locked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.vellavel.abcbaunlock"), store.getData());
        // Check-unlock closes the locked page, but with no unlock app the lock stays on.
        AppRunner.tap(locked.findViewById(R.id.buttonCheckUnlock));
        assertTrue(locked.isFinishing());
        assertTrue(account._app.isLocked());
    }

    /** An unlock broadcast with a wrong key leaves the app locked and thanks no one. */
    @Test
    public void wrongUnlockKeyKeepsLock()
    {
        ActAccountList list = AppRunner.start();
        // The "key" extra holds a value that must not unlock.
        Intent unlock = new Intent().putExtra("key", "wrong");
        new RcvUnlock().onReceive(list, unlock);
        assertTrue(list._app.isLocked());
        assertTrue(list._app.isLockedInSettings());
        // No activity started means no thank-you screen was shown.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
