/*
 * Groups wallet history entries, kept sorted, under one date key and orders groups by that key.
 */
package com.vellavel.abcbacore.business;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.containers.SortedList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateWalletOperations implements Comparable<DateWalletOperations>
{
	/**
	 * Six-digit year, month and day keys compare as strings in date order within one century; the
	 * formatter is shared by all instances.
	 */
	public static SimpleDateFormat DateKeyFormat = new SimpleDateFormat("yyMMdd", Locale.US);

	public String _date;
	public List<CashAmount.History> _operations = new SortedList<>();

	public DateWalletOperations(String iDate) { _date = iDate;	}
	public DateWalletOperations(Date iDate) { _date = DateKeyFormat.format(iDate); }

	/**
	 * The direction follows the app-wide sort setting at the moment of each comparison.
	 */
	public int compareTo(DateWalletOperations other)
	{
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
