/*
 * Shows one selectable row for picking a share recipient and whether that recipient gets the share
 * by SMS or by email. Tapping the row toggles its checkbox, and each check change calls
 * updateView(false), which shows the contact detail and method label only while the row is
 * checked. Tapping the method label switches between SMS and email unless a caller has fixed the
 * choice with forceIsSMS. A null friend is a generic "any other" entry that always uses email and
 * has an empty description.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Friend;

public class ViewFriendShareItem extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout _layoutParent;
    private CheckBox _checkSelect;
    private TextView _textName;
    private TextView _textDescription;
    private TextView _textMethod;
    private ImageView _image;
    private Friend _friend;
    private boolean _sms;
    /**
     * Once forceIsSMS has set this, the method label no longer switches between SMS and email.
     */
    private boolean _forced;

    public ViewFriendShareItem(Activity parent, Friend friend) {
        super(parent);
        _sms = true;
        _forced = false;
        _friend = friend;
        ((LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_friend_share_item, this);
        _layoutParent = (LinearLayout) findViewById(R.id.layoutParent);
        _checkSelect = (CheckBox) findViewById(R.id.checkSelect);
        _image = (ImageView) findViewById(R.id.image);
        _textName = (TextView) findViewById(R.id.textName);
        _textDescription = (TextView) findViewById(R.id.textDescription);
        _textMethod = (TextView) findViewById(R.id.textMethod);
        _layoutParent.setOnClickListener(this);
        _textMethod.setOnClickListener(this);
        // SMS is the default only when the friend has a non-empty mobile number; a null friend
        // starts in email mode.
        if (_friend != null)
            _sms = _friend.getMobile().length() > 0;
        else
            _sms = false;
        // This runs before the listener is attached, so the reset does not trigger updateView; the
        // call below does the first render.
        _checkSelect.setChecked(false);
        _checkSelect.setOnCheckedChangeListener(this);
        updateView(true);
    }

    public Friend getFriend() {
        return _friend;
    }

    public boolean isChecked() {
        return _checkSelect.isChecked();
    }

    public boolean isSMS() { return _sms; }
    /**
     * Changes the stored method without refreshing the row; the label shows it at the next
     * updateView call.
     */
    public void forceIsSMS(boolean sms) { _sms = sms; _forced = true; }

    /**
     * With initialize true, also sets the name and icon, which otherwise keep their values;
     * colors, visibility and method texts are recomputed on every call from the checkbox state and
     * _sms.
     */
    public void updateView(boolean initialize) {
        if (initialize) {
            if (_friend != null) {
                _textName.setText(_friend.getShortName());
                _friend.getIcon(_image, true);
            } else {
                _textName.setText(getResources().getString(R.string.textAnyOther));
                _image.setImageResource(R.drawable.ic_contact_black);
            }
        }
        if (_checkSelect.isChecked()) {
            _textName.setTextColor(ContextCompat.getColor(getContext(), R.color.normalText));
            _textMethod.setVisibility(View.VISIBLE);
            _textDescription.setVisibility(View.VISIBLE);
        } else {
            _textName.setTextColor(ContextCompat.getColor(getContext(), R.color.itemSecondText));
            _textMethod.setVisibility(View.GONE);
            _textDescription.setVisibility(View.GONE);
        }

        // The mobile number needs both a friend and the SMS flag; otherwise the row shows the
        // email, or an empty text for the generic entry.
        if (_sms && _friend != null) {
            _textDescription.setText(_friend.getMobile());
            _textDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.materialBlue500));
            _textMethod.setText(R.string.textShareSMS);
            _textMethod.setBackgroundResource(R.drawable.sms_background);
        } else {
            if (_friend != null) {
                _textDescription.setText(_friend.getEmail());
            } else {
                _textDescription.setText("");
            }
            _textDescription.setTextColor(ContextCompat.getColor(getContext(), R.color.materialDeepOrange500));
            _textMethod.setText(R.string.textShareEmail);
            _textMethod.setBackgroundResource(R.drawable.email_background);
        }
    }

    @Override
    public void onClick(View view) {
        // Toggling the checkbox fires onCheckedChanged, which does the refresh, so no explicit
        // update is needed here.
        if (view == _layoutParent)
            _checkSelect.toggle();
        else if (view == _textMethod) {
            // Ignored for the generic entry and after forceIsSMS, so in those cases the method
            // label only displays the method.
            if (_friend != null && !_forced) {
                _sms = !_sms;
                updateView(false);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        updateView(false);
    }
}
