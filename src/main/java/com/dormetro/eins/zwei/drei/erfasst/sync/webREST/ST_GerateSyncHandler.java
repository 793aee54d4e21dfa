/*
 * Mirrors device master data from stammdaten/geraete into ST_Geraete and rebuilds each device's
 * activity links in ST_GeraeteTaetigkeiten. In handleUpdate, getValues fills both the row values
 * and a caller-supplied list of activity idents. The unit ident is then swapped for the unit name
 * looked up in ST_Einheiten, the device row is upserted, and all of its link rows are replaced.
 * handleDelete removes the device row and its link rows. ST_Einheiten must already hold the unit
 * for its name to be copied.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_GerateSyncHandler extends ST_SyncHandler {

    @Override
    public String getServiceUrl() {
        return "stammdaten/geraete";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        List<String> taetigkeiten = new ArrayList<>();
        ContentValues values = getValues(obj, request, taetigkeiten);

        if (values != null) {
            String ident = values.getAsString("Ident");
            // The unit ident serves only for the lookup. The name read from ST_Einheiten is stored
            // as Einheit, and the ident key is removed before the write. If no unit row matches,
            // Einheit is not set, so an update keeps the old name and an insert leaves the column
            // out.
            if (values.containsKey("EinheitIdent")) {
                // resolve the unit name from its ident
                Cursor cursor = db.query(true, "ST_Einheiten", new String[]{"Name"}, "Ident = ?", new String[]{values.getAsString("EinheitIdent")}, null, null, null, null);

                if (cursor.moveToFirst())
                    values.put("Einheit", cursor.getString(cursor.getColumnIndex("Name")));
                cursor.close();

                values.remove("EinheitIdent");
            } else {
                values.put("Einheit", "---");
            }
            // This is an upsert: zero updated rows means the device is new, so it is inserted.
            if (db.update("ST_Geraete", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Geraete", "", values);
            }

            ContentValues tatValues = new ContentValues();

            // Links are replaced, not merged, because all old rows for the device are deleted
            // first. A record without TaetigkeitenIdents therefore leaves the device with no
            // links. For example, idents [A, B] yield the two rows (ident, A) and (ident, B).
            db.delete("ST_GeraeteTaetigkeiten", "GeraetIdent = ?", new String[]{ident});

            tatValues.put("GeraetIdent", ident);

            // tatValues is reused, so put overwrites TaetigkeitIdent on each pass while
            // GeraetIdent stays set.
            for (String tatIdent : taetigkeiten) {
                tatValues.put("TaetigkeitIdent", tatIdent);
                db.insert("ST_GeraeteTaetigkeiten", "", tatValues);
            }

            return true;
        }

        return false;
    }


    protected ContentValues getValues(JSONObject obj, SyncRequest request, List<String> taetigkeiten) throws JSONException {
        ContentValues values = null;

        if (obj != null) {
            values = new ContentValues();
            values.put("Ident", obj.getString("Ident"));
            // ID may be JSON null and is then stored as NULL. Ident, Name and EinheitIdent are
            // required and throw JSONException when missing.
            values.put("ID", obj.isNull("ID") ? null : obj.getString("ID"));
            values.put("Name", obj.getString("Name"));

            // The optional fields share one rule: an absent key leaves the column out, so an
            // update keeps its value, while a key set to null writes NULL. Herstellerbezeichnung
            // is stored under the column Herstellername.
            if (obj.has("Alternativname"))
                values.put("Alternativname", obj.isNull("Alternativname") ? null : obj.getString("Alternativname"));
            if (obj.has("Herstellerbezeichnung"))
                values.put("Herstellername", obj.isNull("Herstellerbezeichnung") ? null : obj.getString("Herstellerbezeichnung"));
            if (obj.has("IstFahrzeug"))
                values.put("IstFahrzeug", obj.isNull("IstFahrzeug") ? null : obj.getBoolean("IstFahrzeug"));
            if (obj.has("KfzKennzeichen"))
                values.put("KfzKennzeichen", obj.isNull("KfzKennzeichen") ? null : obj.getString("KfzKennzeichen"));

            if (obj.has("Verfuegbarkeit") && !obj.isNull("Verfuegbarkeit"))
                values.put("MobilVerfuegbar", obj.getJSONObject("Verfuegbarkeit").getBoolean("Mobil"));

            // Activity idents are appended in array order to the caller's list rather than stored
            // in values.
            if (obj.has("TaetigkeitenIdents") && !obj.isNull("TaetigkeitenIdents")) {
                if (taetigkeiten == null)
                    taetigkeiten = new ArrayList<>();
                JSONArray taten = obj.getJSONArray("TaetigkeitenIdents");
                for (int i = 0; i < taten.length(); i++)
                    taetigkeiten.add(taten.getString(i));
            }

            if (obj.has("TagesstundenEingabeTyp"))
                values.put("TagesstundenEingabeTyp", obj.isNull("TagesstundenEingabeTyp") ? null : obj.getString("TagesstundenEingabeTyp"));

            if (obj.has("AbfrageTagesstunden"))
                values.put("AbfrageTagesstunden", obj.isNull("AbfrageTagesstunden") ? null : obj.getBoolean("AbfrageTagesstunden"));

            if (obj.has("AbfrageZaehlwerk"))
                values.put("AbfrageZaehlwerk", obj.isNull("AbfrageZaehlwerk") ? null : obj.getBoolean("AbfrageZaehlwerk"));

            values.put("EinheitIdent", obj.getString("EinheitIdent"));

            if (obj.has("ElementIdent"))
                values.put("ElementIdent", obj.getString("ElementIdent"));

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
        String[] whereArgs = new String[]{ident};
        // Both deletes use the same Ident, and the result is true even when nothing was deleted.
        db.delete("ST_Geraete", "Ident = ?", whereArgs);
        db.delete("ST_GeraeteTaetigkeiten", "GeraetIdent = ?", whereArgs);

        getLstChg(obj, request);

        return true;
    }
}
