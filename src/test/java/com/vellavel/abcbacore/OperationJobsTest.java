package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class OperationJobsTest
{
    static void type(android.app.Activity activity, int id, String text)
    {
        ((TextView)activity.findViewById(id)).setText(text);
    }

    /** Sets the payers' amounts, one per friend row, through the payer picker. */
    static void pay(ActEditOperationBase edit, String... amounts)
    {
        AppRunner.press(edit.findViewById(R.id.buttonModifyPayer));
        ActFriendExpensePicker payers = AppRunner.next(edit);
        ViewGroup rows = payers.findViewById(R.id.layoutParent);
        for (int i = 0; i < amounts.length; i++)
            ((EditText)rows.getChildAt(i).findViewById(R.id.editExpense)).setText(amounts[i]);
        AppRunner.press(payers.findViewById(R.id.imageConfirm));
        AppRunner.back(payers, edit);
    }

    @Test
    public void addExpenseWithEveryField()
    {
        ActAccount screen = AccountScreenTest.openAccount("Ann", "Bob");
        Account account = screen._app.getCurrentAccount();
        AppRunner.press(screen.findViewById(R.id.fab));
        ActNewOperation edit = AppRunner.next(screen);
        type(edit, R.id.editTitle, "Dinner");
        AppRunner.press(edit.findViewById(R.id.buttonDate));
        DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
        date.updateDate(2024, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.press(edit.findViewById(R.id.buttonTime));
        TimePickerDialog time = (TimePickerDialog)ShadowDialog.getLatestDialog();
        time.updateTime(20, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.press(edit.findViewById(R.id.buttonCategory));
        ActCategoryPicker categories = AppRunner.next(edit);
        AppRunner.press(categories.findViewById(R.id.fab));
        ActNewCategory category = AppRunner.next(categories);
        type(category, R.id.editName, "Feasts");
        AppRunner.press(category.findViewById(R.id.imageConfirm));
        AppRunner.back(category, categories);
        AppRunner.tap(categories.getWindow().getDecorView(), "Feasts");
        AppRunner.back(categories, edit);
        AppRunner.press(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCash));
        AppRunner.press(edit.findViewById(R.id.buttonModifyCurrency));
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppRunner.tap(popup.getContentView(), "USD");
        pay(edit, "30");
        type(edit, R.id.autoCompleteFriend, "Cid");
        AppRunner.press(edit.findViewById(R.id.buttonAddFriend));
        ActNewFriend friend = AppRunner.next(edit);
        AppRunner.press(friend.findViewById(R.id.imageConfirm));
        AppRunner.back(friend, edit);
        AppRunner.press(edit.findViewById(R.id.buttonSelectAll));
        AppRunner.press(edit.findViewById(R.id.layoutToBeConfirmed));
        AppRunner.press(edit.findViewById(R.id.buttonDisplayMode));
        AppRunner.press(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, screen);

        assertEquals(1, account.getOperationCount());
        Operation op = account.getOperations().getList().get(0);
        assertEquals("Dinner", op.getTitle());
        assertEquals("Feasts", op.getCategory().getName());
        assertEquals("USD", op.getCurrency().getName());
        assertEquals(Operation.PaymentType.PTYP_CASH, op.getPaymentType());
        assertTrue(op.isToBeConfirmed());
        assertEquals(3, op.getParticipantCount());
        assertEquals(15, op.getExpenseInDefaultCurrency(), 0.001);
        Calendar when = op.getCalendar();
        assertEquals(15, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(20, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(3, account.getFriendCount());
    }
}
