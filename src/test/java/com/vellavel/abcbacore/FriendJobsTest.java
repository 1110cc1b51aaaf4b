package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest
{
    /** With the contacts permission, the name is picked among the phone's contacts, with its e-mail and phone. */
    @Test
    public void newFriendFromContacts()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

        ActAccount account = AppRunner.openNewAccount("Trip");
        AppRunner.tap(account.findViewById(R.id.tabFriends));
        AppRunner.tap(account.findViewById(R.id.fab));
        ActNewFriend edit = AppRunner.next(account);
        AutoCompleteTextView name = edit.findViewById(R.id.autoCompleteFriend);
        name.setText("Ann");
        name.showDropDown();
        List<View> windows = ((ShadowWindowManagerImpl)shadowOf(edit.getWindowManager())).getViews();
        ListView suggestions = (ListView)((ViewGroup)((ViewGroup)windows.get(windows.size() - 1)).getChildAt(0)).getChildAt(0);
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        ((EditText)edit.findViewById(R.id.editCoefficient)).setText("2");
        ((EditText)edit.findViewById(R.id.autocompleteGroup).findViewById(R.id.edit)).setText("Smith");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.result(account, edit);
        assertEquals("Ann Smith|ann@example.org|+33 6 12 34 56 78|2.0|ann|Smith", AppRunner.query("select name || '|' || email || '|' || phone || '|' || coeff || '|' || contact_key || '|' || group_id from friend"));
    }

    /** The phone's contacts: Ann Smith, with one e-mail address and one mobile number. */
    public static class PhoneContacts extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "lookup", "data1", "is_primary", "data2", "data3" });
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
                cursor.addRow(new Object[] { 7L, "Ann Smith", "ann", null, 0, 0, null });
            else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI))
                cursor.addRow(new Object[] { 7L, null, null, "ann@example.org", 1, ContactsContract.CommonDataKinds.Email.TYPE_HOME, null });
            else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                cursor.addRow(new Object[] { 7L, null, null, "+33 6 12 34 56 78", 1, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
