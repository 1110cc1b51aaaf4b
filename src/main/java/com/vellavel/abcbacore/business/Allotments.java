/*
 * Keeps an operation's allotments in a map keyed by friend, so one friend has at most one
 * allotment and adding another for the same friend replaces it. Bulk calls pass through to each
 * allotment: marking database actions, saving, removal requests, cloning to another operation and
 * building protocol buffers. Parsing matches incoming allotments to the account's friends by UUID,
 * updating existing ones and creating missing ones.
 */
package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class Allotments {

    /**
     * Keys come from Allotment.getFriend, so an allotment's friend must be set before add or
     * remove.
     */
    private Map<Friend, Allotment> _friendMap;
    public Allotments(){
        _friendMap = new HashMap<Friend, Allotment>();
    }
    public Map<Friend, Allotment> getFriendMap() { return _friendMap; }

    public Allotment get(Friend friend){
        return _friendMap.get(friend);
    }

    public boolean exists(Friend friend){
        return (_friendMap.containsKey(friend));
    }

    /**
     * Each allotment registers a copy with op and the account's matching friend through
     * Allotment.cloneToData.
     */
    public void cloneToData(Operation op){
        for (Map.Entry<Friend, Allotment> all_map : _friendMap.entrySet()) {
            Allotment allotment = all_map.getValue();
            allotment.cloneToData(op);
        }
    }

    public boolean add(Allotment allotment){
        // Map.put returns the replaced value, so the result is true only for a friend not yet
        // present.
        Allotment allotment_ret = _friendMap.put(allotment.getFriend(), allotment);
        return allotment_ret == null;
    }
    public void add(Allotments allotments){
        // Entries from the other collection overwrite same-friend entries here.
        for (Map.Entry<Friend, Allotment> allotmentSet : allotments.getFriendMap().entrySet())
            add(allotmentSet.getValue());
    }
    public void remove(Allotment allotment){
        _friendMap.remove(allotment.getFriend());
    }
    /**
     * Only asks each allotment to leave the database; the map itself is not changed.
     */
    public void removeFromDb(){
        for (Map.Entry<Friend, Allotment> allotmentSet : _friendMap.entrySet()) {
            allotmentSet.getValue().removeFromDb();
        }
    }

    /**
     * Empties the map only; no database change is made and the friends' lists are not touched.
     */
    public void removeAll(){
        _friendMap.clear();
    }
    public void setRecursiveDbAction(DbObject.Action action){
        for (Map.Entry<Friend, Allotment> allotmentPair : _friendMap.entrySet()) {
            Allotment allotment = allotmentPair.getValue();
            allotment.setDbAction(action);
        }
    }
    public void saveToExternalDb(SQLiteDatabase db){
        for (Map.Entry<Friend, Allotment> allotmentSet : _friendMap.entrySet()) {
            allotmentSet.getValue().saveToExternalDb(db);
        }
    }
    public void saveToDb(SQLiteDatabase db){
        // An iterator of a HashMap cannot be used after the map changes outside it, hence the
        // fresh iterator; entries already visited pass through saveToDb again on the new pass.
        Iterator<Map.Entry<Friend, Allotment>> it = _friendMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Friend, Allotment> allotmentSet = it.next();
            // A removed allotment changes the map, so iteration restarts
            if (allotmentSet.getValue().saveToDb(db))
                it = _friendMap.entrySet().iterator();
        }
    }
    /**
     * Order-independent: sizes must match, then each allotment must have a same-friend partner
     * that Allotment.equals accepts.
     */
    public boolean equals(Allotments other){
        if (_friendMap.size() != other.getFriendMap().size())
            return false;
        for (Map.Entry<Friend, Allotment> allotmentPair : _friendMap.entrySet()) {
            Allotment allotment = allotmentPair.getValue();
            Allotment allotmentCmp = other.get(allotment.getFriend());
            if (allotmentCmp == null || !allotmentCmp.equals(allotment))
              return false;
        }
        return true;
    }

    /**
     * Counts only allotments whose record exists, so it can be below the map size.
     */
    public int calculateInDbSize(){
        int size = 0;
        for (Map.Entry<Friend, Allotment> allotmentPair : _friendMap.entrySet()) {
            if (allotmentPair.getValue().isInDb())
                size++;
        }
        return size;
    }

//    ----------------------------------------- Protocol Buffers ---------------------------------------------
    public void buildProtoc(Protos.Operation.Builder operation){
        // Entries follow HashMap iteration order, which is not fixed.
        for (Map.Entry<Friend, Allotment> allmtMap : _friendMap.entrySet()){
            Allotment allotment = allmtMap.getValue();
            operation.addAllotment(allotment.buildProtoc());
        }
    }
    public boolean parseProtoc(Protos.Operation protoc_operation, Operation operation){
        boolean ret = true;
        // Removal is requested for all current allotments first; those named in the message are
        // written back by Allotment.parseProtoc.
        removeFromDb();
        for (int protoc_int = 0; protoc_int < protoc_operation.getAllotmentCount(); protoc_int++ ){
            Protos.Allotment protoc_allotment = protoc_operation.getAllotment(protoc_int);
            UUID friend_id = new UUID(protoc_allotment.getFriendMostSignificantBits(), protoc_allotment.getFriendLeastSignificantBits());
            Friend friend = operation.getAccount().getFriends().get(friend_id);
            if (friend != null){
                Allotment allotment = operation.getAllotments().get(friend);
                if (allotment == null)
                {
                    allotment = new Allotment();
                    allotment.setOperation(operation);
                    allotment.setFriend(friend);
                    allotment.addToData(true);
                }
                if (!allotment.parseProtoc(protoc_allotment))
                    ret = false;
            }
            else
                ret = false;
        }
        return ret;
    }

}
