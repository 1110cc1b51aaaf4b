/*
 * Builds a pop-up of buttons for choosing one of an account's currencies and reports the choice,
 * together with the view that opened it, to a listener. init builds the window once from the
 * account, or leaves it null when the account has no currencies. hasCurrencies tells callers
 * whether show may be called, and show records the anchor view and displays the window. A last
 * button opens the currency management screen instead of reporting a choice.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.lib.gui.ImageTextButton;

public class PopupCurrency {

    /**
     * Receives the view passed to the last show call and the chosen currency.
     */
    public interface OnPopupEventListener {
        void onPopupEvent(View view, Currency currency);
    }

    private Activity _parentActivity;
    private PopupWindow _popup;
    private Account _account;
    private OnPopupEventListener _listener;
    /**
     * Set by show and passed back to the listener, so the caller can tell which input opened the
     * pop-up.
     */
    private View _inputView = null;

    public PopupCurrency(Activity parentActivity, Account account, OnPopupEventListener listener) {
        _parentActivity = parentActivity;
        _account = account;
        _listener = listener;
    }

    /**
     * Must run before hasCurrencies or show; each call builds a new window.
     */
    public void init() {
        if (_account.getCurrencyCount() > 0) {
            LayoutInflater layoutInflater = (LayoutInflater) _parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _popup = new PopupWindow(_parentActivity);
            View layout = layoutInflater.inflate(R.layout.popup_currencies, null);
            _popup.setContentView(layout);

            _popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            _popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            _popup.setFocusable(true);

            // One LayoutParams object, buttonHeight tall and as wide as its content, is shared by
            // all text buttons; setMargins takes raw pixels, so the 5 px gap does not grow with
            // screen density.
            LinearLayout.LayoutParams spinerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, _parentActivity.getResources().getDimensionPixelSize(R.dimen.buttonHeight));
            spinerParams.setMargins(5, 5, 5, 5);

            LinearLayout layoutPopupContent = (LinearLayout) layout.findViewById(R.id.layoutPopupContent);

            final Currency defaultCurrency = _account.getDefaultCurrency();
            ImageTextButton button = null;
            button = new ImageTextButton(_parentActivity);
            button.setLayoutParams(spinerParams);
            // The default currency's button always comes first and gets extra side padding.
            button.setText(defaultCurrency.getName());
            button.setLight(true);
            button.setPadding(10, 0, 10, 0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first, so the pop-up is already closed when the listener runs.
                    _popup.dismiss();
                    _listener.onPopupEvent(_inputView, defaultCurrency);
                }
            });
            layoutPopupContent.addView(button);

            for (final Currency currency : _account.getCurrencies()) {
                // A currency with an empty name gets no button.
                if (currency.getName().length() > 0) {

                    button = new ImageTextButton(_parentActivity);
                    button.setLayoutParams(spinerParams);
                    button.setLight(true);
                    button.setText(currency.getName());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _popup.dismiss();
                            _listener.onPopupEvent(_inputView, currency);
                        }
                    });
                    layoutPopupContent.addView(button);
                }
            }

            // The add button is square, buttonHeight on each side, and shows only an icon.
            spinerParams = new LinearLayout.LayoutParams(_parentActivity.getResources().getDimensionPixelSize(R.dimen.buttonHeight), _parentActivity.getResources().getDimensionPixelSize(R.dimen.buttonHeight));
            spinerParams.setMargins(5, 5, 5, 5);
            button = new ImageTextButton(_parentActivity);
            button.setLayoutParams(spinerParams);
            button.setImage(R.drawable.ic_action_new_white);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _popup.dismiss();
                    ActManageCurrencies.startActivity(_parentActivity, _account);
                }
            });
            layoutPopupContent.addView(button);
        }
        else {
            _popup = null;
        }
    }

    /**
     * True only after init found at least one currency; show uses the window without a null check,
     * so callers check this first.
     */
    public boolean hasCurrencies() {
        return _popup != null;
    }

    public void show(View v) {
        _inputView = v;
        // Converts 120 dp to pixels: at density 2.0 the pop-up is moved up 240 px from its
        // drop-down spot below v.
        float scale = v.getContext().getResources().getDisplayMetrics().density;
        int yOffsetPx = (int) (scale * 120);

        _popup.showAsDropDown(v, 0, -yOffsetPx);
    }

}
