/*
 * One row per friend for entering an expense amount, showing the friend's image and short name, an
 * amount field and the currency symbol before or after it. The shared button either clears the
 * amount (delete) or, once a calculator listener is set, asks that listener for a calculator. A
 * watcher greys the name while the amount is empty, notifies the expense listener and then resets
 * the delete flag, so the listener can read isDeletePressed during the callback. Saved state holds
 * only the amount text.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.lib.gui.ImageTextButton;

public class ViewEditFriendExpense extends LinearLayout implements View.OnClickListener
{
    private ImageView			    _image;
    private TextView                _name;
    private EditText			    _expense;
    private ImageTextButton         _button;
    private TextView                _currencyBefore;
    private TextView                _currencyAfter;
    private Friend			        _friend;
    /**
     * Set by a delete click and cleared after the next expense-changed notification; it stays true
     * if no expense listener is set.
     */
    private boolean                 _deletePressed      = false;
    private OnExpenseChangedListener _listener           = null;
    private OnCalculatorRequestListener _calculatorListener = null;


    public ViewEditFriendExpense(final Context context, Friend friend)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
            (
                Context.LAYOUT_INFLATER_SERVICE
            );

        inflater.inflate(R.layout.view_edit_friend_expense, this);

        _friend = friend;

        _image = (ImageView) findViewById(R.id.image);
        _name = (TextView) findViewById(R.id.name);
        _expense = (EditText) findViewById(R.id.editExpense);
        _button = (ImageTextButton) findViewById(R.id.buttonDelete);
        _currencyBefore = (TextView) findViewById(R.id.textCurrencyBefore);
        _currencyAfter = (TextView) findViewById(R.id.textCurrencyAfter);

        // Starts with the account's default currency; setCurrency can switch it later.
        setCurrency(_friend.getAccount().getDefaultCurrency());

        // Install a text change listener to switch names colors
        final ViewEditFriendExpense view = this;
        _expense.addTextChangedListener
            (
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if (s.toString().length() == 0)
                            _name.setTextColor(ContextCompat.getColor(context, R.color.itemSecondText));
                        else
                            _name.setTextColor(ContextCompat.getColor(context, R.color.normalText));

                        if (_listener != null)
                        {
                            _listener.onExpenseChanged(view);
                            _deletePressed = false;
                        }
                    }
                }
            );

        // Button "delete" or "calculator"
        _button.setOnClickListener(this);

        updateData();
    }


    /**
     * Switches the button to calculator mode by changing its icon and showing it. From then on,
     * clicks request a calculator instead of clearing the amount.
     */
    public void setCalculatorListener(OnCalculatorRequestListener listener)
    {
        _calculatorListener = listener;

        _button.setImage(R.drawable.ic_calculator_purple);
        _button.setVisibility(VISIBLE);
    }


    public ImageView getImage()
    {
        return (_image);
    }

    
    public TextView getName()
    {
        return (_name);
    }
    
    
    public Friend getFriend()
    {
        return _friend;
    }


    public void setFriend(Friend friend)
    {
        _friend = friend;

        updateData();
    }

    
    public double getExpense()
    {
        // Parsing and formatting both go through Account helpers. setExpense therefore fires the
        // watcher and the expense listener just like typing does.
        return (Account.parseEditedPrice(_expense.getText().toString()));
    }
    
    
    public void setExpense(double expense)
    {
        _expense.setText(Account.formatPriceForEdition(expense));
    }


    public void setCurrency(Currency currency)
    {
        _currencyBefore.setText(currency.getName());
        _currencyAfter.setText(currency.getName());

        // Both labels hold the symbol; the suffix flag decides which one is visible.
        if (currency.isSuffix())
        {
            _currencyBefore.setVisibility(GONE);
            _currencyAfter.setVisibility(VISIBLE);
        }
        else
        {
            _currencyBefore.setVisibility(VISIBLE);
            _currencyAfter.setVisibility(GONE);
        }
    }


    public boolean isDeletePressed()
    {
        return (_deletePressed);
    }


    public void setOnExpenseChangedListener(OnExpenseChangedListener listener)
    {
        _listener = listener;
    }

    
    public void updateData()
    {
        _friend.getIcon(_image, true);

        _name.setText(_friend.getShortName());
    }


    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, this);
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring sets the amount text, which fires the watcher and any expense listener.
        ss.restoreState(this);
    }


    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Keeps the children out of the id-keyed state container, so rows inflated from the same
        // layout, whose children share ids, don't overwrite each other. The amount travels only
        // through SavedState.
        super.dispatchFreezeSelfOnly(container);
    }


    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        super.dispatchThawSelfOnly(container);
    }


    @Override
    public void onClick(View v)
    {
        if (v != _button)
            return;

        if (_calculatorListener != null)
            _calculatorListener.onCalculatorRequest(this);
        else
        {
            // Set before clearing the text, so the listener called from the watcher sees the
            // delete.
            _deletePressed = true;
            _expense.setText("");
        }
    }


    public interface OnExpenseChangedListener
    {
        public void onExpenseChanged(ViewEditFriendExpense view);
    }


    public interface OnCalculatorRequestListener
    {
        public void onCalculatorRequest(ViewEditFriendExpense view);
    }


    /**
     * Fields are written after the parent state and read back in the same order by the Parcel
     * constructor.
     */
    protected static class SavedState extends BaseSavedState
    {
        private final String    _expenseState;


        private SavedState(Parcelable superState, ViewEditFriendExpense view)
        {
            super(superState);

            _expenseState = view._expense.getText().toString();
        }


        private SavedState(Parcel in)
        {
            super(in);

            _expenseState = in.readString();
        }


        public void restoreState(ViewEditFriendExpense view)
        {
            view._expense.setText(_expenseState);
        }


        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);

            out.writeString(_expenseState);
        }


        /**
         * Android uses this creator to rebuild the SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>()
            {
                @Override
                public SavedState createFromParcel(Parcel in)
                {
                    return new SavedState(in);
                }

                @Override
                public SavedState[] newArray(int size)
                {
                    return new SavedState[size];
                }
            };
    }
}
