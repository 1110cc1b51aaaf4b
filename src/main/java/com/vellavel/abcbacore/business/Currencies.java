package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class Currencies implements Iterable<Currency> {
    Map<UUID, Currency> _map = new HashMap<>();

    public Map<UUID, Currency> getMap(){
        return _map;
    }

    public Currency get(UUID curId){
        return _map.get(curId);
    }

    public boolean exists(UUID curId){
        return _map.containsKey(curId);
    }

    public Iterator<Currency> iterator(){
        return _map.values().iterator();
    }

    public void cloneToData(Account accountCopy){
        for (Map.Entry<UUID, Currency> en : _map.entrySet()){
            en.getValue().cloneToData(accountCopy);
        }
    }

    public void renewIds(){
        // Iterates over a copy of the values because each step removes and re-inserts entries
        // under the new random id.
        for (Currency cur : new ArrayList<>(_map.values())){
            UUID oldId = cur.getId();
            cur.setId(UUID.randomUUID());
            _map.remove(oldId);
            _map.put(cur.getId(), cur);
        }
    }

    public void add(Currency cur){
        _map.put(cur.getId(), cur);
    }

    public void remove(Currency cur){
        _map.remove(cur.getId());
    }

    public void removeFromDb(){
        for (Map.Entry<UUID, Currency> en : _map.entrySet()){
            en.getValue().removeFromDb();
        }
    }

    public void setRecursiveDbAction(DbObject.Action action){
        for (Map.Entry<UUID, Currency> en : _map.entrySet()){
            en.getValue().setDbAction(action);
        }
    }

    public void saveToExternalDb(SQLiteDatabase db){
        for (Currency cur : _map.values()){
            cur.saveToExternalDb(db);
        }
    }

    public void saveToDb(SQLiteDatabase db){
        // restart the pass whenever a save reports a change
        boolean changed = true;
        // The loop ends only after a full pass in which every currency's save returns false; a
        // true result breaks off and restarts from the first currency.
        while (changed){
            changed = false;
            for (Currency cur : _map.values()){
                if (cur.saveToDb(db)){
                    changed = true;
                    break;
                }
            }
        }
    }

    public void sortOperations(){
        for (Iterator<Map.Entry<UUID, Currency>> it = _map.entrySet().iterator(); it.hasNext(); ){
            Currency cur = it.next().getValue();
            cur.sortOperations();
        }
    }

    public void setExpenses(double total, double expenses){
        for (Iterator<Map.Entry<UUID, Currency>> it = _map.entrySet().iterator(); it.hasNext(); ){
            Currency cur = it.next().getValue();
            cur.setExpense(total, expenses);
        }
    }

    public void buildPatch(Protos.Patch.Builder patch){
        for (Map.Entry<UUID, Currency> entry : _map.entrySet()) {
            entry.getValue().buildPatch(patch);
        }
    }

    public boolean parsePatch(Protos.Patch patch, Account owner){
        boolean ret = true;
        for (int i = 0; i < patch.getCurrencyCount(); ++i){
            Protos.Currency protoc = patch.getCurrency(i);
            // The currency id arrives as two 64-bit halves and is rebuilt into one UUID.
            UUID id = new UUID(protoc.getIdMostSignificantBits(), protoc.getIdLeastSignificantBits());
            Currency cur = _map.get(id);
            // An unknown id without a name is ignored; with a name, a new currency is created,
            // linked to the owner and added before its fields are parsed.
            if ((cur == null) && protoc.hasName()){
                // this one can be newly created
                cur = new Currency();
                cur.setId(id);
                cur.setAccount(owner);
                cur.addToData(true);
            }
            if (cur != null){
                // parse currency
                if (!cur.parseProtoc(protoc)){
                    // A failed parse doesn't stop the loop; the remaining currencies are still
                    // parsed and the result is false.
                    ret = false;
                }
            }
        }
        return ret;
    }

    public void updateSyncVersion(){
        for (Map.Entry<UUID, Currency> entry : _map.entrySet()) {
            entry.getValue().updateSyncVersion();
        }
    }

    public void removeFromData(){
        // Always takes the current first currency and loops until the map is empty, so
        // Currency.removeFromData must remove the currency from this map or the loop will not end.
        while (!getMap().isEmpty()){
            Currency cur = iterator().next();
            cur.removeFromData();
        }
    }
}
