package com.vellavel.abcbacore.business;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.containers.SortedList;

import java.util.Date;
import java.util.List;

// List of operations/ incomes/ expenses for a given date (given by the key)

public class DateOperations implements Comparable<DateOperations>
{
	/**
	 * Key from Operation.getDateKey; ordering uses the string order of this key, so the key format
	 * must sort like dates.
	 */
	public String _date;
	public List<Operation> _operations = new SortedList<>();

	public DateOperations(String iDate) { _date = iDate; }
	public DateOperations(Date iDate) { _date = Operation.getDateKey(iDate); }

	public int compareTo(DateOperations other)
	{
		// The sort setting is read on each comparison, so changing it requires re-sorting existing
		// lists.
		if (AppAbcba.isSortAscending())
		{
			return _date.compareTo(other._date);
		}
		else
		{
			// descending: inverted parameters
			return other._date.compareTo(_date);
		}
	}
}
