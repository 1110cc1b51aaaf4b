package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.vellavel.abcbacore.business.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewAccountTest
{
    @Test
    public void createAccountWithEveryField()
    {
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActNewAccount edit = AppRunner.launch(intent);
        ((EditText)edit.findViewById(R.id.editName)).setText("Trip");
        ((EditText)edit.findViewById(R.id.descriptionEdit)).setText("Summer");
        AppRunner.tap(edit.findViewById(R.id.buttonIcon));
        ShadowDialog.getLatestDialog().findViewById(R.id.textVersion).performClick();
        ((EditText)edit.findViewById(R.id.currencyEdit)).setText("EUR");
        ((RadioButton)edit.findViewById(R.id.currencySuffixRadio)).setChecked(true);
        ((RadioButton)edit.findViewById(R.id.precision0Radio)).setChecked(true);
        AppRunner.tap(edit.findViewById(R.id.buttonReportLanguage));
        AppRunner.click(null, edit.getString(R.string.langFrench), false);
        // A friend typed by name goes through the new friend screen.
        ((AutoCompleteTextView)edit.findViewById(R.id.autocompleteFriend1).findViewById(R.id.autoCompleteFriend)).setText("Bob");
        AppRunner.tap(edit.findViewById(R.id.autocompleteFriend1).findViewById(R.id.buttonAddFriend));
        Intent friendIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        ActNewFriend friend = AppRunner.launch(friendIntent);
        friend.findViewById(R.id.imageConfirm).performClick();
        shadowOf(edit).receiveResult(friendIntent, shadowOf(friend).getResultCode(), null);
        AppRunner.tap(edit.findViewById(R.id.buttonManageCurrencies));
        assertEquals(ActManageCurrencies.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        edit.findViewById(R.id.imageConfirm).performClick();
        shadowOf(list).receiveResult(intent, shadowOf(edit).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        Account account = AccountListTest.reload().getAccounts().getList().get(0);
        assertEquals("Trip", account.getName());
        assertEquals("Summer", account.getDescription());
        assertEquals("idea", account.getIcon());
        assertEquals("EUR", account.getDefaultCurrency().getName());
        assertTrue(account.getDefaultCurrency().isSuffix());
        assertEquals(0, account.getDefaultCurrency().getPrecision());
        assertEquals(Account.LANG_FRENCH, account.getLanguage());
        assertEquals("Bob", account.getFriends().getList().get(0).getName());
    }

    @Test
    public void cancelLeavesNothing()
    {
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActNewAccount edit = AppRunner.launch(intent);
        ((EditText)edit.findViewById(R.id.editName)).setText("Trip");
        edit.findViewById(R.id.imageCancel).performClick();
        shadowOf(list).receiveResult(intent, shadowOf(edit).getResultCode(), null);
        assertEquals(0, list._data.getAccounts().getList().size());
        assertEquals(0, AccountListTest.reload().getAccounts().getList().size());
    }

    @Test
    public void missingNameIsRefused()
    {
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = AppRunner.launch(shadowOf(list).getNextStartedActivityForResult().intent);
        edit.findViewById(R.id.imageConfirm).performClick();
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.dialogPleaseEnterAName), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
