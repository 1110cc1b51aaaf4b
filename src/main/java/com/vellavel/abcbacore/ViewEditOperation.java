/*
 * Builds and runs the editing form for one operation, turning user input into changes on the
 * Operation and its per-friend Allotment objects held by the OperationEditor. The constructor
 * inflates the layout, registers this view as listener for nearly every widget and dialog, and
 * ends with updateView, which copies the operation into the widgets. showHideFields then reveals
 * sections step by step, from payment type to payers, amount and participants. Pickers and rows
 * write into allotments at once and then recalculate the account data. updateOperationFromView and
 * checkOperation copy back the remaining fields and validate before saving.
 */
package com.vellavel.abcbacore;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Contact;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendEditor;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.OperationEditor;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.business.Recurrence;
import com.vellavel.abcbacore.helper.DisplayModeManager;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.helper.PermissionManager;
import com.vellavel.abcbacore.helper.Tools;
import com.vellavel.abcbacore.receiver.SrvFetchAddress;
import com.vellavel.lib.gui.DlgContextual;
import com.vellavel.lib.gui.ImageTextButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the single listener for its buttons, pickers, dialogs, location client, permission
 * callbacks and recurrence screens, so callbacks are told apart by comparing the source view or an
 * integer id. onActivityResult here is a plain public method, not a View callback, so results of
 * activities started from this view only arrive when the hosting ActEditOperationBase forwards
 * them to it.
 */
public class ViewEditOperation extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, ViewEditFriendExpense.OnExpenseChangedListener, ViewEditFriendParticipation.OnCoefficientChangedListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ViewAutoCompleteContact.OnNameEnteredListener, DlgFriendPicker.OnFriendSelectListener, DlgContextual.OnContextualClickListener, PopupCurrency.OnPopupEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CompoundButton.OnCheckedChangeListener, EasyPermissions.PermissionCallbacks, ActNewRecurrence.OnNewRecurrenceListener, ActEditRecurrence.OnEditRecurrenceListener {
    /**
     * Ids of the operation-type choices in the type dialog built by onClick. onContextualClick
     * maps each back to an Operation.Type; any id it does not list, CTX_OP_TYPE_EXPENSE included,
     * falls to its default branch, which sets TYP_EXPENSE.
     */
    private final int CTX_OP_TYPE_EXPENSE = 1;
    private final int CTX_OP_TYPE_REFUND = 2;
    private final int CTX_OP_TYPE_DEBT = 3;
    private final int CTX_OP_TYPE_INCOME = 4;
    private final int CTX_OP_TYPE_WITHDRAWAL = 5;
    private final int CTX_OP_TYPE_CHANGE = 6;

    /**
     * Ids of the payment choices in the payment dialog. They start at 10 so they never collide
     * with the type ids, because both dialogs report to the same onContextualClick switch.
     */
    private final int CTX_OP_PAYMENT_UNKNOWN = 10;
    private final int CTX_OP_PAYMENT_CASH = 11;
    private final int CTX_OP_PAYMENT_CHECK = 12;
    private final int CTX_OP_PAYMENT_TRANSFER = 13;
    private final int CTX_OP_PAYMENT_CREDIT_CARD = 14;

    /**
     * Besides launching activities, _parentActivity exposes _data, whose calculate() is called
     * after every allotment change so that totals and counts read afterwards are current.
     */
    private ActEditOperationBase _parentActivity;
    private Operation _operation;
    /**
     * The editor keeps the receipt the operation had when editing began; picture deletion and a
     * cancelled camera shot compare against it, so that receipt's file is not deleted from disk by
     * this view.
     */
    private OperationEditor _operationEditor;
    /**
     * True for a new operation. Only then can the type be changed, allotments be wiped on a type
     * switch, participants be predicted from the category and the location be fetched
     * automatically.
     */
    private boolean _creation;
    /**
     * True while the title text was produced by formatTitle; it lets formatTitle keep regenerating
     * the title as the type or friends change, until the user types a title of their own.
     */
    private boolean _automaticTitle;
    /**
     * Raised for the whole of updateView so listeners fired by programmatic setText calls, such as
     * the amount TextWatchers and the friend picker callback, do not feed half-updated values back
     * into the operation.
     */
    private boolean _updatingView;
    private AppAbcba _app;

    // UI references
    private EditText _editTitle;
    private LinearLayout _layoutDate;
    private ImageTextButton _buttonDate;
    private LinearLayout _layoutTime;
    private ImageTextButton _buttonTime;
    private LinearLayout _layoutLocation;
    private EditText _editLocation;
    private ImageTextButton _buttonFindLocation;
    private LinearLayout _layoutType;
    private ImageTextButton _buttonType;
    private LinearLayout _layoutCategory;
    private ImageTextButton _buttonCategory;
    private LinearLayout _layoutExpense;
    private TextView _textWhoPayed;
    private ImageTextButton _buttonModifyPayer;
    private ImageView _imageArrowModifyPayer;
    private LinearLayout _layoutPayment;
    private LinearLayout _layoutPayerParent;

    private Button _buttonModifyCurrency;
    private PopupCurrency _popupCurrency;
    private TextView _viewExpense;
    private ImageTextButton _buttonModifyPayerSmall;
    private LinearLayout _layoutGiveReceive;
    private TextView _textWhoGivesMoney;
    /**
     * Single giver and receiver chosen in the compact refund or debt layout. _whoGivesMoney also
     * holds the friend who withdrew or changed money, because those pickers store into the same
     * field.
     */
    private Friend _whoGivesMoney;
    private Friend _whoReceivesMoney;
    private ImageTextButton _buttonWhoGivesMoney;
    private ImageTextButton _buttonAddPayer;
    /**
     * Switches refund and debt from the compact give/receive layout to the full payer and
     * participant lists. Once set it stays set until a type is picked again in the type dialog.
     */
    private boolean _showMultiplePayers;
    private TextView _textWhoReceivesMoney;
    private ImageTextButton _buttonWhoReceivesMoney;
    private ImageTextButton _buttonAddParticipant;
    private LinearLayout _layoutWithdraw;
    private ImageTextButton _buttonWhoWithdrewMoney;
    private LinearLayout _layoutChange;
    private ImageTextButton _buttonWhoChangedMoney;
    private EditText _editChangePaid;
    private Button _buttonChangeCurrency1;
    private EditText _editChangeWithdrew;
    private Button _buttonChangeCurrency2;
    private LinearLayout _layoutAmount;
    private TextView _textAmount;
    private EditText _editAmount;
    private ImageView _imageArrowAmount;
    private Button _buttonModifyAmountCurrency;
    private ViewRealCost _viewRealCost;
    private LinearLayout _layoutToBeConfirmed;
    private CheckBox _checkboxToBeConfirmed;
    private ImageButton _buttonToBeConfirmedHelp;
    private LinearLayout _layoutPaymentType;
    private ImageTextButton _buttonPaymentType;
    private ImageView _imageArrowPaymentType;
    private LinearLayout _layoutParticipation;
    private TextView _textWhoParticipated;
    private TextView _viewParticipantCount;
    private CheckBox _buttonSelectAll;
    private LinearLayout _layoutParticipantParent;
    private ViewAutoCompleteContact _autocompleteFriend;
    private LinearLayout _layoutReceipt;
    private RelativeLayout _layoutPicture;
    private ImageView _imagePicture;
    private ImageView _imageCrop;
    private ImageTextButton _buttonDeletePicture;
    private ImageTextButton _buttonCamera;
    private ImageTextButton _buttonGallery;
    private ImageTextButton _buttonPickPdf;
    private LinearLayout _layoutRecurrence;
    private LinearLayout _layoutRecurrenceSummary;
    private TextView _textRecurrenceSummary;
    private ImageTextButton _buttonDeleteRecurrence;
    private ImageTextButton _buttonRecurrence;
    private LinearLayout _layoutDescription;
    private EditText _editDescription;
    private ImageTextButton _buttonDisplayMode;
    private ImageTextButton _buttonDisplaySettings;
    private DisplayModeManager _displayMode;

    private DlgProcessing _dlgProcessing;
    private DlgFriendPicker _friendPicker;

    /**
     * Captured once when the view is built; every automatic title uses its hour and minute, so the
     * title reflects when the form opened, not the operation's own time.
     */
    private Calendar _time;

    /**
     * Cleared around programmatic changes of the select-all checkbox so onCheckedChanged does not
     * check or uncheck every participant row in response.
     */
    private boolean _observeCheckSelectAll;

    /**
     * Maps each friend to the row already added to _layoutParticipantParent; addFriend reuses
     * these rows, so repeated updateParticipants calls never add a second row for the same friend.
     */
    private Map<Friend, ViewEditFriendParticipation> _viewFriendParticipations;

    /**
     * Recomputed by updateParticipantCount: true only when the operation has no participant at
     * all.
     */
    private boolean _selectAll;
    /**
     * Becomes true once the user edits any participation; after that a newly picked category no
     * longer overwrites which participants are checked.
     */
    private boolean _participationModified;

    /**
     * Connected in the constructor and whenever the view is attached, disconnected on detach;
     * onConnected may then start an automatic location lookup.
     */
    private GoogleApiClient _googleApiClient;
    private Location _lastLocation;
    /**
     * Built on a Handler of the constructing thread, so address results from SrvFetchAddress are
     * delivered on that thread and can write to the location field.
     */
    private AddressResultReceiver _addressReceiver;

    /**
     * Defaults are set before any listener is registered because listeners and updateView read
     * them. When the editor holds no operation, the activity is finished and no widget is looked
     * up, so every view field stays null.
     */
    public ViewEditOperation(ActEditOperationBase activity, OperationEditor operationEditor, boolean creation) {
        super(activity);

        _whoGivesMoney = null;
        _whoReceivesMoney = null;
        _observeCheckSelectAll = true;
        _viewFriendParticipations = new HashMap<Friend, ViewEditFriendParticipation>();
        _selectAll = true;
        _friendPicker = null;
        _participationModified = false;
        _showMultiplePayers = false;
        _googleApiClient = null;
        _lastLocation = null;
        _addressReceiver = new AddressResultReceiver(new Handler());
        _updatingView = false;
        _automaticTitle = false;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_operation, this);

        _app = (AppAbcba) activity.getApplication();

