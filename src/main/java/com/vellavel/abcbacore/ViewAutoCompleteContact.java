/*
 * Compound view with an auto-complete text field over a contact list and an add button. init must
 * run before use: it sets the activity, adapter and listener and records whether contacts may be
 * read. Picking a suggestion stores its Contact and reports it with an empty name; pressing the
 * button clears the contact and reports the typed text. Text changes go to one outside TextWatcher
 * and, while the read-contacts permission is missing, lead to a permission request. Only the typed
 * text is kept across a state save and restore, through SavedState.
 */
package com.vellavel.abcbacore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Contact;
import com.vellavel.abcbacore.business.Contacts;
import com.vellavel.abcbacore.helper.PermissionManager;
import com.vellavel.lib.gui.ImageTextButton;

@SuppressWarnings("FieldCanBeLocal")
public class ViewAutoCompleteContact extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher
{
	public ViewAutoCompleteContact(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_contact = null;
		_adapter = null;
		_listener = null;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_autocomplete_contact, this);

		_autocompleteFriend = (AutoCompleteTextView)findViewById(R.id.autoCompleteFriend);
		_buttonAddFriend = (ImageTextButton)findViewById(R.id.buttonAddFriend);
		_autocompleteFriend.setOnItemClickListener(this);
		_autocompleteFriend.addTextChangedListener(this);
		_buttonAddFriend.setOnClickListener(this);

		// Attributes
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewAutoCompleteContact);
		// The showButton attribute defaults to true when the XML omits it, and the TypedArray is
		// recycled once it has been read.
		boolean showButton = a.getBoolean(R.styleable.ViewAutoCompleteContact_showButton, true);
		setShowButton(showButton);
		a.recycle();
	}

	// Init
	@SuppressWarnings("SameParameterValue")
	public void init(Activity activity, Contacts contacts, OnNameEnteredListener listener)
	{
		_parentActivity = activity;
		_listener = listener;
		_adapter = new AdaContact(getContext(), contacts);
		_autocompleteFriend.setAdapter(_adapter);

		// onTextChanged passes _parentActivity to PermissionManager, so init must run before any
		// text change, including one from setText.
		_hasContactPermission = PermissionManager.hasPermissions(_parentActivity, Manifest.permission.READ_CONTACTS);
	}

	public void notifyDataHasChanged()
	{
		// This marks the permission as held without asking PermissionManager, which stops further
		// requests from onTextChanged. _adapter is used here, so init must have run first.
		_adapter.notifyDataSetChanged();
		_hasContactPermission = true;
	}

	public void setText(String name)
	{
		_autocompleteFriend.setText(name);
	}

	public String getText()
	{
		return _autocompleteFriend.getText().toString();
	}

	public Contact getContact()
	{
		return _contact;
	}

	public void setShowButton(boolean value)
	{
		if(value)
			_buttonAddFriend.setVisibility(View.VISIBLE);
		else
			_buttonAddFriend.setVisibility(View.GONE);
	}

	public boolean requestEditFocus()
	{
		return _autocompleteFriend.requestFocus();
	}

	public void addTextChangedListener(TextWatcher watcher)
	{
		// Only one watcher is kept: a second call replaces the first, and null stops the
		// forwarding.
		_textWatcher = watcher;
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
		ss.restoreState(this);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
	{
		// Only this view's own state is frozen; the children are skipped, so several instances in
		// one screen don't share child state by id. The text is carried by SavedState instead.
		super.dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		super.dispatchThawSelfOnly(container);
	}

	protected static class SavedState extends BaseSavedState
	{
		private SavedState(Parcelable superState, ViewAutoCompleteContact view)
		{
			super(superState);
			// Only the text is saved; the chosen _contact and the permission flag are not.
			_friendName = view._autocompleteFriend.getText().toString();
		}

		private SavedState(Parcel in)
		{
			super(in);
			// Reads in the order writeToParcel writes: super state first, then the name.
			_friendName = in.readString();
		}

		public void restoreState(ViewAutoCompleteContact view)
		{
			// Setting the text here fires the TextWatcher callbacks, so it also forwards the
			// change and may check the permission.
			view._autocompleteFriend.setText(_friendName);
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeString(_friendName);
		}

		// required static field
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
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

		private final String _friendName;
	}

	// @Override (AdapterView.OnItemClickListener)
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The name is passed empty because the chosen contact carries the choice.
		_contact = (Contact)adapterView.getItemAtPosition(position);
		if(_listener != null)
			_listener.onNameEntered("", _contact);
	}

	// @Override (View.OnClickListener)
	@Override
	public void onClick(View view)
	{
		_contact = null; // New addition. No longer matching
		if(_listener != null)
			_listener.onNameEntered(_autocompleteFriend.getText().toString(), _contact);
	}

	// @Override (android.text.TextWatcher)
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		if(_textWatcher != null)
			_textWatcher.beforeTextChanged(s, start, count, after);
	}

	// @Override (android.text.TextWatcher)
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(_textWatcher != null)
			_textWatcher.onTextChanged(s, start, before, count);


		// The permission is checked again on each change until it is found. From then on the flag
		// skips the check. The request passes the code 878 and the rationale string.
		if(!_hasContactPermission)
		{
			_hasContactPermission = PermissionManager.hasPermissions(_parentActivity, Manifest.permission.READ_CONTACTS);
			if(!_hasContactPermission)
				PermissionManager.requestPermissions(_parentActivity, R.string.permissionContactRational, 878, new String[] { Manifest.permission.READ_CONTACTS });
		}
	}

	// @Override (android.text.TextWatcher)
	public void afterTextChanged(Editable editable)
	{
		if(_textWatcher != null)
			_textWatcher.afterTextChanged(editable);
	}

	/**
	 * A pick from the list reports an empty string and the contact; the button reports the typed
	 * text and null.
	 */
	interface OnNameEnteredListener
	{
		void onNameEntered(String s, Contact contact);
	}

	// Data
	private TextWatcher _textWatcher;
	private Activity _parentActivity;
	private boolean _hasContactPermission;
	private Contact _contact;
	private AdaContact _adapter;
	private OnNameEnteredListener _listener;
	private AutoCompleteTextView _autocompleteFriend;
	private ImageTextButton _buttonAddFriend;
}
