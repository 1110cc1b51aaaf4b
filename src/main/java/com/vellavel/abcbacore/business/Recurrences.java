/*
 * Keeps an account's recurrences keyed by id and passes each bulk operation on to every
 * recurrence: copying, database actions, saving, version sync, patches and generating due
 * operations. Keys come from getId at insertion, so changing ids needs renewIds.
 */
package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class Recurrences
{
	private Map<UUID, Recurrence> _uuidMap = new HashMap<UUID, Recurrence>();

	public Map<UUID, Recurrence> getUuidMap() { return _uuidMap; }

	public Recurrence get(UUID uuid)
	{
		return _uuidMap.get(uuid);
	}

	public boolean exists(UUID uuid)
	{
		return _uuidMap.containsKey(uuid);
	}

	public void add(Recurrence recurrence)
	{
		_uuidMap.put(recurrence.getId(), recurrence);
	}

	public void remove(Recurrence recurrence)
	{
		_uuidMap.remove(recurrence.getId());
	}

	/**
	 * Each copy keeps its id and is inserted into the given account's data and database.
	 */
	public void cloneToData(Account account)
	{
		for (Map.Entry<UUID, Recurrence> entry : _uuidMap.entrySet())
			entry.getValue().cloneToData(account);
	}

	public void setRecursiveDbAction(DbObject.Action action)
	{
		for (Map.Entry<UUID, Recurrence> entry : _uuidMap.entrySet())
			entry.getValue().setDbAction(action);
	}

	public void saveToDb(SQLiteDatabase db)
	{
		// A true return means the recurrence removed itself from data, so iteration restarts at
		// the first entry and recurrences already visited are saved again.
		for (Iterator<Map.Entry<UUID, Recurrence>> it = _uuidMap.entrySet().iterator(); it.hasNext(); )
		{
			if (it.next().getValue().saveToDb(db))
				it = _uuidMap.entrySet().iterator(); // If the map has been modified, iterator is now invalid.
		}
	}

	/**
	 * The map is rebuilt because each key must match the fresh random id given to its recurrence.
	 */
	public void renewIds()
	{
		Map<UUID, Recurrence> tmpMap = new HashMap<UUID, Recurrence>();
		for (Map.Entry<UUID, Recurrence> entry : _uuidMap.entrySet())
		{
			Recurrence recurrence = entry.getValue();
			recurrence.setId(UUID.randomUUID());
			tmpMap.put(recurrence.getId(), recurrence);
		}
		_uuidMap = tmpMap;
	}

	public void updateSyncVersion()
	{
		for (Map.Entry<UUID, Recurrence> entry : _uuidMap.entrySet())
		{
			entry.getValue().updateSyncVersion();
		}
	}

	public void saveToExternalDb(SQLiteDatabase db)
	{
		for (Map.Entry<UUID, Recurrence> entry : _uuidMap.entrySet())
			entry.getValue().saveToExternalDb(db);
	}

	public void buildPatch(Protos.Patch.Builder patchBuilder)
	{
		for (Map.Entry<UUID, Recurrence> entry : _uuidMap.entrySet())
			entry.getValue().buildPatch(patchBuilder);
	}

	/**
	 * Unknown ids become new recurrences, added to the account and database before parsing. The
	 * result is that of the last entry, and true for a patch without recurrences.
	 */
	public boolean parsePatch(Protos.Patch patch, Account account)
	{
		boolean ret = true;

		for (int i = 0; i < patch.getRecurrenceCount(); ++i)
		{
			Protos.Recurrence recurrenceProto = patch.getRecurrence(i);
			UUID uuid = new UUID(recurrenceProto.getIdMostSignificantBits(), recurrenceProto.getIdLeastSignificantBits());
			Recurrence recurrence = get(uuid);

			// If object does not exists in data, create and add it.
			if(recurrence == null)
			{
				recurrence = new Recurrence();
				recurrence.setId(uuid);
				recurrence.setAccount(account);
				recurrence.addToData(true);
			}

			if(recurrence != null)
				ret = recurrence.parseProtoc(recurrenceProto);
			else
				ret = false;

		}

		return ret;
	}

	/**
	 * Uses |= rather than ||, so every recurrence is calculated even after one has returned true.
	 */
	public boolean calculate()
	{
		boolean ret = false;

		for (Map.Entry<UUID, Recurrence> entry : _uuidMap.entrySet())
			ret |= entry.getValue().calculate();

		return ret;
	}
}