        _parentActivity = activity;
        _operationEditor = operationEditor;
        _operation = operationEditor.getOperation();
        if (_operation != null) {
            _creation = creation;

            Account account = _operation.getAccount();

            // UI references
            _editTitle = (EditText) findViewById(R.id.editTitle);
            // Text that differs from the stored title is copied into the operation and marks the
            // title as user-made. Text equal to the stored title, such as updateView writing it
            // back, leaves _automaticTitle untouched.
            _editTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!_operation.getTitle().equals(s.toString())) {
                        _operation.setTitle(s.toString());
                        _automaticTitle = false;
                    }
                }
            });

            _layoutDate = (LinearLayout) findViewById(R.id.layoutDate);
            _buttonDate = (ImageTextButton) findViewById(R.id.buttonDate);
            _buttonDate.setOnClickListener(this);
            _layoutTime = (LinearLayout) findViewById(R.id.layoutTime);
            _buttonTime = (ImageTextButton) findViewById(R.id.buttonTime);
            _buttonTime.setOnClickListener(this);
            _layoutLocation = (LinearLayout) findViewById(R.id.layoutLocation);
            _editLocation = (EditText) findViewById(R.id.editLocation);
            _buttonFindLocation = (ImageTextButton) findViewById(R.id.buttonFindLocation);
            _buttonFindLocation.setOnClickListener(this);
            _layoutType = (LinearLayout) findViewById(R.id.layoutType);
            _buttonType = (ImageTextButton) findViewById(R.id.buttonType);
            // The type can only be chosen for a new operation; an existing one shows its type on a
            // disabled button.
            if (_creation == true) {
                _buttonType.setOnClickListener(this);
            } else {
                _buttonType.setEnabled(false);
            }

            _layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
            _buttonCategory = (ImageTextButton) findViewById(R.id.buttonCategory);
            _buttonCategory.setOnClickListener(this);
            _layoutExpense = (LinearLayout) findViewById(R.id.layoutExpense);
            _textWhoPayed = (TextView) findViewById(R.id.textWhoPayed);
            _buttonModifyPayer = (ImageTextButton) findViewById(R.id.buttonModifyPayer);
            _buttonModifyPayer.setOnClickListener(this);
            _imageArrowModifyPayer = (ImageView) findViewById(R.id.imageArrowModifyPayer);
            _layoutPayment = (LinearLayout) findViewById(R.id.layoutPayment);
            _layoutPayerParent = (LinearLayout) findViewById(R.id.layoutPayerParent);

            _buttonModifyCurrency = (Button) findViewById(R.id.buttonModifyCurrency);
            _buttonModifyCurrency.setOnClickListener(this);
            _popupCurrency = new PopupCurrency(activity, _operation.getAccount(), this);

            _viewExpense = (TextView) findViewById(R.id.textTotal);
            _buttonModifyPayerSmall = (ImageTextButton) findViewById(R.id.buttonModifyPayerSmall);
            _buttonModifyPayerSmall.setOnClickListener(this);
            _layoutGiveReceive = (LinearLayout) findViewById(R.id.layoutGiveReceive);
            _textWhoGivesMoney = (TextView) findViewById(R.id.textWhoGivesMoney);
            _buttonWhoGivesMoney = (ImageTextButton) findViewById(R.id.buttonWhoGivesMoney);
            _buttonWhoGivesMoney.setOnClickListener(this);
            _buttonAddPayer = (ImageTextButton) findViewById(R.id.buttonAddPayer);
            _buttonAddPayer.setOnClickListener(this);
            _buttonAddPayer.setVisibility(GONE);
            _textWhoReceivesMoney = (TextView) findViewById(R.id.textWhoReceivesMoney);
            _buttonWhoReceivesMoney = (ImageTextButton) findViewById(R.id.buttonWhoReceivesMoney);
            _buttonWhoReceivesMoney.setOnClickListener(this);
            _buttonAddParticipant = (ImageTextButton) findViewById(R.id.buttonAddParticipant);
            _buttonAddParticipant.setOnClickListener(this);
            _buttonAddParticipant.setVisibility(GONE);

            _layoutWithdraw = (LinearLayout) findViewById(R.id.layoutWithdraw);
            _buttonWhoWithdrewMoney = (ImageTextButton) findViewById(R.id.buttonWhoWithdrewMoney);
            _buttonWhoWithdrewMoney.setOnClickListener(this);

            _layoutChange = (LinearLayout) findViewById(R.id.layoutChange);
            _buttonWhoChangedMoney = (ImageTextButton) findViewById(R.id.buttonWhoChangedMoney);
            _editChangePaid = (EditText) findViewById(R.id.editChangePaid);
            _buttonChangeCurrency1 = (Button) findViewById(R.id.buttonModifyChangeCurrency1);
            _editChangeWithdrew = (EditText) findViewById(R.id.editChangeWithdrew);
            _buttonChangeCurrency2 = (Button) findViewById(R.id.buttonModifyChangeCurrency2);

            // Edits of the paid amount of a currency change reuse onAmountChanged, so the
            // real-cost view and the visible sections follow this field as well.
            _editChangePaid.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    onAmountChanged(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            _buttonWhoChangedMoney.setOnClickListener(this);
            _buttonChangeCurrency1.setOnClickListener(this);
            _buttonChangeCurrency2.setOnClickListener(this);

            _layoutAmount = (LinearLayout) findViewById(R.id.layoutAmount);
            _textAmount = (TextView) findViewById(R.id.textAmount);
            _textAmount.setText(String.format(getResources().getString(R.string.formatAmount), _operation.getCurrency().getName().trim()));
            _editAmount = (EditText) findViewById(R.id.editAmount);
            // Each edit of the amount refreshes the real-cost preview and may reveal the next
            // sections; during updateView the call is ignored by onAmountChanged.
            _editAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    onAmountChanged(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            _imageArrowAmount = (ImageView) findViewById(R.id.imageArrowAmount);
            _buttonModifyAmountCurrency = (Button) findViewById(R.id.buttonModifyAmountCurrency);
            _buttonModifyAmountCurrency.setOnClickListener(this);
            _viewRealCost = (ViewRealCost) findViewById(R.id.viewRealCost);
            _viewRealCost.setOperation(_operation);

            _layoutToBeConfirmed = (LinearLayout) findViewById(R.id.layoutToBeConfirmed);
            _layoutToBeConfirmed.setOnClickListener(this);
            _checkboxToBeConfirmed = (CheckBox) findViewById(R.id.checkToBeConfirmed);
            // The checkbox ignores direct taps; its enclosing layout is clickable and onClick
            // toggles the box, so the whole row responds to a tap.
            _checkboxToBeConfirmed.setClickable(false);
            _buttonToBeConfirmedHelp = (ImageButton) findViewById(R.id.buttonToBeConfirmedHelp);
            _buttonToBeConfirmedHelp.setOnClickListener(this);
            _layoutPaymentType = (LinearLayout) findViewById(R.id.layoutPaymentType);
            _buttonPaymentType = (ImageTextButton) findViewById(R.id.buttonPaymentType);
            _buttonPaymentType.setOnClickListener(this);
            _imageArrowPaymentType = (ImageView) findViewById(R.id.imageArrowPaymentType);
            _layoutParticipation = (LinearLayout) findViewById(R.id.layoutParticipation);
            _textWhoParticipated = (TextView) findViewById(R.id.labelWhoParticipated);
            _viewParticipantCount = (TextView) findViewById(R.id.textParticipantCount);
            _buttonSelectAll = (CheckBox) findViewById(R.id.buttonSelectAll);
            _buttonSelectAll.setOnCheckedChangeListener(this);
            _layoutParticipantParent = (LinearLayout) findViewById(R.id.layoutParticipantParent);

            _autocompleteFriend = (ViewAutoCompleteContact) findViewById(R.id.autocompleteFriend);
            // The autocomplete is fed the account's contact list; a confirmed name comes back
            // through onNameEntered.
            _autocompleteFriend.init(_parentActivity, account.getData().getContacts(), this);

            _layoutReceipt = (LinearLayout) findViewById(R.id.layoutReceipt);
            _layoutPicture = (RelativeLayout) findViewById(R.id.layoutPicture);
            _imagePicture = (ImageView) findViewById(R.id.imagePicture);
            _imagePicture.setOnClickListener(this);
            _imageCrop = (ImageView) findViewById(R.id.imageCrop);
            _buttonDeletePicture = (ImageTextButton) findViewById(R.id.buttonDeletePicture);
            _buttonDeletePicture.setOnClickListener(this);
            _buttonCamera = (ImageTextButton) findViewById(R.id.buttonCamera);
            _buttonCamera.setOnClickListener(this);
            _buttonGallery = (ImageTextButton) findViewById(R.id.buttonGallery);
            _buttonGallery.setOnClickListener(this);
            _buttonPickPdf = (ImageTextButton) findViewById(R.id.buttonPickPdf);
            _buttonPickPdf.setOnClickListener(this);

            _layoutRecurrence = (LinearLayout) findViewById(R.id.layoutRecurrence);
            _layoutRecurrenceSummary = (LinearLayout) findViewById(R.id.layoutRecurrenceSummary);
            _textRecurrenceSummary = (TextView) findViewById(R.id.textRecurrenceSummary);
            _buttonDeleteRecurrence = (ImageTextButton) findViewById(R.id.buttonDeleteRecurrence);
            _buttonRecurrence = (ImageTextButton) findViewById(R.id.buttonRecurrence);
            _textRecurrenceSummary.setOnClickListener(this);
            _buttonDeleteRecurrence.setOnClickListener(this);
            _buttonRecurrence.setOnClickListener(this);

            _layoutDescription = (LinearLayout) findViewById(R.id.layoutDescription);
            _editDescription = (EditText) findViewById(R.id.editDescription);
            _buttonDisplayMode = (ImageTextButton) findViewById(R.id.buttonDisplayMode);
            _buttonDisplayMode.setOnClickListener(this);
            _buttonDisplaySettings = (ImageTextButton) findViewById(R.id.buttonDisplaySettings);
            _buttonDisplaySettings.setOnClickListener(this);


            _time = Calendar.getInstance();

            // One friend picker serves the giver, receiver, withdrawer and changer buttons;
            // onClick sets its id to 0, 1, 2 or 3 before showing it, and onFriendSelected branches
            // on that id.
            _friendPicker = new DlgFriendPicker(getContext(), _operation.getAccount(), 0);
            _friendPicker.setOnFriendSelectListener(this);

            _displayMode = new DisplayModeManager(getContext(), _operation.getAccount());

            // Create an instance of GoogleAPIClient.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext());
            // The client uses the fused location API with this view as both connection callback
            // and failure listener, and is connected right away so onConnected can run once it is
            // ready.
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            _googleApiClient = builder.build();
            if (_googleApiClient != null) {
                _googleApiClient.connect();
            }


            // Passing true allows participants to be predicted from the category on this first
            // display.
            updateView(true);
        } else {
            _parentActivity.finish();
        }
    }

    public ActEditOperationBase getParentActivity() {
        return _parentActivity;
    }

    /**
     * Converts the typed text with 0.0 as the fallback argument and divides it by the operation
     * currency's rate before handing it to the real-cost view; 30 typed with a rate of 1.5 gives
     * 20. showHideFields follows because a zero or non-zero amount decides whether the amount
     * arrow and later sections show.
     */
    public void onAmountChanged(String value) {
        if (_updatingView == false) {
            double amount = Tools.getDouble(value, 0.0);
            _viewRealCost.onAmountChanged(amount / _operation.getCurrency().getRate());
            showHideFields();
        }
    }

    /**
     * Runs after the expense picker reports a change: invalidates the operation, recalculates the
     * data, then rebuilds payer rows, participant values, the total and the real cost from the new
     * allotments. Focus is moved to the who-paid label, away from any edit field.
     */
    public void onExpenseChanged() {
        if (_updatingView == false) {
            _operation.invalidate();
            _parentActivity._data.calculate();
            updatePayers();
            updateParticipants(false);
            setTotalExpenseView(_operation.getExpenseInOperationCurrency());
            _viewRealCost.onAmountChanged(_operation.getExpenseInDefaultCurrencyUsingRate());
            _textWhoPayed.requestFocus();
            showHideFields();
        }
    }

    /**
     * Rebuilds the payer rows from scratch, one per allotment whose hasExpense() is true. Debt and
     * income expenses are stored negative and negated for display, so a stored -25 shows as 25.
     * Each row reports edits to onExpenseChanged(ViewEditFriendExpense).
     */
    public void updatePayers() {
        _layoutPayerParent.removeAllViews();

        // Add view of each friend expense
        Map<Friend, Allotment> mapAllotments = _operation.getAllotments().getFriendMap();
        for (Map.Entry<Friend, Allotment> entry : mapAllotments.entrySet()) {
            Allotment allotment = entry.getValue();
            if (allotment.hasExpense()) {
                ViewEditFriendExpense viewEditFriendExpense = new ViewEditFriendExpense(_parentActivity, entry.getKey());
                if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME) {
                    viewEditFriendExpense.setExpense(-allotment.getExpenseInOperationCurrency());
                } else {
                    viewEditFriendExpense.setExpense(allotment.getExpenseInOperationCurrency());
                }
                viewEditFriendExpense.setCurrency(_operation.getCurrency());
                viewEditFriendExpense.setOnExpenseChangedListener(this);
                _layoutPayerParent.addView(viewEditFriendExpense);
            }
        }
    }

    /**
     * Adds or refreshes a participation row for every friend of the account; friends whose name is
     * empty get no row.
     */
    public void updateParticipants(boolean canPredictParticipants) {
        List<Friend> listFriends = _operation.getAccount().getFriends().getList();
        for (Friend friend : listFriends) {
            if (friend.getName().length() > 0)
                addFriend(friend, canPredictParticipants);
        }
    }

    /**
     * A new row's first check state comes from canPredictParticipant: for a new expense or income
     * with a category, the category's prediction decides, and with prediction off the row starts
     * checked. The allotment then sets the final state: with a coefficient the row shows either
     * the coefficient or the fixed share, negated for debt and income, and is checked; without one
     * it is unchecked.
     */
    public void addFriend(Friend friend, boolean canPredictParticipant) {
        ViewEditFriendParticipation viewEditFriendParticipation = null;
        if (_viewFriendParticipations.containsKey(friend)) {
            viewEditFriendParticipation = _viewFriendParticipations.get(friend);
        } else {
            viewEditFriendParticipation = new ViewEditFriendParticipation(getContext(), friend, _operation);
            viewEditFriendParticipation.setOnCoefficientChangedListener(this);
            _layoutParticipantParent.addView(viewEditFriendParticipation);
            _viewFriendParticipations.put(friend, viewEditFriendParticipation);
            if (_creation && canPredictParticipant && (_operation.getType() == Operation.Type.TYP_EXPENSE || _operation.getType() == Operation.Type.TYP_INCOME)) {
                Category category = _operation.getCategory();
                if (category != null)
                    viewEditFriendParticipation.setChecked(category.isPredictedParticipation(friend));
            } else if (!canPredictParticipant)
                viewEditFriendParticipation.setChecked(true);
        }

        Allotment allotment = _operation.getAllotments().get(friend);

        if (allotment != null && allotment.hasCoefficient()) {
            viewEditFriendParticipation.setIsCoeff(allotment.isCoefficient());
            if (allotment.isCoefficient())
                viewEditFriendParticipation.setCoefficient(allotment.getCoefficient());
            else {
                if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME) {
                    viewEditFriendParticipation.setCoefficient(-allotment.getParticipationInOperationCurrency());
                } else {
                    viewEditFriendParticipation.setCoefficient(allotment.getParticipationInOperationCurrency());
                }
            }
            viewEditFriendParticipation.setChecked(true);

            if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME) {
                viewEditFriendParticipation.setParticipation(-allotment.getParticipationInOperationCurrency());
            } else {
                viewEditFriendParticipation.setParticipation(allotment.getParticipationInOperationCurrency());
            }
        } else {
            if (viewEditFriendParticipation != null)
                viewEditFriendParticipation.setChecked(false);
        }
    }

    /**
     * Copies the values that are not written on every edit back into the operation: title, time
     * flag, location, the single-friend amounts, real cost, to-be-confirmed flag and comment. The
     * location is written only when its field is shown, so a hidden field does not overwrite a
     * stored location.
     */
    public void updateOperationFromView() {
        _operation.setTitle(_editTitle.getText().toString());
        _operation.setTimeSet(_displayMode.showOperationTime());
        if (_displayMode.showOperationLocation())
            _operation.setLocation(_editLocation.getText().toString());

        switch (_operation.getType()) {
            // A withdrawal keeps one allotment: the withdrawer pays the typed amount, with 1.0 as
            // the fallback argument, and has a zero coefficient. Every other allotment already
            // stored is removed from the database, comparing friends by reference to
            // _whoGivesMoney. The payment type is forced to cash.
            case TYP_WITHDRAWAL:
                Allotment allotment = _operation.getAllotments().get(_whoGivesMoney);
                if (allotment != null) {
                    allotment.setExpense(Tools.getDouble(_editAmount, 1.0));
                    allotment.setCoefficient(0.0);
                    allotment.setIsCoefficient(true);
                    allotment.invalidate();
                }

                // Remove all other friends as participants
                for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment friendAllotment = entry.getValue();
                    if (friendAllotment.isInDb() && friendAllotment.getFriend() != _whoGivesMoney)
                        friendAllotment.removeFromDb();
                }

                _operation.setPaymentType(Operation.PaymentType.PTYP_CASH);

                break;
            // In the compact refund layout the typed amount becomes the giver's expense; in the
            // multi-payer layout the payer rows have already written their expenses.
            case TYP_REFUND:
                if (_layoutGiveReceive.getVisibility() == View.VISIBLE) {
                    Allotment allotmentGive = _operation.getAllotments().get(_whoGivesMoney);
                    if (allotmentGive != null) {
                        allotmentGive.setExpense(Tools.getDouble(_editAmount, 1.0));
                        allotmentGive.invalidate();
                    }
                }
                break;
            // A debt stores the giver's expense as negative, so typing 40 stores -40. The payment
            // type is reset to unknown, matching showHideFields, which hides the payment row for
            // debts.
            case TYP_DEBT:
                if (_layoutGiveReceive.getVisibility() == View.VISIBLE) {
                    Allotment allotmentGive = _operation.getAllotments().get(_whoGivesMoney);
                    if (allotmentGive != null) {
                        allotmentGive.setExpense(-Tools.getDouble(_editAmount, 1.0));
                        allotmentGive.invalidate();
                    }
                }
                _operation.setPaymentType(Operation.PaymentType.PTYP_UNKNOWN);
                break;
            // A currency change puts the paid amount into the friend's expense and the received
            // amount into a fixed participation with coefficient 0, then removes every other
            // stored allotment and forces cash.
            case TYP_CHANGE:
                Allotment allotmentChange = _operation.getAllotments().get(_whoGivesMoney);
                if (allotmentChange != null) {
                    allotmentChange.setExpense(Tools.getDouble(_editChangePaid, 1.0));
                    allotmentChange.setParticipation(Tools.getDouble(_editChangeWithdrew, 1.0));
                    allotmentChange.setCoefficient(0);
                    allotmentChange.setIsCoefficient(false);
                    allotmentChange.invalidate();
                }
                // Remove all other friends as participants
                for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment friendAllotment = entry.getValue();
                    if (friendAllotment.isInDb() && friendAllotment.getFriend() != _whoGivesMoney)
                        friendAllotment.removeFromDb();
                }
                _operation.setPaymentType(Operation.PaymentType.PTYP_CASH);
                break;
        }

        _viewRealCost.updateOperationFromView();

        _operation.setToBeConfirmed(_checkboxToBeConfirmed.isChecked());
        _operation.setComment(_editDescription.getText().toString());
    }

    /**
     * Validates the operation, showing a toast for the first failed rule and returning false; it
     * returns true only when every rule passes. Rules in order: a title; hasPayerParticipant()
     * false for refund, debt and withdrawal; a category for expense and income; at least one
     * payer; a participant unless withdrawal or change; two different currencies for a change; no
     * calculation error.
     */
    public boolean checkOperation() {
        // Invalidating and recalculating first makes the payer and participant counts and the
        // calculation error flag reflect the latest allotments.
        _operation.invalidate();
        _parentActivity._data.calculate();
        if (_operation.getTitle().length() == 0) {
            String message = getResources().getString(R.string.dialogPleaseEnterATitle);
            Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
        } else if (_operation.getType() != Operation.Type.TYP_EXPENSE && _operation.getType() != Operation.Type.TYP_INCOME && _operation.getType() != Operation.Type.TYP_CHANGE && _operation.hasPayerParticipant()) {
            String message = getResources().getString(R.string.dialogSamePayerReceiver);
            Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
        } else if ((_operation.getType() == Operation.Type.TYP_EXPENSE || _operation.getType() == Operation.Type.TYP_INCOME) && _operation.getCategory() == null) {
            String message = getResources().getString(R.string.dialogMissingCategory);
            Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
        } else if (_operation.getPayerCount() == 0) {
            // The missing-payer message is worded per type: an income asks who received the money,
            // a debt who owes it, a withdrawal who withdrew.
            switch (_operation.getType()) {
                case TYP_EXPENSE: {
                    String message = getResources().getString(R.string.dialogMissingPayer);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
                case TYP_INCOME: {
                    String message = getResources().getString(R.string.dialogMissingWhoReceived);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
                case TYP_REFUND: {
                    String message = getResources().getString(R.string.dialogMissingPayer);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
                case TYP_CHANGE: {
                    String message = getResources().getString(R.string.dialogMissingWhoChanged);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
                case TYP_DEBT: {
                    String message = getResources().getString(R.string.dialogMissingWhoOwes);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
                case TYP_WITHDRAWAL: {
                    String message = getResources().getString(R.string.dialogMissingWhoWithdrew);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        } else if (_operation.getParticipantCount() == 0 && _operation.getType() != Operation.Type.TYP_WITHDRAWAL && _operation.getType() != Operation.Type.TYP_CHANGE) {
            // Withdrawals and changes have no participants and skip this rule; expense and income
            // share one message.
            switch (_operation.getType()) {
                case TYP_EXPENSE:
                case TYP_INCOME: {
                    String message = getResources().getString(R.string.dialogMissingParticipant);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
                case TYP_REFUND: {
                    String message = getResources().getString(R.string.dialogMissingWhoReceived);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
                case TYP_DEBT: {
                    String message = getResources().getString(R.string.dialogMissingWhoMustReceive);
                    Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        } else if (_operation.getType() == Operation.Type.TYP_CHANGE && _operation.getCurrency() == _operation.getCurrency2()) {
            // The currencies are compared by reference, so a change whose two currencies are the
            // same Currency object is refused.
            String message = getResources().getString(R.string.dialogMissingChangeCurrency);
            Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
        } else {
            if (_operation.isCalculationError()) {
                String message = getResources().getString(R.string.dialogParticipationNotEqualToExpense);
                Toast.makeText(_parentActivity, message, Toast.LENGTH_LONG).show();
            } else
                return true;
        }

        return false;
    }

    /**
     * Copies the whole operation into the widgets with _updatingView raised so TextWatchers and
     * pickers ignore the resulting callbacks. setType runs early because for refund, debt,
     * withdrawal and change it reloads the giver, receiver and amounts from the allotments;
     * showHideFields runs last, once every value is in place.
     */
    public void updateView(boolean canPredictParticipant) {
        _updatingView = true;

        // Display preferences are reloaded first so every visibility decision below uses the
        // current settings.
        _displayMode.resetValuesFromProperties();

        _editTitle.setText(_operation.getTitle());
        _buttonDate.setText(_operation.getDateString());
        _buttonTime.setText(_operation.getTimeString());
        _editLocation.setText(_operation.getLocation());

        setType(_operation.getType());

        Category category = _operation.getCategory();

        // A missing category is replaced by the account default when one exists, and that default
        // is written into the operation, not only shown.
        if (category == null) {
            category = _operation.getAccount().getDefaultCategory();
            if (category != null)
                _operation.setCategory(category);
        }

        if (category == null) {
            _buttonCategory.setImage("");
            _buttonCategory.setText(getResources().getString(R.string.buttonSelectCategory));
        } else {
            _buttonCategory.setImage(category.getIconRes(getContext(), "purple"));
            _buttonCategory.setText(category.getName());
        }

        updatePayers();

        setTotalExpenseView(_operation.getExpenseInOperationCurrency());

        _buttonModifyCurrency.setText(_operation.getCurrency().getName());
        _buttonChangeCurrency1.setText(_operation.getCurrency().getName());
        if (_operation.getCurrency2() != null)
            _buttonChangeCurrency2.setText(_operation.getCurrency2().getName());

        setPaymentType(_operation.getPaymentType());

        _buttonModifyAmountCurrency.setText(_operation.getCurrency().getName());
        _textAmount.setText(String.format(getResources().getString(R.string.formatAmount), _operation.getCurrency().getName().trim()));

        _viewRealCost.updateView();

        _checkboxToBeConfirmed.setChecked(_operation.isToBeConfirmed());

        updateParticipants(canPredictParticipant);
        updateParticipantCount();

        updatePicture();

        // The summary appears for a valid recurrence owned by the operation or the one it was
        // created from; otherwise the button offers to set a recurrence.
        Recurrence recurrence = _operation.getRecurrenceOrCreatedFromRecurrence();
        if (recurrence != null && recurrence.checkValidity() == Recurrence.Validity.VALID) {
            _layoutRecurrenceSummary.setVisibility(View.VISIBLE);
            _textRecurrenceSummary.setText(recurrence.getText(getContext()));
            _buttonRecurrence.setText(R.string.buttonOperationChangeRecurrence);
        } else {
            _layoutRecurrenceSummary.setVisibility(View.GONE);
            _buttonRecurrence.setText(R.string.buttonOperationSetRecurrence);
        }

        // Comment
        _editDescription.setText(_operation.getComment());

        // A fresh prediction on a new operation resets the modified flag, so a later category
        // choice may predict participants again.
        if (canPredictParticipant && _creation)
            _participationModified = false;

        _popupCurrency.init();

        showHideFields();

        _updatingView = false;
    }

    /**
     * Reveals the form step by step: payment type where it applies, then who paid, then the
     * amount, then participants and the optional sections. Each missing step gets an animated
     * arrow and hides everything after it. A new expense in a wallet-managing account with unknown
     * payment type shows only the header rows the display mode allows, the category and the
     * payment row with its arrow.
     */
    private void showHideFields() {
        // Configuration of the screen with the type of operation
        _layoutDate.setVisibility(_displayMode.operationDateVisibility());
        _layoutTime.setVisibility(_displayMode.operationTimeVisibility());
        _layoutLocation.setVisibility(_displayMode.operationLocationVisibility());
        _layoutType.setVisibility(_displayMode.operationTypeVisibility());
        switch (_operation.getType()) {
            case TYP_EXPENSE:
            case TYP_INCOME:
                _layoutCategory.setVisibility(View.VISIBLE);
                break;
            case TYP_REFUND:
            case TYP_DEBT:
            case TYP_WITHDRAWAL:
            case TYP_CHANGE:
                _layoutCategory.setVisibility(View.GONE);
                break;
        }
        // Payment type applies to expense, income and refund; wallet-managing accounts always show
        // it, other accounts follow the display mode.
        switch (_operation.getType()) {
            case TYP_EXPENSE:
            case TYP_INCOME:
            case TYP_REFUND:
                if (_operation.getAccount().isManagingWallet()) {
                    _layoutPaymentType.setVisibility(View.VISIBLE);
                } else {
                    _layoutPaymentType.setVisibility(_displayMode.operationPaymentModeVisibility());
                }
                break;
            case TYP_DEBT:
            case TYP_WITHDRAWAL:
            case TYP_CHANGE:
                _layoutPaymentType.setVisibility(View.GONE);
                break;
        }

        // An unknown payment type on a visible payment row blocks the rest of the form. The arrow
        // animation starts only when none is set or the last one ended, so repeated calls do not
        // restart it mid-move.
        if (_layoutPaymentType.getVisibility() != View.GONE && _operation.getPaymentType() == Operation.PaymentType.PTYP_UNKNOWN) {
            if (_imageArrowPaymentType.getAnimation() == null || _imageArrowPaymentType.getAnimation().hasEnded()) {
                _imageArrowPaymentType.setVisibility(View.VISIBLE);
                Animation arrowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_arrow_move_left);
                _imageArrowPaymentType.startAnimation(arrowAnimation);
            }

            _layoutExpense.setVisibility(View.GONE);
            _layoutGiveReceive.setVisibility(View.GONE);
            _layoutWithdraw.setVisibility(View.GONE);
            _layoutChange.setVisibility(View.GONE);
            _layoutAmount.setVisibility(View.GONE);
            _viewRealCost.setVisibility(View.GONE);
            _layoutToBeConfirmed.setVisibility(View.GONE);
            _layoutParticipation.setVisibility(View.GONE);
            _layoutReceipt.setVisibility(View.GONE);
            _layoutRecurrence.setVisibility(View.GONE);
            _layoutDescription.setVisibility(View.GONE);
        } else {
            _imageArrowPaymentType.clearAnimation();
            _imageArrowPaymentType.setVisibility(GONE);

            boolean showArrowAmount = true;

            switch (_operation.getType()) {
                case TYP_EXPENSE:
                case TYP_INCOME:
                    _layoutExpense.setVisibility(View.VISIBLE);
                    _layoutGiveReceive.setVisibility(View.GONE);
                    _layoutWithdraw.setVisibility(View.GONE);
                    _layoutChange.setVisibility(View.GONE);
                    break;
                case TYP_REFUND:
                case TYP_DEBT:
                    // Refund and debt use the full lists when multi-payer mode is on or more than
                    // one payer or participant exists, and reaching that state turns the mode on.
                    // In the compact layout each add button appears only once the matching friend
                    // is chosen.
                    if (_showMultiplePayers || _operation.getPayerCount() > 1 || _operation.getParticipantCount() > 1) {
                        _layoutExpense.setVisibility(View.VISIBLE);
                        _layoutGiveReceive.setVisibility(View.GONE);
                        _showMultiplePayers = true;
                    } else {
                        _layoutExpense.setVisibility(View.GONE);
                        _layoutGiveReceive.setVisibility(View.VISIBLE);

                        if (_whoGivesMoney == null)
                            _buttonAddPayer.setVisibility(GONE);
                        else
                            _buttonAddPayer.setVisibility(VISIBLE);

                        if (_whoReceivesMoney == null)
                            _buttonAddParticipant.setVisibility(GONE);
                        else
                            _buttonAddParticipant.setVisibility(VISIBLE);
                    }

                    _layoutWithdraw.setVisibility(View.GONE);
                    _layoutChange.setVisibility(View.GONE);

                    break;
                case TYP_WITHDRAWAL:
                    _layoutExpense.setVisibility(View.GONE);
                    _layoutGiveReceive.setVisibility(View.GONE);
                    _layoutWithdraw.setVisibility(View.VISIBLE);
                    _layoutChange.setVisibility(View.GONE);
                    break;
                case TYP_CHANGE:
                    _layoutExpense.setVisibility(View.GONE);
                    _layoutGiveReceive.setVisibility(View.GONE);
                    _layoutWithdraw.setVisibility(View.GONE);
                    _layoutChange.setVisibility(View.VISIBLE);
                    break;
            }

            // The payment section opens once there is a payer and either a participant or no
            // compact give/receive layout. A refund in the compact layout with a giver but no
            // receiver keeps it closed and animates the arrow next to the modify-payer button
            // instead.
            if (_operation.getPayerCount() > 0 && (_operation.getParticipantCount() > 0 || _layoutGiveReceive.getVisibility() == View.GONE)) {
                _layoutPayment.setVisibility(View.VISIBLE);
                _buttonModifyPayer.setVisibility(View.GONE);

                _imageArrowModifyPayer.clearAnimation();
                _imageArrowModifyPayer.setVisibility(GONE);

                // Only the compact refund or debt layout and the withdrawal show the amount field;
                // an amount of 0.0 there counts as missing, shows the arrow and holds back the
                // remaining sections.
                switch (_operation.getType()) {
                    case TYP_EXPENSE:
                    case TYP_INCOME:
                    case TYP_CHANGE:
                        _layoutAmount.setVisibility(View.GONE);
                        showArrowAmount = false;
                        break;
                    case TYP_REFUND:
                    case TYP_DEBT:
                        if (_showMultiplePayers || _operation.getPayerCount() > 1 || _operation.getParticipantCount() > 1) {
                            _layoutAmount.setVisibility(View.GONE);
                            showArrowAmount = false;
                        } else {
                            _layoutAmount.setVisibility(View.VISIBLE);
                            if (Tools.getDouble(_editAmount, 0.0) == 0.0) {
                                showArrowAmount = true;
                            } else {
                                showArrowAmount = false;
                            }
                        }
                        break;
                    case TYP_WITHDRAWAL:
                        _layoutAmount.setVisibility(View.VISIBLE);
                        if (Tools.getDouble(_editAmount, 0.0) == 0.0) {
                            showArrowAmount = true;
                        } else {
                            showArrowAmount = false;
                        }
                        break;
                    default:
                        showArrowAmount = false;
                        break;
                }

                // The real-cost line is hidden when the operation uses the default currency.
                if (_operation.getCurrency().isDefault()) {
                    _viewRealCost.setVisibility(View.GONE);
                } else {
                    _viewRealCost.setVisibility(View.VISIBLE);
                }

                _layoutToBeConfirmed.setVisibility(View.VISIBLE);

                if (showArrowAmount) {
                    // Show arrow animation
                    if (_imageArrowAmount.getAnimation() == null || _imageArrowAmount.getAnimation().hasEnded()) {
                        _imageArrowAmount.setVisibility(View.VISIBLE);
                        Animation arrowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_arrow_move_left);
                        _imageArrowAmount.startAnimation(arrowAnimation);
                    }

                    _layoutParticipation.setVisibility(View.GONE);
                    _layoutReceipt.setVisibility(View.GONE);
                    _layoutRecurrence.setVisibility(View.GONE);
                    _layoutDescription.setVisibility(View.GONE);
                } else {
                    _imageArrowAmount.clearAnimation();
                    _imageArrowAmount.setVisibility(View.GONE);

                    // With payer and amount settled, participants show for expense and income, and
                    // for refund and debt only in multi-payer mode; receipt, recurrence and
                    // description follow the display mode.
                    switch (_operation.getType()) {
                        case TYP_EXPENSE:
                        case TYP_INCOME:
                            _layoutParticipation.setVisibility(View.VISIBLE);
                            break;
                        case TYP_REFUND:
                        case TYP_DEBT:
                            if (_showMultiplePayers)
                                _layoutParticipation.setVisibility(View.VISIBLE);
                            else
                                _layoutParticipation.setVisibility(View.GONE);
                            break;
                        case TYP_WITHDRAWAL:
                        case TYP_CHANGE:
                            _layoutParticipation.setVisibility(View.GONE);
                            break;
                    }

                    _layoutReceipt.setVisibility(_displayMode.operationReceiptVisibility());
                    _layoutRecurrence.setVisibility(_displayMode.operationRecurrenceVisibility());
                    _layoutDescription.setVisibility(_displayMode.operationDescriptionVisibility());
                }
            } else {
                _layoutPayment.setVisibility(View.GONE);

                _buttonModifyPayer.setVisibility(View.VISIBLE);
                if (_imageArrowModifyPayer.getAnimation() == null || _imageArrowModifyPayer.getAnimation().hasEnded()) {
                    _imageArrowModifyPayer.setVisibility(View.VISIBLE);
                    Animation arrowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_arrow_move_left);
                    _imageArrowModifyPayer.startAnimation(arrowAnimation);
                }
                _layoutAmount.setVisibility(View.GONE);
                _viewRealCost.setVisibility(View.GONE);
                _layoutToBeConfirmed.setVisibility(View.GONE);
                _layoutParticipation.setVisibility(View.GONE);
                _layoutReceipt.setVisibility(View.GONE);
                _layoutRecurrence.setVisibility(View.GONE);
                _layoutDescription.setVisibility(View.GONE);
            }
        }

        // In expert mode the button offers to collapse and the settings shortcut is hidden;
        // otherwise it offers to expand and the shortcut shows.
        if (_displayMode.isOperationExpert()) {
            _buttonDisplayMode.setImage(R.drawable.ic_action_collapse_purple);
            _buttonDisplayMode.setText(R.string.buttonDisplayModeCollapse);
            _buttonDisplaySettings.setVisibility(View.GONE);
        } else {
            _buttonDisplayMode.setImage(R.drawable.ic_action_expand_purple);
            _buttonDisplayMode.setText(R.string.buttonDisplayModeExpand);
            _buttonDisplaySettings.setVisibility(VISIBLE);
        }

    }

    /**
     * Shows the participant count with a singular or plural label, or nothing for zero, then syncs
     * the select-all checkbox, checked only when every friend of the account participates. With 3
     * participants out of 5 friends the box is unchecked and _selectAll false; with 0 it is
     * unchecked and _selectAll true.
     */
    public void updateParticipantCount() {
        int participantCount = _operation.getParticipantCount();

        if (participantCount != 0) {
            if (participantCount > 1) {
                _viewParticipantCount.setText(String.valueOf(participantCount) + " " + getContext().getResources().getString(R.string.textParticipants));
            } else {
                _viewParticipantCount.setText(String.valueOf(participantCount) + " " + getContext().getResources().getString(R.string.textParticipant));
            }
        } else {
            _viewParticipantCount.setText("");
        }

        // Each setChecked is wrapped by clearing _observeCheckSelectAll so the change is not taken
        // as a user request to toggle every row.
        if (participantCount == _operation.getAccount().getFriendCount()) {
            _observeCheckSelectAll = false;
            _buttonSelectAll.setChecked(true);
            _observeCheckSelectAll = true;
            _selectAll = false;
        } else if (participantCount == 0) {
            _observeCheckSelectAll = false;
            _buttonSelectAll.setChecked(false);
            _observeCheckSelectAll = true;
            _selectAll = true;
        } else {
            _observeCheckSelectAll = false;
            _buttonSelectAll.setChecked(false);
            _observeCheckSelectAll = true;
            _selectAll = false;
        }
    }

    /**
     * Shows the total in the operation currency after a leading space, then refreshes each
     * participation row so the shares shown match the recalculated allotments.
     */
    public void setTotalExpenseView(double expense) {
        _viewExpense.setText(" " + _operation.getCurrency().formatPrice(expense));
        updateParticipationViews();
    }

    /**
     * Every child of _layoutParticipantParent is cast to ViewEditFriendParticipation, which holds
     * because addFriend only adds such rows. For debt and refund a friend who gives money is
     * hidden from the list, keeping giver and receiver apart. Rows without an allotment are
     * unchecked; rows whose allotment has a coefficient are checked, and others keep their state.
     */
    public void updateParticipationViews() {
        int count = _layoutParticipantParent.getChildCount();
        for (int i = 0; i < count; i++) {
            ViewEditFriendParticipation friendParticipation = (ViewEditFriendParticipation) _layoutParticipantParent.getChildAt(i);
            Allotment allotment = _operation.getAllotments().get(friendParticipation.getFriend());
            if (allotment != null) {
                if ((_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_REFUND) && allotment.hasExpense())
                    friendParticipation.setVisibility(View.GONE);
                else
                    friendParticipation.setVisibility(View.VISIBLE);

                // Debt and income shares are stored negative and shown positive: a stored -12
                // displays as 12.
                if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME)
                    friendParticipation.setParticipation(-allotment.getParticipationInOperationCurrency());
                else
                    friendParticipation.setParticipation(allotment.getParticipationInOperationCurrency());

                if (allotment.hasCoefficient()) {
                    friendParticipation.setChecked(true);
                }
            } else {
                friendParticipation.setChecked(false);
            }
        }
    }

    /**
     * Stores the type, relabels the payer and participant sections, sets the type button's text
     * and icon and refreshes the automatic title. For refund, debt, withdrawal and change it also
     * reloads the compact fields, giver, receiver and amounts, from the allotments.
     */
    private void setType(Operation.Type opType) {
        _operation.setType(opType);

        int icon = R.drawable.ic_dollar_green;
        String buttonText = "";
        switch (opType) {
            case TYP_EXPENSE:
                buttonText = getContext().getResources().getString(R.string.textExpense);
                icon = R.drawable.ic_dollar_green;
                _textWhoPayed.setText(R.string.textWhoPaid);
                _textWhoParticipated.setText(R.string.textWhoParticipated);
                _buttonModifyPayer.setText(R.string.buttonSetExpense);
                break;
            case TYP_INCOME:
                buttonText = getContext().getResources().getString(R.string.textIncome);
                icon = R.drawable.ic_incomes_purple;
                _textWhoPayed.setText(R.string.textWhoReceivedMoney);
                _textWhoParticipated.setText(R.string.textWhoParticipated);
                _buttonModifyPayer.setText(R.string.buttonSetIncome);
                break;
            case TYP_REFUND:
            case TYP_DEBT:
                if (opType == Operation.Type.TYP_REFUND) {
                    buttonText = getContext().getResources().getString(R.string.textRefund);
                    icon = R.drawable.ic_refund_purple;
                    _textWhoGivesMoney.setText(R.string.textWhoGaveMoney);
                    _textWhoReceivesMoney.setText(R.string.textWhoReceivedMoney);
                    _textWhoPayed.setText(R.string.textWhoGaveMoney);
                    _textWhoParticipated.setText(R.string.textWhoReceivedMoney);
                } else {
                    buttonText = getContext().getResources().getString(R.string.textDebt);
                    icon = R.drawable.ic_debt_purple;
                    _textWhoGivesMoney.setText(R.string.textWhoOwesMoney);
                    _textWhoReceivesMoney.setText(R.string.textWhoMustReceiveMoney);
                    _textWhoPayed.setText(R.string.textWhoOwesMoney);
                    _textWhoParticipated.setText(R.string.textWhoMustReceiveMoney);
                }

                // In the compact layout the amount and both friends are cleared, then reloaded
                // from the allotments. The loop ends at the second match, counting a giver and a
                // receiver separately, so one giver plus one receiver fills both buttons. A debt
                // expense is stored negative, so -40 shows as 40 in the amount field.
                if (_showMultiplePayers || _operation.getPayerCount() > 1 || _operation.getParticipantCount() > 1) {
                    _showMultiplePayers = true;
                } else {
                    _editAmount.setText("");

                    setWhoReceivesMoney(null);
                    setWhoGivesMoney(null);

                    boolean allotmentFound = false;
                    for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                        Allotment friendAllotment = entry.getValue();
                        if (friendAllotment.hasExpense()) {
                            setWhoGivesMoney(entry.getKey());
                            if (opType == Operation.Type.TYP_REFUND)
                                _editAmount.setText(Account.formatPriceForEdition(friendAllotment.getExpenseInOperationCurrency()));
                            else
                                _editAmount.setText(Account.formatPriceForEdition(-friendAllotment.getExpenseInOperationCurrency()));
                            if (allotmentFound == false) {
                                allotmentFound = true;
                            } else
                                break;
                        }
                        if (friendAllotment.hasParticipation()) {
                            setWhoReceivesMoney(entry.getKey());
                            if (allotmentFound == false) {
                                allotmentFound = true;
                            } else
                                break;
                        }
                    }
                }

                break;
            case TYP_WITHDRAWAL:
                buttonText = getContext().getResources().getString(R.string.textWithdrawal);
                icon = R.drawable.ic_withdrawal_purple;
                // A withdrawal is always cash. The friend with an expense becomes the withdrawer
                // and their expense the amount; when two friends have an expense, the second one
                // found is left displayed and the loop stops there.
                setPaymentType(Operation.PaymentType.PTYP_CASH);
                setWhoGivesMoney(null);

                boolean allotmentFoundWithdraw = false;
                for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment friendAllotment = entry.getValue();
                    if (friendAllotment.hasExpense()) {
                        setWhoGivesMoney(entry.getKey());
                        _editAmount.setText(Account.formatPriceForEdition(friendAllotment.getExpenseInOperationCurrency()));
                        if (allotmentFoundWithdraw == false) {
                            allotmentFoundWithdraw = true;
                        } else
                            break;
                    }
                }

                break;
            case TYP_CHANGE:
                buttonText = getContext().getResources().getString(R.string.textChange);
                icon = R.drawable.ic_change_purple;
                setWhoGivesMoney(null);
                // For a change the friend's expense fills the paid field and their participation
                // the received field, using the same stop-at-second-match loop.
                setPaymentType(Operation.PaymentType.PTYP_CASH);
                boolean allotmentFoundChange = false;
                for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment friendAllotment = entry.getValue();
                    if (friendAllotment.hasExpense()) {
                        setWhoGivesMoney(entry.getKey());
                        _editChangePaid.setText(Account.formatPriceForEdition(friendAllotment.getExpenseInOperationCurrency()));
                        _editChangeWithdrew.setText(Account.formatPriceForEdition(friendAllotment.getParticipationInOperationCurrency()));
                        if (allotmentFoundChange == false) {
                            allotmentFoundChange = true;
                        } else
                            break;
                    }
                }
                break;
        }

        _buttonType.setText(buttonText);
        _buttonType.setImage(icon);

        formatTitle();
    }

    /**
     * Writes the payment type and shows its icon and label; the button is drawn light for any
     * known type and not light while the type is unknown.
     */
    public void setPaymentType(Operation.PaymentType paymentType) {
        _operation.setPaymentType(paymentType);
        _buttonPaymentType.setImage(_operation.getPaymentIconRes());
        _buttonPaymentType.setText(_operation.getPaymentTextRes());
        _buttonPaymentType.setLight(paymentType != Operation.PaymentType.PTYP_UNKNOWN);
    }

    /**
     * The same friend is shown on the giver, withdrawer and changer buttons, since all three
     * pickers store into _whoGivesMoney; null resets them to the select prompt. Title and
     * visibility are refreshed because both depend on the chosen friend.
     */
    public void setWhoGivesMoney(Friend friend) {
        _whoGivesMoney = friend;
        if (friend == null) {
            _buttonWhoGivesMoney.setText(getResources().getString(R.string.buttonSelectAFriend));
            _buttonWhoGivesMoney.setImage(R.drawable.ic_action_person_white);
            _buttonWhoGivesMoney.setLight(false);

            _buttonWhoWithdrewMoney.setText(getResources().getString(R.string.buttonSelectAFriend));
            _buttonWhoWithdrewMoney.setImage(R.drawable.ic_action_person_white);
            _buttonWhoWithdrewMoney.setLight(false);

            _buttonWhoChangedMoney.setText(getResources().getString(R.string.buttonSelectAFriend));
            _buttonWhoChangedMoney.setImage(R.drawable.ic_action_person_white);
            _buttonWhoChangedMoney.setLight(false);
        } else {
            friend.getIcon(_buttonWhoGivesMoney, true);
            _buttonWhoGivesMoney.setText(friend.getName());
            _buttonWhoGivesMoney.setLight(true);

            friend.getIcon(_buttonWhoWithdrewMoney, true);
            _buttonWhoWithdrewMoney.setText(friend.getName());
            _buttonWhoWithdrewMoney.setLight(true);

            friend.getIcon(_buttonWhoChangedMoney, true);
            _buttonWhoChangedMoney.setText(friend.getName());
            _buttonWhoChangedMoney.setLight(true);
        }

        formatTitle();

        showHideFields();
    }

    /**
     * Null resets the receiver button to the select prompt; the title and visibility are then
     * refreshed, since a refund or debt title and the add-participant button depend on the
     * receiver.
     */
    public void setWhoReceivesMoney(Friend friend) {
        _whoReceivesMoney = friend;
        if (friend == null) {
            _buttonWhoReceivesMoney.setText(getResources().getString(R.string.buttonSelectAFriend));
            _buttonWhoReceivesMoney.setImage(R.drawable.ic_action_person_white);
            _buttonWhoReceivesMoney.setLight(false);
        } else {
            friend.getIcon(_buttonWhoReceivesMoney, true);
            _buttonWhoReceivesMoney.setText(friend.getName());
            _buttonWhoReceivesMoney.setLight(true);
        }

        formatTitle();

        showHideFields();
    }

    /**
     * Regenerates the title only when it is empty or still automatic. Refund and debt use both
     * short names once giver and receiver are set; other cases format the hour and minute of
     * _time, such as 14 and 5 for a form opened at 14:05. _automaticTitle is set after setText
     * because the title TextWatcher clears it while the text changes.
     */
    void formatTitle() {
        if (_operation.getTitle().isEmpty() || _automaticTitle) {
            switch (_operation.getType()) {
                case TYP_EXPENSE:
                    _editTitle.setText(String.format(getResources().getText(R.string.formatTitleExpenseAt).toString(), _time.get(Calendar.HOUR_OF_DAY), _time.get(Calendar.MINUTE)));
                    break;
                case TYP_INCOME:
                    _editTitle.setText(String.format(getResources().getText(R.string.formatTitleIncomeAt).toString(), _time.get(Calendar.HOUR_OF_DAY), _time.get(Calendar.MINUTE)));
                    break;
                case TYP_REFUND:
                    if (_whoReceivesMoney != null && _whoGivesMoney != null) {
                        _editTitle.setText(String.format(getResources().getText(R.string.formatTitleRefundFrom).toString(), _whoGivesMoney.getShortName(), _whoReceivesMoney.getShortName()));
                    } else
                        _editTitle.setText(String.format(getResources().getText(R.string.formatTitleRefundAt).toString(), _time.get(Calendar.HOUR_OF_DAY), _time.get(Calendar.MINUTE)));
                    break;
                case TYP_DEBT:
                    if (_whoReceivesMoney != null && _whoGivesMoney != null) {
                        _editTitle.setText(String.format(getResources().getText(R.string.formatTitleDebtOf).toString(), _whoGivesMoney.getShortName(), _whoReceivesMoney.getShortName()));
                    } else
                        _editTitle.setText(String.format(getResources().getText(R.string.formatTitleDebt).toString(), _time.get(Calendar.HOUR_OF_DAY), _time.get(Calendar.MINUTE)));
                    break;
                case TYP_WITHDRAWAL:
                    _editTitle.setText(String.format(getResources().getText(R.string.formatTitleWithdrawalAt).toString(), _time.get(Calendar.HOUR_OF_DAY), _time.get(Calendar.MINUTE)));
                    break;
                case TYP_CHANGE:
                    _editTitle.setText(String.format(getResources().getText(R.string.formatTitleChangeAt).toString(), _time.get(Calendar.HOUR_OF_DAY), _time.get(Calendar.MINUTE)));
                    break;
            }
            _automaticTitle = true;
        }
    }

    /**
     * Shows the receipt preview, asking for a width of half the screen and passing 150 as the
     * height argument, and replaces the three capture buttons with a delete button; without a
     * receipt the capture buttons return. The crop overlay shows only for JPG receipts.
     */
    private void updatePicture() {
        Receipt receipt = _operation.getReceipt();
        if (receipt != null) {
            Display display = _parentActivity.getWindowManager().getDefaultDisplay();
            _imagePicture.setImageBitmap(receipt.getBitmap(_parentActivity, display.getWidth() / 2, 150, display));
            _layoutPicture.setVisibility(View.VISIBLE);
            _buttonDeletePicture.setVisibility(View.VISIBLE);
            _buttonCamera.setVisibility(View.GONE);
            _buttonGallery.setVisibility(View.GONE);
            _buttonPickPdf.setVisibility(View.GONE);
            switch (receipt.getType()) {
                case JPG:
                    _imageCrop.setVisibility(VISIBLE);
                    break;
                case PDF:
                default:
                    _imageCrop.setVisibility(GONE);
                    break;
            }
        } else {
            _layoutPicture.setVisibility(View.GONE);
            _buttonDeletePicture.setVisibility(View.GONE);
            _buttonCamera.setVisibility(View.VISIBLE);
            _buttonGallery.setVisibility(View.VISIBLE);
            _buttonPickPdf.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the clicked view by identity. Most branches open a picker, dialog or activity
     * whose answer arrives later through onActivityResult, a picker listener or onContextualClick,
     * not here.
     */
    @Override
    public void onClick(View v) {
        // All four currency buttons share one popup, and onPopupEvent tells them apart by the view
        // passed back. When hasCurrencies() is false the currency manager opens instead. The
        // keyboard is hidden so it does not cover the popup.
        if (v == _buttonModifyCurrency || v == _buttonModifyAmountCurrency || v == _buttonChangeCurrency1 || v == _buttonChangeCurrency2) {
            if (_popupCurrency.hasCurrencies()) {
                _popupCurrency.show(v);
                InputMethodManager imm = (InputMethodManager) _parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            } else {
                ActManageCurrencies.startActivity(_parentActivity, _operation.getAccount());
            }
        } else if (v == _buttonModifyPayer || v == _buttonModifyPayerSmall) {
            // The picker receives the operation id as a string and returns with
            // ACT_EXPENSE_PICKER; result code 1 then triggers onExpenseChanged.
            Intent intent = new Intent(_parentActivity, ActFriendExpensePicker.class);
            intent.putExtra("id", _operation.getId().toString());
            _parentActivity.startActivityForResult(intent, AppAbcba.ACT_EXPENSE_PICKER);
        } else if (v == _buttonDeletePicture) {
            Receipt receipt = _operation.getReceipt();
            // A receipt attached during this edit is removed from the data and its file deleted;
            // the receipt the operation started with is only detached, so its file stays on disk.
            if (receipt != null && receipt != _operationEditor.getInitialReceipt()) {
                receipt.removeFromData();
                receipt.deleteFromDisk();
            } else
                _operation.setReceipt(null);
            updatePicture();
        } else if (v == _buttonCamera) {
            takePicture();
        } else if (v == _buttonGallery) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            _parentActivity.startActivityForResult(photoPickerIntent, AppAbcba.ACT_PICK_PHOTO);
        } else if (v == _buttonPickPdf) {
            Intent pdfPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pdfPickerIntent.setType("application/pdf");
            _parentActivity.startActivityForResult(pdfPickerIntent, AppAbcba.ACT_PICK_PDF);
        } else if (v == _imagePicture) {
            Receipt receipt = _operation.getReceipt();
            if (receipt != null && receipt.getType() == Receipt.Type.JPG)
                ActPicture.startActivity(_parentActivity, _operation);
            else {
                // Open the PDF
                receipt.showInExternalApplication(_parentActivity);
            }
        } else if (v == _buttonDate) {
            Calendar calendar = _operation.getCalendar();
            Context themedContext = _parentActivity;
            // On devices the app flags through _app, the date dialog is built on a Holo light
            // dialog theme wrapper instead of the activity's own theme.
            if (_app.isBrokenSamsungDevice()) {
                themedContext = new ContextThemeWrapper(_parentActivity, android.R.style.Theme_Holo_Light_Dialog);
            }

            DatePickerDialog datePicker = new DatePickerDialog(themedContext, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePicker.show();
        } else if (v == _buttonTime) {
            Calendar calendar = _operation.getCalendar();
            // The last argument opens the time picker in 24-hour format.
            TimePickerDialog timePicker = new TimePickerDialog(_parentActivity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timePicker.show();
        } else if (v == _buttonFindLocation) {
            requestLocation();
        } else if (v == _buttonType) {
            // All six types are offered with a description each; the chosen id comes back through
            // onContextualClick.
            DlgContextual dlgContextual = new DlgContextual(_parentActivity, R.string.titleOperationType, null);
            dlgContextual.addButton(CTX_OP_TYPE_EXPENSE, R.drawable.ic_dollar_green, R.string.textExpense, R.string.textExpenseDescription);
            dlgContextual.addButton(CTX_OP_TYPE_REFUND, R.drawable.ic_refund_purple, R.string.textRefund, R.string.textRefundDescription);
            dlgContextual.addButton(CTX_OP_TYPE_DEBT, R.drawable.ic_debt_purple, R.string.textDebt, R.string.textDebtDescription);
            dlgContextual.addButton(CTX_OP_TYPE_INCOME, R.drawable.ic_incomes_purple, R.string.textIncome, R.string.textIncomeDescription);
            dlgContextual.addButton(CTX_OP_TYPE_WITHDRAWAL, R.drawable.ic_withdrawal_purple, R.string.textWithdrawal, R.string.textWithdrawalDescription);
            dlgContextual.addButton(CTX_OP_TYPE_CHANGE, R.drawable.ic_change_purple, R.string.textChange, R.string.textChangeDescription);
            dlgContextual.setOnClickListener(this);
            dlgContextual.show();
        } else if (v == _buttonCategory) {
            Intent intent = new Intent(_parentActivity, ActCategoryPicker.class);
            intent.putExtra("id", _operation.getId().toString());
            _parentActivity.startActivityForResult(intent, AppAbcba.ACT_CATEGORY_PICKER);
        } else if (v == _buttonWhoGivesMoney) {
            _friendPicker.setId(0);
            _friendPicker.show();
        } else if (v == _buttonWhoReceivesMoney) {
            _friendPicker.setId(1);
            _friendPicker.show();
        } else if (v == _buttonWhoWithdrewMoney) {
            _friendPicker.setId(2);
            _friendPicker.show();
        } else if (v == _buttonWhoChangedMoney) {
            _friendPicker.setId(3);
            _friendPicker.show();
        } else if (v == _layoutToBeConfirmed) {
            _checkboxToBeConfirmed.toggle();
        } else if (v == _buttonToBeConfirmedHelp) {
            DlgTextbox dlgTextbox = new DlgTextbox(_parentActivity);
            dlgTextbox.setText(R.string.dialogToBeConfirmed);
            dlgTextbox.show();
        } else if (v == _buttonPaymentType) {
            DlgContextual dlgContextual = new DlgContextual(_parentActivity, R.string.textPaymentMethod, null);
            dlgContextual.addButton(CTX_OP_PAYMENT_CASH, R.drawable.cash, R.string.buttonPaymentCash, 0);
            dlgContextual.addButton(CTX_OP_PAYMENT_CHECK, R.drawable.bank_check, R.string.buttonPaymentCheck, 0);
            // Credit card is offered for every type except refund.
            if (_operation.getType() != Operation.Type.TYP_REFUND) {
                dlgContextual.addButton(CTX_OP_PAYMENT_CREDIT_CARD, R.drawable.credit_card, R.string.buttonPaymentCreditCard, 0);
            }
            dlgContextual.addButton(CTX_OP_PAYMENT_TRANSFER, R.drawable.transfer, R.string.buttonPaymentTransfer, 0);
            dlgContextual.setOnClickListener(this);
            dlgContextual.show();
        } else if (v == _buttonAddPayer || v == _buttonAddParticipant) {
            // Switching to multiple payers stores the compact amount into the giver's allotment,
            // negated for debt, so it reappears as a payer row after the recalculation and redraw.
            // Without a giver allotment only the mode flag changes.
            _showMultiplePayers = true;

            Allotment allotment = _operation.getAllotments().get(_whoGivesMoney);
            if (allotment != null) {
                if (_operation.getType() == Operation.Type.TYP_DEBT) {
                    allotment.setExpense(-Tools.getDouble(_editAmount, 1.0));
                } else {
                    allotment.setExpense(Tools.getDouble(_editAmount, 1.0));
                }
                allotment.invalidate();

                _parentActivity._data.calculate();

                updateView(false);
            }
        } else if (v == _buttonRecurrence || v == _textRecurrenceSummary) {
            // An operation that already has, or came from, a recurrence opens the editor with code
            // ACT_EDIT_RECURRENCE. Otherwise the creation screen opens with code
            // ACT_NEW_RECURRENCE. Both are routed in onActivityResult.
            if (_operation.hasOrCreatedFromRecurrence())
                ActEditRecurrence.StartActivityForResult(_parentActivity, _operation, AppAbcba.ACT_EDIT_RECURRENCE);
            else
                ActNewRecurrence.StartActivityForResult(_parentActivity, _operation, AppAbcba.ACT_NEW_RECURRENCE);
        } else if (v == _buttonDeleteRecurrence) {
            // Clears both the operation's own recurrence and its link to the recurrence it came
            // from, then redraws so the summary row disappears.
            _operation.setRecurrence(null);
            _operation.setCreatedFromRecurrence(null);
            updateView(false);
        } else if (v == _buttonDisplayMode) {
            // Toggling the display mode only changes which sections show, so showHideFields is
            // enough without a full updateView.
            _displayMode.setOperationExpert(!_displayMode.isOperationExpert());

            showHideFields();
        } else if (v == _buttonDisplaySettings) {
            ActDisplaySettingsOperation.startActivity(_parentActivity, _operation.getAccount());
        }
    }

    /**
     * Each request code started from this view goes to its handler; any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AppAbcba.ACT_EXPENSE_PICKER:
                // Add a payer to the operation (modify button)
                onExpensePickerResult(resultCode);
                break;
            case AppAbcba.ACT_NEW_FRIEND:
                // Confirm new friend
                onNewFriendResult(resultCode);
                break;
            case AppAbcba.ACT_CATEGORY_PICKER:
                // Category picked
                onCategoryPickerResult(resultCode);
                break;
            case AppAbcba.ACT_CAMERA:
                onCameraResult(resultCode);
                break;
            case AppAbcba.ACT_PICK_PHOTO:
                onPickPhotoResult(resultCode, data);
                break;
            case AppAbcba.ACT_PICK_PDF:
                onPickPdfResult(resultCode, data);
                break;
            case AppAbcba.ACT_EDIT_RECURRENCE:
                onEditRecurrenceResult(resultCode);
                break;
            case AppAbcba.ACT_NEW_RECURRENCE:
                onNewRecurrenceResult(resultCode);
                break;
        }
    }

    /**
     * The picker signals a change with result code 1, not RESULT_OK.
     */
    public void onExpensePickerResult(int resultCode) {
        if (resultCode == 1) {
            // Update expense
            onExpenseChanged();
        }
    }

    /**
     * Code 1 confirms the friend held by the shared friend editor; any other code reverts the
     * editor's changes.
     */
    public void onNewFriendResult(int resultCode) {
        if (resultCode == 1)
            confirmNewFriend();
        else
            cancelNewFriend();
    }

    public void onCategoryPickerResult(int resultCode) {
        if (resultCode == 1)
            onCategorySelected();
    }

    public void onCameraResult(int resultCode) {
        // On success, ActPicture opens for the receipt attached in takePicture. Otherwise that
        // receipt is removed again.
        if (resultCode == Activity.RESULT_OK) {
            ActPicture.startActivity(_parentActivity, _operation);
        } else {
            // The same rule as the delete button applies: only a receipt attached during this edit
            // is removed and its file deleted.
            Receipt receipt = _operation.getReceipt();
            if (receipt != null && receipt != _operationEditor.getInitialReceipt()) {
                receipt.removeFromData();
                receipt.deleteFromDisk();
            }
            updatePicture();
        }
    }

    /**
     * Copies the picked image into a new JPG receipt and attaches it to the operation; on
     * RESULT_OK the data intent is read for its URI, so it must be present.
     */
    public void onPickPhotoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (_operation != null) {
                Uri imageUri = data.getData();
                Receipt receipt = new Receipt();
                receipt.setType(Receipt.Type.JPG);
                receipt.copyFrom(_parentActivity.getContentResolver(), imageUri);
                receipt.setOperation(_operation);
                receipt.addToData(false);
            }
        }
    }

    /**
     * Same steps as the photo result, with the picked document stored as a PDF receipt.
     */
    public void onPickPdfResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (_operation != null) {
                Uri pdfUri = data.getData();
                Receipt receipt = new Receipt();
                receipt.setType(Receipt.Type.PDF);
                receipt.copyFrom(_parentActivity.getContentResolver(), pdfUri);
                receipt.setOperation(_operation);
                receipt.addToData(false);
            }
        }
    }

    /**
     * Hands the result code to ActEditRecurrence with this view as listener; a confirmed edit
     * leads to a full redraw through OnEditRecurrenceConfirmed.
     */
    public void onEditRecurrenceResult(int resultCode) {
        ActEditRecurrence.OnResult(_parentActivity, resultCode, this);
    }

    @Override
    public void OnEditRecurrenceConfirmed(Recurrence recurrence) {
        updateView(false);
    }

    @Override
    public void OnEditRecurrenceCancelled() {

    }

    public void onNewRecurrenceResult(int resultCode) {
        ActNewRecurrence.OnResult(_parentActivity, resultCode, this);
    }

    @Override
    public void OnNewRecurrenceCancelled() {

    }

    /**
     * The new recurrence is stored on the operation before the redraw so the summary row shows it.
     */
    @Override
    public void OnNewRecurrenceConfirmed(Recurrence recurrence) {
        _operation.setRecurrence(recurrence);
        updateView(false);
    }

    /**
     * Without camera permission, a request with code 882 is made and onPermissionsGranted calls
     * this method again. With permission, a JPG receipt file is created and handed to the camera
     * as a content URI with write access granted; when no file can be created nothing is started.
     */
    public void takePicture() {
        if (PermissionManager.hasPermissions(_parentActivity, Manifest.permission.CAMERA)) {
            Receipt receipt = new Receipt();
            receipt.setType(Receipt.Type.JPG);

            File picFile = receipt.createFile();
            if (picFile != null) {
                // A VmPolicy built with no detections replaces the current StrictMode VM policy
                // before the camera intent is sent.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                // The receipt is attached to the operation before the camera starts, so the
                // ACT_CAMERA result can open it in ActPicture.
                receipt.setOperation(_operation);
                receipt.addToData(false);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileManager.getUriForFile(_parentActivity, picFile));
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                _parentActivity.startActivityForResult(cameraIntent, AppAbcba.ACT_CAMERA);
            }
        } else
            PermissionManager.requestPermissions(_parentActivity, R.string.permissionCamera, 882, new String[]{Manifest.permission.CAMERA});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * A user tap on select-all checks or unchecks every participation row; programmatic changes
     * are filtered out through _observeCheckSelectAll.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Select / Deselect all
        if (_observeCheckSelectAll) {
            for (Map.Entry<Friend, ViewEditFriendParticipation> entry : _viewFriendParticipations.entrySet()) {
                entry.getValue().setChecked(isChecked);
            }
        }
    }

    /**
     * Writes an edited payer row into its allotment, negated for debt and income to match
     * updatePayers. For debt and refund a giver loses any coefficient and share, keeping giver and
     * receiver apart. The allotment is saved before recalculation so totals include it, and a row
     * whose delete was pressed leaves the list.
     */
    @Override
    public void onExpenseChanged(ViewEditFriendExpense viewEditFriendExpense) {
        if (_updatingView == false) {
            // The row's friend has an allotment because updatePayers only builds rows from
            // existing allotments.
            Allotment allotment = _operation.getAllotments().get(viewEditFriendExpense.getFriend());
            if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME)
                allotment.setExpense(-viewEditFriendExpense.getExpense());
            else
                allotment.setExpense(viewEditFriendExpense.getExpense());

            if ((_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_REFUND) && allotment.hasExpense()) {
                allotment.setCoefficient(0.0);
                allotment.setParticipation(0.0);
            }
            allotment.invalidate();
            allotment.insertOrUpdateDb();

            if (viewEditFriendExpense.isDeletePressed()) {
                _layoutPayerParent.removeView(viewEditFriendExpense);
            }

            _parentActivity._data.calculate();
            setTotalExpenseView(_operation.getExpenseInOperationCurrency());
            _viewRealCost.onAmountChanged(_operation.getExpenseInDefaultCurrencyUsingRate());
            showHideFields();
        }
    }

    /**
     * Turns a participation row's value into its allotment: a coefficient in coefficient mode,
     * otherwise a fixed share, negated for debt and income. A friend without an allotment gets one
     * only for values above 1e-5, so entering 0 for a non-participant creates nothing. The count
     * label is rewritten only when the participant count changed, and _participationModified stops
     * later category predictions.
     */
    @Override
    public void OnCoefficientChanged(ViewEditFriendParticipation viewEditFriendParticipation) {
        int oldParticipantCount = _operation.getParticipantCount();

        Allotment allotment = _operation.getAllotments().get(viewEditFriendParticipation.getFriend());
        double value = viewEditFriendParticipation.getCoefficient();
        if (allotment == null) {
            // Add the friend to the participants list
            if (value > 1e-5) {
                allotment = new Allotment();
                allotment.setOperation(_operation);
                allotment.setFriend(viewEditFriendParticipation.getFriend());
                allotment.setIsCoefficient(viewEditFriendParticipation.isCoeff());
                if (viewEditFriendParticipation.isCoeff())
                    allotment.setCoefficient(value);
                else {
                    if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME) {
                        allotment.setParticipation(-value);
                    } else {
                        allotment.setParticipation(value);
                    }
                }
                // The new allotment is added to the data and the operation recalculated so the
                // count comparison below sees it.
                allotment.addToData(true);
                _operation.calculate();
            }
        } else {
            allotment.setIsCoefficient(viewEditFriendParticipation.isCoeff());
            if (viewEditFriendParticipation.isCoeff())
                allotment.setCoefficient(value);
            else {
                if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME) {
                    allotment.setParticipation(-value);
                } else {
                    allotment.setParticipation(value);
                }
            }
            allotment.invalidate();
            allotment.insertOrUpdateDb();
            _operation.calculate();
        }

        if (oldParticipantCount != _operation.getParticipantCount()) {
            updateParticipantCount();
        }

        updateParticipationViews();
        _participationModified = true;
    }

    /**
     * DatePickerDialog reports a zero-based month, which is passed on unchanged to setDate.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        _operation.setDate(year, monthOfYear, dayOfMonth);
        _buttonDate.setText(_operation.getDateString());
    }

    /**
     * Only the operation time and the button text change; automatic titles keep using _time.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        _operation.setTime(hourOfDay, minute);
        _buttonTime.setText(_operation.getTimeString());
    }

    /**
     * Handles the shared friend picker by id: 0 giver, 1 receiver, 2 withdrawer, 3 changer. Each
     * branch writes and saves allotments right away, recalculates the data, then refreshes the
     * affected widgets; ids outside 0 to 3 and calls during updateView are ignored.
     */
    @Override
    public void onFriendSelected(Friend friend, int id) {
        if (_updatingView == false) {
            if (id == 0) {
                // The previous giver keeps its allotment with a zero expense. The typed amount is
                // reused, and below 0.005, for example an empty field read as 0.0, the new giver
                // gets a placeholder of 1.0.
                if (_whoGivesMoney != null) {
                    Allotment allotment = _operation.getAllotments().get(_whoGivesMoney);
                    allotment.setExpense(0.0);
                }

                double amount = Tools.getDouble(_editAmount, 0.0);
                if (amount < 0.005)
                    amount = 1.0;

                Allotment allotment = _operation.getAllotments().get(friend);
                if (allotment == null) {
                    allotment = new Allotment();
                    allotment.setOperation(_operation);
                    allotment.setFriend(friend);
                    allotment.addToData(true);
                }
                // Debt and income expenses are stored negative, matching updatePayers and
                // updateOperationFromView.
                if (_operation.getType() == Operation.Type.TYP_DEBT || _operation.getType() == Operation.Type.TYP_INCOME) {
                    allotment.setExpense(-amount);
                } else {
                    allotment.setExpense(amount);
                }

                allotment.insertOrUpdateDb();
                allotment.invalidate();

                _parentActivity._data.calculate();

                updatePayers();
                setTotalExpenseView(_operation.getExpenseInOperationCurrency());
                setWhoGivesMoney(friend);
                showHideFields();
            } else if (id == 1) {
                // Who receives money
                if (_whoReceivesMoney != null) {
                    Allotment allotment = _operation.getAllotments().get(_whoReceivesMoney);
                    allotment.setParticipation(0.0);
                    allotment.setCoefficient(0.0);
                }

                // The previous receiver, zeroed just above, keeps its allotment; the chosen friend
                // gets an allotment if needed and participates with coefficient 1.0.
                Allotment allotment = _operation.getAllotments().get(friend);
                if (allotment == null) {
                    allotment = new Allotment();
                    allotment.setOperation(_operation);
                    allotment.setFriend(friend);
                    allotment.addToData(true);
                }
                allotment.setIsCoefficient(true);
                allotment.setCoefficient(1.0);
                allotment.insertOrUpdateDb();
                allotment.invalidate();

                _parentActivity._data.calculate();

                updateParticipants(false);
                setWhoReceivesMoney(friend);
            } else if (id == 2) {
                // Who withdrew the money
                if (_whoGivesMoney != null) {
                    Allotment allotment = _operation.getAllotments().get(_whoGivesMoney);
                    allotment.setExpense(0.0);
                }

                // Same steps as the giver case, but a withdrawal's expense is always stored
                // positive.
                double amount = Tools.getDouble(_editAmount, 0.0);
                if (amount < 0.005)
                    amount = 1.0;

                Allotment allotment = _operation.getAllotments().get(friend);
                if (allotment == null) {
                    allotment = new Allotment();
                    allotment.setOperation(_operation);
                    allotment.setFriend(friend);
                    allotment.addToData(true);
                }
                allotment.setExpense(amount);

                allotment.insertOrUpdateDb();
                allotment.invalidate();

                _parentActivity._data.calculate();

                updatePayers();
                setTotalExpenseView(_operation.getExpenseInOperationCurrency());
                setWhoGivesMoney(friend);
                showHideFields();
            } else if (id == 3) {
                // Who changed the money
                if (_whoGivesMoney != null) {
                    Allotment allotment = _operation.getAllotments().get(_whoGivesMoney);
                    allotment.setExpense(0.0);
                }

                // Both change amounts fall back to 1.0 when below 0.005, then go into the friend's
                // expense and a fixed participation.
                double amountPaid = Tools.getDouble(_editChangePaid, 0.0);
                double amountWithdrew = Tools.getDouble(_editChangeWithdrew, 0.0);

                if (amountPaid < 0.005)
                    amountPaid = 1.0;
                if (amountWithdrew < 0.005)
                    amountWithdrew = 1.0;

                Allotment allotment = _operation.getAllotments().get(friend);
                if (allotment == null) {
                    allotment = new Allotment();
                    allotment.setOperation(_operation);
                    allotment.setFriend(friend);
                    allotment.addToData(true);
                }
                allotment.setExpense(amountPaid);
                allotment.setParticipation(amountWithdrew);
                allotment.setIsCoefficient(false);

                allotment.insertOrUpdateDb();
                allotment.invalidate();

                _parentActivity._data.calculate();

                updatePayers();
                setTotalExpenseView(_operation.getExpenseInOperationCurrency());
                setWhoGivesMoney(friend);
                showHideFields();
            }
        }
    }

    /**
     * Starts ActNewFriend with a blank friend of this account placed in the shared friend editor;
     * the result returns with ACT_NEW_FRIEND to onNewFriendResult.
     */
    @Override
    public void onNewFriendRequested() {
        Friend friend = new Friend();
        friend.setAccount(_operation.getAccount());
        _app.getFriendEditor().setFriend(friend);

        Intent intent = new Intent(_parentActivity, ActNewFriend.class);
        _parentActivity.startActivityForResult(intent, AppAbcba.ACT_NEW_FRIEND);
    }

    /**
     * A name already used in the account is rejected with a toast; otherwise a friend with that
     * name and contact goes through the same ActNewFriend flow as onNewFriendRequested.
     */
    @Override
    public void onNameEntered(String friendName, Contact contact) {
        // Fall back to the contact name when no name was typed
        if ("".equals(friendName) && contact != null)
            friendName = contact.getName();

        if (_operation.getAccount().getFriends().isNameExists(friendName)) {
            Toast.makeText(getContext(), String.format(getResources().getString(R.string.formatExistingFriend), friendName), Toast.LENGTH_LONG).show();
        } else {
            Friend friend = new Friend();
            friend.setAccount(_operation.getAccount());
            friend.setName(friendName);
            friend.setContact(contact);
            // The friend is handed to the shared friend editor. ActNewFriend returns with code ACT_NEW_FRIEND,
            // and onNewFriendResult then confirms or reverts it.
            friend.selectMobileIndex();
            _app.getFriendEditor().setFriend(friend);

            Intent intent = new Intent(_parentActivity, ActNewFriend.class);
            _parentActivity.startActivityForResult(intent, AppAbcba.ACT_NEW_FRIEND);
        }
    }

    /**
     * Applies the editor's changes, adds the friend to the data and shows it as a participation
     * row that starts checked, since prediction is off. The autocomplete is cleared, the operation
     * editor told about the friend and the picker list reloaded so it can be chosen at once.
     * Nothing happens when the editor holds no friend.
     */
    public void confirmNewFriend() {
        FriendEditor friendEditor = _app.getFriendEditor();
        Friend friend = friendEditor.getFriend();

        if (friend != null) {
            friendEditor.applyChanges();
            friend.addToData(true);
            friend.setDataUpdated();

            addFriend(friend, false);
            _autocompleteFriend.setText("");
            _operationEditor.addedFriend(friend);
            _friendPicker.updateFriendList();
        }
    }

    public void cancelNewFriend() {
        FriendEditor friendEditor = _app.getFriendEditor();
        friendEditor.revertChanges();
    }

    /**
     * Expects the category picker to have stored a non-null category. For a new operation whose
     * participation was not edited, each row's check state is reset from the category's
     * prediction.
     */
    public void onCategorySelected() {
        Category category = _operation.getCategory();
        _buttonCategory.setImage(category.getIconRes(getContext(), "purple"));
        _buttonCategory.setText(category.getName());

        // Participant
        if (_creation && _participationModified == false) {
            for (Map.Entry<Friend, ViewEditFriendParticipation> entry : _viewFriendParticipations.entrySet()) {
                ViewEditFriendParticipation viewEditFriendParticipation = entry.getValue();
                viewEditFriendParticipation.setChecked(category.isPredictedParticipation(viewEditFriendParticipation.getFriend()));
            }
            _participationModified = false;
        }
    }

    /**
     * Handles both dialogs. For a new operation, switching to refund, debt, withdrawal or change
     * zeroes every allotment and removes it from the database, while income and expense keep them.
     * Those four switches also turn multi-payer mode off. Ids not listed, CTX_OP_TYPE_EXPENSE
     * included, fall to the default and set an expense.
     */
    @Override
    public void onContextualClick(int id, Object data) {
        switch (id) {
            case CTX_OP_TYPE_REFUND:
                if (_creation) {
                    for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                        Allotment allotment = entry.getValue();
                        allotment.setExpense(0.0);
                        allotment.setCoefficient(0.0);
                        allotment.setParticipation(0.0);
                        allotment.invalidate();
                        allotment.removeFromDb();
                    }
                    _parentActivity._data.calculate();
                    // Refund and debt also rebuild payer and participant rows here; withdrawal and
                    // change only recalculate.
                    updatePayers();
                    updateParticipants(false);
                }
                _showMultiplePayers = false;
                setType(Operation.Type.TYP_REFUND);
                break;
            case CTX_OP_TYPE_DEBT:
                if (_creation) {
                    for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                        Allotment allotment = entry.getValue();
                        allotment.setExpense(0.0);
                        allotment.setCoefficient(0.0);
                        allotment.setParticipation(0.0);
                        allotment.invalidate();
                        allotment.removeFromDb();
                    }
                    _parentActivity._data.calculate();
                    updatePayers();
                    updateParticipants(false);
                }
                _showMultiplePayers = false;
                setType(Operation.Type.TYP_DEBT);
                break;
            case CTX_OP_TYPE_INCOME:
                setType(Operation.Type.TYP_INCOME);
                break;
            case CTX_OP_TYPE_WITHDRAWAL:
                if (_creation) {
                    for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                        Allotment allotment = entry.getValue();
                        allotment.setExpense(0.0);
                        allotment.setCoefficient(0.0);
                        allotment.setParticipation(0.0);
                        allotment.invalidate();
                        allotment.removeFromDb();
                    }
                    _parentActivity._data.calculate();
                }
                _showMultiplePayers = false;
                setType(Operation.Type.TYP_WITHDRAWAL);
                break;
            case CTX_OP_TYPE_CHANGE:
                if (_creation) {
                    for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                        Allotment allotment = entry.getValue();
                        allotment.setExpense(0.0);
                        allotment.setCoefficient(0.0);
                        allotment.setParticipation(0.0);
                        allotment.invalidate();
                        allotment.removeFromDb();
                    }
                    _parentActivity._data.calculate();
                }
                _showMultiplePayers = false;
                setType(Operation.Type.TYP_CHANGE);
                break;
            case CTX_OP_PAYMENT_CHECK:
                setPaymentType(Operation.PaymentType.PTYP_CHECK);
                break;
            case CTX_OP_PAYMENT_CASH:
                setPaymentType(Operation.PaymentType.PTYP_CASH);
                break;
            case CTX_OP_PAYMENT_CREDIT_CARD:
                setPaymentType(Operation.PaymentType.PTYP_CARD);
                break;
            case CTX_OP_PAYMENT_TRANSFER:
                setPaymentType(Operation.PaymentType.PTYP_TRANSFER);
                break;
            case CTX_OP_PAYMENT_UNKNOWN:
                setPaymentType(Operation.PaymentType.PTYP_UNKNOWN);
                break;
            default:
                setType(Operation.Type.TYP_EXPENSE);
                break;
        }

        // Visibility is refreshed after any choice, since both type and payment type decide which
        // sections show.
        showHideFields();
    }

    /**
     * The second change-currency button sets the operation's second currency; every other currency
     * button sets the main one. The operation is invalidated first, then the fields are written
     * back and the form redrawn in the new currency.
     */
    @Override
    public void onPopupEvent(View view, Currency currency) {
        _operation.invalidate();
        if (view == _buttonChangeCurrency2) {
            _operation.setCurrency2(currency);
        } else {
            _operation.setCurrency(currency);
        }

        updateOperationFromView();
        _viewRealCost.onAmountChanged(_operation.getExpenseInDefaultCurrencyUsingRate());
        updateOperationFromView();
        updateView(false);
    }

    /**
     * Fetches the location automatically only for a new operation whose location field is shown
     * and still empty, so an existing or typed location is not replaced.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (_displayMode.showOperationLocation() && _creation && _editLocation.getText().toString().isEmpty()) {
            requestLocation();
        }
    }

    /**
     * Reads the fused provider's last known location and asks SrvFetchAddress to resolve it into
     * an address delivered to _addressReceiver; a null location ends quietly. Without fine
     * location permission a request with code 879 is made, and onPermissionsGranted calls this
     * method again.
     */
    private void requestLocation() {
        if (_googleApiClient != null) {
            if (PermissionManager.hasPermissions(_parentActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                _lastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
                if (_lastLocation != null) {
                    SrvFetchAddress.startIntentService(_parentActivity, _addressReceiver, _lastLocation);
                }
            } else
                PermissionManager.requestPermissions(_parentActivity, R.string.permissionLocationRational, 879, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    /**
     * Reconnects each time the view is attached; onDetachedFromWindow disconnects before the view
     * leaves the window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_googleApiClient != null) {
            _googleApiClient.connect();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (_googleApiClient != null) {
            _googleApiClient.disconnect();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Shows a processing dialog and reads the phone contacts into the account's contact list on a
     * new thread; the widget refresh and dialog dismissal are posted back to the UI thread, since
     * views may only be touched there.
     */
    public void startReadContacts() {
        _dlgProcessing = new DlgProcessing(_parentActivity);
        _dlgProcessing.setText(R.string.dialogReadingContacts);
        _dlgProcessing.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                _operation.getAccount().getData().getContacts().initFromPhone(_parentActivity);
                _parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopReadContacts();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Runs on the UI thread: refreshes the autocomplete suggestions and closes the dialog opened
     * by startReadContacts.
     */
    public void stopReadContacts() {
        _autocompleteFriend.notifyDataHasChanged();
        _dlgProcessing.dismiss();
    }

    /**
     * Routes granted permissions by request code: 878 reads contacts, 879 retries the location
     * lookup, 882 retries the camera. The codes must match those passed to
     * PermissionManager.requestPermissions.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        switch (requestCode) {
            case 878:
                startReadContacts();
                break;
            case 879:
                requestLocation();
                break;
            case 882:
                takePicture();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * When contact access with code 878 is refused, the autocomplete is refreshed anyway; other
     * refusals do nothing here.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        switch (requestCode) {
            case 878:
                _autocompleteFriend.notifyDataHasChanged();
                break;
        }
    }


    /**
     * Receives the address lookup result from SrvFetchAddress and writes the place into both the
     * location field and the operation.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Address address = (Address) resultData.getParcelable(SrvFetchAddress.RESULT_DATA_KEY);

            // Only SUCCESS_RESULT with an address fills the field. The text is "city, country", or
            // just one of them when the other is missing: city A and country B give "A, B", a
            // missing city gives "B".
            if (resultCode == SrvFetchAddress.SUCCESS_RESULT && address != null) {
                String city = address.getLocality();
                String country = address.getCountryName();

                if (city == null)
                    city = "";

                if (country != null && country.isEmpty() == false) {
                    if (!city.isEmpty())
                        city += ", ";
                    city += country;
                }

                _editLocation.setText(city);
                _operation.setLocation(city);
            }
        }
    }
}
