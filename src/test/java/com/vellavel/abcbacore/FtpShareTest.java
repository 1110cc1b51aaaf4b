/*
 * Runs an embedded Apache FtpServer on the loopback address for each test, and drives the app's
 * FTP receipt-sharing form and FtpManager against it under Robolectric. setUp creates the user ann
 * with write access and a home in a temporary folder, and tearDown stops the server.
 * testConnection fills the form, taps Test and waits for the result text to change, so each caller
 * reads the message that check produced. One test also starts a SyncServer and switches phones,
 * following the receipt bytes from phone A's upload into the FTP folder and down to phone B.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.helper.FtpConnection;
import com.vellavel.abcbacore.helper.FtpManager;
import com.vellavel.abcbacore.helper.SimpleCrypto;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class FtpShareTest
{
    /**
     * Each test gets a fresh folder, which holds both the server's home directory and the local
     * files of the FtpManager test.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private FtpServer _server;
    private int _port;
    private File _home;

    /** A real FTP server (Apache FtpServer) on 127.0.0.1 with the user "ann", password "secret". */
    @Before
    public void setUp() throws Exception
    {
        _home = _temp.newFolder("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; the port
        // actually bound is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ann");
        user.setPassword("secret");
        user.setHomeDirectory(_home.getPath());
        // Write permission is needed because the sync test uploads the receipt and an .htaccess
        // file into the home directory.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        _server = factory.createServer();
        _server.start();
        _port = factory.getListener("default").getPort();
    }

    @After
    public void tearDown()
    {
        _server.stop();
    }

    /** Fills the FTP form of the share screen and taps "Test"; returns the message shown. */
    private String testConnection(ActShareAccount share, int port, String password)
    {
        fill(share, port, password);
        TextView result = share.findViewById(R.id.textFtpResult);
        // The text before the tap is kept so that the wait ends only once the asynchronous check
        // has written a new message; the second call in the failure test relies on its message
        // differing from the first.
        String before = result.getText().toString();
        AppRunner.tap(share.findViewById(R.id.buttonTestFtp));
        AppRunner.waitUntil(() -> !result.getText().toString().equals(before));
        assertEquals(View.VISIBLE, result.getVisibility());
        return result.getText().toString();
    }

    /**
     * The directory is typed with a trailing slash, while the stored value checked later is
     * "receipts/trip" without it.
     */
    private static void fill(ActShareAccount share, int port, String password)
    {
        ((EditText)share.findViewById(R.id.editHost)).setText("127.0.0.1");
        ((EditText)share.findViewById(R.id.editPort)).setText(String.valueOf(port));
        ((EditText)share.findViewById(R.id.editUsername)).setText("ann");
        ((EditText)share.findViewById(R.id.editPassword)).setText(password);
        ((EditText)share.findViewById(R.id.editDirectory)).setText("receipts/trip/");
    }

    private ActShareAccount openFtpForm()
    {
        ActAccountList list = AppRunner.start();
        ActShareAccount.startActivity(list, AppRunner.newAccount(list, "Trip"));
        ActShareAccount share = AppRunner.next(list);
        // Ticking receipt sharing and then choosing FTP has to reveal the FTP layout, which is
        // asserted before the form is filled.
        share.findViewById(R.id.checkShareReceipts).performClick();
        share.findViewById(R.id.radioFtp).performClick();
        assertEquals(View.VISIBLE, share.findViewById(R.id.layoutFtp).getVisibility());
        return share;
    }

    @Test
    public void testButtonStoresSettingsWithEncryptedPassword() throws Exception
    {
        ActShareAccount share = openFtpForm();
        assertEquals(share.getString(R.string.textShareReceiptsResultOk), testConnection(share, _port, "secret"));
        // The settings live in the preferences file named FtpConnection, opened in private mode 0,
        // and that same name is the key that decrypts the password.
        SharedPreferences prefs = share.getSharedPreferences("FtpConnection", 0);
        assertEquals("127.0.0.1", prefs.getString("host", null));
        assertEquals(_port, prefs.getInt("port", 0));
        assertEquals("receipts/trip", prefs.getString("dir", null));
        // The stored password must differ from the clear text yet decrypt back to it, so neither a
        // plain copy nor an unreadable value passes.
        assertNotEquals("secret", prefs.getString("pwd", null));
        assertEquals("secret", SimpleCrypto.decrypt("FtpConnection", prefs.getString("pwd", null)));
    }

    @Test
    public void wrongPasswordOrUnreachableHostFailsAndStoresNothing() throws Exception
    {
        ActShareAccount share = openFtpForm();
        // The host and port are right here and only the password is wrong, which gives the login
        // error.
        assertEquals(share.getString(R.string.toastLoginError), testConnection(share, _port, "wrong"));
        int closed;
        // Binding a server socket to port 0 and closing it at once yields a port with nothing
        // listening, so the second check gets the network error rather than the login one.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(share.getString(R.string.toastNetworkError), testConnection(share, closed, "secret"));
        // Neither failed check may leave settings behind, so the host key is still absent.
        assertFalse(share.getSharedPreferences("FtpConnection", 0).contains("host"));
    }

    /** Phone A shares Trip with its receipts in an FTP folder; its sync uploads, phone B's sync downloads. */
    @Test
    public void confirmedFtpChoiceUploadsReceiptsThatTheOtherPhoneDownloads() throws Exception
    {
        SyncServer sync = new SyncServer();
        sync.start(0);
        // The sync server's address reaches the app through the abcba.server property; the finally
        // block clears it and stops the server so that later tests see neither.
        System.setProperty("abcba.server", sync.getAddress());
        try {
            Account account = SyncJobsTest.storeAccount("Trip");
            Receipt receipt = storeReceipt(account, "Taxi");
            ActShareAccount share = SyncJobsTest.openShare(AppRunner.start(), "Trip", R.string.buttonShareAccount);
            ((CheckBox)share.findViewById(R.id.checkShare)).setChecked(true);
            share.findViewById(R.id.checkShareReceipts).performClick();
            share.findViewById(R.id.radioFtp).performClick();
            fill(share, _port, "secret");
            // Confirming with sharing ticked and FTP chosen saves the connection on the account,
            // and the screen finishing shows the save is done.
            share.findViewById(R.id.imageConfirm).performClick();
            AppRunner.waitUntil(share::isFinishing);
            assertEquals("receipts/trip", account.getFtpConnection().getDir());
            // Starting the app again on phone A lets its sync upload the waiting receipt; the wait
            // ends when the operation's picture status turns up to date.
            AppRunner.start();
            AppRunner.waitUntil(() -> receipt.getOperation().getPictureStatus() == Operation.PictureStatus.PST_UPTODATE);
            // The uploaded file is named after the receipt id with a .jpg extension inside the
            // chosen folder, and it holds the three bytes written by storeReceipt.
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(_home, "receipts/trip/" + receipt.getId() + ".jpg").toPath()));
            assertTrue(new File(_home, "receipts/trip/.htaccess").exists());
            // Confirming the share settings again must leave the picture status up to date.
            SyncJobsTest.openShare(AppRunner.start(), "Trip", R.string.buttonShareSettings).findViewById(R.id.imageConfirm).performClick();
            assertEquals(Operation.PictureStatus.PST_UPTODATE, receipt.getOperation().getPictureStatus());

            // Phone A's local file is deleted before the switch; phone B then joins through the
            // account link, and its receipt with the same id must end up holding the same three
            // bytes.
            receipt.getFile().delete();
            AppRunner.switchPhone("phoneA", "phoneB");
            AppRunner.start();
            AppRunner.waitUntil(SyncJobsTest.openLink(account)::isFinishing);
            Receipt copy = AppRunner.start()._data.getReceipts().get(receipt.getId());
            AppRunner.waitUntil(copy::exists);
            assertArrayEquals(new byte[] {1, 2, 3}, copy.readFile());
        }
        finally {
            System.clearProperty("abcba.server");
            sync.stop();
        }
    }

    /** An operation of the account, made before, with a receipt of three bytes waiting for upload. */
    static Receipt storeReceipt(Account account, String title)
    {
        Operation operation = new Operation();
        operation.setAccount(account);
        operation.setTitle(title);
        operation.addToData(true);
        Receipt receipt = new Receipt();
        receipt.setOperation(operation);
        receipt.addToData(true);
        // The bytes are written after the receipt is attached to its operation, and saveToDb then
        // stores the account's data, operation and receipt together.
        receipt.writeFile(new byte[] {1, 2, 3});
        account.getData().saveToDb();
        return receipt;
    }

    /** The failures the sync's picture steps tell apart: missing remote file (the local copy stays), missing local file, login. */
    @Test
    public void missingFilesAndWrongPasswordFail() throws Exception
    {
        // The connection is built by hand with the clear password, bypassing the form, so each
        // FtpManager call can be checked on its own.
        FtpConnection connection = new FtpConnection();
        connection.setHost("127.0.0.1");
        connection.setPort(_port);
        connection.setUser("ann");
        connection.setClearPassword("secret");
        connection.setDir("receipts/trip");
        File missing = new File(_temp.getRoot(), "7.ajpg");
        // Nothing named 7.ajpg exists in the server folder, so the download fails with the general
        // R_FAILED.
        assertEquals(FtpManager.Result.R_FAILED, new FtpManager(connection, null).downloadFileSynchronous(missing));
        // The local file 8.ajpg is never created, so the upload reports R_FILENOTFOUND.
        assertEquals(FtpManager.Result.R_FILENOTFOUND, new FtpManager(connection, null).uploadFileSynchronous(new File(_temp.getRoot(), "8.ajpg")));
        connection.setClearPassword("wrong");
        File receipt = _temp.newFile("42.ajpg");
        Files.write(receipt.toPath(), new byte[] {1, 2, 3});
        // The local file now exists with three bytes, which leaves the wrong password as the only
        // fault, reported as R_LOGIN.
        assertEquals(FtpManager.Result.R_LOGIN, new FtpManager(connection, null).uploadFileSynchronous(receipt));
        connection.setClearPassword("secret");
        // With the right password 42.ajpg is still absent from the server, so the download fails,
        // and the next assertion shows the failure left the local bytes as they were.
        assertEquals(FtpManager.Result.R_FAILED, new FtpManager(connection, null).downloadFileSynchronous(receipt));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(receipt.toPath()));
    }
}
