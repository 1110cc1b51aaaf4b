/*
 * Takes a snapshot of a category's icon, name and description when setCategory is called, so an
 * edit can be detected by comparison or undone by restoring those values. With no category set,
 * hasChanged returns false and the other methods do nothing.
 */
package com.vellavel.abcbacore.business;

public class CategoryEditor implements DataObjectEditor {
	private Category _category;
	private String _initialIcon, _initialName, _initialDescription;

	public void setCategory(Category category) {
		_category = category;
		_initialIcon = category.getIcon();
		_initialName = category.getName();
		_initialDescription = category.getDescription();
	}

	public Category getCategory() {
		return _category;
	}

	@Override
	public boolean hasChanged() {
		boolean changed;
		if (_category != null) {
			changed = false;
			if (!_category.getIcon().equals(_initialIcon))
				changed = true;
			if (!changed && !_category.getName().equals(_initialName))
				changed = true;
			if (!changed && !_category.getDescription().equals(_initialDescription))
				changed = true;
		}
		else
			changed = false;
		return changed;
	}

	@Override
	public void applyChanges() {
		if (_category != null) {
			_category.invalidate();
		}
	}

	@Override
	public void revertChanges() {
		// Restores through the setters, which also clear the account's default-list cache.
		if (_category != null) {
			_category.setIcon(_initialIcon);
			_category.setName(_initialName);
			_category.setDescription(_initialDescription);
		}
	}
}
