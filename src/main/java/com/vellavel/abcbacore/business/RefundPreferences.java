/*
 * Indexes the account's refund preferences by source, with one SortedMap keyed by priority per
 * source friend and per source group, plus a flat list for bulk work. Refund.selectCandidates
 * calls selectToCandidate to turn these preferences into a payee index. add and remove keep the
 * maps and the list in step; setPreference builds a preference from friend-or-group choices, and
 * parsePatch rebuilds the set from a protobuf patch. The bulk methods walk _allPreferences to set
 * database actions, save, build patches and update sync versions. _valid is a flag that invalidate
 * clears and calculate sets.
 */
package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.protobuf.Protos;
import com.vellavel.containers.SortedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RefundPreferences implements HierarchyCalculation {
    /**
     * index points into the toCandidates list that was passed in; priority is the priority of the
     * preference that matched.
     */
    public class CandidateSelection {
        int index;
        int priority;
    }

    /**
     * add puts a preference with a source group only into the group map, and every other
     * preference into the friend map.
     */
    Map<Friend, SortedMap<Integer, RefundPreference>>       _fromFriendPreferences = new HashMap<Friend, SortedMap<Integer, RefundPreference>>();
    Map<Group, SortedMap<Integer, RefundPreference>>        _fromGroupPreferences = new HashMap<Group, SortedMap<Integer, RefundPreference>>();
    List<RefundPreference>                                  _allPreferences = new ArrayList<RefundPreference>();
    Account                                                 _account;

    public RefundPreferences(Account account) {
        this._account = account;
    }

    // Hierarchy part
    private boolean     _valid = false;

    public boolean      isValid() { return _valid; }

    /**
     * Returns null when the source is neither a friend nor a group, has no preferences, or none of
     * its targets is among the candidates. Example: if the first preference names friend B, the
     * next names friend C, and only C is a payee candidate, the result is C's position with the
     * second preference's priority.
     */
    public CandidateSelection selectToCandidate(FriendOrGroup fromFriendOrGroup, List<Refund.Candidate> toCandidates) {
        // find refund preferences in the source candidate
        SortedMap<Integer, RefundPreference> refundPreferences = null;
        if (fromFriendOrGroup.isFriend())
            refundPreferences = _fromFriendPreferences.get(fromFriendOrGroup.getFriend());
        else if (fromFriendOrGroup.isGroup())
            refundPreferences = _fromGroupPreferences.get(fromFriendOrGroup.getGroup());

        if (refundPreferences != null) {
            // preferences are sorted by priority, the first matching one wins
            Iterator<RefundPreference> iterator = refundPreferences.iterator();
            while (iterator.hasNext()) {
                RefundPreference refundPreference = iterator.next();

                int indexInCandidateList;
                // A preference with a target group matches only a group candidate holding the same
                // Group object; its toFriend is not consulted in that case.
                if (refundPreference.getToGroup() == null)
                    indexInCandidateList = indexInCandidateList(refundPreference.getToFriend(), toCandidates);
                else
                    indexInCandidateList = indexInCandidateList(refundPreference.getToGroup(), toCandidates);

                if (indexInCandidateList >= 0) {
                    CandidateSelection selection = new CandidateSelection();
                    selection.index = indexInCandidateList;
                    selection.priority = refundPreference.getPriority();
                    return selection;
                }
            }
        }
        return null;
    }

    /**
     * Compares by reference and returns the position of the first matching friend candidate, or -1
     * when none matches or the list is empty.
     */
    static private int indexInCandidateList(Friend friend, List<Refund.Candidate> toCandidates) {
        boolean found = false;
        int index=-1, i = 0;

        for (Refund.Candidate candidate : toCandidates) {
            if (found)
                break;

            if (candidate._friendOrGroup.isFriend() &&
                candidate._friendOrGroup.getFriend() == friend) {
                index = i;
                found = true;
            }

            ++i;
        }
        return index;
    }

    /**
     * Same search for group candidates: the first reference match, or -1.
     */
    static private int indexInCandidateList(Group group, List<Refund.Candidate> toCandidates) {
        boolean found = false;
        int index=-1, i = 0;

        for (Refund.Candidate candidate : toCandidates) {
            if (found)
                break;

            if (candidate._friendOrGroup.isGroup() &&
                candidate._friendOrGroup.getGroup() == group) {
                index = i;
                found = true;
            }

            ++i;
        }
        return index;
    }

    /**
     * Within one source, the priority is the map key, so a new preference with the same source and
     * priority takes the slot of the old one, whose removeFromDb is called.
     */
    public void add(RefundPreference refundPreference) {
        boolean isGroup = false;

        SortedMap<Integer, RefundPreference> preferences = null;
        if (refundPreference.getFromGroup() != null) {
            isGroup = true;
            preferences = _fromGroupPreferences.get(refundPreference.getFromGroup());
        } else
            preferences = _fromFriendPreferences.get(refundPreference.getFromFriend());

        if (preferences == null) {
            preferences = new SortedMap<Integer, RefundPreference>();
            if (isGroup)
                _fromGroupPreferences.put(refundPreference.getFromGroup(), preferences);
            else
                _fromFriendPreferences.put(refundPreference.getFromFriend(), preferences);
        }

        RefundPreference existingPreference = preferences.get(refundPreference.getPriority());
        if (existingPreference != null)
            existingPreference.removeFromDb();

        preferences.put(refundPreference.getPriority(), refundPreference);
        // The map is sorted again after every put, before selectToCandidate iterates it.
        preferences.sort();

        _allPreferences.add(refundPreference);
    }

    /**
     * The map slot is cleared only if it still holds this very object, so removing a preference
     * that was replaced at its priority leaves the replacement in place.
     */
    public void remove(RefundPreference refundPreference) {
        _allPreferences.remove(refundPreference);

        SortedMap<Integer, RefundPreference> existingRefundPreferences = null;
        if (refundPreference.getFromGroup() == null) {
            existingRefundPreferences = _fromFriendPreferences.get(refundPreference.getFromFriend());
        } else {
            existingRefundPreferences = _fromGroupPreferences.get(refundPreference.getFromGroup());
        }

        if (existingRefundPreferences != null) {
            RefundPreference existingRefundPreference = existingRefundPreferences.get(refundPreference.getPriority());
            if (existingRefundPreference == refundPreference)
                existingRefundPreferences.remove(refundPreference.getPriority());
        }
    }

    public void removeFromDb() {
        for (RefundPreference refundPreference : _allPreferences)
            refundPreference.removeFromDb();
    }

    /**
     * A group side is represented by the group's first friend; an empty group leaves that side
     * null, and then nothing is created. The account comes from the source friend. setDataUpdated
     * runs after addToData so the new preference is marked for the next patch.
     */
    public void setPreference(FriendOrGroup fromFriendOrGroup, FriendOrGroup toFriendOrGroup, int priority) {
        Friend fromFriend = null;
        Friend toFriend = null;
        Group fromGroup = null;
        Group toGroup = null;

        if (fromFriendOrGroup.isFriend())
            fromFriend = fromFriendOrGroup.getFriend();

        else if (fromFriendOrGroup.isGroup()) {
            fromGroup = fromFriendOrGroup.getGroup();
            if (!fromGroup.isEmpty())
                fromFriend = fromGroup.getFriends().get(0);
        }

        if (toFriendOrGroup.isFriend())
            toFriend = toFriendOrGroup.getFriend();

        else if (toFriendOrGroup.isGroup()) {
            toGroup = toFriendOrGroup.getGroup();
            if (!toGroup.isEmpty())
                toFriend = toGroup.getFriends().get(0);
        }

        if (fromFriend != null && toFriend != null) {
            RefundPreference refundPreference = new RefundPreference();
            refundPreference.setAccount(fromFriend.getAccount());
            refundPreference.setFromFriend(fromFriend);
            refundPreference.setToFriend(toFriend);
            refundPreference.setFromGroup(fromGroup);
            refundPreference.setToGroup(toGroup);
            refundPreference.setPriority(priority);
            refundPreference.addToData(true);
            refundPreference.setDataUpdated();
        }
    }

    public void setRecursiveDbAction(DbObject.Action action) {
        for (RefundPreference refundPreference : _allPreferences)
            refundPreference.setDbAction(action);
    }

    public void saveToExternalDb(SQLiteDatabase db) {
        for (RefundPreference refundPreference : _allPreferences)
            refundPreference.saveToExternalDb(db);
    }

    /**
     * Restarts from the start whenever saveToDb reports a removal, because removeFromData then
     * changes _allPreferences during iteration. Preferences already saved are visited again.
     */
    public void saveToDb(SQLiteDatabase db) {
        Iterator<RefundPreference> iterator = _allPreferences.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().saveToDb(db))
                iterator = _allPreferences.iterator();
        }
    }

    /**
     * Refund preferences are attached to the patch only when at least one preference changed since
     * the last sync.
     */
    public void buildPatch(Protos.Patch.Builder patchBuilder) {
        boolean hasPatch = false;
        Protos.RefundPreferences.Builder refundPreferencesBuilder = Protos.RefundPreferences.newBuilder();

        for (RefundPreference refundPreference : _allPreferences) {
            if (refundPreference.buildPatch(refundPreferencesBuilder))
                hasPatch = true;
        }
        if (hasPatch)
            patchBuilder.setRefundPreferences(refundPreferencesBuilder);
    }

    /**
     * Calls removeFromDb on every current preference, then adds each acceptable entry. Entries
     * that are uninitialized or name an unknown friend are skipped and make the result false. An
     * unknown group name is only logged, and that group is left unset.
     */
    public boolean parsePatch(Protos.RefundPreferences refundPreferences, Account account) {
        removeFromDb();

        boolean isReceivedPatchValid = true;
        for (int i = 0; i < refundPreferences.getRefundPreferenceCount(); i++) {
            Protos.RefundPreference newRefundPreference = refundPreferences.getRefundPreference(i);
            if (!newRefundPreference.isInitialized()) {
                isReceivedPatchValid = false;
                continue;
            }

            UUID fromFriendUid = new UUID(newRefundPreference.getFromFriendMostSignificantBits(), newRefundPreference.getFromFriendLeastSignificantBits());
            Friend fromFriend = account.getFriends().get(fromFriendUid);
            if (fromFriend == null) {
                isReceivedPatchValid = false;
                continue;
            }

            UUID toFriendUid = new UUID(newRefundPreference.getToFriendMostSignificantBits(), newRefundPreference.getToFriendLeastSignificantBits());
            Friend toFriend = account.getFriends().get(toFriendUid);
            if (toFriend == null) {
                isReceivedPatchValid = false;
                continue;
            }

            RefundPreference refundPreference = new RefundPreference();
            refundPreference.setAccount(account);
            refundPreference.setFromFriend(fromFriend);
            refundPreference.setToFriend(toFriend);
            if (newRefundPreference.hasFromGroup()) {
                String groupName = newRefundPreference.getFromGroup();
                if (account.getGroups().exists(groupName))
                    refundPreference.setFromGroup(account.getGroups().get(groupName));
                else
                    Log.add("Group not found: " + groupName);
            }
            if (newRefundPreference.hasToGroup()) {
                String groupName = newRefundPreference.getToGroup();
                if (account.getGroups().exists(groupName))
                    refundPreference.setToGroup(account.getGroups().get(groupName));
                else
                    Log.add("Group not found: " + groupName);
            }
            refundPreference.setPriority(newRefundPreference.getPriority());
            refundPreference.addToData(true);

            // Set once per accepted entry inside the loop, so a patch whose entries are all
            // rejected reports nothing.
            account.getUpdateReport().get().setRefundPreferences(Protos.UpdateReport.Action.UPDATED);
        }
        return isReceivedPatchValid;
    }

    public void updateSyncVersion() {
        for (RefundPreference refundPreference : _allPreferences)
            refundPreference.updateSyncVersion();
    }

    @Override
    public boolean invalidate() {
        // Returns whether the flag was set before clearing it.
        boolean previousValid = _valid;
        _valid = false;
        return previousValid;
    }

    @Override
    public boolean calculate() {
        // Returns true only when this call switched the flag from cleared to set.
        boolean previousValid = _valid;
        if (!previousValid)
            _valid = true;
        return !previousValid;
    }
}
