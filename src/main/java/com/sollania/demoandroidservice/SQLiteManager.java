/*
 * Reads app data from an existing SQLite database: the constructor opens it into the static db
 * field, and each getter runs a SELECT * over one table and maps its rows by column position.
 * Because db and getAssociatedDevices are static, an SQLiteManager must be constructed before that
 * method is called. onCreate and onUpgrade only log, so the settings, seats, keychain and
 * pushsubscriber tables must already be in the file.
 */
package com.sollania.demoandroidservice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class SQLiteManager extends SQLiteOpenHelper {

    /**
     * Shared by every instance and by the static getter; each new instance replaces it with its
     * own handle.
     */
    static SQLiteDatabase db;

    public SQLiteManager(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context,name,factory,version);
        Log.d("SQLite","Constructor");
        db = getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("SQLite","onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("SQLite","onUpgrade");
    }

    public Settings getSettings() {
        Log.d("SQLite","Getting settings...");

        Settings settings = null;

        Cursor cursor;

        // Rows are read by position: the first three rows hold vibration, flash and alarm name in
        // column 1, so the table needs at least three rows in that order.
        cursor = db.rawQuery("SELECT * FROM settings",null);

        if(cursor != null) {
            cursor.moveToFirst();

            // Any value other than the exact string in Settings.FALSE counts as enabled, so "True"
            // and "false" both give true.
            boolean vibration = !cursor.getString(1).equals(Settings.FALSE);
            cursor.moveToNext();

            boolean flash = !cursor.getString(1).equals(Settings.FALSE);
            cursor.moveToNext();

            String alarmName = cursor.getString(1);

            settings = new Settings(vibration,flash,alarmName);
            cursor.close();
        }

        return settings;
    }

    public ArrayList<SeatData> getSeatsData() {
        Log.d("SQLite","Getting seat data...");

        ArrayList<SeatData> list = new ArrayList<>();
        Cursor cursor;

        cursor = db.rawQuery("SELECT * FROM seats",null);

        if(cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // Column 0 is the id, column 1 the name and column 3 the address; column 2 is not
                // read.
                list.add(new SeatData(cursor.getInt(0),cursor.getString(1),cursor.getString(3)));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return list;
    }

    public String getKeychain() {
        Log.d("SQLite","Getting keychain data...");

        String keychainAddress = "";
        Cursor cursor;

        cursor = db.rawQuery("SELECT * FROM keychain",null);

        // An empty cursor reports isAfterLast as true, so an empty keychain table leaves the
        // result as the empty string; otherwise column 1 of the first row is returned.
        if(cursor != null && (!cursor.isAfterLast())) {
            cursor.moveToFirst();
            keychainAddress = cursor.getString(1);
        }
        if(cursor != null)
            cursor.close();

        Log.d("SQLite","Keychain data address: " + keychainAddress);

        return keychainAddress;
    }

    public static ArrayList<String> getAssociatedDevices() {
        Log.d("SQLite","Getting seat data...");

        ArrayList<String> list = new ArrayList<>();
        Cursor cursor;

        cursor = db.rawQuery("SELECT * FROM pushsubscriber",null);

        if(cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // Collects column 1 of each pushsubscriber row in the order the cursor returns
                // them.
                list.add(cursor.getString(1));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return list;
    }
}
