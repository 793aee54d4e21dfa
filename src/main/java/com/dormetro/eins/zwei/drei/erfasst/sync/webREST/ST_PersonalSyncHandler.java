/*
 * Maps personnel records from "stammdaten/personal" to ST_Personal and to the per-year
 * working-time calendar links in ST_PersonalAZKalender. getValues converts the JSON to column
 * values, applying defaults for missing flags and turning German-format dates into ISO strings
 * with SQLiteAdapter's formatters, and records the change stamp on the SyncRequest. handleUpdate
 * upserts the person by Ident and then replaces all of that person's calendar links with those
 * read by getArbeitszeitkalender. handleDelete removes the person together with the site, team and
 * calendar rows that reference them.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_PersonalSyncHandler extends ST_SyncHandler {

    @Override
    public String getServiceUrl() {
        return "stammdaten/personal";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
            throws JSONException {
        boolean success = true;
        ContentValues values = getValues(obj, request);
        if (values != null) {
            //Update or insert person values
            String ident = values.getAsString("Ident");
            if (db.update("ST_Personal", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Personal", "", values);
            }

            //Update calendar assignments
            ContentValues val2 = new ContentValues();
            // Runs on both the insert and the update path, so afterwards the calendar links match
            // exactly the current JSON; an absent or null calendar object leaves the person with
            // none.
            db.delete("ST_PersonalAZKalender", "PersonalIdent = ?", new String[]{ident});

            HashMap<String, String> azks = getArbeitszeitkalender(obj);
            for (Map.Entry<String, String> entry : azks.entrySet()) {
                String jahr = entry.getKey();
                String azkIdent = entry.getValue();

                val2 = new ContentValues();
                val2.put("PersonalIdent", ident);
                val2.put("ArbeitszeitkalenderIdent", azkIdent);
                val2.put("Jahr", jahr);

                db.insert("ST_PersonalAZKalender", "", val2);
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Reads the Arbeitszeitkalender object as pairs: each key becomes a Jahr value and its string
     * value the calendar ident. Returns an empty map, not null, when the key is missing or null.
     */
    private HashMap<String, String> getArbeitszeitkalender(JSONObject obj)
            throws JSONException {
        HashMap<String, String> azks = new HashMap<>();

        if (obj != null && obj.has("Arbeitszeitkalender")
                && !obj.isNull("Arbeitszeitkalender")) {
            JSONObject jAZ = obj.getJSONObject("Arbeitszeitkalender");
            Iterator<?> azKeys = jAZ.keys();
            while (azKeys.hasNext()) {
                // JSONObject keys are strings, so the cast holds.
                String key = (String) azKeys.next();
                azks.put(key, jAZ.getString(key));
            }
        }

        return azks;
    }

    protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException {
        ContentValues values = null;

        if (obj != null) {
            values = new ContentValues();

            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("Vorname", obj.getString("Vorname"));
            values.put("Nachname", obj.getString("Nachname"));
            // An absent Aktiv key counts as active.
            if (obj.has("Aktiv")) {
                values.put("Aktiv", obj.getBoolean("Aktiv"));
            } else {
                values.put("Aktiv", true);
            }

            // Three cases: an absent key leaves the column out, so an update keeps the stored
            // date; JSON null clears it; a string is reparsed from the German format into ISO. A
            // parse failure also clears the date rather than aborting the item.
            if (obj.has("Einstellungsdatum")) {
                if (obj.isNull("Einstellungsdatum")) {
                    values.putNull("Einstellungsdatum");
                } else {
                    try {
                        String tmpDate = obj.getString("Einstellungsdatum");
                        Date date = SQLiteAdapter.DateFormatterDE.parse(tmpDate);
                        values.put("Einstellungsdatum", SQLiteAdapter.DateFormatterISO.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        values.putNull("Einstellungsdatum");
                    }
                }
            }

            // Handled exactly like Einstellungsdatum above.
            if (obj.has("Austrittsdatum")) {
                if (obj.isNull("Austrittsdatum")) {
                    values.putNull("Austrittsdatum");
                } else {
                    try {
                        String tmpDate = obj.getString("Austrittsdatum");
                        Date date = SQLiteAdapter.DateFormatterDE.parse(tmpDate);
                        values.put("Austrittsdatum", SQLiteAdapter.DateFormatterISO.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        values.putNull("Austrittsdatum");
                    }
                }
            }

            // The JSON key is spelled PersonaltypIdent while the column is PersonalTypIdent.
            values.put("PersonalTypIdent", obj.getString("PersonaltypIdent"));

            // Only the Mobil flag of the Verfuegbarkeit object is stored; without the object the
            // person counts as available for mobile use.
            if (obj.has("Verfuegbarkeit") && !obj.isNull("Verfuegbarkeit")) {
                JSONObject verf = obj.getJSONObject("Verfuegbarkeit");
                values.put("MobilVerfuegbar", verf.getBoolean("Mobil"));
            } else {
                values.put("MobilVerfuegbar", true); //Default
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
        // Removes the person and every link row keyed by PersonalIdent; the Ident is read first,
        // so a missing Ident throws before anything is deleted.
        db.delete("ST_Personal", "Ident = ?", whereArgs);
        db.delete("ST_BaustellenPersonal", "PersonalIdent = ?", whereArgs);
        db.delete("ST_TeamPersonal", "PersonalIdent = ?", whereArgs);
        db.delete("ST_PersonalAZKalender", "PersonalIdent = ?", whereArgs);

        getLstChg(obj, request);
        return true;
    }
}
