/*
 * Stores a set of weekdays as bits in a BitData, one bit per DayOfWeek ordinal, and can export it
 * as an int mask or as localized text.
 */
package com.vellavel.abcbacore.business;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class DaysOfWeek
{
	private BitData _data = new BitData();
	
	public void set(DayOfWeek iDay)
	{
		// Monday is bit 0 and Sunday bit 6.
		_data.setBit(iDay.ordinal());
	}
	
	public void setAll()
	{
		// Sets the low seven bits, one per weekday.
		setInt(0x0000007F);
	}
	
	public void unset(DayOfWeek iDay)
	{
		_data.unsetBit(iDay.ordinal());
	}
	
	public void unsetAll()
	{
		setInt(0);
	}
	
	public void set(DayOfWeek iDay, boolean iSet)
	{
		if (iSet)
		{
			set(iDay);
		}
		else
		{
			unset(iDay);
		}
	}
	
	public boolean isDaySet(DayOfWeek iDay)
	{
		return _data.isBitSet(iDay.ordinal());
	}
	
	public int getInt()
	{
		return _data.getInt();
	}
	
	public void setInt(int iValue)
	{
		_data.setInt(iValue);
	}

	public boolean equals(DaysOfWeek iValue)
	{
		int valueInt = iValue.getInt();
		return (getInt() == valueInt);
	}

	public String getText()
	{
		List<String> days = new ArrayList<>();
		DayOfWeek values[] = DayOfWeek.values();
		for (DayOfWeek day : values)
		{
			if (isDaySet(day))
			{
				days.add(day.getDisplayName());
			}
		}

		// Names are in Monday-first order in the default locale, e.g. "Monday,Friday"; an empty
		// set gives "".
		return Joiner.on(",").join(days);
	}
}
