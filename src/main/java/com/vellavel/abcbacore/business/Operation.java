/*
 * Models one money operation (an expense, refund, debt, income, cash withdrawal or currency
 * change) that is shared among friends through allotments, and keeps its derived totals, shares
 * and wallet effects in step. calculate() walks the allotments to sum expenses, fixed
 * participations and coefficients, spreads what remains by coefficient, and pushes cash movements
 * into friends' wallets. invalidate() clears the cached result and spreads the reset to the
 * account, friends, cash amounts and category. addToData and detachFromData keep the operation
 * registered in the account, category, currency and recurrence collections, so setters that change
 * one of those keys detach first and re-add afterwards. saveToDb, buildProtoc and parseProtoc
 * handle local storage and sync, comparing _version with the account's sync version and using an
 * empty title as a deletion marker.
 */
package com.vellavel.abcbacore.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.db.DbOperation;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.protobuf.Protos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Operation extends DbObject implements HierarchyCalculation, DataObject, Comparable<Operation> {
    private Account _account;
    private Category _category = null;
    private Currency _currency = null;
    private Currency _currency2 = null;
    /**
     * One allotment per friend, reached through getFriendMap(). Every pass in calculate, addToData
     * and detachFromData walks this map, so its iteration order decides which allotment comes
     * first.
     */
    private final Allotments _allotments = new Allotments();
    private Receipt _receipt = null;
    private PictureStatus _pictureStatus = PictureStatus.PST_UPLOAD;
    private String _title = "";
    private Type _type = Type.TYP_EXPENSE;
    /**
     * Holds local wall-clock fields stored as if they were UTC, with the seconds used as a flag.
     * 35 means date only and 40 means a time was set. 0 and 30 mark an older form that is read in
     * the device time zone, where 0 means date only and 30 means a time was set.
     */
    private Date _date = new Date();
    private String _location = "";
    private String _comment = "";
    private double _realCostInDefaultCurrency = 0; // This is a total amount, not a rate
    /**
     * Sum of the allotments' expenses in the operation currency, rebuilt by calculate(). It can be
     * negative during that pass for debts and incomes, and it is made non-negative at the end.
     */
    private double _expense = 0;
    /**
     * During calculate() this is the sum of allotment coefficients. At the end it is replaced by
     * the effective share total, which also counts fixed participations as share units.
     */
    private double _coefficient = 0;
    private int _participantCount = 0;
    private int _payerCount = 0;
    private boolean _toBeConfirmed = false;
    private PaymentType _paymentType = PaymentType.PTYP_UNKNOWN;
    private boolean _useWalletRealCost = false;
    private long _pictureSize = 0;
    /**
     * Cache flag for calculate(): true means the derived fields below are current, and
     * invalidate() clears it.
     */
    private boolean _valid = false;
    /**
     * True between addToData and detachFromData. The setters check it to decide whether the
     * operation must be moved between collections.
     */
    private boolean _isInData = false;
    private boolean _calculationError = false;
    private boolean _hasPayerParticipant = false;
    private Recurrence _recurrence = null;
    private Recurrence _createdFromRecurrence = null;
    /**
     * Change counter compared with the account's sync version; a value above it means the
     * operation still has to be sent in a patch.
     */
    private int _version = 1;

    private static TimeZone _utcTimeZone = null;
    /**
     * These formatters are static and shared by all operations, and each use first sets their
     * calendar or time zone.
     */
    private static DateFormat _dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
    private static DateFormat _timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Six-character key made of a two-digit year, month and day. Keys within one century therefore
     * sort in date order as plain strings.
     */
    private static SimpleDateFormat _dateKeyFormat = new SimpleDateFormat("yyMMdd", Locale.US);

    static {
        // The UTC zone is used to read _date in its current form and to build the day keys.
        _utcTimeZone = TimeZone.getTimeZone("UTC");
    }

    public Operation() {
        super();
        this.initDate();
    }
    public Operation(UUID uuid) {
        super(uuid);
        this.initDate();
    }
    /**
     * Copies the current local year, month, day, hour and minute into a UTC calendar with second
     * 35. The stored instant's UTC fields then read as local wall-clock time, and the operation
     * starts flagged as date-only. Calendar.set leaves the millisecond field from getInstance
     * unchanged.
     */
    public void initDate() {
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance(_utcTimeZone);
        date.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 35);
        _date = date.getTime();
    }
    /**
     * Copies the descriptive fields and the real cost into a new operation that is not yet in
     * data. Allotments, receipt, picture status, recurrences, version and the wallet real-cost
     * flag are not copied. The setters run while the copy is outside the data, so no collections
     * are touched, and the mutable Date is cloned rather than shared.
     */
    public Operation clone() {
        Operation operation = new Operation();
        operation.setAccount(_account);
        operation.setCategory(_category);
        operation.setCurrency(_currency);
        operation.setCurrency2(_currency2);
        operation.setTitle(_title);
        operation.setLocation(_location);
        operation.setType(_type);
        operation.setDate((Date) _date.clone());
        operation.setComment(_comment);
        operation.setToBeConfirmed(_toBeConfirmed);
        operation.setPaymentType(_paymentType);
        operation.setRealCostInDefaultCurrency(this.getRealCostInDefaultCurrency());
        return operation;
    }
    /**
     * Produces a copy bound to the given account, swapping category and currencies for the objects
     * with the same ids in that account's maps. The copy is registered and written with
     * addToData(true) before the allotments are cloned into it.
     */
    public Operation cloneToData(Account account) {
        Operation operation = this.clone();
        operation.setAccount(account);
        if (_category != null) {
            operation.setCategory(account.getCategories().get(_category.getId()));
        }
        if (_currency != null) {
            operation.setCurrency(account.getCurrencies().get(_currency.getId()));
        }
        if (_currency2 != null) {
            operation.setCurrency2(account.getCurrencies().get(_currency2.getId()));
        }
        if (_receipt != null) {
            // The receipt is cloned onto the new operation, not moved.
            _receipt.cloneToData(operation);
        }
        operation.setPictureStatus(_pictureStatus);
        operation.addToData(true);
        _allotments.cloneToData(operation);
        // getAccount() here is still the source operation's account. Recurrences are re-resolved
        // by id only when copying into a different account; a copy made in the same account gets
        // no recurrence links.
        if (account != this.getAccount()) {
            if (this.hasRecurrence()) {
                operation.setRecurrence(account.getRecurrences().get(this.getRecurrence().getId()));
            }
            if (this.createdFromRecurrence()) {
                operation.setCreatedFromRecurrence(account.getRecurrences().get(this.getCreationRecurrence().getId()));
            }
        }
        return operation;
    }

    /**
     * Marks the operation as matching the last synced state by copying the account sync version,
     * so buildPatch stops sending it. It is written to the database only when it already has a row
     * there.
     */
    public void updateSyncVersion() {
        _version = _account.getSyncVersion();
        if (this.isInDb())
            this.insertOrUpdateDb();
    }
    /**
     * Only operations with a title get a fresh version from the account counter. An empty title is
     * the deletion marker set in saveToDb, and such an operation keeps its version.
     */
    public void setDataUpdated() {
        if (_title.length() > 0)
            _version = _account.incrementVersion();
    }
    public void setVersion(int version) {
        _version = version;
    }
    public int getVersion() {
        return _version;
    }

    /**
     * Looks up a drawable named from the type and the given color, such as "ic_debt_" plus the
     * color. Expense and income use their category's icon. The result is 0 when the name is not
     * found, when an expense or income has no category, or when a lookup throws.
     */
    public int getIconRes(Context context, String color) {
        int iconId = 0;
        try {
            switch (_type) {
                case TYP_DEBT:
                    iconId = context.getResources().getIdentifier("ic_debt_" + color, "drawable", context.getPackageName());
                    break;
                case TYP_REFUND:
                    iconId = context.getResources().getIdentifier("ic_refund_" + color, "drawable", context.getPackageName());
                    break;
                case TYP_EXPENSE:
                case TYP_INCOME:
                    if (_category != null) {
                        iconId = _category.getIconRes(context, color);
                    }
                    break;
                case TYP_WITHDRAWAL:
                    iconId = context.getResources().getIdentifier("ic_withdrawal_" + color, "drawable", context.getPackageName());
                    break;
                case TYP_CHANGE:
                    iconId = context.getResources().getIdentifier("ic_change_" + color, "drawable", context.getPackageName());
                    break;
            }
        } catch (Exception e) {
            // Failures are reported on standard error and in the app log instead of being thrown,
            // so callers must accept 0.
            System.err.println(e.getMessage());
            Log.add("Cannot get icon res of operation " + this.getTitle() + ": " + e.getMessage());
        }
        return iconId;
    }
    /**
     * Maps the payment type to a drawable, and any type without its own icon, including unknown,
     * gets the question-mark icon.
     */
    public int getPaymentIconRes() {
        int ressource;
        switch (_paymentType) {
            case PTYP_CASH:
                ressource = R.drawable.cash;
                break;
            case PTYP_CHECK:
                ressource = R.drawable.bank_check;
                break;
            case PTYP_CARD:
                ressource = R.drawable.credit_card;
                break;
            case PTYP_TRANSFER:
                ressource = R.drawable.transfer;
                break;
            default:
                ressource = R.drawable.ic_question_white;
        }
        return ressource;
    }
    /**
     * String resource counterpart of getPaymentIconRes, with the same fallback to the unknown
     * label.
     */
    public int getPaymentTextRes() {
        int ressource;
        switch (_paymentType) {
            case PTYP_CASH:
                ressource = R.string.buttonPaymentCash;
                break;
            case PTYP_CHECK:
                ressource = R.string.buttonPaymentCheck;
                break;
            case PTYP_CARD:
                ressource = R.string.buttonPaymentCreditCard;
                break;
            case PTYP_TRANSFER:
                ressource = R.string.buttonPaymentTransfer;
                break;
            default:
                ressource = R.string.buttonPaymentUnknown;
        }
        return ressource;
    }

    public Account getAccount() {
        return _account;
    }
    /**
     * When the operation is registered, it is detached from every collection under the old account
     * and re-added under the new one, with no database write. Otherwise only the field changes.
     */
    public void setAccount(Account account) {
        if (_isInData) {
            this.detachFromData();
            _account = account;
            this.addToData(false);
        } else {
            _account = account;
        }
    }

    public Category getCategory() {
        return _category;
    }
    /**
     * Only expenses and incomes use a category. A category set on any other type is left out of
     * the category's list and out of patches.
     */
    public boolean hasCategory() {
        return (_category != null && (_type == Type.TYP_EXPENSE || _type == Type.TYP_INCOME));
    }
    /**
     * Uses the same detach and re-add pattern as setAccount, because the category's operation list
     * depends on this value.
     */
    public void setCategory(Category category) {
        if (_isInData) {
            this.detachFromData();
            _category = category;
            this.addToData(false);
        } else {
            _category = category;
        }
    }

    public Currency getCurrency() {
        Currency currency = _currency;
        // Falls back to the account's default currency. The result is null only when no currency
        // is set and there is no account.
        if (currency == null && _account != null) currency = _account.getDefaultCurrency();
        return currency;
    }
    /**
     * addToData and detachFromData index by getCurrency(), so a registered operation is moved from
     * the old currency's list to the new one.
     */
    public void setCurrency(Currency currency) {
        if (_isInData) {
            this.detachFromData();
            _currency = currency;
            this.addToData(false);
        } else {
            _currency = currency;
        }
    }
    public Currency getCurrency2() {
        Currency currency = _currency2;
        if (currency == null && _account != null) currency = _account.getDefaultCurrency();
        return currency;
    }
    /**
     * Uses the same detach and re-add pattern, which also invalidates the operation and, for a
     * change, the second currency's cash amounts.
     */
    public void setCurrency2(Currency currency) {
        if (_isInData) {
            this.detachFromData();
            _currency2 = currency;
            this.addToData(false);
        } else {
            _currency2 = currency;
        }
    }

    public Receipt getReceipt() {
        return _receipt;
    }
    public void setReceipt(Receipt receipt) {
        _receipt = receipt;
    }
    public PictureStatus getPictureStatus() {
        return _pictureStatus;
    }
    public void setPictureStatus(PictureStatus status) {
        _pictureStatus = status;
    }
    public void setPictureStatus(int status) {
        // Decodes a stored ordinal, and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        _pictureStatus = PictureStatus.values()[status];
    }

    public Allotments getAllotments() {
        return _allotments;
    }

    public String getTitle() {
        return _title;
    }
    public void setTitle(String title) {
        _title = title;
    }
    public Type getType() {
        return _type;
    }
    public int getTypeInt() {
        return _type.ordinal();
    }
    public void setType(Type type) {
        // Re-registers only when the type really changes. hasCategory() depends on the type and
        // decides whether the category list holds the operation.
        if (_isInData && type != _type) {
            this.detachFromData();
            _type = type;
            this.addToData(false);
        } else {
            _type = type;
        }
    }
    /**
     * Decodes a stored ordinal in the range 0 to 5 and assigns the field directly.
     */
    public void setType(int type) {
        _type = Type.values()[type];
    }

    public String getComment() {
        return _comment;
    }
    public void setComment(String comment) {
        _comment = comment;
    }

    public Date getDate() {
        return _date;
    }
    /**
     * Reads _date in UTC for the current form. Seconds of 0 or 30 mark the older form, which is
     * read in the device's default time zone instead, so both forms yield the intended wall-clock
     * fields.
     */
    public Calendar getCalendar() {
        Calendar date = Calendar.getInstance(Operation._utcTimeZone);
        date.setTime(_date);
        int seconds = date.get(Calendar.SECOND);
        if (seconds == 0 || seconds == 30) { // old date format (timeSet not handled)
            date = Calendar.getInstance();
            date.setTime(_date);
        }
        return date;
    }
    public String getDateKey() {
        return getDateKey(this.getDate());
    }
    /**
     * The zone is reset on each call because the formatter is shared. Formatting in UTC gives the
     * wall-clock day stored in _date.
     */
    public static String getDateKey(Date date) {
        _dateKeyFormat.setTimeZone(Operation._utcTimeZone);
        return _dateKeyFormat.format(date);
    }
    public String getDateString() {
        // Formats with the calendar from getCalendar, so the UTC or local reading matches the
        // stored form.
        _dateFormat.setCalendar(this.getCalendar());
        return _dateFormat.format(_date);
    }
    /**
     * Builds an upper-cased day heading. It is today, yesterday or tomorrow when day, month and
     * year all match; otherwise it is the weekday name. The day number is added unless the date is
     * in the same week, month and year as today, the month name is added if month or year differ,
     * and the year is added if it differs. For example, the 3rd of another month of the current
     * year gives the weekday, "3" and the month name.
     */
    public String getSection(Context context) {
        String text = context.getResources().getString(R.string.sectionToday);
        // A null date keeps the today label.
        if (_date != null) {
            Calendar operationCalendar = this.getCalendar();
            Calendar today = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            Date date = new Date();
            today.setTime(date); // today
            yesterday.setTime(date); // yesterday
            yesterday.add(Calendar.DATE, -1);
            tomorrow.setTime(date); // tomorrow
            tomorrow.add(Calendar.DATE, 1);
            int yearToday = today.get(Calendar.YEAR);
            int yearYesterday = yesterday.get(Calendar.YEAR);
            int yearTomorrow = tomorrow.get(Calendar.YEAR);
            int yearOperation = operationCalendar.get(Calendar.YEAR);
            int monthToday = today.get(Calendar.MONTH);
            int monthYesterday = yesterday.get(Calendar.MONTH);
            int monthTomorrow = tomorrow.get(Calendar.MONTH);
            int monthOperation = operationCalendar.get(Calendar.MONTH);
            int yearWeekToday = today.get(Calendar.WEEK_OF_YEAR);
            int yearWeekOperation = operationCalendar.get(Calendar.WEEK_OF_YEAR);
            int dayToday = today.get(Calendar.DAY_OF_MONTH);
            int dayYesterday = yesterday.get(Calendar.DAY_OF_MONTH);
            int dayTomorrow= tomorrow.get(Calendar.DAY_OF_MONTH);
            int dayOperation = operationCalendar.get(Calendar.DAY_OF_MONTH);
            if (dayOperation == dayToday && monthOperation == monthToday && yearOperation == yearToday) {
                text = context.getResources().getString(R.string.sectionToday);
            } else if (dayOperation == dayYesterday && monthOperation == monthYesterday && yearOperation == yearYesterday) {
                text = context.getResources().getString(R.string.sectionYesterday);
            } else if (dayOperation == dayTomorrow && monthOperation == monthTomorrow && yearOperation == yearTomorrow) {
                text = context.getResources().getString(R.string.sectionTomorrow);
            } else {
                text = operationCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                // The week number is checked together with month and year, so the same week number
                // in another month or year does not count as this week.
                if (yearWeekOperation == yearWeekToday && monthOperation == monthToday && yearOperation == yearToday) {
                    // nothing to add
                } else {
                    text += " " + String.valueOf(dayOperation);
                    if (monthOperation != monthToday || yearOperation != yearToday) {
                        text += " " + operationCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                        if (operationCalendar.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                            text += " " + String.valueOf(operationCalendar.get(Calendar.YEAR));
                        }
                    }
                }
            }
        }
        return text.toUpperCase();
    }
    public String getTimeString() {
        _timeFormat.setCalendar(this.getCalendar());
        return _timeFormat.format(_date);
    }
    public String getDateTimeString() {
        // Seconds 0 and 35 are the date-only flags. Only dates flagged with a time (30 or 40) get
        // the time appended.
        int seconds = this.getCalendar().get(Calendar.SECOND);
        if (seconds == 0 || seconds == 35) {
            return this.getDateString();
        } else {
            return this.getDateString() + " " + this.getTimeString();
        }
    }
    /**
     * Keeps hour, minute and the time-set flag while turning an old-form flag into the new form: 0
     * becomes 35 and 30 becomes 40. The fields are rebuilt in UTC, so the result is always read in
     * UTC by getCalendar.
     */
    public void setDate(int year, int month, int day) {
        Calendar oldDate = getCalendar();
        int second = oldDate.get(Calendar.SECOND);
        if (second == 0) second = 35;
        else if (second == 30) second = 40;
        Calendar newDate = Calendar.getInstance(_utcTimeZone);
        newDate.set(year, month, day,
                oldDate.get(Calendar.HOUR_OF_DAY),
                oldDate.get(Calendar.MINUTE),
                second);
        this.setDate(newDate.getTime());
    }
    /**
     * Switches the time-set flag by rewriting only the seconds, with 40 for a set time and 35 for
     * date only, and keeps the other fields.
     */
    public void setTimeSet(boolean timeSet) {
        Calendar newDate = this.getCalendar();
        if (timeSet) {
            newDate.set(Calendar.SECOND, 40);
        } else {
            newDate.set(Calendar.SECOND, 35);
        }
        this.setDate(newDate.getTime());
    }
    /**
     * Keeps the day, replaces hour and minute, and flags the time as set with second 40.
     */
    public void setTime(int hour, int minute) {
        Calendar oldDate = getCalendar();
        Calendar newDate = Calendar.getInstance(_utcTimeZone);
        newDate.set(oldDate.get(Calendar.YEAR), oldDate.get(Calendar.MONTH), oldDate.get(Calendar.DAY_OF_MONTH), hour, minute, 40);
        this.setDate(newDate.getTime());
    }
    /**
     * Before replacing _date, moves the operation between day-keyed groups in each friend's
     * allotment list, the category list (when hasCategory) and the account list, because those are
     * indexed by getDateKey. The old key must be read before the assignment. An operation that is
     * not in data only takes the new value.
     */
    public void setDate(Date date) {
        if (this.isInData()) {
            String oldDateKey = this.getDateKey();
            String newDateKey = getDateKey(date);
            if (!newDateKey.equals(oldDateKey)) {
                for (Map.Entry<Friend, Allotment> entry : _allotments.getFriendMap().entrySet()) {
                    Allotment allotment = entry.getValue();
                    allotment.getFriend().getFriendAllotments().changeDate(this, oldDateKey, newDateKey);
                }
                if (this.hasCategory()) {
                    _category.getOperations().changeDate(this, oldDateKey, newDateKey);
                }
                _account.getOperations().changeDate(this, oldDateKey, newDateKey);
            }
        }
        _date = date;
    }

    public String getLocation() {
        return _location;
    }
    public void setLocation(String location) {
        _location = location;
    }

    public double getRealCostInDefaultCurrency() {
        return _realCostInDefaultCurrency;
    }
    /**
     * Values within ±0.001 count as no real cost, so buildProtoc leaves them out.
     */
    public boolean hasRealCostInDefaultCurrency() {
        return (_realCostInDefaultCurrency > 0.001 || _realCostInDefaultCurrency < -0.001);
    }
    public void setRealCostInDefaultCurrency(double realCostInDefaultCurrency) {
        _realCostInDefaultCurrency = realCostInDefaultCurrency;
    }

    public boolean hasExpense() {
        return (_expense > 0.001 || _expense < -0.001);
    }
    /**
     * Converts by dividing by the currency rate, so 20 at rate 4 gives 5. getCurrency() must be
     * non-null here.
     */
    public double getExpenseInDefaultCurrencyUsingRate() {
        return _expense / this.getCurrency().getRate();
    }
    /**
     * Only an exact zero means no real cost and falls back to the rate. Any other stored value,
     * however small, is returned as it is.
     */
    public double getExpenseInDefaultCurrency() {
        if (_realCostInDefaultCurrency == 0)
            return this.getExpenseInDefaultCurrencyUsingRate();
        else
            return _realCostInDefaultCurrency;
    }
    public double getExpenseInOperationCurrency() {
        return _expense;
    }
    public String getExpenseStringInDefaultCurrency() {
        String text = "";
        if (_account != null) {
            // The almost-equal sign marks an amount that still has to be confirmed.
            if (this.isToBeConfirmed()) text += "\u2248";
            text += _account.getDefaultCurrency().formatPrice(this.getExpenseInDefaultCurrency());
        }
        return text;
    }
    public String getExpenseStringInDefaultCurrencyWithoutConfirm() {
        String text = "";
        if (_account != null) {
            text += _account.getDefaultCurrency().formatPrice(this.getExpenseInDefaultCurrency());
        }
        return text;
    }
    public String getExpenseStringInOperationCurrency() {
        String text = "";
        if (_account != null) {
            if (this.isToBeConfirmed()) text += "\u2248";
            // Incomes get a leading plus sign in the operation currency only; the default-currency
            // string has none.
            if (this.getType() == Type.TYP_INCOME) text += "+";
            text += this.getCurrency().formatPrice(_expense);
        }
        return text;
    }
    public String getExpenseStringInOperationCurrencyWithoutConfirm() {
        String text = "";
        if (_account != null) {
            text += this.getCurrency().formatPrice(_expense);
        }
        return text;
    }
    public double getCoefficient() {
        return _coefficient;
    }
    public boolean isToBeConfirmed() {
        return _toBeConfirmed;
    }
    public void setToBeConfirmed(boolean toBeConfirmed) {
        _toBeConfirmed = toBeConfirmed;
    }
    public PaymentType getPaymentType() {
        return _paymentType;
    }
    public int getPaymentTypeInt() {
        return _paymentType.ordinal();
    }
    public void setPaymentType(PaymentType paymentType) {
        _paymentType = paymentType;
    }
    public void setPaymentType(int paymentType) {
        _paymentType = PaymentType.values()[paymentType];
    }
    public boolean getUseWalletRealCost() {
        return _useWalletRealCost;
    }
    public void setUseWalletRealCost(boolean useWalletRealCost) {
        _useWalletRealCost = useWalletRealCost;
    }

    public int getParticipantCount() {
        return _participantCount;
    }
    public long getPictureSize() {
        return _pictureSize;
    }
    public int getPayerCount() {
        return _payerCount;
    }
    public boolean isCalculationError() {
        return _calculationError;
    }
    public boolean hasPayerParticipant() {
        return _hasPayerParticipant;
    }

    public Recurrence getRecurrence() {
        return _recurrence;
    }
    public boolean hasRecurrence() {
        return _recurrence != null;
    }
    public void setRecurrence(Recurrence recurrence) {
        _recurrence = recurrence;
    }
    public boolean createdFromRecurrence() {
        return _createdFromRecurrence != null;
    }
    public Recurrence getCreationRecurrence() {
        return _createdFromRecurrence;
    }
    public void setCreatedFromRecurrence(Recurrence recurrence) {
        _createdFromRecurrence = recurrence;
    }
    public boolean hasOrCreatedFromRecurrence() {
        return this.getRecurrenceOrCreatedFromRecurrence() != null;
    }
    public Recurrence getRecurrenceOrCreatedFromRecurrence() {
        if (_recurrence != null)
            return _recurrence;
        else
            return _createdFromRecurrence;
    }

    /**
     * Clears the cached calculation and returns whether it had been valid. The reset spreads to
     * the account, each friend and the category only on a valid-to-invalid change, which ends
     * repeated calls quickly.
     */
    public boolean invalidate() {
        boolean wasValid = _valid;
        if (wasValid) {
            _valid = false;
            if (_account != null) {
                _account.invalidate();
                for (Map.Entry<Friend, Allotment> entry : _allotments.getFriendMap().entrySet()) {
                    Friend friend = entry.getKey();
                    friend.invalidate();
                    // Wallet balances change only for cash payments, withdrawals and changes. Only
                    // then are the friend's cash amounts in the operation currency invalidated,
                    // plus those in the second currency for a change.
                    if (this.getPaymentType() == PaymentType.PTYP_CASH
                            || this.getType() == Type.TYP_WITHDRAWAL
                            || this.getType() == Type.TYP_CHANGE) {
                        CashAmount cashAmount = friend.getWallet().getAmount(this.getCurrency());
                        if (cashAmount != null) cashAmount.invalidate();
                        if (this.getType() == Type.TYP_CHANGE) {
                            cashAmount = friend.getWallet().getAmount(this.getCurrency2());
                            if (cashAmount != null) cashAmount.invalidate();
                        }
                    }
                }
            }
            if (_category != null) _category.invalidate();
        }
        return wasValid;
    }
    /**
     * Recomputes only when _valid is false, and sets _valid to true before any work. Any re-entry
     * through wallets or allotments during the pass therefore returns at once instead of
     * recalculating. It returns true unless the debt swap pass below is run, in which case it
     * returns the result of calling calculate() again.
     */
    public boolean calculate() {
        // Warning: this method has an effect on the hierarchy (setExpense, setCoefficient, setParticipation on allotments)
        // It should be called only from a top hierarchy : default wallet, allotment, friend operation, operation
        // It can cause infinite loop if it is called from regular wallet or friend wallet (call operation during operation calculation)
        boolean valid = _valid;
        if (!valid) {
            _valid = true;
            _calculationError = false;
            _expense = 0;
            _coefficient = 0;
            _participantCount = 0;
            _payerCount = 0;
            _pictureSize = 0;
            _hasPayerParticipant = false;
            if (_receipt != null)
                _pictureSize = _receipt.getSize();
            // The real cost is zeroed when it will be rebuilt from wallet cash amounts below, or
            // when the currency is the default one, where getExpenseInDefaultCurrency then falls
            // back to the rate.
            if (_useWalletRealCost || this.getCurrency().isDefault()) {
                this.setRealCostInDefaultCurrency(0);
            }
            // Withdrawals and changes always move cash, so their payment type is forced to cash.
            if (_type == Type.TYP_WITHDRAWAL || _type == Type.TYP_CHANGE)
                this.setPaymentType(PaymentType.PTYP_CASH);
            double participation = 0;
            // Set when a debt payer has a positive expense: allotments are swapped and calculation is done again
            boolean recalculation = false;
            boolean addedToWallet = false;
            for (Map.Entry<Friend, Allotment> allotmentEntry : _allotments.getFriendMap().entrySet()) {
                Allotment allotment = allotmentEntry.getValue();
                // If allotment has negative expense, it is a friend participation
                if (allotment.hasExpense()) {
                    switch (this.getType()) {
                        case TYP_EXPENSE:
                        case TYP_REFUND:
                        case TYP_WITHDRAWAL:
                        case TYP_CHANGE:
                            if (allotment.getExpenseInOperationCurrency() < -0.005) // Inverse sign
                                allotment.setExpense(-allotment.getExpenseInOperationCurrency());
                            break;
                        case TYP_DEBT:
                        case TYP_INCOME:
                            if (allotment.getExpenseInOperationCurrency() > 0.005) // Inverse sign
                                allotment.setExpense(-allotment.getExpenseInOperationCurrency());
                            break;
                    }
                }
                // Calculate allotment
                allotment.calculate();
                if (allotment.isInDb()) { // Not removed by allotment.calculate();
                    // An allotment is either coefficient-based or has a fixed participation. The
                    // unused one is zeroed so that only one of them reaches the sums.
                    if (allotment.isCoefficient())
                        allotment.setParticipation(0);
                    else
                        allotment.setCoefficient(0);
                    participation += allotment.getParticipationInOperationCurrency();
                    // For a debt, any remaining positive payer amount starts the role swap done in
                    // the second loop.
                    if (_type == Type.TYP_DEBT) {
                        if (allotment.hasExpense() && allotment.getExpenseInOperationCurrency() > 0)
                            recalculation = true;
                    } else if (_type == Type.TYP_WITHDRAWAL) {
                        if (addedToWallet) { // only one wallet can be taken from
                            allotment.removeFromDb();
                        } else {
                            allotment.setCoefficient(0);
                            allotment.setIsCoefficient(true);
                            addedToWallet = true;
                        }
                    } else if (_type == Type.TYP_CHANGE) {
                        if (addedToWallet) // only one wallet can be taken from
                            allotment.removeFromDb();
                        else
                            addedToWallet = true;
                    }
                    // Checked again because the withdrawal or change branch above may just have
                    // removed this allotment.
                    if (allotment.isInDb()) {
                        // Update expenses
                        _expense += allotment.getExpenseInOperationCurrency();
                        // Update share
                        _coefficient += allotment.getCoefficient();
                        // Update participants
                        if (allotment.hasCoefficient() || allotment.hasParticipation())
                            _participantCount++;
                        // Update payers
                        if (allotment.hasExpense())
                            _payerCount++;
                    }
                }
            }
            // Worked example for an expense where A paid 30 with coefficient 1 and B has a fixed
            // participation of 10. Then _expense=30, participation=10 and _coefficient=1, so
            // sharedExpense=20 and shareSum becomes 1 + 10*1/20 = 1.5. Below, A's participation is
            // 1*20/1 = 20, B's coefficient is 1.5*10/30 = 0.5, and _coefficient ends as 1.5.
            double sharedExpense = _expense - participation;
            double shareSum = _coefficient;
            // Check calculation error: participation exceeds expense, or share is 0 but participation is not equal to expense
            if (_type != Type.TYP_CHANGE && (_expense > 0 && sharedExpense < -0.005 || _expense < 0 && sharedExpense > 0.005)) {
                _calculationError = true;
            } else if (shareSum == 0 && (sharedExpense > 0.005 || sharedExpense < -0.005) && _type != Type.TYP_WITHDRAWAL && _type != Type.TYP_CHANGE) {
                _calculationError = true;
            } else {
                // Update shares
                if (sharedExpense < 0.005 && sharedExpense > -0.005) {
                    sharedExpense = 0;
                } else {
                    // Turns the fixed participations into equal-value share units, as in the
                    // example above.
                    shareSum += participation * _coefficient / sharedExpense; // Not when equal to 0
                }
            }
            // With no share units, the participant count becomes the share base used to turn fixed
            // participations into coefficients.
            double share = shareSum < 0.005 ? (double) _participantCount : shareSum;
            for (Map.Entry<Friend, Allotment> allotmentEntry : _allotments.getFriendMap().entrySet()) {
                Allotment allotment = allotmentEntry.getValue();
                if (allotment.isInDb()) {
                    // For a debt marked above, payers and coefficient holders swap roles. A payer
                    // becomes a participant with coefficient 1 and expense 0, and a coefficient
                    // holder becomes the payer of the negated total. Each swapped allotment is
                    // invalidated and saved.
                    if (recalculation) {
                        if (allotment.hasExpense()) {
                            allotment.setExpense(0);
                            allotment.setCoefficient(1);
                        } else if (allotment.hasCoefficient()) {
                            allotment.setCoefficient(0);
                            allotment.setExpense(-_expense);
                        }
                        allotment.invalidate();
                        allotment.insertOrUpdateDb();
                    } else {
                        // Update shared expense and participation
                        if (allotment.isCoefficient()) {
                            // Guards against dividing by a zero coefficient sum; every
                            // coefficient-based allotment then gets no participation.
                            if (_coefficient < 0.0001)
                                allotment.setParticipation(0);
                            else
                                allotment.setParticipation(allotment.getCoefficient() * sharedExpense / _coefficient);
                        } else {
                            // Reverse mapping for a fixed participation: its coefficient is the
                            // share base times the participation's fraction of the total expense.
                            allotment.setCoefficient(share * allotment.getParticipationInOperationCurrency() / _expense);
                        }
                    }
                    if (allotment.hasExpense() && allotment.hasParticipation())
                        _hasPayerParticipant = true;
                    // With wallet real cost on a cash expense or change, each paying friend's cash
                    // amount prices the amount taken, and these prices add up to the real cost.
                    // Cash amounts flagged with a warning, and currencies the wallet lacks, add
                    // nothing.
                    if (_useWalletRealCost && _paymentType == PaymentType.PTYP_CASH) {
                        switch (_type) {
                            case TYP_EXPENSE:
                            case TYP_CHANGE:
                                if (allotment.hasExpense()) {
                                    Wallet wallet = allotment.getFriend().getWallet();
                                    if (wallet.hasCurrency(this.getCurrency())) {
                                        CashAmount cashAmount = wallet.getAmount(this.getCurrency());
                                        if (!cashAmount.isWarning()) {
                                            _realCostInDefaultCurrency += cashAmount.getRealCostInDefaultCurrency(allotment.getExpenseInOperationCurrency());
                                        }
                                    }
                                }
                                break;
                        }
                    }
                } else {
                    // Allotments removed from the database are reset to coefficient mode with no
                    // participation.
                    allotment.setParticipation(0);
                    allotment.setIsCoefficient(true);
                }
            }
            // Update wallet
            if (_paymentType == PaymentType.PTYP_CASH || _type == Type.TYP_WITHDRAWAL || _type == Type.TYP_CHANGE) {
                for (Map.Entry<Friend, Allotment> allotmentEntry : _allotments.getFriendMap().entrySet()) { // can call recursively
                    Allotment allotment = allotmentEntry.getValue();
                    if (allotment.isInDb()) {
                        switch (_type) {
                            case TYP_EXPENSE:
                            case TYP_INCOME:
                                if (allotment.hasExpense())
                                    allotment.getFriend().getWallet().remove(allotment.getExpenseInOperationCurrency(), this);
                                break;
                            case TYP_REFUND:
                                Wallet wallet = allotment.getFriend().getWallet();
                                if (allotment.hasExpense())
                                    wallet.remove(allotment.getExpenseInOperationCurrency(), this);
                                else if (allotment.hasParticipation())
                                    wallet.add(allotment.getParticipationInOperationCurrency(), allotment.getParticipationInDefaultCurrency(), this);
                                break;
                            case TYP_WITHDRAWAL:
                                allotment.getFriend().getWallet().add(allotment.getExpenseInOperationCurrency(), this.getExpenseInDefaultCurrency(), this);
                                break;
                            case TYP_CHANGE:
                                wallet = allotment.getFriend().getWallet();
                                CashAmount cashAmount = wallet.getAmount(this.getCurrency());
                                // The cost of the change is priced from the cash amount before the
                                // removal below. Without a cash amount in that currency, the
                                // participation in the default currency is used.
                                double realCostInDefaultCurrency = cashAmount != null
                                        ? cashAmount.getRealCostInDefaultCurrency(allotment.getExpenseInOperationCurrency())
                                        : allotment.getParticipationInDefaultCurrency();
                                wallet.remove(allotment.getExpenseInOperationCurrency(), this);
                                wallet.add(allotment.getParticipationInOperationCurrency(), realCostInDefaultCurrency, this);
                        }
                    }
                }
            }
            // Note: when a friend wallet is added/removed and a friend allotment is recalculated, a chained allotment recalculation
            // (and add/remove wallet) occurs. Due to _valid=true at this point, it breaks the loop. The consequence is that wallet
            // is not calculated.
            _coefficient = share;
            if (_expense < 0)
                _expense = -_expense;
            if (recalculation)
                valid = this.calculate();
            else
                valid = true;
        }
        return valid;
    }

    /**
     * Spreads the database action to the allotments but not to the receipt.
     */
    public void setRecursiveDbAction(Action action) {
        this.setDbAction(action);
        _allotments.setRecursiveDbAction(action);
    }
    /**
     * Writes the operation and its allotments to the given external database, and the receipt only
     * when saveReceipt is set.
     */
    public void saveToExternalDb(SQLiteDatabase db, boolean saveReceipt) {
        DbOperation.insertToExternalDb(db, this);
        _allotments.saveToExternalDb(db);
        if (_receipt != null && saveReceipt) {
            _receipt.saveToExternalDb(db);
        }
    }
    public boolean saveToDb(SQLiteDatabase db) {
        if (_account != null && _account.isSynchronized()) {
            // For a synchronized account, deleting an operation with unsent changes becomes an
            // update with an empty title, so the deletion can still go out in a patch. An
            // empty-titled operation whose version has already been synced is removed for real.
            if (this.getDbAction() == Action.ACT_DELETE && _version > _account.getSyncVersion()) {
                _title = ""; // mark operation as deleted, not removed from db
                this.insertOrUpdateDb();
            } else if (this.isInDb() && _version <= _account.getSyncVersion() && _title.length() == 0) {
                this.removeFromDb();
            }
        }
        DbOperation.executeDbAction(db, this);
        _allotments.saveToDb(db);
        if (_receipt != null)
            _receipt.saveToDb(db);
        // Returns true when the operation ended up without a row and was taken out of the data, so
        // the caller can drop it.
        boolean removed = false;
        if (!this.isInDb()) {
            this.removeFromData();
            removed = true;
        }
        return removed;
    }

    public String toString() {
        return this.getTitle();
    }

    /**
     * Registers the operation in the global, account, category and currency lists, then in its
     * allotments and recurrences, and writes it only when updateDatabase is set. _account must be
     * non-null. _isInData is set last, after invalidate has cleared any cached totals.
     */
    public void addToData(boolean updateDatabase) {
        _account.getData().getOperations().add(this);
        _account.getOperations().add(this);
        if (this.hasCategory())
            _category.getOperations().add(this);
        Currency currency = this.getCurrency();
        if (currency != null)
            currency.getOperations().add(this);
        for (Map.Entry<Friend, Allotment> entry : _allotments.getFriendMap().entrySet()) {
            Allotment allotment = entry.getValue();
            allotment.addToData(updateDatabase);
        }
        if (this.hasRecurrence()) {
            // A recurrence owned by this operation points back to it as its parent.
            this.getRecurrence().setParentOperation(this);
        }
        if (this.createdFromRecurrence())
            this.getCreationRecurrence().getOperations().add(this);
        if (updateDatabase)
            this.insertOrUpdateDb();
        this.invalidate();
        _isInData = true;
    }
    public void removeFromData() {
        this.detachFromData();
        if (_receipt != null)
            _receipt.removeFromData();
        // Remove from friends' allotments
        while (!_allotments.getFriendMap().isEmpty()) {
            Map.Entry<Friend, Allotment> entry = _allotments.getFriendMap().entrySet().iterator().next();
            Allotment allotment = entry.getValue();
            allotment.removeFromData();
        }
        if (this.hasRecurrence())
            this.getRecurrence().removeFromData();
    }
    /**
     * Invalidates while the links to account, friends and category still exist, then unregisters
     * from the lists the same way addToData registered. Receipt, allotments and recurrence stay
     * attached to the operation, so a later addToData can re-register them.
     */
    public void detachFromData() {
        this.invalidate();
        if (_account != null) {
            _account.getData().getOperations().remove(this);
            _account.getOperations().remove(this);
        }
        if (this.hasCategory())
            _category.getOperations().remove(this);
        Currency currency = this.getCurrency();
        if (currency != null)
            currency.getOperations().remove(this);
        for (Map.Entry<Friend, Allotment> entry : _allotments.getFriendMap().entrySet()) {
            Allotment allotment = entry.getValue();
            allotment.detachFromData();
        }
        _isInData = false;
    }
    /**
     * Removes allotment rows and the owned recurrence before the operation's own row.
     */
    public void removeFromDb() {
        _allotments.removeFromDb();
        if (this.hasRecurrence())
            this.getRecurrence().removeFromDb();
        super.removeFromDb();
    }

    /**
     * Returns the first failing rule, in this order: title; category for an expense or income; an
     * explicit currency, where the default fallback does not count. After calculate it checks the
     * calculation error, a zero expense, a zero share for types other than withdrawal and change,
     * and exactly two database allotments for debts and refunds.
     */
    public CheckError check() {
        CheckError errors = CheckError.SUCCESS;
        if (_title.length() == 0)
            errors = CheckError.ERR_MissingOperationTitle;
        else if (_category == null && (_type == Type.TYP_EXPENSE || _type == Type.TYP_INCOME))
            errors = CheckError.ERR_MissingOperationCategory;
        else if (_currency == null)
            errors = CheckError.ERR_MissingOperationCurrency;
        else {
            // calculate() runs only once the basic fields pass, and it returns at once if the
            // totals are already valid.
            this.calculate();
            if (_calculationError)
                errors = CheckError.ERR_ParticipationNotEqualToExpense;
            else if (_expense == 0)
                errors = CheckError.ERR_MissingOperationExpense;
            else if (_coefficient == 0 && _type != Type.TYP_WITHDRAWAL && _type != Type.TYP_CHANGE)
                errors = CheckError.ERR_MissingOperationParticipant;
            else if ((_type == Type.TYP_DEBT || _type == Type.TYP_REFUND) && _allotments.calculateInDbSize() != 2)
                errors = CheckError.ERR_DebtRefundMustInvolve2Friends;
        }
        return errors;
    }

    public boolean isInData() {
        return _isInData;
    }

    /**
     * Orders by date alone, in the direction given by the app-wide sort setting, so two operations
     * at the same instant compare as equal.
     */
    public int compareTo(Operation o) {
        if (AppAbcba.isSortAscending()) {
            return this.getDate().compareTo(o.getDate());
        } else {
            return o.getDate().compareTo(this.getDate());
        }
    }

    //
    // Protocol buffer
    //

    public void buildPatch(Protos.Patch.Builder pb) {
        // Only operations changed since the last sync, with _version above the account sync
        // version, go into the patch.
        if (_version > _account.getSyncVersion()) {
            pb.addOperation(this.buildProtoc());
        }
    }

    /**
     * Splits each UUID into its two 64-bit halves. An empty title sends only the id, which
     * parseProtoc treats as a deletion. The category is sent only when hasCategory is true, and
     * the real cost only when it is not close to zero.
     */
    public Protos.Operation buildProtoc() {
        Protos.Operation.Builder ob = Protos.Operation.newBuilder();
        ob.setIdMostSignificantBits(this.getId().getMostSignificantBits());
        ob.setIdLeastSignificantBits(this.getId().getLeastSignificantBits());
        if (_title.length() > 0) {
            if (this.hasCategory()) {
                ob.setCategoryMostSignificantBits(_category.getId().getMostSignificantBits());
                ob.setCategoryLeastSignificantBits(_category.getId().getLeastSignificantBits());
            }
            ob.setTitle(_title);
            ob.setType(this.getTypeInt());
            ob.setDate(_date.getTime());
            if (!_location.isEmpty())
                ob.setLocation(_location);
            ob.setComment(_comment);
            ob.setToBeConfirmed(_toBeConfirmed);
            if (_receipt != null) {
                ob.setPictureMostSignificantBits(_receipt.getId().getMostSignificantBits());
                ob.setPictureLeastSignificantBits(_receipt.getId().getLeastSignificantBits());
                ob.setPictureType(_receipt.getType().toString());
            }
            if (_currency != null) {
                ob.setCurrencyMostSignificantBits(_currency.getId().getMostSignificantBits());
                ob.setCurrencyLeastSignificantBits(_currency.getId().getLeastSignificantBits());
            }
            if (_currency2 != null) {
                ob.setCurrency2MostSignificantBits(_currency2.getId().getMostSignificantBits());
                ob.setCurrency2LeastSignificantBits(_currency2.getId().getLeastSignificantBits());
            }
            if (this.hasRealCostInDefaultCurrency())
                ob.setRealCost(this.getRealCostInDefaultCurrency());
            ob.setPaymentType(this.getPaymentTypeInt());
            if (this.hasRecurrence()) {
                UUID uuid = this.getRecurrence().getId();
                ob.setRecurrenceMostSignificantBits(uuid.getMostSignificantBits());
                ob.setRecurrenceLeastSignificantBits(uuid.getLeastSignificantBits());
            }
            if (this.createdFromRecurrence()) {
                UUID uuid = this.getCreationRecurrence().getId();
                ob.setCreationRecurrenceMostSignificantBits(uuid.getMostSignificantBits());
                ob.setCreationRecurrenceLeastSignificantBits(uuid.getLeastSignificantBits());
            }
            _allotments.buildProtoc(ob);
        }
        return ob.build();
    }

    /**
     * Applies a received operation. A message with a title updates the fields through the setters,
     * re-resolves category, currencies and recurrences by id in this account, and saves. A message
     * without one removes the operation from the database. Returns the allotments' integrity
     * result, or true when there was no title.
     */
    public boolean parseProtoc(Protos.Operation ob) {
        boolean hasIntegrity = true;
        if (ob.hasTitle()) {
            if (ob.hasCategoryMostSignificantBits()) {
                UUID uuid = new UUID(ob.getCategoryMostSignificantBits(), ob.getCategoryLeastSignificantBits());
                this.setCategory(_account.getCategories().get(uuid));
            }
            this.setTitle(ob.getTitle());
            this.setType(ob.getType());
            this.setDate(new Date(ob.getDate()));
            if (ob.hasLocation())
                this.setLocation(ob.getLocation());
            else
                this.setLocation("");
            this.setComment(ob.getComment());
            this.setToBeConfirmed(ob.getToBeConfirmed());
            if (ob.hasPictureMostSignificantBits()) {
                UUID uuid = new UUID(ob.getPictureMostSignificantBits(), ob.getPictureLeastSignificantBits());
                // The receipt is replaced only when the id differs, and a new one is marked for
                // download because only its id and type arrived.
                if (_receipt == null || !uuid.equals(_receipt.getId())) {
                    if (_receipt != null)
                        _receipt.removeFromData();
                    _receipt = new Receipt();
                    _receipt.setId(uuid);
                    if (ob.hasPictureType())
                        _receipt.setType(ob.getPictureType());
                    _receipt.setOperation(this);
                    _receipt.addToData(false);
                    _pictureStatus = PictureStatus.PST_DOWNLOAD;
                }
            } else {
                if (_receipt != null)
                    _receipt.removeFromData();
            }
            if (ob.hasCurrencyMostSignificantBits()) {
                UUID uuid = new UUID(ob.getCurrencyMostSignificantBits(), ob.getCurrencyLeastSignificantBits());
                // Currencies are assigned to the fields directly, without the detach and re-add
                // that setCurrency performs.
                _currency = _account.getCurrencies().get(uuid);
            }
            if (ob.hasCurrency2MostSignificantBits()) {
                UUID uuid = new UUID(ob.getCurrency2MostSignificantBits(), ob.getCurrency2LeastSignificantBits());
                _currency2 = _account.getCurrencies().get(uuid);
            }
            if (ob.hasRealCost()) {
                this.setRealCostInDefaultCurrency(ob.getRealCost());
            }
            this.setPaymentType(ob.getPaymentType());
            if (ob.hasRecurrenceMostSignificantBits()) {
                UUID uuid = new UUID(ob.getRecurrenceMostSignificantBits(), ob.getRecurrenceLeastSignificantBits());
                Recurrence recurrence = _account.getRecurrences().get(uuid);
                // Links change only when the resolved recurrence differs from the current one, and
                // a new owned recurrence gets this operation as its parent.
                if (this.getRecurrence() != recurrence) {
                    this.setRecurrence(recurrence);
                    if (this.hasRecurrence())
                        this.getRecurrence().setParentOperation(this);
                }
            }
            if (ob.hasCreationRecurrenceMostSignificantBits()) {
                UUID uuid = new UUID(ob.getCreationRecurrenceMostSignificantBits(), ob.getCreationRecurrenceLeastSignificantBits());
                Recurrence recurrence = _account.getRecurrences().get(uuid);
                // Only when the creation recurrence changes is the operation added to that
                // recurrence's list.
                if (this.getCreationRecurrence() != recurrence) {
                    this.setCreatedFromRecurrence(recurrence);
                    if (this.createdFromRecurrence())
                        this.getCreationRecurrence().getOperations().add(this);
                }
            }
            // Allotments are parsed after the operation's own fields, then the operation is queued
            // for insert or update.
            hasIntegrity = _allotments.parseProtoc(ob, this);
            this.insertOrUpdateDb();
        } else {
            this.removeFromDb();
        }
        // For an operation that still has a title, adds one report line with title and amount,
        // based on the pending database action. A newly inserted operation is calculated first so
        // that its amount is filled in.
        if (_title.length() > 0) {
            Protos.UpdateReport.Item.Builder ib = Protos.UpdateReport.Item.newBuilder();
            switch (this.getDbAction()) {
                case ACT_INSERT:
                    this.invalidate();
                    this.calculate();
                    ib.setName(this.getTitle() + " (" + this.getExpenseStringInOperationCurrency() + ")");
                    ib.setAction(Protos.UpdateReport.Action.ADDED);
                    break;
                case ACT_UPDATE:
                    ib.setName(this.getTitle() + " (" + this.getExpenseStringInOperationCurrency() + ")");
                    ib.setAction(Protos.UpdateReport.Action.UPDATED);
                    break;
                case ACT_DELETE:
                    ib.setName(this.getTitle() + " (" + this.getExpenseStringInOperationCurrency() + ")");
                    ib.setAction(Protos.UpdateReport.Action.DELETED);
                    break;
            }
            if (ib.hasAction())
                _account.getUpdateReport().get().addOperation(ib);
        }
        // Leaves the totals invalid, so the next read recalculates them with the received data.
        this.invalidate();
        return hasIntegrity;
    }

    /**
     * Ordinals are stored through getTypeInt and read back with values()[], so reordering these
     * constants changes how stored data decodes.
     */
    public enum Type {
        TYP_EXPENSE,
        TYP_REFUND,
        TYP_DEBT,
        TYP_INCOME,
        TYP_WITHDRAWAL,
        TYP_CHANGE
    }

    /**
     * Stored by ordinal like Type, so the order of the constants must stay fixed.
     */
    public enum PaymentType {
        PTYP_UNKNOWN,
        PTYP_CASH,
        PTYP_CHECK,
        PTYP_CARD,
        PTYP_TRANSFER
    }

    /**
     * New operations start at PST_UPLOAD, and parseProtoc switches to PST_DOWNLOAD when a new
     * receipt id arrives.
     */
    public enum PictureStatus {
        PST_UPTODATE,
        PST_UPLOAD,
        PST_DOWNLOAD
    }
}
