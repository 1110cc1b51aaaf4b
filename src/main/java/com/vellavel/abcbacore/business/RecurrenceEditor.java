/*
 * Edits a recurrence in place while keeping a same-id snapshot taken in setRecurrence, which must
 * be called first. Reverting copies the snapshot back, and applying bumps the version through the
 * account.
 */
package com.vellavel.abcbacore.business;

public class RecurrenceEditor implements DataObjectEditor
{
	Recurrence _recurrence = null;
	Recurrence _initialRecurrence = null;

	public RecurrenceEditor()
	{
	}

	public void setRecurrence(Recurrence recurrence)
	{
		_recurrence = recurrence;
		_initialRecurrence = (Recurrence) _recurrence.clone();
	}

	public Recurrence getRecurrence()
	{
		return _recurrence;
	}

	@Override
	public void applyChanges()
	{
		_recurrence.setDataUpdated();
		_recurrence.invalidate();
	}

	@Override
	public void revertChanges()
	{
		_initialRecurrence.copyTo(_recurrence);
	}

	@Override
	public boolean hasChanged()
	{
		return !_recurrence.equals(_initialRecurrence);
	}
}
