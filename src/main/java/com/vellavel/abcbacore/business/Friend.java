/*
 * Models one participant of an account: an optional phone contact that takes precedence over the
 * embedded name, email and mobile, the participant's allotments in operations, and totals
 * recomputed from those allotments. Totals follow an invalidate/calculate cycle: invalidate clears
 * the valid flag and passes the change up to the account and group, and calculate rebuilds
 * expense, participation, category shares, balance bounds and the wallet. addToData,
 * removeFromData, saveToDb and removeFromDb keep the account's friend list, short names and
 * database count in step. A version number compared with the account's sync version decides what
 * goes into a protobuf patch, and parseProtoc applies incoming records and adds them to the update
 * report.
 */
package com.vellavel.abcbacore.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ImageView;

import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.db.DbFriend;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Friend extends DbObject implements HierarchyCalculation, DataObject, Comparable<Friend>
{
    /**
     * Mutable holder, so per-category sums can be accumulated in place in the map without putting
     * a new value for each allotment.
     */
    public class DoubleValue
    {
        public double _value = 0;
    }

    /**
     * Sync version of this friend: a value above the account's sync version means changes not yet
     * sent, as tested in buildPatch and saveToDb.
     */
    private int _version = 1;
    private Account _account;
    private Contact _contact = null;
    private String _name = "";
    /**
     * Index into the contact's email list, or -1 when _email holds a typed address not tied to the
     * contact; the mobile index follows the same rule.
     */
    private int _emailIndex = -1;
    private String _email = "";
    private int _mobileIndex = -1;
    private String _mobile = "";

    private FriendAllotments _allotments = new FriendAllotments();

    /**
     * First and last names are derived in setName and used only when no contact is attached; short
     * name and initials change only through their setters.
     */
    private String _firstName = null;
    private String _lastName = null;
    private String _shortName = null;
    private String _initials = null;

    private double _defaultCoefficient = 1;

    private Group _group = null;

    /**
     * Totals in default currency rebuilt by calculate, with withdrawals and changes left out;
     * compareTo orders friends by their difference.
     */
    private double _expense = 0;
    private double _participation = 0;
    private double _statExpense = 0; // Only expense and income operations are counted in the stat. fields
    private double _statParticipation = 0;

    /**
     * Bounds of the per-allotment balance, expense minus participation; both restart at 0, so the
     * maximum is never negative and the minimum never positive.
     */
    private double _maxOperationBalance = 0;
    private double _minOperationBalance = 0;

    private Wallet _wallet = new Wallet();

    private Map<Category, DoubleValue> _categoryParticipations = new HashMap<>();

    /**
     * _valid tells whether the totals are current; _isInData tells whether the friend is
     * registered in the account's friend list.
     */
    private boolean _valid = false;
    private boolean _isInData = false;

    public Friend()
    {
    }

    public Friend(UUID uniqueId)
    {
        super(uniqueId);
    }

    /**
     * Copies identity and contact details under the same id; allotments, totals, group and version
     * are not copied. The order matters: setContact clears email and mobile, and setEmail and
     * setMobile reset their index to -1, so the indexes must be set after them.
     */
    public Friend clone()
    {
        Friend f = new Friend(getId());

        f.setAccount(_account);
        f.setContact(_contact);
        f.setName(_name);
        f.setEmail(_email);
        f.setEmailIndex(_emailIndex);
        f.setMobile(_mobile);
        f.setMobileIndex(_mobileIndex);
        f.setDefaultCoefficient(_defaultCoefficient);

        return f;
    }

    /**
     * The copy is bound to the given account, registered in its friend list and written to the
     * database.
     */
    public Friend cloneToData(Account acct)
    {
        Friend f = clone();
        f.setAccount(acct);
        f.addToData(true);
        return f;
    }

    /**
     * Marks the friend as already synchronized at the account's current sync version, and persists
     * this only if the friend is already stored.
     */
    public void updateSyncVersion()
    {
        _version = _account.getSyncVersion();

        if (isInDb())
            insertOrUpdateDb();
    }

    public void setDataUpdated()
    {
        // Version is incremented only for named friends
        if (getName().length() > 0)
            _version = _account.incrementVersion();
    }

    public void setVersion(int version)
    {
        _version = version;
    }

    public int getVersion()
    {
        return _version;
    }

    public Account getAccount()
    {
        return _account;
    }

    public void setAccount(Account account) { _account = account; }

    public Contact getContact() { return _contact; }

    /**
     * The email and mobile are cleared and the contact's preferred indexes taken only when the
     * contact actually changes. The name is refreshed from any non-null contact, so passing null
     * keeps the last contact name as the embedded name.
     */
    public void setContact(Contact contact)
    {
        if (_contact != contact)
        {
            _contact = contact;
            setEmail("");
            setMobile("");

            if (_contact != null)
            {
                _emailIndex = _contact.getPrefferedEmailIndex();
                _mobileIndex = _contact.getPrefferedPhoneIndex();
            }
        }

        if (_contact != null)
            _name = _contact.getName();
    }

    /**
     * Re-links the contact by the embedded name. Unlike setContact, it leaves the email and mobile
     * indexes and values as they are.
     */
    public void setContactFromName()
    {
        Contacts contacts = _account.getData().getContacts();
        _contact = contacts.getByName(_name);
    }

    public List<Allotment> getAllotments()
    {
        return _allotments.getList();
    }

    public FriendAllotments getFriendAllotments()
    {
        return _allotments;
    }

    public String getEmbeddedName()
    {
        return _name;
    }

    /**
     * A contact's name takes precedence over the embedded name.
     */
    public String getName()
    {
        String name = _name;

        if (_contact != null)
            name = _contact.getName();

        return name;
    }

    /**
     * First and last names are split from getName, so with a contact attached they come from the
     * contact's name, not from the argument.
     */
    public void setName(String name)
    {
        _name = name;
        _firstName = Contact.extractFirstName(getName());
        _lastName = Contact.extractLastName(getName());
    }

    /**
     * A stale index is repaired and stored. For example, index 3 when the contact now has two
     * emails becomes the contact's preferred index.
     */
    public int getEmailIndex()
    {
        if ((_emailIndex >= 0) && (_contact != null))
        {
            if (_emailIndex >= _contact.getEmails().size())
                _emailIndex = _contact.getPrefferedEmailIndex();
        }

        return _emailIndex;
    }

    public void setEmailIndex(int index)
    {
        _emailIndex = index;
    }

    /**
     * When the index is valid, the contact's address is copied into _email, so the last resolved
     * address survives if the contact is detached or the index goes stale.
     */
    public String getEmail()
    {
        if ((_contact != null) && (_emailIndex >= 0) && (_emailIndex < _contact.getEmails().size()))
            _email = _contact.getEmails().get(_emailIndex).email;

        return _email;
    }

    /**
     * Gives "short name <address>", or an empty string when there is no email.
     */
    public String getFormattedEmail()
    {
        String formattedEmail = "";

        String email = getEmail();
        if (email.length() > 0)
            formattedEmail = getShortName() + " <" + email + ">";

        return formattedEmail;
    }

    /**
     * A typed address detaches from the contact's list by resetting the index to -1.
     */
    public void setEmail(String email)
    {
        _email = email;
        _emailIndex = -1;
    }

    /**
     * Repairs an index beyond the contact's phone list, the same way as getEmailIndex.
     */
    public int getMobileIndex()
    {
        if ((_mobileIndex >= 0) && (_contact != null))
        {
            if (_mobileIndex >= _contact.getPhoneNumbers().size())
                _mobileIndex = _contact.getPrefferedPhoneIndex();
        }

        return _mobileIndex;
    }

    public void setMobileIndex(int index)
    {
        _mobileIndex = index;
    }

    /**
     * Lets the contact choose which number is the mobile; does nothing when there is no contact.
     */
    public void selectMobileIndex()
    {
        if (_contact != null)
        {
            setMobileIndex(_contact.findMobileIndex());
        }
    }

    /**
     * Caches the contact's number in _mobile whenever the index is valid, as getEmail does.
     */
    public String getMobile()
    {
        if ((_contact != null) && (_mobileIndex >= 0) && (_mobileIndex < _contact.getPhoneNumbers().size()))
            _mobile = _contact.getPhoneNumbers().get(_mobileIndex).phone;

        return _mobile;
    }

    public void setMobile(String mobile)
    {
        _mobile = mobile;
        _mobileIndex = -1;
    }

    /**
     * A contact's first name takes precedence; otherwise the value split in setName is used.
     */
    public String getFirstName()
    {
        String firstName = _firstName;
        if (_contact != null)
            firstName = _contact.getFirstName();

        return firstName;
    }

    public String getLastName()
    {
        String lastName = _lastName;
        if (_contact != null)
            lastName = _contact.getLastName();

        return lastName;
    }

    public String getShortName()
    {
        return _shortName;
    }

    public void setShortName(String shortName)
    {
        _shortName = shortName;
    }

    public String getInitials()
    {
        return _initials;
    }

    public void setInitials(String initials)
    {
        _initials = initials;
    }

    public double getDefaultCoefficient()
    {
        return _defaultCoefficient;
    }

    public void setDefaultCoefficient(double coefficient)
    {
        _defaultCoefficient = coefficient;
    }

    public double getExpense()
    {
        return _expense;
    }

    public double getStatExpense() { return _statExpense; }

    public void setExpense(double expense)
    {
        _expense = expense;
    }

    public double getStatParticipation() { return _statParticipation; }

    public double getParticipation() { return _participation; }

    public void setParticipation(double participation)
    {
        _participation = participation;
    }

    /**
     * Loads the contact's data from the phone and shows its picture. If there is no contact or
     * picture, or setting it throws (including OutOfMemoryError while decoding), the black or
     * white placeholder is shown.
     */
    public void getIcon(ImageView icon, boolean isBlackColor)
    {
        boolean imageSet = false;
        if (_contact != null)
        {
            _contact.initFromPhone(icon.getContext());

            Uri imageUri = _contact.getPicture();
            if (imageUri != null)
            {
                try
                {
                    icon.setImageURI(imageUri);
                    imageSet = true;
                }
                catch (OutOfMemoryError er)
                {
                    er.printStackTrace();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (!imageSet)
        {
            if (isBlackColor)
                icon.setImageResource(R.drawable.ic_contact_black);
            else
                icon.setImageResource(R.drawable.ic_contact_white);
        }
    }

    /**
     * Same as the ImageView variant, but a failure in setImage is not caught, so the placeholder
     * is used only when there is no contact or picture.
     */
    public void getIcon(ImageTextButton icon, boolean isBlackColor)
    {
        boolean imageSet = false;
        if (_contact != null)
        {
            _contact.initFromPhone(icon.getContext());

            Uri imageUri = _contact.getPicture();
            if (imageUri != null)
            {
                icon.setImage(imageUri);
                imageSet = true;
            }
        }

        if (!imageSet)
        {
            if (isBlackColor)
                icon.setImage(R.drawable.ic_contact_black);
            else
                icon.setImage(R.drawable.ic_contact_white);
        }
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Returns the live map. Values are zeroed, not removed, by invalidateCategoryParticipations,
     * so a category once seen stays with 0.
     */
    public Map<Category, DoubleValue> getCategoryParticipations()
    {
        return _categoryParticipations;
    }

    public Group getGroup()
    {
        return _group;
    }

    public void setGroup(Group group)
    {
        _group = group;
    }

    /**
     * Matches exactly the allotments that updateOperationCoefficients rewrites: taking part, in
     * coefficient mode, with the given coefficient.
     */
    public int getOperationCountWithCoefficient(double coefficient)
    {
        int count = 0;

        for (Allotment allotment : _allotments.getList())
        {
            if (allotment.hasParticipation() &&
                allotment.isCoefficient() &&
                allotment.hasCoefficientOf(coefficient))
                count++;
        }

        return count;
    }

    /**
     * Each matching allotment gets the friend's current default coefficient. For example, after
     * the default changes from 1 to 2, calling with 1 moves those allotments to 2. Each one is
     * then invalidated and saved, and its operation is marked updated so it is versioned for sync.
     */
    public void updateOperationCoefficients(double coefficient)
    {
        for (Allotment allotment : _allotments.getList())
        {
            if (allotment.hasParticipation() &&
                allotment.isCoefficient() &&
                allotment.hasCoefficientOf(coefficient))
            {
                allotment.setCoefficient(getDefaultCoefficient());
                allotment.invalidate();
                allotment.insertOrUpdateDb();
                allotment.getOperation().setDataUpdated();
            }
        }
    }

    public double getMaxOperationBalance()
    {
        return _maxOperationBalance;
    }

    public double getMinOperationBalance()
    {
        return _minOperationBalance;
    }

    public Wallet getWallet()
    {
        return _wallet;
    }

    // Implementation of interface HierarchyCalculation
    //
    @Override
    public boolean invalidate()  // return: true if the call triggers further invalidations
    {
        // Only the first call after a valid state cascades to the account and group. Later calls
        // return false, so repeated invalidations stop here.
        boolean ret = _valid;

        if (_valid)
        {
            _valid = false;

            _account.invalidate();

            if (_group != null)
                _group.invalidate();
        }

        return ret;
    }

    /**
     * Empties the wallet only while the totals are invalid, that is before calculate runs again;
     * returns whether it did.
     */
    public boolean clearWallet()
    {
        boolean ret = false;

        if (!_valid)
        {
            ret = true;
            _wallet.clear();
        }

        return ret;
    }

    /**
     * Runs only when invalid. It resets the totals, zeroes category shares, sorts allotments, then
     * adds up each allotment of a titled operation. Balance bounds and the expense/participation
     * totals use only allotments stored in the database. Stat totals and category shares come from
     * expense and income operations whether stored or not. Example: expense 30 and participation
     * 10 give a balance of 20, which raises the maximum to 20.
     */
    @Override
    public boolean calculate()
    {
        boolean ret = _valid == false;

        if (ret)
        {
            _valid = true;

            _statExpense = 0;
            _expense = 0;
            _statParticipation = 0;
            _participation = 0;

            _minOperationBalance = 0;
            _maxOperationBalance = 0;

            invalidateCategoryParticipations();

            sortAllotments();

            for (Allotment allotment : _allotments.getList())
            {
                Operation operation = allotment.getOperation();
                // Operations with an empty title are skipped entirely: not calculated and not
                // counted.
                if (!operation.getTitle().isEmpty())
                {
                    allotment.calculate();

                    if (allotment.isInDb())
                    {
                        double balance = allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency();

                        if (balance > _maxOperationBalance)
                            _maxOperationBalance = balance;

                        if (balance < _minOperationBalance)
                            _minOperationBalance = balance;

                        // Withdrawals and changes still move the balance bounds above but do not
                        // add to the expense and participation totals.
                        if ((operation.getType() != Operation.Type.TYP_WITHDRAWAL) && (operation.getType() != Operation.Type.TYP_CHANGE))
                        {
                            _expense += allotment.getExpenseInDefaultCurrency();
                            _participation += allotment.getParticipationInDefaultCurrency();
                        }
                    }

                    switch (operation.getType())
                    {
                    case TYP_EXPENSE:
                    case TYP_INCOME:
                        _statParticipation += allotment.getParticipationInDefaultCurrency();
                        _statExpense += allotment.getExpenseInDefaultCurrency();

                        Category category = operation.getCategory();
                        // The 0.005 threshold is tested in operation currency, which drops
                        // rounding leftovers, while the amount added is in default currency.
                        if ((category != null) && (allotment.getParticipationInOperationCurrency() > 0.005))
                        {
                            DoubleValue value = _categoryParticipations.get(category);
                            if (value == null)
                            {
                                value = new DoubleValue();
                                _categoryParticipations.put(category, value);
                            }

                            value._value += allotment.getParticipationInDefaultCurrency();
                        }
                        break;
                    }
                }
            }

            // The wallet is computed last, after every allotment has been calculated.
            Wallet wallet = getWallet();
            wallet.calculate();
        }

        return ret;
    }

    public void sortAllotments()
    {
        _allotments.sort();
    }

    public void addAllotment(Allotment allotment)
    {
        _allotments.add(allotment);
    }

    public void removeAllotment(Allotment allotment)
    {
        _allotments.remove(allotment);
    }

    /**
     * Not stored. Example: first name "Ann", last name "Lee" and letterCount 1 give "Ann L". A
     * letterCount of 0 or an empty last name gives the first name alone.
     */
    public String computeShortName(int letterCount)
    {
        String shortName;
        String firstName = getFirstName();
        String lastName = getLastName();

        if ((letterCount > 0) && (lastName.length() > 0))
            shortName = firstName + " " + lastName.substring(0, Math.min(letterCount, lastName.length()));
        else
            shortName = firstName;

        return shortName;
    }

    /**
     * Example with initialCount 3 for "anna lee": first extra 2, last extra 1, giving
     * "A"+"nn"+"L"+"e" = "AnnLe". With 0 it gives "AL". Only the leading letters are uppercased,
     * using Locale.US.
     */
    public String computeInitials(int initialCount)
    {
        String initials = "";
        String firstName = getFirstName();
        String lastName = getLastName();

        if ((firstName != null) && (firstName.length() > 0))
            initials = firstName.substring(0, 1).toUpperCase(Locale.US);

        // An odd count gives the extra letter to the first name: 1 yields one first-name extra and
        // no last-name extra.
        int firstNameExtra = (initialCount + 1) / 2; // helps the initial string to show more first name letters
        int lastNameExtra = initialCount / 2;

        if ((firstNameExtra > 0) && (firstName != null) && (firstName.length() > 1))
            initials += firstName.substring(1, Math.min(firstNameExtra + 1, firstName.length()));

        if ((lastName != null) && (lastName.length() > 0))
        {
            initials += lastName.substring(0, 1).toUpperCase(Locale.US);

            if ((lastNameExtra > 0) && (lastName.length() > 1))
                initials += lastName.substring(1, Math.min(lastNameExtra + 1, lastName.length()));
        }

        return initials;
    }

    /**
     * Iterates over a copy because _allotments is cleared first; each allotment is then given back
     * to this friend through setFriend.
     */
    public void adoptAllotments()
    {
        // Replace friend in all allotments
        List<Allotment> children = new ArrayList<>(_allotments.getList());
        _allotments.clear();

        for (Allotment allotment : children)
            allotment.setFriend(this);
    }

    /**
     * Only drops the links held here; the allotments and the database are not touched.
     */
    public void detachAllotments()
    {
        _allotments.clear();
    }

    public void initContactFromPhone(Context context)
    {
        if (_contact != null)
            _contact.initFromPhone(context);
    }

    /**
     * For each of this friend's allotments, the operation is marked updated and saved. The target
     * friend's allotment in the same operation is then either created as a copy or summed:
     * coefficients 1 and 2 give 3, expenses 10 and 5 give 15, and coefficient mode is kept if
     * either used it. This friend's allotment is then removed from the database.
     */
    public void mergeTo(Friend friend)
    {
        for (Allotment allotment : _allotments.getList())
        {
            Operation operation = allotment.getOperation();
            operation.setDataUpdated();
            operation.insertOrUpdateDb();

            Allotment friendAllotment = operation.getAllotments().get(friend);
            if (friendAllotment == null) // Recreate allotment for connection to friend when not defined
            {
                friendAllotment = new Allotment();
                friendAllotment.setOperation(operation);
                friendAllotment.setFriend(friend);
                friendAllotment.setCoefficient(allotment.getCoefficient());
                friendAllotment.setExpense(allotment.getExpenseInOperationCurrency());
                friendAllotment.setParticipation(allotment.getParticipationInOperationCurrency());
                friendAllotment.setIsCoefficient(allotment.isCoefficient());

                friendAllotment.addToData(true);
            }
            else
            {
                friendAllotment.setCoefficient(friendAllotment.getCoefficient() +  allotment.getCoefficient());
                friendAllotment.setExpense(friendAllotment.getExpenseInOperationCurrency() + allotment.getExpenseInOperationCurrency());
                friendAllotment.setParticipation(friendAllotment.getParticipationInOperationCurrency() + allotment.getParticipationInOperationCurrency());
                boolean coefficient = friendAllotment.isCoefficient() || allotment.isCoefficient();
                friendAllotment.setIsCoefficient(coefficient);

                friendAllotment.insertOrUpdateDb();
                friendAllotment.invalidate();
            }

            allotment.removeFromDb();
        }
    }

    /**
     * True when there is no account; otherwise true only if no other friend of the account has the
     * same name.
     */
    public boolean hasUniqueName()
    {
        boolean isUnique = _account == null;

        if (_account != null)
        {
            Friend friend = _account.getFriends().getByNameIgnoreFriend(getName(), this);
            isUnique = friend == null;
        }

        return isUnique;
    }

    /**
     * Keeps the keys, so the map can only grow between recalculations.
     */
    public void invalidateCategoryParticipations()
    {
        for (Map.Entry<Category, DoubleValue> participation : _categoryParticipations.entrySet())
            participation.getValue()._value = 0;
    }

    public void saveToExternalDb(SQLiteDatabase db)
    {
        DbFriend.insertToExternalDb(db, this);
    }

    /**
     * A named friend already stored whose version is not above the sync version is kept. After
     * DbFriend applies the pending action, a friend no longer in the database is also removed from
     * the in-memory data, and the method returns true.
     */
    @Override
    public boolean saveToDb(SQLiteDatabase db)
    {
        // SYNC: Recycle unused friends as empty objects to reserve a place in recycle bin
        if ((_account != null) && _account.isSynchronized())
        {
            // A version above the sync version means the friend was never sent, so the deletion is
            // turned into a blank, unnamed update.
            if ((getDbAction() == Action.ACT_DELETE) && (_version > _account.getSyncVersion()))
            {
                _name = "";
                _contact = null;
                insertOrUpdateDb();
            }
            else if (isInDb() &&
                (_version <= _account.getSyncVersion()) &&
                (_name.length() == 0))
            {
                // No need to transmit this empty update, remove from recycle bin
                removeFromDb();
            }
        }

        DbFriend.executeDbAction(db, this);

        boolean ret = !isInDb();
        if (ret)
            removeFromData();

        return ret;
    }

    /**
     * The combined friends-and-groups list is cleared so it is rebuilt. _valid is set to true just
     * before invalidate so that the call really cascades to the account and group, because
     * invalidate does nothing when already invalid.
     */
    @Override
    public void addToData(boolean doUpdateDb)
    {
        _account.getFriendsAndGroups().clear();
        Friends friends = _account.getFriends();
        friends.add(this);
        friends.generateShortNames(); // Switch to short name if two friends have same name
        friends.updateDbCount();

        if (doUpdateDb)
            insertOrUpdateDb();

        _valid = true;

        invalidate();

        _isInData = true;
    }

    /**
     * The loop relies on each Allotment.removeFromData taking the allotment out of this list;
     * otherwise it never ends.
     */
    @Override
    public void removeFromData()
    {
        while (!_allotments.getList().isEmpty())
            _allotments.getList().get(0).removeFromData();

        Friends friends = _account.getFriends();
        friends.remove(this);
        friends.generateShortNames(); // Remove of short name only apply when just two same names
        friends.updateDbCount();

        _isInData = false;
    }

    /**
     * The friend count is refreshed after every save.
     */
    @Override
    public void insertOrUpdateDb()
    {
        super.insertOrUpdateDb();

        _account.getFriends().updateDbCount();
    }

    /**
     * Bumps the version of every operation this friend takes part in.
     */
    public void setOperationDataUpdated()
    {
        for (Allotment allotment : _allotments.getList())
        {
            Operation operation = allotment.getOperation();
            operation.setDataUpdated();
        }
    }

    /**
     * Allotments are removed before the friend, then the count is refreshed and the combined
     * friends-and-groups list cleared.
     */
    @Override
    public void removeFromDb()
    {
        for (Allotment allotment : _allotments.getList())
            allotment.removeFromDb();

        super.removeFromDb();

        _account.getFriends().updateDbCount();
        _account.getFriendsAndGroups().clear();
    }

    // Implemenetation of interface DataObject
    @Override
    public CheckError check()
    {
        // Uses getName, so a linked contact's name also satisfies the check.
        CheckError checkResult = CheckError.SUCCESS;

        String name = getName();
        if (name.length() == 0)
            checkResult = CheckError.ERR_MissingFriendName;

        return checkResult;
    }

    @Override
    public boolean isInData() { return _isInData; }

    // Implementation of interface Comparable<Friend>
    @Override
    public int compareTo(Friend anotherInstance) {
        // Ascending by balance from the last calculate: a friend at -5 comes before one at 10.
        // Equal balances give 0 even for different friends.
        double balance = _expense - _participation;
        double anotherBalance = anotherInstance._expense - anotherInstance._participation;

        return balance > anotherBalance ? 1 : (balance < anotherBalance ) ? -1 : 0;
    }

    /**
     * Only friends changed since the last sync, with a version above the sync version, are added.
     */
    public void buildPatch(Protos.Patch.Builder patchBuilder)
    {
        if (_version > _account.getSyncVersion())
            patchBuilder.addFriend(buildProtoc());
    }

    /**
     * The UUID is sent as two longs. An unnamed friend is sent with its id alone, which
     * parseProtoc treats as a deletion.
     */
    public Protos.Friend buildProtoc()
    {
        Protos.Friend.Builder builder = Protos.Friend.newBuilder();

        builder.setIdMostSignificantBits(getId().getMostSignificantBits());
        builder.setIdLeastSignificantBits(getId().getLeastSignificantBits());

        if (getName().length() > 0)
        {
            builder.setName(getName());
            builder.setDefaultCoeff(getDefaultCoefficient());
            builder.setEmail(getEmail());
            builder.setMobile(getMobile());

            if (getGroup() != null)
                builder.setGroup(getGroup().getName());
        }

        return builder.build();
    }

    /**
     * A changed name re-links the contact by name. Email and mobile are set only when they differ,
     * because setEmail and setMobile reset the index to -1 and would detach an unchanged value
     * from the contact's list. Always returns true.
     */
    public boolean parseProtoc(Protos.Friend protoc)
    {
        if (protoc.hasName())
        {
            String name = protoc.getName();
            if (!name.equals(getName()))
            {
                setName(name);
                setContactFromName();
            }

            String email = protoc.getEmail();
            if (!email.equals(getEmail()))
                setEmail(protoc.getEmail());

            String mobile = protoc.getMobile();
            if (!mobile.equals(getMobile()))
                setMobile(protoc.getMobile());

            setDefaultCoefficient(protoc.getDefaultCoeff());

            // The group is looked up by the name carried in the record, and the friend is added to
            // it.
            if (protoc.hasGroup())
            {
                Group group = _account.getGroups().get(protoc.getGroup());
                group.addFriend(this, false);
                group.invalidate();
            }

            insertOrUpdateDb();
        }
        else // Unnamed friend: remove it
        {
            removeFromDb();
        }

        // The report is built only for friends with an embedded name, and only when the pending
        // database action maps to added, updated or deleted.
        if (_name.length() > 0)
        {
            Protos.UpdateReport.Item.Builder builder = Protos.UpdateReport.Item.newBuilder();
            builder.setName(getName());

            switch (getDbAction())
            {
            case ACT_INSERT: builder.setAction(Protos.UpdateReport.Action.ADDED); break;
            case ACT_UPDATE: builder.setAction(Protos.UpdateReport.Action.UPDATED); break;
            case ACT_DELETE: builder.setAction(Protos.UpdateReport.Action.DELETED); break;
            }

            if (builder.hasAction())
                _account.getUpdateReport().get().addFriend(builder);
        }

        // Invalidates so that the totals are recomputed with the new data.
        invalidate();

        return true;
    }
}
