/*
 * Compound view for choosing a friend's email address, either from a spinner of the linked
 * contact's addresses or from a free edit field. init(friend) picks the mode: the spinner shows
 * only for a contact that has emails and a stored index of 0 or more, and the edit field shows
 * otherwise. The button switches to the spinner and opens it. Choosing the custom-address row
 * switches to the edit field. isCustom and getEmailIndex report the mode and the index in effect,
 * where -1 means custom. Only the edit text is kept across a state save.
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

public class ViewAutoCompleteEmail extends LinearLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	public ViewAutoCompleteEmail(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_autocomplete_email, this);

		_spinner = (Spinner) findViewById(R.id.spinner);
		_layoutEdit = (LinearLayout) findViewById(R.id.layoutEdit);
		_edit = (EditText) findViewById(R.id.edit);
		_button = (ImageButton) findViewById(R.id.button);

		_spinner.setOnItemSelectedListener(this);
		_button.setOnClickListener(this);

		// Both stay hidden until init decides whether the friend has contact emails.
		_spinner.setVisibility(View.GONE);
		_button.setVisibility(View.GONE);
	}

	public void init(Friend friend)
	{
		// The index starts at -1, so a null friend or a contact without emails leaves the view in
		// custom mode.
		_emailIndex = -1;
		if(friend != null)
		{
			Contact contact = friend.getContact();
			// The edit field always gets the friend's email, even when the spinner is shown, so
			// switching to custom starts from the current address.
			_edit.setText(friend.getEmail());

			if(contact != null && !contact.getEmails().isEmpty())
			{
				_emailIndex = friend.getEmailIndex();
				if(_emailIndex >= 0)
				{
					_spinner.setVisibility(View.VISIBLE);
					_layoutEdit.setVisibility(View.GONE);
				}
				else
				{
					_spinner.setVisibility(View.GONE);
					_layoutEdit.setVisibility(View.VISIBLE);
				}
				_button.setVisibility(View.VISIBLE);

				_adapter = new AdaEmail(getContext(), contact);
				_spinner.setAdapter(_adapter);

				_spinner.setSelection(_emailIndex, true);
				// Returning here keeps the default branch below from hiding the spinner and the
				// button.
				return;
			}
		}

		// Default
		_spinner.setVisibility(View.GONE);
		_button.setVisibility(View.GONE);
		_layoutEdit.setVisibility(View.VISIBLE);
	}

	public void setText(String email)
	{
		_edit.setText(email);
	}

	public String getText()
	{
		return _edit.getText().toString();
	}

	public boolean isCustom()
	{
		// Custom mode is judged only by the edit field being visible, not by _emailIndex.
		return _layoutEdit.getVisibility() == View.VISIBLE;
	}

	public int getEmailIndex()
	{
		return _emailIndex;
	}

	// Keep state on screen rotation.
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
		// Only the edit text is restored; spinner visibility and _emailIndex are not restored
		// here.
		_edit.setText(ss.getEditState());
	}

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

	protected static class SavedState extends BaseSavedState
	{
		private SavedState(Parcelable superState, ViewAutoCompleteEmail view)
		{
			super(superState);
			_editState = view._edit.getText().toString();
		}

		private SavedState(Parcel in)
		{
			super(in);
			_editState = in.readString();
		}

		@SuppressWarnings("WeakerAccess")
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

		// required static field
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		private final String _editState;
	}

	// @Override (AdapterView.OnItemSelectedListener)
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The row view can be null, so setSelected is called only when one exists.
		if(view != null)
			((ViewEmailItem)view).setSelected();

		String email = ((Contact.EmailAddress)parent.getItemAtPosition(position)).email;
		// The custom row is recognised by its email text equalling the textCustomEmailAddress
		// string. Any other row sets _emailIndex to its position; for example, picking row 2 gives
		// index 2.
		if(email.equals(getContext().getResources().getString(R.string.textCustomEmailAddress)))
		{
			_spinner.setVisibility(View.GONE);
			_layoutEdit.setVisibility(View.VISIBLE);
			_emailIndex = -1;
		}
		else
			_emailIndex = position;
	}

	// @Override (AdapterView.OnItemSelectedListener)
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	// @Override (View.OnClickListener)
	@Override
	public void onClick(View view)
	{
		_spinner.setVisibility(View.VISIBLE);
		_layoutEdit.setVisibility(View.GONE);
		// The view goes back to the first address before the dropdown opens, so closing the
		// dropdown without a choice leaves index 0 selected.
		_emailIndex = 0;
		_spinner.setSelection(0);
		_spinner.performClick();
	}

	// Data
	private AdaEmail _adapter;
	private Spinner _spinner;
	private LinearLayout _layoutEdit;
	private EditText _edit;
	private ImageButton _button;
	private int _emailIndex = -1;
}
