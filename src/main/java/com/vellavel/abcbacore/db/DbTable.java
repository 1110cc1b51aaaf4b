package com.vellavel.abcbacore.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.helper.Log;

/**
 * Base class for one table. It holds the table name and the CREATE statement given by the
 * subclass, and is driven by the database helper's create, upgrade and downgrade callbacks.
 */
public abstract class DbTable
{
	// Constantes
	public static final String _UID = "uid";

	// Variables privées
	private String _name;
	private String _create;

	/**
	 * Constructeur.
	 * 
	 * @param name   Nom de la table.
	 * @param create Requête de création.
	 */
	public DbTable(String name, String create)
	{
		_name  = name;
		_create = create;
	} // DbTable(String, String)


	/**
	 * Retourne le nom de la table.
	 * 
	 * @return Nom de la table.
	 */
	public String getTableName()
	{
		return _name;
	} // getTableName()


	/**
	 * Création demandée.
	 * 
	 * @param database Base de données.
	 */
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(_create);
	} // onCreate(SQLiteDatabase)


	/**
	 * Mise à jour demandée.
	 * 
	 * @param database   Base de données.
	 * @param oldVersion Version existante.
	 */
	public void onUpgrade(SQLiteDatabase database, int oldVersion)
	{
		// On supprime 
		try
		{
			// Any failure here is ignored, for example when the table does not exist yet, so the
			// recreate below always runs. Every upgrade drops all rows, whatever oldVersion is.
			database.execSQL("DROP TABLE " + _name + ";");
		}
		catch (Throwable t)
		{}

		// On recrée
		onCreate(database);
	} // onUpgrade(SQLiteDatabase, int)


	/**
	 * Downgrade demandé.
	 * 
	 * @param database   Base de données.
	 * @param oldVersion Version existante.
	 */
	public void onDowngrade(SQLiteDatabase database, int oldVersion)
	{
	} // onDowngrade(SQLiteDatabase, int)


	/**
	 * Compte des données qui correspondent à une condition simple.
	 * 
	 * @param db         Base de données.
	 * @param tableName  Nom de la table.
	 * @param columnName Nom de la colonne.
	 * @param uid        Identifiant à tester.
	 * @return Nombre de lignes trouvées.
	 */
	public static int count(SQLiteDatabase db, String tableName, String columnName, String uid)
	{
		int count = 0;
		// The table and column names are pasted into the SQL text. Only uid is bound as a
		// parameter.
		String sql = "select count(*) from " + tableName + " where " + columnName + "=?";
		String[] params = {uid};
		Cursor cursor = db.rawQuery(sql, params);
		// count(*) yields exactly one row with one column. A null or empty cursor leaves the
		// result at 0.
		if (cursor != null &&
			cursor.getCount() > 0)
		{
			// On n'a qu'une ligne dans le cas présent, et qu'un champ
			try
			{
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
			catch (Exception e)
			{
				// A read failure is logged and the method returns 0, so callers cannot tell it
				// apart from "no match".
				Log.add(e.toString());
			}
			finally
			{
				// On n'oublie pas le curseur
				cursor.close();
			}
		}
		
		return count;
	}
	

	/**
	 * Compte des données qui correspondent à une condition double.
	 * 
	 * @param db          Base de données.
	 * @param tableName   Nom de la table.
	 * @param columnName1 Nom de la colonne pour la condition 1.
	 * @param columnName2 Nom de la colonne pour la condition 2.
	 * @param uid1        Identifiant à tester pour la condition 1.
	 * @param uid2        Identifiant à tester pour la condition 2.
	 * @return Nombre de lignes trouvées.
	 */
	public static int count(SQLiteDatabase db, String tableName, String columnName1, String columnName2, String uid1, String uid2)
	{
		int count = 0;
		// Both conditions must hold. uid1 binds to columnName1 and uid2 to columnName2, in that
		// order.
		String sql = "select count(*) from " + tableName + " where " + columnName1 + "=? and " + columnName2 + "=?";
		String[] params = {uid1, uid2};
		Cursor cursor = db.rawQuery(sql, params);
		if (cursor != null &&
			cursor.getCount() > 0)
		{
			// On n'a qu'une ligne dans le cas présent, et qu'un champ
			try
			{
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
			catch (Exception e)
			{
				Log.add(e.toString());
			}
			finally
			{
				// On n'oublie pas le curseur
				cursor.close();
			}
		}
		
		return count;
	}
} // DbTable
