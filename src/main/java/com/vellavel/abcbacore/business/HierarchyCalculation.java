/*
 * Contract for objects that cache derived values, invalidated and recalculated on demand.
 */
package com.vellavel.abcbacore.business;

public interface HierarchyCalculation
{
	public boolean invalidate();
	public boolean calculate();
}
