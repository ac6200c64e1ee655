/*
 * Opens the app's single SQLite database through a private SQLiteOpenHelper kept in static fields,
 * making the four tables and their indexes on first use. getDatabase reuses the helper while
 * PressReaderApp.App stays the same object, and replaces it when that object changes. Raising
 * VERSION makes the helper drop all four tables and build them again, so their rows are lost.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.catalog.db.BaseTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperCountryTable;
import com.evsanor.pressreader.android.core.catalog.db.RecentOrdersTable;

/**
 * The app's SQLite database: the local copy of the services' catalogs (newspapers, their
 * countries and categories) and the account's recent orders. The catalog is loaded again from
 * the back end whenever it is out of date, so an older schema is simply dropped.
 */
public final class DatabaseManager {
    static final String NAME = "catalog.db";
    static final int VERSION = 1;

    /**
     * Adding a table here also needs its name in onUpgrade's drop list; otherwise an upgrade fails
     * when CREATE TABLE meets the table still there.
     */
    static final String[] TABLE_STATEMENTS = {
            "CREATE TABLE newspapers (service_id INTEGER NOT NULL, cid TEXT NOT NULL, title TEXT,"
                    + " alternate_title TEXT, date_latest INTEGER, issue_number TEXT, sequence INTEGER DEFAULT 0,"
                    + " publication_type TEXT, issue_type INTEGER DEFAULT 0, frequency TEXT, language TEXT,"
                    + " country TEXT, provider TEXT, rate INTEGER DEFAULT 0, featured_order INTEGER DEFAULT 0,"
                    + " parent_cid TEXT, group_name TEXT, width INTEGER DEFAULT 0, height INTEGER DEFAULT 0,"
                    + " free INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, owned INTEGER DEFAULT 0,"
                    + " is_new INTEGER DEFAULT 0, has_radio INTEGER DEFAULT 0, restricted INTEGER DEFAULT 0,"
                    + " smart INTEGER DEFAULT 0, catalog_order INTEGER DEFAULT 0, PRIMARY KEY (service_id, cid));",
            "CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER NOT NULL,"
                    + " newspaper_cid TEXT NOT NULL, country_iso_code TEXT);",
            "CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER NOT NULL,"
                    + " newspaper_cid TEXT NOT NULL, category_code TEXT NOT NULL, category_title TEXT);",
            "CREATE TABLE my_library_recent_orders (service_id INTEGER NOT NULL, CID TEXT NOT NULL,"
                    + " issue_date INTEGER, width INTEGER, height INTEGER);"
    };

    /**
     * Both fields are read and written only inside the synchronized getDatabase, so the class lock
     * guards them.
     */
    private static Helper helper;
    private static Context context;

    private DatabaseManager() {
    }

    /** The database, opened (and made) on first use; it stays open while the app runs. */
    public static synchronized SQLiteDatabase getDatabase() {
        Context appContext = PressReaderApp.App;
        // Compared by identity: a different App object closes the old helper and makes a new one
        // for it.
        if (helper == null || context != appContext) {
            if (helper != null) {
                helper.close();
            }
            context = appContext;
            helper = new Helper(appContext);
        }
        // Opens the file the first time, running onCreate or onUpgrade as the stored version
        // requires, then returns the same open database.
        return helper.getWritableDatabase();
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables come first, because the index statements that follow need their tables to
            // exist.
            BaseTable.execAll(db, TABLE_STATEMENTS);
            BaseTable.execAll(db, NewspaperCountryTable.INDEX_STATEMENTS);
            BaseTable.execAll(db, RecentOrdersTable.INDEX_STATEMENTS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // oldVersion and newVersion are ignored: each upgrade drops the same four tables, with
            // IF EXISTS so an absent one causes no error, then recreates them.
            for (String table : new String[] {"newspapers", "newspapers_to_countries", "newspapers_to_categories", "my_library_recent_orders"}) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
}
