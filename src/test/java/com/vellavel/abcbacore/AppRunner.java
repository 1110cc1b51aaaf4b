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

    /** Clicks (or long-clicks) the nearest clickable ancestor of the first view under root showing the text. */
    public static void clickText(View root, String text, boolean longClick)
    {
        View view = findText(root, text);
        if (view == null)
            throw new AssertionError("no view shows " + text);
        while (!(longClick ? view.isLongClickable() : view.hasOnClickListeners()))
            view = (View) view.getParent();
        if (longClick)
            view.performLongClick();
        else
            view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View findText(View view, String text)
    {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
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
}
