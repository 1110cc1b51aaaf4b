/*
 * Holds groups in a list that keeps their order and in a map keyed by name for lookup, and add
 * skips any name already present. sort orders the groups by balance and then the friends inside
 * each group.
 */
package com.vellavel.abcbacore.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Groups
{
	List<Group>           _list = new ArrayList<Group>();
	Map<String, Group> _map = new HashMap<String, Group>();

	public List<Group> getList()
	{
		return _list;
	}
	
	public void cloneToData(Account account)
	{
		for(Group group : _list)
		{
			group.cloneToData(account);
		}
	}
	
	public void sort()
	{
		Collections.sort(_list);
		sortFriends();
	}
	
	public void sortFriends()
	{
		for(Group group : _list)
		{
			group.sortFriends();
		}
	}

	/**
	 * Never returns null: an unknown name creates a new empty group and registers it.
	 */
	public Group get(String name)
	{
		Group group = null;
		if(_map.containsKey(name))
		{
			group = _map.get(name);
		}
		else
		{
			group = new Group(name);
			this.add(group);
		}
		return group;
	}

	/**
	 * Linear search by name; returns -1 when no group matches.
	 */
	public int getListIndex(String name)
	{
		int index = -1;
		for(int i = 0; i < _list.size(); i++)
		{
			if(_list.get(i).getName().equals(name))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public boolean exists(String name)
	{
		return _map.containsKey(name);
	}

	/**
	 * Duplicates are judged by name, so a second group with the same name is ignored silently.
	 */
	public void add(Group group)
	{
		if(!this.exists(group.getName()))
		{
			_list.add(group);
			_map.put(group.getName(), group);
		}
	}
	
	public void add(Groups list)
	{
		for(Group group : list.getList())
		{
			add(group);
		}	
	}

	public void remove(Group group)
	{
		_list.remove(group);
		_map.remove(group.getName());
	}

	public void removeAll()
	{
		_list.clear();
		_map.clear();
	}
}
