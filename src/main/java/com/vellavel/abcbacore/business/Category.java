/*
 * Models one category of an account: it owns an Operations list and caches totals and per-friend
 * participation counts computed by calculate. These stay in place until invalidate clears _valid
 * and passes the change up to the account. Persistence goes through the DbObject action mechanism.
 * Synchronization uses _version: a value above the account's sync version marks a local change, so
 * buildPatch sends the category, and an empty name is how a deletion travels in a patch.
 * parseProtoc applies remote changes and records them in the account's update report.
 */
package com.vellavel.abcbacore.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbCategory;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Category extends DbObject implements HierarchyCalculation, DataObject, Comparable<Category> {
	private Account _account;
	private final Operations _operations = new Operations(true);
	/**
	 * Default icon key, used until setIcon is called.
	 */
	private String _icon = "car";
	private String _name = "";
	private String _description = "";
	private double _expense = 0.0;
	private double _income = 0.0;
	/**
	 * For each friend, the number of counted expense and income operations in which that friend
	 * has a participation; calculate rebuilds it.
	 */
	private final Map<Friend, Integer> _participationScores = new HashMap<Friend, Integer>();
	private int _expenseCount = 0;
	private int _incomeCount = 0;
	private int _operationCount = 0;
	private boolean _valid = false;
	private boolean _isInData = false;
	/**
	 * Compared with the account's sync version: a greater value means the category changed since
	 * the last synchronization.
	 */
	private int _version = 1;

	public Category() {
		super();
	}

	public Category(UUID id) {
		super(id);
	}

	/**
	 * Keeps the same id and copies only icon, name and description; the clone has no account,
	 * operations or totals.
	 */
	public Category clone() {
		Category category = new Category(getId());
		category.setIcon(_icon);
		category.setName(_name);
		category.setDescription(_description);
		return category;
	}

	public Category cloneToData(Account account) {
		Category category = clone();
		category.setAccount(account);
		category.addToData(true);
		return category;
	}

	/**
	 * Marks the category as synchronized; the database row is rewritten only when one already
	 * exists.
	 */
	public void updateSyncVersion() {
		_version = _account.getSyncVersion();
		if (isInDb())
			insertOrUpdateDb();
	}

	/**
	 * Unnamed categories keep their version, so setDataUpdated alone does not put them in the next
	 * patch.
	 */
	public void setDataUpdated() {
		if (_name.length() > 0)
			_version = _account.incrementVersion(); 
	}

	public void setVersion(int version) {
		_version = version;
	}

	public int getVersion() {
		return _version;
	}

	public Account getAccount() {
		return _account;
	}

	public void setAccount(Account account) {
		_account = account;
	}

	public Operations getOperations() {
		return _operations;
	}

	public String getIcon() {
		return _icon;
	}

	/**
	 * Builds a drawable name such as "ic_home_s" from icon "home" and suffix "s". getIdentifier
	 * returns 0 when no such drawable exists, and 0 is also returned after a logged exception.
	 */
	public int getIconRes(Context context, String suffix) {
		String name = "ic_" + _icon + "_" + suffix;
		int icon = 0;
		try {
			icon = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		} catch (Exception e) {
			System.err.println(e.getMessage());
			Log.add("Cannot get icon " + name + " for category " + getName() + ": " + e.getMessage());
		}
		return icon;
	}

	/**
	 * Setting the icon or the name clears the default-list cache of the account's collection,
	 * because the match depends on both.
	 */
	public void setIcon(String icon) {
		_icon = icon;
		if (_account != null)
			_account.getCategories().invalidateDefault();
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
		if (_account != null)
			_account.getCategories().invalidateDefault();
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public double getExpense() {
		return _expense;
	}

	public void setExpense(double expense) {
		_expense = expense;
	}

	public double getIncome() {
		return _income;
	}

	/**
	 * Amounts at or below 0.005 count as no income.
	 */
	public boolean hasIncome() {
		return _income > 0.005;
	}

	public void setIncome(double income) {
		_income = income;
	}

	public int getExpenseCount() {
		return _expenseCount;
	}

	public int getIncomeCount() {
		return _incomeCount;
	}

	public int getOperationCount() {
		return _operationCount;
	}

	/**
	 * Half is enough: a friend in 3 of 6 counted operations gives 6 >= 6 and is predicted, while
	 * one in 2 of 6 gives 4 < 6 and is not. A friend never counted has no score and gets false.
	 */
	public boolean isPredictedParticipation(Friend friend) {
		boolean predictedParticiation = false;
		Integer score = _participationScores.get(friend);
		if (score != null && score * 2 >= _expenseCount + _incomeCount) {
			// If more than half of the category operations, it will be activated.
			predictedParticiation = true;
		}
		return predictedParticiation;
	}

	/**
	 * Returns true only when the category goes from valid to invalid, and only then invalidates
	 * the account, so repeated calls do not cascade.
	 */
	public boolean invalidate() {
		boolean changed = _valid;
		if (_valid) {
			_valid = false;
			if (_account != null)
				_account.invalidate();
		}
		return changed;
	}

	/**
	 * Recomputes only when invalid and returns whether it did. Operations with an empty title are
	 * skipped entirely. Income also adds getExpenseInDefaultCurrency, so both sums are in the
	 * default currency.
	 */
	public boolean calculate() {
		boolean changed = false;
		if (!_valid) {
			_expense = 0.0;
			_income = 0.0;
			_expenseCount = 0;
			_incomeCount = 0;
			_operationCount = 0;
			_participationScores.clear();
			for (Operation operation: _operations.getList()) {
				if (operation.getTitle().length() > 0) {
					operation.calculate();
					_operationCount++;
					switch (operation.getType()) {
					case TYP_EXPENSE:
					case TYP_INCOME:
						if (operation.getType() == Operation.Type.TYP_EXPENSE) {
							_expense += operation.getExpenseInDefaultCurrency();
							_expenseCount++;
						}
						else {
							_income += operation.getExpenseInDefaultCurrency();
							_incomeCount++;
						}
						for (Map.Entry<Friend, Allotment> item: operation.getAllotments().getFriendMap().entrySet()) {
							Allotment allotment = item.getValue();
							if (allotment.hasParticipation()) {
								Integer score = _participationScores.get(allotment.getFriend());
								if (score == null)
									score = 1;
								else
									score += 1;
								_participationScores.put(allotment.getFriend(), score);
							}
						}
						break;
					default:
						break;
					}
				}
			}
			_operations.sort();
			_valid = true;
			changed = true;
		}
		return changed;
	}

	public String toString() {
		return getName();
	}

	public void sortOperations() {
		_operations.sort();
	}

	/**
	 * Unlike calculate, this counts every operation whatever its title or type, and every
	 * allotment whether or not it has a participation.
	 */
	public Set<Friend> calculateImpactedFriends() {
		Set<Friend> friends = new HashSet<Friend>();
		for (Operation operation : _operations.getList()) {
			for (Map.Entry<Friend, Allotment> a : operation.getAllotments().getFriendMap().entrySet()) {
				Allotment allotment = a.getValue();
				if (!friends.contains(allotment.getFriend()))
					friends.add(allotment.getFriend());
			}
		}
		return friends;
	}

	public void saveToExternalDb(SQLiteDatabase db) {
		DbCategory.insertToExternalDb(db, this);
	}

	/**
	 * Returns true when the category no longer exists in the database after its action runs; it
	 * has then also left the account's collection. Categories.saveToDb relies on this to restart
	 * its iteration.
	 */
	public boolean saveToDb(SQLiteDatabase db) {
		if (_account != null && _account.isSynchronized()){
			// In a synchronized account, a deleted category changed since the last sync is blanked
			// and kept rather than removed. buildProtoc later sends it without a name, as a
			// deletion.
			if (getDbAction() == Action.ACT_DELETE && _version > _account.getSyncVersion()) {
				_name = "";
				insertOrUpdateDb();
			}
			else if (isInDb() && _version <= _account.getSyncVersion() && _name.length() == 0) {
				// Created in synchronization, but never used. The action was undone.
				// Empty category.
				removeFromDb();
			}
		}
		DbCategory.executeDbAction(db, this);
		boolean deleted = false;
		if (!isInDb()) {
			// Remove only by recursion.
			removeFromData();
			deleted = true;
		}
		return deleted;
	}

	/**
	 * Adds the category to the account's collection before writing, so the account must already be
	 * set.
	 */
	public void addToData(boolean saveToDb) {
		_account.getCategories().add(this);
		if (saveToDb)
			insertOrUpdateDb();
		invalidate();
		_isInData = true;
	}

	/**
	 * Expense and income operations are removed along with the category; other operation types are
	 * only detached. Both branches must take the last operation out of this list for the loop to
	 * end.
	 */
	public void removeFromData() {
		while (_operations.getList().isEmpty() == false ) {
			Operation op = _operations.getList().get(_operations.getList().size() - 1);
			if (op.getType() == Operation.Type.TYP_EXPENSE || op.getType() == Operation.Type.TYP_INCOME)
				op.removeFromData();
			else
				op.setCategory(null);
		}
		_account.getCategories().remove(this);
		_isInData = false;
	}

	/**
	 * Clears the account's default category if it is this one, then removes the row through the
	 * base class.
	 */
	public void removeFromDb() {
		_operations.removeFromDb();
		if (_account.getDefaultCategory() == this)
			_account.setDefaultCategory(null);
		super.removeFromDb();
	}

	public CheckError check() {
		CheckError error = CheckError.SUCCESS;
		if (_name.length() == 0)
			error = CheckError.ERR_MissingCategoryName;
		return error;
	}

	public boolean isInData() {
		return _isInData;
	}

	/**
	 * Orders by name with the case-sensitive String.compareTo.
	 */
	public int compareTo(Category category) {
		return _name.compareTo(category._name);
	}

	public void buildPatch(Protos.Patch.Builder patch) {
		// Send only categories changed since the last synchronization.
		if (_version > _account.getSyncVersion())
			patch.addCategory(buildProtoc());
	}

	/**
	 * The UUID is split into its two 64-bit halves, which Categories.parsePatch puts back
	 * together.
	 */
	public com.vellavel.abcbacore.protobuf.Protos.Category buildProtoc() {
		com.vellavel.abcbacore.protobuf.Protos.Category.Builder protocat = com.vellavel.abcbacore.protobuf.Protos.Category.newBuilder();
		protocat.setIdMostSignificantBits(getId().getMostSignificantBits());
		protocat.setIdLeastSignificantBits(getId().getLeastSignificantBits());
		// Send the name and icon only if the category is not empty.
		// If the name is empty, it means that the category is being removed.
		if (_name.length() > 0) {
			protocat.setIcon(_icon);
			protocat.setName(_name);
		}
		return protocat.build();
	}

	/**
	 * Icon and name are assigned to the fields directly rather than through the setters, so
	 * neither the version nor the default-list cache changes. The method always returns true.
	 */
	public boolean parseProtoc(com.vellavel.abcbacore.protobuf.Protos.Category protocat) {
		if (protocat.hasName()) {
			_icon = protocat.getIcon();
			_name = protocat.getName();
			// Do not change _version here: this is a remote modification from the synchronization.
			insertOrUpdateDb();
		}
		else {
			// No name = empty category.
			removeFromDb();
		}
		// If name is empty, the category has been removed remotely.
		if (_name.length() > 0) {
			com.vellavel.abcbacore.protobuf.Protos.UpdateReport.Item.Builder report = com.vellavel.abcbacore.protobuf.Protos.UpdateReport.Item.newBuilder();
			report.setName(getName());
			// The action reported is the one that insertOrUpdateDb or removeFromDb left. When a
			// patch entry has no name, the local name is kept, so a named local category is still
			// reported, with the action that removeFromDb set.
			switch (getDbAction()) {
			case ACT_DELETE:
				report.setAction(com.vellavel.abcbacore.protobuf.Protos.UpdateReport.Action.DELETED);
				break;
			case ACT_INSERT:
				report.setAction(com.vellavel.abcbacore.protobuf.Protos.UpdateReport.Action.ADDED);
				break;
			case ACT_UPDATE:
				report.setAction(com.vellavel.abcbacore.protobuf.Protos.UpdateReport.Action.UPDATED);
				break;
			default:
				break;
			}
			// Nothing is reported when the action matches none of the three cases.
			if (report.hasAction())
				_account.getUpdateReport().get().addCategory(report);
		}
		invalidate();
		return true;
	}
}
