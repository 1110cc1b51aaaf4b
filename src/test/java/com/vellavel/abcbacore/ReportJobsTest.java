/*
 * Checks the sharing and export menus of the account, category, friend and operation screens by
 * reading back what they send. trip builds the fixture, an account where Ann paid a 30 dinner
 * split equally with Bob, and saves it to the database; openAccount opens it from the account
 * list. share taps menu entries and returns the next started intent, while shareGenerated waits
 * for the PDF or XLS dialog and returns its send intent. open reads the shared content, which the
 * tests parse with PdfReader or HSSFWorkbook. trip, openAccount and pdf are also used by
 * ReceiptJobsTest.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest
{
    @Test
    public void accountAndOperationPdfWithReceiptMerged() throws Exception
    {
        ActAccountList list = AppRunner.start();
        Account account = trip(list);
        // A PDF receipt holding the text "Taxi receipt" is attached to Dinner before the account
        // screen opens.
        Receipt receipt = new Receipt();
        receipt.setType(Receipt.Type.PDF);
        pdf(receipt.getFile(), "Taxi receipt");
        receipt.setOperation(account.getOperations().getList().get(0));
        receipt.addToData(false);
        ActAccount act = openAccount(list, account);
        act.findViewById(R.id.imageMenu).performClick();
        AppRunner.menu(R.string.buttonExportAndShareAccount);
        AppRunner.menu(R.string.buttonShareAccountPdf);
        // Confirms the dialog that the PDF menu entry opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.imageConfirm).performClick();
        Intent share = shareGenerated(act);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        // Both friends have an email address, so both are recipients.
        assertEquals(2, share.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        PdfReader reader = new PdfReader(open(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // Bob's equal half of the 30 Ann paid gives the 15 he owes.
        assertTrue(text, text.contains("Dinner") && text.contains("Total expenses: 30€") && text.contains("Bob owes 15€"));
        assertTrue(text, text.contains(receipt.getOperation().getDateString() + ": 30€"));
        // The receipt's page is merged into the report as a form, and its text shows as the
        // literal (Taxi receipt) in that form's content.
        assertTrue(forms(reader).contains("(Taxi receipt)"));
        Activity operation = AppRunner.launch(new Intent(act, ActOperation.class).putExtra("id", receipt.getOperation().getId().toString()));
        operation.findViewById(R.id.imageMenu).performClick();
        AppRunner.menu(R.string.buttonShareOperationPdf);
        // The operation's own PDF merges the same receipt.
        assertTrue(forms(new PdfReader(open(shareGenerated(operation).getParcelableExtra(Intent.EXTRA_STREAM)))).contains("(Taxi receipt)"));
    }

    @Test
    public void accountXlsHoldsOperationsAndTotals() throws Exception
    {
        ActAccountList list = AppRunner.start();
        ActAccount act = openAccount(list, trip(list));
        act.findViewById(R.id.imageMenu).performClick();
        AppRunner.menu(R.string.buttonExportAndShareAccount);
        AppRunner.menu(R.string.buttonShareAccountXls);
        Intent share = shareGenerated(act);
        assertEquals("application/vnd.ms-excel", share.getType());
        // Each recipient is formatted as a name followed by the address in angle brackets.
        assertTrue(Arrays.asList(share.getStringArrayExtra(Intent.EXTRA_EMAIL)).contains("Ann <ann@example.com>"));
        HSSFWorkbook book = new HSSFWorkbook(open(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        String cells = cells(book);
        // In the Dinner row, the amount 30 is followed by each friend's 15; the balance row holds
        // -15 and 15.
        assertTrue(cells, cells.contains("|Dinner|Expense|Gifts|30.0||30.0|15.0|15.0|") && cells.contains("|Balance|-15.0|15.0|"));
    }

    @Test
    public void accountTextAndSmsGoToFriends() throws Exception
    {
        ActAccountList list = AppRunner.start();
        ActAccount act = openAccount(list, trip(list));
        Intent mail = share(act, R.string.buttonExportAndShareAccount, R.string.buttonShareAccountText);
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text share is a chooser wrapping an HTML send intent.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("text/html", send.getType());
        assertEquals(2, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Bob"));
        Intent sms = share(act, R.string.buttonExportAndShareAccount, R.string.buttonShareAccountSms);
        // Both mobiles are listed after sms:, in either order.
        assertTrue(sms.getDataString(), sms.getDataString().matches("sms:\\+1555000[12]; \\+1555000[12]"));
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("15"));
    }

    @Test
    public void categoryFriendAndOperationReports() throws Exception
    {
        ActAccountList list = AppRunner.start();
        Account account = trip(list);
        Operation dinner = account.getOperations().getList().get(0);
        ActAccount act = openAccount(list, account);
        Activity category = AppRunner.launch(new Intent(act, ActCategory.class).putExtra("id", dinner.getCategory().getId().toString()));
        // The first entry is 0, so only the share entry is tapped after the menu opens.
        Intent mail = share(category, 0, R.string.buttonShareCategoryText).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(dinner.getCategory().getName()));
        Activity friend = AppRunner.launch(new Intent(act, ActFriend.class).putExtra("id", account.getFriends().getByName("Bob").getId().toString()));
        // A friend's SMS goes only to that friend's mobile.
        assertEquals("sms:+15550002", share(friend, 0, R.string.buttonShareFriendSms).getDataString());
        friend.findViewById(R.id.imageMenu).performClick();
        AppRunner.menu(R.string.buttonShareFriendPdf);
        String text = new PdfTextExtractor(new PdfReader(open(shareGenerated(friend).getParcelableExtra(Intent.EXTRA_STREAM)))).getTextFromPage(1);
        assertTrue(text, text.contains("Report of Bob"));
        Activity operation = AppRunner.launch(new Intent(act, ActOperation.class).putExtra("id", dinner.getId().toString()));
        assertTrue(share(operation, 0, R.string.buttonShareOperationSms).getStringExtra("sms_body").contains("Dinner"));
    }

    //----------------------------------------------------------------------------------------------

    /** Opens the activity's menu, taps the entries, and returns the intent the generator sends. */
    static Intent share(Activity activity, int... entries)
    {
        activity.findViewById(R.id.imageMenu).performClick();
        for (int entry : entries)
            if (entry != 0)
                AppRunner.menu(entry);
        // Waits until an activity start is recorded, then consumes it.
        AppRunner.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the generated dialog (PDF or XLS), taps its share entry, returns the intent. */
    static Intent shareGenerated(Activity activity)
    {
        // Waits until the latest dialog has a share layout, then taps that layout.
        AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.layoutShare) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Every generated file is sent with ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    /** Every cell of the workbook, formulas evaluated. */
    static String cells(HSSFWorkbook book)
    {
        FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
        StringBuilder text = new StringBuilder();
        // Goes through all sheets, rows and cells in order, with each cell followed by a bar and
        // no row break, so an expected run can span the end of a row.
        for (int i = 0; i < book.getNumberOfSheets(); i++)
            for (Row row : book.getSheetAt(i))
                for (Cell cell : row)
                    text.append(cell.getCellTypeEnum() == CellType.FORMULA ? evaluator.evaluate(cell).formatAsString() : cell.toString()).append('|');
        return text.toString();
    }


    static Account trip(ActAccountList list)
    {
        Account account = new Account();
        // The account uses the list's data, so saveToDb below writes it together with the rest.
        account.setData(list._data);
        account.addToData(true);
        account.setName("Trip");
        account.createDefaultCategories(list);
        Friend ann = friend(account, "Ann", "ann@example.com", "+15550001");
        Friend bob = friend(account, "Bob", "bob@example.com", "+15550002");
        Operation op = new Operation();
        op.setAccount(account);
        op.setTitle("Dinner");
        // Dinner takes the first of the default categories.
        op.setCategory(account.getCategories().getList().get(0));
        op.addToData(true);
        // Ann pays all 30 and Bob nothing; both have coefficient 1, so each share is 15.
        allot(op, ann, 30);
        allot(op, bob, 0);
        // Saved so that SQL queries and the screens opened later see the account.
        list._data.saveToDb();
        return account;
    }

    static Friend friend(Account account, String name, String email, String mobile)
    {
        Friend friend = new Friend();
        friend.setAccount(account);
        friend.setName(name);
        friend.setEmail(email);
        friend.setMobile(mobile);
        friend.addToData(true);
        return friend;
    }

    static void allot(Operation op, Friend friend, double expense)
    {
        Allotment allotment = new Allotment();
        allotment.setOperation(op);
        allotment.setFriend(friend);
        allotment.setExpense(expense);
        // Coefficient 1 for every allotment makes all shares on an operation equal.
        allotment.setCoefficient(1);
        allotment.addToData(true);
    }

    static ActAccount openAccount(ActAccountList list, Account account)
    {
        // Clicking the account starts ActAccount, and AppRunner.next returns it.
        list.onAccountClick(account);
        return AppRunner.next(list);
    }

    static void pdf(File file, String text) throws Exception
    {
        Document document = new Document();
        // Writes a one-paragraph PDF, which is finished when document.close runs.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph(text));
        document.close();
    }

    /** The content behind a URI the app shares (read whole: closing its descriptor fails on this JVM). */
    static InputStream open(Uri uri) throws Exception
    {
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        return new ByteArrayInputStream(in.readAllBytes());
    }

    /** The content of the form XObjects of a PDF: where iText puts imported pages. */
    static String forms(PdfReader reader) throws Exception
    {
        StringBuilder content = new StringBuilder();
        // Walks every object number of the cross-reference table and skips anything that is not a
        // form stream.
        for (int i = 0; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            if (object instanceof PRStream && PdfName.FORM.equals(((PRStream)object).get(PdfName.SUBTYPE)))
                content.append(new String(PdfReader.getStreamBytes((PRStream)object), "ISO-8859-1"));
        }
        return content.toString();
    }
}
