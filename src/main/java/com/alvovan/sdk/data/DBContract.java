/*
 * Defines the SQLite schema for three tables and the static helpers that write, read and delete
 * their rows. Each nested table class holds its column names and its CREATE and DROP statements,
 * which DBHandler runs, plus insert, query and delete methods that take an already opened
 * SQLiteDatabase from the caller. Queries walk a Cursor row by row through the table's createItem,
 * which turns the current row into a plain data object, and close the cursor before returning the
 * list. No method here opens or closes the database, so the caller owns that handle.
 */
package com.alvovan.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

public final class DBContract {

    private DBContract() {}

    public static final String DATABASE_NAME = "dawnbreak.db";
    /**
     * Raising this number makes DBHandler.onUpgrade drop and rebuild all three tables, so every
     * stored row is lost on the next open.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * BaseColumns supplies _ID ("_id"). Declared INTEGER PRIMARY KEY, it becomes SQLite's rowid,
     * so the id returned by insertData is the same value later read back as _ID.
     */
    public static class TABLE_COUNTRIES implements BaseColumns {

        public static final String TABLE_NAME = "Countries";

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ALPHA2CODE = "alpha2code";
        /**
         * Calling codes are kept as one TEXT value per country; nothing here splits or parses it.
         */
        public static final String COLUMN_CALLING_CODES = "calling_codes";

        public static final String CREATE_TABLE =
                "CREATE TABLE " +
                        TABLE_NAME + " ( " +
                        TABLE_COUNTRIES._ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_NAME + " TEXT, " +
                        COLUMN_ALPHA2CODE + " TEXT, " +
                        COLUMN_CALLING_CODES + " TEXT " +
                        ")";

