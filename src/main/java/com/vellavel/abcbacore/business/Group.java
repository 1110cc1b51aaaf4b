/*
 * Models a group of friends whose totals are worked out lazily from its members: expense,
 * participation, the statistics figures, the default coefficient, the extremes of per-friend
 * operation balance and per-category participation. invalidate clears the cached state and passes
 * the change up to the account. calculate rebuilds every total by first calculating each friend.
 * addFriend and removeFriend keep each friend's back-link to its group in step with the friends
 * list, and can save the friend. Groups sort by balance, meaning expense minus participation.
 */
package com.vellavel.abcbacore.business;

import android.widget.ImageView;

import com.vellavel.abcbacore.R;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Group implements HierarchyCalculation, Comparable<Group>
{
	/**
	 * Mutable holder, so a category total can be added to in place without putting the map entry
	 * back.
	 */
	public class DoubleValue
	{
		public double  _value = 0;
	}
	
	private Friends                   _friends = new Friends();
	private String                    _name = "";
	private double                    _expense = 0;
	private double                    _participation = 0;
	private double                    _defaultCoefficient = 0;
	private double                    _statExpense = 0;
	private double                    _statParticipation = 0;
	/**
	 * Both extremes are reset to 0 before each calculation, so the maximum is never below 0 and
	 * the minimum never above 0.
	 */
	private double                    _maxOperationBalance = 0;
	private double                    _minOperationBalance = 0;
	/**
	 * Keys survive recalculation: values are set back to zero, not removed, so a category no
	 * friend uses any more stays with 0.
	 */
	private Map<Category, DoubleValue> _categoryParticipations = new HashMap<Category, DoubleValue>();
	/**
	 * Starts false so the first calculate call computes the totals.
	 */
	private boolean                   _valid = false;
	
	public Group(String name)
	{
		_name = name;
	}

	@Override
	public Group clone()
	{
    	return new Group(this.getName());
	}

	public Group cloneToData(Account account)
	{
		return this.clone();
	}

	public int size()
	{
		return _friends.size();
	}

	public boolean isEmpty()
	{
		return _friends.isEmpty();
	}

	/**
	 * Read from the first friend; null when the group has no friends.
	 */
	public Account getAccount()
	{
		Account account = null;
		if(!_friends.isEmpty())
		{
			account = _friends.get(0).getAccount();
		}
		return account;
	}

	public Friends getFriends()
	{
		return _friends;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String val)
	{
		_name = val;
	}

	public double getExpense()
	{
		return _expense;
	}
	
	public double getStatExpense()
	{
		return _statExpense;
	}
	
	public void setExpense(double val)
	{
		_expense = val;
	}
	
	public double getStatParticipation()
	{
		return _statParticipation;
	}

	public double getParticipation()
	{
		return _participation;
	}
	
	public void setParticipation(double val)
	{
		_participation = val;
	}

	public double getDefaultCoefficient()
	{
		return _defaultCoefficient;
	}
	
	public void setDefaultCoefficient(double val)
	{
		_defaultCoefficient = val;
	}

	public void addDefaultCoefficient(double val)
	{
		_defaultCoefficient = _defaultCoefficient + val;
	}

	public void getIcon(ImageView imageView, boolean small)
	{
		if(small)
			imageView.setImageResource(R.drawable.ic_contact_black);
		else
			imageView.setImageResource(R.drawable.ic_contact_white);
	}

	public void getIcon(ImageTextButton button)
	{
		button.setImage(R.drawable.ic_contact_white);
	}
	
	@Override
	public String toString()
	{
		return this.getName();
	}
	
	public Map<Category, DoubleValue> getCategoryParticipations()
	{
		return _categoryParticipations;
	}
	
	public double getMaxOperationBalance()
	{
		return _maxOperationBalance;
	}
	
	public double getMinOperationBalance()
	{
		return _minOperationBalance;
	}
	
	/**
	 * Returns whether the group was valid before. It only forwards to the account on a
	 * valid-to-invalid change, so repeated calls stop at levels that are already invalid.
	 */
	@Override
	public boolean invalidate()
	{
		boolean valid = _valid;
		if(valid)
		{
			_valid = false;
			if(!_friends.getList().isEmpty())
			{
				_friends.getList().get(0).getAccount().invalidate();
			}
		}
		return valid;
	}
	
	/**
	 * Returns true only when a recalculation actually ran; a valid group keeps its cached values.
	 */
	@Override
	public boolean calculate()
	{
		if(!_valid)
		{
			_statExpense = 0;
			_expense = 0;
			_statParticipation = 0;
			_participation = 0;
			_defaultCoefficient = 0;
			_minOperationBalance = 0;
			_maxOperationBalance = 0;
			// Category keys are kept and only zeroed, so the loop below can accumulate into them.
			invalidateCategoryParticipations();
			for(Friend friend : _friends.getList())
			{
				// Friends with an empty name are skipped entirely, including for category totals.
				if(friend.getName().length() > 0)
				{
					// The friend is calculated first so the values read below are current.
					friend.calculate();
					// Only friends stored in the database feed the scalar totals, but category
					// participations below are summed for every named friend.
					if(friend.isInDb())
					{
						// Example: expense 50 and participation 80 give -30, which becomes the new
						// minimum if it is below the current one.
						double operationBalance = friend.getExpense() - friend.getParticipation();
						if(operationBalance > _maxOperationBalance)
							_maxOperationBalance = operationBalance;
						if(operationBalance < _minOperationBalance)
							_minOperationBalance = operationBalance;
						_expense += friend.getExpense();
						_participation += friend.getParticipation();
						_statExpense += friend.getStatExpense();
						_statParticipation += friend.getStatParticipation();
						_defaultCoefficient += friend.getDefaultCoefficient();
					}
					Iterator<Map.Entry<Category, Friend.DoubleValue>> iter = friend.getCategoryParticipations().entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry<Category, Friend.DoubleValue> entry = iter.next();
						Category category = entry.getKey();
						double value = entry.getValue()._value;
						DoubleValue groupValue = _categoryParticipations.get(category);
						if(groupValue == null)
						{
							groupValue = new DoubleValue();
							_categoryParticipations.put(category, groupValue);
						}
						groupValue._value = groupValue._value + value;
					}
				}
			}
			_valid = true;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void sortFriends()
	{
		// Sorts in place with the friends' natural ordering.
		Collections.sort(_friends.getList());
	}
	
	/**
	 * The back-link is always set; the database is written only when update is true and the friend
	 * is already stored.
	 */
	public void addFriend(Friend friend, boolean update)
	{
		friend.setGroup(this);
		_friends.add(friend);
		if(update && friend.isInDb())
			friend.insertOrUpdateDb();
	}
	
	public void removeFriend(Friend friend, boolean update)
	{
		friend.setGroup(null);
		_friends.remove(friend);
		if(update && friend.isInDb())
			friend.insertOrUpdateDb();
		// Removing the last friend also takes the group out of the account's groups, through the
		// removed friend's account.
		if(_friends.getList().isEmpty())
		{
			friend.getAccount().getGroups().remove(this);
		}
	}
	
	/**
	 * Takes the first entry on every pass instead of iterating, because removeFriend changes the
	 * friends collection during the loop.
	 */
	public void removeAllFriends(boolean update)
	{
		List<Friend> list = _friends.getList();
		while(list.size() > 0)
		{
			Friend friend = list.get(0);
			removeFriend(friend, update);
		}
	}
	
	/**
	 * Keeps every key and sets each value to 0.
	 */
	public void invalidateCategoryParticipations()
	{
		for (Map.Entry<Category, DoubleValue> entry : _categoryParticipations.entrySet())
		{
			DoubleValue doubleValue = entry.getValue();
			doubleValue._value = 0;
		}
	}

	/**
	 * Compares expense minus participation. Example: 100 - 60 = 40 against 30 - 20 = 10 gives 1,
	 * so an ascending sort puts the lowest balance first.
	 */
	@Override
	public int compareTo(Group group)
	{
		int sign = 0;
		double balance1 = this._expense - this._participation;
		double balance2 = group._expense - group._participation;
		if(balance1 > balance2) sign = 1;
		else if(balance1 < balance2) sign = -1;
		return sign;
	}
}
