/*
 * Tests exporting one account with its pictures and exporting all accounts from the drawer, each
 * checked by importing the shared file into a new AbcbaData through readBack. Also checks that
 * import, from the drawer or from an opened .abcba file, leads to ActLocked, and that the migrate
 * item shows only once the unlock app is installed, then sends an export to it.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.helper.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest
{
    @Test
    public void exportOneAccountWithPicturesReadsBack() throws Exception
    {
        ActAccountList list = AppRunner.start();
        Account account = ReportJobsTest.trip(list);
        // A receipt with a PDF file is attached to the account's first operation, and the data is
        // recalculated before the account screen opens.
        Receipt receipt = new Receipt();
        ReportJobsTest.pdf(receipt.getFile(), "Bill");
        receipt.setOperation(account.getOperations().getList().get(0));
        receipt.addToData(false);
        list._data.calculate();
        ActAccount act = ReportJobsTest.openAccount(list, account);
        // Chooses in turn: export and share the account, share as a database, and include
        // pictures.
        Intent share = ReportJobsTest.share(act, R.string.buttonExportAndShareAccount, R.string.buttonShareAccountDb, R.string.buttonExportDbPictures);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/octet-stream", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The exported file name ends with the account name and the .abcba extension.
        assertTrue(file.getPath().endsWith("_Trip.abcba"));
        // With the local picture deleted, exists at the end can only be true if the picture came
        // back from the exported file.
        receipt.getFile().delete();
        AbcbaData data = readBack(file);
        assertEquals("Trip", data.getAccounts().getList().get(0).getName());
        assertTrue(data.getOperations().getList().get(0).getReceipt().exists());
    }

    @Test
    public void exportAllAccountsFromDrawerReadsBack() throws Exception
    {
        ActAccountList list = AppRunner.start();
        ReportJobsTest.trip(list);
        AccountListTest.tapDrawer(list, R.string.navitemExport);
        // The export finishes in the background, so this waits for the share intent to be started.
        AppRunner.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AbcbaData data = readBack(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Only the one account created by trip is in the export, and its first operation is
        // Dinner.
        assertEquals(1, data.getAccounts().getList().size());
        assertEquals("Dinner", data.getOperations().getList().get(0).getTitle());
    }

    @Test
    public void importIsBehindTheLicence() throws Exception
    {
        ActAccountList list = AppRunner.start();
        AccountListTest.tapDrawer(list, R.string.navitemImport);
        // The drawer's import item opens ActLocked instead of an import screen.
        assertEquals(ActLocked.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        File exported = FileManager.getFile(FileManager.Directory.DIR_TMP, "old.abcba");
        exported.createNewFile();
        // An .abcba file opened from outside the app, as a file manager would send it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(FileManager.getUriForFile(list, exported), "application/octet-stream");
        // Resolves the activity that handles this view intent and targets it explicitly.
        ComponentName target = new ComponentName(list, list.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActImportAccounts importer = AppRunner.launch(view.setComponent(target));
        // The importer closes at once and also sends the user to ActLocked.
        assertTrue(importer.isFinishing());
        assertEquals(ActLocked.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moveToUnlockAppOnlyWhenItIsInstalled() throws Exception
    {
        ActAccountList list = AppRunner.start();
        // Without the unlock app, the drawer has no migrate item.
        assertNull(AppRunner.find(list.findViewById(R.id.drawerList), list.getString(R.string.navitemMigrate)));
        ComponentName unlock = new ComponentName("com.vellavel.abcbaunlock", "com.vellavel.abcbaunlock.Main");
        // Registers the unlock app's main activity with a launcher filter, so the package manager
        // reports it as installed.
        shadowOf(list.getPackageManager()).addActivityIfNotPresent(unlock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(list.getPackageManager()).addIntentFilterForActivity(unlock, launcher);
        // A fresh start after the registration, so the drawer is filled with the unlock app
        // present.
        ActAccountList again = AppRunner.start();
        ReportJobsTest.trip(again);
        AccountListTest.tapDrawer(again, R.string.navitemMigrate);
        AppRunner.waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent move = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, move.getAction());
        assertEquals("com.vellavel.abcbaunlock", move.getPackage());
        // The file is sent both as the intent data and as EXTRA_STREAM.
        assertEquals(move.getData(), move.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, readBack(move.getData()).getAccounts().getList().size());
        // Migration leaves this app locked.
        assertTrue(((AppAbcba)again.getApplication()).isLocked());
    }

    //----------------------------------------------------------------------------------------------

    /** Reads an exported file the way the import preview does. */
    static AbcbaData readBack(Uri file)
    {
        // A new, empty AbcbaData, so what it holds after the import comes only from the file.
        AbcbaData data = new AbcbaData(RuntimeEnvironment.getApplication());
        // The test fails unless copyAndImportFromDb returns a positive result.
        assertTrue(data.copyAndImportFromDb(file, true, RuntimeEnvironment.getApplication().getContentResolver()) > 0);
        return data;
    }
}
