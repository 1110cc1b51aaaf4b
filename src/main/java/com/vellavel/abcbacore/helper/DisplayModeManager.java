/*
 * Keeps per-account display settings for the operation screen: an expert-mode flag, a default
 * operation type, and one visibility flag for each optional field. Each getter loads its value
 * lazily into a nullable cache field. It reads the account's preference file first; if the key is
 * missing, it falls back to the shared file and copies that value into the account file. Each
 * setter loads the value first, then writes the new value to both files, so it also becomes the
 * default that accounts without their own value inherit. The visibility methods turn the flags
 * into View constants, and expert mode forces every field visible.
 */
package com.vellavel.abcbacore.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;

/**
 * Bound to one account for its whole life; cached values are not re-read from the files until
 * resetValuesFromProperties clears them.
 */
public class DisplayModeManager {

    private static final String CLASS_NAME = "DisplayModeManager";
    /**
     * Preference file shared by every account, named after CLASS_NAME; it holds the last value set
     * from any account and supplies defaults to accounts that lack a key.
     */
    private SharedPreferences _prefsCommon;
    SharedPreferences.Editor  _editorCommon;
    /**
     * Preference file named after the account id string, so each account keeps its own copy of
     * every key once it has been read or set.
     */
    private SharedPreferences _prefsAccount;
    SharedPreferences.Editor  _editorAccount;
    /**
     * Null means not yet loaded; each getter fills it on first use, and each setter makes sure it
     * is filled before comparing.
     */
    private Boolean _opExpertMode = null;
    private Boolean _opShowType = null;
    /**
     * Stored as the ordinal of Operation.Type, so reordering or inserting enum constants changes
     * what values already stored mean.
     */
    private Integer _opType = null;
    private Boolean _opShowDate = null;
    private Boolean _opShowTime = null;
    private Boolean _opShowLocation = null;
    private Boolean _opShowPay = null;
    private Boolean _opShowReceipt = null;
    private Boolean _opShowRecurrence = null;
    private Boolean _opShowDesc = null;

    private static final String PROP_OP_MODE = "OpMode";
    private static final String PROP_OP_SHOW_TYPE = "OpShowType";
    private static final String PROP_OP_TYPE = "OpType";
    private static final String PROP_OP_SHOW_DATE = "OpShowDate";
    private static final String PROP_OP_SHOW_TIME = "OpShowTime";
    private static final String PROP_OP_SHOW_LOCATION = "OpShowLocation";
    private static final String PROP_OP_SHOW_PAY = "OpShowPayment";
    private static final String PROP_OP_SHOW_RECEIPT = "OpShowReceipt";
    private static final String PROP_OP_SHOW_RECURRENCE = "OpShowRecurrence";
    private static final String PROP_OP_SHOW_DESC = "OpShowDesc";

    /**
     * The editors are created once here and reused by every write; commit() writes synchronously,
     * so a value is on disk when the setter returns.
     */
    public DisplayModeManager(Context context, Account account) {
        // get shared common preferences
        _prefsCommon = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
        _editorCommon = _prefsCommon.edit();

        // get shared account preferences
        _prefsAccount = context.getSharedPreferences(account.getId().toString(), Context.MODE_PRIVATE);
        _editorAccount = _prefsAccount.edit();
    }

    public boolean isOperationExpert() {
        // Example: the shared file has OpMode=true and the account file has no OpMode. This
        // returns true and writes OpMode=true into the account file, so a later change made from
        // another account no longer affects this one.
        if (_opExpertMode == null) {
            if (_prefsAccount.contains(PROP_OP_MODE)) {
                _opExpertMode = _prefsAccount.getBoolean(PROP_OP_MODE, false);
            }
            else {
                _opExpertMode = _prefsCommon.getBoolean(PROP_OP_MODE, false);
                _editorAccount.putBoolean(PROP_OP_MODE, _opExpertMode);
                _editorAccount.commit();
            }
        }

        return _opExpertMode;
    }

    /**
     * The cache is loaded first because setValue compares a Boolean with a boolean, which unboxes
     * it and would throw NullPointerException on null.
     */
    public void setOperationExpert(boolean expert) {
        if (_opExpertMode  == null )
            isOperationExpert();

        _opExpertMode = setValue(_opExpertMode, PROP_OP_MODE, expert);
    }

