package com.evsanor.pressreader.android.core.catalog.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The base of the catalog's tables, which are static helpers over the app's database
 * (core.DatabaseManager); each table lists the statements that make its indexes.
 */
public abstract class BaseTable {

    /** Runs each statement (CREATE TABLE, CREATE INDEX...) in order. */
    public static void execAll(SQLiteDatabase db, String[] statements) {
        for (String statement : statements) {
            // A failing statement throws SQLException, and earlier ones stay applied unless the
            // caller's transaction is rolled back.
            db.execSQL(statement);
        }
    }
}
