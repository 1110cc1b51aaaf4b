/*
 * Shows one operation read-only and lets the user edit, clone, delete or share it. onCreate looks
 * the operation up by the "id" extra that start() puts in the intent, wires the click listeners,
 * and calls updateView, which fills every pane according to the operation type. Edits and new
 * operations run in sub-activities through the shared operation editor of _app. onActivityResult
 * then sends the outcome to the confirm and cancel helpers, which apply or revert the editor, save
 * _data and redraw. onWindowFocusChanged sizes the receipt thumbnail once the layout has been
 * measured. onContextualClick handles the menu built in onClick.
 */
package com.vellavel.abcbacore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.DataObject;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.OperationEditor;
import com.vellavel.abcbacore.business.Recurrence;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.chart.ViewChartPie;
import com.vellavel.lib.gui.DlgContextual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Activity to display a operation
 */
public class ActOperation extends AbcbaActivity implements View.OnClickListener, DlgContextual.OnContextualClickListener {
    /**
     * Ids given to DlgContextual.addButton in onClick; the menu hands the chosen id back to
     * onContextualClick, whose switch selects the action by these values.
     */
    private final int CTX_CLONE = 4 ;
    private final int CTX_RECURRENCE = 5 ;
    private final int CTX_DELETE = 5 ;
    private final int CTX_SHARE_TEXT = 10 ;
    private final int CTX_SHARE_SMS = 11 ;
    private final int CTX_SHARE_PDF = 12 ;

    // Request codes
    public static final int REQ_EDIT_OPERATION = 0 ;
    /**
     * Both request codes go to startActivityForResult, REQ_EDIT_OPERATION from onClick and
     * REQ_NEW_OPERATION through newOperation, and are matched again in onActivityResult to pick
     * the edit or new-operation handling.
     */
    public static final int REQ_NEW_OPERATION = 1 ;

    // Internal parameters
    Operation _operation ;
    /**
     * Zero means the receipt image has not been measured yet; onWindowFocusChanged fills both
     * sizes on the first focus gain and reuses them afterwards.
     */
    int _initialReceiptWidth = 0 ;
    int _initialReceiptHeight = 0 ;

    AppBarLayout _appBarLayout ;
    CollapsingToolbarLayout _collapsingToolbar ;

    // Head
    ImageView _imageIcon ;
    ImageView _imageEdit ;
    ImageView _imageMenu ;

    // Action button
    FloatingActionButton _actionButton ;

    // General information
    LinearLayout _layoutDescription ;
    TextView _textDescription ;
    TextView _textAmount1 ;
    TextView _textAmount2 ;
    TextView _textDate ;
    LinearLayout _layoutRecurrence ;
    TextView _textRecurrence ;
    LinearLayout _layoutLocation ;
    TextView _textLocation ;
    TextView _textTypeLabel ;
    TextView _textType ;
    TextView _textCategory ;
    LinearLayout _layoutPaymentType ;
    ImageView _imagePaymentType ;
    TextView _textPaymentType ;

    // Receipt
    RelativeLayout _layoutReceipt ;
    FrameLayout _layoutReceiptMask ;
    ImageView _imageReceipt ;

    // Expense + participation
    LinearLayout _layoutExpense ;
    TextView _textWhoPaid ;
    LinearLayout _layoutPayers ;
    TextView _textWhoParticipated ;
    LinearLayout _layoutParticipants ;
    ViewChartPie _chart ;
    /**
     * Reused on every updateView pass: it is cleared before the expense or income loop refills it,
     * so a redraw after an edit does not stack slices from the previous state.
     */
    List<ViewChartPie.Value> _chartValues = new ArrayList<ViewChartPie.Value>() ;

    // Debt and refund
    LinearLayout _layoutDebtRefund ;
    LinearLayout _layoutFirstFriend ;
    TextView _textAction ;
    TextView _textMoney ;
    TextView _textTo ;
    LinearLayout _layoutSecondFriend ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        // The layout must be inflated before the findViewById calls below, otherwise every lookup
        // returns null.
        setContentView(R.layout.act_operation) ;

