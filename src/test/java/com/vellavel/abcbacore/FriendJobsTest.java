/*
 * Tests the friend screens of an account in Robolectric: creating a friend from the phone's
 * contacts or with no name, editing the coefficient, viewing a friend, deleting, merging, and the
 * wallet. Each test builds an account, friends and operations through AppRunner, drives the
 * screens, then checks the views and the friend and allotment tables with SQL through
 * AppRunner.query. row opens the friends tab before looking up a row, yes confirms the latest
 * alert, and PhoneContacts serves a single fixed contact to the contacts queries.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import com.vellavel.chart.ViewChartPie;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest
{
    /** With the contacts permission, the name is picked among the phone's contacts, with its e-mail and phone. */
    @Test
    public void newFriendFromContacts()
    {
        // The permission plus the PhoneContacts provider registered under the contacts authority
        // send the screen's contact queries to that provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

        ActAccount account = AppRunner.openNewAccount("Trip");
        AppRunner.tap(account.findViewById(R.id.tabFriends));
        AppRunner.tap(account.findViewById(R.id.fab));
        ActNewFriend edit = AppRunner.next(account);
        AutoCompleteTextView name = edit.findViewById(R.id.autoCompleteFriend);
        name.setText("Ann");
        // The drop-down opens in its own window, the last one added to the window manager; its
        // list is the first child of that window's first child.
        name.showDropDown();
        List<View> windows = ((ShadowWindowManagerImpl)shadowOf(edit.getWindowManager())).getViews();
        ListView suggestions = (ListView)((ViewGroup)((ViewGroup)windows.get(windows.size() - 1)).getChildAt(0)).getChildAt(0);
        // Picking the first suggestion, Ann Smith, fills in her e-mail and phone as well.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        ((EditText)edit.findViewById(R.id.editCoefficient)).setText("2");
        ((EditText)edit.findViewById(R.id.autocompleteGroup).findViewById(R.id.edit)).setText("Smith");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, account);
        // The name, e-mail and phone come from the contact, the coefficient is the typed 2, the
        // contact key is the contact's lookup value "ann", and the group holds "Smith".
        assertEquals("Ann Smith|ann@example.org|+33 6 12 34 56 78|2.0|ann|Smith", AppRunner.query("select name || '|' || email || '|' || phone || '|' || coeff || '|' || contact_key || '|' || group_id from friend"));
    }

    static View row(ActAccount account, String name)
    {
        // The friends tab is opened first so the row is in the view tree.
        AppRunner.tap(account.findViewById(R.id.tabFriends));
        return AppRunner.item(account.getWindow().getDecorView(), name);
    }

    static void yes()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitUntil(() -> true);
    }

    /** An empty name keeps the new friend screen open with the code's message. */
    @Test
    public void newFriendWithoutName()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        AppRunner.tap(account.findViewById(R.id.tabFriends));
        AppRunner.tap(account.findViewById(R.id.fab));
        ActNewFriend edit = AppRunner.next(account);
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        // The screen stays open and the toast shows the empty name message.
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.toastFriendNameEmpty), ShadowToast.getTextOfLatestToast());
    }

    /** A changed default coefficient, once the offer is accepted, also updates the friend's operations; the stored mobile stays. */
    @Test
    public void editFriendUpdatesCoefficients()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        Friend ann = AppRunner.addFriend(account, "Ann");
        Friend bob = AppRunner.addFriend(account, "Bob");
        AppRunner.operation(Operation.Type.TYP_EXPENSE, "Taxi", null, null, ann, 30, 1, bob, 0, 1);
        // The mobile is set on the object directly, so the check below shows that the edit keeps
        // it.
        ann.setMobile("+41 79 123 45 67");
        row(account, "Ann").performLongClick();
        AppRunner.menu(R.string.buttonEditFriend);
        ActEditFriend edit = AppRunner.next(account);
        ((EditText)edit.findViewById(R.id.editCoefficient)).setText("2");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        // Accepts the offer to change the coefficient in the friend's operations too.
        yes();
        AppRunner.back(edit, account);
        // Both the friend's default coeff and his allotment's coef are 2.0, and the phone is
        // unchanged.
        assertEquals("2.0 2.0 +41 79 123 45 67", AppRunner.query("select cast(coeff as real) || ' ' || cast(coef as real) || ' ' || phone from friend, allotment where name = ? and friend_id = friend.uid", "Ann"));
        // Read as Ann paying the 30 split 2:1 with Bob after the update, her share is 20 and she
        // gets back 10; before the change it would have been 15.
        assertEquals("+$10", ((TextView)row(account, "Ann").findViewById(R.id.textBalance)).getText().toString());
    }

    /** A tap on a friend shows his balance, his operations and the pie of his categories. */
    @Test
    public void viewFriend()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        Friend ann = AppRunner.addFriend(account, "Ann");
        Friend bob = AppRunner.addFriend(account, "Bob");
        List<Category> categories = ann.getAccount().getCategories().getList();
        AppRunner.operation(Operation.Type.TYP_EXPENSE, "Taxi", null, categories.get(0), ann, 30, 1, bob, 0, 1);
        AppRunner.operation(Operation.Type.TYP_EXPENSE, "Lunch", null, categories.get(1), bob, 10, 1, ann, 0, 1);
        row(account, "Ann").performClick();
        ActFriend view = AppRunner.next(account);
        // Read as Ann paying 30 split evenly (+15) and Bob paying 10 split evenly (-5), Ann is
        // owed 10, hence the must-receive text.
        assertEquals("$10", ((TextView)view.findViewById(R.id.textBalance)).getText().toString());
        assertEquals(view.getString(R.string.textActionMustReceive), ((TextView)view.findViewById(R.id.textAction)).getText().toString());
        // One slice for each of the two categories used.
        assertEquals(2, ((ViewChartPie)view._footer.findViewById(R.id.chartPie)).getValues().size());
        AppRunner.find(view.findViewById(R.id.listOperations), "Lunch");
    }

    /** A friend without operations is deleted from the long-press menu once confirmed. */
    @Test
    public void deleteFriend()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        AppRunner.addFriend(account, "Ann");
        row(account, "Ann").performLongClick();
        AppRunner.menu(R.string.buttonDeleteFriend);
        yes();
        // Gone from both the database and the list.
        assertNull(AppRunner.query("select name from friend where name = ?", "Ann"));
        assertNull(AppRunner.find(account.getWindow().getDecorView(), "Ann"));
    }

    /** Deleting a friend with operations offers the merge; his operations move to the chosen friend. */
    @Test
    public void mergeFriend()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        Friend ann = AppRunner.addFriend(account, "Ann");
        Friend bob = AppRunner.addFriend(account, "Bob");
        // Ann has an operation, so deleting her leads to the merge screen instead of a plain
        // delete.
        AppRunner.operation(Operation.Type.TYP_EXPENSE, "Taxi", null, null, ann, 30, 1);
        row(account, "Ann").performLongClick();
        AppRunner.menu(R.string.buttonDeleteFriend);
        yes();
        ActMergeFriend merge = AppRunner.next(account);
        AppRunner.tap(merge.findViewById(R.id.layoutFriendList), "Bob");
        yes();
        // The merge screen closes after the second confirmation.
        assertTrue(merge.isFinishing());
        assertNull(AppRunner.query("select name from friend where name = ?", "Ann"));
        // The only allotment now points to Bob.
        assertEquals(bob.getId().toString(), AppRunner.query("select friend_id from allotment"));
    }

    /** The wallet amount in the friend's header opens the wallet: cash per currency and its real cost. */
    @Test
    public void wallet()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        Friend ann = AppRunner.addFriend(account, "Ann");
        Currency euro = new Currency();
        euro.setAccount(ann.getAccount());
        euro.setName("€");
        euro.setRate(0.8);
        // A euro currency in the account at rate 0.8.
        euro.addToData(true);
        AppRunner.operation(Operation.Type.TYP_WITHDRAWAL, "Cash", euro, null, ann, 100, 0);
        row(account, "Ann").performClick();
        ActFriend friend = AppRunner.next(account);
        // The first entry in the header's wallet area opens the wallet.
        AppRunner.tap(((ViewGroup)friend._header.findViewById(R.id.layoutWalletContent)).getChildAt(0));
        ActWallet wallet = AppRunner.next(friend);
        assertEquals("100€", ((TextView)wallet.findViewById(R.id.textAmount)).getText().toString());
        // The real cost is 100 / 0.8 = 125 dollars.
        assertEquals("$125", ((TextView)wallet.findViewById(R.id.textRealCost)).getText().toString());
        AppRunner.find(wallet.findViewById(R.id.listOperations), "Cash");
    }

    /** The phone's contacts: Ann Smith, with one e-mail address and one mobile number. */
    public static class PhoneContacts extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // One column set serves all three URIs; columns that a row does not use are null.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "lookup", "data1", "is_primary", "data2", "data3" });
            // Each known URI gets one row with contact id 7, which ties the e-mail and phone rows
            // to the contact; any other URI gets an empty cursor.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
                cursor.addRow(new Object[] { 7L, "Ann Smith", "ann", null, 0, 0, null });
            else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI))
                cursor.addRow(new Object[] { 7L, null, null, "ann@example.org", 1, ContactsContract.CommonDataKinds.Email.TYPE_HOME, null });
            else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                cursor.addRow(new Object[] { 7L, null, null, "+33 6 12 34 56 78", 1, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null });
            return cursor;
        }

        /**
         * onCreate returns true so the provider can be used; the write and type methods do
         * nothing, as the tests only read.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
