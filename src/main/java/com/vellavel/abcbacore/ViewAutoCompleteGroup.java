/*
 * A compound view for choosing a friend's group: the user either types a name into an edit field
 * or picks one from a spinner of the account's groups, and only one of the two is shown at a time.
 * init must be called with a Friend before the spinner has an adapter; it loads the account's
 * groups into an AdaGroup and passes the friend's group through setGroup. Each change to the name
 * (setGroup, setGroupName, the delete button, a spinner pick) ends in setVisibility, which reads
 * the edit text to decide which controls to show. The edit text holds the group name: getGroupName
 * reads it, and only it is kept across instance-state restores.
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

import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Group;
import com.vellavel.lib.gui.ImageTextButton;

public class ViewAutoCompleteGroup extends LinearLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	private LinearLayout _layoutSpinner;
	private Spinner _spinner;
	private ImageTextButton _buttonDelete;
	private LinearLayout _layoutEdit;
	private EditText _edit;
	private ImageButton _buttonDropDown;

	/**
	 * Set by init; while null, setVisibility offers only the plain edit field because there is no
	 * account whose groups could be listed.
	 */
	private Friend _friend;
	private AdaGroup _adapter = null;

	/**
	 * Inflates the layout into this view and starts in edit-only mode, with the spinner layout and
	 * drop-down button hidden until init and setVisibility decide otherwise.
	 */
	public ViewAutoCompleteGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_autocomplete_group, this);

		_layoutSpinner = (LinearLayout) findViewById(R.id.layoutSpinner);
		_spinner = (Spinner) findViewById(R.id.spinner);
		_buttonDelete = (ImageTextButton) findViewById(R.id.buttonDelete);
		_layoutEdit = (LinearLayout) findViewById(R.id.layoutEdit);
		_edit = (EditText) findViewById(R.id.edit);
		_buttonDropDown = (ImageButton) findViewById(R.id.buttonDropDown);

		// This view listens to the spinner and to both buttons; onClick tells the buttons apart by
		// identity.
		_spinner.setOnItemSelectedListener(this);
		_buttonDelete.setOnClickListener(this);
		_buttonDropDown.setOnClickListener(this);

		_layoutSpinner.setVisibility(View.GONE);
		_buttonDropDown.setVisibility(View.GONE);
	}

	/**
	 * The adapter is set before setGroup so that setVisibility can move the spinner to the
	 * friend's group; with a null friend the view falls back to edit-only mode.
	 */
	public void init(Friend friend)
	{
		_friend = friend;
		if (friend != null)
		{
			_adapter = new AdaGroup(getContext(), _friend.getAccount().getGroups());
			_spinner.setAdapter(_adapter);
			setGroup(_friend.getGroup());
		}
		else
		{
			setVisibility();
		}
	}

	/**
	 * Returns the edit text as typed, which may name a group not yet in the account, or be empty
	 * when no group is set.
	 */
	public String getGroupName()
	{
		return _edit.getText().toString();
	}

	public void setGroupName(String name)
	{
		_edit.setText(name);
		setVisibility();
	}

	public void setGroup(Group group)
	{
		// A null group clears the name, so setVisibility shows the empty edit field.
		if (group == null)
			_edit.setText("");
		else
			_edit.setText(group.getName());
		setVisibility();
	}

	/**
	 * Picks one of three layouts from the edit text. An empty or unknown name shows the edit
	 * field, with the drop-down button only when the account has at least one group. A name found
	 * in the account shows the spinner and moves it to that group: with groups A and B, text "B"
	 * and the spinner on A, the selection moves to getListIndex("B").
	 */
	private void setVisibility()
	{
		if (_friend != null)
		{
			String groupName = _edit.getText().toString();
			if (groupName.isEmpty())
			{
				_layoutEdit.setVisibility(View.VISIBLE);
				_layoutSpinner.setVisibility(View.GONE);
				if (_friend.getAccount().getGroups().getList().isEmpty())
					_buttonDropDown.setVisibility(View.GONE);
				else
					_buttonDropDown.setVisibility(View.VISIBLE);
			}
			else // New group or existing group
			{
				if (_friend.getAccount().getGroups().exists(groupName))
				{
					_layoutEdit.setVisibility(View.GONE);
					_layoutSpinner.setVisibility(View.VISIBLE);
					// getSelectedItem gives null when the spinner has nothing selected, so
					// group.getName() throws; the catch then leaves the selection as it is.
					try
					{
						Group group = (Group)_spinner.getSelectedItem();
						// The selection is only moved when the spinner shows a different group
						// than the name.
						if (!group.getName().equals(groupName))
	    					_spinner.setSelection(_friend.getAccount().getGroups().getListIndex(groupName));
					}
					catch(NullPointerException e) {} // There is no group
				}
				else
				{
					_layoutEdit.setVisibility(View.VISIBLE);
					_layoutSpinner.setVisibility(View.GONE);
					if (_friend.getAccount().getGroups().getList().isEmpty())
						_buttonDropDown.setVisibility(View.GONE);
					else
						_buttonDropDown.setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			// Without a friend there is no group list, so only free text is offered.
			_layoutEdit.setVisibility(View.VISIBLE);
			_layoutSpinner.setVisibility(View.GONE);
			_buttonDropDown.setVisibility(View.GONE);
		}
	}

	/*
	 * Save and restore state of views
	 */

	protected static class SavedState extends BaseSavedState {
		/**
		 * The edit text captured when the state is saved; it is the only value this view restores.
		 */
		private final String _editState;

		private SavedState(Parcelable superState, ViewAutoCompleteGroup view)
		{
			super(superState);
			_editState = view._edit.getText().toString();
		}

		/**
		 * Reads fields in the same order writeToParcel writes them: superclass state first, then
		 * the edit string.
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
	 * Only the text comes back; visibility is not recomputed here.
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
	 * Freezes only this view and not its children. The child ids repeat in every instance of this
	 * layout, so letting the children save would make instances overwrite each other's entries;
	 * the text travels in SavedState instead.
	 */
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
	{
		super.dispatchFreezeSelfOnly(container);
	}

	/**
	 * Mirrors the save side, so only this view's own SavedState is restored.
	 */
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		super.dispatchThawSelfOnly(container);
	}

	@Override
	public void onClick(View view)
	{
		// Delete clears the name and returns to edit mode.
		if (view == _buttonDelete)
		{
			_edit.setText("");
			setVisibility();
		}
		else if (view == _buttonDropDown)
		{
			// The spinner is made visible before performClick opens its list.
			_layoutSpinner.setVisibility(View.VISIBLE);
			_layoutEdit.setVisibility(View.GONE);
			_spinner.performClick();
		}
	}

	/**
	 * Marks the row view as selected, then writes the chosen group's name into the edit text
	 * through setGroup. A null item is taken as a request to use the friend's last name as the
	 * group name. The view argument can be null, hence the check.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (view != null)
			((ViewGroupItem)view).setSelected();
		Group group = (Group) parent.getItemAtPosition(position);
		if (group == null)
			setGroupName(_friend.getLastName());
		else
			setGroup(group);
	}

	/**
	 * With no selection, the layout is recomputed from the current edit text.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		setVisibility();
	}
}
