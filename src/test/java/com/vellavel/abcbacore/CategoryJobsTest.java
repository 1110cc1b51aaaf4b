/*
 * Tests of the category screens. Each starts from a new account named Trip, created through the
 * launcher and the new account screen. categoriesPage opens that account on its categories tab.
 * row finds a category's tappable row by its shown text and fails the test when nothing shows it,
 * so a bare row call is itself an assertion. Stored results are checked with SQL queries on the
 * app database, and screens with the found views; the edit, view and delete tests expect a
 * category named Gifts on the fresh account.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest
{
    static ActAccount categoriesPage()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        AppRunner.tap(account.findViewById(R.id.tabCategories));
        return account;
    }

    static View row(ActAccount account, String name)
    {
        // item looks in a showing dialog first, then in the whole window, and climbs to the
        // nearest ancestor with a click listener. The result is the whole row, ready for
        // performClick or performLongClick.
        return AppRunner.item(account.getWindow().getDecorView(), name);
    }

    /** The categories page's button opens the new category screen; name and picked icon are stored and listed. */
    @Test
    public void newCategoryFromCategoriesPage()
    {
        ActAccount account = categoriesPage();
        AppRunner.tap(account.findViewById(R.id.fab));
        ActNewCategory edit = AppRunner.next(account);
        ((EditText)edit.findViewById(R.id.editName)).setText("Boat");
        AppRunner.tap(edit.findViewById(R.id.buttonIcon));
        // The icon button opens a dialog whose content holds rows of icons. The tap picks the
        // second icon of the first row, which the assert expects to be entry 1 of
        // getCategoryIcons.
        LinearLayout icons = ShadowDialog.getLatestDialog().findViewById(R.id.layoutContent);
        AppRunner.tap(((LinearLayout)icons.getChildAt(0)).getChildAt(1));
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        // back fails unless the editor finished, then hands its result to the account screen and
        // resumes it before the row lookup.
        AppRunner.back(edit, account);
        assertEquals(edit._app.getCategoryIcons()[1], AppRunner.query("select icon from category where name = ?", "Boat"));
        // row throws when nothing shows the name, so this call is the check that Boat is listed.
        row(account, "Boat");
    }

    /** An empty name keeps the new category screen open with the code's message. */
    @Test
    public void newCategoryWithoutName()
    {
        ActAccount account = categoriesPage();
        AppRunner.tap(account.findViewById(R.id.fab));
        ActNewCategory edit = AppRunner.next(account);
        // Confirming with the name left empty must keep the screen open.
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.dialogPleaseEnterAName), ShadowToast.getTextOfLatestToast());
    }

    /** The category picker of a new operation adds a category, lists it, and gives it to the operation. */
    @Test
    public void newCategoryFromPicker()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        AppRunner.tap(account.findViewById(R.id.fab));
        ActNewOperation operation = AppRunner.next(account);
        AppRunner.tap(operation.findViewById(R.id.buttonCategory));
        ActCategoryPicker picker = AppRunner.next(operation);
        AppRunner.tap(picker.findViewById(R.id.fab));
        ActNewCategory edit = AppRunner.next(picker);
        ((EditText)edit.findViewById(R.id.editName)).setText("Boat");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        // The result goes to the picker, not the operation screen, because the picker started the
        // editor.
        AppRunner.back(edit, picker);
        assertEquals("Boat", AppRunner.query("select name from category where name = ?", "Boat"));
        // Tapping the new name in the picker chooses it, and the operation held by the app's
        // operation editor must then carry that category.
        AppRunner.tap(picker.getWindow().getDecorView(), "Boat");
        assertEquals("Boat", operation._app.getOperationEditor().getOperation().getCategory().getName());
    }

    /** The long-press menu's edit renames the category. */
    @Test
    public void editCategory()
    {
        ActAccount account = categoriesPage();
        // A long press opens a menu shown as the latest dialog; menu taps its entry by the text of
        // the string resource.
        row(account, "Gifts").performLongClick();
        AppRunner.menu(R.string.buttonEditCategory);
        ActEditCategory edit = AppRunner.next(account);
        ((EditText)edit.findViewById(R.id.editName)).setText("Presents");
        AppRunner.tap(edit.findViewById(R.id.imageConfirm));
        AppRunner.back(edit, account);
        assertEquals("Presents", AppRunner.query("select name from category where name = ?", "Presents"));
        // query returns null when no row matches, so this shows the old name is gone from the
        // table.
        assertNull(AppRunner.query("select name from category where name = ?", "Gifts"));
        row(account, "Presents");
    }

    /** A tap on a category shows its operations and total. */
    @Test
    public void viewCategory()
    {
        ActAccount account = categoriesPage();
        Friend ann = AppRunner.addFriend(account, "Ann");
        // get throws if the fresh account has no category named Gifts.
        Category gifts = account._app.getCurrentAccount().getCategories().getList().stream().filter(c -> c.getName().equals("Gifts")).findFirst().get();
        // Ann pays 30 with coefficient 1 in the only allotment, so the category view must show a
        // total of $30 from one operation.
        AppRunner.operation(Operation.Type.TYP_EXPENSE, "Flowers", null, gifts, ann, 30, 1);
        // The operation was stored directly in the data, not through the screen. updateViews and a
        // fresh tab tap refresh the page before the row is clicked.
        account.updateViews();
        AppRunner.tap(account.findViewById(R.id.tabCategories));
        row(account, "Gifts").performClick();
        ActCategory view = AppRunner.next(account);
        assertEquals("$30", ((TextView)view.findViewById(R.id.textTotalExpense)).getText().toString());
        assertEquals("1", ((TextView)view.findViewById(R.id.textOperationCount)).getText().toString());
        assertEquals(View.VISIBLE, AppRunner.find(view.findViewById(R.id.listOperations), "Flowers").getVisibility());
    }

    /** The long-press menu's delete, once confirmed, removes the category. */
    @Test
    public void deleteCategory()
    {
        ActAccount account = categoriesPage();
        row(account, "Gifts").performLongClick();
        AppRunner.menu(R.string.buttonDeleteCategory);
        // The positive button of the confirmation dialog carries out the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // With a condition that is already true, waitUntil skips its loop and idles the main
        // looper once, so queued deletion and refresh work runs before the checks.
        AppRunner.waitUntil(() -> true);
        assertNull(AppRunner.query("select name from category where name = ?", "Gifts"));
        // find searches the whole window, hidden views included, so null means no view still shows
        // the name.
        assertNull(AppRunner.find(account.getWindow().getDecorView(), "Gifts"));
    }
}
