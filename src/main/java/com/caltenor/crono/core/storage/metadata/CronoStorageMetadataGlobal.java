/*
 * Keeps string key/value settings in the metadata_global table of the database that
 * CronoStorageManager opens.
 */
package com.caltenor.crono.core.storage.metadata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltenor.crono.core.storage.CronoStorageManager;

/* Metadatos globales clave/valor (tabla metadata_global) */
public class CronoStorageMetadataGlobal {

    public static void storeMetadata(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        // Any value is stored as its String.valueOf text, so storing 5L reads back as "5". A null
        // value becomes SQL NULL and then loads as null, exactly like a missing key.
        values.put("value", value != null ? String.valueOf(value) : null);
        CronoStorageManager.sharedInstance().getWritableDatabase().insertWithOnConflict("metadata_global", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String loadMetadata(String key) {
        try (Cursor c = CronoStorageManager.sharedInstance().getReadableDatabase().rawQuery("SELECT value FROM metadata_global WHERE key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
