package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyJobsTest
{
    /** Opens the currencies from the account editor. */
    static ActManageCurrencies manageCurrencies()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        AppRunner.tap(account.findViewById(R.id.imageMenu));
        AppRunner.menu(R.string.buttonEditAccount);
        ActEditAccount edit = AppRunner.next(account);
        AppRunner.tap(edit.findViewById(R.id.buttonManageCurrencies));
        return AppRunner.next(edit);
    }

    /** A new currency with its symbol, prefix position, precision and rate is stored and listed. */
    @Test
    public void newCurrency()
    {
        ActManageCurrencies manage = manageCurrencies();
        AppRunner.tap(manage.findViewById(R.id.fab));
        ActNewCurrency edit = AppRunner.next(manage);
        ((EditText)edit.findViewById(R.id.editSymbol)).setText("£");
        AppRunner.tap(edit.findViewById(R.id.currencyPrefixRadio));
        AppRunner.tap(edit.findViewById(R.id.precision2Radio));
        ((EditText)edit.findViewById(R.id.editRate)).setText("0.5");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.result(manage, edit);
        assertEquals("GBP 0 2 0.5", AppRunner.query("select code || ' ' || suffix || ' ' || precision || ' ' || rate from currency where name = ?", "£"));
        LinearLayout list = manage.findViewById(R.id.layoutContent);
        assertEquals(1, list.getChildCount());
        assertEquals("£100.52", ((android.widget.TextView)list.getChildAt(0).findViewById(R.id.textDisplay)).getText().toString());
    }
}
