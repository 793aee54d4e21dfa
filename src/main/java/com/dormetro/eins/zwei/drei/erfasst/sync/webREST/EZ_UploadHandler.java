/*
 * Holds the sync bookkeeping shared by the upload handlers that supply a table name. Subclasses
 * read pending rows through getSyncDataCursor and send each rowid as ClientReference. When a
 * response arrives, every returned object is matched back by that reference: its Ident is stored
 * on the row first, and then Synced is set to 1.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstrakte Klasse für das Senden von neuen Daten an den Server.
 *
 */
public abstract class EZ_UploadHandler implements IUploadHandler {
    @Override
    public void handleUploadResponse(JSONArray items, SQLiteDatabase db, RESTSyncFactory handler) throws JSONException {
        // Each object in the response array is handled on its own; an object without
        // ClientReference is skipped.
        for(int i = 0; i < items.length(); i++) {
            JSONObject ob = items.getJSONObject(i);

            markItemSynced(ob, db);
        }
    }

    @Override
    public void handleDeleteResponse(JSONObject item, SQLiteDatabase db, RESTSyncFactory handler) throws JSONException {
        // die Antwort ist gleich:
        markItemSynced(item, db);
    }

    @Override
    public void markItemSynced(JSONObject item, SQLiteDatabase db) throws JSONException {
        // The Ident is written before Synced is set. Both updates target the row whose rowid
        // equals ClientReference.
        if (item.has("ClientReference")) {
            long _id = item.getLong("ClientReference");
            // Ident in Tabelle speichern
            updateItemIdent(getTableName(), _id, item, db);
            // als gesynced markieren
            updateTableSyncState(getTableName(), _id, db);
        }
    }

    protected Cursor getSyncDataCursor(SQLiteDatabase db, boolean geloescht) {
        // A row is pending if it has no Ident or Synced = 0, and Geloescht must equal "1" or "0"
        // according to the flag. Ordering by LstChg ascending makes the 50-item batches take the
        // oldest changes first.
        return db.query(getTableName(), new String[]{"*,rowid"},
                "((Ident is null) OR Synced = 0) AND Geloescht = ?",
                new String[] { geloescht ? "1" : "0" },
                null,null,"LstChg ASC");
    }

    /**
     * markiert eine Zeile der Tabelle tableName als gesynced
     */
    protected final boolean updateTableSyncState(String tableName, long id, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("Synced", 1);
        // Returns true only if a row with this rowid exists and was updated.
        return db.update(tableName, values, "rowid = ?", new String[] { String.valueOf(id) }) > 0;
    }

    protected final boolean updateItemIdent(String tableName, long id, JSONObject ob, SQLiteDatabase db) throws JSONException {
        boolean result = true;

        // A missing or JSON-null Ident leaves the row untouched and returns true; otherwise the
        // result reports whether a row matched.
        if (!ob.isNull("Ident")) {
            ContentValues values = new ContentValues();
            values.put("Ident", ob.getString("Ident"));
            result = (db.update(tableName, values, "rowid = ?", new String[]{String.valueOf(id)}) > 0);
        }
        return result;
    }

    /**
     * Names the table used for both the pending-row query and the sync updates.
     */
    public abstract String getTableName();

}
