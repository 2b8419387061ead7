/*
 * Stores and looks up profile photo URLs in the profile_photo SQLite table, one row per key from
 * PhotoRecord.buildKey. A write replaces any row with the same key and stamps it with the time in
 * seconds. A lookup returns the stored URL, which may be null. Through an optional holder, it also
 * reports whether the row lacks a URL or is older than its time-to-live. Each call opens and
 * closes the database through DatabaseHelper.
 */
package com.evnelor.mochat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evnelor.log.Holder;
import com.evnelor.log.Logger;

import java.util.Date;

/**
 * 相片小助手，主要負責相片Ｕｒｌ地址紀錄儲存與查詢。
 */
public class ProfilePhotoCache {

    final static String TAG = ProfilePhotoCache.class.getSimpleName();

    public static void createTable(SQLiteDatabase db) {
        // updateTime holds Unix seconds; imageUrl may be null, and lookups give such rows the
        // shorter time-to-live.
        db.execSQL("CREATE TABLE profile_photo (" +
                "key TEXT PRIMARY KEY, " +
                "imageUrl TEXT, " +
                "updateTime INTEGER NOT NULL " +
                ")");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS profile_photo");
    }

    /**
     * 儲存使用者相片网址
     * @param userNo 使用者ＮＯ．
     * @param userName 使用者代號
     * @param url 相片網址
     * @param size 相片尺寸。
     */
    public void storePhoto(int userNo, String userName, String url, int size) {
        // Seconds, not milliseconds; lookupCachedUrl multiplies by 1000 before comparing.
        long unixTime = (new Date()).getTime() / 1000;

        PhotoRecord record = new PhotoRecord();
        record.ownerNo = userNo;
        record.ownerName = userName;
        record.imageUrl = url;
        record.size = size;
        record.updateTime = unixTime;
        this.storeRecord(record);
    }

    /**
     * 儲存使用者相片网址
     * @param photo 相片物件。
     */
    public void storeRecord(PhotoRecord photo) {
        SQLiteDatabase db = null;
        Logger.debug(TAG, "Store record " + photo.cacheKey() + " => " + photo.imageUrl);
        try {
            ContentValues values = new ContentValues();
            values.put("key", photo.cacheKey());
            values.put("imageUrl", photo.imageUrl);
            values.put("updateTime", photo.updateTime);
            db = DatabaseHelper.getInstance().openDatabase();
            // CONFLICT_REPLACE overwrites an existing row with the same key, which also refreshes
            // its timestamp.
            db.insertWithOnConflict("profile_photo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            // closeDatabase runs only if openDatabase returned a database.
            if (db != null) {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }

    public String getCachedUrl(int ownerNo, String ownerName, int size) {
        // Passes no holder, so an expired URL is returned with no sign that it expired.
        return this.lookupCachedUrl(ownerNo, ownerName, size, null);
    }

    long validTtlMillis = 86400 * 1000; // 24 hours
    long emptyTtlMillis = 600 * 1000; // 10 minutes

    /**
     * 查詢相片資料。
     * @param ownerNo 使用者ＮＯ．
     * @param ownerName 使用者代號
     * @param size 相片尺寸。
     * @param status 【用來回傳快取狀態】
     *        0: 有效或無記錄
     *        1: 記錄中無相片網址
     *        2: 已過期
     */
    public String lookupCachedUrl(int ownerNo, String ownerName, int size, Holder<Integer> status) {

        if (status != null) {
            status.value = 0;
        }

        String url = null;
        // Milliseconds, unlike the stored seconds.
        long unixTime = (new Date()).getTime();
        String key = PhotoRecord.buildKey(ownerNo, ownerName, size);
        SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase();

        Cursor cursor = db.rawQuery("SELECT imageUrl,updateTime FROM profile_photo WHERE key=?", new String[] { key });
        // With no row, url stays null and status stays 0, the same status a valid row gets.
        if (cursor.moveToNext()) {
            url = cursor.getString(0);

            if (status != null && url == null) {
                status.value = 1;
            }

            long ttl = url != null ? this.validTtlMillis : this.emptyTtlMillis;
            long deadLine = cursor.getLong(1) * 1000;

            // Expiry only sets the status and the URL is still returned. For example, a URL stored
            // 86,401 s ago has an age of 86,401,000 ms, which exceeds 86,400,000, so status
            // becomes 2.
            if (unixTime - deadLine > ttl) {
                Logger.debug(TAG, "Record " + key + " expired");
                // Overwrites status 1, so an expired row without a URL reports 2.
                if (status != null) {
                    status.value = 2;
                }
            }
        }
        cursor.close();

        DatabaseHelper.getInstance().closeDatabase();
        return url;
    }
}
