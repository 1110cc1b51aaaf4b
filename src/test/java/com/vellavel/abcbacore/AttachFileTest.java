/*
 * Shares a PDF with the app as another app would, through the activity that accepts an ACTION_SEND
 * intent. The test checks that confirming attaches the PDF as the receipt of the trip's first
 * operation, then reopens the list, which goes on to that operation.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.helper.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AttachFileTest
{
    @Test
    public void sharedPdfBecomesTheReceiptAndTheOperationOpens() throws Exception
    {
        ActAccountList list = AppRunner.start();
        Account account = ReportJobsTest.trip(list);
        Operation dinner = account.getOperations().getList().get(0);
        File shared = FileManager.getFile(FileManager.Directory.DIR_TMP, "bill.pdf");
        ReportJobsTest.pdf(shared, "Bill");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(list, shared));
        // resolveActivity finds the manifest activity that accepts ACTION_SEND with a PDF type.
        // Setting that component lets AppRunner.launch build it by class name.
        send.setComponent(new ComponentName(list, list.getPackageManager().resolveActivity(send, 0).activityInfo.name));
        ActAttachFileToOperation attach = AppRunner.launch(send);
        // The operation list fills in through work off the main thread, so the looper runs until
        // exactly one operation row is shown.
        AppRunner.waitUntil(() -> ((LinearLayout)attach.findViewById(R.id.layoutOperation)).getChildCount() == 1);
        attach.findViewById(R.id.imageConfirm).performClick();
        Receipt receipt = dinner.getReceipt();
        assertEquals(Receipt.Type.PDF, receipt.getType());
        // Equal file lengths are taken to mean the receipt holds the shared PDF's content.
        assertEquals(shared.length(), receipt.getFile().length());
        Intent open = shadowOf(attach).getNextStartedActivity();
        assertEquals(ActAccountList.class.getName(), open.getComponent().getClassName());
        // The list relaunched from the attach screen's intent starts the operation screen in turn,
        // passing the dinner's id as a string under "operation".
        ActAccountList again = AppRunner.launch(open);
        Intent openOperation = shadowOf(again).getNextStartedActivity();
        assertEquals(dinner.getId().toString(), openOperation.getStringExtra("operation"));
    }
}
