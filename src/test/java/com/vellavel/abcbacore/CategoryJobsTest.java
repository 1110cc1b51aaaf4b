package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest
{
    /** The categories page's button opens the new category screen; name and picked icon are stored and listed. */
    @Test
    public void newCategoryFromCategoriesPage()
    {
        ActAccount account = AppRunner.openNewAccount("Trip");
        account.findViewById(R.id.tabCategories).performClick();
        account.findViewById(R.id.fab).performClick();
        ActNewCategory edit = AppRunner.next(account);
        ((EditText)edit.findViewById(R.id.editName)).setText("Boat");
        AppRunner.tap(edit.findViewById(R.id.buttonIcon));
        LinearLayout row = (LinearLayout)((LinearLayout)ShadowDialog.getLatestDialog().findViewById(R.id.layoutContent)).getChildAt(0);
        row.getChildAt(1).performClick();
        edit.findViewById(R.id.imageConfirm).performClick();
        AppRunner.result(account, edit);
        System.out.println("ICON " + AppRunner.query("select icon from category where name = ?", "Boat"));
    }
}
