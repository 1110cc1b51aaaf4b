package com.vellavel.abcbacore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Reaches the screens of an account the way a user does, for the tests of the jobs inside it. */
public class JobSetup
{
    /** Creates an account with these friends from the account list. */
    public static Account newAccount(String... friends)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return AppRunner.newAccount(AppRunner.start(), "Trip", friends);
    }

    /** Opens the account's screen as the account list does. */
    public static ActAccount open(Account account)
    {
        return AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), ActAccount.class).putExtra("id", account.getId().toString()));
    }

    /** Opens the account's screen and its new operation editor from the add button. */
    public static ActNewOperation newOperation(Account account)
    {
        ActAccount screen = open(account);
        screen.findViewById(R.id.fab).performClick();
        return AppRunner.next(screen);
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
}