    public boolean showOperationType() {
        if (_opShowType  == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_TYPE)) {
                _opShowType = _prefsAccount.getBoolean(PROP_OP_SHOW_TYPE, false);
            }
            else {
                _opShowType = _prefsCommon.getBoolean(PROP_OP_SHOW_TYPE, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_TYPE, _opShowType);
                _editorAccount.commit();
            }
        }

        // Expert mode overrides the stored flag, but the flag itself is kept, so the field's own
        // setting applies again once expert mode is turned off.
        return isOperationExpert() || _opShowType;
    }

    public int operationTypeVisibility() {
        // GONE, unlike INVISIBLE, also removes the view from layout, so the hidden field takes no
        // space.
        return (showOperationType() ? View.VISIBLE : View.GONE);
    }

    public void showOperationType(boolean show) {
        if (_opShowType  == null )
            showOperationType();

        _opShowType = setValue(_opShowType, PROP_OP_SHOW_TYPE, show);
    }

    public Operation.Type getOperationType() {
        if (_opType  == null) {
            if (_prefsAccount.contains(PROP_OP_TYPE)) {
                _opType = _prefsAccount.getInt(PROP_OP_TYPE, Operation.Type.TYP_EXPENSE.ordinal());
            }
            else {
                // The expense ordinal is used only when neither file has the key; it is then
                // copied into the account file like any inherited value.
                _opType = _prefsCommon.getInt(PROP_OP_TYPE, Operation.Type.TYP_EXPENSE.ordinal());
                _editorAccount.putInt(PROP_OP_TYPE, _opType);
                _editorAccount.commit();
            }
        }

        // The stored int is used directly as an index into values(), so it must be a valid ordinal
        // of the current enum.
        return Operation.Type.values()[_opType];
    }

    public void setOperationType(Operation.Type type) {
        if (_opType  == null )
            getOperationType();

        _opType = setValue(_opType, PROP_OP_TYPE, type.ordinal());
    }

    public boolean showOperationDate() {
        if (_opShowDate  == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_DATE)) {
                _opShowDate = _prefsAccount.getBoolean(PROP_OP_SHOW_DATE, false);
            }
            else {
                _opShowDate = _prefsCommon.getBoolean(PROP_OP_SHOW_DATE, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_DATE, _opShowDate);
                _editorAccount.commit();
            }
        }

        return isOperationExpert() || _opShowDate;
    }

    public int operationDateVisibility() {
        return (showOperationDate() ? View.VISIBLE :  View.GONE);
    }

    public void showOperationDate(boolean show) {
        if (_opShowDate == null)
            showOperationDate();

        // Writing false while expert mode is on still stores false, but showOperationDate keeps
        // returning true until expert mode is turned off.
        _opShowDate = setValue(_opShowDate, PROP_OP_SHOW_DATE, show);
    }

    public boolean showOperationTime() {
        if (_opShowTime == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_TIME)) {
                _opShowTime = _prefsAccount.getBoolean(PROP_OP_SHOW_TIME, false);
            }
            else {
                _opShowTime = _prefsCommon.getBoolean(PROP_OP_SHOW_TIME, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_TIME, _opShowTime);
                _editorAccount.commit();
            }
        }

        return isOperationExpert() || _opShowTime;
    }

    public int operationTimeVisibility() {
        return (showOperationTime() ? View.VISIBLE : View.GONE);
    }

    public void showOperationTime(boolean show) {
        if (_opShowTime == null )
            showOperationTime();

        _opShowTime = setValue(_opShowTime, PROP_OP_SHOW_TIME, show);
    }

    public boolean showOperationLocation() {
        if (_opShowLocation == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_LOCATION)) {
                _opShowLocation = _prefsAccount.getBoolean(PROP_OP_SHOW_LOCATION, false);
            }
            else {
                _opShowLocation = _prefsCommon.getBoolean(PROP_OP_SHOW_LOCATION, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_LOCATION, _opShowLocation);
                _editorAccount.commit();
            }
        }

        return isOperationExpert() || _opShowLocation;
    }

    public int operationLocationVisibility() {
        return (showOperationLocation() ? View.VISIBLE : View.GONE);
    }

    public void showOperationLocation(boolean show) {
        if (_opShowLocation == null )
            showOperationLocation();

        _opShowLocation = setValue(_opShowLocation, PROP_OP_SHOW_LOCATION, show);
    }

    public boolean showOperationPaymentMode() {
        if (_opShowPay == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_PAY)) {
                _opShowPay = _prefsAccount.getBoolean(PROP_OP_SHOW_PAY, false);
            }
            else {
                _opShowPay = _prefsCommon.getBoolean(PROP_OP_SHOW_PAY, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_PAY, _opShowPay);
                _editorAccount.commit();
            }
        }

        return isOperationExpert() || _opShowPay;
    }

    public int operationPaymentModeVisibility() {
        return (showOperationPaymentMode() ? View.VISIBLE : View.GONE);
    }

    public void showOperationPaymentMode(boolean show) {
        if (_opShowPay == null )
            showOperationPaymentMode();

        _opShowPay = setValue(_opShowPay, PROP_OP_SHOW_PAY, show);
    }

    public boolean showOperationReceipt() {
        if (_opShowReceipt == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_RECEIPT)) {
                _opShowReceipt = _prefsAccount.getBoolean(PROP_OP_SHOW_RECEIPT, false);
            }
            else {
                _opShowReceipt = _prefsCommon.getBoolean(PROP_OP_SHOW_RECEIPT, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_RECEIPT, _opShowReceipt);
                _editorAccount.commit();
            }
        }

        return isOperationExpert() || _opShowReceipt;
    }

    public int operationReceiptVisibility() {
        return (showOperationReceipt() ? View.VISIBLE : View.GONE);
    }

    public void showOperationReceipt(boolean show) {
        if (_opShowReceipt == null )
            showOperationReceipt();

        _opShowReceipt = setValue(_opShowReceipt, PROP_OP_SHOW_RECEIPT, show);
    }

    public boolean showOperationRecurrence() {
        if (_opShowRecurrence == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_RECURRENCE)) {
                _opShowRecurrence = _prefsAccount.getBoolean(PROP_OP_SHOW_RECURRENCE, false);
            }
            else {
                _opShowRecurrence = _prefsCommon.getBoolean(PROP_OP_SHOW_RECURRENCE, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_RECURRENCE, _opShowRecurrence);
                _editorAccount.commit();
            }
        }

        return isOperationExpert() || _opShowRecurrence;
    }

    public int operationRecurrenceVisibility() {
        return (showOperationRecurrence() ? View.VISIBLE : View.GONE);
    }

    public void showOperationRecurrence(boolean show) {
        if (_opShowRecurrence == null )
            showOperationRecurrence();

        // The same rule holds for every flag setter: it stores the raw flag, and the expert
        // override is applied only when the flag is read.
        _opShowRecurrence = setValue(_opShowRecurrence, PROP_OP_SHOW_RECURRENCE, show);
    }

    public boolean showOperationDescription() {
        if (_opShowDesc == null) {
            if (_prefsAccount.contains(PROP_OP_SHOW_DESC)) {
                _opShowDesc = _prefsAccount.getBoolean(PROP_OP_SHOW_DESC, false);
            }
            else {
                _opShowDesc = _prefsCommon.getBoolean(PROP_OP_SHOW_DESC, false);
                _editorAccount.putBoolean(PROP_OP_SHOW_DESC, _opShowDesc);
                _editorAccount.commit();
            }
        }

        return isOperationExpert() || _opShowDesc;
    }

    public int operationDescriptionVisibility() {
        return (showOperationDescription() ? View.VISIBLE : View.GONE);
    }

    public void showOperationDescription(boolean show) {
        if (_opShowDesc == null )
            showOperationDescription();

        _opShowDesc = setValue(_opShowDesc, PROP_OP_SHOW_DESC, show);
    }

    /**
     * Only the caches are cleared; the next call to each getter reads the preference files again,
     * picking up values written by another instance for this account or the shared file.
     */
    public void resetValuesFromProperties() {
        _opExpertMode = null;
        _opShowType = null;
        _opType = null;
        _opShowDate = null;
        _opShowTime = null;
        _opShowLocation = null;
        _opShowPay = null;
        _opShowReceipt = null;
        _opShowRecurrence = null;
        _opShowDesc = null;
    }

    /**
     * Writes only when the value changes, and writes to both files. Example: cache false, new
     * value true → both files get true and true is returned. Cache true, new value true → nothing
     * is written. Either way the caller stores the returned value in its cache.
     */
    private Boolean setValue(Boolean value, String prop, boolean newValue) {
        if (value != newValue) {
            _editorCommon.putBoolean(prop, newValue);
            _editorCommon.commit();
            _editorAccount.putBoolean(prop, newValue);
            _editorAccount.commit();
        }

        return newValue;
    }

    private Integer setValue(Integer value, String prop, int newValue) {
        // Comparing an Integer with an int unboxes the Integer, so this compares numbers rather
        // than object references.
        if (value != newValue) {
            _editorCommon.putInt(prop, newValue);
            _editorCommon.commit();
            _editorAccount.putInt(prop, newValue);
            _editorAccount.commit();
        }

        return newValue;
    }
}
