/*
 * An ArrayList whose add(T) inserts each item at its ordered place by a linear scan, keeping the
 * list ascending by compareTo.
 */
package com.vellavel.containers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("hiding")
public class SortedList<T extends Comparable<T>> extends ArrayList<T> implements List<T>
{
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(T a_item)
	{
		if(isEmpty())
		{
			super.add(a_item);	// the first element
		}
		else
		{
			Iterator<T> itor = iterator();
			int nID = 0;
			boolean bAdded = false;
			while(!bAdded && itor.hasNext())
			{
				T item = itor.next();

				// Stops at the first element not less than the new one, so with [1, 3, 5] adding 3
				// goes to index 1.
				if(item.compareTo(a_item) >= 0)
				{
					add(nID, a_item);
					bAdded = true;
				}

				++nID;
			}

			if(!bAdded) add(nID, a_item);
		}

		return true;
	}
}
