package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        AbcbaData data = new AbcbaData(RuntimeEnvironment.getApplication());
        data.initFromDb();
        return data.getAccounts().get(account.getId());
    }

    @Test
    public void tabsShowFivePages()
    {
        ActAccount screen = openAccount("Ann", "Bob");
        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        int[] tabs = {R.id.tabOperations, R.id.tabCategories, R.id.tabFriends, R.id.tabRefunds, R.id.tabAccount};
        for (int i = 0; i < tabs.length; i++)
        {
            screen.findViewById(tabs[i]).performClick();
            AppRunner.waitUntil(() -> true);
            assertTrue(screen.findViewById(tabs[i]).isSelected());
        }
    }
}
