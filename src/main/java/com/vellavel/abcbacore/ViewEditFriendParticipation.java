/*
 * A custom RelativeLayout row showing one friend's share in an operation: a checkbox, the friend's
 * icon and name, a participation line and a coefficient field. The checkbox and the coefficient
 * text are kept in step. Checking fills the field with the stored or default coefficient, and
 * unchecking clears it. Every text change re-syncs the checkbox without re-entering its listener
 * and notifies an optional OnCoefficientChangedListener. Tapping the coefficient opens
 * ActFriendParticipationPicker, while tapping the icon or the row toggles the checkbox.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.gui.VerticalTextView;
import com.vellavel.abcbacore.helper.Tools;

public class ViewEditFriendParticipation extends RelativeLayout implements	CheckBox.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Last value given to setCoefficient. While it is empty, the hint and a fresh check fall back
	 * to the friend's default coefficient.
	 */
	private String _coefficient = "";
	private CheckBox _checkSelect;
	private ImageView _image;
	private LinearLayout _layoutParticipant;
	private VerticalTextView _verticalCoeffLabel;
	private Friend _friend;
	private Operation _operation;
	/**
	 * True means the field holds a plain coefficient, and false means an amount in the operation's
	 * currency. It selects the formatting in setCoefficient and the label in setIsCoeff.
	 */
	private Boolean _isCoeff = true;
	private TextView _viewName, _viewParticipation, _viewCoefficient;
	private OnCoefficientChangedListener _listener = null;
	
	public interface OnCoefficientChangedListener {
		void OnCoefficientChanged(ViewEditFriendParticipation sender);
	}

	public ViewEditFriendParticipation(Context context, Friend friend, Operation operation) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_edit_friend_participation, this);

		// Inside the anonymous TextWatcher, `this` is the watcher, so the row is captured here to
		// pass to the listeners.
		final ViewEditFriendParticipation thisView = this;
		_friend = friend;
		_operation = operation;
		_image = (ImageView) findViewById(R.id.image);
		_layoutParticipant = (LinearLayout) findViewById(R.id.layoutParticipantParent);
		_viewName = (TextView) findViewById(R.id.textName);
		_viewParticipation = (TextView) findViewById(R.id.textParticipation);
		_verticalCoeffLabel = (VerticalTextView) findViewById(R.id.textVertical);
		_viewCoefficient = (TextView) findViewById(R.id.editCoefficient);
		_checkSelect = (CheckBox) findViewById(R.id.checkSelect);
		
		_image.setOnClickListener(this);
		_layoutParticipant.setOnClickListener(this);
		_viewCoefficient.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				updateData();
				if (_listener != null) {
					_listener.OnCoefficientChanged(thisView);
				}
				// The listener is detached so that setChecked does not fire onCheckedChanged,
				// which would rewrite the text this watcher is reacting to. The box ends up
				// checked exactly when the field is non-empty.
				_checkSelect.setOnCheckedChangeListener(null);
				_checkSelect.setChecked(_viewCoefficient.getText().toString().length() > 0);
				_checkSelect.setOnCheckedChangeListener(thisView);
				
			}
		});
		_viewCoefficient.setOnClickListener(this);
		_checkSelect.setOnCheckedChangeListener(this);

		// At this point _coefficient is still empty, so the hint shows the friend's default
		// coefficient.
		updateData();
	}
	
	public ImageView getImage() {
		return _image;
	}
	public Friend getFriend() {
		return _friend;
	}
	public void setFriend(Friend friend) {
		_friend = friend;
		updateData();
	}
	public double getCoefficient() {
		// Reads the field's current text rather than _coefficient, with 0 passed to
		// Tools.getDouble as the fallback.
		return Tools.getDouble(_viewCoefficient.getText().toString(), 0);
	}
	/**
	 * In coefficient mode, 2.0 becomes "2.0"; in amount mode the value goes through
	 * Account.formatPriceForEdition. Call setIsCoeff first so the format matches the mode. The
	 * text is set and the TextWatcher then checks the box because the text is non-empty. The same
	 * string is also set as the hint, so it stays visible when the field is cleared.
	 */
	public void setCoefficient(double coeff) {
		if (_isCoeff) {
			_coefficient = String.valueOf(coeff);
		} else {
			_coefficient = Account.formatPriceForEdition(coeff);
		}
		_viewCoefficient.setText(_coefficient);
		_viewCoefficient.setHint(_coefficient);
	}
	public void setParticipation(double participation) {
		// A zero participation hides the amount line and greys out the name. Otherwise the amount
		// is shown with a label chosen by the operation type. A type without a case leaves partStr
		// empty, so the line is shown blank.
		if (participation != 0) {
			String partStr = "";
			switch (_operation.getType()) {
			case TYP_EXPENSE:
				partStr = getContext().getResources().getString(R.string.textParticipation);
				partStr = String.format("%1$s: %2$s", partStr, _operation.getCurrency().formatPrice(participation));
				break;
			case TYP_INCOME:
				partStr = getContext().getResources().getString(R.string.textMustReceive);
				partStr = String.format("%1$s: %2$s", partStr, _operation.getCurrency().formatPrice(participation));
				break;
			case TYP_REFUND:
				partStr = getContext().getResources().getString(R.string.textReceived);
				partStr = String.format("%1$s: %2$s", partStr, _operation.getCurrency().formatPrice(participation));
				break;
			case TYP_DEBT:
				partStr = getContext().getResources().getString(R.string.textMustReceive);
				partStr = String.format("%1$s: %2$s", partStr, _operation.getCurrency().formatPrice(participation));
				break;
			case TYP_WITHDRAWAL:
				partStr = getContext().getResources().getString(R.string.textWithdrew);
				partStr = String.format("%1$s: %2$s", partStr, _operation.getCurrency().formatPrice(participation));
				break;
			case TYP_CHANGE:
				partStr = getContext().getResources().getString(R.string.textChanged);
				partStr = String.format("%1$s: %2$s", partStr, _operation.getCurrency().formatPrice(participation));
				break;
			}
			_viewParticipation.setText(partStr);
			_viewParticipation.setVisibility(View.VISIBLE);
			_viewName.setTextColor(getContext().getResources().getColor(R.color.normalText));
		} else {
			_viewName.setTextColor(getContext().getResources().getColor(R.color.itemSecondText));
			_viewParticipation.setVisibility(View.GONE);
		}
	}
	public void setOnCoefficientChangedListener(OnCoefficientChangedListener listener) {
		_listener = listener;
	}
	public void setChecked(boolean checked) {
		_checkSelect.setChecked(checked);
	}
	
	public void setIsCoeff(boolean isCoeff) {
		// The assignment inside the condition both stores the mode and branches on it. In amount
		// mode, the label shows the operation currency's name.
		if (_isCoeff = isCoeff) {
			_verticalCoeffLabel.setText(R.string.textCoeff);
			_verticalCoeffLabel.setTextColor(getContext().getResources().getColor(R.color.itemSecondText));
		} else {
			_verticalCoeffLabel.setText(_operation.getCurrency().getName());
			_verticalCoeffLabel.setTextColor(getContext().getResources().getColor(R.color.itemMainText));
		}
	}
	public Boolean isCoeff() {
		return _isCoeff;
	}
	
	public void updateData() {
		_viewName.setText(_friend.getShortName());
		_friend.getIcon(_image, true);
		// The hint is replaced only while no explicit coefficient is stored, so a hint set by
		// setCoefficient is kept.
		if (_coefficient.length() == 0) {
			_viewCoefficient.setHint(String.valueOf(_friend.getDefaultCoefficient()));
		}
	}
	
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, this);
    }
 
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        ss.restoreState(this);
    }
    
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // The children are frozen and thawed only through this view's own SavedState. This keeps
        // several rows that share the same child ids from overwriting each other's saved state.
        super.dispatchFreezeSelfOnly(container);
    }
 
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }
 
    protected static class SavedState extends BaseSavedState {
        /**
         * Construct from instance state
         */
        private SavedState(Parcelable superState, ViewEditFriendParticipation view) {
            super(superState);
            // Captures only the checked flag and the coefficient text. The fields read here are
            // private members of the enclosing view.
            this._checked = view._checkSelect.isChecked();
            this._coef = view._viewCoefficient.getText().toString();
        }
 
        /**
         * Construct from parcel (unmarshalling)
         */
        private SavedState(Parcel source) {
            super(source);            
            // The reads must stay in the same order as in writeToParcel: the int flag first, then
            // the string.
            this._checked = source.readInt() != 0;
            this._coef = source.readString();
        }
 
        /**
         * Restore state
         */
        public void restoreState(ViewEditFriendParticipation view) {
        	// Restoring the checked state fires onCheckedChanged, which writes a text. The saved
        	// text then overrides it, and the TextWatcher re-syncs the checkbox to match.
        	view._checkSelect.setChecked(this._checked);
        	view._viewCoefficient.setText(this._coef);
        }
 
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel source) { return new SavedState(source); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
 
        private final String _coef;
		private final boolean _checked;
       
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this._checked ? 1 : 0);
            dest.writeString(this._coef);
        }
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// When unchecked, the text is set to empty. Through the TextWatcher this still notifies
		// the listener, so callers see the coefficient drop to 0.
		if (isChecked) {
			if (_coefficient.length() == 0)
				_viewCoefficient.setText(String.valueOf(_friend.getDefaultCoefficient()));
			else
				_viewCoefficient.setText(_coefficient);
		} else {
			_viewCoefficient.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		// The picker receives the operation and friend ids as strings. The row is checked at the
		// same time, so the field is filled while the picker is open.
		if (v == _viewCoefficient) {
			Intent intent = new Intent(getContext(), ActFriendParticipationPicker.class);
			intent.putExtra("operation", _operation.getId().toString());
			intent.putExtra("friend", _friend.getId().toString());
			getContext().startActivity(intent);
			setChecked(true);
		} else {
			_checkSelect.toggle();
		}
	}
}
