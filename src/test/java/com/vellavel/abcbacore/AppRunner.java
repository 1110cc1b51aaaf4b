package com.vellavel.abcbacore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user starts it: the launcher activity from the manifest, then every activity
 * it starts, driven through Robolectric's main looper.
 */
public class AppRunner
{
    /** Starts the launcher activity of the manifest and lets the splash screen load the data. */
    public static ActAccountList start()
    {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        freshProcess();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<ActAccountList> list = Robolectric.buildActivity(ActAccountList.class, launch).setup();
        Intent splash = shadowOf(list.get()).peekNextStartedActivity();
        if (splash != null && splash.getComponent() != null) {
            Activity splashScreen = launch(shadowOf(list.get()).getNextStartedActivity());
            waitUntil(splashScreen::isFinishing);
            list.pause().resume();
        }
        return list.get();
    }

    /** Builds and starts the activity the intent names. */
    public static <T extends Activity> T launch(Intent intent)
    {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity started by " + from);
        return launch(intent);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitUntil(java.util.function.BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a PNG of what the activity shows. */
    public static void screenshot(Activity activity, File file) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }



    /** Taps (or long-presses) the view showing the text, as the user would: on its nearest listening parent. */
    public static void click(View root, String text, boolean longPress)
    {
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("no view shows " + text);
        while (!(longPress ? view.isLongClickable() : view.hasOnClickListeners()))
            view = (View)view.getParent();
        if (longPress)
            view.performLongClick();
        else
            view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns this app into another phone: keeps this phone's database under the name save, takes
     * the one kept under load (a new phone if none), with new data, update and GCM managers (a new
     * GCM registration), no Drive account chosen, not started yet.
     */
    public static void switchPhone(String save, String load) throws Exception
    {
        AppAbcba app = (AppAbcba) RuntimeEnvironment.getApplication();
        File db = app.getDatabasePath("abcba.db");
        for (String suffix : new String[] { "", "-journal", "-wal", "-shm" }) {
            new File(db.getPath() + suffix).renameTo(new File(db.getParent(), save + suffix));
            new File(db.getParent(), load + suffix).renameTo(new File(db.getPath() + suffix));
        }
        app.getSharedPreferences("GcmManager", 0).edit().clear().commit();
        app.getSharedPreferences("DriveRestManager", 0).edit().clear().commit();
        set(app, "_data", new com.vellavel.abcbacore.business.AbcbaData(app));
        set(app, "_updateManager", new com.vellavel.abcbacore.helper.UpdateManager(app));
        set(app, "_gcmManager", new com.vellavel.abcbacore.helper.GcmManager(app));
        waitUntil(app.getGcmManager()::isReady);
    }

    private static void set(Object target, String field, Object value) throws Exception
    {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A new process on a device: the folders FileManager and FileProvider cache belong to the previous test. */
    public static void freshProcess()
    {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>)cache.get(null)).clear();
            for (String name : new String[] { "_dirLog", "_dirReceipts", "_dirTmp" }) {
                java.lang.reflect.Field field = com.vellavel.abcbacore.helper.FileManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the view showing the text, or its nearest ancestor that takes clicks, in the latest dialog or else the given root. */
    public static void tap(View root, String text)
    {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? findShown(dialog.getWindow().getDecorView(), text) : null;
        if (found == null && root != null)
            found = findShown(root, text);
        if (found == null)
            throw new AssertionError("nothing shows " + text);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View)
            found = (View)found.getParent();
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findShown(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView)view).getText().toString()))
            return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Hands the result of the finished activity back to the one that started it, which then resumes. */
    public static void back(Activity from, Activity to)
    {
        if (!from.isFinishing())
            throw new AssertionError(from + " did not finish");
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        resume(to);
    }

    /** Resumes the activity, as when the one it started without asking a result closes. */
    public static void resume(Activity activity)
    {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view where it takes clicks: its first view with a listener (inner for compound buttons), else itself. */
    public static void press(View view)
    {
        View target = clickable(view);
        (target != null ? target : view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View view)
    {
        if (view.hasOnClickListeners())
            return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Hands the result the child activity set back to the activity that started it. */
    public static void result(Activity parent, Activity child)
    {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First column of the first row that the query finds in the app's database, or null. */
    public static String query(String sql, String... args)
    {
        try (android.database.Cursor c = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("abcba.db").getPath(), null, SQLiteDatabase.OPEN_READONLY).rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Creates an account through the launcher's new account screen, then opens it from the list. */
    public static ActAccount openNewAccount(String name)
    {
        ActAccountList list = start();
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = next(list);
        ((EditText)edit.findViewById(R.id.editName)).setText(name);
        edit.findViewById(R.id.imageConfirm).performClick();
        result(list, edit);
        RecyclerView accounts = (RecyclerView)list.getSupportFragmentManager().findFragmentById(R.id.layoutContent).getView();
        accounts.getChildAt(accounts.getChildCount() - 1).performClick();
        return next(list);
    }

    /** Taps the entry with the given text in the latest contextual menu (DlgContextual). */
    public static void menu(int textRes)
    {
        tap(item(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(textRes)));
    }

    /** The tappable row under root that shows the given text. */
    public static View item(View root, String text)
    {
        View item = find(root, text);
        while (!item.hasOnClickListeners())
            item = (View)item.getParent();
        return item;
    }

    /** The first view under root (or under the latest dialog when root is null) whose text is the given one. */
    public static View find(View root, String text)
    {
        if (root == null)
            root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (root instanceof TextView && text.equals(((TextView)root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
                View found = find(((ViewGroup)root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
    /** Taps the view, or the face of an ImageTextButton, which takes its taps. */
    public static void tap(View view)
    {
        View face = view instanceof com.vellavel.lib.gui.ImageTextButton ? view.findViewById(R.id.layoutBackground) : view;
        face.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
    /** Adds a friend with the friends page's button and the new friend screen. */
    public static Friend addFriend(ActAccount account, String name)
    {
        tap(account.findViewById(R.id.tabFriends));
        tap(account.findViewById(R.id.fab));
        ActNewFriend edit = next(account);
        ((TextView)edit.findViewById(R.id.autoCompleteFriend)).setText(name);
        tap(edit.findViewById(R.id.imageConfirm));
        result(account, edit);
        return edit._app.getFriendEditor().getFriend();
    }

    /**
     * Stores an operation as the operation screen leaves it, then recalculates the account: each
     * friend comes with what he paid and his share coefficient.
     */
    public static Operation operation(Operation.Type type, String title, Currency currency, Category category, Object... friendPaidShare)
    {
        Account account = ((Friend)friendPaidShare[0]).getAccount();
        Operation operation = new Operation();
        operation.setAccount(account);
        operation.setType(type);
        operation.setTitle(title);
        operation.setCurrency(currency);
        operation.setCategory(category);
        operation.addToData(true);
        for (int i = 0; i < friendPaidShare.length; i += 3) {
            Allotment allotment = new Allotment();
            allotment.setOperation(operation);
            allotment.setFriend((Friend)friendPaidShare[i]);
            allotment.setExpense(((Number)friendPaidShare[i + 1]).doubleValue());
            allotment.setCoefficient(((Number)friendPaidShare[i + 2]).doubleValue());
            allotment.setIsCoefficient(true);
            allotment.addToData(true);
        }
        operation.calculate();
        operation.invalidate();
        account.getData().saveToDb();
        account.calculate();
        return operation;
    }
}
