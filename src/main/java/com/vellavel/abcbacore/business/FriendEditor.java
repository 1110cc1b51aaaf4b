/*
 * Snapshots a Friend's editable fields when setFriend is called, so that later edits made directly
 * on that Friend can be detected with hasChanged, undone with revertChanges, or committed with
 * applyChanges. The group is remembered by name, not by reference, and is looked up again in the
 * owning account's groups on revert and apply; an empty string stands for no group. setFriend must
 * come first: until then the null-guarded methods do nothing, and hasDefaultCoefficientChanged
 * reads the friend without a guard.
 */
package com.vellavel.abcbacore.business;

public class FriendEditor implements DataObjectEditor
{
  /**
   * The friend being edited; it stays null until setFriend.
   */
  Friend _friend = null;
  private Contact _initialContact;
  private String _initialName;
  private int _initialEmailIndex;
  private String _initialEmail;
  private int _initialMobileIndex;
  private String _initialMobile;
  private double _initialDefaultCoefficient;
  /**
   * Name of the group at snapshot time, or an empty string when the friend had none.
   */
  private String _initialGroup;


  public void setFriend(Friend friend)
  {
    _friend = friend;

    // The contact is kept by reference and compared with != later, so hasChanged only sees it
    // change when a different Contact object is set.
    _initialContact = friend.getContact();
    _initialName = friend.getName();
    _initialEmailIndex = friend.getEmailIndex();
    _initialEmail = friend.getEmail();
    _initialMobileIndex = friend.getMobileIndex();
    _initialMobile = friend.getMobile();
    _initialDefaultCoefficient = friend.getDefaultCoefficient();

    // For example, a friend in a group named Home yields "Home", and an ungrouped friend yields an
    // empty string.
    if (friend.getGroup() == null)
    {
      _initialGroup = "";
    }
    else
    {
      _initialGroup = friend.getGroup().getName();
    }
  }

  public Friend getFriend()
  {
    return _friend;
  }

  public boolean hasDefaultCoefficientChanged()
  {
    // Exact double comparison: any value that differs from the snapshot, however slightly, counts
    // as a change.
    return _friend.getDefaultCoefficient() != _initialDefaultCoefficient;
  }


  @Override
  public void applyChanges()
  {
    // The old group is invalidated before the friend, so it drops the friend's participation
    // before the friend gets one in its current group. When the lookup by the saved name yields
    // null, only the friend is invalidated.
    if (_friend != null)
    {
      // First, we retrieve the initial group of the friend...
      Group g = _friend.getAccount().getGroups().get(_initialGroup);
      if (g != null)
      {
        // If the initial group was not null, we invalidate it so that is
        // gets recalculated and removes its participation to the friend...
        g.invalidate();
      }

      // We invalidate the friend so that it gets a participation in its
      // newly selected group...
      _friend.invalidate();
    }
  }

  @Override
  public void revertChanges()
  {
    if (_friend != null)
    {
      // Fields are put back as they were without invalidating anything; the caller decides whether
      // a recalculation is needed.
      _friend.setContact(_initialContact);
      _friend.setName(_initialName);
      _friend.setEmail(_initialEmail);
      _friend.setEmailIndex(_initialEmailIndex);
      _friend.setMobile(_initialMobile);
      _friend.setMobileIndex(_initialMobileIndex);
      _friend.setDefaultCoefficient(_initialDefaultCoefficient);

      // Restore the initial group...
      if (_initialGroup.isEmpty() == true)
      {
        _friend.setGroup(null);
      }
      else
      {
        // The Group object itself was never stored, so it is looked up again in the account by the
        // saved name.
        _friend.setGroup(_friend.getAccount().getGroups().get(_initialGroup));
      }
    }
  }

  @Override
  public boolean hasChanged()
  {
    // Fields are checked in a fixed order, and testing stops once one differs. Name, email and
    // mobile use equals, so the friend must return non-null values for them.
    boolean ret = false;
    if (_friend != null)
    {
      ret = false;
      if (_friend.getContact() != _initialContact)
        ret = true;

      if (ret == false)
      {
        if (_friend.getName().equals(_initialName) == false)
        {
          ret = true;
        }
      }

      if (ret == false)
      {
        if (_friend.getEmailIndex() != _initialEmailIndex)
        {
          ret = true;
        }
      }

      if (ret == false)
      {
        if (_friend.getEmail().equals(_initialEmail) == false)
        {
          ret = true;
        }
      }

      if (ret == false)
      {
        if (_friend.getMobileIndex() != _initialMobileIndex)
        {
          ret = true;
        }
      }

      if (ret == false)
      {
        if (_friend.getMobile().equals(_initialMobile) == false)
        {
          ret = true;
        }
      }

      if (ret == false)
      {

        if (_friend.getDefaultCoefficient() != _initialDefaultCoefficient)
        {
          ret = true;
        }
      }

      // The group is compared by name. Being ungrouped now with an empty snapshot counts as
      // unchanged, and so does a different Group object that has the same name.
      if (ret == false)
      {
        if (_friend.getGroup() == null)
        {
          if (_initialGroup.isEmpty() == false)
          {
            // friend was originally grouped and it is no longer grouped.
            ret = true;
          }
        }
        else
        {
          if (_friend.getGroup().getName().equals(_initialGroup) == false)
          {
            // friend switches from one group to another...
            ret = true;
          }
        }
      }

    }
    return ret;
  }
}
