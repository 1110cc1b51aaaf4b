/*
 * Robolectric tests that drive the account list screen through AppRunner: a test starts the list,
 * creates the account "Trip" and acts on it through taps, the long-press menu, dialogs and the
 * drawer. Each test then checks what the screen shows and, through reload, what a fresh AbcbaData
 * reads from the database. The helpers editFromList, reload, addOperations and tapDrawer are
 * shared by these tests, and AccountMenuTest reuses reload.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric gives each test a new application and storage, so every test starts with no
 * accounts; the get(0) checks rely on this.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListTest
{
    /** Opens the account editor from the long-press menu of the account Trip. */
    static ActEditAccount editFromList(ActAccountList list)
    {
        // Long-pressing the row opens the account's menu, whose button is then found by its label.
        AppRunner.item(list.getWindow().getDecorView(), "Trip").performLongClick();
        AppRunner.tap(null, list.getString(R.string.buttonEditAccount));
        // Returns the ActEditAccount that the menu tap started.
        return AppRunner.next(list);
    }

    /** The accounts a new start reads from the database. */
    static AbcbaData reload()
    {
        // A new AbcbaData filled from the database, not the screen's in-memory data, so assertions
        // prove what was saved.
        AbcbaData data = new AbcbaData(RuntimeEnvironment.getApplication());
        data.initFromDb();
        return data;
    }

    /** Adds named operations to the account, as the operation screens would. */
    static void addOperations(Account account, int count)
    {
        for (int i = 0; i < count; i++) {
            Operation operation = new Operation();
            operation.setAccount(account);
            operation.setTitle("Taxi " + i);
            // Each operation is titled "Taxi 0", "Taxi 1" and so on, with no amount set.
            operation.addToData(true);
        }
        // Invalidating and recalculating makes derived values, such as the operation count a row
        // shows, include the new operations.
        account.invalidate();
        account.getData().calculate();
    }

    @Test
    public void createAccount()
    {
        ActAccountList list = AppRunner.start();
        AppRunner.newAccount(list, "Trip");
        assertNotNull(AppRunner.find(list.getWindow().getDecorView(), "Trip"));
        Account account = reload().getAccounts().getList().get(0);
        assertEquals("Trip", account.getName());
        // A new account gets the default category list, 7 entries when no defaults have been
        // saved; newAccountTakesSavedDefaults covers the saved case.
        assertEquals(7, account.getCategoryCount());
    }

    @Test
    public void editAccountFromList()
    {
        ActAccountList list = AppRunner.start();
        AppRunner.newAccount(list, "Trip");
        ActEditAccount edit = editFromList(list);
        ((EditText)edit.findViewById(R.id.editName)).setText("Holidays");
        ((EditText)edit.findViewById(R.id.descriptionEdit)).setText("Summer");
        edit.findViewById(R.id.imageConfirm).performClick();
        // Returning to the list must show the new name before the database is checked.
        AppRunner.back(edit, list);
        assertNotNull(AppRunner.find(list.getWindow().getDecorView(), "Holidays"));
        Account account = reload().getAccounts().getList().get(0);
        assertEquals("Holidays", account.getName());
        assertEquals("Summer", account.getDescription());
    }

    /** Cancelling an edit puts back what the screen wrote into the account when it paused. */
    @Test
    public void cancelEditRevertsAccount()
    {
        ActAccountList list = AppRunner.start();
        AppRunner.newAccount(list, "Trip");
        ActEditAccount edit = editFromList(list);
        ((EditText)edit.findViewById(R.id.editName)).setText("Holidays");
        // Pausing makes the screen write "Holidays" into the account, so the cancel below has a
        // change to undo.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit);
        edit.findViewById(R.id.imageCancel).performClick();
        AppRunner.back(edit, list);
        // Checks both the list's in-memory account and the database copy, because the pause
        // changed the former.
        assertEquals("Trip", list._data.getAccounts().getList().get(0).getName());
        assertEquals("Trip", reload().getAccounts().getList().get(0).getName());
    }

    @Test
    public void cloneAccount()
    {
        ActAccountList list = AppRunner.start();
        // The account gets 2 operations so the test can check that the clone copies them.
        addOperations(AppRunner.newAccount(list, "Trip"), 2);
        AppRunner.item(list.getWindow().getDecorView(), "Trip").performLongClick();
        AppRunner.tap(null, list.getString(R.string.buttonCloneAccount));
        ((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.editName)).setText("Trip 2");
        ShadowDialog.getLatestDialog().findViewById(R.id.imageConfirm).performClick();
        // The clone appears only after work the test cannot idle directly, so the test polls until
        // the "Trip 2" row exists.
        AppRunner.waitUntil(() -> AppRunner.find(list.getWindow().getDecorView(), "Trip 2") != null);
        AbcbaData saved = reload();
        assertEquals(2, saved.getAccounts().getList().size());
        // Both the original and the clone must hold the 2 operations.
        for (Account account : saved.getAccounts().getList())
            assertEquals(2, account.getOperationCount());
    }

    @Test
    public void deleteAccount()
    {
        ActAccountList list = AppRunner.start();
        AppRunner.newAccount(list, "Trip");
        AppRunner.item(list.getWindow().getDecorView(), "Trip").performLongClick();
        AppRunner.tap(null, list.getString(R.string.buttonDeleteAccount));
        // Confirms the delete question; idling the main looper then runs the posted removal before
        // the row is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppRunner.find(list.getWindow().getDecorView(), "Trip"));
        assertEquals(0, reload().getAccounts().getList().size());
    }

    /** Leaving the new account screen with Back asks whether to keep the valid account. */
    @Test
    public void backFromNewAccountAsksToSave()
    {
        ActAccountList list = AppRunner.start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = AppRunner.next(list);
        ((EditText)edit.findViewById(R.id.editName)).setText("Trip");
        // Back on a screen holding a valid name raises the save question on the list; pausing and
        // returning to the list are needed before that dialog can be answered.
        edit.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit);
        AppRunner.back(edit, list);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trip", reload().getAccounts().getList().get(0).getName());
    }

    /** A row shows the icon, the operation count, the balance, and dims the badges that don't apply. */
    @Test
    public void rowShowsCountBalanceAndBadges()
    {
        ActAccountList list = AppRunner.start();
        Account trip = AppRunner.newAccount(list, "Trip");
        addOperations(trip, 2);
        AppRunner.resume(list);
        // Searches from the window's root view, which contains the single account row.
        View row = list.findViewById(R.id.imageBackup).getRootView();
        assertNotNull(((ImageView)list.findViewById(R.id.image)).getDrawable());
        assertNotNull(AppRunner.find(row, "2 operations"));
        // The 2 operations have no amounts, so the balance is 0 formatted in the account's default
        // currency.
        assertNotNull(AppRunner.find(row, trip.getDefaultCurrency().formatPrice(0)));
        // An alpha of 0.15 marks a badge as dimmed: a new account is neither backed up nor shared.
        assertEquals(0.15f, list.findViewById(R.id.imageBackup).getAlpha(), 0.001);
        assertEquals(0.15f, list.findViewById(R.id.imageShare).getAlpha(), 0.001);
    }

    @Test
    public void badgeOpensLegend()
    {
        ActAccountList list = AppRunner.start();
        AppRunner.newAccount(list, "Trip");
        // Tapping a badge opens a dialog whose content layout explains the badges.
        list.findViewById(R.id.imageBackup).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.layoutContent));
    }

    /** Taps a drawer entry: the drawer list reads taps from its touch events. */
    static void tapDrawer(ActAccountList list, int label)
    {
        RecyclerView drawer = list.findViewById(R.id.drawerList);
        View row = AppRunner.find(drawer, list.getString(label));
        // Climbs from the label to the drawer's direct child, because only that view's left and
        // top are in the drawer's coordinates, where the touch events are placed.
        while (row.getParent() != drawer)
            row = (View)row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the row's centre, which the drawer reads as a tap.
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerItems()
    {
        ActAccountList list = AppRunner.start();
        tapDrawer(list, R.string.navitemSettings);
        // getNextStartedActivity returns started intents in order, so each check reads the intent
        // from the tap just made.
        assertEquals(ActSettings.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        tapDrawer(list, R.string.navitemPrivacyPolicy);
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(list.getString(R.string.urlPrivacyPolicy), browse.getDataString());
        // Without the unlock app there is nothing to move to.
        assertNull(AppRunner.find(list.findViewById(R.id.drawerList), list.getString(R.string.navitemMigrate)));
        tapDrawer(list, R.string.navitemMyEvents);
        // My events keeps the list screen open and only resets its title.
        assertEquals(list.getString(R.string.titleAccountList), list.getSupportActionBar().getTitle());
        tapDrawer(list, R.string.navitemImport);
        // Import opens ActLocked instead of an import screen.
        assertEquals(ActLocked.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
