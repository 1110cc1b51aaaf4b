/*
 * Drives the operation editor through its receipt buttons under Robolectric. It checks what
 * becomes of the receipt on the operation, on disk and in the operation table. Each test opens the
 * editor through editDinner or the same steps, which keep the operation screen in the static
 * _operationScreen so AppRunner.back can return to it after confirming. Camera and gallery results
 * are simulated by writing a JPEG with jpeg() and feeding an activity result to the editor's
 * shadow. PDFs come from ReportJobsTest.pdf.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.helper.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode gives real bitmap encoding and decoding, which the JPEG writing and the
 * orientation check rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptJobsTest
{
    @Test
    public void cameraPictureOpensTheCropScreen() throws Exception
    {
        ActEditOperation edit = editDinner();
        Operation dinner = edit._operation;
        AppRunner.tap(edit.findViewById(R.id.buttonCamera));
        // Without the permission, the first tap only asks for the camera permission.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(edit).getLastRequestedPermission().requestedPermissions);
        // Clears any activity started by that first tap, so the next read is the camera intent
        // started after the grant.
        shadowOf(edit).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Grants the permission in the shadow application, then reports the grant to the editor's
        // permission callback, which starts the capture.
        edit.onRequestPermissionsResult(882, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture leaves the operation without a receipt and opens no crop screen.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(dinner.getReceipt());
        assertNull(shadowOf(edit).getNextStartedActivity());
        // With the permission now held, the tap starts the capture right away.
        AppRunner.tap(edit.findViewById(R.id.buttonCamera));
        camera = shadowOf(edit).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a content URI of the app's provider. Its path ends with the file
        // name of the receipt that the tap put on the operation.
        assertEquals("content", output.getScheme());
        assertEquals("com.vellavel.abcba.provider", output.getAuthority());
        File file = dinner.getReceipt().getFile();
        assertTrue(output.getPath().endsWith(file.getName()));
        // Writes a 400 by 300 JPEG into the receipt file before the OK result arrives, as a
        // capture would.
        jpeg(file, 400, 300);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        // A successful capture opens ActPicture, which stays open for cropping.
        ActPicture picture = AppRunner.next(edit);
        assertFalse(picture.isFinishing());
    }

    @Test
    public void cropRotateAndContrastMakeTheReceipt() throws Exception
    {
        ActEditOperation edit = editDinner();
        Operation dinner = edit._operation;
        // The receipt is built and saved on the operation before ActPicture is launched with the
        // operation id, so the screen finds a 400 by 300 landscape photo.
        Receipt photo = new Receipt();
        jpeg(photo.getFile(), 400, 300);
        photo.setOperation(dinner);
        photo.addToData(false);
        ActPicture picture = AppRunner.launch(new Intent(edit, ActPicture.class).putExtra("op", dinner.getId().toString()));
        View root = picture.getWindow().getDecorView();
        // Drawing the window into an off-screen bitmap renders its views. This is done again once
        // the latest dialog has closed.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        root.draw(new Canvas(screen));
        // Rotates right and gives the first confirm. The second confirm, once the function icon
        // shows and no dialog is up, ends the screen.
        picture.findViewById(R.id.imageRotateRight).performClick();
        picture.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(() -> picture.findViewById(R.id.imageFunction).getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing());
        picture.findViewById(R.id.imageConfirm).performClick();
        AppRunner.waitUntil(picture::isFinishing);
        Receipt out = dinner.getReceipt();
        // The result is a new receipt, not the photo object.
        assertNotSame(photo, out);
        Bitmap result = BitmapFactory.decodeFile(out.getFile().getAbsolutePath());
        // A quarter turn of 400 by 300 gives an image taller than it is wide.
        assertTrue(result.getHeight() > result.getWidth());
    }

    @Test
    public void galleryPictureAndPdfBecomeReceiptsAndDelete() throws Exception
    {
        ActEditOperation edit = editDinner();
        Operation dinner = edit._operation;
        AppRunner.tap(edit.findViewById(R.id.buttonGallery));
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        jpeg(image, 40, 30);
        // The gallery result carries a file URI, and the receipt is a JPG copy of the same length
        // placed in the receipts directory.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Receipt receipt = dinner.getReceipt();
        assertEquals(Receipt.Type.JPG, receipt.getType());
        assertEquals(image.length(), receipt.getFile().length());
        assertEquals(Receipt.getDir(), receipt.getFile().getParentFile());
        // Deleting this receipt, which is new to the operation, removes its file at once.
        AppRunner.tap(edit.findViewById(R.id.buttonDeletePicture));
        assertNull(dinner.getReceipt());
        assertFalse(receipt.getFile().exists());
        AppRunner.tap(edit.findViewById(R.id.buttonPickPdf));
        pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bill.pdf");
        ReportJobsTest.pdf(pdf, "Bill");
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // A picked PDF is stored under a name ending in .apdf.
        assertTrue(dinner.getReceipt().getFile().getName().endsWith(".apdf"));
        edit.findViewById(R.id.imageConfirm).performClick();
        assertTrue(edit.isFinishing());
        AppRunner.back(edit, _operationScreen);
        // After confirming, the operation's picture column holds the receipt id.
        assertEquals(dinner.getReceipt().getId().toString(), AppRunner.query("SELECT picture FROM operation WHERE uid = ?", dinner.getId().toString()));
        _operationScreen.findViewById(R.id.imageEdit).performClick();
        ActEditOperation again = AppRunner.next(_operationScreen);
        AppRunner.tap(again.findViewById(R.id.buttonDeletePicture));
        again.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(again, _operationScreen);
        // Deleting the receipt and confirming again clears the column.
        assertNull(AppRunner.query("SELECT picture FROM operation WHERE uid = ?", dinner.getId().toString()));
    }

    @Test
    public void deletingTheReceiptTheOperationHadOnlyDetachesItUntilConfirm() throws Exception
    {
        ActAccountList list = AppRunner.start();
        Account account = ReportJobsTest.trip(list);
        // The receipt is saved on the operation before any screen opens, so it counts as the one
        // the operation already had.
        Receipt old = new Receipt();
        jpeg(old.getFile(), 40, 30);
        old.setOperation(account.getOperations().getList().get(0));
        old.addToData(false);
        ActAccount act = ReportJobsTest.openAccount(list, account);
        _operationScreen = AppRunner.launch(new Intent(act, ActOperation.class).putExtra("id", old.getOperation().getId().toString()));
        _operationScreen.findViewById(R.id.imageEdit).performClick();
        ActEditOperation edit = AppRunner.next(_operationScreen);
        // Deleting it detaches it from the operation but keeps its file until the editor is
        // confirmed.
        AppRunner.tap(edit.findViewById(R.id.buttonDeletePicture));
        assertNull(old.getOperation().getReceipt());
        assertTrue(old.getFile().exists());
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, _operationScreen);
        assertFalse(old.getFile().exists());
    }

    @Test
    public void receiptTypeRules() throws Exception
    {
        AppRunner.start();
        Receipt receipt = new Receipt();
        // setMimeType accepts the JPEG and PDF types and returns false for others and for null.
        // The type stays at the last accepted value, PDF.
        assertTrue(receipt.setMimeType("image/jpeg"));
        assertEquals(Receipt.Type.JPG, receipt.getType());
        assertTrue(receipt.setMimeType("application/pdf"));
        assertFalse(receipt.setMimeType("text/plain"));
        assertFalse(receipt.setMimeType(null));
        assertEquals(Receipt.Type.PDF, receipt.getType());
        // An empty file is created at the receipt's path. A receipt built from the same id detects
        // PDF from that file, yet its exists() is expected to be false.
        assertTrue(receipt.getFile().createNewFile());
        Receipt stored = new Receipt(receipt.getId());
        stored.detectType();
        assertEquals(Receipt.Type.PDF, stored.getType());
        assertFalse(stored.exists());
        // With no file at all, detection falls back to JPG.
        Receipt missing = new Receipt(java.util.UUID.randomUUID());
        missing.detectType();
        assertEquals(Receipt.Type.JPG, missing.getType());
        // The spaces and the characters /, : and ? are dropped from the given name, leaving x.pdf.
        assertEquals("x.pdf", FileManager.getSecureFile(FileManager.Directory.DIR_TMP, " x/:? ", "pdf", false, false).getName());
    }

    //----------------------------------------------------------------------------------------------

    static Activity _operationScreen;

    /** Opens the account, its operation, and the operation's editor. */
    static ActEditOperation editDinner()
    {
        // The operation screen is kept in _operationScreen so tests can come back to it with
        // AppRunner.back after confirming the editor.
        ActAccountList list = AppRunner.start();
        Account account = ReportJobsTest.trip(list);
        ActAccount act = ReportJobsTest.openAccount(list, account);
        _operationScreen = AppRunner.launch(new Intent(act, ActOperation.class).putExtra("id", account.getOperations().getList().get(0).getId().toString()));
        _operationScreen.findViewById(R.id.imageEdit).performClick();
        return AppRunner.next(_operationScreen);
    }

    static void jpeg(File file, int width, int height) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A plain gray fill at JPEG quality 90; the tests use only the file's size, format and
        // orientation.
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
