/*
 * Stores values under a pair of keys and keeps three views in step: an index from first key to
 * second key, a mirror index from second key to first key, and a list of values in insertion
 * order. put writes to all three only when the pair is new, and remove takes the value out of each
 * of them; size and iteration come from the list.
 */
package com.vellavel.containers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PairMap<Key1, Key2, Value>
{
	private Map<Key1, Map<Key2, Value>>	_map1 = new HashMap<Key1, Map<Key2, Value>>();
	private Map<Key2, Map<Key1, Value>>	_map2 = new HashMap<Key2, Map<Key1, Value>>();
	/**
	 * Values in the order they were added; size() and iterator() read from here, not from the
	 * maps.
	 */
	private List<Value>					_list = new ArrayList<Value>();

	public Map<Key1, Value> mapOfFirst(Key2 key2)
	{
		return _map2.get(key2);
	}

	public Map<Key2, Value> mapOfSecond(Key1 key1)
	{
		return _map1.get(key1);
	}

	/**
	 * Returns the list field itself, so changes made through it do not reach either map.
	 */
	public List<Value> list()
	{
		return _list;
	}

	public Iterator<Value> iterator()
	{
		return _list.iterator();
	}

	public Value get(Key1 keyFirst, Key2 keySecond)
	{
		Map<Key2, Value> map = _map1.get(keyFirst);
		// Null both when the first key is unknown and when the pair is absent.
		return (map != null) ? map.get(keySecond) : null;
	}

	public boolean containsFirstKey(Key1 keyFirst)
	{
		return _map1.containsKey(keyFirst);
	}

	public boolean containsSecondKey(Key2 keySecond)
	{
		return _map2.containsKey(keySecond);
	}

	public boolean containsKeys(Key1 keyFirst, Key2 keySecond)
	{
		Map<Key2, Value> map = _map1.get(keyFirst);
		return (map != null) ? map.containsKey(keySecond) : false;
	}

	public int size()
	{
		return _list.size();
	}

	/**
	 * Returns false and keeps the stored value when the pair already exists; for example putting
	 * (a, b, 1) then (a, b, 2) leaves 1.
	 */
	public boolean put(Key1 keyFirst, Key2 keySecond, Value value)
	{
		Map<Key2, Value> map = _map1.get(keyFirst);
		if(map == null)
		{
			map = new HashMap<Key2, Value>();
			_map1.put(keyFirst, map);
		}

		boolean bResult = false;
		if(!map.containsKey(keySecond))
		{
			map.put(keySecond, value);
			bResult = true;
		}

		if(bResult)
		{
			Map<Key1, Value> mapKey = _map2.get(keySecond);
			if(mapKey == null)
			{
				mapKey = new HashMap<Key1, Value>();
				_map2.put(keySecond, mapKey);
			}

			if(!mapKey.containsKey(keyFirst)) mapKey.put(keyFirst, value);

			_list.add(value);
		}

		return bResult;
	}

	public Value remove(Key1 keyFirst, Key2 keySecond)
	{
		Map<Key2, Value> map1 = _map1.get(keyFirst);
		Value value = (map1 != null) ? map1.remove(keySecond) : null;

		if(value != null)
		{
			Map<Key1, Value> map2 = _map2.get(keySecond);
			if(map2 != null) map2.remove(keyFirst);
			_list.remove(value);
		}

		return value;
	}

	public void clear()
	{
		_map1.clear();
		_map2.clear();
		_list.clear();
	}
}
