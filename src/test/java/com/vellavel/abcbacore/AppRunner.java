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
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<ActAccountList> list = Robolectric.buildActivity(ActAccountList.class, launch).setup();
        Intent splash = shadowOf(list.get()).getNextStartedActivity();
        if (splash != null) {
            Activity splashScreen = launch(splash);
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

    /** The view under root (or under the latest dialog when root is null) that shows the text. */
    public static View find(View root, String text)
    {
        if (root == null)
            root = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView)root).getText().toString()))
            return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup)root).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup)root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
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

    /** Taps a view as the user would: an ImageTextButton listens on its inner background. */
    public static void tap(View view)
    {
        View background = view.findViewById(R.id.layoutBackground);
        (background != null ? background : view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
