/*
 * Upserts and deletes material-group master data received as JSON from the
 * "stammdaten/materialgruppen" service in the local SQLite table ST_Materialgruppen. handleUpdate
 * builds column values with getValues, which also copies the item's change stamp onto the shared
 * SyncRequest through getLstChg. It then updates the row by Ident and inserts only when no row
 * matched. handleDelete removes the group and the supplier-material rows that refer to it.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_MaterialgruppenSyncHandler extends ST_SyncHandler {

    @Override
    public String getServiceUrl() {
        return "stammdaten/materialgruppen";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        boolean success = true;
        ContentValues values = getValues(obj, request);
        if (values != null) {

            String ident = values.getAsString("Ident");

            // update returns the number of matched rows, so 0 means the Ident is not stored
            // locally yet and the row is inserted instead.
            if (db.update("ST_Materialgruppen", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Materialgruppen", "", values);
            }

        } else {
            success = false;
        }

        return success;
    }

    protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException {
        ContentValues values = null;
        if (obj != null) {
            values = new ContentValues();

            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("Name", obj.getString("Name"));

            // ElementIdent is written only when sent, so an update without it keeps the stored
            // value.
            if (obj.has("ElementIdent")) {
                values.put("ElementIdent", obj.getString("ElementIdent"));
            }

            // Must run before the next two lines: it parses LstChg and LstChgCnt from the JSON
            // into the request, whose fields are then copied into the row.
            getLstChg(obj, request);

            values.put("LstChg", Long.valueOf(request.LastChangeDate.getTime()));
            values.put("LstChgCnt", Long.valueOf(request.LastChangeCount));
        }
        return values;
    }

    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
            throws JSONException {
        String ident = obj.getString("Ident");
        String[] whereArgs = new String[]{ident};
        db.delete("ST_Materialgruppen", "Ident = ?", whereArgs);
        // Removing the ST_LieferantenMaterialien rows keyed by MaterialgruppeIdent leaves no
        // supplier material pointing at the deleted group.
        db.delete("ST_LieferantenMaterialien", "MaterialgruppeIdent = ?", whereArgs);
        getLstChg(obj, request);
        return true;
    }
}