        /**
         * IF EXISTS lets the upgrade run even when this table was never created.
         */
        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Returns the new row's id, or -1 when SQLite rejects the insert. There is no unique
         * constraint, so inserting the same name twice leaves two rows.
         */
        public static long insertData(SQLiteDatabase db, String name, String alpha2Code, String callingCodes) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, name);
            values.put(COLUMN_ALPHA2CODE, alpha2Code);
            values.put(COLUMN_CALLING_CODES, callingCodes);
            return db.insert(TABLE_NAME, null, values);
        }

        public static ArrayList<PDGCountryData> getData(SQLiteDatabase db) {
            String[] projection = {
                    TABLE_COUNTRIES._ID,
                    COLUMN_NAME,
                    COLUMN_ALPHA2CODE,
                    COLUMN_CALLING_CODES,
            };

            // SQLite's default binary collation makes this sort case-sensitive: "Zambia" comes
            // before "albania" because uppercase letters sort first.
            String orderBy = TABLE_COUNTRIES.COLUMN_NAME + " ASC";

            Cursor c = db.query(
                    TABLE_COUNTRIES.TABLE_NAME,
                    projection,
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    orderBy // The sort order
            );

            ArrayList<PDGCountryData> list = new ArrayList<>();
            // The cursor starts before the first row and moveToNext returns false once past the
            // last, so an empty table gives an empty list rather than null.
            while (c.moveToNext()) {
                list.add(createItem(c));
            }
            c.close();
            return list;
        }

        public static PDGCountryData findData(SQLiteDatabase db, String name) {
            String[] projection = {
                    TABLE_COUNTRIES._ID,
                    COLUMN_NAME,
                    COLUMN_ALPHA2CODE,
                    COLUMN_CALLING_CODES,
            };

            // The name is bound as a parameter and compared exactly, so "france" will not find
            // "France".
            String selection = COLUMN_NAME + "=?";
            String[] selectionArgs = {name};
            String orderBy = TABLE_COUNTRIES.COLUMN_NAME + " ASC";
            // Only one row is read. If several rows share the name, their sort keys are equal, so
            // which one comes back is unspecified.
            String limit = "1";

            Cursor c = db.query(
                    TABLE_COUNTRIES.TABLE_NAME,
                    projection,
                    selection, // The columns for the WHERE clause
                    selectionArgs, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    orderBy, // The sort order
                    limit
            );

            // A name with no row gives null.
            PDGCountryData data = c.moveToNext() ? createItem(c) : null;
            c.close();
            return data;
        }

        /**
         * Reads whichever row the cursor is currently on and does not move it. The cursor must
         * contain all four columns, because getColumnIndexOrThrow throws IllegalArgumentException
         * for a missing one. A NULL column comes back as a null string.
         */
        public static PDGCountryData createItem(Cursor c) {
            return new PDGCountryData(
                    c.getLong(c.getColumnIndexOrThrow(TABLE_COUNTRIES._ID)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_NAME)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_ALPHA2CODE)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_CALLING_CODES))
            );
        }

    }

    public static class TABLE_GUEST implements BaseColumns {

        public static final String TABLE_NAME = "Guest";

        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_GUEST_ID = "guest_id";

        /**
         * There is no constraint on uuid, so the same uuid can be stored in several rows, and
         * deleteData removes all of them together.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " +
                        TABLE_NAME + " ( " +
                        TABLE_GUEST._ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_UUID + " TEXT, " +
                        COLUMN_GUEST_ID + " TEXT " +
                        ")";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static long insertData(SQLiteDatabase db, String uuid, String guestId) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_UUID, uuid);
            values.put(COLUMN_GUEST_ID, guestId);
            return db.insert(TABLE_NAME, null, values);
        }

        public static ArrayList<PDGGuestData> getData(SQLiteDatabase db) {
            String[] projection = {
                    TABLE_GUEST._ID,
                    COLUMN_UUID,
                    COLUMN_GUEST_ID,
            };

            // Highest _ID comes first. SQLite gives a new row one more than the current largest
            // id, so the latest insert is normally at the front.
            String orderBy = TABLE_GUEST._ID + " DESC";

            Cursor c = db.query(
                    TABLE_GUEST.TABLE_NAME,
                    projection,
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    orderBy // The sort order
            );

            ArrayList<PDGGuestData> list = new ArrayList<>();
            while (c.moveToNext()) {
                list.add(createItem(c));
            }
            c.close();
            return list;
        }

        /**
         * Deletes every row whose uuid matches exactly. No match deletes nothing, and the row
         * count SQLite returns is discarded.
         */
        public static void deleteData(SQLiteDatabase db, String uuid) {
            // Define 'where' part of query.
            String selection = TABLE_GUEST.COLUMN_UUID + "=?";
            String[] selectionArgs = { uuid };
            // Issue SQL statement.
            db.delete(TABLE_GUEST.TABLE_NAME, selection, selectionArgs);
        }

        public static PDGGuestData createItem(Cursor c) {
            return new PDGGuestData(
                    c.getLong(c.getColumnIndexOrThrow(TABLE_GUEST._ID)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_UUID)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_GUEST_ID))
            );
        }

    }

    public static class TABLE_PURCHASES implements BaseColumns {

        public static final String TABLE_NAME = "Purchases";

        public static final String COLUMN_SKU = "sku";
        public static final String COLUMN_PRODUCT_ID = "product_id";
        public static final String COLUMN_SERVER = "server";

        public static final String CREATE_TABLE =
                "CREATE TABLE " +
                        TABLE_NAME + " ( " +
                        TABLE_PURCHASES._ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_SKU + " TEXT, " +
                        COLUMN_PRODUCT_ID + " TEXT, " +
                        COLUMN_SERVER + " TEXT " +
                        ")";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static long insertData(SQLiteDatabase db, String sku, String productId, String server) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SKU, sku);
            values.put(COLUMN_PRODUCT_ID, productId);
            values.put(COLUMN_SERVER, server);
            return db.insert(TABLE_NAME, null, values);
        }

        public static ArrayList<PDGPurchaseData> getData(SQLiteDatabase db) {
            String[] projection = {
                    TABLE_PURCHASES._ID,
                    COLUMN_SKU,
                    COLUMN_PRODUCT_ID,
                    COLUMN_SERVER,
            };

            // With no ORDER BY, SQLite guarantees no row order, so callers should not rely on
            // insertion order.
            Cursor c = db.query(
                    TABLE_PURCHASES.TABLE_NAME,
                    projection,
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null // The sort order
            );

            ArrayList<PDGPurchaseData> list = new ArrayList<>();
            while (c.moveToNext()) {
                list.add(createItem(c));
            }
            c.close();
            return list;
        }

        /**
         * Matches on product_id only, so every row with that id is removed, whatever its sku or
         * server.
         */
        public static void deleteData(SQLiteDatabase db, String productId) {
            // Define 'where' part of query.
            String selection = TABLE_PURCHASES.COLUMN_PRODUCT_ID + "=?";
            String[] selectionArgs = { productId };
            // Issue SQL statement.
            db.delete(TABLE_PURCHASES.TABLE_NAME, selection, selectionArgs);
        }

        public static PDGPurchaseData createItem(Cursor c) {
            return new PDGPurchaseData(
                    c.getLong(c.getColumnIndexOrThrow(TABLE_PURCHASES._ID)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_SKU)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_PRODUCT_ID)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_SERVER))
            );
        }

    }

}
