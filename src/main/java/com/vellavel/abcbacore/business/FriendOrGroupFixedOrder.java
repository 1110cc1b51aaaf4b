/*
 * Same wrapper as FriendOrGroup, but sorted by id text, which gives an order that does not move as
 * balances change.
 */
package com.vellavel.abcbacore.business;

public class FriendOrGroupFixedOrder extends FriendOrGroup
{
  public FriendOrGroupFixedOrder(Friend friend)
  {
    super(friend);
  }
  public FriendOrGroupFixedOrder(Group group)
  {
    super(group);
  }

  /**
   * Rewraps the same friend or group; returns null when the source wraps neither.
   */
  public static FriendOrGroupFixedOrder BuildFrom(FriendOrGroup friendOrGroup)
  {
    FriendOrGroupFixedOrder ret = null;
    if (friendOrGroup.isFriend() == true)
      ret = new FriendOrGroupFixedOrder(friendOrGroup.getFriend());
    else if (friendOrGroup.isGroup() == true)
      ret = new FriendOrGroupFixedOrder(friendOrGroup.getGroup());

    return ret;
  }

  @Override
  public int compareTo(FriendOrGroup other)
  {
    // Order by id...
    return this.getId().compareTo(other.getId());
  }
}
