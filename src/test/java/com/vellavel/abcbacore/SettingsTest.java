/*
 * Walks the settings screen, opened from the account list's drawer. It sets the backup time with
 * the time picker, ticks the Wi-Fi-only and SMS-alternative boxes, and confirms. It then checks
 * the stored values through BackupManager and the shared preferences, and by opening the screen
 * again, which must show them.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.vellavel.abcbacore.helper.BackupManager;
import com.vellavel.lib.gui.ImageTextButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    @Test
    public void settingsAreStoredAndReadBack()
    {
        ActAccountList list = AppRunner.start();
        AccountListTest.tapDrawer(list, R.string.navitemSettings);
        ActSettings settings = AppRunner.next(list);
        AppRunner.tap(settings.findViewById(R.id.buttonBackupTime));
        // Tapping the time button shows a time picker, found here as the latest dialog.
        // updateTime(9, 5) followed by the positive button applies the time, so the button label
        // must read the zero-padded "09:05".
        TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("09:05", ((ImageTextButton)settings.findViewById(R.id.buttonBackupTime)).getText());
        ((CheckBox)settings.findViewById(R.id.checkBackupWifi)).setChecked(true);
        ((CheckBox)settings.findViewById(R.id.checkSmsAlternative)).setChecked(true);
        // Confirming must store the values and finish the screen. The reads below go through the
        // finished activity's context.
        settings.findViewById(R.id.imageConfirm).performClick();
        assertTrue(settings.isFinishing());

        Calendar time = BackupManager.getTime(settings);
        assertEquals(9, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, time.get(Calendar.MINUTE));
        assertTrue(BackupManager.isWifiOnly(settings));
        // AppAbcba.onCreate reads this key on the next start.
        assertTrue(settings.getSharedPreferences(AppAbcba.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("smsAlternative", false));
        // A new instance fills its widgets from what was saved, so these checks prove the values
        // were stored and not only held by the first screen.
        ActSettings again = AppRunner.launch(new Intent(list, ActSettings.class));
        assertTrue(((CheckBox)again.findViewById(R.id.checkBackupWifi)).isChecked());
        assertTrue(((CheckBox)again.findViewById(R.id.checkSmsAlternative)).isChecked());
        assertEquals("09:05", ((ImageTextButton)again.findViewById(R.id.buttonBackupTime)).getText());
    }
}
