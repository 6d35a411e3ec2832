/*
 * Stores alarms in one SQLite table in alarms.db and serves it through AlarmContract's content
 * URIs. A UriMatcher tells the table URI from a single-row URI. For a row URI, query, update and
 * delete replace the caller's selection with the row key taken from the URI. onCreate also keeps
 * the application context in a static field that AlarmConstraints reads when it sets alarms.
 */
package com.lordavio.notificationframework.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lordavio.notificationframework.data.AlarmContract.AlarmEntry;

/**
 * The ContentProvider behind {@link AlarmContract}, on an SQLite table. It answers the whole
 * table (CONTENT_URI) and single rows (CONTENT_URI/id).
 */
public class AlarmProvider extends ContentProvider {

    /**
     * Match codes from matcher; a URI matching neither gives NO_MATCH, and the methods below then
     * act on the whole table with the caller's selection.
     */
    private static final int ALARMS = 100;
    private static final int ALARM_ID = 101;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AlarmContract.CONTENT_AUTHORITY, AlarmContract.PATH_ALARMS, ALARMS);
        // # matches only a numeric segment, so .../alarms/5 gives ALARM_ID and parseId returns 5.
        matcher.addURI(AlarmContract.CONTENT_AUTHORITY, AlarmContract.PATH_ALARMS + "/#", ALARM_ID);
    }

    // The system creates the provider before the app's components run, so its application context
    // is there for the alarms, which are set without one.
    private static Context appContext;

    /**
     * SQLiteOpenHelper opens or creates the file lazily, on the first getReadableDatabase or
     * getWritableDatabase call, not in onCreate.
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * Null until this provider's onCreate has run.
     */
    public static Context appContext() {
        return appContext;
    }

    @Override
    public boolean onCreate() {
        appContext = getContext().getApplicationContext();
        dbHelper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _ID uses AUTOINCREMENT, so SQLite never hands out a deleted row's key again.
                // This keeps the pKeyDB * 10 + slot request codes of AlarmConstraints from landing
                // on a different alarm.
                db.execSQL("CREATE TABLE " + AlarmEntry.TABLE_NAME + " ("
                        + AlarmEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AlarmEntry.COLUMN_NAME + " TEXT, "
                        + AlarmEntry.COLUMN_TTS_STRING + " TEXT, "
                        + AlarmEntry.COLUMN_REPEAT_DAYS + " TEXT, "
                        + AlarmEntry.COLUMN_IS_REPEATING + " INTEGER, "
                        + AlarmEntry.COLUMN_RINGTONE_URI + " TEXT, "
                        + AlarmEntry.COLUMN_RINGTONE_NAME + " TEXT, "
                        + AlarmEntry.COLUMN_TIME + " TEXT, "
                        + AlarmEntry.COLUMN_VIBRATE + " INTEGER, "
                        + AlarmEntry.COLUMN_SNOOZE + " INTEGER, "
                        + AlarmEntry.COLUMN_TTS_ACTIVE + " INTEGER, "
                        + AlarmEntry.COLUMN_RINGTONE_ACTIVE + " INTEGER, "
                        + AlarmEntry.COLUMN_ALARM_ACTIVE + " INTEGER, "
                        + AlarmEntry.COLUMN_TYPE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A row URI overrides any selection passed in. For the table URI, the caller's selection
        // goes to SQLite unchanged, and a null selection returns every row.
        if (matcher.match(uri) == ALARM_ID) {
            selection = AlarmEntry._ID + "=?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        }
        return dbHelper.getReadableDatabase().query(AlarmEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not checked. SQLite returns -1 on failure, which becomes a null Uri;
        // otherwise the result is the row URI, for example .../alarms/3.
        long id = dbHelper.getWritableDatabase().insert(AlarmEntry.TABLE_NAME, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(AlarmEntry.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) == ALARM_ID) {
            selection = AlarmEntry._ID + "=?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        }
        // Returns the number of rows changed; through a row URI that is at most one.
        return dbHelper.getWritableDatabase().update(AlarmEntry.TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) == ALARM_ID) {
            selection = AlarmEntry._ID + "=?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        }
        return dbHelper.getWritableDatabase().delete(AlarmEntry.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for either URI.
        return null;
    }
}
