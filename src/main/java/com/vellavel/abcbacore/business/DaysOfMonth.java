/*
 * Stores a set of days of the month as bits in a BitData, day d at bit d-1, and can export it as
 * an int mask or comma-separated text.
 */
package com.vellavel.abcbacore.business;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class DaysOfMonth {
    private BitData _data = new BitData();

    public void set(int dayOfMonth) {
        // Days outside 1..31 are ignored.
        if (dayOfMonth < 1 || dayOfMonth > 31) return;

        _data.setBit(dayOfMonth - 1);
    }

    public void setAll() {
        // Sets the low 31 bits, i.e. days 1 to 31.
        setInt(0x7FFFFFFF);
    }

    public void unset(int dayOfMonth) {
        if (dayOfMonth < 1 || dayOfMonth > 31) return;

        _data.unsetBit(dayOfMonth - 1);
    }

    public void unsetAll() {
        setInt(0);
    }

    public void set(int dayOfMonth, boolean iSet) {
        if (iSet) {
            set(dayOfMonth);
        } else {
            unset(dayOfMonth);
        }
    }

    public boolean isDaySet(int dayOfMonth) {
        return _data.isBitSet(dayOfMonth - 1);
    }

    public int getInt() {
        return _data.getInt();
    }

    public void setInt(int iValue) {
        _data.setInt(iValue);
    }

    /**
     * Compares the bit masks; it takes a DaysOfMonth, so it overloads rather than overrides
     * Object.equals.
     */
    public boolean equals(DaysOfMonth iValue) {
        int valueInt = iValue.getInt();
        return (getInt() == valueInt);
    }

    public String getText() {
        List<String> days = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            if (isDaySet(i)) {
                days.add(String.valueOf(i));
            }
        }

        // Example: days 1 and 15 set give "1,15"; an empty set gives "".
        return Joiner.on(",").join(days);
    }
}
