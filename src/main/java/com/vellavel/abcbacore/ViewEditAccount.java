/*
 * Binds an account-editing form to the Account held by the app's account editor. The constructor
 * inflates the layout, wires the listeners and fills the widgets through updateViewFromAccount;
 * updateAccountFromView copies widget values back, and checkAccount then validates the stored
 * name. A scratch Currency, _formatCurrency, follows the edited currency name, position and
 * precision so the radio buttons can show sample prices while the user types or toggles. Friends
 * are added by placing a new Friend in the app's FriendEditor and starting ActNewFriend for a
 * result, and confirmNewFriend later applies it and adds its row. The icon and language are
 * written to the account at once, while the backup time and Wi-Fi-only choice go straight to
 * BackupManager.
 */
package com.vellavel.abcbacore;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Contact;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendEditor;
import com.vellavel.abcbacore.business.FriendUi;
import com.vellavel.abcbacore.helper.BackupManager;
import com.vellavel.abcbacore.helper.PermissionManager;
import com.vellavel.abcbacore.receiver.RcvAlarm;
import com.vellavel.lib.gui.DlgContextual;
import com.vellavel.lib.gui.ImageTextButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the listener for its own widgets and for the dialogs it opens, so the shared callbacks
 * below first work out which source fired by comparing it with the stored widget fields.
 */
