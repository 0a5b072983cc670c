/*
 * Opens the local SQLite database, which holds one table, dir_entry, keyed by fileid. On any
 * version change onUpgrade drops that table and recreates it, so every stored row is lost rather
 * than migrated.
 */
package com.velberia.filesystem.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelperUtil extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "kuaipan.db3";

	private static final int VERSION = 1;

	public DataBaseOpenHelperUtil(Context context) {
		// Uses the fixed file name and schema version 1; raising VERSION is what makes onUpgrade
		// run on existing installs.
		this(context, DATABASE_NAME, null, VERSION);
	}

	public DataBaseOpenHelperUtil(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}	

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_DIR_ENTRY);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists dir_entry");
		onCreate(db);
	}

	/**
	 * Most columns carry no declared type, which SQLite accepts; fileid is the primary key, so a
	 * plain insert of an existing id fails.
	 */
	private static final String TABLE_DIR_ENTRY = "create table dir_entry("
	+"fileid primary key"
	+" ,username"
	+",fsha"
	+" ,opver long"
	+" ,parent"
	+",fsize long"
	+",fver integer"
	+",prop integer"
	+",fname"
	+",mtime long"
	+",footprint"
	+",ctime long"
	+",ftype"
	+",complete integer"
	+" ,username_from"
	+",username_to"
	+",right"
	+",sopver long"
	+",creator"
	+",prop0 integer"
	+",prop1 integer"
	+",prop2 integer"
	+",prop3 integer"
	+",prop4 integer"
	+",prop5 integer"
	+",shareparent"
	+")";
}
