/*
 * Holds an account's friends in an ordered list plus a map by UUID, and forwards bulk work to each
 * friend: cloning, database saving, patch building and parsing, and sync versions. The list and
 * the map must stay in step; add, remove, removeAll and renewIds update both, while changes made
 * through getList bypass the map. generateShortNames derives distinct short names and initials
 * across the list, and parsePatch creates missing friends from incoming protobuf patch entries.
 */
package com.vellavel.abcbacore.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Friends
{
  /**
   * Keeps insertion order; sort reorders it by Friend's natural order.
   */
  List<Friend> _list = new ArrayList<>();
  /**
   * Entries are keyed by the id a friend had when added, so changing an id outside renewIds leaves
   * the old key behind.
   */
  Map<UUID, Friend> _map = new HashMap<>();

  public List<Friend> getList()
  {
    return _list;
  }

  public int size()
  {
    return _list.size();
  }

  public boolean isEmpty()
  {
    return _list.isEmpty();
  }

  public void cloneToData(Account account)
  {
    for (Friend f : _list)
    {
      f.cloneToData(account);
    }
  }

  public void renewIds()
  {
    for (Friend f : _list)
    {
      UUID oldId = f.getId();
      f.setId(UUID.randomUUID());
      // The Id has been renamed. Update the map...
      _map.remove(oldId);
      _map.put(f.getId(), f);
    }
  }

  public boolean isNameExists(String name)
  {
    return (getByName(name) != null);
  }

  public Friend getByName(String name)
  {
    return getByNameIgnoreFriend(name, null);
  }

  public Friend getByNameIgnoreFriend(String name, Friend ignoredFriend)
  {
    Friend friend = null;
    Iterator<Friend> itor = _list.iterator();
    while (friend == null && itor.hasNext())
    {
      Friend f = itor.next();
      // The name match is case-sensitive, and the ignored friend is skipped by reference, so a
      // rename can check for clashes with the others while skipping itself.
      if (f.getName().equals(name) == true && f != ignoredFriend)
        friend = f;
    }
    return friend;
  }

  public void sort()
  {
    Collections.sort(_list);
  }

  public void sortAllotments()
  {
    for (Friend f : _list)
    {
      f.sortAllotments();
    }
  }

  /**
   * For each named friend, raises the level n passed to computeShortName until no other,
   * differently named friend gives the same short name at that level, and does the same for
   * initials with p. Friends whose names differ only by case are not compared, so they can end up
   * with identical short names.
   */
  public void generateShortNames()
  {
    for (Friend f : _list)
    {
      if (f.getName().length() > 0)
      {
        int n = 0;

        String shortName = f.computeShortName(n);
        String initials = f.computeInitials(n);
        int p = 0;

        for (Friend friend2 : _list)
        {
          if (friend2.getName().length() > 0 && friend2 != f && friend2.getName().equalsIgnoreCase(f.getName()) == false)
          {
            while (shortName.equals(friend2.computeShortName(n)))
            {
              n++;
              shortName = f.computeShortName(n);
            }

            // Idem pour les initiales...
            while (initials.equals(friend2.computeInitials(p)))
            {
              p++;
              initials = f.computeInitials(p);
            }
          }
        }

        f.setInitials(initials);
        f.setShortName(shortName);
      }
    }
  }

  public void setRecursiveDbAction(DbObject.Action action)
  {
    for (Friend f : _list)
    {
      f.setDbAction(action);
    }
  }

  public void saveToExternalDb(SQLiteDatabase db)
  {
    for (Friend f : _list)
    {
      f.saveToExternalDb(db);
    }
  }

  public void saveToDb(SQLiteDatabase db)
  {
    Iterator<Friend> itorPers = _list.iterator();
    while (itorPers.hasNext() == true)
    {
      Friend ai = itorPers.next();
      // Restarting also visits earlier friends again, so the loop ends only once a full pass gets
      // no true from saveToDb.
      if (ai.saveToDb(db) == true)
      {
        // _list may have been modified by the save,
        // this invalidates iterator !   ==> need to renew it.
        itorPers = _list.iterator();
      }
    }
  }

  /**
   * Cached count of friends stored in the database; it starts at 0 and changes only in
   * updateDbCount.
   */
  private int _dbCount = 0;

  public void updateDbCount()
  {
    _dbCount = 0;
    for (Friend p : _list)
    {
      if (p.isInDb() == true)
      {
        _dbCount++;
      }
    }
  }

  public int getCountInDb()
  {
    return _dbCount;
  }

  public Friend get(UUID id)
  {
    return _map.get(id);
  }

  public Friend get(int index)
  {
    return _list.get(index);
  }

  public boolean exists(UUID id)
  {
    return _map.containsKey(id);
  }

  public void add(Friend friend)
  {
    _list.add(friend);
    // A duplicate id replaces the map entry but adds a second list entry.
    _map.put(friend.getId(), friend);
  }

  public void add(Friends friends)
  {
    for (Friend p : friends.getList())
    {
      add(p);
    }
  }

  public void remove(Friend friend)
  {
    _list.remove(friend);
    _map.remove(friend.getId());
  }

  public void removeAll()
  {
    _list.clear();
    _map.clear();
  }

  public void removeFromDb()
  {
    for (Friend f : _list)
    {
      f.removeFromDb();
    }
  }

  public void initFriendsFromPhone(Context context)
  {
    for (Friend f : _list)
    {
      f.initContactFromPhone(context);
    }
  }

  // protoc management ////////////////////////////////////////////////////////////////


  public void buildPatch(Protos.Patch.Builder patch)
  {
    for (Friend f : _list)
    {
      f.buildPatch(patch);
    }
  }

  public boolean parsePatch(Protos.Patch patch, Account account)
  {
    boolean ret = true;
    for (int i = 0; i < patch.getFriendCount(); i++)
    {
      Protos.Friend fProto = patch.getFriend(i);

      // The proto carries the UUID as two longs, rebuilt in most-significant, then
      // least-significant order.
      UUID id = new UUID(fProto.getIdMostSignificantBits(), fProto.getIdLeastSignificantBits());
      Friend friend = _map.get(id);
      // An unknown id creates a friend only when the entry has a name; unknown entries without one
      // are skipped and leave ret true.
      if (friend == null && fProto.hasName())
      {
        friend = new Friend();
        friend.setId(id);
        friend.setAccount(account);
        friend.addToData(true);
      }

      if (friend != null)
      {
        // Parsing continues after a failure so every entry is applied, but a single failure makes
        // the whole result false.
        if (friend.parseProtoc(fProto) == false)
          ret = false;
      }
    }
    return ret;
  }

  public void updateSyncVersion()
  {
    for (Friend f : _list)
    {
      f.updateSyncVersion();
    }
  }

  public void removeFromData()
  {
    // Always removes the last friend; the loop ends only because removeFromData takes that friend
    // out of this list.
    while (getList().isEmpty() == false)
    {
      getList().get(getList().size() - 1).removeFromData();
    }
  }
}
