/*
 * A single Robolectric test with native graphics, so drawing yields real pixels: a cold start
 * through the launcher, checked for loaded data and the add button, then a screenshot.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
    /** The README's start command: the launcher, the splash screen's load, then a PNG of the screen. */
    @Test
    public void coldStartLoadsDataAndShowsAccountList() throws Exception
    {
        ActAccountList list = AppRunner.start();
        assertTrue(list._data.isInitialized());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fab).getVisibility());
        // The abcba.screenshot system property can set the path; otherwise it is
        // target/screen.png.
        File png = new File(System.getProperty("abcba.screenshot", "target/screen.png"));
        AppRunner.screenshot(list, png);
        assertTrue(png.length() > 0);
    }
}
