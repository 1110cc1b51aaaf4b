/*
 * Tests receipt sharing through Drive against a local DriveServer whose URL is put in the
 * "abcba.drive" property before each test and cleared afterwards. The first test goes through the
 * screens of two simulated phones with a SyncServer: phone A shares an account, uploads its
 * receipt into a public folder, phone B downloads it, and deleting the account on A trashes the
 * folder. The second test calls DriveRestManager directly as two users to check updates by name,
 * public and private reads, and refused trashing. pickAccount answers the account chooser, and
 * folder and load read the server's stored state.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.google.api.client.json.GenericJson;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.helper.DriveRestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import driveserver.DriveServer;
import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class DriveShareTest
{
    /**
     * A fresh temporary folder for each test holds the Drive server's files, so no Drive state
     * carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private DriveServer _drive;

    @Before
    public void setUp() throws Exception
    {
        _drive = new DriveServer(0, _temp.newFolder("drive"));
        // Cleared in tearDown, so a later test does not see the URL of a stopped server.
        System.setProperty("abcba.drive", _drive.getUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown()
    {
        _drive.stop();
        System.clearProperty("abcba.drive");
    }

    /** Answers the account picker that the activity opened with the chosen account. */
    public static void pickAccount(Activity activity, String name)
    {
        // The chooser may be started after some background work, so this waits for it; peek leaves
        // the started intent in place and the next call takes it.
        AppRunner.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The action of the Google Play services account chooser.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // Replies as the chooser would, with RESULT_OK and the account name under
        // AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /**
     * Phone A shares Trip with its receipts in its public Drive folder; its sync uploads, phone B's
     * sync downloads; A deletes the shared account and its sync trashes the folder.
     */
    @Test
    public void confirmedDriveChoiceUploadsReceiptsThatTheOtherPhoneDownloadsUntilDeleted() throws Exception
    {
        // A sync server for this test only; the finally block clears its address and stops it even
        // when an assertion fails.
        SyncServer sync = new SyncServer();
        sync.start(0);
        System.setProperty("abcba.server", sync.getAddress());
        try {
            Account account = SyncJobsTest.storeAccount("Trip");
            Receipt receipt = FtpShareTest.storeReceipt(account, "Taxi");
            ActShareAccount share = SyncJobsTest.openShare(AppRunner.start(), "Trip", R.string.buttonShareAccount);
            ((CheckBox)share.findViewById(R.id.checkShare)).setChecked(true);
            share.findViewById(R.id.checkShareReceipts).performClick();
            pickAccount(share, "ann@example.com");
            // Waits until the dialog shown during the account choice has closed before confirming.
            AppRunner.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            share.findViewById(R.id.imageConfirm).performClick();
            AppRunner.waitUntil(share::isFinishing);
            // The shared folder sits at Abcba/shared/<account id> under Ann's top folder, and its
            // Drive id must be the one stored on the account.
            GenericJson folder = folder("ann@example.com", "Abcba/shared/" + account.getId());
            assertEquals(folder.get("id"), account.getDriveFolderId());
            // The parent folder is public, which is what later lets Bob read it.
            assertEquals(true, folder("ann@example.com", "Abcba/shared").get("public"));
            AppRunner.start();
            // The status reaching PST_UPTODATE marks the end of the upload; then exactly one file
            // named after the receipt id must be in the folder.
            AppRunner.waitUntil(() -> receipt.getOperation().getPictureStatus() == Operation.PictureStatus.PST_UPTODATE);
            assertEquals(1, _drive.children((String)folder.get("id"), receipt.getId().toString()).size());

            // With the local file gone, copy.exists on phone B can only become true through a
            // download.
            receipt.getFile().delete();
            AppRunner.switchPhone("phoneA", "phoneB");
            AppRunner.start();
            // Phone B opens the account's share link and waits for that screen to finish before
            // choosing Bob's Drive account.
            AppRunner.waitUntil(SyncJobsTest.openLink(account)::isFinishing);
            pickAccount(AppRunner.start(), "bob@example.com");
            Receipt copy = AppRunner.start()._data.getReceipts().get(receipt.getId());
            AppRunner.waitUntil(copy::exists);
            // The downloaded content must match the stored receipt byte for byte.
            assertArrayEquals(new byte[] {1, 2, 3}, copy.readFile());

            AppRunner.switchPhone("phoneB", "phoneA");
            DriveRestManager.selectDriveAccount(RuntimeEnvironment.getApplication(), "ann@example.com"); // A's choice, which switchPhone drops
            ActAccountList owner = AppRunner.start();
            // Waits for the account list to show Trip before long-pressing its row.
            AppRunner.waitUntil(() -> AppRunner.find(owner.getWindow().getDecorView(), "Trip") != null);
            AppRunner.item(owner.getWindow().getDecorView(), "Trip").performLongClick();
            AppRunner.tap(null, owner.getString(R.string.buttonDeleteAccount));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Polls the server until the shared folder is marked trashed.
            AppRunner.waitUntil(() -> Boolean.TRUE.equals(load((String)folder.get("id")).get("trashed")));
        }
        finally {
            System.clearProperty("abcba.server");
            sync.stop();
        }
    }

    /** A second upload updates the same file; another user reads only public folders, where a failed download keeps his copy, and trashes nothing. */
    @Test
    public void receiptReachesOtherUserOnlyThroughPublicFolder() throws Exception
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DriveRestManager.selectDriveAccount(context, "ann@example.com");
        DriveRestManager ann = new DriveRestManager(context);
        // The third argument is true only for the Abcba/shared path; oLastFolderId is the id of
        // the last folder in that path.
        String shared = ann.getOrCreateFoldersSynchronously(null, "Abcba/shared", true).oLastFolderId;
        // The account folder under the public folder is itself created with false.
        String folder = ann.getOrCreateFolderSynchronously(shared, "account-1", false).oFolderId;
        // A folder at Ann's top level, outside the public path.
        String hidden = ann.getOrCreateFolderSynchronously(null, "private", false).oFolderId;
        File receipt = _temp.newFile("receipt");
        Files.write(receipt.toPath(), new byte[] {1, 2});
        // The first upload of r1 creates the file; its id is kept for the next check.
        String id = ann.updateOrCreateFileSynchronously(receipt, folder, "r1").oFileId;
        Files.write(receipt.toPath(), new byte[] {3, 4, 5});
        // A second upload under the same name in the same folder returns the same id, so the file
        // is updated rather than duplicated.
        assertEquals(id, ann.updateOrCreateFileSynchronously(receipt, folder, "r1").oFileId);
        DriveRestManager.UpdateOrCreateFile hiddenFile = ann.updateOrCreateFileSynchronously(receipt, hidden, "r2");
        assertTrue(hiddenFile.oResult);

        // A new manager is built after the switch so its calls run as Bob.
        DriveRestManager.selectDriveAccount(context, "bob@example.com");
        DriveRestManager bob = new DriveRestManager(context);
        File copy = new File(_temp.getRoot(), "copy");
        // Bob finds r1 by name through the public parent and receives the second content, {3, 4,
        // 5}.
        assertTrue(bob.getAndDownloadFileSynchronously(folder, "r1", copy).oResult);
        assertArrayEquals(new byte[] {3, 4, 5}, Files.readAllBytes(copy.toPath()));
        // Downloading Ann's private file by id fails for Bob.
        assertFalse(bob.downloadFileSynchronously(hiddenFile.oFileId, copy).oResult);
        // The failed download leaves Bob's earlier copy unchanged.
        assertArrayEquals(new byte[] {3, 4, 5}, Files.readAllBytes(copy.toPath()));
        assertFalse(bob.getAndDownloadFileSynchronously(hidden, "r2", new File(_temp.getRoot(), "none")).oResult);
        // Bob cannot trash a folder he does not own, even a public one.
        assertFalse(bob.trashFileSynchronously(folder).oResult);
    }

    /**
     * Turns the server's IOException into an AssertionError, which fails the test, so the
     * waitUntil condition can call it without checked exception handling.
     */
    private GenericJson load(String id)
    {
        try {
            return _drive.load(id);
        }
        catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The folder at the path under the user's top folder, as the replacement stores it. */
    private GenericJson folder(String user, String path)
    {
        try {
            String id = _drive.rootId(user);
            GenericJson found = null;
            // Walks one name per segment from the user's top folder; "Abcba/shared/<id>" takes
            // three lookups, and any missing segment gives null.
            for (String name : path.split("/")) {
                List<GenericJson> children = _drive.children(id, name);
                if (children.isEmpty())
                    return null;
                // When several children share a name, the first one is used.
                found = children.get(0);
                id = (String)found.get("id");
            }
            return found;
        }
        catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
