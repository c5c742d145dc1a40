package com.weldenor.commoninterface.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldenor.commoninterface.utils.Log;

/**
 * Default adapter for SQLite DB.
 * Provides methods for DB access in one place
 * & creates the DB when it` necessary.
 *
 */
public class DbAdapter {
    /**
     * Wrapper around a single table, uploaded_file, in rnas.db. The open method must be called
     * before any query.
     */
    private static final String DEBUG_TAG = "DbAdapter";
    private static final String DB_TABLE = "uploaded_file";
    private static final String DB_NAME = "rnas.db";
    /**
     * Changing this number makes onUpgrade drop the table and recreate it, which wipes every
     * stored row.
     */
    private static final int DB_VERSION = 2;

    // entry columns --------------------------------------------------------------

    public static final String KEY_ID = "id";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_URL = "url";
    public static final String KEY_SENT = "sent";
    public static final String KEY_SIZE = "size";
    public static final String KEY_DEVICEID = "deviceId";
    public static final String KEY_USER = "user";
    public static final String KEY_DISKNAME = "diskName";

    // entry columns ids ----------------------------------------------------------

    public static final int ID_COLUMN = 0;
    public static final int SOURCE_COLUMN = 1;
    public static final int URL_COLUMN = 2;
    public static final int SENT_COLUMN = 3;
    public static final int SIZE_COLUMN = 4;
    public static final int DEVICEID_COLUMN = 5;
    public static final int USER_COLUMN = 6;
    public static final int DISKNAME_COLUMN = 7;

    // entry columns options ------------------------------------------------------

    public static final String ID_OPTIONS = "INTEGER PRIMARY KEY";
    public static final String SOURCE_OPTIONS = "TEXT";
    public static final String URL_OPTIONS = "TEXT";
    public static final String SENT_OPTIONS = "INTEGER";
    public static final String SIZE_OPTIONS = "INTEGER";
    public static final String DEVICEID_OPTIONS = "INTEGER";
    public static final String USER_OPTIONS = "TEXT";
    public static final String DISKNAME_OPTIONS = "TEXT";

