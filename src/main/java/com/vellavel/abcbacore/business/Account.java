/*
 * Models one shared-expense account that owns its friends, groups, categories, currencies,
 * operations, recurrences, refunds and receipts, and links them to an AbcbaData container.
 * calculate() walks operations, then categories, currencies, friends and groups to rebuild cached
 * totals and extremes, and it rebuilds refunds only when balances or ordering changed;
 * invalidate() must run first, or calculate() does nothing. Three counters drive sync and backup:
 * _version grows on local edits, _syncVersion holds the last version agreed with the server, and
 * _backupVersion holds the last backed-up version. buildPatch and parsePatch exchange protobuf
 * messages for the account and each child collection, and saveToDb persists the whole tree,
 * turning deletes of unsynced synchronized accounts into logical deletions.
 */
package com.vellavel.abcbacore.business;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.db.DbAccount;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.generator.HSSFGenerator;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfConfigurator;
import com.vellavel.abcbacore.generator.PdfGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.abcbacore.helper.DateHelper;
import com.vellavel.abcbacore.helper.FtpConnection;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Abcba account. Composed of friends, currencies, categories and operations.
 */
public class Account extends DbObject implements HierarchyCalculation, DataObject, Comparable<Account> {
    /**
     * Two-letter language codes; any of them can be stored in _language, which forceResourceLocale
     * turns directly into a Locale.
     */
    public static String LANG_ENGLISH = "en";
    public static String LANG_FRENCH = "fr";
    public static String LANG_SPANISH = "es";
    public static String LANG_PORTUGUESE_BR = "pt";
    public static String LANG_ITALIAN = "it";
    public static String LANG_POLISH = "pl";

    /**
     * Owning container. addToData dereferences it without a null check, so it must be set before
     * addToData, while removeFromData tolerates null.
     */
    private AbcbaData _data = null;
    private final Friends _friends = new Friends();
    private final Categories _categories = new Categories();
    private final Currencies _currencies = new Currencies();
    private final Operations _operations = new Operations(true);
    private final Recurrences _recurrences = new Recurrences();
    private final Refunds _refunds = new Refunds();
    /**
     * Among the child collections, only this one is built with a back reference to this account.
     */
    private final RefundPreferences _refundPreferences = new RefundPreferences(this);
    private final Receipts _receipts = new Receipts();
    private final Groups _groups = new Groups();
    private final FriendsAndGroups _friendsAndGroups= new FriendsAndGroups();

    /**
     * Icon base name; getIconRes turns the default "car" into a drawable name such as
     * "ic_car_<state>".
     */
    private String _icon = "car";
    private String _name = "";
    private boolean _autoBackup = false;
    /**
     * Version at the last backup. needsBackup compares it with _version, so 0 means a backup is
     * pending as soon as autoBackup is on.
     */
    private int _backupVersion = 0;
    private String _description = "";
    /**
     * Empty means no forced locale, in which case forceResourceLocale leaves resources untouched.
     */
    private String _language = "";
    /**
     * Recomputed by calculate as the named category with the most operations. saveToDb falls back
     * to the first category when it is still null.
     */
    private Category _defaultCategory = null;
    /**
     * Created eagerly and bound to this account in both constructors. clone copies values into its
     * own instance instead of sharing this one.
     */
    private Currency _defaultCurrency = new Currency();
    /**
     * Configuration saved by forceResourceLocale so that restoreLocale can reapply it; it is null
     * when no language was forced.
     */
    private Configuration _oldConfiguration;
    /**
     * Created lazily by getUpdateReport and handed off and cleared by pullUpdateReport.
     */
    private UpdateReport _updateReport = null;

    // calculated
    private double _expense = 0.0;
    /**
     * Sum of income operations in the default currency. hasIncome treats anything up to 0.005 as
     * zero to absorb rounding.
     */
    private double _income = 0.0;
    private boolean _hasPositiveCategory = false;
    /**
     * Extremes of friend balance (expense minus participation). Both start at 0 in calculate, so
     * the maximum is never negative and the minimum never positive.
     */
    private double _maxBalance = 0.0;
    private double _minBalance = 0.0;
    private double _maxCategoryBalance = 0.0;
    private double _minCategoryBalance = 0.0;
    /**
     * Extremes of a single operation's signed amount: expenses count negative and incomes
     * positive.
     */
    private double _maxOperationBalance = 0.0;
    private double _minOperationBalance = 0.0;
    /**
     * Latest titled-operation date. It drives compareTo and getSection, and it stays null when no
     * titled operation exists.
     */
    private Date   _lastOperationDate = null;
    private long   _pictureSize = 0;
    /**
     * Per-payment-type expense totals, stored as float although they are accumulated from double
     * amounts.
     */
    private float  _unknownTypeExpense = 0;
    private float  _cashTypeExpense = 0;
    private float  _checkTypeExpense = 0;
    private float  _cardTypeExpense = 0;
    private float  _transferTypeExpense = 0;
    private int    _operationCount = 0;
    private int    _friendCount = 0;
    private int    _categoryCount = 0;
    private int    _currencyCount = 0;
    /**
     * Set by calculate when any titled operation is a withdrawal.
     */
    private boolean _manageWallet = false;

