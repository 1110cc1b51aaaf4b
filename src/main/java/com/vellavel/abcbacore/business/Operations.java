/*
 * Stores an account's operations in a sorted map keyed by UUID. It can also keep a second index
 * that groups operations by a date key into DateOperations buckets. add, remove and changeDate
 * keep both indexes in step. The bulk methods (save, patch build, sync version, removal) walk the
 * UUID map and delegate to each operation. parsePatch applies a protobuf patch, creating
 * operations it does not know yet.
 */
package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;
import com.vellavel.containers.SortedMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Operations
{
	private SortedMap<UUID, Operation>            _operations = new SortedMap<UUID, Operation>();
	/**
	 * Null unless constructed with sortByDate true; getListByDate needs it.
	 */
	private SortedMap<String, DateOperations>    _operationsByDate = null;
	/**
	 * Cached count, refreshed only by updateDbCount.
	 */
	private int                                   _dbCount = 0;
	
	public Operations(boolean sortByDate)
	{
		if(sortByDate)
			_operationsByDate = new SortedMap<String, DateOperations>();
	}
	
	public List<Operation> getList()
	{
		return _operations.list();
	}
	
	public List<DateOperations> getListByDate()
	{
		return _operationsByDate.list();
	}
	
	/**
	 * Sorts the UUID map, the date buckets, and the operations inside each bucket.
	 */
	public void sort()
	{
		_operations.sort();
		if(_operationsByDate != null)
		{
			_operationsByDate.sort();
			Iterator<DateOperations> itOps = _operationsByDate.iterator();
			while(itOps.hasNext())
			{
				DateOperations dateOperations = itOps.next();
				Collections.sort(dateOperations._operations);
			}
		}
	}
	
	public void cloneToData(Account account)
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			operation.cloneToData(account);
		}
	}
	
	public void setRecursiveDbAction(DbObject.Action action)
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			operation.setRecursiveDbAction(action);
		}
	}

	public void saveToExternalDb(SQLiteDatabase externalDb, boolean saveReceipts)
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			operation.saveToExternalDb(externalDb, saveReceipts);
		}
	}
	
	public void saveToDb(SQLiteDatabase db)
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			// Restarts from the first operation whenever saveToDb returns true, so earlier
			// operations are visited again; the loop ends only after a pass in which none returns
			// true.
			if(operation.saveToDb(db))
				iterator = _operations.iterator();
		}
	}
	
	public void updateDbCount()
	{
		_dbCount = 0;
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			if(operation.isInDb())
				_dbCount++;
		}
	}
	
	public int getCountInDb()
	{
		return _dbCount;
	}
	
	public Operation get(UUID uuid)
	{
		return _operations.get(uuid);
	}
	
	public boolean exists(UUID uuid)
	{
		return _operations.containsKey(uuid);
	}

	/**
	 * A new bucket is created the first time a date key appears, using the operation's date.
	 */
	public void add(Operation operation)
	{
		_operations.put(operation.getId(), operation);
		if(_operationsByDate != null)
		{
			String dateKey = operation.getDateKey();
			DateOperations dateOperations = _operationsByDate.get(dateKey);
			if(dateOperations == null)
			{
				dateOperations = new DateOperations(operation.getDate());
				_operationsByDate.put(dateKey, dateOperations);
			}
			dateOperations._operations.add(operation);
		}
	}

	/**
	 * An emptied date bucket is dropped so the date listing never shows an empty day.
	 */
	public void remove(Operation operation)
	{
		_operations.remove(operation.getId());
		if(_operationsByDate != null)
		{
			String dateKey = operation.getDateKey();
			DateOperations dateOperations = _operationsByDate.get(dateKey);
			if(dateOperations != null)
			{
				dateOperations._operations.remove(operation);
				if(dateOperations._operations.isEmpty())
				{
					_operationsByDate.remove(dateKey);
				}
			}
		}
	}
	
	/**
	 * Takes both keys from the caller. It expects a bucket to exist under oldKey, and builds a
	 * missing new bucket from the key string.
	 */
	public void changeDate(Operation operation, String oldKey, String newKey)
	{
		if(_operationsByDate != null)
		{
			DateOperations dateOperations = _operationsByDate.get(oldKey);
			dateOperations._operations.remove(operation);
			if(dateOperations._operations.isEmpty())
			{
				_operationsByDate.remove(oldKey);
			}
			dateOperations = _operationsByDate.get(newKey);
			if(dateOperations == null)
			{
				dateOperations = new DateOperations(newKey);
				_operationsByDate.put(newKey, dateOperations);
			}
			dateOperations._operations.add(operation);
		}
	}
	
	public void setDataUpdated()
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			operation.setDataUpdated();
		}
	}

	public void removeFromDb()
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			operation.removeFromDb();
		}
	}
	
	public void buildPatch(Protos.Patch.Builder patch)
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			operation.buildPatch(patch);
		}
	}
	
	public boolean parsePatch(Protos.Patch patch, Account account)
	{
		boolean valid = true;
    	int opIndex = 0;
		while(opIndex < patch.getOperationCount())
		{
			Protos.Operation protocOperation = patch.getOperation(opIndex);
			// The operation's UUID is rebuilt from the two 64-bit halves carried in the patch.
			UUID uuid = new UUID(protocOperation.getIdMostSignificantBits(), protocOperation.getIdLeastSignificantBits());
			Operation operation = _operations.get(uuid);
			// An unknown operation is created only if the patch carries its title, and if it
			// either has no creation recurrence or the account lacks write access. Other unknown
			// operations are skipped.
			if((operation == null) && protocOperation.hasTitle() && (!protocOperation.hasCreationRecurrenceLeastSignificantBits() || (!account.hasWriteAccess())))
			{
				operation = new Operation();
				operation.setId(uuid);
				operation.setAccount(account);
				operation.addToData(true);
			}
			// A failed parse marks the whole patch invalid, but the remaining operations are still
			// processed.
			if(operation != null)
			{
				// Update operation properties
				if(!operation.parseProtoc(protocOperation))
					valid = false;
			}
			opIndex++;
		}
		return valid;
	}
	
	public void updateSyncVersion()
	{
		Iterator<Operation> iterator = _operations.iterator();
		while(iterator.hasNext())
		{
			Operation operation = iterator.next();
			operation.updateSyncVersion();
		}
	}
	
	public void removeFromData()
	{
		// Repeats on the last element until the list is empty rather than iterating, because
		// removal changes the list.
		while(!this.getList().isEmpty())
		{
			Operation operation = this.getList().get(this.getList().size() - 1);
			operation.removeFromData();
		}
	}
}
