/*
 * Mirrors cost-type master data from stammdaten/kostentypen into ST_Kostentypen and its element
 * links in ST_KostentypenElemente. handleUpdate upserts the row built by getValues. It then
 * deletes every link of the cost type and reinserts one row per entry of ElementeIdents.
 * handleDelete removes the row and its links.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_KostentypenSyncHandler extends ST_SyncHandler {


    @Override
    public String getServiceUrl() {
        return "stammdaten/kostentypen";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        boolean result = true;
        ContentValues values = getValues(obj, request);

        if (values != null) {
            String ident = values.getAsString("Ident");
            // This is an upsert: zero updated rows means the cost type is new, so it is inserted.
            if (db.update("ST_Kostentypen", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Kostentypen", "", values);
            }

            // The delete comes before the check for the optional array. A record without
            // ElementeIdents, or with it set to null, therefore removes all links of the cost
            // type.
            db.delete("ST_KostentypenElemente", "KostentypIdent = ?", new String[]{ident});

            if (obj.has("ElementeIdents") && !obj.isNull("ElementeIdents")) {
                ContentValues valEl = new ContentValues();
                valEl.put("KostentypIdent", ident);

                JSONArray elements = obj.getJSONArray("ElementeIdents");
                // valEl is reused, so each pass overwrites ElementIdent and keeps KostentypIdent;
                // for example, three idents produce three link rows.
                for (int i = 0; i < elements.length(); i++) {
                    valEl.put("ElementIdent", elements.getString(i));
                    db.insert("ST_KostentypenElemente", null, valEl);
                }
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
            // Ident, ID and Name are required, because getString throws JSONException when they
            // are missing.
            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("Name", obj.getString("Name"));
            // A present-but-null EinmalProTag writes NULL, like the other optional fields below.
            if (obj.has("EinmalProTag")) {
                if (obj.isNull("EinmalProTag"))
                    values.putNull("EinmalProTag");
                else
                    values.put("EinmalProTag", obj.getBoolean("EinmalProTag"));
            }
            // A null Typ falls back to the value NMRC instead of NULL. An absent Typ leaves the
            // column out, so an update keeps the stored type.
            if (obj.has("Typ")) {
                if (obj.isNull("Typ"))
                    values.put("Typ", "NMRC");
                else
                    values.put("Typ", obj.getString("Typ"));
            }
            if (obj.has("Einheit")) {
                if (obj.isNull("Einheit"))
                    values.putNull("Einheit");
                else
                    values.put("Einheit", obj.getString("Einheit"));
            }
            // Minimum and Maximum are read as doubles. As with Einheit, an absent key leaves the
            // column untouched, while null writes NULL.
            if (obj.has("Minimum")) {
                if (obj.isNull("Minimum"))
                    values.putNull("Minimum");
                else
                    values.put("Minimum", obj.getDouble("Minimum"));
            }
            if (obj.has("Maximum")) {
                if (obj.isNull("Maximum"))
                    values.putNull("Maximum");
                else
                    values.put("Maximum", obj.getDouble("Maximum"));
            }

            // getLstChg is called before the request's change date and count are copied into
            // LstChg and LstChgCnt.
            getLstChg(obj, request);
            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);
        }

        return values;
    }


    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        String ident = obj.getString("Ident");

        db.delete("ST_Kostentypen", "Ident = ?", new String[]{ident});
        // Both deletes use the same Ident, and true is returned whether or not rows existed.
        db.delete("ST_KostentypenElemente", "KostentypIdent = ?", new String[]{ident});

        getLstChg(obj, request);

        return true;
    }

}
