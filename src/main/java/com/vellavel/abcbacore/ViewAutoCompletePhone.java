/*
 * A compound view for choosing a friend's phone number, either from the numbers of the linked
 * device contact, shown in a spinner backed by AdaPhone, or typed into an edit field. init sets
 * the starting mode from the friend's contact and mobile index. The button switches to the
 * spinner, and picking the spinner's custom-number entry switches back to the edit field.
 * _phoneIndex tracks the chosen spinner position, with -1 for a typed number, and isCustom reads
 * the mode from the edit layout's visibility; only the edit text is saved across restores.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.vellavel.abcbacore.business.Contact;
import com.vellavel.abcbacore.business.Friend;

public class ViewAutoCompletePhone extends LinearLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	private Spinner _spinner;
	private LinearLayout _layoutEdit;
	private EditText _edit;
	private ImageButton _button;

	private AdaPhone _adapter = null;
	/**
	 * Spinner position of the chosen number; -1 when the number is typed by hand or no contact
	 * with numbers is linked.
	 */
	private int _phoneIndex = -1;

	/**
	 * Starts in edit mode, with the spinner and button hidden until init runs.
	 */
	public ViewAutoCompletePhone(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_autocomplete_phone, this);

		_spinner = (Spinner) findViewById(R.id.spinner);
		_layoutEdit = (LinearLayout) findViewById(R.id.layoutEdit);
		_edit = (EditText) findViewById(R.id.edit);
		_button = (ImageButton) findViewById(R.id.button);

		_spinner.setOnItemSelectedListener(this);
		_button.setOnClickListener(this);

		_spinner.setVisibility(View.GONE);
		_button.setVisibility(View.GONE);
	}

	/**
	 * The friend's mobile is written into the edit field in both modes. getText reads only that
	 * field, so in spinner mode the chosen number is given by getPhoneIndex rather than by
	 * getText.
	 */
	public void init(Friend friend)
	{
		// Initialize values
		if (friend != null)
		{
			Contact contact = friend.getContact();
			_edit.setText(friend.getMobile());
			// A missing contact, or one without numbers, leaves nothing to pick, so only the edit
			// field is shown.
			if (contact == null || contact.getPhoneNumbers().isEmpty())
			{
				// Not linked to a device contact
				_spinner.setVisibility(View.GONE);
				_button.setVisibility(View.GONE);
				_layoutEdit.setVisibility(View.VISIBLE);
				_phoneIndex = -1;
			}
			else // Linked to a device contact
			{
				// Spinner
				_phoneIndex = friend.getMobileIndex();
				if (_phoneIndex >= 0)
				{
					// There is a number selected
					_spinner.setVisibility(View.VISIBLE);
					_layoutEdit.setVisibility(View.GONE);
				}
				else
				{
					// The selected number is not in the list
					_spinner.setVisibility(View.GONE);
					_layoutEdit.setVisibility(View.VISIBLE);
				}

				// Button
				_button.setVisibility(View.VISIBLE);

				// Adapter
				_adapter = new AdaPhone(getContext(), contact);
				// The adapter must be set before setSelection so that the position refers to this
				// contact's numbers.
				_spinner.setAdapter(_adapter);
				_spinner.setSelection(_phoneIndex, true);
			}
		}
		else // friend == null
		{
			_spinner.setVisibility(View.GONE);
			_button.setVisibility(View.GONE);
			_layoutEdit.setVisibility(View.VISIBLE);
			_phoneIndex = -1;
		}
	}

	public void setText(String number)
	{
		_edit.setText(number);
	}

	public String getText()
	{
		return _edit.getText().toString();
	}

	/**
	 * Derives the mode from visibility, so it follows every switch made by init, onClick or
	 * onItemSelected.
	 */
	public boolean isCustom()
	{
		return _layoutEdit.getVisibility() == View.VISIBLE;
	}

	public int getPhoneIndex()
	{
		return _phoneIndex;
	}

	/*
	 * Save and restore state of views
	 */

	protected static class SavedState extends BaseSavedState {
		/**
		 * The edit text at save time; the spinner mode and _phoneIndex are not part of it.
		 */
		private final String _editState;

		private SavedState(Parcelable superState, ViewAutoCompletePhone view)
		{
			super(superState);
			_editState = view._edit.getText().toString();
		}

		/**
		 * Must read in the order writeToParcel writes: the parent's state, then the string.
		 */
		private SavedState(Parcel in)
		{
			super(in);
			_editState = in.readString();
		}

		public String getEditState()
		{
			return _editState;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeString(_editState);
		}

		// Required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		//begin boilerplate code that allows parent classes to save state
		Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, this);
	}

	/**
	 * Restores the typed number only; the mode shown afterwards is whatever init last set up.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		//begin boilerplate code so parent classes can restore state
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());

		_edit.setText(ss.getEditState());
	}

	/**
	 * Keeps the inner views from saving under their own ids, which repeat in every instance; the
	 * text is carried in SavedState.
	 */
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
	{
		super.dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		super.dispatchThawSelfOnly(container);
	}

	/**
	 * The button is the only click source. It switches to the spinner, preselects position 0 and
	 * opens the list; _phoneIndex is set to 0 up front, so closing the list without a choice keeps
	 * the first entry as the chosen number.
	 */
	@Override
	public void onClick(View view)
	{
		_spinner.setVisibility(View.VISIBLE);
		_layoutEdit.setVisibility(View.GONE);
		_phoneIndex = 0;
		_spinner.setSelection(_phoneIndex);
		_spinner.performClick();
	}

	/**
	 * The adapter's custom entry is recognised by its phone text being equal to the
	 * textCustomPhoneNumber string. Picking it returns to the edit field with index -1; any other
	 * row stores its position.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (view != null)
			((ViewPhoneItem)view).setSelected();
		Contact.PhoneNumber phoneNumber = (Contact.PhoneNumber) parent.getItemAtPosition(position);
		if (phoneNumber.phone.equals(getContext().getResources().getString(R.string.textCustomPhoneNumber)))
		{
			_spinner.setVisibility(View.GONE);
			_layoutEdit.setVisibility(View.VISIBLE);
			_phoneIndex = -1;
		}
		else
			_phoneIndex = position;
	}

	/**
	 * Leaves the mode and _phoneIndex as they are.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}
}
