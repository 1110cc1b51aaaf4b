/*
 * An editing form for a Friend with a contact-linked name field, email, mobile, default
 * coefficient and group. The constructor wires the views, and updateViewFromData fills them from
 * the Friend. updateDataFromView copies them back, parses the coefficient, optionally validates
 * with toasts and moves the friend between groups. Picking a suggested contact arrives through
 * onNameEntered, which links the Contact and reloads email, phone and image. Once the contacts
 * permission is granted, phone contacts are read on a worker thread behind a processing dialog,
 * and the name field is refreshed on the UI thread.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Contact;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Group;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ViewEditFriend extends LinearLayout implements ViewAutoCompleteContact.OnNameEnteredListener, EasyPermissions.PermissionCallbacks
{
    private Activity						_parentActivity;
    private Friend							_friend;
    private TextView                        _textNotSynchronized;
    private TextView                        _textName;
    private ImageView                       _imageContact;
    private ViewAutoCompleteContact		    _name;
    private ViewAutoCompleteEmail		    _email;
    private ViewAutoCompletePhone		    _phone;
    private EditText                        _coefficient;
    private TextView                        _coeffDescription;
    private ViewAutoCompleteGroup		    _group;
    private boolean							_isCreation;
    private DlgProcessing                   _dlgProcessing;

    
    public ViewEditFriend(Activity activity, AbcbaData data, Friend friend, boolean isCreation)
    {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService
            (
                Context.LAYOUT_INFLATER_SERVICE
            );

        inflater.inflate(R.layout.view_edit_friend, this);

        _parentActivity = activity;
        _friend         = friend;
        _isCreation		= isCreation;

        _textNotSynchronized = (TextView) findViewById(R.id.textNotSynchronized);
        _textName = (TextView) findViewById(R.id.textName);
        _imageContact = (ImageView) findViewById(R.id.imageContact);
        _name = (ViewAutoCompleteContact) findViewById(R.id.autocompleteFriend);
        _email = (ViewAutoCompleteEmail) findViewById(R.id.autocompleteEmail);
        _phone = (ViewAutoCompletePhone) findViewById(R.id.autocompletePhone);
        _coefficient = (EditText) findViewById(R.id.editCoefficient);
        _coeffDescription = (TextView) findViewById(R.id.textCoefficientDefaultDescription);
        _group = (ViewAutoCompleteGroup) findViewById(R.id.autocompleteGroup);

        _group.init(_friend);

        _name.addTextChangedListener
            (
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {}

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Text that still equals the stored name keeps the linked contact. Any
                        // other text unlinks it and resets the email and phone choices and the
                        // image.
                        if (!s.toString().equals(_friend.getName()))
                        {
                            _friend.setContact(null);
                            _email.init(null);
                            _phone.init(null);
                            _imageContact.setImageResource(R.drawable.ic_contact_black);
                        }

                        // Update the default description
                        _coeffDescription.setText
							(
								String.format
								(
									getResources().getString(R.string.formatDefaultCoefficientDescription), 
									s.toString()
								)
							);
                    }
                }
            );

        // The name field suggests from the account's contact list and reports a picked entry to
        // onNameEntered.
        _name.init(_parentActivity, _friend.getAccount().getData().getContacts(), this);
    }


    void updateViewFromData()
    {
        if (_friend != null)
        {
            Account account = _friend.getAccount();

            // The not-synchronized notice shows only for a synchronized account this user doesn't
            // own, when the friend's version is at or below the account's sync version.
            if (account.isSynchronized() && !account.isOwner() && _friend.getVersion() <= account.getSyncVersion())
                _textNotSynchronized.setVisibility(VISIBLE);
            else
                _textNotSynchronized.setVisibility(GONE);

            _name.setText(_friend.getName());

            // Image
            _friend.getIcon(_imageContact, true);

            // Other attributes
            _email.init(_friend);

            // The stored mobile is shown in every case; the choices come only with a linked contact.
            _phone.init(_friend);

            _coefficient.setText(String.valueOf(_friend.getDefaultCoefficient()));

            // The description is only rewritten for a non-empty name, so an empty name keeps the
            // layout's text.
            if (_name.getText().length() > 0)
            {
                _coeffDescription.setText
                    (
                        String.format
                            (
                                getResources().getString(R.string.formatDefaultCoefficientDescription),
                                _name.getText().toString()
                            )
                    );
            }

            // Put automatic focus on friend field and does not open automatically the keyboard
            InputMethodManager imm;

            imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

            // Hides the keyboard, then moves focus to the label rather than an input, so no field
            // opens the keyboard.
            imm.hideSoftInputFromWindow(_textName.getWindowToken(), 0);

            _textName.requestFocus();

            // Initialize the group
            if (_isCreation && _friend.getAccount().getGroups().exists(_friend.getLastName()))
                _group.setGroupName(_friend.getLastName());
        }
    }


    /**
     * Every field is copied into the Friend before any check, so the Friend is modified even when
     * validation fails, and the group update below also runs regardless.
     */
    boolean updateDataFromView(boolean bCheck)
    {
        boolean bSuccess = true;

        _friend.setName(_name.getText());

        // Get email and mobile
        _friend.setEmail(_email.getText());
        _friend.setEmailIndex(_email.getEmailIndex());

        _friend.setMobile(_phone.getText());
        _friend.setMobileIndex(_phone.getPhoneIndex());

        // Get default coefficient
        String defCoeffStr = _coefficient.getText().toString();
        if (defCoeffStr.length() > 0)
        {
            // Cannot rely on localized characters for doubles
            defCoeffStr = defCoeffStr.replace(',', '.');

            try
            {
                _friend.setDefaultCoefficient(Double.valueOf(defCoeffStr));
            }
            catch (NumberFormatException e)
            {
                _friend.setDefaultCoefficient(0.);
            }
        }
        else
            _friend.setDefaultCoefficient(1.);

        // Check values
        if (bCheck)
        {
            // Checks run in order and only the first failure shows a toast.
            if (_friend.getName().length() == 0)
            {
                Toast.makeText(getContext(), getResources().getText(R.string.toastFriendNameEmpty), Toast.LENGTH_LONG).show();

                bSuccess = false;
            }
            else if (_friend.getDefaultCoefficient() <= 0)
            {
                Toast.makeText(getContext(), getResources().getText(R.string.toastFriendInvalidDefaultCoef), Toast.LENGTH_LONG).show();

                bSuccess = false;
            }
            else if (!_friend.hasUniqueName())
            {
                Toast.makeText(getContext(),
                        String.format(getResources().getString(R.string.formatExistingFriend), _friend.getName()),
                        Toast.LENGTH_LONG).show();

                bSuccess = false;
            }
        }

        // update group
        String newGroupName = _group.getGroupName();
        Group   group       = _friend.getGroup();

        // Leaving a group happens whenever the chosen name differs, including an empty name, which
        // leaves the friend with no group.
        if (group != null && !group.getName().equals(newGroupName))
            group.removeFriend(_friend, true);

        if (!newGroupName.isEmpty())
        {
            group = _friend.getAccount().getGroups().get(newGroupName);
            // The friend is added and the group invalidated only if it isn't already a member.
            if (!group.getFriends().exists(_friend.getId()))
            {
                group.addFriend(_friend, true);
                group.invalidate();
            }
        }

        return (bSuccess);
    }


    /**
     * Reads phone contacts off the UI thread, then posts stopReadContacts back to the UI thread,
     * because it touches views and dismisses the dialog created here.
     */
    public void startReadContacts()
    {
        _dlgProcessing = new DlgProcessing(_parentActivity);
        _dlgProcessing.setText(R.string.dialogReadingContacts);
        _dlgProcessing.show();

        new Thread
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _friend.getAccount().getData().getContacts().initFromPhone(_parentActivity);

                        _parentActivity.runOnUiThread
                            (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        stopReadContacts();
                                    }
                                }
                            );
                    }
                }
            ).start();

    }


    /**
     * Must follow startReadContacts, since it dismisses the dialog that method creates.
     */
    public void stopReadContacts()
    {
        _name.notifyDataHasChanged();

        _dlgProcessing.dismiss();
    }


    @Override
    public void onNameEntered(String name, Contact contact)
    {
        // The contact is linked before selectMobileIndex and the email and phone init calls, so
        // they see it.
        _friend.setContact(contact);

        _friend.getIcon(_imageContact, false);
        _friend.setName(name);
        _friend.selectMobileIndex();

        _email.init(_friend);
        _phone.init(_friend);

        // Close virtual keyboard
        InputMethodManager imm;

        imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(_textName.getWindowToken(), 0);

        // Check if group of friend exists
        if (_group.getGroupName().isEmpty() && _friend.getAccount().getGroups().exists(_friend.getLastName()))
            _group.setGroupName(_friend.getLastName());
    }


    // EasyPermissions.PermissionCallbacks implementation
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Request code of the contacts permission
        if (requestCode == 878)
        {
            // Other request codes are ignored.
            startReadContacts();
        }
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // The name field is still notified, as after a completed read, though no contacts were
        // loaded.
        _name.notifyDataHasChanged();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {}
}