    private static final String DB_CREATE_TABLE =
            "CREATE TABLE " + DB_TABLE + "( "
                    + KEY_ID + " " + ID_OPTIONS + ", "
                    + KEY_SOURCE + " " + SOURCE_OPTIONS + ", "
                    + KEY_URL + " " + URL_OPTIONS + ", "
                    + KEY_SENT + " " + SENT_OPTIONS + ", "
                    + KEY_SIZE + " " + SIZE_OPTIONS + ", "
                    + KEY_DEVICEID + " " + DEVICEID_OPTIONS + ", "
                    + KEY_USER + " " + USER_OPTIONS + ", "
                    + KEY_DISKNAME + " " + DISKNAME_OPTIONS
                    + ");";

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DB_TABLE;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    public DbAdapter(Context context) {
        dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Falls back to a read-only database if a writable one cannot be opened, and returns null if
     * neither can be opened. After the fallback, any write call will fail.
     */
    public DbAdapter open() {
        DbAdapter ret = this;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLException ex) {
            try {
                db = dbHelper.getReadableDatabase();
            } catch (SQLException ex1) {
                ret = null;
            }
        }
        return ret;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Adds row to the DB from given <code>uploadedFile</code>.
     *
     * @param uploadedFile - uploadedFile object
     * @return inserted row ID
     */
    public long insertRow(UploadedFile uploadedFile) {
        // The id is left out so SQLite assigns the INTEGER PRIMARY KEY, and the new rowid is
        // returned. On failure, insert returns -1.
        ContentValues newRow = new ContentValues();
        newRow.put(KEY_SOURCE, uploadedFile.getSource());
        newRow.put(KEY_URL, uploadedFile.getUrl());
        newRow.put(KEY_SENT,uploadedFile.getSent());
        newRow.put(KEY_SIZE, uploadedFile.getSize());
        newRow.put(KEY_DEVICEID, uploadedFile.getDeviceId());
        newRow.put(KEY_USER, uploadedFile.getUser());
        newRow.put(KEY_DISKNAME, uploadedFile.getDiskName());

        return db.insert(DB_TABLE, null, newRow);
    }

    /**
     * Updates single row in the DB (based on primary key <code>id</code>)
     * from given <code>uploadedFile</code>.
     *
     * @param uploadedFile - uploadedFile object
     * @return true if row was updated successfully,
     * false otherwise.
     */
    public boolean updateRow(UploadedFile uploadedFile) {
        // Only the sent column is updated; every other field of the row keeps its inserted value.
        String where = KEY_ID + "=" + uploadedFile.getId();

        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_SENT, uploadedFile.getSent());

        return db.update(DB_TABLE, updateValues, where, null) > 0;
    }
    /**
     * Deletes single row from the DB by primary key <code>id</code>.
     *
     * @param rowId
     * @return true if row was deleted,
     * false otherwise.
     */
    public boolean deleteRow(long rowId) {
        String where = KEY_ID + "=" + rowId;

        // Returns false when no row had this id.
        return db.delete(DB_TABLE, where, null) > 0;
    }
    /**
     * Selects all rows of the table.
     *
     * @return Cursor containing all rows.
     */
    public Cursor selectAll() {
        String[] columns = {
                KEY_ID, KEY_SOURCE, KEY_URL, KEY_SENT, KEY_SIZE,
                KEY_DEVICEID, KEY_USER, KEY_DISKNAME
        };

        // Rows are ordered by id, which is the order they were inserted in.
        String order = KEY_ID;

        Cursor c = db.query(DB_TABLE, columns, null, null, null, null, order);

        return c;
    }
    /**
     * Selects all rows of the table where user = <code>user</code>.
     *
     * @param user user name of the db
     * @return Cursor containing all rows.
     */
    public Cursor selectAll(String user) {
        String[] columns = {
                KEY_ID, KEY_SOURCE, KEY_URL, KEY_SENT, KEY_SIZE,
                KEY_DEVICEID, KEY_USER, KEY_DISKNAME
        };

        String where = KEY_USER + "=?";
        String order = KEY_ID;

        Cursor c = db.query(DB_TABLE, columns, where, new String[]{user}, null, null, order);

        return c;
    }
    /**
     * Selects all rows of the table where user = <code>user</code> &&
     * deviceId = <code>deviceId</code>.
     *
     * @param deviceId cloud box id
     * @param user user name for the db
     * @return Cursor containing all rows with specified id.
     */

    public Cursor selectAll(String user,int deviceId) {
        String[] columns = {
                KEY_ID, KEY_SOURCE, KEY_URL, KEY_SENT, KEY_SIZE,
                KEY_DEVICEID, KEY_USER, KEY_DISKNAME
        };

        String where = KEY_DEVICEID + "=? AND " + KEY_USER + "=?";
        String order = KEY_ID;

        // The deviceId is passed as text. This still matches the INTEGER column because of SQLite
        // type affinity.
        Cursor c = db.query(DB_TABLE, columns, where, new String[]{deviceId+"", user}, null, null, order);

        return c;
    }
    /**
     * DatabaseHelper class extends SQLiteOpenHelper class.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                              int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_TABLE);
            Log.d(DEBUG_TAG, "Database creating...");
            Log.d(DEBUG_TAG, "Table " + DB_TABLE + " ver." + DB_VERSION + " created");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade does not migrate any data; it drops the table and onCreate builds it
            // again empty.
            db.execSQL(DROP_TABLE);
            Log.d(DEBUG_TAG, "Database updating...");
            Log.d(DEBUG_TAG, "Table " + DB_TABLE + " updated from ver." + oldVersion + " to ver." + newVersion);
            Log.d(DEBUG_TAG, "All data is lost.");

            onCreate(db);
        }
    }
}
