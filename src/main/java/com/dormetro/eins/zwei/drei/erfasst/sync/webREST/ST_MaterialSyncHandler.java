/*
 * Mirrors material master data from stammdaten/material into the single table ST_Material, keyed
 * by Ident. handleUpdate upserts the row built by getValues and returns false only for a null
 * record. handleDelete removes the row by Ident. Both paths pass the record and request to
 * getLstChg.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_MaterialSyncHandler extends ST_SyncHandler {


    @Override
    public String getServiceUrl() {
        return "stammdaten/material";
    }


    protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException {
        ContentValues values = null;

        if (obj != null) {
            values = new ContentValues();
            // All six data fields are required, because getString throws JSONException when any of
            // them is missing, which aborts the record.
            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("Name", obj.getString("Name"));
            values.put("MaterialgruppeIdent", obj.getString("MaterialgruppeIdent"));
            values.put("EinheitIdent", obj.getString("EinheitIdent"));
            values.put("Barcode", obj.getString("Barcode"));

            // getLstChg is called before the request's change date and count are copied into
            // LstChg and LstChgCnt.
            getLstChg(obj, request);
            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);
        }

        return values;
    }


    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        boolean result = true;
        ContentValues values = getValues(obj, request);

        if (values != null) {
            String ident = values.getAsString("Ident");
            // update returns the number of rows changed, so 0 means the material is new and is
            // inserted instead.
            if (db.update("ST_Material", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Material", "", values);
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        String ident = obj.getString("Ident");

        // Returns true even when no row matched, so deleting an unknown Ident is not treated as an
        // error.
        db.delete("ST_Material", "Ident = ?", new String[]{ident});

        getLstChg(obj, request);

        return true;
    }

}
