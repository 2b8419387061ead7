/*
 * Owns one SQLiteOpenHelper for "mochat.db" at schema version 3, whose table is created and
 * dropped through ProfilePhotoCache. Callers share one writable connection through a counter.
 * openDatabase opens it on the first call, and closeDatabase closes it when the count falls back
 * to zero. Every open must be matched by exactly one close.
 */
package com.evnelor.mochat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnelor.app.MoApplication;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends SQLiteOpenHelper {
    static DatabaseHelper instance;
    SQLiteDatabase database;
    AtomicInteger openCount = new AtomicInteger();

    private DatabaseHelper(Context context) {
        super(context, "mochat.db", null, 3);
    }

    public synchronized static DatabaseHelper getInstance() {
        if (instance == null)
            instance = new DatabaseHelper(MoApplication.getInstance());

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        ProfilePhotoCache.createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // With version 3 this condition holds on every upgrade, so the photo cache table is
        // dropped and then recreated empty.
        if (newVersion > 1)
            ProfilePhotoCache.dropTable(database);

        onCreate(database);
    }

    // reference-counted: opened by the first caller, closed by the last
    public synchronized SQLiteDatabase openDatabase() {
        // Only the call that moves the count from 0 to 1 opens the database; later callers get the
        // same object.
        if (openCount.incrementAndGet() == 1)
            database = getWritableDatabase();

        return database;
    }

    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0)
            database.close();
    }
}
