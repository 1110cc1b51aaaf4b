/*
 * Checks that ticking the location field in the operation display settings screen is saved in the
 * account's preferences and that the operation editor shows the location row once it resumes.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vellavel.abcbacore.business.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The operation fields shown, chosen in ActDisplaySettingsOperation. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest
{
    /** The choice goes to the account's preferences, and the editor shows the field when it comes back. */
    @Test
    public void chosenFieldIsStoredForTheAccountAndShownByTheEditor()
    {
        Account account = JobSetup.newAccount("Ann", "Bob");
        ActNewOperation editor = JobSetup.newOperation(account);
        // The location row starts hidden, so seeing it visible at the end can only come from the
        // choice made in the settings screen.
        assertEquals(View.GONE, editor.findViewById(R.id.layoutLocation).getVisibility());

        AppRunner.tap(editor.findViewById(R.id.buttonDisplaySettings));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The editor is paused before the settings screen opens and resumed after the confirm, as
        // on a device, so the editor's resume work runs after the choice is stored.
        instrumentation.callActivityOnPause(editor);
        ActDisplaySettingsOperation settings = AppRunner.next(editor);
        settings.findViewById(R.id.checkLocation).performClick();
        settings.findViewById(R.id.imageConfirm).performClick();
        instrumentation.callActivityOnResume(editor);

        // The preferences file is named after the account id, so each account keeps its own field
        // choices under the key "OpShowLocation".
        assertTrue(settings.getSharedPreferences(account.getId().toString(), 0).getBoolean("OpShowLocation", false));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layoutLocation).getVisibility());
    }
}
