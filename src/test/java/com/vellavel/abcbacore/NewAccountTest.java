/*
 * Drives the new-account screen the way a user does, opening it from the account list's add
 * button, and checks what ends up stored. The tests fill every field, cancel, confirm without a
 * name, add the same friend twice, and pick a friend from phone contacts served by the
 * PhoneContacts provider. Results are read both from the list's in-memory data and through
 * AccountListTest.reload.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.vellavel.abcbacore.business.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewAccountTest
{
    @Test
    public void createAccountWithEveryField()
    {
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = AppRunner.next(list);
        ((EditText)edit.findViewById(R.id.editName)).setText("Trip");
        ((EditText)edit.findViewById(R.id.descriptionEdit)).setText("Summer");
        AppRunner.tap(edit.findViewById(R.id.buttonIcon));
        // The view clicked in the icon dialog is the choice that later reads back as the icon
        // "idea".
        ShadowDialog.getLatestDialog().findViewById(R.id.textVersion).performClick();
        ((EditText)edit.findViewById(R.id.currencyEdit)).setText("EUR");
        ((RadioButton)edit.findViewById(R.id.currencySuffixRadio)).setChecked(true);
        ((RadioButton)edit.findViewById(R.id.precision0Radio)).setChecked(true);
        AppRunner.tap(edit.findViewById(R.id.buttonReportLanguage));
        // The French entry is tapped by its text in the chooser opened by the language button, and
        // it reads back as Account.LANG_FRENCH.
        AppRunner.tap(null, edit.getString(R.string.langFrench));
        // A friend typed by name goes through the new friend screen.
        ((AutoCompleteTextView)edit.findViewById(R.id.autocompleteFriend1).findViewById(R.id.autoCompleteFriend)).setText("Bob");
        // A typed name opens ActNewFriend; confirming there and going back adds Bob to the account
        // being edited.
        AppRunner.tap(edit.findViewById(R.id.autocompleteFriend1).findViewById(R.id.buttonAddFriend));
        ActNewFriend friend = AppRunner.next(edit);
        friend.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(friend, edit);
        AppRunner.tap(edit.findViewById(R.id.buttonManageCurrencies));
        // getNextStartedActivity takes the intent off Robolectric's queue, so the currencies
        // screen is only checked as started and is never entered.
        assertEquals(ActManageCurrencies.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, list);

        // Going through reload checks what was saved, not only what the screen holds in memory.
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
        ActNewAccount edit = AppRunner.next(list);
        ((EditText)edit.findViewById(R.id.editName)).setText("Trip");
        edit.findViewById(R.id.imageCancel).performClick();
        AppRunner.back(edit, list);
        // The cancelled account must be absent both from the list's data and from storage.
        assertEquals(0, list._data.getAccounts().getList().size());
        assertEquals(0, AccountListTest.reload().getAccounts().getList().size());
    }

    @Test
    public void missingNameIsRefused()
    {
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = AppRunner.next(list);
        edit.findViewById(R.id.imageConfirm).performClick();
        // An empty name keeps the editor open and shows the please-enter-a-name toast.
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.dialogPleaseEnterAName), ShadowToast.getTextOfLatestToast());
    }

    /** A friend name typed twice is refused with a message. */
    @Test
    public void duplicateFriendNameIsRefused()
    {
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = AppRunner.next(list);
        View field = edit.findViewById(R.id.autocompleteFriend1);
        // The first pass adds Bob through the new friend screen; the second pass types Bob again,
        // and that attempt is expected to be refused with a toast.
        for (int i = 0; i < 2; i++) {
            ((AutoCompleteTextView)field.findViewById(R.id.autoCompleteFriend)).setText("Bob");
            AppRunner.tap(field.findViewById(R.id.buttonAddFriend));
            if (i == 0) {
                ActNewFriend friend = AppRunner.next(edit);
                friend.findViewById(R.id.imageConfirm).performClick();
                AppRunner.back(friend, edit);
            }
        }
        // The count is read from the account held by the app's account editor, because the new
        // account is never confirmed in this test.
        assertEquals(1, edit._app.getAccountEditor().getAccount().getFriends().getList().size());
        assertEquals(String.format(edit.getString(R.string.formatExistingFriend), "Bob"), ShadowToast.getTextOfLatestToast());
    }

    /** The phone's contacts, as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // When no projection is asked for, the cursor falls back to display name, id, lookup
            // key and photo URI columns, and the row values follow that order.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { "display_name", "_id", "lookup", "photo_uri" });
            // Only the contacts URI gets the single row for Alice Martin; every other URI gets an
            // empty cursor.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
                cursor.addRow(new Object[] { "Alice Martin", 1, "alice", null });
            return cursor;
        }
        /**
         * getType and the write methods do nothing, since the tests only query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Where contacts are granted, a friend is picked among the phone's contacts. */
    @Test
    public void friendFromPhoneContacts()
    {
        // The permission and the provider are set up before the app starts, so the screen's
        // queries under the contacts authority reach this provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = AppRunner.next(list);
        ((EditText)edit.findViewById(R.id.editName)).setText("Trip");
        AutoCompleteTextView name = edit.findViewById(R.id.autocompleteFriend1).findViewById(R.id.autoCompleteFriend);
        name.setText("Ali");
        // Typing "Ali" and showing the drop-down lists the matching contact; the popup is a
        // private field, so its list view is read by reflection from mPopup in order to click row
        // 0.
        name.showDropDown();
        ListView rows = ((ListPopupWindow)ReflectionHelpers.getField(name, "mPopup")).getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Picking the contact opens the new friend screen, and confirming it stores the full
        // contact name.
        ActNewFriend friend = AppRunner.next(edit);
        friend.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(friend, edit);
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.back(edit, list);
        assertEquals("Alice Martin", AccountListTest.reload().getAccounts().getList().get(0).getFriends().getList().get(0).getName());
    }
}

