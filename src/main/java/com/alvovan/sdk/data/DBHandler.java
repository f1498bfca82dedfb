/*
 * Opens the database through SQLiteOpenHelper, building the three DBContract tables when the file
 * is first created and rebuilding them when the version rises.
 */
package com.alvovan.sdk.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.alvovan.sdk.util.PDGConfig;

/**
 * Helper class to create, open and close the database
 */
@SuppressLint("SdCardPath")
public class DBHandler extends SQLiteOpenHelper {

    /**
     * Built once at class load from the external storage root, a package-named folder and the
     * database file name.
     */
    public static final String dbPath = Environment.getExternalStorageDirectory() + "/com.alvovan.dawnbreak/" + DBContract.DATABASE_NAME;

    public DBHandler(Context context) {
        super(context, PDGConfig.dbPath, null, DBContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBContract.TABLE_COUNTRIES.CREATE_TABLE);
        db.execSQL(DBContract.TABLE_GUEST.CREATE_TABLE);
        db.execSQL(DBContract.TABLE_PURCHASES.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DBContract.TABLE_COUNTRIES.DELETE_TABLE);
        db.execSQL(DBContract.TABLE_GUEST.DELETE_TABLE);
        db.execSQL(DBContract.TABLE_PURCHASES.DELETE_TABLE);

        // Recreating the tables after the drops leaves them empty; no rows carry over from the old
        // version.
        onCreate(db);
    }

}