    /**
     * True between addToData and removeFromData.
     */
    private boolean _isInData = false;
    /**
     * Cache flag for calculate; only invalidate clears it.
     */
    private boolean _valid = false;
    private boolean _isSynchronized = false;
    private boolean _readOnly = false;
    /**
     * Starts at the epoch so that canUpdate succeeds on its first call.
     */
    private Date    _lastUpdate = new Date(0);
    /**
     * Ownership overrides the read-only flag in hasWriteAccess.
     */
    private boolean _isOwner = true;
    private boolean _isSynchSuccessful = true;
    /**
     * Local edit counter. It starts at 1 while _syncVersion starts at 0, so a freshly synchronized
     * account reports needsUpdate.
     */
    private int _version = 1;
    private int _syncVersion = 0;
    /**
     * Version at which the account's own fields last changed. buildPatch includes the account
     * message only while this exceeds _syncVersion.
     */
    private int _dataVersion = 1;
    private boolean _forceSynchronization = false;

    /**
     * Picture storage target. buildProtoc sends the drive folder in preference to this connection,
     * and arePicturesSynchronized is true when either is set.
     */
    private FtpConnection _ftpConnection = null;
    private String        _driveFolderId = null;

    public void setUpdateReport(byte[] updateReport) {
        // Goes through getUpdateReport, so a report exists after this call even if none did
        // before.
        getUpdateReport().set(updateReport);
    }


    /**
     * Create from data.
     */
    public Account() {
        super();
        // Binds the default currency back to this account; the id constructor repeats this step.
        _defaultCurrency.setAccount(this);
    }

    /**
     * Create from database id.
     *
     * @param id The id.
     */
    public Account(UUID id) {
        super(id);
        _defaultCurrency.setAccount(this);
    }

    /**
     * Clone account is nedded.
     * @return cloned account.
     */
    public Account clone() {
        // Copies only the account's own settings: data container, icon, name, description, default
        // category, default currency values, auto-backup and language. Child collections, versions
        // and sync flags keep their fresh defaults, and the default category still refers to this
        // account's Category object.
        Account cloned = new Account();

        cloned.setData(_data);
        cloned.setIcon(_icon);
        cloned.setName(_name);
        cloned.setDescription(_description);
        cloned.setDefaultCategory(_defaultCategory);
        // Values are copied into the clone's own default currency, which stays bound to the clone
        // rather than to this account.
        cloned.getDefaultCurrency().copyFrom(_defaultCurrency);
        cloned.setAutoBackup(getAutoBackup());
        cloned.setLanguage(getLanguage());

        return cloned;
    }

