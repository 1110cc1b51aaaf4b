/*
 * Tests of the account screen's menu. open creates the account in a fresh list and taps it, and
 * each test then opens the menu through imageMenu and taps a button by its label. Results are
 * checked through AccountListTest.reload for account data and in the AppAbcba.PREFS_NAME
 * preferences for settings. The last test writes the preferences before the app starts, to check
 * that a new account reads them.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screen's menu: edit, operation order, default categories. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest
{
    /** Opens the account screen with a tap on the account in the list. */
    static ActAccount open(String name)
    {
        ActAccountList list = AppRunner.start();
        AppRunner.newAccount(list, name);
        AppRunner.tap(list.getWindow().getDecorView(), name);
        return AppRunner.next(list);
    }

    @Test
    public void editFromAccountMenu()
    {
        ActAccount account = open("Trip");
        account.findViewById(R.id.imageMenu).performClick();
        AppRunner.tap(null, account.getString(R.string.buttonEditAccount));
        ActEditAccount edit = AppRunner.next(account);
        ((EditText)edit.findViewById(R.id.editName)).setText("Holidays");
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, account);
        assertEquals("Holidays", ((TextView)account.findViewById(R.id.accountTitle)).getText().toString());
        assertEquals("Holidays", AccountListTest.reload().getAccounts().getList().get(0).getName());
    }

    @Test
    public void flipOperationOrder()
    {
        ActAccount account = open("Trip");
        // The order is read first because the menu offers its opposite: "Newest first" while
        // ascending, "Oldest first" otherwise.
        boolean ascending = AppAbcba.isSortAscending();
        account.findViewById(R.id.imageMenu).performClick();
        AppRunner.tap(null, ascending ? "Newest first" : "Oldest first");
        SharedPreferences prefs = account.getSharedPreferences(AppAbcba.PREFS_NAME, Context.MODE_PRIVATE);
        // The old value is the default, so the test also fails when the key was never written.
        assertEquals(!ascending, prefs.getBoolean("sortAsc", ascending));
    }

    @Test
    public void saveCategoriesAsDefault()
    {
        ActAccount account = open("Trip");
        Account trip = account._app.getCurrentAccount();
        // Switches to the categories page and lets posted work run before the menu is opened.
        account.findViewById(R.id.tabCategories).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        account.findViewById(R.id.imageMenu).performClick();
        AppRunner.tap(null, account.getString(R.string.buttonDefaultCategories));
        SharedPreferences prefs = account.getSharedPreferences(AppAbcba.PREFS_NAME, Context.MODE_PRIVATE);
        // A new account has 7 categories, and each is saved under an indexed key such as CatName0,
        // with the count in DefaultCategoryCount.
        assertEquals(7, prefs.getInt("DefaultCategoryCount", 0));
        assertEquals(trip.getCategories().getList().get(0).getName(), prefs.getString("CatName0", ""));
        // After saving, the account's categories compare equal to the saved defaults.
        assertTrue(trip.getCategories().isDefault(account));
    }

    /** A new account takes the saved default list, in its order. */
    @Test
    public void newAccountTakesSavedDefaults()
    {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Written and committed before the app starts, so creating the account reads these two
        // entries; CatIcon keys hold icon names.
        context.getSharedPreferences(AppAbcba.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt("DefaultCategoryCount", 2).putString("CatName0", "Food").putString("CatIcon0", "resto")
            .putString("CatName1", "Fuel").putString("CatIcon1", "fuel").commit();
        AppRunner.newAccount(AppRunner.start(), "Trip");
        Account trip = AccountListTest.reload().getAccounts().getList().get(0);
        // 2 saved defaults replace the 7 a new account gets otherwise, and their order and icons
        // are kept.
        assertEquals(2, trip.getCategoryCount());
        assertEquals("Food", trip.getCategories().getList().get(0).getName());
        assertEquals("fuel", trip.getCategories().getList().get(1).getIcon());
    }
}
