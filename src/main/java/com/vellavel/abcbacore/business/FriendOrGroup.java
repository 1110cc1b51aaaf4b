/*
 * Wraps either a single Friend or a Group behind one type, so lists can show, sort and query both
 * alike. The constructors set at most one of the two fields. Each accessor branches on isFriend,
 * then isGroup, and returns an empty string, zero, null or false when neither holds. The natural
 * order sorts by balance (expense minus participation), ascending; FriendOrGroupFixedOrder
 * overrides it to sort by id.
 */
package com.vellavel.abcbacore.business;

import android.widget.ImageView;

import com.vellavel.abcbacore.R;

import java.util.Iterator;

public class FriendOrGroup implements Comparable<FriendOrGroup>
{
  private Friend _friend;
  private Group _group;

  public FriendOrGroup(Friend friend)
  {
    _friend = friend;
    _group = null;
  }

  public FriendOrGroup(Group group)
  {
    _friend = null;
    _group = group;
  }

  public boolean isFriend()
  {
    return _friend != null;
  }

  public boolean isGroup()
  {
    return _group != null;
  }

  public Friend getFriend()
  {
    return _friend;
  }

  public Group getGroup()
  {
    return _group;
  }

  public double getBalance()
  {
    // Positive when more was spent than owed: for example, an expense of 50 and a participation of
    // 30 give 20.
    double value = 0;
    if (isFriend() == true)
    {
      value = _friend.getExpense() - _friend.getParticipation();
    }
    else if (isGroup() == true)
    {
      value = _group.getExpense() - _group.getParticipation();
    }

    return value;
  }


  // A friend must have a non empty name and a group must not be empty...
  public boolean isValid()
  {
    // A wrapper that holds neither a friend nor a group stays valid, since both checks are
    // skipped.
    boolean ret = true;
    if (isFriend() && _friend.getName().isEmpty() == true)
    {
      ret = false;
    }

    if (isGroup() && _group.isEmpty() == true)
    {
      ret = false;
    }

    return ret;
  }

  public String getName()
  {
    String name = "";
    if (isFriend() == true)
    {
      name = _friend.getName();
    }
    else if (isGroup() == true)
    {
      name = _group.getName();
    }

    return name;
  }

  /**
   * Groups have no separate short name, so their full name is used.
   */
  public String getShortName()
  {
    String name = "";
    if (isFriend() == true)
    {
      name = _friend.getShortName();
    }
    else if (isGroup() == true)
    {
      name = _group.getName();
    }
    return name;
  }

  public Account getAccount()
  {
    Account account = null;
    if (isFriend() == true)
    {
      account = _friend.getAccount();
    }
    else if (isGroup() == true)
    {
      account = _group.getAccount();
    }

    return account;
  }

  public void getIcon(ImageView ivIcon, boolean smallIcon)
  {
    if (isFriend() == true)
    {
      _friend.getIcon(ivIcon, smallIcon);
    }
    else if (isGroup() == true)
    {
      // Small icons use the black drawable and large ones the white.
      if (smallIcon == true)
        ivIcon.setImageResource(R.drawable.ic_action_group_black);
      else
        ivIcon.setImageResource(R.drawable.ic_action_group_white);
    }
  }

  /**
   * Friends are identified by their UUID as text and groups by their name, so the fixed order
   * compares both as plain strings.
   */
  public String getId()
  {
    if (isFriend() == true)
    {
      return getFriend().getId().toString();
    }
    else
    {
      return this.getName();
    }
  }

  public int getOperationCount()
  {
    // For a group, the count is the sum over its members: members with 2 and 3 allotments give 5.
    int count = 0;
    if (isFriend() == true)
    {
      count = _friend.getAllotments().size();
    }
    else if (isGroup() == true)
    {
      for (Friend f : _group.getFriends().getList())
      {
        count += f.getAllotments().size();
      }
    }

    return count;
  }

  public boolean hasSeveralOperations()
  {
    // True when at least one allotment exists; for a group, the loop stops at the first member
    // that has one.
    boolean ret = false;
    if (isFriend() == true)
    {
      ret = _friend.getAllotments().isEmpty() == false;
    }
    else if (isGroup() == true)
    {
      Iterator<Friend> itor = _group.getFriends().getList().iterator();
      while (ret == false && itor.hasNext())
      {
        ret = itor.next().getAllotments().isEmpty() == false;
      }
    }

    return ret;
  }


  @Override
  public String toString()
  {
    return getName();
  }

  @Override
  public int compareTo(FriendOrGroup other)
  {
    // Order by balance, ascending...
    double bal1 = getBalance();
    double bal2 = other.getBalance();

    // Equal balances give 0, and Collections.sort is stable, so ties keep their insertion order.
    return bal1 > bal2 ? 1 : (bal1 < bal2 ? -1 : 0);
  }
}
