/*
 * Holds entries in a HashMap plus a SortedList of the same values, so lookups go by key while
 * iteration runs in ascending value order.
 */
package com.vellavel.containers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SortedMap<Key, Value extends Comparable<Value>> implements Iterable<Value>
{
	private Map<Key, Value>		_map = new HashMap<Key, Value>();
	private List<Value>			_list = new SortedList<Value>();

	public Map<Key, Value> map()
	{
		return _map;
	}

	public List<Value> list()
	{
		return _list;
	}

	public Iterator<Value> iterator()
	{
		return _list.iterator();
	}

	public Value get(Key key)
	{
		return _map.get(key);
	}

	public boolean containsKey(Key key)
	{
		return _map.containsKey(key);
	}

	public int size()
	{
		return _list.size();
	}

	public Value put(Key key, Value value)
	{
		// Removing first drops the old value from the sorted list, so replacing a key never leaves
		// two list entries for it.
		Value valueOld = remove(key);

		_map.put(key, value);
		_list.add(value);

		return valueOld;
	}

	public Value remove(Key key)
	{
		Value value = _map.remove(key);
		if(value != null) _list.remove(value);

		return value;
	}

	/**
	 * The list is ordered only on insertion, so values changed in place need this call to restore
	 * the order.
	 */
	public void sort()
	{
		Collections.sort(_list);
	}

	public void clear()
	{
		_map.clear();
		_list.clear();
	}
}
