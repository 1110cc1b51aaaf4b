/*
 * Drives the operation editor, its pickers and the operation view as a user does, then checks the
 * stored account. Helpers open an editor of a chosen type, pick friends from menus, set payers
 * through ActFriendExpensePicker and shares through ActFriendParticipationPicker, and confirm back
 * to the account screen. The tests cover every field of an expense, each other operation type with
 * the balances and wallets it leaves, refusal of incomplete input, the lock reached with forty
 * operations, split payers and shares in another currency, and viewing, editing, cloning and
 * deleting. balance and wallet read the friends' totals from an account reloaded through
 * AccountScreenTest.stored.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class OperationJobsTest
{
    /**
     * Sets the text of any TextView by id, EditText included, with no focus change or key events.
     */
    static void type(android.app.Activity activity, int id, String text)
    {
        ((TextView)activity.findViewById(id)).setText(text);
    }

    /** The row of the friend in a list of friend rows. */
    static android.view.View row(android.app.Activity activity, int list, String friend)
    {
        ViewGroup rows = activity.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows of the payer picker's layoutParent show the friend's name in R.id.name, and
            // rows of the other lists in R.id.textName; the first row whose text equals the name
            // is returned.
            TextView name = rows.getChildAt(i).findViewById(list == R.id.layoutParent ? R.id.name : R.id.textName);
            if (friend.equals(name.getText().toString()))
                return rows.getChildAt(i);
        }
        // Failing here gives a message naming the friend instead of a null row further on.
        throw new AssertionError("no row for " + friend);
    }

    /** Sets what the friend paid through the payer picker. */
    static void pay(ActEditOperationBase edit, String friend, String amount)
    {
        AppRunner.tap(edit.findViewById(R.id.buttonModifyPayer));
        ActFriendExpensePicker payers = AppRunner.next(edit);
        ((EditText)row(payers, R.id.layoutParent, friend).findViewById(R.id.editExpense)).setText(amount);
        AppRunner.tap(payers.findViewById(R.id.imageConfirm));
        AppRunner.back(payers, edit);
    }

    @Test
    public void addExpenseWithEveryField()
    {
        ActAccount screen = AccountScreenTest.openAccount("Ann", "Bob");
        Account account = screen._app.getCurrentAccount();
        AppRunner.tap(screen.findViewById(R.id.fab));
        ActNewOperation edit = AppRunner.next(screen);
        type(edit, R.id.editTitle, "Dinner");
        AppRunner.tap(edit.findViewById(R.id.buttonDate));
        DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
        // Calendar months count from 0, so 0 is January; day 15 and the 20:30 time are read back
        // at the end.
        date.updateDate(2024, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.tap(edit.findViewById(R.id.buttonTime));
        TimePickerDialog time = (TimePickerDialog)ShadowDialog.getLatestDialog();
        time.updateTime(20, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.tap(edit.findViewById(R.id.buttonCategory));
        ActCategoryPicker categories = AppRunner.next(edit);
        // The category is created from the picker's add button and then chosen by tapping its name
        // among the picker's views.
        AppRunner.tap(categories.findViewById(R.id.fab));
        ActNewCategory category = AppRunner.next(categories);
        type(category, R.id.editName, "Feasts");
        AppRunner.tap(category.findViewById(R.id.imageConfirm));
        AppRunner.back(category, categories);
        AppRunner.tap(categories.getWindow().getDecorView(), "Feasts");
        AppRunner.back(categories, edit);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCash));
        AppRunner.tap(edit.findViewById(R.id.buttonModifyCurrency));
        // The currency list appears as a popup window, found as the latest one Robolectric
        // recorded, and USD is tapped by name.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppRunner.tap(popup.getContentView(), "USD");
        pay(edit, "Ann", "30");
        // Cid is not yet a friend of the account, so adding him goes through the new friend screen
        // and raises the account to three friends.
        type(edit, R.id.autoCompleteFriend, "Cid");
        AppRunner.tap(edit.findViewById(R.id.buttonAddFriend));
        ActNewFriend friend = AppRunner.next(edit);
        AppRunner.tap(friend.findViewById(R.id.imageConfirm));
        AppRunner.back(friend, edit);
        // Select all makes every friend a participant, three counting Cid.
        AppRunner.tap(edit.findViewById(R.id.buttonSelectAll));
        // Tapping layoutToBeConfirmed sets the to-be-confirmed flag asserted below.
        AppRunner.tap(edit.findViewById(R.id.layoutToBeConfirmed));
        AppRunner.tap(edit.findViewById(R.id.buttonDisplayMode));
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, screen);

        account = AccountScreenTest.stored(account);
        assertEquals(1, account.getOperationCount());
        Operation op = account.getOperations().getList().get(0);
        assertEquals("Dinner", op.getTitle());
        assertEquals("Feasts", op.getCategory().getName());
        assertEquals("USD", op.getCurrency().getName());
        assertEquals(Operation.PaymentType.PTYP_CASH, op.getPaymentType());
        assertTrue(op.isToBeConfirmed());
        assertEquals(3, op.getParticipantCount());
        // Ann's 30 USD counts as 15 in the default currency, the same halving that turns 48 USD
        // into 24 in the split test.
        assertEquals(15, op.getExpenseInDefaultCurrency(), 0.001);
        Calendar when = op.getCalendar();
        assertEquals(15, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(20, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(3, account.getFriendCount());
    }

    /** Opens a new operation of the given type from the add button. */
    static ActNewOperation newOperation(ActAccount screen, int typeText)
    {
        AppRunner.tap(screen.findViewById(R.id.fab));
        ActNewOperation edit = AppRunner.next(screen);
        // The type is chosen by tapping its label text in the menu that buttonType opens.
        AppRunner.tap(edit.findViewById(R.id.buttonType));
        AppRunner.tap(null, edit.getString(typeText));
        return edit;
    }

    /**
     * Opens the friend menu from the given button and taps the friend's name in it.
     */
    static void pick(ActNewOperation edit, int button, String friend)
    {
        AppRunner.tap(edit.findViewById(button));
        AppRunner.tap(null, friend);
    }

    static void confirm(ActNewOperation edit, ActAccount screen)
    {
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, screen);
    }

    @Test
    public void addEachOtherType()
    {
        ActAccount screen = AccountScreenTest.openAccount("Ann", "Bob");
        ActNewOperation edit = newOperation(screen, R.string.textRefund);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentTransfer));
        pick(edit, R.id.buttonWhoGivesMoney, "Ann");
        pick(edit, R.id.buttonWhoReceivesMoney, "Bob");
        type(edit, R.id.editAmount, "10");
        confirm(edit, screen);
        edit = newOperation(screen, R.string.textDebt);
        pick(edit, R.id.buttonWhoGivesMoney, "Ann");
        pick(edit, R.id.buttonWhoReceivesMoney, "Bob");
        type(edit, R.id.editAmount, "4");
        confirm(edit, screen);
        edit = newOperation(screen, R.string.textIncome);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCheck));
        // The income is entered through the payer picker like an expense, and select all shares it
        // between Ann and Bob.
        pay(edit, "Bob", "20");
        AppRunner.tap(edit.findViewById(R.id.buttonSelectAll));
        confirm(edit, screen);
        edit = newOperation(screen, R.string.textWithdrawal);
        pick(edit, R.id.buttonWhoWithdrewMoney, "Ann");
        type(edit, R.id.editAmount, "50");
        confirm(edit, screen);
        edit = newOperation(screen, R.string.textChange);
        pick(edit, R.id.buttonWhoChangedMoney, "Bob");
        // The change takes both amounts from editChangePaid and editChangeWithdrew, and only its
        // second currency is switched, to USD.
        type(edit, R.id.editChangePaid, "10");
        type(edit, R.id.editChangeWithdrew, "20");
        AppRunner.tap(edit.findViewById(R.id.buttonModifyChangeCurrency2));
        AppRunner.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "USD");
        confirm(edit, screen);

        Account account = AccountScreenTest.stored(screen._app.getCurrentAccount());
        // Five operations, one for each type: refund, debt, income, withdrawal and change.
        assertEquals(5, account.getOperationCount());
        // Ann refunded Bob 10, owes him 4, and Bob took the 20 of income the two share: 10 - 4 + 10
        assertEquals(16, balance(account, "Ann"), 0.001);
        // With only two friends, the two balances must sum to zero.
        assertEquals(-16, balance(account, "Bob"), 0.001);
        // the withdrawal filled Ann's wallet; the change took 10 from Bob's and gave him 20 USD
        assertEquals(50, wallet(account, "Ann", null), 0.001);
        // A null currency reads the default-currency wallet, while "USD" reads the USD one.
        assertEquals(20, wallet(account, "Bob", "USD"), 0.001);
    }

    @Test
    public void cancelEmptyFieldsAndLicenceGuard()
    {
        ActAccount screen = AccountScreenTest.openAccount("Ann", "Bob");
        Account account = screen._app.getCurrentAccount();
        ActNewOperation edit = newOperation(screen, R.string.textExpense);
        AppRunner.tap(edit.findViewById(R.id.imageCancel));
        AppRunner.back(edit, screen);
        // A cancelled editor stores no operation.
        assertEquals(0, AccountScreenTest.stored(account).getOperations().getList().size());

        edit = newOperation(screen, R.string.textExpense);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCreditCard));
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        // With a credit card chosen and no payer set, confirming is refused with the missing-payer
        // toast.
        assertEquals(edit.getString(R.string.dialogMissingPayer), ShadowToast.getTextOfLatestToast());
        pay(edit, "Ann", "8");
        AppRunner.tap(edit.findViewById(R.id.buttonSelectAll));
        // Once a payer and participants are set, clearing the title alone is enough for confirm to
        // refuse with the title toast and keep the editor open.
        type(edit, R.id.editTitle, "");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        assertEquals(edit.getString(R.string.dialogPleaseEnterATitle), ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());
        type(edit, R.id.editTitle, "Taxi");
        confirm(edit, screen);
        assertEquals("Taxi", AccountScreenTest.stored(account).getOperations().getList().get(0).getTitle());

        // Thirty-nine clones of the saved operation make forty in all; cloneToData writes straight
        // into the data, and calculate is run on it before the screen is used again.
        for (int i = 1; i < 40; i++)
            account.getOperations().getList().get(0).cloneToData(account);
        screen._app.getData(screen).calculate();
        AppRunner.tap(screen.findViewById(R.id.fab));
        // With forty operations the add button starts ActLocked instead of an editor.
        assertEquals(ActLocked.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ActOperation view = AppRunner.launch(new Intent(screen, ActOperation.class).putExtra("id", account.getOperations().getList().get(0).getId().toString()));
        AppRunner.tap(view.findViewById(R.id.imageMenu));
        AppRunner.tap(null, view.getString(R.string.buttonCloneOperation));
        // Cloning from the operation view is blocked the same way, so the count stays at forty.
        assertEquals(ActLocked.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertEquals(40, account.getOperations().getList().size());
    }

    @Test
    public void splitPayersAndShares()
    {
        ActAccount screen = AccountScreenTest.openAccount("Ann", "Bob", "Cid");
        ActNewOperation edit = newOperation(screen, R.string.textExpense);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCheck));
        AppRunner.tap(edit.findViewById(R.id.buttonModifyPayer));
        ActFriendExpensePicker payers = AppRunner.next(edit);
        // The payers' currency is switched to USD before any amount is entered.
        AppRunner.tap(payers.findViewById(R.id.buttonModifyCurrency));
        AppRunner.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "USD");
        // Here the delete button of Ann's row opens ActCalculator, and keys 1, 2, +, 1, 8 compute
        // 12 + 18 = 30 as her payment.
        AppRunner.tap(row(payers, R.id.layoutParent, "Ann").findViewById(R.id.buttonDelete));
        ActCalculator calculator = AppRunner.next(payers);
        for (int key : new int[] {R.id.button1, R.id.button2, R.id.buttonPlus, R.id.button1, R.id.button8})
            AppRunner.tap(calculator.findViewById(key));
        AppRunner.tap(calculator.findViewById(R.id.imageConfirm));
        AppRunner.back(calculator, payers);
        ((EditText)row(payers, R.id.layoutParent, "Bob").findViewById(R.id.editExpense)).setText("18");
        AppRunner.tap(payers.findViewById(R.id.imageConfirm));
        AppRunner.back(payers, edit);
        // Ann and Bob share by coefficients 2 and 1, and Cid takes a fixed part of 8.
        share(edit, "Ann", R.id.layoutCoefficient, "2");
        share(edit, "Bob", R.id.layoutCoefficient, "1");
        share(edit, "Cid", R.id.layoutFixParticipation, "8");
        confirm(edit, screen);

        Account account = AccountScreenTest.stored(screen._app.getCurrentAccount());
        Operation op = account.getOperations().getList().get(0);
        // 48 USD paid (30 by Ann, 18 by Bob) is 24 in the default currency; Cid's fixed 8 USD
        // leaves 40 USD shared 2:1 between Ann and Bob
        assertEquals("USD", op.getCurrency().getName());
        assertEquals(24, op.getExpenseInDefaultCurrency(), 0.001);
        // Ann's part in the operation currency is 40 × 2/3 = 80/3 USD, while the balances below
        // are in the default currency.
        assertEquals(80 / 3.0, op.getAllotments().get(account.getFriends().getByName("Ann")).getParticipationInOperationCurrency(), 0.001);
        // Cid paid nothing and owes 8 USD, which is 4 in the default currency, so his balance is
        // −4.
        assertEquals(-4, balance(account, "Cid"), 0.001);
        // Ann paid 30 USD = 15 and owes 80/3 USD = 40/3; Bob paid 18 USD = 9 and owes 40/3 USD =
        // 20/3.
        assertEquals(15 - 40 / 3.0, balance(account, "Ann"), 0.001);
        assertEquals(9 - 20 / 3.0, balance(account, "Bob"), 0.001);
    }

    /** Sets the friend's share in the participation picker opened from the friend's row. */
    static void share(ActNewOperation edit, String friend, int mode, String value)
    {
        // Tapping the coefficient field of the friend's participant row opens the participation
        // picker.
        AppRunner.tap(row(edit, R.id.layoutParticipantParent, friend).findViewById(R.id.editCoefficient));
        ActFriendParticipationPicker picker = AppRunner.next(edit);
        AppRunner.tap(picker.findViewById(mode));
        type(picker, R.id.editValue, value);
        AppRunner.tap(picker.findViewById(R.id.imageConfirm));
        // The editor is resumed directly, unlike the other pickers, which return through
        // AppRunner.back.
        AppRunner.resume(edit);
    }

    /** Adds an expense paid by one friend and shared by all. */
    static void addExpense(ActAccount screen, String title, String payer, String amount)
    {
        ActNewOperation edit = newOperation(screen, R.string.textExpense);
        type(edit, R.id.editTitle, title);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCash));
        pay(edit, payer, amount);
        AppRunner.tap(edit.findViewById(R.id.buttonSelectAll));
        confirm(edit, screen);
    }

    @Test
    public void viewEditCloneDeleteOperation()
    {
        ActAccount screen = AccountScreenTest.openAccount("Ann", "Bob");
        Account account = screen._app.getCurrentAccount();
        addExpense(screen, "Lunch", "Ann", "12");
        // The operation is found by tapping its title text on the account screen.
        AppRunner.tap(screen.getWindow().getDecorView(), "Lunch");
        ActOperation view = AppRunner.next(screen);
        // The view shows the cash payment type that addExpense chose.
        assertEquals(view.getString(R.string.buttonPaymentCash), ((TextView)view.findViewById(R.id.textPaymentType)).getText().toString());
        AppRunner.tap(view.findViewById(R.id.imageEdit));
        ActEditOperation edit = AppRunner.next(view);
        type(edit, R.id.editTitle, "Brunch");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, view);
        assertEquals("Brunch", AccountScreenTest.stored(account).getOperations().getList().get(0).getTitle());

        AppRunner.tap(view.findViewById(R.id.imageMenu));
        AppRunner.tap(null, view.getString(R.string.buttonCloneOperation));
        // The clone's editor starts only after a wait; peeking leaves the intent queued so that
        // next can still open it.
        AppRunner.waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        ActNewOperation copy = AppRunner.next(view);
        type(copy, R.id.editTitle, "Dinner");
        AppRunner.tap(copy.findViewById(R.id.imageConfirm));
        AppRunner.back(copy, view);
        // The two operations are the original, renamed Brunch, and its clone, titled Dinner.
        assertEquals(2, AccountScreenTest.stored(account).getOperations().getList().size());

        AppRunner.tap(view.findViewById(R.id.imageMenu));
        AppRunner.tap(null, view.getString(R.string.buttonDeleteOperation));
        // Deleting asks for confirmation, and its positive button removes the viewed operation and
        // finishes the view.
        AppRunner.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(view.isFinishing());
        Account stored = AccountScreenTest.stored(account);
        assertEquals(1, stored.getOperations().getList().size());
        // The remaining operation keeps the 12 that Ann paid.
        assertEquals(12, stored.getOperations().getList().get(0).getExpenseInDefaultCurrency(), 0.001);

        // For a read-only account the user does not own, edit shows the read-only message, tapped
        // here, and starts no editor.
        account.setReadOnly(true);
        account.setOwner(false);
        AppRunner.resume(screen);
        AppRunner.tap(screen.getWindow().getDecorView(), "Brunch");
        ActOperation readOnly = AppRunner.next(screen);
        AppRunner.tap(readOnly.findViewById(R.id.imageEdit));
        AppRunner.tap(null, readOnly.getString(R.string.dialogReadOnly));
        assertEquals(null, shadowOf(readOnly).getNextStartedActivity());
    }

    /**
     * Expense minus participation: a positive result means the friend paid more than their share.
     */
    static double balance(Account account, String friend)
    {
        Friend f = account.getFriends().getByName(friend);
        return f.getExpense() - f.getParticipation();
    }

    /** The cash the friend holds in the named currency (null: the default one). */
    static double wallet(Account account, String friend, String currency)
    {
        Currency in = account.getDefaultCurrency();
        // A currency with a matching name replaces the default; null matches none, so the default
        // stays, and if two currencies share the name the last one wins.
        for (Currency c : account.getCurrencies())
            if (c.getName().equals(currency))
                in = c;
        return account.getFriends().getByName(friend).getWallet().getAmount(in).get();
    }
}
