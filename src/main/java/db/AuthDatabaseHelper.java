/*
 * Keeps the authenticators SQLite database behind one process-wide helper and defines its single
 * table: each row is keyed by key id and holds an AAID, a user UUID and a sign counter.
 * getInstance creates the helper on its first call and returns that same helper afterwards.
 * onCreate builds the table when the database is first created. updateSignCounter writes a counter
 * to the row for a record's keyId and copies it into the record.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AuthDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "authenticators.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_AUTHENTICATORS = "authenticators";
    public static final String COLUMN_KEY_ID = "key_id";
    public static final String COLUMN_AAID = "aaid";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_SIGN_COUNTER = "sign_counter";

    private static AuthDatabaseHelper instance;

    public static synchronized AuthDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding on to whichever
            // activity asked first.
            instance = new AuthDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private AuthDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_AUTHENTICATORS + " ("
                + COLUMN_KEY_ID + " TEXT PRIMARY KEY NOT NULL, "
                + COLUMN_AAID + " TEXT NOT NULL, "
                + COLUMN_UUID + " TEXT NOT NULL, "
                + COLUMN_SIGN_COUNTER + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists: nothing to migrate
    }

    // stores counter as the record's sign counter, in its row and in rec
    public void updateSignCounter(SQLiteDatabase db, AuthenticatorRecord rec, int counter) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SIGN_COUNTER, counter);
        // If no row has rec.keyId, the update changes nothing, yet the record's counter is still
        // set below.
        db.update(TABLE_AUTHENTICATORS, values, COLUMN_KEY_ID + " = ?", new String[]{rec.keyId});

        rec.signCounter = counter;
    }
}
