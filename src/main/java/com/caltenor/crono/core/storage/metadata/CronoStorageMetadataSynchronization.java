/*
 * Saves the latest status and timestamp for each sync id in the metadata_synchronization table and
 * reads them back as instances of this class. loadSynchronizationId fills the public fields from
 * the row. deleteMetadata removes the row that matches the instance's syncId, so syncId must be
 * set before deleting.
 */
package com.caltenor.crono.core.storage.metadata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltenor.crono.core.storage.CronoStorageManager;

/* Ultimo estado de cada sincronizacion en curso (tabla metadata_synchronization) */
public class CronoStorageMetadataSynchronization {

    public Integer syncId;
    public int status;
    public long timestamp;

    /**
     * CONFLICT_REPLACE makes an insert that clashes on a unique column replace the existing row
     * instead of failing.
     */
    public static void storeMetadata(Integer syncId, int status, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("sync_id", syncId);
        values.put("status", status);
        values.put("timestamp", timestamp);
        CronoStorageManager.sharedInstance().getWritableDatabase().insertWithOnConflict("metadata_synchronization", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /* null si no hay metadatos para esa sincronizacion */
    public static CronoStorageMetadataSynchronization loadSynchronizationId(Integer syncId) {
        try (Cursor c = CronoStorageManager.sharedInstance().getReadableDatabase().rawQuery(
                "SELECT status, timestamp FROM metadata_synchronization WHERE sync_id = ?", new String[]{String.valueOf(syncId)})) {
            // An empty result means nothing was stored for that id, so null is returned rather
            // than an instance with zeroed fields.
            if (!c.moveToFirst()) return null;
            CronoStorageMetadataSynchronization metadata = new CronoStorageMetadataSynchronization();
            metadata.syncId = syncId;
            metadata.status = c.getInt(0);
            metadata.timestamp = c.getLong(1);
            return metadata;
        }
    }

    public void deleteMetadata() {
        CronoStorageManager.sharedInstance().getWritableDatabase().delete("metadata_synchronization", "sync_id = ?", new String[]{String.valueOf(syncId)});
    }
}
