/*
 * Keeps subcontractor master data from "stammdaten/nachunternehmer" in ST_Nachunternehmer,
 * together with its two link tables to activities and personnel types. handleUpdate lets getValues
 * fill the row values and two caller-owned lists of linked idents, and fetch the logo image
 * through the RESTSyncFactory. It then upserts the row by Ident, clears the old links when the row
 * already existed, and writes the new links with addAssignments. handleDelete removes the row and
 * every link row naming it, including construction-site assignments.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_NachunternehmerSyncHandler extends ST_SyncHandler {

    @Override
    public String getServiceUrl() {
        return "stammdaten/nachunternehmer";
    }

    /**
     * Inserts one link row per ident without checking for existing rows, so the caller removes old
     * links before calling.
     */
    protected void addAssignments(List<String> personalIdents, List<String> taetigkeitIdents, String ident, SQLiteDatabase db)
            throws JSONException {

        //Add Nachunternehmer<->Taetigkeiten assignments
        ContentValues values = null;
        for (String tatIdent : taetigkeitIdents) {
            values = getAssignmentValues(ident, "TaetigkeitIdent", tatIdent);
            db.insert("ST_NachunternehmerTaetigkeiten", "", values);
        }

        //Add NachUnternehmer<->PersonalTypen assignments
        for (String persIdent : personalIdents) {
            values = getAssignmentValues(ident, "PersonalTypIdent", persIdent);
            db.insert("ST_NachunternehmerPersonalTypen", "", values);
        }
    }

    /**
     * Builds a two-column link row, e.g. ("N1", "TaetigkeitIdent", "T7") gives
     * NachunternehmerIdent=N1 and TaetigkeitIdent=T7.
     */
    protected ContentValues getAssignmentValues(String nachunternehmerIdent, String identName, String identValue) {
        ContentValues values = new ContentValues();
        values.put("NachunternehmerIdent", nachunternehmerIdent);
        values.put(identName, identValue);
        return values;
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
            throws JSONException {
        boolean success = true;
        // Filled by getValues as output parameters; they stay empty when the JSON carries no list.
        List<String> taetigkeiten = new ArrayList<>();
        List<String> personalTypen = new ArrayList<>();
        ContentValues values = getValues(obj, request, syncFactory, taetigkeiten, personalTypen);
        if (values != null) {

            //Update or insert Nachunternehmer values
            String ident = values.getAsString("Ident");
            String[] whereArgs = new String[]{ident};
            int affected = db.update("ST_Nachunternehmer", values, "Ident = ?", whereArgs);
            // Old links are deleted only when an existing row was updated. In both cases the links
            // are then rebuilt solely from the current JSON, so on an update a missing or null
            // list leaves that relation empty.
            if (affected == 0) {
                db.insert("ST_Nachunternehmer", "", values);
            } else {
                //Remove old assignments
                db.delete("ST_NachunternehmerTaetigkeiten",
                        "NachunternehmerIdent = ?", whereArgs);

                db.delete("ST_NachunternehmerPersonalTypen",
                        "NachunternehmerIdent = ?", whereArgs);
            }

            addAssignments(personalTypen, taetigkeiten, ident, db);

        } else {
            success = false;
        }

        return success;
    }

    /**
     * Returns null for a null object. Otherwise it fills the two lists as a side effect and calls
     * syncFactory.getImage for the logo, so it does more than convert the JSON.
     */
    protected ContentValues getValues(JSONObject obj, SyncRequest request, RESTSyncFactory syncFactory
            , List<String> taetigkeiten, List<String> personalTypen) throws JSONException {
        ContentValues values = null;

        JSONHelpWrapper json = new JSONHelpWrapper(obj);

        if (obj != null) {
            values = new ContentValues();

            json.setStringIfExists(values, "Ident");
            json.setStringIfExists(values, "ID");
            json.setStringIfExists(values, "Name");
            json.setStringIfExists(values, "PLZ");
            json.setStringIfExists(values, "Ort");

            //Map telephone number to Tel value
            json.setStringIfExists(values, "Telefon", "Tel");

            //Map website to Web value
            json.setStringIfExists(values, "WWW", "Web");

            json.setStringIfExists(values, "ElementIdent");

            // Sets request.LastChangeDate and LastChangeCount, which the next two lines copy;
            // calling it later would store the stamp the request held before.
            getLstChg(obj, request);

            values.put("LstChg", Long.valueOf(request.LastChangeDate.getTime()));
            values.put("LstChgCnt", Long.valueOf(request.LastChangeCount));

            //Retrieve assigned activities and personnel types
            JSONArray list = null;
            List<String> assigned = null;
            // isNull is true both for a missing key and for JSON null, so either case yields a
            // null list and no ident is added.
            list = obj.isNull("TaetigkeitenIdents") ? null : obj.getJSONArray("TaetigkeitenIdents");
            assigned = getAssignmentValues(list);
            if (assigned != null) {
                taetigkeiten.addAll(assigned);
            }
            list = obj.isNull("PersonaltypenIdents") ? null : obj.getJSONArray("PersonaltypenIdents");
            assigned = getAssignmentValues(list);
            if (assigned != null) {
                personalTypen.addAll(assigned);
            }

            //Get logo Image and add to values
            byte[] logo = syncFactory.getImage(getServiceUrl() + "/"
                    + values.getAsString("Ident") + "/logo");
            if (logo != null && logo.length > 0) {
                values.put("Logo", logo);
            }

            // Logo is only put just above, so this clears the column whenever no non-empty image
            // arrived, replacing any logo stored earlier when the row is updated.
            if (!values.containsKey("Logo")) {
                values.putNull("Logo");
            }
        }

        return values;
    }

    /**
     * Converts each array element to a string in order; returns null rather than an empty list for
     * a null array, which the callers check for.
     */
    protected List<String> getAssignmentValues(JSONArray arr) throws JSONException {
        List<String> idents = null;
        if (arr != null) {
            idents = new ArrayList<>();

            int len = arr.length();
            for (int i = 0; i < len; i++) {
                idents.add(arr.getString(i));
            }
        }

        return idents;
    }

    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
            throws JSONException {
        String ident = obj.getString("Ident");
        String[] whereArgs = new String[]{ident};
        // Deletes the row first and then every table that refers to it by NachunternehmerIdent;
        // the Ident is read before any delete, so a missing Ident throws with nothing removed.
        db.delete("ST_Nachunternehmer", "Ident = ?", whereArgs);
        db.delete("ST_NachunternehmerTaetigkeiten", "NachunternehmerIdent = ?", whereArgs);
        db.delete("ST_NachunternehmerPersonalTypen", "NachunternehmerIdent = ?", whereArgs);
        db.delete("ST_BaustellenNachunternehmer", "NachunternehmerIdent = ?", whereArgs);
        getLstChg(obj, request);
        return true;
    }
}