    /**
     * Copy all accounts, friends, categories and operations in AbcbaData.
     */
    public Account cloneToData() {
        Account account = this.clone();
        // The clone is registered in the data container and written to the database before any
        // child is cloned into it.
        account.addToData(true);

        _friends.cloneToData(account);
        _categories.cloneToData(account);
        // Categories are cloned before this lookup, and their ids are renewed only afterwards, so
        // the original category id still matches the clone's copy here.
        if (_defaultCategory != null)
            account.setDefaultCategory(account.getCategories().get(_defaultCategory.getId()));
        _currencies.cloneToData(account);
        _recurrences.cloneToData(account);
        _operations.cloneToData(account);

        // regenerate ids to avoid duplicates
        account.getFriends().renewIds();
        account.getCategories().renewIds();
        account.getCurrencies().renewIds();
        account.getRecurrences().renewIds();

        // Marks the clone and its child collections for insertion on the next save.
        account.setRecursiveDbAction(Action.ACT_INSERT);
        return account;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Needed when dates changed.
     */
    public void sortOperations() {
        // Friend allotments and category operation lists are re-sorted too, so their order follows
        // the reordered operations.
        _operations.sort();
        _friends.sortAllotments();
        _categories.sortOperations();
    }

    /**
     * Saves a copy of the current configuration, then updates the base context's resources with a
     * blank Configuration that carries only the chosen locale. Callers should pair this with
     * restoreLocale.
     */
    public void forceResourceLocale(Activity activity) {
        if (getLanguage().length() > 0) {
            _oldConfiguration = new Configuration(activity.getResources().getConfiguration());
            Locale locale = new Locale(getLanguage());
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getBaseContext().getResources().updateConfiguration(config, null);
        } else {
            _oldConfiguration = null;
        }
    }

    /**
     * Does nothing unless forceResourceLocale stored a configuration. The field is not cleared, so
     * a second call reapplies the same configuration.
     */
    public void restoreLocale(Activity activity) {
        if (_oldConfiguration != null) {
            activity.getBaseContext().getResources().updateConfiguration(_oldConfiguration, null);
        }
    }

    /**
     * Uses the whole-number form unless the two-decimal form ends in non-zero digits. Example:
     * 12.0 gives "12", 12.5 gives "12.50", and 12.001 rounds to "12.00", so it gives "12". Only
     * the last two characters are checked, so a locale comma separator does not matter.
     */
    public static String formatPriceForEdition(double price) {
        String result = String.format("%1$.0f", price);
        String s = String.format("%1$.2f", price);
        // Put complete decimal only if necessary
        if (!s.substring(s.length() - 2, s.length()).equals("00"))
            result = s;

        return result;
    }

    /**
     * Parse edited price.
     * @param priceAsStr edited price
     * @return parsed price.
     */
    public static double parseEditedPrice(String priceAsStr) {
        // An empty string gives 0, and a null string throws at length(). Commas become dots and
        // whitespace is stripped; then every dot before the last one is dropped. Example:
        // "1.234,56" becomes "1.234.56" and then "1234.56". A single separator is always decimal,
        // so "1,234" parses as 1.234.
        double price = 0;

        if (priceAsStr.length() > 0) {

            priceAsStr = priceAsStr.replace(',', '.');
            priceAsStr = priceAsStr.replaceAll("\\s", "");

            // Remove 1000s separation
            int decimalSeparator = priceAsStr.lastIndexOf('.');
            if (decimalSeparator >= 0) {
                String integerPart = priceAsStr.substring(0, decimalSeparator);
                priceAsStr = integerPart.replace(".", "") + priceAsStr.substring(decimalSeparator);
            }

            // Any string that is still not numeric, such as "12a", yields 0.0 instead of an
            // exception.
            try {
                price = Double.valueOf(priceAsStr);

            } catch (NumberFormatException nfe) {
                price = 0.0;
            }
        }
        return price;
    }

    /**
     * Try to initialize the friends list from phone contacts.
     *
     * @param ctx
     */
    public void initFriendsFromPhone(Context ctx) {
        getFriends().initFriendsFromPhone(ctx);
    }

    /**
     * Create default categories if not already existing.
     * @param ctx Context
     */
    public void createDefaultCategories(Context ctx) {
        // Delegates to the static Categories helper, passing this account as the owner.
        Categories.createDefaultCategories(ctx, this);
    }


    public AbcbaData getData() {
        return _data;
    }

    public void setData(AbcbaData data) {
        this._data = data;
    }


    /**
     * Get account icon.
     *
     * @return The icon.
     */
    public String getIcon() {
        return _icon;
    }

    /**
     * Builds "ic_<icon>_<state>" and looks up that drawable in the app's own package. For example,
     * icon "car" with state s gives "ic_car_s". getIdentifier returns 0 when the name is absent,
     * and an exception also leaves 0 after logging.
     */
    public int getIconRes(Context context, String state) {
        String name = "ic_" + _icon + "_" + state;
        int res = 0;
        try {
            res = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        } catch (Exception e) {
            // Icon name not found in resources
            System.err.println(e.getMessage());
            Log.add("Cannot get icon " + name + " for account " + getName() + ": " + e.getMessage());
        }
        return res;
    }

    /**
     * Set account icon.
     *
     * @param icon The icon.
     */
    public void setIcon(String icon) {
        this._icon = icon;
    }

    public Friends getFriends() {
        return _friends;
    }

    public Categories getCategories() {
        return _categories;
    }

    public Currencies getCurrencies() {
        return _currencies;
    }

    public Operations getOperations() {
        return _operations;
    }

    public Recurrences getRecurrences() {
        return _recurrences;
    }

    public Refunds getRefunds() {
        return _refunds;
    }

    public Receipts getReceipts() {
        return _receipts;
    }

    public Groups getGroups() {
        return _groups;
    }

    public FriendsAndGroups getFriendsAndGroups() {
        return _friendsAndGroups;
    }

    public RefundPreferences getRefundPreferences() {
        return _refundPreferences;
    }

    /**
     * Get account name.
     *
     * @return The name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Set account name.
     *
     * @param name The name.
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Tells if backup is automatic
     *
     * @return automatic backup enabled.
     */
    public boolean getAutoBackup() {
        return _autoBackup;
    }

    /**
     * Set automatic backup enabled.
     *
     * @param autoBackup automatic backup of account
     */
    public void setAutoBackup(boolean autoBackup) {
        _autoBackup = autoBackup;
    }

    /**
     * Tells if account has been modified since last backup.
     */
    public boolean needsBackup() {
        // Example: with autoBackup on, _version 5 and _backupVersion 3, the result is true. After
        // setBackuped both are 5, so it is false until the next version change.
        return _autoBackup && _backupVersion < _version;
    }

    public int getBackupVersion() {
        return _backupVersion;
    }

    /**
     * Records the current version as backed up and persists the account so the value survives
     * restarts.
     */
    public void setBackuped() {
        _backupVersion = _version;
        insertOrUpdateDb();
    }

    public void setBackupVersion(int backupVersion) {
        _backupVersion = backupVersion;
    }

    /**
     * Get account description.
     *
     * @return The description
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Set account description
     *
     * @param description The description
     */
    public void setDescription(String description) {
        this._description = description;
    }

    /**
     * Get account overall expense in default currency.
     *
     * @return The expense
     */
    public double getExpense() {
        return _expense;
    }

    /**
     * Get account overall income in default currency.
     *
     * @return The income
     */
    public double getIncome() {
        return _income;
    }

    /**
     * Account has any income.
     *
     * @return True if account income is above rounding threshold
     */
    public boolean hasIncome() {
        // The threshold is half a cent, so rounding residue on an income-free account does not
        // count as income.
        return _income > 0.005;
    }

    /**
     * Account has a least one category with positive balance.
     *
     * @return True if one of the category has positive expense average.
     */
    public boolean hasPositiveCategory() {
        return _hasPositiveCategory;
    }

    /**
     * Set account overall expense in default currency.
     */
    public void setExpense(double expense) {
        _expense = expense;
    }

    /**
     * Get account default expense category.
     *
     * @return The category
     */
    public Category getDefaultCategory() {
        return _defaultCategory;
    }

    /**
     * Set account default expense category.
     *
     * @param defaultCategory The category
     */
    public void setDefaultCategory(Category defaultCategory) {
        this._defaultCategory = defaultCategory;
    }

    /**
     * Get account default currency.
     *
     * @return The currency
     */
    public Currency getDefaultCurrency() {
        return _defaultCurrency;
    }

    /**
     * Get account language.
     * @return language
     */
    public String getLanguage() {
        return _language;
    }

    /**
     * Set account language.
     * @param language language
     */
    public void setLanguage(String language) {
        _language = language;
    }

    public boolean hasUpdateReport() {
        return _updateReport != null;
    }
    /**
     * Hands the report to the caller and clears the field, so the next getUpdateReport starts with
     * a new report. Returns null when none is pending.
     */
    public UpdateReport pullUpdateReport() {
        UpdateReport updateReport = null;
        if (_updateReport != null) {
            updateReport = _updateReport;
            _updateReport = null;
        }
        return updateReport;
    }
    public UpdateReport getUpdateReport() {
        if (_updateReport == null)
            _updateReport = new UpdateReport();

        return _updateReport;
    }

    /**
     * Get maximum balance.
     *
     * @return The balance.
     */
    public double getMaxBalance() {
        return _maxBalance;
    }

    /**
     * Get minimum balance.
     *
     * @return The balance.
     */
    public double getMinBalance() {
        return _minBalance;
    }
    /**
     * Get maximum category balance.
     *
     * @return The balance.
     */
    public double getMaxCategoryBalance() {
        return _maxCategoryBalance;
    }

    /**
     * Get minimum category balance.
     *
     * @return The balance.
     */
    public double getMinCategoryBalance() {
        return _minCategoryBalance;
    }
    /**
     * Get maximum operation balance.
     *
     * @return The balance.
     */
    public double getMaxOperationBalance() {
        return _maxOperationBalance;
    }
    /**
     * Get minimum operation balance.
     *
     * @return The balance.
     */
    public double getMinOperationBalance() {
        return _minOperationBalance;
    }

    public long getPictureSize() {
        return _pictureSize;
    }
    public float getUnknownTypeExpense() {
        return _unknownTypeExpense;
    }
    public float getCashTypeExpense() {
        return _cashTypeExpense;
    }
    public float getCardTypeExpense() {
        return _cardTypeExpense;
    }
    public float getCheckTypeExpense() {
        return _checkTypeExpense;
    }
    public float getTransferTypeExpense() {
        return _transferTypeExpense;
    }

    /**
     * Turning sync off zeroes _syncVersion, so after sync is re-enabled every version counts as
     * unsynced.
     */
    public void setSynchronized(boolean value) {
        _isSynchronized = value;
        if (!value)
            _syncVersion = 0;
    }
    public boolean isSynchronized() {
        return _isSynchronized;
    }

    public void setReadOnly(boolean isReadOnly) {
        _readOnly = isReadOnly;
    }
    public boolean isReadOnly() {
        return _readOnly;
    }
    public boolean hasWriteAccess() {
        // Read-only blocks only non-owners; an owner always has write access.
        return !_readOnly || _isOwner;
    }

    public void setOwner(boolean value) {
        _isOwner = value;
    }
    public boolean isOwner() {
        return _isOwner;
    }

    public boolean isSynchSuccessful() {
        return _isSynchSuccessful;
    }

    public void setSyncVersion(int version) {
        _syncVersion = version;
    }
    /**
     * Sets the sync, local and data versions all to the server version, so needsUpdate turns false
     * and buildPatch would send nothing. The children are told to update too, and the account is
     * then persisted. setVersion resets the backup version if this moves _version backward.
     */
    public void updateSyncVersion(int version) {
        _syncVersion = version;
        setVersion(version);
        _dataVersion = version;
        _categories.updateSyncVersion();
        _currencies.updateSyncVersion();
        _friends.updateSyncVersion();
        _operations.updateSyncVersion();
        _recurrences.updateSyncVersion();
        _refundPreferences.updateSyncVersion();
        insertOrUpdateDb();
    }
    public void setLastUpdate(Date lastUpdate) {
        _lastUpdate = lastUpdate;
    }
    public void setSyncSuccessful(boolean isSynchSuccessful) {
        this._isSynchSuccessful = isSynchSuccessful;
    }
    public int getSyncVersion() {
        return _syncVersion;
    }

    /**
     * Example: going from 7 to 5 zeroes _backupVersion, so a backup becomes due again even if
     * version 5 had been backed up.
     */
    public void setVersion(int version) {
        if (version < _version)
            // Version went back: backup needed again
            _backupVersion = 0;

        _version = version;
    }
    public int getVersion() {
        return _version;
    }
    /**
     * Persists and clears the backup marker, then returns the incremented version. With autoBackup
     * on, needsBackup then reports true.
     */
    public int incrementVersion() {
        insertOrUpdateDb();

        _backupVersion = 0; // allow auto backup when modified
        return ++_version;
    }

    public void setDataVersion(int dataVersion) {
        _dataVersion = dataVersion;
    }
    public int getDataVersion() {
        return _dataVersion;
    }

    /**
     * Set account data as updated.
     */
    public void setDataUpdated() {
        // Accounts with an empty name, which saveToDb uses as a logical deletion, are skipped.
        // Otherwise the bump also moves _dataVersion, so buildPatch includes the account fields.
        if (_name.length() > 0)
            _dataVersion = incrementVersion();
    }
    /**
     * Set account tree as updated (operations, friends, categories, currencies, refunds, receipts, ...).
     */
    public void setNeedUpdate() {
        // Bumps only when fully synced, so several unsynced edits share one bump. Example: with
        // sync 4 and version 4, the version becomes 5, and later calls leave it at 5 until a sync.
        if (_version == _syncVersion) {
            incrementVersion();
        }
    }


    public boolean needsUpdate() {
        // True only for synchronized accounts that carry local versions beyond the last sync.
        return _isSynchronized && _version > _syncVersion;
    }
    public void forceSynchronization(boolean value) {
        _forceSynchronization = value;
    }
    public boolean isSynchronizationForced() {
        return _forceSynchronization;
    }


    public int getOperationCount() {
        return _operationCount;
    }

    public int getFriendCount() {
        return _friendCount;
    }

    public int getCategoryCount() {
        return _categoryCount;
    }

    public int getCurrencyCount() {
        return _currencyCount;
    }

    public FtpConnection getFtpConnection() {
        return _ftpConnection;
    }

    public void setFtpConnection(FtpConnection connection) {
        _ftpConnection = connection;
    }

    public String getDriveFolderId() {
        return _driveFolderId;
    }

    public void setDriveFolderId(String driveFolderId) {
        _driveFolderId = driveFolderId;
    }

    /**
     * True when either a drive folder or an FTP connection is configured for receipts.
     */
    public boolean arePicturesSynchronized() {
        return _ftpConnection != null || _driveFolderId != null;
    }


    /**
     * Only operations with a receipt change status, and each one is persisted on its own.
     */
    public void setPictureStatus(Operation.PictureStatus newValue) {
        for (Operation operation : _operations.getList()) {
            if (operation.getReceipt() != null) {
                operation.setPictureStatus(newValue);
                operation.insertOrUpdateDb();
            }
        }
    }
    public boolean isManagingWallet() {
        return _manageWallet;
    }

    /**
     * Uses the counts from the last calculate() run, so it is stale until the account has been
     * recalculated.
     */
    public boolean isClosed() {
        // Closed if + than one operation with several friends, and no refund to do
        return getOperationCount() > 0 && getFriendCount() > 1 && !getRefunds().isRefundToDo();
    }

    @Override
    public boolean invalidate() {
        // Returns whether the cache was valid before the call, so the caller can tell whether a
        // recalculation was already pending.
        boolean ret = _valid;
        _valid = false;
        return ret;
    }

    @Override
    public boolean calculate() {
        // Returns true only when values were actually recomputed; a call while _valid is true
        // leaves every field untouched.
        boolean done = false;

        if (!_valid) {
            _expense = 0.0;
            _income = 0.0;
            _hasPositiveCategory = false;
            _minBalance = 0.0;
            _maxBalance = 0.0;
            _maxCategoryBalance = 0.0;
            _minCategoryBalance = 0.0;
            _maxOperationBalance = 0.0;
            _minOperationBalance = 0.0;
            _lastOperationDate = null;
            _pictureSize = 0;
            // Currency expense totals are zeroed here because the operation loop below adds to
            // them incrementally.
            getDefaultCurrency().setExpense(0.0, 0.0);
            _currencies.setExpenses(0.0, 0.0);
            _unknownTypeExpense = 0;
            _cashTypeExpense = 0;
            _checkTypeExpense = 0;
            _cardTypeExpense = 0;
            _transferTypeExpense = 0;
            _operationCount = 0;
            _friendCount = 0;
            _categoryCount = 0;
            _currencyCount = 0;
            _manageWallet = false;

            // Friend wallets are calculated before the operations are processed.
            for (Friend friend : _friends.getList()) {
                Wallet wallet = friend.getWallet();
                if (wallet != null)
                    wallet.calculate();
            }

            _recurrences.calculate();


            // First calculate the operation total
            _operations.sort();

            ListIterator<Operation> li;
            // The iteration direction follows the app's sort setting over the freshly sorted list.
            // Sums, counts and extremes do not depend on direction; only the order in which each
            // operation.calculate() runs changes.
            boolean listAsc = AppAbcba.isSortAscending();
            if (listAsc)
                li = _operations.getList().listIterator();
            else
                li = _operations.getList().listIterator(_operations.getList().size()); // last

            Operation operation;
            while (listAsc && li.hasNext() || !listAsc && li.hasPrevious()) {
                if (listAsc)
                    operation = li.next();
                else
                    operation = li.previous();

                // Untitled operations are skipped entirely: they are not calculated, counted,
                // totaled or included in picture size.
                if (operation.getTitle().length() > 0) {

                    operation.calculate();
                    _operationCount++;

                    if (operation.getType() == Operation.Type.TYP_EXPENSE) {
                        double dexpense = operation.getExpenseInDefaultCurrency();
                        _expense +=  dexpense;

                        // The currency receives the amount both in the default currency and in its
                        // own currency, building on the totals zeroed above.
                        operation.getCurrency().addExpense(dexpense, operation.getExpenseInOperationCurrency());

                        // Payment types not listed here add to no per-type total, though they
                        // still count in _expense.
                        switch (operation.getPaymentType()) {
                            case PTYP_UNKNOWN:
                                _unknownTypeExpense += dexpense;
                                break;
                            case PTYP_CASH:
                                _cashTypeExpense += dexpense;
                                break;
                            case PTYP_CHECK:
                                _checkTypeExpense += dexpense;
                                break;
                            case PTYP_CARD:
                                _cardTypeExpense += dexpense;
                                break;
                            case PTYP_TRANSFER:
                                _transferTypeExpense += dexpense;
                                break;
                        }

                    } else if (operation.getType() == Operation.Type.TYP_INCOME) {
                        _income += operation.getExpenseInDefaultCurrency();

                    } else if (operation.getType() == Operation.Type.TYP_WITHDRAWAL) {
                        _manageWallet = true;
                    }

                    // The signed amount uses negative for expenses and withdrawals and positive
                    // for income. For example, an expense of 30 gives -30 and an income of 30
                    // gives +30; this value feeds the operation min and max.
                    double dbalance = -operation.getExpenseInDefaultCurrency();
                    if (operation.getType() == Operation.Type.TYP_INCOME)
                        dbalance = -dbalance;

                    // Update operation max and min
                    if (dbalance < _minOperationBalance)
                        _minOperationBalance = dbalance;
                    else if (dbalance > _maxOperationBalance)
                        _maxOperationBalance = dbalance;

                    // Keep latest operation date
                    if (_lastOperationDate == null || _lastOperationDate.before(operation.getDate()))
                        _lastOperationDate = operation.getDate();

                    // Add size occupied by pictures
                    _pictureSize += operation.getPictureSize();
                }
            }

            // Reset default category for recalculation
            int maxOperationCount = -1;
            // The default category is reselected from scratch. Starting the count at -1 lets the
            // first named category win even with zero operations. Ties keep the earlier category,
            // so counts 3, 5, 5 pick the second.
            setDefaultCategory(null);


            for (Category category : _categories.getList()) {
                if (category.getName().length() > 0) {
                    _categoryCount++;

                    category.calculate();

                    if (category.getOperationCount() > maxOperationCount) {
                        setDefaultCategory(category);
                        maxOperationCount = category.getOperationCount();
                    }

                    // Check max and min category balance
                    double catBalance = category.getIncome() - category.getExpense();
                    // The balance is income minus expense. For example, income 0 and expense 40
                    // give -40, which can lower the minimum. Both extremes start at 0, and only a
                    // balance above 0.005 marks a positive category.
                    if (catBalance > _maxCategoryBalance)
                        _maxCategoryBalance = catBalance;
                    else if (catBalance < _minCategoryBalance)
                        _minCategoryBalance = catBalance;
                    if (catBalance > 0.005)
                        _hasPositiveCategory = true;
                }
            }

            // Categories are sorted after calculation so that their order reflects the new values.
            _categories.sort();


            // Calculate the expenses of every currency
            for (Currency currency : _currencies) {
                // Unnamed currencies are neither counted nor calculated.
                if (currency.getName().length() > 0) {
                    _currencyCount++;
                    currency.calculate();
                }
            }


            // Calculate the Friend balance
            boolean changed = false;

            // Short names are generated before friend balances are computed.
            _friends.generateShortNames();
            boolean mustSort = false;
            for (Friend friend : _friends.getList()) {
                if (friend.getName().length() > 0) {
                    _friendCount++;

                    // Balances before and after calculate() are compared; either a changed balance
                    // or calculate() returning true forces a resort.
                    double beforeBalance = friend.getExpense() - friend.getParticipation();
                    if (friend.calculate())
                        mustSort = true;
                    double balance = friend.getExpense() - friend.getParticipation();

                    // Balance extremes start at 0 from the reset above, so a single friend at +20
                    // gives max 20 and min 0.
                    if (_minBalance > balance)
                        _minBalance = balance;
                    if (_maxBalance < balance)
                        _maxBalance = balance;

                    if (balance != beforeBalance)
                        mustSort = true;
                }
            }
            if (mustSort)
                _friends.sort();


            for (Group group : _groups.getList()) {
                if (group.getName().length() > 0) {

                    // Groups follow the same change detection as friends but do not contribute to
                    // counts or balance extremes.
                    double beforeBalance = group.getExpense() - group.getParticipation();
                    if (group.calculate())
                        changed = true;
                    double balance = group.getExpense() - group.getParticipation();

                    if (balance != beforeBalance)
                        changed = true;
                }
            }

            if (changed)
                _groups.sort();


            // combined list need resort be done
            if (mustSort || changed || !_refundPreferences.isValid() || _friendsAndGroups.getList().isEmpty()) {
                // Runs only when friend or group order changed, refund preferences are not valid,
                // or the combined list is empty, as on a first run. Groups are added before
                // friends, then the list is sorted, and refund preferences and refunds are
                // recalculated from it.
                _friendsAndGroups.clear();
                _friendsAndGroups.add(_groups);
                _friendsAndGroups.add(_friends);
                _friendsAndGroups.sort();

                _refundPreferences.calculate();
                _refunds.calculate(this);
            }

            // The cache is marked valid only after every step, so calculate recomputes nothing
            // until invalidate is called.
            done = true;
            _valid = true;
        }

        return done;
    }

    /**
     * Applies the action to the account and to friends, categories, currencies, operations, refund
     * preferences and recurrences; groups, refunds and receipts are not given it.
     */
    public void setRecursiveDbAction(Action action) {
        setDbAction(action);

        _friends.setRecursiveDbAction(action);
        _categories.setRecursiveDbAction(action);
        _currencies.setRecursiveDbAction(action);
        _operations.setRecursiveDbAction(action);
        _refundPreferences.setRecursiveDbAction(action);
        _recurrences.setRecursiveDbAction(action);
    }

    /**
     * Writes the account row first, then each child collection; the receipts flag reaches only the
     * operations.
     */
    public void saveToExternalDb(SQLiteDatabase db, boolean saveReceipts) {
        DbAccount.insertToExternalDb(db, this);

        _operations.saveToExternalDb(db, saveReceipts);
        _friends.saveToExternalDb(db);
        _categories.saveToExternalDb(db);
        _currencies.saveToExternalDb(db);
        _refundPreferences.saveToExternalDb(db);
        _recurrences.saveToExternalDb(db);
    }

    @Override
    public boolean saveToDb(SQLiteDatabase db) {
        if (isSynchronized()) {
            if (getDbAction() == Action.ACT_DELETE && _version > _syncVersion) {
                // Wait synchro by logical deletion
                _name = "";
                insertOrUpdateDb();
            } else if (isInDb() && _version <= _syncVersion && _name.length() == 0) {
                // We are sure it can be removed from db since it has been successfully synched
                removeFromDb();
            }
        }

        DbAccount.executeDbAction(db, this);

        // Children are saved after the account's own database action.
        _operations.saveToDb(db);
        _friends.saveToDb(db);
        _categories.saveToDb(db);
        _currencies.saveToDb(db);
        _refundPreferences.saveToDb(db);
        _recurrences.saveToDb(db);

        boolean removed = false;

        // After saving, a missing default category or currency falls back to the first available
        // entry.
        if (_categories.getList().size() > 0 && _defaultCategory == null)
            _defaultCategory = _categories.getList().get(0);

        if (_currencies.getMap().size() > 0 && _defaultCurrency == null)
            _defaultCurrency = _currencies.iterator().next();

        // An account no longer in the database is also dropped from the in-memory data, and the
        // true result tells the caller it was removed.
        if (!isInDb()) {
            removeFromData();
            removed = true;
        }

        return removed;
    }


    @Override
    public void addToData(boolean isInDb) {
        // Requires _data to be set. With isInDb true, the account is also written to the database.
        _data.getAccounts().add(this);
        if (isInDb)
            insertOrUpdateDb();
        _isInData = true;
    }

    @Override
    public void removeFromData() {
        // Removes children from the data container before the account itself; a null container is
        // tolerated.
        _categories.removeFromData();
        _operations.removeFromData();
        _currencies.removeFromData();
        _friends.removeFromData();

        if (_data != null)
            _data.getAccounts().remove(this);
        _isInData = false;
    }

    @Override
    public void removeFromDb() {
        // Removes child rows before the account's own row.
        _operations.removeFromDb();
        _categories.removeFromDb();
        _currencies.removeFromDb();
        _friends.removeFromDb();
        _refundPreferences.removeFromDb();

        super.removeFromDb();
    }

    @Override
    public CheckError check() {
        CheckError checkErr = CheckError.SUCCESS;

        // Only an empty name is rejected; no other field is checked.
        if (_name.length() == 0)
            checkErr = CheckError.ERR_MissingAccountName;

        return checkErr;
    }

    @Override
    public boolean isInData() {
        return _isInData;
    }



    @Override
    public int compareTo(Account another) {
        // Accounts with a date sort newest first. For example, if this is March and another is
        // January, the result is negative, so this comes first. An account with a date sorts after
        // one without, and two dateless accounts compare equal.
        int ret = 0;

        if (_lastOperationDate != null && another._lastOperationDate != null)
            ret = another._lastOperationDate.compareTo(_lastOperationDate);

        else if (_lastOperationDate != null)
            ret = 1;

        else if (another._lastOperationDate != null)
            ret = -1;

        return ret;
    }


    public String getSection(Context context) {
        // Section label: the uppercased month of the last operation date.
        return DateHelper.getMonth(context, _lastOperationDate).toUpperCase();
    }


    public void shareAsPdf(Activity activity, PdfConfigurator configurator) {
        // Adds each named friend as a recipient before generating and sending the PDF; the other
        // share methods follow the same pattern.
        Iterator<Friend> iterator = _friends.getList().iterator();

        PdfGenerator pdfGenerator = new PdfGenerator(activity, this);
        while (iterator.hasNext()) {
            Friend friend = iterator.next();
            if (friend.getName().length() > 0)
                pdfGenerator.addRecipient(friend);
        }
        pdfGenerator.generateAndSend(configurator);
    }


    public void shareAsXls(Activity activity) {
        Iterator<Friend> iterator = _friends.getList().iterator();

        // Same recipient selection as shareAsPdf, producing a spreadsheet.
        HSSFGenerator hssfGenerator = new HSSFGenerator(activity, this);
        while (iterator.hasNext()) {
            Friend friend = iterator.next();
            if (friend.getName().length() > 0)
                hssfGenerator.addRecipient(friend);
        }
        hssfGenerator.generateAndSend();
    }


    public void shareAsText(Activity activity) {
        Iterator<Friend> iterator = _friends.getList().iterator();

        // Same recipient selection as shareAsPdf, producing an HTML text.
        HtmlGenerator htmlGenerator = new HtmlGenerator(activity, this);
        while (iterator.hasNext()) {
            Friend friend = iterator.next();
            if (friend.getName().length() > 0)
                htmlGenerator.addRecipient(friend);
        }
        htmlGenerator.generateAndSend();
    }


    public void shareAsSms(Activity activity) {
        Iterator<Friend> iterator = _friends.getList().iterator();

        // Same recipient selection as shareAsPdf, producing an SMS.
        SmsGenerator smsGenerator = new SmsGenerator(activity, this);
        while (iterator.hasNext()) {
            Friend friend = iterator.next();
            if (friend.getName().length() > 0)
                smsGenerator.addRecipient(friend);
        }
        smsGenerator.generateAndSend();
    }


    /**
     * Build protocol message.
     *
     * @return protocol message
     */
    public Protos.Account buildProtoc() {
        // Carries the account's own fields plus the picture storage. A drive folder id is sent in
        // preference to FTP, and neither is sent when both are unset; version counters are not
        // part of the message.
        Protos.Account.Builder builder = Protos.Account.newBuilder();
        builder.setIcon(_icon);
        builder.setName(_name);
        builder.setDescription(_description);
        builder.setDefaultCurrency(getDefaultCurrency().buildProtoc());
        builder.setLanguage(_language);
        builder.setReadOnly(_readOnly);

        if (_driveFolderId != null)
            builder.setDriveFolderId(_driveFolderId);
        else if (_ftpConnection != null)
            builder.setFtpConnection(_ftpConnection.buildProtoc());

        return builder.build();
    }

    /**
     * Parse protocol message.
     *
     * @return result of default currency parsing, true if message is not initialized
     */
    public boolean parseProtoc(Protos.Account protoc) {
        // The return value reflects only the default-currency parse, or is true for an
        // uninitialized message. The update report is always marked with an account update.
        boolean _modified = false;

        if (protoc.isInitialized()) {
            _icon = protoc.getIcon();
            _name = protoc.getName();
            _description = protoc.getDescription();
            _modified = getDefaultCurrency().parseProtoc(protoc.getDefaultCurrency());
            _language = protoc.getLanguage();
            _readOnly = protoc.getReadOnly();

            getUpdateReport().get().setAccount(Protos.UpdateReport.Action.UPDATED);

            // A drive folder replaces any FTP connection and marks every operation with a receipt
            // for download. FTP reuses or creates the connection and marks downloads only when its
            // parse returns true. A message with neither clears both targets.
            if (protoc.hasDriveFolderId()) {
                _driveFolderId = protoc.getDriveFolderId();
                _ftpConnection = null;
                setPictureStatus(Operation.PictureStatus.PST_DOWNLOAD);

            } else if (protoc.hasFtpConnection()) {
                if (_ftpConnection == null)
                    _ftpConnection = new FtpConnection();

                if (_ftpConnection.parseProtoc(protoc.getFtpConnection()))
                    setPictureStatus(Operation.PictureStatus.PST_DOWNLOAD);

                _driveFolderId = null;

            } else {
                _ftpConnection = null;
                _driveFolderId = null;
            }

            // The parsed fields are persisted.
            insertOrUpdateDb();
        } else {
            _modified = true;
        }

        return _modified;
    }


    /**
     * Get device owner information.
     *
     * @return String containing Owner name and Smartphone model
     */
    public String getDeviceOwner() {
        String user = "";
        // Requires a data container. For example, owner name "A" and model "M" give "A M"; with no
        // owner name the leading space is trimmed, giving "M".
        Contact deviceOwner = getData().getContacts().getDeviceOwner();
        if (deviceOwner != null && !deviceOwner.getName().isEmpty())
            user += deviceOwner.getName();

        if (Build.MODEL != null && !Build.MODEL.isEmpty())
            user += " " + Build.MODEL;

        user = user.trim();
        return user;
    }


    /**
     * Build a patch (difference from _syncVersion).
     *
     * @return protocol message
     */
    public Protos.Patch buildPatch() {
        Protos.Patch.Builder builder = Protos.Patch.newBuilder();
        // The patch always starts from the last synced version. When nothing changed locally, it
        // carries only that version.
        builder.setFromVersion(_syncVersion);

        if (_version > _syncVersion) {
            String user = getDeviceOwner();
            if (!user.isEmpty())
                builder.addUsers(user);


            // Account fields go in only if they changed since the sync. Each child collection then
            // adds its own changes.
            if (_dataVersion > _syncVersion)
                builder.setAccount(buildProtoc());

            _friends.buildPatch(builder);
            _categories.buildPatch(builder);
            _currencies.buildPatch(builder);
            _operations.buildPatch(builder);
            _refundPreferences.buildPatch(builder);
            _recurrences.buildPatch(builder);
        }

        return builder.build();
    }


    /**
     * Parse patch message.
     *
     * @param patch protocol message
     * @return true if patch is parsed
     */
    public synchronized boolean parsePatch(Protos.Patch patch) {
        // Synchronized so that two patches cannot interleave on this account. Operations are
        // applied after friends, categories, currencies and recurrences, and refund preferences
        // only when present. Users are added only when an update report exists, which is always
        // the case if the account message was parsed.
        boolean success = false;

        if (patch.isInitialized()) {

            if (patch.hasAccount()) {
                parseProtoc(patch.getAccount());
            }

            _friends.parsePatch(patch, this);
            _categories.parsePatch(patch, this);
            _currencies.parsePatch(patch, this);
            _recurrences.parsePatch(patch, this);
            _operations.parsePatch(patch, this);

            if (patch.hasRefundPreferences()) {
                _refundPreferences.parsePatch(patch.getRefundPreferences(), this);
            }


            if (hasUpdateReport()) {
                getUpdateReport().addUsers(patch.getUsersList());
            }


            // Sets all version counters to the patch's target version and persists them, after
            // which needsUpdate is false.
            updateSyncVersion(patch.getToVersion());

            success = true;
        }

        return success;
    }


    /**
     * A minute needed before allowing two successive updates
     *
     * @return true if more than a minute has passed since last update
     */
    public boolean canUpdate() {
        // Requires strictly more than 60000 ms since _lastUpdate. The epoch default makes the
        // first call true, and the window starts only when a caller sets _lastUpdate.
        return new Date().getTime() - _lastUpdate.getTime() > 60*1000;
    }



}
