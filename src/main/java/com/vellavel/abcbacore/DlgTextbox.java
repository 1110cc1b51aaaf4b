/*
 * Shows a cancelable message box with an OK button that closes it. Instead of extending Dialog it
 * wraps one. It builds that dialog with the theme named by the host activity's
 * dialogBackgroundStyle attribute. setText fills the message and show displays it.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.vellavel.lib.gui.ImageTextButton;

public class DlgTextbox implements View.OnClickListener {

    private Dialog _dialog;
    private TextView _text;

    public DlgTextbox(Activity activity) {
        TypedValue outValue = new TypedValue();
        // Resolves the theme attribute with reference resolution on, so outValue.resourceId holds
        // the style that the next line uses as the dialog theme.
        activity.getTheme().resolveAttribute(com.vellavel.lib.gui.R.attr.dialogBackgroundStyle, outValue, true);

        _dialog = new Dialog(activity, outValue.resourceId);
        _dialog.setContentView(R.layout.dlg_textbox);
        _dialog.setCancelable(true);

        _text = _dialog.findViewById(R.id.textComment);

        ImageTextButton buttonOk = _dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        WindowManager.LayoutParams loc = _dialog.getWindow().getAttributes();
        loc.dimAmount = AppAbcba.DIM_AMOUNT;
        _dialog.getWindow().setAttributes(loc);
        _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        _dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void setText(String text) {
        _text.setText(text);
    }

    public void setText(int resid) {
        _text.setText(resid);
    }

    public void show() {
        _dialog.show();
    }

    /**
     * Only the OK button is registered with this listener, so any click that arrives here closes
     * the dialog.
     */
    @Override
    public void onClick(View v) {
        _dialog.dismiss();
    }
}
