package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest
{
    /** Creates an account with the given friends and a second currency (USD, 2 for 1), as the account screens leave it, and opens it from the list. */
    static ActAccount openAccount(String... friends)
    {
        ActAccountList list = AppRunner.start();
        Account account = new Account();
        account.setData(list._data);
        account.addToData(true);
        account.setName("Trip");
        for (String name : friends)
        {
            Friend friend = new Friend();
            friend.setAccount(account);
            friend.setName(name);
            friend.addToData(true);
        }
        Currency dollar = new Currency();
        dollar.setAccount(account);
        dollar.setName("USD");
        dollar.setRate(2);
        dollar.addToData(true);
        account.createDefaultCategories(list);
        list._data.saveToDb();
        list._data.calculate();
        list.onAccountClick(account);
        return AppRunner.next(list);
    }

    /** The account as the database holds it, read back by a fresh data load. */
    static Account stored(Account account)
    {
        return AccountListTest.reload().getAccounts().get(account.getId());
    }

    @Test
    public void fivePagesAndFullScreenPie()
    {
        ActAccount screen = openAccount("Ann", "Bob");
        OperationJobsTest.addExpense(screen, "Lunch", "Ann", "12");
        ActNewOperation edit = OperationJobsTest.newOperation(screen, R.string.textExpense);
        AppRunner.tap(edit.findViewById(R.id.buttonCategory));
        ActCategoryPicker categories = AppRunner.next(edit);
        AppRunner.tap(((ViewGroup)categories.findViewById(R.id.layoutContent)).getChildAt(2));
        AppRunner.back(categories, edit);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCash));
        OperationJobsTest.pay(edit, "Bob", "20");
        for (String friend : new String[] {"Ann", "Bob"})
        {
            CheckBox check = OperationJobsTest.row(edit, R.id.layoutParticipantParent, friend).findViewById(R.id.checkSelect);
            if (!check.isChecked())
                AppRunner.tap(check);
        }
        OperationJobsTest.confirm(edit, screen);

        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        int[] tabs = {R.id.tabOperations, R.id.tabCategories, R.id.tabFriends, R.id.tabRefunds, R.id.tabAccount};
        for (int i = 0; i < tabs.length; i++)
        {
            AppRunner.tap(screen.findViewById(tabs[i]));
            assertEquals(i, pager.getCurrentItem());
            assertTrue(screen.findViewById(tabs[i]).isSelected());
        }
        AppRunner.tap(screen.findViewById(R.id.tabCategories));
        View pie = screen.findViewById(R.id.chartCategories);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutChartCategories).getVisibility());
        AppRunner.tap(pie);
        ActChart chart = AppRunner.next(screen);
        AppRunner.tap(((ViewGroup)chart.findViewById(R.id.layoutContent)).getChildAt(0));
        assertTrue(chart.isFinishing());
    }
}
