/*
 * Feeds a list view with one row per date of operations, in one of three modes fixed by whichever
 * constructor is used. Account and friend modes read a list of DateOperations supplied by the
 * caller, while wallet mode reads the DateWalletOperations of a CashAmount on every call.
 * getCount, getItem and getView all switch on the stored mode. Each row is a
 * ViewDateOperationItem, either built with the listener for that mode or recycled and given new
 * data.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellavel.abcbacore.business.CashAmount;
import com.vellavel.abcbacore.business.DateOperations;
import com.vellavel.abcbacore.business.DateWalletOperations;
import com.vellavel.abcbacore.business.Friend;

import java.util.List;

public class AdaDateOperations extends BaseAdapter {
    private Context                                         _context;
    /**
     * This is the caller's list itself, not a copy, and it stays null in wallet mode; getView
     * relies on that null to choose the wallet branch.
     */
    private List<DateOperations>                            _dates;
    private List<DateWalletOperations>                      _walletDates;
    private ViewOperationItem.OnOperationClickListener      _accountListener;
    private ViewFriendOperationItem.OnOperationClickListener _friendListener;
    private ViewWalletOperationItem.OnOperationClickListener _walletListener;
    /**
     * Each constructor sets this once and nothing changes it afterwards; it decides which list is
     * counted and read.
     */
    private ViewDateOperationItem.OperationType             _operationType;
    private Friend                                          _friend;
    private CashAmount                                      _cashAmount;

    @Override
    public int getCount() {
        int ret = 0;

        switch (_operationType) {
            case ACCOUNT_OPERATION:
                ret = _dates.size();
                break;
            case FRIEND_OPERATION:
                ret = _dates.size();
                break;
            case WALLET_OPERATION:
                // Wallet rows are counted through the CashAmount on each call, so the count
                // follows its current list of dates.
                ret = _cashAmount.getDateOperations().size();
                break;
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
        Object ret = null;

        switch (_operationType) {
            case ACCOUNT_OPERATION:
                ret = _dates.get(position);
                break;
            case FRIEND_OPERATION:
                ret = _dates.get(position);
                break;
            case WALLET_OPERATION:
                ret = _cashAmount.getDateOperations().get(position);
                break;
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row reports itself as disabled, so the list does not treat rows as selectable; the
     * mode's listener is only handed to each ViewDateOperationItem.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewDateOperationItem viewItem = null;
        // A non-null _dates means account or friend mode; wallet mode leaves it null and falls
        // through to the else branch.
        if (_dates != null) {
            DateOperations dateOps = _dates.get(position);
            // A new item is built only when there is no view to recycle; the mode picks the
            // constructor and listener, and friend mode also passes the Friend.
            if (convertView == null) {
                switch (_operationType) {
                    case ACCOUNT_OPERATION:
                        viewItem = new ViewDateOperationItem(_context, dateOps, _accountListener);
                        break;
                    case FRIEND_OPERATION:
                        viewItem = new ViewDateOperationItem(_context, dateOps, _friend, _friendListener);
                        break;
                }
            }
            else {
                // A recycled view keeps the listener it was built with and only receives the new
                // date's operations.
                viewItem = (ViewDateOperationItem) convertView;
                viewItem.setDateOperations(dateOps);
            }
        }
        else {
            // Wallet rows are read from the CashAmount's date list at the same position that
            // getCount counted.
            DateWalletOperations dateOps = _cashAmount.getDateOperations().get(position);
            if (convertView == null) {
                switch (_operationType) {
                    case WALLET_OPERATION:
                        viewItem = new ViewDateOperationItem(_context, _cashAmount, dateOps, _walletListener);
                        break;
                }
            }
            else {
                viewItem = (ViewDateOperationItem) convertView;
                viewItem.setDateOperations(dateOps);
            }

        }
        return viewItem;
    }

    /**
     * Account mode shows the given dates with the account listener, and _friend and _cashAmount
     * stay null.
     */
    public AdaDateOperations(Context context, List<DateOperations> dateOps, ViewOperationItem.OnOperationClickListener listener) {
        _context = context;
        _dates = dateOps;
        _accountListener = listener;
        _operationType = ViewDateOperationItem.OperationType.ACCOUNT_OPERATION;
    }
    public AdaDateOperations(Context context, List<DateOperations> dateOps, Friend friend, ViewFriendOperationItem.OnOperationClickListener listener) {
        _context = context;
        _dates = dateOps;
        _friendListener = listener;
        _friend = friend;
        _operationType = ViewDateOperationItem.OperationType.FRIEND_OPERATION;
    }
    /**
     * Wallet mode sets _dates to null on purpose, which routes getView to the CashAmount branch.
     */
    public AdaDateOperations(Context context, CashAmount cashAmount, ViewWalletOperationItem.OnOperationClickListener listener) {
        _context = context;
        _dates = null;
        _cashAmount = cashAmount;
        _walletListener = listener;
        _operationType = ViewDateOperationItem.OperationType.WALLET_OPERATION;
    }
}
