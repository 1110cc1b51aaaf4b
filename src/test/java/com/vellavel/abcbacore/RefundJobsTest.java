/*
 * Exercises the refunds tab of an account screen with four friends, where Ann and Bob each paid 40
 * shared by all four, so Cid and Dan each owe 20. proposals flattens the shown rows into text,
 * giving from, to and amount for each row, with rows joined by " | ". row returns one row view so
 * its spinner and amount can be tapped. Tests compare that text before and after an action, and
 * check the refund_preference and operation tables with SQL.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settling debts on the refunds page. */
@RunWith(RobolectricTestRunner.class)
public class RefundJobsTest
{
    /** Choosing whom the first debtor refunds stores a refund preference, and the proposals are computed again. */
    @Test
    public void chosenReceiverIsStoredAndProposalsFollow()
    {
        Account account = fourFriendsWithTwoPayers();
        ActAccount screen = refundsPage(account);
        // Split on spaces, two rows give from, to, amount, the bar, from, to and amount, so
        // indexes 0, 1 and 4 hold the names that matter.
        String[] before = proposals(screen).split(" ");
        // other is whichever payer the first debtor was not sent to.
        String other = before[1].equals("Ann") ? "Bob" : "Ann";
        AppRunner.tap(row(screen, 0).findViewById(R.id.spinnerTo));
        AppRunner.tap(null, other);

        // The first debtor now pays other, and the second debtor takes the receiver the first had,
        // $20 each.
        assertEquals(before[0] + " " + other + " $20 | " + before[4] + " " + before[1] + " $20", proposals(screen));
        assertEquals("1", AppRunner.query("SELECT count(*) FROM refund_preference WHERE from_friend_id = ? AND to_friend_id = ?",
                account.getFriends().getByName(before[0]).getId().toString(), account.getFriends().getByName(other).getId().toString()));
    }

    /** A tap on an amount opens the editor on the refund operation; confirming it settles that debt. */
    @Test
    public void tapOnAmountCreatesTheRefundOperation()
    {
        Account account = fourFriendsWithTwoPayers();
        ActAccount screen = refundsPage(account);
        // Split on the bar, so before[0] and before[1] are whole rows.
        String[] before = proposals(screen).split(" \\| ");
        AppRunner.tap(row(screen, 0).findViewById(R.id.layoutAmount));
        ActNewOperation editor = AppRunner.next(screen);
        editor.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(editor, screen);

        // The settled first row is gone, leaving the second.
        assertEquals(before[1], proposals(screen));
        String[] names = before[0].split(" ");
        // The refund operation is titled "from -> to" and is found by its type's ordinal.
        assertEquals(names[0] + " -> " + names[1], AppRunner.query("SELECT title FROM operation WHERE type = ?", String.valueOf(Operation.Type.TYP_REFUND.ordinal())));
    }

    /** Past 40 operations, with no unlock app, the tap opens the locked page and stores no refund. */
    @Test
    public void pastFortyOperationsTapOnAmountOpensTheLockedPage()
    {
        Account account = fourFriendsWithTwoPayers();
        // Thirty-eight zero-amount notes bring the account to 40 operations.
        for (int i = 0; i < 38; i++)
            JobSetup.addExpense(account, "Note " + i, 0, "Ann", 0);
        ActAccount screen = refundsPage(account);
        AppRunner.tap(row(screen, 0).findViewById(R.id.layoutAmount));

        // The locked page is started instead of the refund editor.
        assertEquals(ActLocked.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Saving first means any refund created in memory would show in the query.
        account.getData().saveToDb();
        assertNull(AppRunner.query("SELECT title FROM operation WHERE type = ?", String.valueOf(Operation.Type.TYP_REFUND.ordinal())));
    }

    /** Ann and Bob each paid 40 for the four of them: Cid and Dan owe 20 each. */
    private static Account fourFriendsWithTwoPayers()
    {
        // Each 40 is split among all four, 10 each, so Ann and Bob are owed 20 while Cid and Dan
        // owe 20.
        Account account = JobSetup.newAccount("Ann", "Bob", "Cid", "Dan");
        JobSetup.addExpense(account, "Taxi", 40, "Ann", 0);
        JobSetup.addExpense(account, "Food", 40, "Bob", 0);
        return account;
    }

    private static ActAccount refundsPage(Account account)
    {
        ActAccount screen = JobSetup.open(account);
        screen.findViewById(R.id.tabRefunds).performClick();
        return screen;
    }

    private static ViewRefundItem row(ActAccount screen, int index)
    {
        // Searches the window's whole view tree for the ViewRefunds.
        ViewRefunds refunds = (ViewRefunds)AppRunner.find(screen.getWindow().getDecorView(), false, ViewRefunds.class::isInstance);
        return (ViewRefundItem)((ViewGroup)refunds.findViewById(R.id.layoutContent)).getChildAt(index);
    }

    /** The rows shown: from, to and amount. */
    private static String proposals(ActAccount screen)
    {
        ViewGroup rows = AppRunner.find(screen.getWindow().getDecorView(), false, ViewRefunds.class::isInstance).findViewById(R.id.layoutContent);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows after the first are preceded by " | ". Each row adds the from and to spinner
            // titles and the amount, separated by spaces.
            text.append(i > 0 ? " | " : "")
                .append(((TextView)row.findViewById(R.id.spinnerFrom).findViewById(R.id.title)).getText()).append(' ')
                .append(((TextView)row.findViewById(R.id.spinnerTo).findViewById(R.id.title)).getText()).append(' ')
                .append(((TextView)row.findViewById(R.id.textAmount)).getText());
        }
        return text.toString();
    }
}
