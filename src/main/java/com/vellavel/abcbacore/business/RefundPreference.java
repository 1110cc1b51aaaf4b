/*
 * Stores a preferred refund route from one friend to another, optionally standing for a source and
 * target group, with a priority, all tied to an Account. addToData registers it in the account's
 * RefundPreferences, takes the account version and invalidates the account's cached results;
 * removeFromData undoes the registration. buildPatch compares _version with the account's sync
 * version to decide whether the preference goes into a protobuf patch. saveToDb runs the pending
 * database action and, if the object has left the database, also drops it from memory. setAccount
 * must be called before addToData, invalidate or the version methods, since they all dereference
 * _account.
 */
package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.db.DbRefundPreference;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.UUID;

public class RefundPreference extends DbObject implements DataObject, HierarchyCalculation, Comparable<RefundPreference> {
    private Account _account = null;
    private Friend _fromFriend = null;
    private Friend _toFriend = null;
    private Group _fromGroup = null;
    private Group _toGroup = null;
    private int _priority = 0;
    private boolean _isInData = false;
    private int _version = 1;

    public RefundPreference() { super(); }

    public RefundPreference(UUID id) { super(id); }

    /**
     * Aligns the version with the last sync so buildPatch skips this preference until it changes
     * again; the database is rewritten only if the record already exists there.
     */
    public void updateSyncVersion() {
        _version = getAccount().getSyncVersion();
        if (isInDb())
            insertOrUpdateDb();
    }

    /**
     * Bumps the account version and takes the new value, which makes the next buildPatch include
     * this preference.
     */
    public void setDataUpdated() {
        _version = _account.incrementVersion();
    }

    public void setVersion(int version) {
        _version = version;
    }

    public int getVersion() {
        return _version;
    }

    public Account getAccount() {
        return _account;
    }

    public void setAccount(Account account) {
        this._account = account;
    }

    public Friend getFromFriend() {
        return _fromFriend;
    }

    public void setFromFriend(Friend friend) {
        this._fromFriend = friend;
    }

    public Friend getToFriend() {
        return _toFriend;
    }

    public void setToFriend(Friend friend) {
        this._toFriend = friend;
    }

    public Group getFromGroup() {
        return _fromGroup;
    }

    public void setFromGroup(Group group) {
        this._fromGroup = group;
    }

    public Group getToGroup() {
        return _toGroup;
    }

    public void setToGroup(Group group) {
        this._toGroup = group;
    }

    public int getPriority() {
        return _priority;
    }

    public void setPriority(int priority) {
        this._priority = priority;
    }

    public String getUniqueKey() {
        return getUniqueKey(_fromFriend, _toFriend);
    }

    /**
     * Joins the two friend ids with '|'; groups and priority are not part of the key. Both friends
     * must be non-null.
     */
    public static String getUniqueKey(Friend fromFriend, Friend toFriend) {
        return fromFriend.getId().toString() + '|' + toFriend.getId().toString();
    }

    // DataObject impl
    @Override
    public void addToData(boolean calculate) {
        RefundPreferences refundPreferences = _account.getRefundPreferences();
        refundPreferences.add(this);
        _version = _account.getVersion();

        invalidate();

        // Here the calculate flag only decides whether the record is written to the database.
        if (calculate)
            insertOrUpdateDb();

        _isInData = true;
    }

    @Override
    public void removeFromData() {
        invalidate();
        _account.getRefundPreferences().remove(this);
        _isInData = false;
    }

    @Override
    public CheckError check() {
        return null;
    }

    @Override
    public boolean isInData() {
        return _isInData;
    }


    public void saveToExternalDb(SQLiteDatabase db) {
        DbRefundPreference.insertToExternalDb(db, this);
    }

    @Override
    public boolean saveToDb(SQLiteDatabase db) {
        // Returns true when the action took the object out of the database, which lets
        // RefundPreferences.saveToDb restart its loop after removeFromData has changed the list.
        DbRefundPreference.executeDbAction(db, this);
        if (!isInDb()) {
            removeFromData();
            return true;
        }
        return false;
    }

    public boolean buildPatch(Protos.RefundPreferences.Builder builder) {
        // Example: version 7 against sync version 5 is included; equal versions are skipped.
        if (_version > getAccount().getSyncVersion()) {
            builder.addRefundPreference(buildProtoc());
            return true;
        }
        return false;
    }

    /**
     * Each friend UUID is split into its two 64-bit halves, which parsePatch joins back together;
     * groups travel by name and only when set.
     */
    public Protos.RefundPreference buildProtoc() {
        Protos.RefundPreference.Builder builder = Protos.RefundPreference.newBuilder();

        builder.setFromFriendMostSignificantBits(_fromFriend.getId().getMostSignificantBits());
        builder.setFromFriendLeastSignificantBits(_fromFriend.getId().getLeastSignificantBits());
        builder.setToFriendMostSignificantBits(_toFriend.getId().getMostSignificantBits());
        builder.setToFriendLeastSignificantBits(_toFriend.getId().getLeastSignificantBits());
        builder.setPriority(_priority);
        if (_fromGroup != null)
            builder.setFromGroup(_fromGroup.getName());
        if (_toGroup != null)
            builder.setToGroup(_toGroup.getName());

        return builder.build();
    }

    // HierarchyCalculation impl
    @Override
    public boolean invalidate() {
        _account.getRefundPreferences().invalidate();
        _account.invalidate();
        return true;
    }

    @Override
    public boolean calculate() {
        return true;
    }

    /**
     * Negative when this priority is smaller, so preferences order by ascending priority.
     */
    public int compareTo(RefundPreference compared) {
        return _priority - compared.getPriority();
    }
}