        // Connect graphical handles
        _appBarLayout = (AppBarLayout) findViewById(R.id.appBar) ;
        _collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar) ;
        _imageIcon = (ImageView) findViewById(R.id.imageIcon) ;
        _imageEdit = (ImageView) findViewById(R.id.imageEdit) ;
        _imageMenu = (ImageView) findViewById(R.id.imageMenu) ;
        _actionButton = (FloatingActionButton) findViewById(R.id.fab) ;
        _layoutDescription = (LinearLayout) findViewById(R.id.layoutDescription) ;
        _textDescription = (TextView) findViewById(R.id.textDescription) ;
        _textAmount1 = (TextView) findViewById(R.id.textAmount1) ;
        _textAmount2 = (TextView) findViewById(R.id.textAmount2) ;
        _textDate = (TextView) findViewById(R.id.textDate) ;
        _layoutRecurrence = (LinearLayout) findViewById(R.id.layoutRecurrence) ;
        _textRecurrence = (TextView) findViewById(R.id.textRecurrence) ;
        _layoutLocation = (LinearLayout) findViewById(R.id.layoutLocation) ;
        _textLocation = (TextView) findViewById(R.id.textLocation) ;
        _textTypeLabel = (TextView) findViewById(R.id.textTypeLabel) ;
        _textType = (TextView) findViewById(R.id.textType) ;
        _textCategory = (TextView) findViewById(R.id.textCategory) ;
        _layoutPaymentType = (LinearLayout) findViewById(R.id.layoutPaymentType) ;
        _imagePaymentType = (ImageView) findViewById(R.id.imagePaymentType) ;
        _textPaymentType = (TextView) findViewById(R.id.textPaymentType) ;
        _layoutReceipt = (RelativeLayout) findViewById(R.id.layoutReceipt) ;
        _layoutReceiptMask = (FrameLayout) findViewById(R.id.layoutReceiptMask) ;
        _imageReceipt = (ImageView) findViewById(R.id.imageReceipt) ;
        _layoutExpense = (LinearLayout)findViewById(R.id.layoutExpensePayment) ;
        _textWhoPaid = (TextView) findViewById(R.id.textWhoPaid) ;
        _layoutPayers = (LinearLayout)findViewById(R.id.layoutPayers) ;
        _textWhoParticipated = (TextView) findViewById(R.id.textWhoParticipated) ;
        _layoutParticipants = (LinearLayout)findViewById(R.id.layoutParticipants) ;
        _layoutDebtRefund = (LinearLayout)findViewById(R.id.layoutDebtRefund) ;
        _layoutFirstFriend = (LinearLayout)findViewById(R.id.layoutFirstFriend) ;
        _textAction = (TextView) findViewById(R.id.textAction) ;
        _textMoney = (TextView) findViewById(R.id.textMoney) ;
        _textTo = (TextView) findViewById(R.id.textTo) ;
        _layoutSecondFriend = (LinearLayout)findViewById(R.id.layoutSecondFriend) ;
        _chart = (ViewChartPie) findViewById(R.id.chart) ;

        // Read operation to display from the parameters
        UUID id = UUID.fromString(getIntent().getExtras().getString("id")) ;
        // The id string comes from the "id" extra written by start(); UUID.fromString throws on a
        // malformed value, and get returns null when no operation has that id.
        _operation = _data.getOperations().get(id) ;
        // Listeners are attached only for an existing operation, so no click can reach onClick
        // with a null _operation.
        if (_operation != null) {
            _imageIcon.setOnClickListener(this);
            _imageEdit.setOnClickListener(this);
            _actionButton.setOnClickListener(this);
            // Without write access the edit icon only turns grey and stays clickable; onClick then
            // shows the read-only message instead of opening the editor.
            if (!_operation.getAccount().hasWriteAccess()) {
                _imageEdit.setImageResource(R.drawable.selector_action_edit_grey);
            }
            _imageMenu.setOnClickListener(this);
            _imageReceipt.setOnClickListener(this);
            // Keeps the two edit controls mutually exclusive as the app bar collapses or expands:
            // while the floating button is visible the header edit icon is hidden, and when the
            // button disappears the icon comes back. Visibility is changed only when it differs,
            // so repeated offset callbacks do nothing extra.
            _appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    if (_actionButton.getVisibility() == View.VISIBLE) {
                        if (_imageEdit.getVisibility() != View.GONE) {
                            _imageEdit.setVisibility(View.GONE);
                        }
                    } else {
                        if (_imageEdit.getVisibility() != View.VISIBLE) {
                            _imageEdit.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Initialize the activity
            updateView();
        } else {
            // An unknown id closes the activity at once, because updateView and the handlers all
            // assume a non-null _operation.
            finish() ;
        }
    }

    /**
     * Launch the activity
     */
    public static void start(Context context, Operation operation) {
        // The operation is passed by its id string rather than by reference; onCreate resolves it
        // again from _data.
        Intent intent = new Intent(context, ActOperation.class) ;
        intent.putExtra("id", operation.getId().toString()) ;
        context.startActivity(intent) ;
    }

    /**
     * Initialize all view fields
     */
    public void updateView() {
        // Top bar
        _collapsingToolbar.setTitle(_operation.getTitle()) ;

        // Texts
        if (_operation.getComment().toString().length() == 0) {
            // An empty comment hides both the container and the text, so no blank block takes
            // space.
            _layoutDescription.setVisibility(View.GONE);
            _textDescription.setVisibility(View.GONE);
        } else {
            _layoutDescription.setVisibility(View.VISIBLE);
            _textDescription.setVisibility(View.VISIBLE) ;
            _textDescription.setText(_operation.getComment());
        }

        // Payment type
        if (_operation.getPaymentType() == Operation.PaymentType.PTYP_UNKNOWN) {
            // Only a known payment type gets an icon and a label; the unknown type hides the whole
            // row.
            _layoutPaymentType.setVisibility(View.GONE) ;
        } else {
            _imagePaymentType.setImageResource(_operation.getPaymentIconRes()) ;
            _textPaymentType.setText(_operation.getPaymentTextRes()) ;
            _layoutPaymentType.setVisibility(View.VISIBLE) ;
        }

        // Display amounts
        boolean isDefaultCurrency = _operation.getCurrency().isDefault() ;
        // Default values for every type: the amount in the operation currency, with the second
        // line hidden. The type cases below may reveal the default-currency line or replace this
        // text.
        _textAmount1.setText(_operation.getExpenseStringInOperationCurrency()) ;
        _textAmount2.setVisibility(View.GONE);

        // Display operation details depending of its type
        switch (_operation.getType()) {
            // Expense and income share one layout and differ only in their labels. Each friend's
            // allotment can appear among the payers, among the participants, or in both lists.
            case TYP_EXPENSE:
            case TYP_INCOME:
                // Type-specific icon
                _imageIcon.setImageResource(_operation.getIconRes(this, "white")) ;
                _textCategory.setVisibility(View.VISIBLE);
                _textCategory.setText(_operation.getCategory().getName()) ;
                if (_operation.getType() == Operation.Type.TYP_EXPENSE) {
                    _textType.setText(getResources().getString(R.string.operationTypeExpense)) ;
                } else {
                    _textType.setText(getResources().getString(R.string.operationTypeIncome)) ;
                }

                // Set amounts for operations in default currency and non default currency
                if (!isDefaultCurrency) {
                    // A second line with the amount converted to the default currency appears only
                    // when the operation currency is not the default one.
                    _textAmount2.setText(_operation.getExpenseStringInDefaultCurrency());
                    _textAmount2.setVisibility(View.VISIBLE);
                }
                // Each type sets every pane it uses, because a redraw after an edit can change the
                // type and leave panes in the state of the previous type.
                _layoutExpense.setVisibility(View.VISIBLE) ;
                _chart.setVisibility(View.VISIBLE) ;
                _textWhoParticipated.setVisibility(View.VISIBLE) ;
                _layoutDebtRefund.setVisibility(View.GONE) ;

                // Initialize expense/participation pane
                if (_operation.getType() == Operation.Type.TYP_EXPENSE) {
                    _textWhoPaid.setText(R.string.textWhoPaid) ;
                    _textWhoParticipated.setText(R.string.textWhoParticipated) ;
                } else {
                    _textWhoPaid.setText(R.string.textWhoReceivedMoney) ;
                    _textWhoParticipated.setText(R.string.textWhoMustReceiveMoney) ;
                }
                // Both lists are emptied first, because updateView runs again after each confirmed
                // edit.
                _layoutPayers.removeAllViews();
                _layoutParticipants.removeAllViews() ;
                _chartValues.clear() ;
                // Separate counters for payers and participants (separators between items)
                int i = 0 ;
                // The counters only decide whether a separator goes before an item: the first
                // entry of each list gets none, and every later one gets a light separator above
                // it.
                int j = 0 ;
                // Iteration order is that of the friend map returned by
                // getAllotments().getFriendMap(), so the payer order, the participant order and
                // the chart slice order all follow it.
                for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment allotment = entry.getValue() ;

                    // Initialize balance
                    String strBalance = "" ;
                    int colorBalance = 0 ;
                    // Balance is what the friend paid minus their share, both in the default
                    // currency. Example: paid 30.00, share 20.00, so the balance is 10.00 and
                    // "(+10.00)" is shown in the positive colour.
                    double balance = allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency() ;
                    // Values within 0.005 of zero count as settled, so rounding leftovers such as
                    // 0.003 show as a zero balance rather than a tiny signed amount.
                    if (balance > 0.005) {
                        strBalance = "(+" + _operation.getAccount().getDefaultCurrency().formatPrice(balance) + ")" ;
                        colorBalance = getResources().getColor(R.color.positiveValue);
                    } else if (balance < -0.005) {
                        strBalance = "(-" + _operation.getAccount().getDefaultCurrency().formatPrice(-balance) + ")" ;
                        colorBalance = getResources().getColor(R.color.negativeValue);
                    } else {
                        // The settled case is formatted as zero and uses the positive colour.
                        strBalance = "(" + _operation.getAccount().getDefaultCurrency().formatPrice(0.0) + ")" ;
                        colorBalance = getResources().getColor(R.color.positiveValue) ;
                    }

                    // Add statistics for expenses
                    if (allotment.hasExpense()) {
                        // The same balance string and colour go on both the payer row and the
                        // participant row of a friend, so a friend who paid and participated shows
                        // the same net balance twice.
                        if (i != 0) {
                            _layoutPayers.addView(new ViewItemSeparator(this, ViewItemSeparator.Type.LIGHT));
                        }
                        // Income reuses this layout with the verb changed from paid to received,
                        // chosen just below.
                        ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend());
                        int strId = R.string.textPaid ;
                        if (_operation.getType() == Operation.Type.TYP_INCOME) {
                            strId = R.string.textReceived ;
                        }
                        if (isDefaultCurrency) {
                            viewParticipation.setParticipation(getResources().getString(strId) + " ",
                                    allotment.getExpenseStringInOperationCurrency());
                        } else {
                            // In a foreign currency the row shows the operation-currency amount
                            // and the default-currency amount together.
                            viewParticipation.setParticipation(getResources().getString(strId) + " ",
                                    allotment.getExpenseStringInOperationCurrency(),
                                    allotment.getExpenseStringInDefaultCurrency());
                        }
                        viewParticipation.setBalance(strBalance, colorBalance);
                        _layoutPayers.addView(viewParticipation);
                        i++ ;
                    }

                    // Add statistics for participation
                    if (allotment.hasParticipation()) {
                        // Participation rows use their own counter j, so separators in this list
                        // do not depend on how many payers came before.
                        if (j != 0) {
                            _layoutParticipants.addView(new ViewItemSeparator(this, ViewItemSeparator.Type.LIGHT));
                        }

                        // Add information for participation
                        ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend());
                        // For income, a participant's share is money they must receive, hence the
                        // different label.
                        int strId = R.string.textParticipationOf ;
                        if (_operation.getType() == Operation.Type.TYP_INCOME) {
                            strId = R.string.textMustReceive ;
                        }
                        if (isDefaultCurrency) {
                            viewParticipation.setParticipation(getResources().getString(strId) + " ",
                                    allotment.getParticipationStringInOperationCurrency());
                        } else {
                            viewParticipation.setParticipation(getResources().getString(strId) + " ",
                                    allotment.getParticipationStringInOperationCurrency(),
                                    allotment.getParticipationStringInDefaultCurrency());
                        }
                        viewParticipation.setBalance(strBalance, colorBalance);
                        _layoutParticipants.addView(viewParticipation);

                        // Add chart data
                        ViewChartPie.Value chartValue = _chart.getNewValue();
                        // The slice label is the short name plus the share in operation currency,
                        // and the slice size below uses the same currency, so labels and
                        // proportions stay consistent.
                        chartValue.setLabel(allotment.getFriend().getShortName(), " (" + allotment.getParticipationStringInOperationCurrency() + ")");
                        // Only participants add slices. Example: shares of 20 and 10 give two
                        // slices sized 20 and 10, i.e. two thirds and one third of the pie.
                        chartValue._value = (float) allotment.getParticipationInOperationCurrency();
                        _chartValues.add(chartValue);
                        j++;
                    }
                }
                // The chart gets the full list once, after the loop, rather than one value at a
                // time.
                _chart.setValues(_chartValues, _app, null);
                break ;

            // A debt uses the two-column layout: friends with an expense are the debtors in the
            // first column, everyone else goes in the second column as receivers. No separators
            // are added between rows here.
            case TYP_DEBT:
                // Initialize layouts
                _imageIcon.setImageResource(R.drawable.ic_debt_white) ;
                _textCategory.setVisibility(View.GONE);
                _textType.setText(getResources().getString(R.string.textDebt)) ;
                _layoutExpense.setVisibility(View.GONE) ;
                _chart.setVisibility(View.GONE) ;
                _layoutDebtRefund.setVisibility(View.VISIBLE) ;

                // Initialize debts
                _layoutFirstFriend.removeAllViews() ;
                _layoutSecondFriend.removeAllViews() ;
                // Every allotment ends up in exactly one column: a friend without an expense is
                // treated as a receiver even if the participation is zero.
                for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment allotment = entry.getValue() ;
                    if (allotment.hasExpense()) {
                        ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend()) ;
                        if (isDefaultCurrency) {
                            viewParticipation.setParticipation(getResources().getString(R.string.textOwes) + " ",
                                    allotment.getExpenseStringInOperationCurrency()) ;
                        } else {
                            viewParticipation.setParticipation(getResources().getString(R.string.textOwes) + " ",
                                    allotment.getExpenseStringInOperationCurrency(),
                                    allotment.getExpenseStringInDefaultCurrency()) ;
                        }
                        // A debtor's balance is shown as the negative of the owed amount in
                        // default currency, in the negative colour.
                        viewParticipation.setBalance("(-" + allotment.getExpenseStringInDefaultCurrency() + ")",
                                getResources().getColor(R.color.negativeValue)) ;
                        _layoutFirstFriend.addView(viewParticipation) ;
                    } else {
                        // Receivers show their participation, and their positive balance is built
                        // from the participation in default currency.
                        ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend()) ;
                        if (isDefaultCurrency) {
                            viewParticipation.setParticipation(getResources().getString(R.string.textMustReceive) + " ",
                                    allotment.getParticipationStringInOperationCurrency());
                        } else {
                            viewParticipation.setParticipation(getResources().getString(R.string.textMustReceive) + " " ,
                                    allotment.getParticipationStringInOperationCurrency(),
                                    allotment.getParticipationStringInDefaultCurrency());
                        }
                        viewParticipation.setBalance("(+" + allotment.getParticipationStringInDefaultCurrency() + ")",
                                getResources().getColor(R.color.positiveValue)) ;
                        _layoutSecondFriend.addView(viewParticipation) ;
                    }
                }
                // The payer count picks between the plural and singular verb for the sentence "X
                // owe(s) amount to Y".
                if (_operation.getPayerCount() > 1) {
                    _textAction.setText(getResources().getString(R.string.textActionOwe)) ;
                } else {
                    _textAction.setText(getResources().getString(R.string.textActionOwes)) ;
                }
                _textMoney.setText(_operation.getExpenseStringInOperationCurrency()) ;
                _textTo.setText(getResources().getString(R.string.textToOfOwes)) ;
                break ;

            // A refund mirrors the debt layout with the signs reversed: the giver gets a positive
            // balance and the receiver a negative one. Rows are separated as in the expense lists.
            case TYP_REFUND:
                _imageIcon.setImageResource(R.drawable.ic_refund_white) ;
                _textCategory.setVisibility(View.GONE);
                _textType.setText(getResources().getString(R.string.textRefund)) ;
                _layoutExpense.setVisibility(View.GONE) ;
                _chart.setVisibility(View.GONE) ;
                _layoutDebtRefund.setVisibility(View.VISIBLE) ;

                // Initialize refund
                _layoutFirstFriend.removeAllViews() ;
                _layoutSecondFriend.removeAllViews() ;
                // i and j were declared inside the expense case and stay in scope for the rest of
                // the switch. When the switch jumps straight here, their initialisers never ran,
                // so they must be assigned before use.
                i = 0 ;
                j = 0 ;
                for (Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment allotment = entry.getValue() ;
                    // Friends with an expense gave the money and go in the first column; every
                    // other allotment is a receiver in the second column.
                    if (allotment.hasExpense()) {
                        if (i != 0) {
                            _layoutFirstFriend.addView(new ViewItemSeparator(this, ViewItemSeparator.Type.LIGHT));
                        }
                        ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend()) ;
                        if (isDefaultCurrency) {
                            viewParticipation.setParticipation(getResources().getString(R.string.textGave) + " ",
                                    allotment.getExpenseStringInOperationCurrency()) ;
                        } else {
                            viewParticipation.setParticipation(getResources().getString(R.string.textGave) + " ",
                                    allotment.getExpenseStringInOperationCurrency(),
                                    allotment.getExpenseStringInDefaultCurrency()) ;
                        }
                        // A giver's balance is shown positive because handing back money raises
                        // what the group owes them.
                        viewParticipation.setBalance("(+" + allotment.getExpenseStringInDefaultCurrency() + ")",
                                getResources().getColor(R.color.positiveValue)) ;
                        _layoutFirstFriend.addView(viewParticipation) ;
                        i ++ ;
                    } else {
                        if (j != 0) {
                            _layoutSecondFriend.addView(new ViewItemSeparator(this, ViewItemSeparator.Type.LIGHT));
                        }
                        ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend()) ;
                        if (isDefaultCurrency) {
                            viewParticipation.setParticipation(getResources().getString(R.string.textReceived) + " ",
                                    allotment.getParticipationStringInOperationCurrency()) ;
                        } else {
                            viewParticipation.setParticipation (getResources().getString(R.string.textReceived) + " " ,
                                    allotment.getParticipationStringInOperationCurrency(),
                                    allotment.getParticipationStringInDefaultCurrency()) ;
                        }
                        // A receiver's balance is shown negative, the counterpart of the giver's
                        // positive one.
                        viewParticipation.setBalance("(-" + allotment.getParticipationStringInDefaultCurrency() + ")",
                                getResources().getColor(R.color.negativeValue)) ;
                        _layoutSecondFriend.addView(viewParticipation) ;
                        j ++ ;
                    }
                }
                // The plural giving verb is chosen when more than one friend paid, so the sentence
                // stays grammatical.
                if (_operation.getPayerCount() > 1) {
                    _textAction.setText(getResources().getString(R.string.textActionNGave)) ;
                } else {
                    _textAction.setText(getResources().getString(R.string.textActionGave)) ;
                }
                _textMoney.setText(_operation.getExpenseStringInOperationCurrency()) ;
                _textTo.setText(getResources().getString(R.string.textToOfGave)) ;
                break ;

            case TYP_WITHDRAWAL:
                _imageIcon.setImageResource(R.drawable.ic_withdrawal_white) ;
                _textCategory.setVisibility(View.GONE);
                _textType.setText(getResources().getString(R.string.textWithdrawal)) ;
                if (!isDefaultCurrency) {
                    // This sets the same operation-currency text as before the switch and then
                    // reveals the default-currency line, only for foreign currencies.
                    _textAmount1.setText(_operation.getExpenseStringInOperationCurrency());
                    _textAmount2.setText(_operation.getExpenseStringInDefaultCurrency());
                    _textAmount2.setVisibility(View.VISIBLE);
                }
                _layoutExpense.setVisibility(View.VISIBLE) ;
                _chart.setVisibility(View.GONE) ;
                _layoutDebtRefund.setVisibility(View.GONE) ;
                _textWhoParticipated.setVisibility(View.GONE) ;
                _layoutPayers.removeAllViews() ;
                // A withdrawal shows at most one person: the first allotment in map order, and
                // only if it has an expense. An empty map leaves the payer list blank and keeps
                // the label from earlier runs.
                if (_operation.getAllotments().getFriendMap().size() > 0) {
                    // values().iterator().next() would throw on an empty map, so the size check
                    // above guards it.
                    Allotment allotment = _operation.getAllotments().getFriendMap().values().iterator().next(); ;
                    if ((allotment != null) && allotment.hasExpense()) {
                        _textWhoPaid.setText(R.string.textWhoWithdrewMoney);
                        ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend());
                        if (isDefaultCurrency) {
                            viewParticipation.setParticipation(getResources().getString(R.string.textWithdrew) + " ",
                                    allotment.getExpenseStringInOperationCurrency());
                        } else {
                            viewParticipation.setParticipation(getResources().getString(R.string.textWithdrew) + " ",
                                    allotment.getExpenseStringInOperationCurrency(),
                                    allotment.getExpenseStringInDefaultCurrency());
                        }
                        _layoutPayers.addView(viewParticipation);
                    }
                }
                break ;

            // A currency change is read from a single allotment: its expense is the amount given
            // and its participation the amount received, both in operation-currency strings.
            case TYP_CHANGE:
                _imageIcon.setImageResource(R.drawable.ic_change_white) ;
                _textCategory.setVisibility(View.GONE);
                _textType.setText(getResources().getString(R.string.textChange)) ;
                _layoutPayers.removeAllViews() ;
                // With any count other than exactly one allotment, nothing is filled and the
                // amount lines keep their defaults from before the switch.
                if (_operation.getAllotments().getFriendMap().size() == 1) {
                    Allotment allotment = _operation.getAllotments().getFriendMap().values().iterator().next();

                    // Example: an expense string of "100.00" and a participation string of "90.00"
                    // make the header read "100.00 -> 90.00".
                    String changeFrom = allotment.getExpenseStringInOperationCurrency() ;
                    String changeTo = allotment.getParticipationStringInOperationCurrency() ;
                    _textAmount1.setText(changeFrom + " -> " + changeTo);
                    // The second line always shows the operation total in default currency for a
                    // change, whatever the currency.
                    _textAmount2.setText(_operation.getExpenseStringInDefaultCurrency());
                    _textAmount2.setVisibility(View.VISIBLE);
                    _textWhoPaid.setText(R.string.textWhoChangedMoney) ;

                    ViewFriendParticipation viewParticipation = new ViewFriendParticipation(this, allotment.getFriend()) ;
                    viewParticipation.setParticipation(getResources().getString(R.string.textChanged) + " ",
                            changeFrom, changeTo) ;
                    _layoutPayers.addView(viewParticipation) ;
                }
                _layoutExpense.setVisibility(View.VISIBLE) ;
                _chart.setVisibility(View.GONE) ;
                _layoutDebtRefund.setVisibility(View.GONE) ;
                _textWhoParticipated.setVisibility(View.GONE) ;
                break ;
        }

        // Receipt
        if (_operation.getReceipt() != null) {
            // The receipt pane is only toggled here; the bitmap itself is loaded in
            // onWindowFocusChanged, when view sizes are known.
            _layoutReceipt.setVisibility(View.VISIBLE);
        } else {
            _layoutReceipt.setVisibility(View.GONE);
        }

        // Date/Time
        _textDate.setText(_operation.getDateTimeString());

        // Recurrence
        Recurrence recurrence = _operation.getRecurrenceOrCreatedFromRecurrence() ;
        // The recurrence row covers both an operation with its own recurrence and one created from
        // a recurrence, as returned by getRecurrenceOrCreatedFromRecurrence.
        if (recurrence != null) {
            _layoutRecurrence.setVisibility(View.VISIBLE);
            _textRecurrence.setText(recurrence.getText(this));
        } else {
            _layoutRecurrence.setVisibility(View.GONE);
        }

        // Location
        if (_operation.getLocation().isEmpty()) {
            // getLocation() is expected to be non-null here; an empty string hides the location
            // row.
            _layoutLocation.setVisibility(View.GONE) ;
        } else {
            _layoutLocation.setVisibility(View.VISIBLE) ;
            _textLocation.setText(_operation.getLocation()) ;
        }
    }

    /**
     * Receipt sizing runs on focus gain because measured view sizes are only available after
     * layout. It runs again on each later focus gain, and may re-read the bitmap each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // A hidden receipt pane (the operation has no receipt) is never measured or loaded.
            if (_layoutReceipt.getVisibility() == View.VISIBLE) {
                // Compute margin
                float floatMargin = getResources().getDisplayMetrics().density * 5.0F;
                // A 5dp margin converted to pixels: with a density of 2.0 it is 10.0 as a float
                // and 10 as an int.
                int margin = (int) floatMargin;

                // Get receipt initial size for ratio computing
                if (_initialReceiptWidth == 0) {
                    // Measured only once, so later passes use the original box rather than the
                    // size this method set earlier. Example: measured 510x300 with a margin of 10
                    // gives a box of 500x300.
                    _initialReceiptWidth = _imageReceipt.getMeasuredWidth() - margin;
                    _initialReceiptHeight = _imageReceipt.getMeasuredHeight();
                }
                // With the 500x300 box the reference ratio is about 1.667; a wider bitmap is
                // limited by the width and a narrower one by the height.
                float initialReceiptRatio = (float) _initialReceiptWidth / (float) _initialReceiptHeight;
                // The bitmap is requested at the box size; a null result is handled below as a
                // missing local picture.
                Bitmap bitmap = _operation.getReceipt().getBitmap(this, _initialReceiptWidth, _initialReceiptHeight, getWindowManager().getDefaultDisplay()) ;
                if (bitmap != null) {
                    // Integer sizes are divided as floats because the width was cast; for example
                    // 1000x400 gives 2.5.
                    float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                    // The equal-ratio case goes to the height branch.
                    if (bitmapRatio > initialReceiptRatio) {
                        // Picture bounded on its width
                        int maskHeight = (int) ((float) _initialReceiptWidth / bitmapRatio - floatMargin);
                        // Example for the width branch: box 500x300 with bitmap ratio 2.5 gives a
                        // mask height of 500/2.5 - 10 = 190, and the pane height is the larger of
                        // 190 and 300/2 = 150, so 190. The half-height floor keeps very wide
                        // receipts from collapsing the pane.
                        int newHeight = Math.max(maskHeight, _initialReceiptHeight / 2);
                        _layoutReceipt.setLayoutParams(new LinearLayout.LayoutParams(_initialReceiptWidth, newHeight));
                        ViewGroup.LayoutParams layoutParams = _layoutReceiptMask.getLayoutParams();
                        layoutParams.height = maskHeight ;
                        layoutParams.width = _initialReceiptWidth ;
                        _layoutReceiptMask.setLayoutParams(layoutParams);
                    } else {
                        // Picture bounded on its height
                        int maskWidth = (int) ((float) _initialReceiptHeight * bitmapRatio);
                        // Example for the height branch: box 500x300 and bitmap 300x600 (ratio
                        // 0.5) give a mask width of 150 and a pane width of max((150+500)/2,
                        // 500/3) = max(325, 166) = 325.
                        int newWidth = Math.max((maskWidth + _initialReceiptWidth) / 2, _initialReceiptWidth / 3) ;
                        _layoutReceipt.setLayoutParams(new LinearLayout.LayoutParams(newWidth, _initialReceiptHeight));
                        ViewGroup.LayoutParams layoutParams = _layoutReceiptMask.getLayoutParams();
                        layoutParams.height = _initialReceiptHeight ;
                        // The mask is one pixel wider than the computed picture width, e.g. 151
                        // for a computed width of 150.
                        layoutParams.width = maskWidth + 1 ;
                        _layoutReceiptMask.setLayoutParams(layoutParams);
                    }
                    // The bitmap is set after both layouts are sized, so it is shown within the
                    // final bounds.
                    _imageReceipt.setImageBitmap(bitmap);
                } else {
                    // With no bitmap, the operation is only flagged for download, and only when
                    // the account is synchronized and has an FTP connection; otherwise the pane
                    // stays empty.
                    if (_operation.getAccount().isSynchronized() && (_operation.getAccount().getFtpConnection() != null)) {
                        _operation.setPictureStatus(Operation.PictureStatus.PST_DOWNLOAD);
                    }
                }
            }
        }
    }

    /**
     * Process UI interactions
     */
    @Override
    public void onClick(View v) {
        // The header edit icon and the floating button share one path, since the app bar listener
        // shows only one of them at a time.
        if ((v == _imageEdit) || (v == _actionButton)) {
            if (_operation.getAccount().hasWriteAccess()) {
                // The editor gets the id under the "operation" extra; its result comes back in
                // onActivityResult with REQ_EDIT_OPERATION.
                Intent intent = new Intent(this, ActEditOperation.class);
                intent.putExtra("operation", _operation.getId().toString());
                startActivityForResult(intent, REQ_EDIT_OPERATION);
            } else {
                // Display error for no write access
                DlgTextbox dlgTextbox = new DlgTextbox(this) ;
                // Read-only accounts get an explanatory dialog instead of the editor.
                dlgTextbox.setText(R.string.dialogReadOnly) ;
                dlgTextbox.show() ;
            }
        } else if (v == _imageMenu) {
            // Built fresh on each tap; this activity is the click listener, so the chosen item's
            // id comes back through onContextualClick.
            DlgContextual menu = new DlgContextual(this, 0,	null) ;
            menu.addSubtitle(R.string.buttonExportAndShareOperation) ;
            // PDF export is offered only when the operation has a receipt.
            if (_operation.getReceipt() != null) {
                menu.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareOperationPdf, R.string.buttonShareOperationPdfDescription);
            }
            menu.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareOperationText, R.string.buttonShareOperationTextDescription);
            menu.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareOperationSms, R.string.buttonShareOperationSmsDescription);
            // Clone and delete appear only with write access, under a subtitle showing the
            // operation title.
            if (_operation.getAccount().hasWriteAccess()) {
                menu.addSubtitle(_operation.getTitle());
                menu.addButton(CTX_CLONE, R.drawable.ic_action_copy_orange, R.string.buttonCloneOperation, R.string.buttonCloneOperationDescription);
                menu.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteOperation, R.string.buttonDeleteOperationDescription);
            }
            menu.setOnClickListener(this) ;
            menu.show() ;
        } else if (v == _imageReceipt) {
            // The receipt listener is set in onCreate for every operation; a tap on a hidden pane
            // cannot happen because a missing receipt hides the pane in updateView.
            _operation.getReceipt().showInExternalApplication(this);
        }
    }

    /**
     * Click on cancel in edit mode
     */
    private void onEditCancel() {
        // Reverting the editor is followed by a save of _data, so whatever state the revert leaves
        // is also written to the database.
        _app.getOperationEditor().revertChanges() ;
        _data.saveToDb();
    }

    /**
     * Click on confirm for existing operation
     */
    private void onEditOk() {
        // Nothing happens when the editor reports no change.
        OperationEditor operationEditor = _app.getOperationEditor() ;
        if (operationEditor.hasChanged()) {
            Operation operation = operationEditor.getOperation() ;
            // A recurring operation that already has occurrences up to today needs explicit
            // confirmation, and the count is shown in the message; with zero past occurrences the
            // change is applied directly.
            if (operation.hasOrCreatedFromRecurrence()) {
                int occurrenceCountUntilToday = operation.getRecurrenceOrCreatedFromRecurrence().getOccurrenceCountUntilToday();
                if (occurrenceCountUntilToday > 0) {
                    String strTitle = getResources().getString(R.string.dialogConfirmRecurrenceTitle);
                    String strText = String.format(getResources().getString(R.string.dialogConfirmRecurrence), occurrenceCountUntilToday);
                    // The dialog cannot be dismissed, so exactly one of apply or revert runs.
                    new AlertDialog.Builder(this)
                            .setTitle(strTitle)
                            .setMessage(strText)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onEditConfirmed();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onEditCancel();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    onEditConfirmed() ;
                }
            } else {
                onEditConfirmed() ;
            }
        }
    }

    /**
     * Apply changes in edit mode
     */
    private void onEditConfirmed() {
        // Confirmation and redraw share this path: apply the editor, save _data, then refresh the
        // screen from the updated _operation.
        OperationEditor operationEditor = _app.getOperationEditor() ;
        // Checked again because the dialog path calls this later, and the editor state may no
        // longer report a change.
        if (operationEditor.hasChanged()) {
            operationEditor.applyChanges() ;
            _data.saveToDb();
            updateView();
        }
    }

    /**
     * Click on confirm for new operation in edit mode
     */
    private void onNewOperationConfirm() {
        // Same recurrence rule as onEditOk, but for an operation created through the new-operation
        // activity. Its outcome goes to onNewOperationConfirmed or onNewOperationCancel.
        Operation operation = _app.getOperationEditor().getOperation() ;
        if (operation.hasOrCreatedFromRecurrence()) {
            int occurrenceCountUntilToday = operation.getRecurrenceOrCreatedFromRecurrence().getOccurrenceCountUntilToday();
            if (occurrenceCountUntilToday > 0) {
                String strTitle = getResources().getString(R.string.dialogConfirmRecurrenceTitle);
                String strText = String.format(getResources().getString(R.string.dialogConfirmRecurrence), occurrenceCountUntilToday);
                new AlertDialog.Builder(this)
                        .setTitle(strTitle)
                        .setMessage(strText)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onNewOperationConfirmed();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onNewOperationCancel();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                onNewOperationConfirmed();
            }
        } else {
            onNewOperationConfirmed() ;
        }
    }

    /**
     * Click on confirm for new operation from contextual menu in edit mode
     */
    private void onNewOperationConfirmed() {
        OperationEditor operationEditor = _app.getOperationEditor() ;
        // Without an operation in the editor there is nothing to apply or save.
        if (operationEditor.getOperation() != null) {
            operationEditor.applyChanges() ;
            _data.saveToDb();
            // The activity switches to the newly created operation (for example a clone), so it
            // now shows that one instead of the operation it was opened with.
            _operation = _app.getOperationEditor().getOperation() ;
            updateView();
        }
    }

    /**
     * Click on cancel for new operation from contextual menu in edit mode
     */
    private void onNewOperationCancel() {
        // Reverting alone is not enough for a new operation: it is also removed from the database
        // and _data saved, so a rejected new operation is deleted.
        if (_app.getOperationEditor().getOperation() != null) {
            _app.getOperationEditor().revertChanges();
            // removeFromDb is called on the operation still held by the editor after the revert.
            _app.getOperationEditor().getOperation().removeFromDb() ;
            _data.saveToDb() ;
        }
    }

    /**
     * Process result for launching sub-activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 means confirm and 2 means cancel. For the edit request, 0 means the user
        // left without choosing; for a new operation, any code other than 1 or 2 is treated that
        // way.
        switch (requestCode) {
            case REQ_EDIT_OPERATION:
                // An explicit confirmation still goes through onEditOk, so a recurring operation
                // with past occurrences asks once more.
                if (resultCode == 1) {
                    onEditOk() ;
                } else if (resultCode == 2) {
                    // An explicit cancel reverts the editor and saves _data.
                    onEditCancel() ;
                } else if (resultCode == 0) {
                    // If is changed, ask the question
                    if (_app.getOperationEditor().hasChanged()) {
                        // Leaving without a choice only matters when the editor reports changes;
                        // an unchanged editor falls through and nothing runs.
                        Operation operation = _app.getOperationEditor().getOperation() ;
                        // Saving is offered only for an operation that passes check(); a changed
                        // but invalid operation is reverted at once without asking.
                        if ((_app != null) && (operation != null) && (operation.check() == DataObject.CheckError.SUCCESS)) {
                            String strTitle = getResources().getString(R.string.dialogSaveOperationTitle);
                            String strMsg = String.format(getResources().getString(R.string.dialogSaveEditOperation));
                            new AlertDialog.Builder(this)
                                    .setTitle(strTitle)
                                    .setMessage(strMsg)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onEditOk();
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onEditCancel();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        } else {
                            // The changed operation failed check() or was missing, so its changes
                            // are reverted without a prompt.
                            onEditCancel();
                        }
                    }
                }
                break ;

            case REQ_NEW_OPERATION:
                // Explicit confirm and cancel go straight to the new-operation helpers; other
                // codes fall to the save prompt below.
                if (resultCode == 1) {
                    onNewOperationConfirm() ;
                } else if (resultCode == 2) {
                    onNewOperationCancel() ;
                } else {
                    // If cancelled, ask the question
                    if ((_app != null) && (_app.getOperationEditor() != null) && (_app.getOperationEditor().getOperation() != null) && (_app.getOperationEditor().getOperation().check() == DataObject.CheckError.SUCCESS)) {
                        // The save prompt appears only when the editor holds an operation that
                        // passes check(); otherwise the new operation is dropped through
                        // onNewOperationCancel.
                        String strTitle = getResources().getString(R.string.dialogSaveOperationTitle);
                        String strMsg = String.format(getResources().getString(R.string.dialogSaveNewOperation));
                        new AlertDialog.Builder(this)
                                .setTitle(strTitle)
                                .setMessage(strMsg)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onNewOperationConfirm();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onNewOperationCancel();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        // An invalid or missing new operation is removed without asking.
                        onNewOperationCancel() ;
                    }
                }
                break ;
        }
    }

    /**
     * Click on an item of the contextual menu
     */
    @Override
    public void onContextualClick(int id, Object data) {
        // Created before the switch but consumed only by the share cases; each of them runs
        // through it once to add every friend of the operation as a recipient.
        Iterator<Map.Entry<Friend, Allotment>> it = _operation.getAllotments().getFriendMap().entrySet().iterator() ;
        switch (id) {
            case CTX_CLONE:
                // When the app is locked and the account data already holds 40 or more operations,
                // the locked page is shown instead of cloning.
                if (_app.isLocked() && _operation.getAccount().getData().getOperationCount() >= 40) {
                    AppAbcba.showLockedPage(this) ;
                    break ;
                }
                // The processing dialog stays up while the clone is built off the UI thread, and
                // is closed on the UI thread afterwards.
                final DlgProcessing dlgProcessing = new DlgProcessing(this) ;
                dlgProcessing.setText(R.string.dialogProcessing) ;
                dlgProcessing.show() ;

                // cloneToData runs on a plain background thread; its result is handed to the UI
                // thread with runOnUiThread, because views and dialogs may only be touched there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The clone goes into the same account as the source operation.
                        final Operation newOperation = _operation.cloneToData(_operation.getAccount());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dlgProcessing.dismiss();
                                } catch (Exception ex) {
                                    // Just in case the activity has been destroyed before closing
                                }
                                // The clone is not shown directly: newOperation opens it in the
                                // new-operation activity, and its result returns through
                                // REQ_NEW_OPERATION.
                                newOperation(newOperation);
                            }
                        });
                    }
                }).start();
                break ;

            case CTX_DELETE:
                // Display message box asking for confirmation
                final ActOperation thisActivity = this ;
                // The message is formatted from the operation's title and amount in operation
                // currency.
                String strTitle = getResources().getString(R.string.dialogDeleteOperationTitle) ;
                String strMsg = String.format(getResources().getString(R.string.formatDeleteOperation),
                        _operation.getTitle(), _operation.getExpenseStringInOperationCurrency()) ;
                new AlertDialog.Builder(this)
                        .setTitle(strTitle)
                        .setMessage(strMsg)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The steps are invalidate, mark as updated, remove from the
                                // database, then save the account data. The activity is finished
                                // last because it can no longer show a deleted operation.
                                _operation.invalidate() ;
                                _operation.setDataUpdated() ;
                                _operation.removeFromDb() ;
                                _operation.getAccount().getData().saveToDb() ;
                                // The captured outer instance is needed because "this" inside the
                                // listener is the anonymous listener, not the activity.
                                thisActivity.finish() ;
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.buttonNo), null)
                        .setCancelable(false)
                        .show();
                break ;

            case CTX_SHARE_TEXT:
                // The HTML, SMS and PDF cases follow the same pattern: create a generator for the
                // operation, add each allotment's friend as a recipient, then generate and send.
                HtmlGenerator htmlGenerator = new HtmlGenerator(this, _operation) ;
                while (it.hasNext()) {
                    htmlGenerator.addRecipient(it.next().getValue().getFriend()) ;
                }
                htmlGenerator.generateAndSend() ;
                break ;

            case CTX_SHARE_SMS:
                SmsGenerator smsGenerator = new SmsGenerator(this, _operation) ;
                while (it.hasNext()) {
                    smsGenerator.addRecipient(it.next().getValue().getFriend()) ;
                }
                smsGenerator.generateAndSend() ;
                break ;

            case CTX_SHARE_PDF:
                PdfGenerator pdfGenerator = new PdfGenerator(this, _operation) ;
                while (it.hasNext()) {
                    pdfGenerator.addRecipient(it.next().getValue().getFriend()) ;
                }
                // The PDF generator takes an argument that the text and SMS generators do not;
                // null is passed here.
                pdfGenerator.generateAndSend(null) ;
                break ;
        }
    }

    /**
     * Add a new operation (in edit mode)
     */
    public void newOperation(Operation operation) {
        // The same lock limit as the clone path is checked again here, so any caller of
        // newOperation is covered.
        if (_app.isLocked() && (_operation.getAccount().getData().getOperationCount() >= 40)) {
            AppAbcba.showLockedPage(this);
        } else {
            // The passed operation is handed to the new-operation activity; its outcome is routed
            // back to onActivityResult under REQ_NEW_OPERATION.
            ActNewOperation.startActivityForResult(this, _operation.getAccount(), REQ_NEW_OPERATION, operation);
        }
    }
}
