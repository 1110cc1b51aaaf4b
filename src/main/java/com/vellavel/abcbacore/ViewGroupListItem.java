/*
 * Shows one group row with its name, its signed balance, a value bar placing that balance between
 * the account's lowest and highest balances, and a sub-row for each named member. The click and
 * long-press listeners passed in are not attached to the row itself. They are stored and handed to
 * the member rows each time updateView rebuilds them.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Group;
import com.vellavel.chart.ViewValueBar;

public class ViewGroupListItem extends LinearLayout {

    /**
     * TYP_BUTTON raises the row with an elevation on newer platform levels; TYP_SIMPLE leaves it
     * flat.
     */
    public enum Type {
        TYP_SIMPLE,
        TYP_BUTTON
    }

    private Activity _parent;
    private LinearLayout _layoutParent;
    private TextView _title;
    private TextView _balance;
    private ViewValueBar _chart;
    private Group _group;
    private Type _type;
    private OnClickListener _clickListener = null;
    private OnLongClickListener _longClickListener = null;
    private LinearLayout _layoutFriends;

    public ViewGroupListItem(Activity parent, Group group, Type type, OnClickListener clickListener, OnLongClickListener longClickListener) {
        super(parent);
        _parent = parent;
        parent.getLayoutInflater().inflate(R.layout.view_group_list_item, this);
        _group = group;
        _type = type;

        _layoutParent = (LinearLayout) findViewById(R.id.layoutParent);
        _title = (TextView) findViewById(R.id.title);
        _balance = (TextView) findViewById(R.id.textBalance);
        _chart = (ViewValueBar) findViewById(R.id.chart);
        _layoutFriends = (LinearLayout) findViewById(R.id.layoutFriends);

        // Stored before the updateView call below, so the first set of member rows already gets
        // these listeners.
        _clickListener = clickListener;
        _longClickListener = longClickListener;

        if (Build.VERSION.SDK_INT >= 21) {
            if (_type == Type.TYP_BUTTON) {
                DisplayMetrics metrics = new DisplayMetrics();
                parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // An elevation of 4 density-independent pixels converted to pixels; at density 2.0
                // this gives 8. Elevation needs API level 21, hence the version check.
                _layoutParent.setElevation((int) (4 * metrics.density));
            }
        }

        updateView();
    }

    public TextView getTitle() {
        return _title;
    }

    public void setTitle(TextView title) {
        _title = title;
    }

    public Group getGroup() {
        return _group;
    }

    public void setGroup(Group group) {
        _group = group;
        updateView();
    }

    public void updateView() {
        _title.setText(_group.getName());
        // Example: expense 30 and participation 50 give -20, which is shown as "-" plus
        // formatPrice(20) in the negative color.
        double balance = _group.getExpense() - _group.getParticipation();
        Account account = _group.getAccount();
        // Without an account only the title is updated; the balance text, bar and member rows keep
        // what they showed before.
        if (account != null) {
            // The sign is added here, and formatPrice always gets a non-negative amount, so the
            // minus never appears twice.
            if (balance == 0) {
                _balance.setText(account.getDefaultCurrency().formatPrice(balance));
                _balance.setTextColor(ContextCompat.getColor(getContext(), R.color.normalText));
            }
            else if (balance > 0) {
                _balance.setText("+" + account.getDefaultCurrency().formatPrice(balance));
                _balance.setTextColor(ContextCompat.getColor(getContext(), R.color.positiveValue));
            } else {
                _balance.setText("-" + account.getDefaultCurrency().formatPrice(-1 * balance));
                _balance.setTextColor(ContextCompat.getColor(getContext(), R.color.negativeValue));
            }
            _chart.setValues((float) account.getMinBalance(), (float) account.getMaxBalance(), (float) balance);
            // Cleared first so repeated updates do not stack rows; friends with empty names are
            // left out.
            _layoutFriends.removeAllViews();
            for (Friend friend : _group.getFriends().getList()) {
                if (!friend.getName().isEmpty()) {
                    ViewFriendListItem friendItem = new ViewFriendListItem(_parent, friend, ViewFriendListItem.Type.TYP_SUBLIST);
                    friendItem.setOnClickListener(_clickListener);
                    friendItem.setOnLongClickListener(_longClickListener);
                    _layoutFriends.addView(friendItem);
                }
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        _clickListener = listener;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        _longClickListener = listener;
    }
}
