/*
 * Edits the settings for backup time, Wi-Fi-only backup and the SMS alternative. onCreate loads
 * current values from BackupManager and AppAbcba into the check boxes and the pending hour and
 * minute fields. The time picker changes only those fields and the button text. Nothing is stored
 * until onConfirm writes all three settings and finishes, while onCancel finishes and discards the
 * edits.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.abcbacore.helper.BackupManager;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.Calendar;

public class ActSettings extends AbcbaActivity implements ViewEditTitle.OnTitleListener,
        View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private ViewEditTitle _title;
    private CheckBox _checkBackupWifi;
    private ImageTextButton _buttonBackupTime;
    private CheckBox _checkSmsAlternative;

    /**
     * Pending backup time in 24-hour form, hour 0 to 23 from HOUR_OF_DAY and minute 0 to 59; saved
     * only in onConfirm.
     */
    private int _backupHour;
    private int _backupMinute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);

        _title = (ViewEditTitle) findViewById(R.id.title);
        _title.setListener(this);
        _buttonBackupTime = (ImageTextButton) findViewById(R.id.buttonBackupTime);
        _buttonBackupTime.setOnClickListener(this);
        _checkBackupWifi = (CheckBox) findViewById(R.id.checkBackupWifi);
        _checkSmsAlternative = (CheckBox) findViewById(R.id.checkSmsAlternative);

        // Data
        _checkBackupWifi.setChecked(BackupManager.isWifiOnly(this));
        // Only the hour of day and minute of the returned Calendar are used.
        Calendar cal = BackupManager.getTime(this);
        _backupHour = cal.get(Calendar.HOUR_OF_DAY);
        _backupMinute = cal.get(Calendar.MINUTE);
        _checkSmsAlternative.setChecked(AppAbcba.isSmsAlternative());

        updateView();
    }

    private void updateView() {
        updateTimeButton();
    }

    /* ************************************************************************
     * Activity management
     */
    public static void startActivity(Activity parent) {
        Intent intent = new Intent(parent, ActSettings.class);
        parent.startActivity(intent);
    }

    /* ************************************************************************
     * Update
     */
    private void updateTimeButton() {
        // Pads hour and minute to two digits; e.g. hour 7 and minute 5 give "07:05", while 14 and
        // 30 give "14:30".
        String h = String.valueOf(_backupHour);
        if (h.length() < 2) {
            h = "0" + h;
        }
        String m = String.valueOf(_backupMinute);
        if (m.length() < 2) {
            m = "0" + m;
        }
        _buttonBackupTime.setText(String.format("%1$s:%2$s", h, m));
    }

    /* ************************************************************************
     * ViewEditTitle.OnTitleListener
     */
    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onConfirm() {
        BackupManager.setTime(this, _backupHour, _backupMinute);
        BackupManager.setWifiOnly(this, _checkBackupWifi.isChecked());
        // The SMS alternative is saved through the _app instance, although onCreate reads it with
        // the static AppAbcba.isSmsAlternative.
        _app.setSmsAlternative(_checkSmsAlternative.isChecked());
        finish();
    }

    /* ************************************************************************
     * View.OnClickListener
     */
    @Override
    public void onClick(View view) {
        if (view == _buttonBackupTime) {
            // The dialog starts from the pending _backupHour and _backupMinute. The final true
            // selects the 24-hour view.
            TimePickerDialog dlg = new TimePickerDialog(this, this,
                    _backupHour, _backupMinute, true);
            dlg.show();
        }
    }

    /* ************************************************************************
     * TimePickerDialog.OnTimeSetListener
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // The picked time is accepted only while the picker view is shown; otherwise the pending
        // fields and the button stay unchanged.
        if (timePicker.isShown()) {
            _backupHour = hour;
            _backupMinute = minute;
            updateTimeButton();
        }
    }
}
