/*
 * Syncs personnel types from "stammdaten/personaltypen" into ST_PersonalTypen. handleUpdate
 * upserts by Ident using the values from getValues, which also stores the item's change stamp on
 * the SyncRequest. handleDelete removes the type and its subcontractor links in
 * ST_NachunternehmerPersonalTypen.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_PersonalTypenSyncHandler extends ST_SyncHandler {

    @Override
    public String getServiceUrl() {
        return "stammdaten/personaltypen";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
            throws JSONException {

        boolean success = true;
        ContentValues values = getValues(obj, request);
        if (values != null) {
            String ident = values.getAsString("Ident");
            // Zero updated rows means the Ident is not stored yet, so the row is inserted.
            if (db.update("ST_PersonalTypen", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_PersonalTypen", "", values);
            }
        } else {
            success = false;
        }

        return success;
    }

    protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException {
        ContentValues values = new ContentValues();
        if (obj != null) {
            values = new ContentValues();

            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("Name", obj.getString("Name"));

            // Written only when present, so an update without ElementIdent keeps the stored value.
            if (obj.has("ElementIdent")) {
                values.put("ElementIdent", obj.getString("ElementIdent"));
            }

            // Sets the request's change date and count, which the next two lines read.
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
        db.delete("ST_PersonalTypen", "Ident = ?", whereArgs);
        // Removes the subcontractor links naming this type so none refer to a deleted type.
        db.delete("ST_NachunternehmerPersonalTypen", "PersonalTypIdent = ?", whereArgs);
        getLstChg(obj, request);
        return true;
    }
}
