package com.vellavel.abcbacore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.lib.gui.ImageTextButton;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Reaches the screens of an account the way a user does, for the tests of the jobs inside it. */
public class JobSetup
{
    /** Creates an account with these friends from the account list. */
    public static Account newAccount(String... friends)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount newAccount = AppRunner.next(list);
        ((EditText)newAccount.findViewById(R.id.editName)).setText("Trip");
        for (String name : friends) {
            ViewAutoCompleteContact friend = newAccount.findViewById(R.id.autocompleteFriend1);
            friend.setText(name);
            tap(friend.findViewById(R.id.buttonAddFriend));
            Activity newFriend = AppRunner.next(newAccount);
            newFriend.findViewById(R.id.imageConfirm).performClick();
            back(newFriend, newAccount);
        }
        newAccount.findViewById(R.id.imageConfirm).performClick();
        back(newAccount, list);
        return list._data.getAccounts().getList().get(0);
    }

    /** Opens the account's screen as the account list does. */
    public static ActAccount open(Account account)
    {
        return AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), ActAccount.class).putExtra("id", account.getId().toString()));
    }

    /** Stores an expense dated that many days back, paid by the friend named and shared by all, as the editor would. */
    public static Operation addExpense(Account account, String title, double amount, String payer, int daysBack)
    {
        Operation operation = new Operation();
        operation.setAccount(account);
        operation.setTitle(title);
        operation.setCategory(account.getDefaultCategory());
        operation.setPaymentType(Operation.PaymentType.PTYP_CASH);
        operation.setDate(new Date(System.currentTimeMillis() - daysBack * 86400000L));
        operation.addToData(true);
        for (Friend friend : account.getFriends().getList()) {
            Allotment allotment = new Allotment();
            allotment.setOperation(operation);
            allotment.setFriend(friend);
            if (friend.getName().equals(payer))
                allotment.setExpense(amount);
            allotment.setCoefficient(1);
            allotment.addToData(true);
        }
        account.getData().saveToDb();
        return operation;
    }

    /** Taps a view; an ImageTextButton takes its taps on its background. */
    public static void tap(View view)
    {
        if (view instanceof ImageTextButton)
            view = view.findViewById(R.id.layoutBackground);
        if (!view.performClick())
            throw new AssertionError("nothing listens to " + view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps what shows the text in the latest dialog. */
    public static void tapInDialog(String text)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = find(dialog.getWindow().getDecorView(), text);
        while (!found.hasOnClickListeners())
            found = (View)found.getParent();
        tap(found);
    }

    private static View find(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView)view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            View found = find(((ViewGroup)view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Hands the result of the finished activity back to the one that started it, which pauses before and resumes after. */
    public static void back(Activity from, Activity to)
    {
        if (!from.isFinishing())
            throw new AssertionError(from + " did not finish");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(to);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        instrumentation.callActivityOnResume(to);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of the first row the query gives in the app's database, or null. */
    public static String query(String sql, String... args)
    {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("abcba.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally {
            db.close();
        }
    }
}
