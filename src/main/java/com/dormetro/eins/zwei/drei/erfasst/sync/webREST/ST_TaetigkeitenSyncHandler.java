/*
 * Syncs activities from "stammdaten/taetigkeiten" into ST_Taetigkeiten. getValues turns the JSON
 * into column values, encoding the active months as a bit mask and defaulting missing flags, and
 * stores the change stamp on the SyncRequest. handleUpdate upserts the row by Ident. handleDelete
 * removes the activity and its link rows for subcontractors and construction sites.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_TaetigkeitenSyncHandler extends ST_SyncHandler {

    @Override
    public String getServiceUrl() {
        return "stammdaten/taetigkeiten";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db
            , RESTSyncFactory syncFactory) throws JSONException {
        boolean success = true;
        ContentValues values = getValues(obj, request);
        if (values != null) {
            String ident = values.getAsString("Ident");

            if (db.update("ST_Taetigkeiten", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Taetigkeiten", "", values);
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
            // A missing or null Sondertaetigkeit is stored as false.
            values.put("Sondertaetigkeit", obj.isNull("Sondertaetigkeit") ? false : obj.getBoolean("Sondertaetigkeit"));

            // Month m from 1 to 12 sets bit m-1, so [1, 3, 12] gives 1 | 4 | 2048 = 2053; repeated
            // months change nothing because of the OR.
            if (!obj.isNull("AktivZeitraum")) {
                JSONArray zeitraumMonate = obj.getJSONArray("AktivZeitraum");
                int zeitraum = 0;

                int len = zeitraumMonate.length();
                for (int i = 0; i < len; i++) {
                    //Set corresponding flag within the AktivZeitraum bit mask
                    //(subtract 1 to start counting at 0)
                    zeitraum = zeitraum | 1 << zeitraumMonate.getInt(i) - 1;
                }
                values.put("AktivZeitraum", zeitraum);
            } else {
                // 4095 is 2^12 - 1 with bits 0 to 11 set, the same value an array of all twelve
                // months produces.
                values.put("AktivZeitraum", 4095); //Default: All months
            }

            // A missing or null Verfuegbarkeit enables Leistungserfassung; otherwise the flag is
            // taken from that object.
            if (obj.isNull("Verfuegbarkeit")) {
                values.put("Leistungserfassung", true);
            } else {
                JSONObject verfuegbarkeit = obj.getJSONObject("Verfuegbarkeit");
                values.put("Leistungserfassung", verfuegbarkeit.getBoolean("Leistungserfassung"));
            }

            if (obj.has("ElementIdent")) {
                values.put("ElementIdent", obj.getString("ElementIdent"));
            }

            // Must precede the next two lines, which copy the stamp it sets on the request.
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
        db.delete("ST_Taetigkeiten", "Ident = ?", whereArgs);
        // Clears the links keyed by TaetigkeitIdent in both link tables so none point at the
        // removed activity.
        db.delete("ST_NachunternehmerTaetigkeiten", "TaetigkeitIdent = ?", whereArgs);
        db.delete("ST_BaustellenTaetigkeiten", "TaetigkeitIdent = ?", whereArgs);
        getLstChg(obj, request);
        return true;
    }
}
