/*
 * Tracks which database write is pending for each persisted object. insertOrUpdateDb and
 * removeFromDb move the Action state, and per-table code such as executeDbAction performs the
 * write and sets the resulting state.
 */
package com.vellavel.abcbacore.db;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.UniqueObject;

import java.util.UUID;

public abstract class DbObject extends UniqueObject {
	public DbObject() {
	}
	
	public DbObject(UUID uid) {
		super(uid);
		// This runs after the field initializer, so an object built with an id starts up-to-date,
		// while the no-argument constructor leaves ACT_NOT_IN_DB.
		setDbAction(Action.ACT_UP_DO_DATE);
	}
	
	
	// db
	private Action _action = Action.ACT_NOT_IN_DB;
	
	public Action getDbAction() {
		return _action;
	}
	
	public void setDbAction(Action action) {
		_action = action;
	}
	
	public void insertOrUpdateDb() {
		switch (_action) {
		case ACT_NOT_IN_DB:
			_action = Action.ACT_INSERT;
			break;
		case ACT_DELETE:
		case ACT_UP_DO_DATE:
			_action = Action.ACT_UPDATE;
			break;
		default:
		}
	}
	
	public void removeFromDb() {
		switch (_action) {
		case ACT_INSERT:
			// An insert that was never written is simply dropped.
			_action = Action.ACT_NOT_IN_DB;
			break;
		case ACT_UPDATE:
		case ACT_UP_DO_DATE:
			_action = Action.ACT_DELETE;
			break;
		default:
		}
	}

	public boolean isInDb() {
		switch (_action) {
		case ACT_INSERT:
		case ACT_UPDATE:
		case ACT_UP_DO_DATE:
			return true;
		default:
			return false;
		}
	}
	public enum Action {
		ACT_NOT_IN_DB,
		ACT_UP_DO_DATE,
		ACT_INSERT,
		ACT_UPDATE,
		ACT_DELETE,
	}
	

	public abstract boolean saveToDb(SQLiteDatabase db);

}