public class ViewEditAccount extends LinearLayout implements
        View.OnClickListener,
        DlgIconPicker.OnIconSelectedListener,
        ViewAccountFriend.OnDeleteFriendListener,
        ViewAutoCompleteContact.OnNameEnteredListener,
        FriendUi.OnFriendDeletedListener,
        DlgContextual.OnContextualClickListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener,
        TimePickerDialog.OnTimeSetListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Local button ids for the report-language DlgContextual; they are ints, separate from the
     * Account.LANG_ string codes kept on the account, and onContextualClick maps each id back to a
     * code.
     */
    private final int LANG_ENGLISH = 0;
    private final int LANG_FRENCH = 1;
    private final int LANG_ITALIAN = 2;
    private final int LANG_POLISH = 3;
    private final int LANG_SPANISH = 4;
    private final int LANG_PORTUGUESE_BR = 5;

    private ActEditAccountBase _parent;
    private AppAbcba _app;
    private Account _account;
    /**
     * Scratch currency used only to format sample prices for the radio labels; in this class it is
     * never written to the account, because updateAccountFromView reads the widgets instead.
     */
    private Currency _formatCurrency = new Currency();

    private DlgProcessing _dlgProcessing;

    /**
     * Sample value formatted onto the currency position and precision buttons, once per variant.
     */
    public final static double EXAMPLE_AMOUNT = 100.52;

    private TextView _textIcon;
    private ImageTextButton _buttonIcon;
    private TextView _textName;
    private EditText _editName;
    private EditText _currency;
    private RadioButton _currencyPrefix;
    private RadioButton _currencySuffix;
    private RadioGroup _precisionGroup;
    private RadioButton _precisionAuto;
    private RadioButton _precision2;
    private RadioButton _precision0;
    private ImageTextButton _buttonManageCurrencies;
    private TextView _friendText;
    private ViewAutoCompleteContact _autoCompleteFriend1;
    private ViewAutoCompleteContact _autoCompleteFriend2;
    private LinearLayout _friendLayout;
    private LinearLayout _whenFriendsLayout;
    private ImageTextButton _buttonReportLanguage;
    private CheckBox _checkAutoBackup;
    private TextView _textWillRequireContactPermission;
    private TextView _textGoogleDrivePermanentlyDenied;
    private LinearLayout _layoutWhenToBackup;
    private ImageTextButton _buttonBackupTime;
    private CheckBox _checkWifiOnly;
    private EditText _description;

    public ViewEditAccount(ActEditAccountBase parent, AppAbcba app) {
        super(parent);

        LayoutInflater inflater = parent.getLayoutInflater();
        inflater.inflate(R.layout.view_edit_account, this);

        _app = app;

        // The account is taken from the app's AccountEditor, so that editor must hold the account
        // before this view is built.
        _account = app.getAccountEditor().getAccount();
        if (_account == null || _account.getData() == null) {
            // Should not happen
            parent.finish();
            // Returning here skips the widget lookup, listener wiring and filling, so the view
            // stays empty while the activity finishes.
            return;
        }

        // Make it the current account
        _app.setCurrentAccount(_account);

        _parent = parent;

        _textIcon = (TextView)findViewById(R.id.textIcon);
        _buttonIcon = (ImageTextButton)findViewById(R.id.buttonIcon);
        _buttonIcon.setOnClickListener(this);
        _textName = (TextView)findViewById(R.id.textName);
        _editName = (EditText)findViewById(R.id.editName);
        _currency = (EditText)findViewById(R.id.currencyEdit);
        _currencyPrefix = (RadioButton)findViewById(R.id.currencyPrefixRadio);
        _currencySuffix = (RadioButton)findViewById(R.id.currencySuffixRadio);
        // Only the suffix button is watched, because its checked state alone gives the position
        // that onUpdateCurrencyPosition needs.
        _currencySuffix.setOnCheckedChangeListener(this);
        // Each edit of the currency name redraws both sets of sample labels through
        // onUpdateCurrency; this also fires when updateViewFromAccount calls setText on the field.
        _currency.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onUpdateCurrency(s);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        _precisionGroup = (RadioGroup)findViewById(R.id.precisionRadioGroup);
        _precisionGroup.setOnCheckedChangeListener(this);
        _precisionAuto = (RadioButton)findViewById(R.id.precisionAutoRadio);
        _precision2 = (RadioButton)findViewById(R.id.precision2Radio);
        _precision0 = (RadioButton)findViewById(R.id.precision0Radio);
        _buttonManageCurrencies = (ImageTextButton)findViewById(R.id.buttonManageCurrencies);
        _buttonManageCurrencies.setOnClickListener(this);

        _friendText = (TextView)findViewById(R.id.participantText);
        _autoCompleteFriend1 = (ViewAutoCompleteContact)findViewById(R.id.autocompleteFriend1);
        _autoCompleteFriend2 = (ViewAutoCompleteContact)findViewById(R.id.autocompleteFriend2);
        // Both autocomplete fields search the account's contact list and pass this view as the
        // listener that receives entered names in onNameEntered.
        _autoCompleteFriend1.init(_parent, _account.getData().getContacts(), this);
        _autoCompleteFriend2.init(_parent, _account.getData().getContacts(), this);
        _friendLayout = (LinearLayout)findViewById(R.id.friendLayout);
        _whenFriendsLayout = (LinearLayout)findViewById(R.id.layoutWhenFriends);

        _buttonReportLanguage = (ImageTextButton)findViewById(R.id.buttonReportLanguage);
        _buttonReportLanguage.setOnClickListener(this);

        _checkAutoBackup = (CheckBox)findViewById(R.id.checkAutoBackup);
        _checkAutoBackup.setOnCheckedChangeListener(this);
        _textWillRequireContactPermission = (TextView)findViewById(R.id.textWillRequireContactPermission);
        _textGoogleDrivePermanentlyDenied = (TextView)findViewById(R.id.textGoogleDrivePermanentlyDenied);
        _layoutWhenToBackup = (LinearLayout)findViewById(R.id.layoutWhenToBackup);
        _buttonBackupTime = (ImageTextButton)findViewById(R.id.buttonAutoBackupTime);
        _buttonBackupTime.setOnClickListener(this);
        _checkWifiOnly = (CheckBox)findViewById(R.id.checkWifiOnly);
        _checkWifiOnly.setOnCheckedChangeListener(this);

        _description = (EditText)findViewById(R.id.descriptionEdit);

        // Filling runs after every listener is attached, so the setText and setChecked calls
        // inside also run the callbacks; if the auto-backup box turns checked here,
        // onCheckedChanged can request Drive sign-in and set the alarm.
        updateViewFromAccount();
        // Moving focus to the icon label and hiding the soft input keeps the keyboard closed when
        // the form first opens.
        _textIcon.requestFocus();
        parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Applies a Drive sign-in outcome: the box and the account flag both follow connect, so a
     * failed sign-in unticks auto-backup, and setChecked re-enters onCheckedChanged.
     */
    public void onDriveResult(boolean connect) {
        _checkAutoBackup.setChecked(connect);
        _account.setAutoBackup(connect);
    }

    /**
     * A new name changes every sample label, so both the position labels and the precision labels
     * are redrawn.
     */
    public void onUpdateCurrency(Editable s) {
        _formatCurrency.setName(s.toString());
        updateCurrencyPosition();
        updatePrecision();
    }
    /**
     * The position labels already show both placements, so only the precision labels need
     * redrawing with the new placement.
     */
    public void onUpdateCurrencyPosition(boolean bSuffix) {
        _formatCurrency.setSuffix(bSuffix);
        updatePrecision();
    }
    /**
     * The precision labels already show both precisions, so only the position labels need
     * redrawing with the new precision.
     */
    public void onUpdatePrecision(int iPrecision) {
        _formatCurrency.setPrecision(iPrecision);
        updateCurrencyPosition();
    }
    /**
     * Formats EXAMPLE_AMOUNT once as suffix and once as prefix with the current name and
     * precision, then restores the saved flag so the scratch currency keeps the user's choice.
     */
    public void updateCurrencyPosition() {
        boolean bSuffix = _formatCurrency.isSuffix();
        _formatCurrency.setSuffix(true);
        _currencySuffix.setText(_formatCurrency.formatPrice(EXAMPLE_AMOUNT));
        _formatCurrency.setSuffix(false);
        _currencyPrefix.setText(_formatCurrency.formatPrice(EXAMPLE_AMOUNT));
        _formatCurrency.setSuffix(bSuffix);
    }
    /**
     * Same save, format and restore pattern for precision; only the 2 and 0 buttons get a sample,
     * while the Auto button keeps its own text.
     */
    public void updatePrecision() {
        int nPrecision = _formatCurrency.getPrecision();
        _formatCurrency.setPrecision(2);
        _precision2.setText(_formatCurrency.formatPrice(EXAMPLE_AMOUNT));
        _formatCurrency.setPrecision(0);
        _precision0.setText(_formatCurrency.formatPrice(EXAMPLE_AMOUNT));
        _formatCurrency.setPrecision(nPrecision);
    }

    /**
     * Copies the widget values into the account. The precision buttons map to 0 or 2, and any
     * other state, meaning Auto, maps to -1, which updateViewFromAccount reads back as Auto
     * through its default case. The icon, language and friends are not read here because their
     * handlers write the account directly.
     */
    public void updateAccountFromView() {
        _account.setName(_editName.getText().toString());

        _account.getDefaultCurrency().setName(_currency.getText().toString());
        _account.getDefaultCurrency().setSuffix(_currencySuffix.isChecked());
        if (_precision0.isChecked()) {
            _account.getDefaultCurrency().setPrecision(0);
        } else if (_precision2.isChecked()) {
            _account.getDefaultCurrency().setPrecision(2);
        } else {
            _account.getDefaultCurrency().setPrecision(-1);
        }

        _account.setAutoBackup(_checkAutoBackup.isChecked());

        _account.setDescription(_description.getText().toString());
    }

    /**
     * Checks the name already stored on the account, so updateAccountFromView must run first. An
     * empty name shows a toast and paints the field and its title with the theme's error
     * attributes.
     */
    public boolean checkAccount() {
        boolean bCheckOk = true;
        TypedValue typed_value;

        if (_account.getName().length() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.dialogPleaseEnterAName), Toast.LENGTH_LONG).show();
            typed_value = new TypedValue();
            // The same TypedValue is filled twice: first for a background drawable, used through
            // resourceId, then for a colour, used through data.
            _parent.getTheme().resolveAttribute(R.attr.fieldTextErrorBackground, typed_value, true);
            _editName.setBackgroundResource(typed_value.resourceId);
            _parent.getTheme().resolveAttribute(R.attr.fieldTitleErrorColor, typed_value, true);
            _textName.setTextColor(typed_value.data);
            bCheckOk = false;
        }

        return bCheckOk;
    }

    /**
     * Pushes the account into every widget and also normalises the account's language. It runs
     * from the constructor and again after a friend is deleted, so it must tolerate being called
     * on an already filled form.
     */
    public void updateViewFromAccount() {
        // Icon
        int nAccountIcon = _account.getIconRes(getContext(), "white");
        _buttonIcon.setImage(nAccountIcon);

        _editName.setText(_account.getName());
        _currency.setText(_account.getDefaultCurrency().getName());
        if (_account.getDefaultCurrency().isSuffix()) {
            _currencyPrefix.setChecked(false);
            _currencySuffix.setChecked(true);
        } else {
            _currencySuffix.setChecked(false);
            _currencyPrefix.setChecked(true);
        }
        int nPrecision = _account.getDefaultCurrency().getPrecision();
        // Precision 2 and 0 select their own buttons; any other stored value, such as -1, selects
        // Auto.
        switch (nPrecision) {
            case 2: {
                _precisionAuto.setChecked(false);
                _precision0.setChecked(false);
                _precision2.setChecked(true);
                break;
            }
            case 0: {
                _precisionAuto.setChecked(false);
                _precision2.setChecked(false);
                _precision0.setChecked(true);
                break;
            }
            default: {
                _precision2.setChecked(false);
                _precision0.setChecked(false);
                _precisionAuto.setChecked(true);
            }
        }

        // Currency - manage button text
        int nCurrencyCount = _account.getCurrencyCount();
        // With no extra currencies the button keeps its plain label; with one or two it reads as
        // the label, a colon and the names; with three or more only the names are listed,
        // separated by commas.
        if (nCurrencyCount == 0) {
            _buttonManageCurrencies.setText(R.string.buttonManageCurrencies);
        } else {
            // Currency - keep the label only when there are few currencies
            String sCurrencyList = "";
            if (nCurrencyCount < 3) {
                sCurrencyList = getContext().getString(R.string.buttonManageCurrencies)+": ";
            }
            Iterator<Currency> iterator = _account.getCurrencies().iterator();
            while (iterator.hasNext()) {
                String currencyName = iterator.next().getName();
                // Currencies with an empty name are left out of the list.
                if (currencyName.length() > 0) {
                    sCurrencyList += currencyName;
                    if (iterator.hasNext()) {
                        sCurrencyList += ", ";
                    }
                }
            }
            _buttonManageCurrencies.setText(sCurrencyList);
        }

        // The friend rows are rebuilt from scratch. Only friends stored in the database with a
        // non-empty name get a row, each added through addFriendToView, which also hides the
        // second autocomplete field and refreshes the count.
        _friendLayout.removeAllViews();
        if (_account.getFriends().getList().size() > 0) {
            for (Friend friend: _account.getFriends().getList()) {
                if (!friend.isInDb()) {
                    continue;
                }
                if (friend.getName().length() > 0) {
                    addFriendToView(friend);
                }
            }
        } else {
            // With no friends at all, the plain participants heading and the second autocomplete
            // field are shown, and the friends block is hidden.
            _friendText.setText(getResources().getString(R.string.textParticipants));
            _autoCompleteFriend2.setVisibility(View.VISIBLE);
            _whenFriendsLayout.setVisibility(View.GONE);
        }

        // Report language
        String sLang = _account.getLanguage();
        // An unset language falls back to the device locale's language code. A code that matches a
        // supported language is kept, and anything else becomes English. Every branch writes the
        // code back, so the account leaves here with a language set.
        if (sLang.length() == 0) {
            sLang = getResources().getConfiguration().locale.getLanguage();
        }
        if (sLang.equals(Account.LANG_FRENCH)) {
            _buttonReportLanguage.setImage(R.drawable.french);
            _buttonReportLanguage.setText(R.string.langFrench);
            _account.setLanguage(sLang);
        } else if (sLang.equals(Account.LANG_ITALIAN)) {
            _buttonReportLanguage.setImage(R.drawable.italian);
            _buttonReportLanguage.setText(R.string.langItalian);
            _account.setLanguage(sLang);
        } else if (sLang.equals(Account.LANG_POLISH)) {
            _buttonReportLanguage.setImage(R.drawable.polish);
            _buttonReportLanguage.setText(R.string.langPolish);
            _account.setLanguage(sLang);
        } else if (sLang.equals(Account.LANG_SPANISH)) {
            _buttonReportLanguage.setImage(R.drawable.spanish);
            _buttonReportLanguage.setText(R.string.langSpanish);
            _account.setLanguage(sLang);
        } else if (sLang.equals(Account.LANG_PORTUGUESE_BR)) {
            _buttonReportLanguage.setImage(R.drawable.brasil);
            _buttonReportLanguage.setText(R.string.langPortugueseBR);
            _account.setLanguage(sLang);
        } else {
            _buttonReportLanguage.setImage(R.drawable.english);
            _buttonReportLanguage.setText(R.string.langEnglish);
            _account.setLanguage(Account.LANG_ENGLISH);
        }

        _checkAutoBackup.setChecked(_account.getAutoBackup());
        // The notes depend on GET_ACCOUNTS: granted hides both notes, permanently denied shows
        // only the Drive note, and otherwise only the note that the permission will be requested
        // is shown.
        if (PermissionManager.hasPermissions(_parent, Manifest.permission.GET_ACCOUNTS)) {
            _textWillRequireContactPermission.setVisibility(View.GONE);
            _textGoogleDrivePermanentlyDenied.setVisibility(View.GONE);
        } else if (PermissionManager.isPermissionPermanentlyDenied(_parent, Manifest.permission.GET_ACCOUNTS)) {
            _textWillRequireContactPermission.setVisibility(View.GONE);
            _textGoogleDrivePermanentlyDenied.setVisibility(View.VISIBLE);
        } else {
            _textWillRequireContactPermission.setVisibility(View.VISIBLE);
            _textGoogleDrivePermanentlyDenied.setVisibility(View.GONE);
        }
        // The backup-time block is shown only while auto-backup is ticked, and onCheckedChanged
        // keeps it in step afterwards.
        if (_checkAutoBackup.isChecked()) {
            _layoutWhenToBackup.setVisibility(View.VISIBLE);
        } else {
            _layoutWhenToBackup.setVisibility(View.GONE);
        }
        // The backup time and the Wi-Fi-only choice are device settings read from BackupManager,
        // not fields of the account.
        updateTimeButton();
        _checkWifiOnly.setChecked(BackupManager.isWifiOnly(getContext()));

        // Description
        _description.setText(_account.getDescription());
    }

    /**
     * Shows the stored backup time in 24-hour form; for example, 7:05 pm is shown as 19:05.
     */
    private void updateTimeButton() {
        Calendar calendarTime = BackupManager.getTime(getContext());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        _buttonBackupTime.setText(sdf.format(calendarTime.getTime()));
    }

    /**
     * Once any friend row exists, the second autocomplete field is hidden and the friends block is
     * shown. The first field is cleared and focused for the next name, and the heading count is
     * refreshed.
     */
    private void addFriendToView(Friend friend) {
        // Add it
        _autoCompleteFriend2.setVisibility(View.GONE);
        _whenFriendsLayout.setVisibility(View.VISIBLE);
        ViewAccountFriend friendView = new ViewAccountFriend(_parent, this, friend);
        _friendLayout.addView(friendView);

        // Make empty for next
        _autoCompleteFriend1.setText("");
        _autoCompleteFriend1.requestEditFocus();
        updateFriendCount();
    }

    @Override
    public void onDeleteFriend(ViewAccountFriend friendView) {
        Friend friend = friendView.getFriend();
        new FriendUi(_parent, friend).deleteFriend(this);
    }

    /**
     * Counts only friends stored in the database. The plural string is used above one, so 0 and 1
     * both use the singular format.
     */
    public void updateFriendCount() {
        int nParticipants = _account.getFriends().getCountInDb();
        if (nParticipants > 1) {
            _friendText.setText(String.format(getResources().getString(R.string.textNParticipants), nParticipants));
        } else {
            _friendText.setText(String.format(getResources().getString(R.string.textNParticipant), nParticipants));
        }
    }

    /**
     * Loads phone contacts on a background thread behind a processing dialog, then switches back
     * to the UI thread. There, stopReadContacts refreshes both autocomplete lists and dismisses
     * the dialog created here.
     */
    public void startReadContacts() {
        _dlgProcessing = new DlgProcessing(_parent);
        _dlgProcessing.setText(R.string.dialogReadingContacts);
        _dlgProcessing.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                _app.getData(_parent).getContacts().initFromPhone(_parent);
                _parent.runOnUiThread(new Runnable() {
                    public void run() {
                        stopReadContacts();
                    }
                });
            }
        }).start();
    }

    /**
     * Must run on the UI thread, after startReadContacts has set _dlgProcessing.
     */
    public void stopReadContacts() {
        _autoCompleteFriend1.notifyDataHasChanged();

        _autoCompleteFriend2.notifyDataHasChanged();

        _dlgProcessing.dismiss();
    }

    public void onClick(View src) {
        if (src == _buttonIcon) {
            DlgIconPicker dlgIconPicker = new DlgIconPicker(_parent, _app.getAccountIcons());
            dlgIconPicker.setOnIconSelectedListener(this);
            dlgIconPicker.show();
        } else if (src == _buttonManageCurrencies) {
            // The button label is built in updateViewFromAccount, so it changes only when that
            // method runs again.
            ActManageCurrencies.startActivity(_parent, _account);
        } else if (src == _buttonReportLanguage) {
            // Button ids must match the cases in onContextualClick, not their position in the
            // list: LANG_PORTUGUESE_BR is listed before LANG_SPANISH.
            DlgContextual dlgContextual = new DlgContextual(_parent, 0, null);
            dlgContextual.addButton(LANG_ENGLISH, R.drawable.english, R.string.langEnglish, "");
            dlgContextual.addButton(LANG_FRENCH, R.drawable.french, R.string.langFrench, "");
            dlgContextual.addButton(LANG_ITALIAN, R.drawable.italian, R.string.langItalian, "");
            dlgContextual.addButton(LANG_POLISH, R.drawable.polish, R.string.langPolish, "");
            dlgContextual.addButton(LANG_PORTUGUESE_BR, R.drawable.brasil, R.string.langPortugueseBR, "");
            dlgContextual.addButton(LANG_SPANISH, R.drawable.spanish, R.string.langSpanish, "");
            dlgContextual.setOnClickListener(this);
            dlgContextual.show();
        } else if (src == _buttonBackupTime) {
            Calendar calendarTime = BackupManager.getTime(getContext());
            // Opens the picker at the stored backup time in 24-hour mode, and onTimeSet receives
            // the result.
            TimePickerDialog dlgTimePicker = new TimePickerDialog(_parent, this, calendarTime.get(Calendar.HOUR_OF_DAY), calendarTime.get(Calendar.MINUTE), true);
            dlgTimePicker.show();
        }
    }

    @Override
    public void onIconSelected(int nIndex, String sName) {
        _account.setIcon(sName);
        int nAccountIcon = _account.getIconRes(getContext(), "white");
        _buttonIcon.setImage(nAccountIcon);
    }

    /**
     * Rejects a name that already exists among the friends. Otherwise it builds a Friend for this
     * account, places it in the app's FriendEditor and opens ActNewFriend so the user can complete
     * it.
     */
    public void onNameEntered(String sName, Contact contact) {
        // Name used to check for duplicates
        String sCheckName = sName;
        // When nothing was typed but a contact was picked, the duplicate check uses the contact's
        // name; the friend itself is still given the typed name.
        if ("".equals(sName) && contact != null) {
            sCheckName = contact.getName();
        }

        if (_account.getFriends().isNameExists(sCheckName)) {
            String sMsg = String.format(getResources().getString(R.string.formatExistingFriend), sCheckName);
            Toast.makeText(getContext(), sMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // Create friend with entered name
        Friend friend = new Friend();
        friend.setAccount(_account);
        friend.setName(sName);
        friend.setContact(contact);
        friend.selectMobileIndex();

        // Set friend in editor
        FriendEditor editor = _app.getFriendEditor();
        editor.setFriend(friend);

        // Launch ACT editor
        Intent intent = new Intent(_parent, ActNewFriend.class);
        // Request code ACT_NEW_FRIEND; the friend is kept in the app's FriendEditor until confirmNewFriend or
        // cancelNewFriend is called.
        _parent.startActivityForResult(intent, AppAbcba.ACT_NEW_FRIEND);
    }

    public void cancelNewFriend() {
    }

    /**
     * Does nothing if the editor holds no friend. Otherwise it applies the edits, adds the friend
     * to the data and flags the data as updated, shows its row, and clears both autocomplete
     * fields.
     */
    public void confirmNewFriend() {
        FriendEditor editor = _app.getFriendEditor();
        Friend friend = editor.getFriend();
        if (friend != null) {
            // Set friend in editor
            editor.applyChanges();

            // Add to friend data
            friend.addToData(true);
            friend.setDataUpdated();

            // Add to GUI
            addFriendToView(friend);

            // Clear fields for next
            _autoCompleteFriend1.setText("");
            _autoCompleteFriend2.setText("");
        }
    }

    @Override
    public void onFriendDeleted() {
        updateAccountFromView();
        updateViewFromAccount();
    }

    @Override
    public void onContextualClick(int nId, Object data) {
        switch (nId) {
            case LANG_FRENCH: {
                _account.setLanguage(Account.LANG_FRENCH);
                _buttonReportLanguage.setImage(R.drawable.french);
                _buttonReportLanguage.setText(R.string.langFrench);
                break;
            }
            case LANG_ITALIAN: {
                _account.setLanguage(Account.LANG_ITALIAN);
                _buttonReportLanguage.setImage(R.drawable.italian);
                _buttonReportLanguage.setText(R.string.langItalian);
                break;
            }
            case LANG_POLISH: {
                _account.setLanguage(Account.LANG_POLISH);
                _buttonReportLanguage.setImage(R.drawable.polish);
                _buttonReportLanguage.setText(R.string.langPolish);
                break;
            }
            case LANG_PORTUGUESE_BR: {
                _account.setLanguage(Account.LANG_PORTUGUESE_BR);
                _buttonReportLanguage.setImage(R.drawable.brasil);
                _buttonReportLanguage.setText(R.string.langPortugueseBR);
                break;
            }
            case LANG_SPANISH: {
                _account.setLanguage(Account.LANG_SPANISH);
                _buttonReportLanguage.setImage(R.drawable.spanish);
                _buttonReportLanguage.setText(R.string.langSpanish);
                break;
            }
            // Any id not handled above, including LANG_ENGLISH, selects English.
            default: {
                // English is default
                _account.setLanguage(Account.LANG_ENGLISH);
                _buttonReportLanguage.setImage(R.drawable.english);
                _buttonReportLanguage.setText(R.string.langEnglish);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Ticking auto-backup requests Drive sign-in only when Drive is not already connected, and
     * sets the alarm in both cases. The account flag itself is set later, by updateAccountFromView
     * or onDriveResult.
     */
    public void onCheckedChanged(CompoundButton button, boolean bChecked) {
        if (button == _currencySuffix) {
            onUpdateCurrencyPosition(bChecked);
        } else if (button == _checkAutoBackup) {
            if (bChecked) {
                if (!_parent.isDriveConnected()) {
                    _parent.requestDriveSignIn();
                }
                RcvAlarm.setAlarm(getContext());
                _layoutWhenToBackup.setVisibility(View.VISIBLE);
            } else {
                _layoutWhenToBackup.setVisibility(View.GONE);
            }
        } else if (button == _checkWifiOnly) {
            // The Wi-Fi-only choice is saved to BackupManager immediately, whether or not the
            // account is saved afterwards.
            BackupManager.setWifiOnly(getContext(), bChecked);
        }
    }

    /**
     * Maps the checked radio id to a precision: Auto becomes -1, and the other two buttons become
     * 2 and 0; any other id is ignored.
     */
    public void onCheckedChanged(RadioGroup group, int nCheckedId) {
        if (group == _precisionGroup) {
            if (nCheckedId == R.id.precisionAutoRadio) {
                onUpdatePrecision(-1);
            } else if (nCheckedId == R.id.precision2Radio) {
                onUpdatePrecision(2);
            } else if (nCheckedId == R.id.precision0Radio) {
                onUpdatePrecision(0);
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int nHourOfDay, int nMinute) {
        // Saves the new time only while the picker's view is shown, then refreshes the button
        // label.
        if (view.isShown()) {
            BackupManager.setTime(getContext(), nHourOfDay, nMinute);
            updateTimeButton();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Contacts permission request
        if (requestCode == 878) {
            startReadContacts();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // On denial both autocomplete lists are refreshed without reading any contacts.
        _autoCompleteFriend1.notifyDataHasChanged();
        _autoCompleteFriend2.notifyDataHasChanged();
    }
}
