/*
 * Keeps the accounts in a sorted map keyed by UUID, which getList and the iterators read. It
 * forwards bulk actions (external and app database saves, operation sorting, contact
 * initialisation and database-action marking) to each account in turn. It also caches how many
 * accounts are already stored in the database.
 */
package com.vellavel.abcbacore.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.containers.SortedMap;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Accounts {
    private SortedMap<UUID, Account> _accounts;
    /**
     * Recomputed in add and updateDbCount; getCountInDb returns the last computed value.
     */
    private int _dbCount;

    public Accounts() {
        _accounts = new SortedMap<UUID, Account>();
        _dbCount = 0;
    }

    public List<Account> getList() {
        return _accounts.list();
    }

    /**
     * The cached database count is recomputed after each insertion.
     */
    public void add(Account account) {
        _accounts.put(account.getId(), account);
        updateDbCount();
    }

    public void remove(Account account) {
        _accounts.remove(account.getId());
    }

    public Account get(UUID accountId) {
        return _accounts.get(accountId);
    }

    public boolean exists(UUID accountId) {
        return _accounts.containsKey(accountId);
    }

    public void saveToExternalDb(SQLiteDatabase db, boolean bAllPictures) {
        for (Iterator<Account> it = _accounts.iterator(); it.hasNext();) {
            Account account = it.next();

            account.saveToExternalDb(db, bAllPictures);
        }
    }

    /**
     * When an account's saveToDb returns true, the walk restarts from the first account with a
     * fresh iterator, so earlier accounts are saved again. The loop ends only when a pass reaches
     * the end of the map.
     */
    public void saveToDb(SQLiteDatabase database) {
        for (Iterator<Account> it = _accounts.iterator(); it.hasNext();) {
            if (it.next().saveToDb(database)) {
                // restart the iteration from the beginning
                it = _accounts.iterator();
            }
        }
    }

    public void sort() {
        _accounts.sort();
    }

    public void sortOperations() {
        for (Iterator<Account> accountIterator = _accounts.iterator(); accountIterator.hasNext();) {
            Account account = accountIterator.next();

            account.sortOperations();
        }
    }

    /**
     * Counts the accounts whose isInDb is true; for example, three accounts of which two are
     * stored give 2.
     */
    public void updateDbCount() {
        _dbCount = 0;

        for (Iterator<Account> accountIterator = _accounts.iterator(); accountIterator.hasNext();) {
            Account account = accountIterator.next();

            if (account.isInDb()) {
                ++_dbCount;
            }
        }
    }

    public int getCountInDb() {
        return _dbCount;
    }

    public void initFriendsFromPhone(Context context) {
        for (Iterator<Account> accountIterator = _accounts.iterator(); accountIterator.hasNext();) {
            Account account = accountIterator.next();

            account.initFriendsFromPhone(context);
        }
    }

    /**
     * Passes the action to every account; the effect on each account is decided by Account.
     */
    public void setRecursiveDbAction(final DbObject.Action dbAction) {
        for (Iterator<Account> accountIterator = _accounts.iterator(); accountIterator.hasNext();) {
            Account account = accountIterator.next();

            account.setRecursiveDbAction(dbAction);
        }
    }
}
