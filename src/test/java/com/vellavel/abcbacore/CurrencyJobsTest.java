package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rateserver.RateServer;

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
        AppRunner.back(edit, manage);
        assertEquals("GBP 0 2 0.5", AppRunner.query("select code || ' ' || suffix || ' ' || precision || ' ' || rate from currency where name = ?", "£"));
        LinearLayout list = manage.findViewById(R.id.layoutContent);
        assertEquals(1, list.getChildCount());
        assertEquals("£100.52", ((android.widget.TextView)list.getChildAt(0).findViewById(R.id.textDisplay)).getText().toString());
    }
    /** Adds the currency the new currency screen proposes (€ beside the account's $), with its rate typed. */
    static LinearLayout addEuro(ActManageCurrencies manage, String rate)
    {
        AppRunner.tap(manage.findViewById(R.id.fab));
        ActNewCurrency edit = AppRunner.next(manage);
        ((EditText)edit.findViewById(R.id.editRate)).setText(rate);
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, manage);
        return manage.findViewById(R.id.layoutContent);
    }

    /** Adds € at the rate and opens its editor. */
    static ActEditCurrency editEuro(ActManageCurrencies manage, String rate)
    {
        AppRunner.tap(addEuro(manage, rate).getChildAt(0).findViewById(R.id.layoutCurrency));
        return AppRunner.next(manage);
    }

    /** Confirms the downloaded rate, then the currency editor; gives the code and rate stored for €. */
    static String confirm(ActManageCurrencies manage, ActEditCurrency edit, ActDownloadCurrencyRate download)
    {
        AppRunner.tap(download.findViewById(R.id.imageConfirm));
        AppRunner.back(download, edit);
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, manage);
        return AppRunner.query("select code || ' ' || rate from currency where name = ?", "€");
    }

    /** Opens the rate download from the currency editor and taps its download button. */
    static ActDownloadCurrencyRate download(ActEditCurrency edit, String otherCode)
    {
        AppRunner.tap(edit.findViewById(R.id.buttonDownloadRate));
        ActDownloadCurrencyRate download = AppRunner.next(edit);
        if (otherCode != null)
            ((EditText)download.findViewById(R.id.editOtherCode)).setText(otherCode);
        AppRunner.tap(download.findViewById(R.id.buttonDownload));
        AppRunner.waitUntil(() -> download.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return download;
    }

    /** The rate downloaded from the service, confirmed, goes back to the editor and is stored. */
    @Test
    public void editCurrencyWithDownloadedRate() throws Exception
    {
        HttpServer server = RateServer.start(0);
        try
        {
            System.setProperty("abcba.rateserver", "http://127.0.0.1:" + server.getAddress().getPort());
            ActManageCurrencies manage = manageCurrencies();
            ActEditCurrency edit = editEuro(manage, "1");
            ActDownloadCurrencyRate download = download(edit, null);
            assertEquals("$1 = 0.80€", ((TextView)download.findViewById(R.id.textDefaultVsCurrency)).getText().toString());
            assertEquals("EUR 0.8", confirm(manage, edit, download));
        }
        finally
        {
            server.stop(0);
            System.clearProperty("abcba.rateserver");
        }
    }

    /** A code the service doesn't know, then the service down: the screen falls back to the stored rate, which stays. */
    @Test
    public void failedDownloadKeepsStoredRate() throws Exception
    {
        HttpServer server = RateServer.start(0);
        System.setProperty("abcba.rateserver", "http://127.0.0.1:" + server.getAddress().getPort());
        try
        {
            ActManageCurrencies manage = manageCurrencies();
            ActEditCurrency edit = editEuro(manage, "2");
            ActDownloadCurrencyRate download = download(edit, "XYZ");
            assertEquals("$1 = 2€", ((TextView)download.findViewById(R.id.textDefaultVsCurrency)).getText().toString());
            AppRunner.tap(download.findViewById(R.id.imageCancel));
            server.stop(0);
            download = download(edit, null);
            assertEquals("$1 = 2€", ((TextView)download.findViewById(R.id.textDefaultVsCurrency)).getText().toString());
            assertEquals("EUR 2.0", confirm(manage, edit, download));
        }
        finally
        {
            server.stop(0);
            System.clearProperty("abcba.rateserver");
        }
    }

    /** The remove button of a currency no operation uses removes it. */
    @Test
    public void removeCurrency()
    {
        ActManageCurrencies manage = manageCurrencies();
        LinearLayout list = addEuro(manage, "1");
        AppRunner.tap(list.getChildAt(0).findViewById(R.id.buttonRemoveCurrency));
        assertNull(AppRunner.query("select name from currency where name = ?", "€"));
        assertEquals(0, list.getChildCount());
    }

    /** An amount in another currency counts in the default one through the stored rate on the friends page. */
    @Test
    public void balancesConvertWithStoredRate()
    {
        ActManageCurrencies manage = manageCurrencies();
        addEuro(manage, "0.8");
        Account account = manage._app.getCurrentAccount();
        ActNewOperation editor = JobSetup.newOperation(account);
        AppRunner.tap(editor.findViewById(R.id.buttonModifyCurrency));
        assertNotNull(AppRunner.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "€"));
        ActAccount page = JobSetup.open(account);
        Friend ann = AppRunner.addFriend(page, "Ann");
        Friend bob = AppRunner.addFriend(page, "Bob");
        AppRunner.operation(Operation.Type.TYP_EXPENSE, "Taxi", account.getCurrencies().iterator().next(), null, ann, 40, 1, bob, 0, 1);
        page.updateViews();
        assertEquals("-$25", ((TextView)FriendJobsTest.row(page, "Bob").findViewById(R.id.textBalance)).getText().toString());
    }

    /** The service's reply gives the rate under FROM_TO; a reply without it, or not JSON, gives 0. */
    @Test
    public void rateReplyParsing()
    {
        assertEquals(35.25, Currency.parseCurrencyConverterApiRate("{\"EUR_THB\":35.25}", "eur", "thb"), 0);
        assertEquals(0, Currency.parseCurrencyConverterApiRate("{}", "EUR", "XYZ"), 0);
        assertEquals(0, Currency.parseCurrencyConverterApiRate("", "EUR", "THB"), 0);
    }
}
