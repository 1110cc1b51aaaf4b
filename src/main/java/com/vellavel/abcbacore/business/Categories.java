/*
 * Holds an account's categories keyed by UUID and passes persistence, sorting, synchronization
 * patches and data removal on to each Category. It also keeps a user-chosen list of default
 * categories in the app's "abcbaPreferences" shared preferences, stored as a count plus indexed
 * name and icon keys. isDefault compares the current categories with that list and caches the
 * answer until add, remove, invalidateDefault or resetDefault clear the flag.
 * createDefaultCategories fills an empty account from that stored list, or from seven built-in
 * categories when no list is stored.
 */
package com.vellavel.abcbacore.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;
import com.vellavel.containers.SortedMap;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Categories {
	private SortedMap<UUID, Category> _categories = new SortedMap<UUID, Category>();
	/**
	 * Cached result of isDefault; it means something only while _isDefaultSet is true.
	 */
	boolean _isDefault = false;
	boolean _isDefaultSet = false;

	public Categories() {
	}

	public List<Category> getList() {
		return _categories.list();
	}

	public Category get(UUID id) {
		return _categories.get(id);
	}

	public boolean exists(UUID id) {
		return _categories.containsKey(id);
	}

	public void invalidateDefault() {
		_isDefaultSet = false;
	}

	/**
	 * Recomputes only when the cache flag is cleared; otherwise it returns the stored answer
	 * without reading preferences.
	 */
	public boolean isDefault(Context context) {
		if (!_isDefaultSet) {
			SharedPreferences preferences = context.getSharedPreferences("abcbaPreferences", Context.MODE_PRIVATE);
			int count = preferences.getInt("DefaultCategoryCount", 0);
			// A match needs the same count and, position by position against list(), an equal name
			// and icon. For example, a stored count of 2 with ("Food","basket") and ("Car","car")
			// matches only if list() holds exactly those two in that order. A missing key reads as
			// "", which only matches an empty name or icon.
			if (_categories.size() == count) {
				_isDefault = true;
				for (int index = 0; index < count; index++) {
					String name = preferences.getString("CatName" + String.valueOf(index), "");
					if (!name.equals(_categories.list().get(index).getName())) {
						_isDefault = false;
						break;
					}
					String icon = preferences.getString("CatIcon" + String.valueOf(index), "");
					if (!icon.equals(_categories.list().get(index).getIcon())) {
						_isDefault = false;
						break;
					}
				}
			}
			else {
				_isDefault = false;
			}
		}
		// Set even after a mismatch, so repeated calls skip the preference reads.
		_isDefaultSet = true;
		return _isDefault;
	}

	/**
	 * Saves the current categories as the default list unless they already match it.
	 * data.resetDefaultCategories is called first in every case.
	 */
	public void setAsDefault(Context context, AbcbaData data) {
		data.resetDefaultCategories(context);				
		if (!isDefault(context)) {
			SharedPreferences preferences = context.getSharedPreferences("abcbaPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Keys past the new count stay in place but are never read, because readers stop at
			// DefaultCategoryCount.
			editor.putInt("DefaultCategoryCount", _categories.size());
			int index = 0;
			for (Category category: _categories) {
				editor.putString("CatName" + String.valueOf(index), category.getName());
				editor.putString("CatIcon" + String.valueOf(index), category.getIcon());
				index++;
			}
			editor.commit();
			// Cleared so the next isDefault re-reads the list just committed.
			_isDefaultSet = false;
		}
	}

	public void resetDefault(Context context) {
		_isDefaultSet = false;
	}

	/**
	 * Does nothing for an account that already has categories. Each new Category is attached to
	 * the account and passed to addToData(true), which adds it to the account's collection and
	 * writes it to the database.
	 */
	static void createDefaultCategories(Context context, Account account) {
		if (account.getCategoryCount() == 0) {
			SharedPreferences preferences = context.getSharedPreferences("abcbaPreferences", Context.MODE_PRIVATE);
			int count = 0;
			if (preferences != null)
				count = preferences.getInt("DefaultCategoryCount", 0);
			// Default categories.
			if (count == 0) {
				Category defaultCategory = new Category();
				defaultCategory.setAccount(account);
				defaultCategory.setIcon("dollar"); // $
				defaultCategory.setName(context.getString(R.string.categoryDefault));
				defaultCategory.addToData(true);
				Category category1 = new Category();
				category1.setAccount(account);
				category1.setIcon("basket"); // Shopping basket.
				category1.setName(context.getString(R.string.categoryShopping));
				category1.addToData(true);
				Category category2 = new Category();
				category2.setAccount(account);
				category2.setIcon("resto"); // Restaurant table.
				category2.setName(context.getString(R.string.categoryRestaurant));
				category2.addToData(true);
				Category category3 = new Category();
				category3.setAccount(account);
				category3.setIcon("home"); // Home.
				category3.setName(context.getString(R.string.categoryHousing));
				category3.addToData(true);
				Category category4 = new Category();
				category4.setAccount(account);
				category4.setIcon("car"); // Car.
				category4.setName(context.getString(R.string.categoryTransport));
				category4.addToData(true);
				Category category5 = new Category();
				category5.setAccount(account);
				category5.setIcon("tourism"); // Tourism.
				category5.setName(context.getString(R.string.categoryTourism));
				category5.addToData(true);
				Category category6 = new Category();
				category6.setAccount(account);
				category6.setIcon("gift"); // Gift.
				category6.setName(context.getString(R.string.categoryGifts));
				category6.addToData(true);
			}
			// User defined default categories.
			else {
				// Restores the stored list in index order; a missing key gives an empty name or
				// icon.
				for (int index = 0; index < count; index++) {
					String name = preferences.getString("CatName" + String.valueOf(index), "");
					String icon = preferences.getString("CatIcon" + String.valueOf(index), "");
					Category cat = new Category();
					cat.setAccount(account);
					cat.setIcon(icon);
					cat.setName(name);
					cat.addToData(true);
				}
			}
		}
	}

	public void sort() {
		_categories.sort();
	}

	public void cloneToData(Account account) {
		for (Category category: _categories) {
			category.cloneToData(account);
		}
	}

	/**
	 * Each category gets a fresh random UUID and is re-keyed in the underlying map, so get and
	 * exists find it under the new id.
	 */
	public void renewIds() {
		for (Category category: _categories) {
			UUID id = category.getId();
			category.setId(UUID.randomUUID());
			_categories.map().remove(id);
			_categories.map().put(category.getId(), category);
		}
	}

	public void add(Category category) {
		_categories.put(category.getId(), category);
		_isDefaultSet = false;
	}

	public void remove(Category category) {
		_categories.remove(category.getId());
		_isDefaultSet = false;
	}

	public void removeFromDb() {
		for (Category category: _categories) {
			category.removeFromDb();
		}
	}

	public void setRecursiveDbAction(DbObject.Action action) {
		for (Category category: _categories) {
			category.setDbAction(action);
		}
	}

	public void saveToExternalDb(SQLiteDatabase db) {
		for (Category category: _categories) {
			category.saveToExternalDb(db);
		}
	}

	public void saveToDb(SQLiteDatabase db) {
		// When Category.saveToDb returns true, the category has taken itself out of this
		// collection, so iteration restarts with a fresh iterator. Categories already saved are
		// then visited again.
		for (Iterator<Category> it = _categories.iterator(); it.hasNext(); ) {
			Category category = it.next();
			if (category.saveToDb(db))
				it = _categories.iterator();
			// Be careful, category is deleted from the iterator.
		}
	}

	public void sortOperations() {
		for (Category category : _categories) {
			category.sortOperations();
		}
	}

	public void buildPatch(Protos.Patch.Builder patch) {
		for (Category category : _categories) {
			category.buildPatch(patch);
		}
	}

	/**
	 * Returns false if any parseProtoc call reports failure, but still processes the remaining
	 * entries.
	 */
	public boolean parsePatch(Protos.Patch patch, Account account) {
		boolean success = true;
		for (int i = 0; i < patch.getCategoryCount(); i++) {
			com.vellavel.abcbacore.protobuf.Protos.Category protocat = patch.getCategory(i);
			// The id arrives as the two 64-bit halves written by Category.buildProtoc.
			UUID id = new UUID(protocat.getIdMostSignificantBits(), protocat.getIdLeastSignificantBits());
			Category category = _categories.get(id);
			if (category == null && protocat.hasName()) {
				// Category created on the other side.
				category = new Category();
				category.setId(id);
				category.setAccount(account);
				category.addToData(true);
			}
			if (category != null) {
				if (!category.parseProtoc(protocat))
					success = false;
			}
			// If protocat has no name, it is a category that was created and that was then removed.
			// So it must not be created.
		}
		return success;
	}

	public void updateSyncVersion() {
		for (Category category : _categories) {
			category.updateSyncVersion();
		}
	}

	/**
	 * Always takes the last element. The loop ends only because each Category.removeFromData
	 * removes the category from its account's collection, so that collection must be this one.
	 */
	public void removeFromData() {
		while (getList().isEmpty() == false) {
			getList().get(getList().size() - 1).removeFromData();
		}
	}
}
