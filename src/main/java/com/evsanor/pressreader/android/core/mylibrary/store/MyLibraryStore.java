/*
 * Keeps library issues in the SQLite table library_items, one row per issue. Each row has the
 * issue id, status and download progress in columns, and the whole issue as Gson JSON with dates
 * written as milliseconds. Every call goes through getDatabase, which opens the helper lazily and
 * reopens it when the application object changes. insert returns the row id that becomes the
 * issue's id, save rewrites that row by id, and load rebuilds issues in row order. Failures are
 * logged, not thrown.
 */
package com.evsanor.pressreader.android.core.mylibrary.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the library's issues in the app's database, one row each: the download status and
 * progress in columns of their own, the rest of the issue as JSON.
 */
public final class MyLibraryStore {
    private static final String TABLE = "library_items";

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter())
            .create();

    private static SQLiteOpenHelper helper;
    /** The application the helper was opened for. */
    private static PressReaderApp helperApp;

    private MyLibraryStore() {
    }

    private static synchronized SQLiteDatabase getDatabase() {
        // The helper is rebuilt when PressReaderApp.App is no longer the object it was opened for.
        // The old helper is closed first.
        if (helper == null || helperApp != PressReaderApp.App) {
            if (helper != null) {
                helper.close();
            }
            helperApp = PressReaderApp.App;
            // Version 1 with an empty onUpgrade: the table is created once and its schema is never
            // migrated.
            helper = new SQLiteOpenHelper(PressReaderApp.App, "mylibrary.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, issue_id TEXT, status INTEGER, progress INTEGER, data TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // The first call creates the database file and runs onCreate. Being synchronized,
        // concurrent first calls cannot build two helpers.
        return helper.getWritableDatabase();
    }

    private static ContentValues toValues(LibraryIssue item) {
        ContentValues values = new ContentValues();
        values.put("issue_id", item.getIssueId());
        values.put("status", item.getStatus());
        values.put("progress", item.downloadProgress.get());
        // Status and progress also have columns of their own. load sets them from the columns
        // after parsing, so the columns win over anything in the JSON.
        values.put("data", gson.toJson(item));
        return values;
    }

    /** Adds the issue; its row id, which becomes its id, is returned (-1 on failure). */
    public static long insert(LibraryIssue item) {
        try {
            // SQLiteDatabase.insert itself returns -1 on a failed insert, so -1 can arrive either
            // way. add in the library then drops the issue.
            return getDatabase().insert(TABLE, null, toValues(item));
        } catch (RuntimeException e) {
            Logger.instance.log("MyLibraryStore", "Unable to add " + item, e);
            return -1;
        }
    }

    /** Writes the issue's state; an issue that was never added (or was deleted) is not written. */
    public static void save(LibraryIssue item) {
        // An id of 0 or below means insert never succeeded, so there is no row to update.
        if (item == null || item.getId() <= 0 || item.deleted) {
            return;
        }
        try {
            getDatabase().update(TABLE, toValues(item), "_id = ?", new String[] {String.valueOf(item.getId())});
        } catch (RuntimeException e) {
            Logger.instance.log("MyLibraryStore", "Unable to save " + item, e);
        }
    }

    public static void delete(LibraryIssue item) {
        try {
            getDatabase().delete(TABLE, "_id = ?", new String[] {String.valueOf(item.getId())});
        } catch (RuntimeException e) {
            Logger.instance.log("MyLibraryStore", "Unable to delete " + item, e);
        }
    }

    /** Every issue kept, in the order they were added. */
    public static List<LibraryIssue> load() {
        List<LibraryIssue> items = new ArrayList<LibraryIssue>();
        Cursor cursor = null;
        try {
            // Sorting by the autoincrement _id gives the order in which issues were inserted.
            cursor = getDatabase().query(TABLE, new String[] {"status", "progress", "data"}, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                // A row whose JSON cannot be parsed throws out of the loop. The catch then returns
                // only the issues read before that row.
                LibraryIssue item = gson.fromJson(cursor.getString(2), LibraryIssue.class);
                item.status.set(cursor.getInt(0));
                item.downloadProgress.set(cursor.getInt(1));
                items.add(item);
            }
        } catch (RuntimeException e) {
            Logger.instance.log("MyLibraryStore", "Unable to load the library", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /** Dates as milliseconds, whatever the device's locale. */
    private static final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // A date 1000 ms after the epoch is stored as the number 1000. deserialize reads it
            // back with getAsLong.
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new Date(json.getAsLong());
        }
    }
}
