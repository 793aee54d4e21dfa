/*
 * Applies planning records received from the "planung" service to the local PL_Personalplanung
 * table. handleUpdate converts one JSON object into column values through getValues and upserts
 * them by Ident. handleDelete removes the row with the given Ident. Both methods pass the object
 * and the request to getLstChg.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class PL_PersonalplanungSyncHandler extends ST_SyncHandler {
    @Override
    public String getServiceUrl() {
        return "planung";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        //save to db and sync status info
        String ident;
        boolean res = true;
        // getValues returns null only for a null object; in that case this method returns false
        // without touching the table.
        ContentValues values = getValues(obj, request);
        if (values != null) {
            ident = values.getAsString("Ident");
            // The record is upserted by Ident: an update runs first, and a row is inserted only
            // when no row matched. A record that is already stored is therefore overwritten rather
            // than inserted again.
            int updCnt = db.update("PL_Personalplanung", values, "Ident = ?", new String[]{ident});

            if (updCnt == 0) {
                db.insert("PL_Personalplanung", "", values);
            }
        } else
            res = false;

        return res;
    }

    protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException {
        ContentValues values = null;
        if (obj != null) {
            values = new ContentValues();

            // Ident and Typ are required; getString throws JSONException if either is missing.
            values.put("Ident", obj.getString("Ident"));
            String typ = obj.getString("Typ");
            values.put("Typ", typ);

            // Datum arrives in the adapter's German format and is stored in its ISO format. A
            // missing, null or unparsable value is stored as NULL rather than failing the record.
            if (!obj.has("Datum") || obj.isNull("Datum")) {
                values.putNull("Datum");
            } else {
                try {
                    values.put("Datum", SQLiteAdapter.DateFormatterISO.format(SQLiteAdapter.DateFormatterDE.parse(obj.getString("Datum"))));
                } catch (ParseException e) {
                    values.putNull("Datum");
                }
            }

            if (obj.has("BaustelleIdent") && !obj.isNull("BaustelleIdent")) {
                values.put("BaustelleIdent", obj.getString("BaustelleIdent"));
            } else {
                values.putNull("BaustelleIdent");
            }

            // The JSON field MitarbeiterIdent is stored in the PersonalIdent column.
            if (obj.has("MitarbeiterIdent") && !obj.isNull("MitarbeiterIdent")) {
                values.put("PersonalIdent", obj.getString("MitarbeiterIdent"));
            } else {
                values.putNull("PersonalIdent");
            }

            if (obj.has("GeraetIdent") && !obj.isNull("GeraetIdent")) {
                values.put("GeraetIdent", obj.getString("GeraetIdent"));
            } else {
                values.putNull("GeraetIdent");
            }

            if (obj.has("TeamIdent") && !obj.isNull("TeamIdent")) {
                values.put("TeamIdent", obj.getString("TeamIdent"));
            } else {
                values.putNull("TeamIdent");
            }

            // LstChg and LstChgCnt are read from request right after getLstChg(obj, request) runs,
            // so they hold the request's state after that call.
            getLstChg(obj, request);

            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);
        }

        return values;
    }

    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        String ident = obj.getString("Ident");
        String[] wa = new String[]{ident};
        // Deleting an Ident that is not stored affects no rows, and the method returns true either
        // way. A missing Ident throws JSONException.
        db.delete("PL_Personalplanung", "Ident = ?", wa);
        getLstChg(obj, request);
        return true;
    }
}
