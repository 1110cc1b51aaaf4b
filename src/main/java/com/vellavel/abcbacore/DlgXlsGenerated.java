/*
 * Shows a dialog offered after a spreadsheet has been made, with preview and share rows and back
 * or icon buttons to close it. Back and icon dismiss the dialog directly. A preview or share tap
 * is handed to the registered listener, along with the dialog itself, and the dialog stays open,
 * so the listener decides whether to dismiss it.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DlgXlsGenerated extends Dialog implements View.OnClickListener {

    ImageView _imageBack;
    ImageView _imageIcon;
    LinearLayout _layoutPreview = null;
    LinearLayout _layoutShare = null;

    OnXlsEventListener _listener = null;

    /**
     * Each callback receives the dialog, so the handler can dismiss it or keep it open.
     */
    public interface OnXlsEventListener {
        void onPreview(DlgXlsGenerated dlg);
        void onShare(DlgXlsGenerated dlg);
    }
    
    public DlgXlsGenerated(Activity activity) {
        super(activity, R.style.DialogBackground);

        setContentView(R.layout.dlg_xls_generated);
        setCancelable(true);

        WindowManager.LayoutParams loc = getWindow().getAttributes();
        loc.dimAmount = AppAbcba.DIM_AMOUNT;
        getWindow().setAttributes(loc);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        _imageBack = findViewById(R.id.imageBack);
        _imageIcon = findViewById(R.id.imageIcon);
        _layoutPreview = findViewById(R.id.layoutPreview);
        _layoutShare = findViewById(R.id.layoutShare);

        _imageBack.setOnClickListener(this);
        _imageIcon.setOnClickListener(this);
        _layoutPreview.setOnClickListener(this);
        _layoutShare.setOnClickListener(this);
    }

    public void setOnXlsEventListener(OnXlsEventListener listener) {
        _listener = listener;
    }

    /**
     * Back and icon always dismiss, even with no listener set; preview and share taps are dropped
     * when no listener is registered.
     */
    @Override
    public void onClick(View v) {
        if (v == _imageBack || v == _imageIcon) {
            dismiss();
        } else if (_listener != null) {
            if (v == _layoutPreview) {
                _listener.onPreview(this);
            } else if (v == _layoutShare) {
                _listener.onShare(this);
            }
        }
    }
}
