/*
 * Mirrors fault-type master data from the REST path stammdaten/fehlarten into the local table
 * ST_Fehlarten, keyed by Ident. handleUpdate turns one JSON record into column values through
 * getValues and upserts them. It returns false only for a null record. handleDelete removes the
 * row by Ident, and both paths pass the record and request to getLstChg.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_FehlartenSyncHandler extends ST_SyncHandler {


    @Override
    public String getServiceUrl() {
        return "stammdaten/fehlarten";
    }


    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        boolean result = true;
        ContentValues values = getValues(obj, request);

        if (values != null) {
            String ident = values.getAsString("Ident");
            // update returns the number of rows changed, so 0 means no row has this Ident yet and
            // the row is inserted instead, which makes this an upsert.
            if (db.update("ST_Fehlarten", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Fehlarten", "", values);
            }
        } else {
            result = false;
        }
        return result;
    }


    protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException {
        ContentValues values = null;

        if (obj != null) {
            values = new ContentValues();
            // Ident, ID, Name and Typ are required, because getString throws JSONException when a
            // key is missing, which aborts the whole record.
            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("Name", obj.getString("Name"));
            values.put("Typ", obj.getString("Typ"));
            // Verfuegbarkeit is optional, and when present it must hold a Mobil boolean, which is
            // stored as MobilVerfuegbar. When it is absent or null the column is left out, so an
            // update keeps the stored value.
            if (obj.has("Verfuegbarkeit") && !obj.isNull("Verfuegbarkeit"))
                values.put("MobilVerfuegbar", obj.getJSONObject("Verfuegbarkeit").getBoolean("Mobil"));

            // getLstChg is called before the request's LastChangeDate and LastChangeCount are
            // copied into LstChg and LstChgCnt.
            getLstChg(obj, request);
            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);
        }
        return values;
    }


    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        String ident = obj.getString("Ident");

        // Returns true even when no row matched, so deleting an unknown Ident is not treated as an
        // error.
        db.delete("ST_Fehlarten", "Ident = ?", new String[]{ident});

        getLstChg(obj, request);

        return true;
    }

}
