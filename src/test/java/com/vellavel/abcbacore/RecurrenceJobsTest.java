/*
 * Checks, through the screens, how a recurrence is attached to an operation, stored, changed and
 * removed, and how due occurrences are created. Each test makes an account and an expense with
 * JobSetup, and opens the operation with openOperation. It then picks up the editor with
 * AppRunner.next and opens the recurrence screen with newRecurrence. Results are read back with
 * SQL on the operation and recurrence tables after the recurrence screen and the editor have been
 * confirmed.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** Recurring operations set, changed and removed from the operation editor. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceJobsTest
{
    /** ActNewRecurrence with the day-of-month picker: the rule is stored with the operation. */
    @Test
    public void newMonthlyRecurrenceWithPickedDayIsStoredWithTheOperation()
    {
        Account account = JobSetup.newAccount("Ann", "Bob");
        // The last argument places the operation that many days back; 0 is today.
        Operation operation = JobSetup.addExpense(account, "Rent", 30, "Ann", 0);
        ActOperation view = openOperation(account, operation);
        ActEditOperation edit = AppRunner.next(view);
        ActNewRecurrence recurrence = newRecurrence(edit);
        recurrence.findViewById(R.id.radioFirst).performClick();
        recurrence.findViewById(R.id.radioFromUntil).performClick();
        // Opens the day-of-month picker and picks 10.
        AppRunner.tap(recurrence.findViewById(R.id.buttonDayOfMonth));
        AppRunner.tap(null, "10");
        // Confirms the rule, then the editor, going back one screen each time.
        recurrence.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(recurrence, edit);
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, view);

        // The operation row points at its recurrence row through recurrence_id.
        String id = AppRunner.query("SELECT recurrence_id FROM operation WHERE uid = ?", operation.getId().toString());
        // Joins type, day-of-week occurrence and day of month with spaces; the last is the 10
        // picked.
        assertEquals("1 3 10", AppRunner.query("SELECT type || ' ' || day_of_week_occurrence || ' ' || day_of_month FROM recurrence WHERE uid = ?", id));
    }

    /** A daily rule on an operation of three days ago: the calculation after confirming creates one per day up to today. */
    @Test
    public void dueOccurrencesAreCreatedOnTheNextCalculation()
    {
        Account account = JobSetup.newAccount("Ann", "Bob");
        // The operation is three days back, so a daily rule is due on the three days from then up
        // to today.
        Operation operation = JobSetup.addExpense(account, "Rent", 30, "Ann", 3);
        ActOperation view = openOperation(account, operation);
        ActEditOperation edit = AppRunner.next(view);
        ActNewRecurrence recurrence = newRecurrence(edit);
        recurrence.findViewById(R.id.radioDaily).performClick();
        recurrence.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(recurrence, edit);
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, view);
        // Returning to the operation screen asks before creating the occurrences, and the positive
        // button goes ahead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This will create 3 operations up to today. Continue?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobSetup.open(account);

        // The original operation plus the three created ones.
        assertEquals(4, account.getOperationCount());
        Set<String> days = new HashSet<>();
        // Counts only operations whose creation recurrence is the rule on the original.
        for (Operation occurrence : account.getOperations().getList())
            if (occurrence.getCreationRecurrence() == operation.getRecurrence())
                days.add(occurrence.getDateString());
        Set<String> expected = new HashSet<>();
        // Today, yesterday and two days ago, each formatted by Operation.getDateString so the
        // strings match those of the occurrences; 86400000 ms is one day.
        for (int back = 0; back < 3; back++) {
            Operation day = new Operation();
            day.setDate(new Date(System.currentTimeMillis() - back * 86400000L));
            expected.add(day.getDateString());
        }
        assertEquals(expected, days);
    }

    /** ActEditRecurrence changes the stored rule; the delete-recurrence button unlinks it from the operation. */
    @Test
    public void recurrenceIsChangedThenUnlinked()
    {
        Account account = JobSetup.newAccount("Ann", "Bob");
        Operation operation = JobSetup.addExpense(account, "Rent", 30, "Ann", 0);
        ActOperation view = openOperation(account, operation);
        ActEditOperation edit = AppRunner.next(view);
        ActNewRecurrence recurrence = newRecurrence(edit);
        recurrence.findViewById(R.id.radioDaily).performClick();
        recurrence.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(recurrence, edit);

        // Tapping the summary of an existing recurrence opens ActEditRecurrence rather than the
        // new recurrence screen.
        AppRunner.tap(edit.findViewById(R.id.textRecurrenceSummary));
        ActEditRecurrence change = AppRunner.next(edit);
        change.findViewById(R.id.radioWeekly).performClick();
        change.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(change, edit);
        // The summary is read before the editor is confirmed, then compared with the stored rule's
        // own text.
        String summary = ((TextView)edit.findViewById(R.id.textRecurrenceSummary)).getText().toString();
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, view);
        String id = AppRunner.query("SELECT recurrence_id FROM operation WHERE uid = ?", operation.getId().toString());
        // The stored type is now that of the weekly rule.
        assertEquals("2", AppRunner.query("SELECT type FROM recurrence WHERE uid = ?", id));
        assertEquals(operation.getRecurrence().getText(edit), summary);

        // The fab opens the editor again on the same operation.
        view.findViewById(R.id.fab).performClick();
        edit = AppRunner.next(view);
        AppRunner.tap(edit.findViewById(R.id.buttonDeleteRecurrence));
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, view);
        // Deleting the recurrence and confirming clears the operation's link to it.
        assertNull(AppRunner.query("SELECT recurrence_id FROM operation WHERE uid = ?", operation.getId().toString()));
    }

    /** Opens the new recurrence screen from the editor's full display. */
    private static ActNewRecurrence newRecurrence(ActEditOperation edit)
    {
        AppRunner.tap(edit.findViewById(R.id.buttonDisplayMode));
        AppRunner.tap(edit.findViewById(R.id.buttonRecurrence));
        // AppRunner.next returns the activity the editor just started.
        return AppRunner.next(edit);
    }

    /** Opens the operation from its account and taps its edit button. */
    private static ActOperation openOperation(Account account, Operation operation)
    {
        ActAccount screen = JobSetup.open(account);
        ActOperation view = AppRunner.launch(new Intent(screen, ActOperation.class).putExtra("id", operation.getId().toString()));
        // The editor this starts is not returned here; callers pick it up from view with
        // AppRunner.next.
        view.findViewById(R.id.fab).performClick();
        return view;
    }
}
