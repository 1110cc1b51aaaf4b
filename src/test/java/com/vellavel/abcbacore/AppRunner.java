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

    /** The first view under root (or under the latest dialog when root is null) whose text is the given one. */
    public static View find(View root, String text)
    {
        return find(root, false, shows(text));
    }

    private static java.util.function.Predicate<View> shows(String text)
    {
        return view -> view instanceof TextView && text.equals(((TextView)view).getText().toString());
    }

    /** The first view under root (or under the latest dialog when root is null) that matches, among the shown ones if asked. */
    public static View find(View root, boolean shown, java.util.function.Predicate<View> match)
    {
        if (root == null)
            root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (shown && root.getVisibility() != View.VISIBLE)
            return null;
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
                View found = find(((ViewGroup)root).getChildAt(i), shown, match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The view showing the text, or its nearest ancestor that takes taps, in the latest dialog if it shows, else under the given root. */
    public static View item(View root, String text)
    {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), true, shows(text)) : null;
        if (found == null && root != null)
            found = find(root, true, shows(text));
        if (found == null)
            throw new AssertionError("nothing shows " + text);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View)
            found = (View)found.getParent();
        return found;
    }

    /** Taps the view showing the text, in the latest dialog if it shows, else under the given root. */
    public static void tap(View root, String text)
    {
        tap(item(root, text));
    }

    /** Taps the entry with the given text in the latest dialog (a contextual menu, a choice). */
    public static void menu(int textRes)
    {
        tap(null, RuntimeEnvironment.getApplication().getString(textRes));
    }

    /** Taps the view where it takes taps: itself, or its first inner view with a listener (the face of an ImageTextButton); a compound button toggles. */
    public static void tap(View view)
    {
        View face = find(view, false, View::hasOnClickListeners);
        if (face == null && !(view instanceof android.widget.CompoundButton))
            throw new AssertionError("nothing listens to " + view);
        (face != null ? face : view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of the finished activity back to the one that started it, which pauses before and resumes after. */
    public static void back(Activity from, Activity to)
    {
        if (!from.isFinishing())
            throw new AssertionError(from + " did not finish");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        resume(to);
    }

    /** Resumes the activity, as when the one it started without asking a result closes. */
    public static void resume(Activity activity)
    {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of the first row the query gives in the app's database, or null. */
    public static String query(String sql, String... args)
    {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("abcba.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally {
            db.close();
        }
    }

    /** Creates an account with these friends through the list's add button and the new account screen. */
    public static Account newAccount(ActAccountList list, String name, String... friends)
    {
        list.findViewById(R.id.fab).performClick();
        ActNewAccount edit = next(list);
        ((EditText)edit.findViewById(R.id.editName)).setText(name);
        for (String friend : friends) {
            ViewAutoCompleteContact field = edit.findViewById(R.id.autocompleteFriend1);
            field.setText(friend);
            tap(field.findViewById(R.id.buttonAddFriend));
            Activity newFriend = next(edit);
            newFriend.findViewById(R.id.imageConfirm).performClick();
            back(newFriend, edit);
        }
        edit.findViewById(R.id.imageConfirm).performClick();
        back(edit, list);
        return list._data.getAccounts().getList().get(0);
    }

    /** Creates an account through the launcher's new account screen, then opens it from the list. */
    public static ActAccount openNewAccount(String name)
    {
        ActAccountList list = start();
        newAccount(list, name);
        RecyclerView accounts = (RecyclerView)list.getSupportFragmentManager().findFragmentById(R.id.layoutContent).getView();
        accounts.getChildAt(accounts.getChildCount() - 1).performClick();
        return next(list);
    }

    /** Adds a friend with the friends page's button and the new friend screen. */
    public static Friend addFriend(ActAccount account, String name)
    {
        tap(account.findViewById(R.id.tabFriends));
        tap(account.findViewById(R.id.fab));
        ActNewFriend edit = next(account);
        ((TextView)edit.findViewById(R.id.autoCompleteFriend)).setText(name);
        tap(edit.findViewById(R.id.imageConfirm));
        back(edit, account);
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
