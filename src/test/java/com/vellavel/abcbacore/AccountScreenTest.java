/*
 * Tests that drive the account screen through AppRunner. openAccount builds an account directly in
 * the data model, saves and recalculates it, then opens it from the list screen the launcher
 * started, so each test begins on that account's pages. One test records an operation through the
 * operation screen, then walks the five tabs and opens the pie chart in full screen. The landscape
 * test sends real touch events through the window and compares the window rectangles of the tapped
 * tab row and the selector. bounds supplies those rectangles, and touch taps a view's centre, then
 * runs looper time and draw, measure and layout passes so positions are current before the
 * asserts.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest
{
    /** Creates an account with the given friends and a second currency (USD, 2 for 1), as the account screens leave it, and opens it from the list. */
    static ActAccount openAccount(String... friends)
    {
        // AppRunner.start clears cached folders, launches the manifest's launcher and waits for
        // the splash screen to finish, so list._data is loaded before the account is added to it.
        ActAccountList list = AppRunner.start();
        Account account = new Account();
        account.setData(list._data);
        account.addToData(true);
        account.setName("Trip");
        for (String name : friends)
        {
            Friend friend = new Friend();
            friend.setAccount(account);
            friend.setName(name);
            friend.addToData(true);
        }
        Currency dollar = new Currency();
        dollar.setAccount(account);
        dollar.setName("USD");
        dollar.setRate(2);
        dollar.addToData(true);
        // The default categories fill the category picker; fivePagesAndFullScreenPie picks the
        // third child of its content.
        account.createDefaultCategories(list);
        // Saving lets stored find this account, since stored reads the database back through a
        // fresh data load.
        list._data.saveToDb();
        list._data.calculate();
        // onAccountClick starts the account screen, and AppRunner.next builds the activity the
        // list started last, throwing an AssertionError if none was started.
        list.onAccountClick(account);
        return AppRunner.next(list);
    }

    /** The account as the database holds it, read back by a fresh data load. */
    static Account stored(Account account)
    {
        return AccountListTest.reload().getAccounts().get(account.getId());
    }

    /**
     * One expense with a picked category, paid in cash by Bob and shared by both friends, gives
     * the categories page data for its pie before the pages are checked.
     */
    @Test
    public void fivePagesAndFullScreenPie()
    {
        ActAccount screen = openAccount("Ann", "Bob");
        OperationJobsTest.addExpense(screen, "Lunch", "Ann", "12");
        ActNewOperation edit = OperationJobsTest.newOperation(screen, R.string.textExpense);
        AppRunner.tap(edit.findViewById(R.id.buttonCategory));
        ActCategoryPicker categories = AppRunner.next(edit);
        // Picking a row is expected to finish the picker; back fails unless it did, then hands its
        // result to the operation screen.
        AppRunner.tap(((ViewGroup)categories.findViewById(R.id.layoutContent)).getChildAt(2));
        AppRunner.back(categories, edit);
        AppRunner.tap(edit.findViewById(R.id.buttonPaymentType));
        // With a null root, tap looks only in the latest showing dialog, where the payment type
        // choice lists its cash entry by text.
        AppRunner.tap(null, edit.getString(R.string.buttonPaymentCash));
        OperationJobsTest.pay(edit, "Bob", "20");
        for (String friend : new String[] {"Ann", "Bob"})
        {
            CheckBox check = OperationJobsTest.row(edit, R.id.layoutParticipantParent, friend).findViewById(R.id.checkSelect);
            // A tap toggles the box, so only unchecked boxes are tapped; tapping a checked one
            // would drop that friend from the operation.
            if (!check.isChecked())
                AppRunner.tap(check);
        }
        OperationJobsTest.confirm(edit, screen);

        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        int[] tabs = {R.id.tabOperations, R.id.tabCategories, R.id.tabFriends, R.id.tabRefunds, R.id.tabAccount};
        // Each tab's index in tabs must equal the page it shows. For example, tabRefunds at index
        // 3 must show page 3 and be marked selected.
        for (int i = 0; i < tabs.length; i++)
        {
            AppRunner.tap(screen.findViewById(tabs[i]));
            assertEquals(i, pager.getCurrentItem());
            assertTrue(screen.findViewById(tabs[i]).isSelected());
        }
        AppRunner.tap(screen.findViewById(R.id.tabCategories));
        View pie = screen.findViewById(R.id.chartCategories);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutChartCategories).getVisibility());
        // Tapping the pie starts ActChart, which AppRunner.next then builds from the screen's last
        // started intent.
        AppRunner.tap(pie);
        ActChart chart = AppRunner.next(screen);
        // Tapping the chart's first content child must finish the chart; nothing else on it is
        // checked.
        AppRunner.tap(((ViewGroup)chart.findViewById(R.id.layoutContent)).getChildAt(0));
        assertTrue(chart.isFinishing());
    }

    /** Turned, the tabs are rows beside the pager: a tap on a row's word or on a tab's picture shows its page, and the selector covers that row. */
    @Test
    @Config(qualifiers = "land")
    public void turnedTabRowsMarkThePageShown()
    {
        ActAccount screen = openAccount("Ann", "Bob");
        screen.onWindowFocusChanged(true);
        ViewPager pager = screen.findViewById(R.id.viewPager);
        View selector = screen.findViewById(R.id.layoutSelector);
        ViewGroup friends = screen.findViewById(R.id.layoutFriends);
        // The second child of the friends row is tapped at its centre. The friends page is pager
        // index 2, and the selector must then cover the whole row, with the same window rectangle.
        touch(screen, friends.getChildAt(1));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(bounds(friends), bounds(selector));
        // The account tab's picture leads to the last page, index 4, and the selector must move to
        // cover the account row.
        touch(screen, screen.findViewById(R.id.tabAccount));
        assertEquals(4, pager.getCurrentItem());
        assertEquals(bounds(screen.findViewById(R.id.layoutAccount)), bounds(selector));
    }

    /**
     * For a view at window point (0, 300) sized 200 by 100, this gives Rect(0, 300, 200, 400), so
     * equal results mean equal position and size.
     */
    static Rect bounds(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A finger's tap on the middle of the view, then the frames that scroll the pager and lay the screen out again. */
    static void touch(Activity activity, View view)
    {
        Rect at = bounds(view);
        View root = activity.getWindow().getDecorView();
        // Both events share one down time, and the up is stamped 50 ms later, so the pair reads as
        // a short tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        // The events go to the decor view, so the window's own hit testing picks the view under
        // the point, as a finger would.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        // Each of the three rounds advances the main looper's clock by 500 ms so that scheduled
        // work such as the pager's scroll runs. It then draws into a throwaway bitmap and measures
        // and lays out the root at its own size, so the positions bounds reads are up to date.
        for (int frame = 0; frame < 3; frame++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
        }
    }
}
