/*
 * Builds the list of entries shown for an account and holds each entry twice: once for balance
 * order and once as a FriendOrGroupFixedOrder for id order. The friend set stops add(Friend) from
 * adding a friend already covered, alone or through a group.
 */
package com.vellavel.abcbacore.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendsAndGroups
{
  private List<FriendOrGroup> _list = new ArrayList<>();
  private List<FriendOrGroup> _fixedOrderList = new ArrayList<>();
  private Set<Friend> _friends = new HashSet<>();

  public void add(Friend  friend)
  {
    // Unnamed friends are skipped. add(Group) does not check the set, so groups must be added
    // before friends to avoid showing a member twice.
    if (! _friends.contains(friend) && ! friend.getName().isEmpty())
      add(new FriendOrGroup(friend));
  }

  public void add(Group group)
  {
    FriendOrGroup friendOrGroup = null;
    // A group with one member is shown as that friend, and an empty group adds nothing.
    if (group.size() == 1)
      friendOrGroup = new FriendOrGroup(group.getFriends().get(0));
    else if (group.size() > 1)
      friendOrGroup = new FriendOrGroup(group);

    add(friendOrGroup);
  }

  public void add(FriendOrGroup friendOrGroup)
  {
    if (friendOrGroup != null)
    {
      _list.add(friendOrGroup);
      _fixedOrderList.add(FriendOrGroupFixedOrder.BuildFrom(friendOrGroup));

      if (friendOrGroup.isFriend())
        _friends.add(friendOrGroup.getFriend());
      else if (friendOrGroup.isGroup())
        _friends.addAll(friendOrGroup.getGroup().getFriends().getList());
    }
  }

  public void add(Friends friends)
  {
    for (Friend friend : friends.getList())
    {
      add(friend);
    }
  }

  public void add(Groups groups)
  {
    for (Group group : groups.getList())
    {
      add(group);
    }
  }

  public List<FriendOrGroup> getList()
  {
    return _list;
  }

  public List<FriendOrGroup> getFixedOrderList()
  {
    return _fixedOrderList;
  }

  /**
   * Each list is sorted by its own compareTo: balance for the first, id for the second.
   */
  public void sort()
  {
    Collections.sort(_list);
    Collections.sort(_fixedOrderList);
  }

  public void clear()
  {
    _list.clear();
    _fixedOrderList.clear();
    _friends.clear();
  }
}
