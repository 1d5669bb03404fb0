package com.calvivan.sylectusmobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvivan.sylectusmobile.network.Tracking;
import com.calvivan.sylectusmobile.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for setting up the databases for storing data on a device
 */
public class Database extends SQLiteOpenHelper {
    /**the tag for this instance*/
    private static final String TAG = "DATABASE";

    /**the sql create statement for the database table*/
    private static final String DATABASE_CREATE = "CREATE TABLE " +
            Table.POSITION_HIST + "(" + Field.ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Field.LAT + " VARCHAR(50)" +
            ", " + Field.LNG + " VARCHAR(50), " +
            Field.SPEED + " VARCHAR(50), " +
            Field.TIMESTAMP + " VARCHAR(50))";

    /**name of the database*/
    private static final String DATABASE_NAME = "CalvivanMobile.db";
    /**Version of the database*/
    private static final int DATABASE_VERSION = 1;

    /**
     * Constructor, takes and passes a context to create the database
     * @param context app/activity context
     */
    public Database(Context context) {
        // Any change to this version runs onUpgrade, which drops every stored position that has
        // not been sent yet.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Run when the database is first created
     * @param database the database
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.v(TAG, DATABASE_CREATE);
        // Every position column is text, so values are stored exactly as passed in and are read
        // back as strings.
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Run when the database is upgraded to a new version
     * @param db the database
     * @param oldVersion old version number
     * @param newVersion new version number
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Any version change empties the table by dropping and recreating it; no rows are carried
        // over.
        db.execSQL("DROP TABLE IF EXISTS " + Table.POSITION_HIST);
        onCreate(db);
    }

    /**
     * Called to store a position for later reporting
     * @param lat the latitude
     * @param lng the longitude
     * @param speed the speed
     * @param timestamp the time stamp
     */
    public void storePosition(String lat, String lng, String speed, String timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.v(TAG, "Wrote Position");
        ContentValues values = new ContentValues();
        values.put(Field.LAT, lat);
        values.put(Field.LNG, lng);
        values.put(Field.SPEED, speed);
        values.put(Field.TIMESTAMP, timestamp);
        // The id comes from AUTOINCREMENT, so it grows with insert order and later sets the order
        // in which positions are resent.
        db.insert(Table.POSITION_HIST , null, values);
        db.releaseReference();
    }

    /**
     * Called to read the stored positions, clear them from the database and try to resend them.
     * @param context the app context
     */
    public void sendStoredPositions(Context context) {
        //get the app database
        SQLiteDatabase db = this.getWritableDatabase();
        Log.v(TAG, "Reading Positions");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        String[] columns = new String[]{"*"};
        Cursor cursor = db.query(Table.POSITION_HIST + " Order BY " + Field.ID + " ASC", columns, null, null, null, null, null);
        // On an empty table the loop is skipped; the table is still cleared and nothing is sent.
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> row = new HashMap<>();
                // Index 0 is the id. Indices 1 to 4 follow the column order in DATABASE_CREATE, so
                // reordering that statement shifts these reads.
                row.put(Field.LAT, cursor.getString(1));
                row.put(Field.LNG, cursor.getString(2));
                row.put(Field.SPEED, cursor.getString(3));
                row.put(Field.TIMESTAMP, cursor.getString(4));
                rows.add(row);
            } while (cursor.moveToNext());
        }
        if(!cursor.isClosed()){cursor.close();}

        // The table is emptied after reading and before sending, so positions stored while the
        // sends run stay in the table for the next call.
        db.execSQL("DELETE FROM " + Table.POSITION_HIST);
        Log.v(TAG, "Trying to re-send stored positions");
        // Rows are sent in ascending id order, so the oldest position goes first.
        for(HashMap<String,String> row: rows) {
            HashMap<String,String> mapVal = new HashMap<>();
            // The map uses the lowercase keys passed to sendUpdate, not the column names.
            mapVal.put("timestamp", row.get(Field.TIMESTAMP));
            mapVal.put("lat", row.get(Field.LAT));
            mapVal.put("lng", row.get(Field.LNG));
            mapVal.put("speed", row.get(Field.SPEED));
            Tracking.sendUpdate(context, mapVal, true);

            Log.v(TAG, "Re-send a position! From: " + row.get(Field.TIMESTAMP));
        }

        db.releaseReference();
    }
}
