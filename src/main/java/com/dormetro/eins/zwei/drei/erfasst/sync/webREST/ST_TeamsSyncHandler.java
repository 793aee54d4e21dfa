/*
 * Syncs teams from "stammdaten/teams" into ST_Teams and three link tables for members, devices and
 * construction sites. getValues returns the row values and fills a caller-owned map from JSON list
 * name to idents. handleUpdate upserts the team, removes all old links when the row already
 * existed, and re-creates links from that map with addAssignments. removeAssignments is shared
 * with handleDelete, so both paths clear the same three tables.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_TeamsSyncHandler extends ST_SyncHandler {

    @Override
    public String getServiceUrl() {
        return "stammdaten/teams";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
            throws JSONException {
        boolean success = true;
        // Keyed by the JSON field names MitgliederIdents, GeraeteIdents and BaustellenIdents;
        // getValues adds only the lists present in the JSON.
        HashMap<String, List<String>> assignments = new HashMap<>();
        ContentValues values = getValues(obj, request, assignments);
        if (values != null) {

            //Update or insert team values
            String ident = values.getAsString("Ident");
            if (db.update("ST_Teams", values, "Ident = ?", new String[]{ident}) == 0) {
                db.insert("ST_Teams", "", values);
            } else {
                removeAssignments(ident, db);
            }

            //Add assignments/references
            addAssignments(assignments, ident, db);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Reuses one ContentValues per list: TeamIdent is set once and the second column is
     * overwritten before each insert, so members [P1, P2] of team T give the rows (T, P1) and (T,
     * P2).
     */
    protected void addAssignments(HashMap<String, List<String>> assignments,
                                  String teamIdent, SQLiteDatabase db) throws JSONException {
        List<String> idents;
        ContentValues values;
        // containsKey and the null check skip lists absent from the map; an empty list inserts
        // nothing.
        if (assignments.containsKey("MitgliederIdents")) {
            idents = assignments.get("MitgliederIdents");
            if (idents != null) {
                values = new ContentValues();
                values.put("TeamIdent", teamIdent);
                for (String id : idents) {
                    values.put("PersonalIdent", id);
                    db.insert("ST_TeamPersonal", "", values);
                }
            }
        }

        if (assignments.containsKey("GeraeteIdents")) {
            idents = assignments.get("GeraeteIdents");
            if (idents != null) {
                values = new ContentValues();
                values.put("TeamIdent", teamIdent);
                for (String id : idents) {
                    values.put("GeraetIdent", id);
                    db.insert("ST_TeamGeraete", "", values);
                }
            }
        }

        if (assignments.containsKey("BaustellenIdents")) {
            idents = assignments.get("BaustellenIdents");
            if (idents != null) {
                values = new ContentValues();
                values.put("TeamIdent", teamIdent);
                for (String id : idents) {
                    values.put("BaustelleIdent", id);
                    db.insert("ST_BaustellenTeams", "", values);
                }
            }
        }
    }

    /**
     * Clears every link row of the team in all three tables and leaves ST_Teams itself untouched.
     */
    protected void removeAssignments(String teamIdent, SQLiteDatabase db) {
        db.delete("ST_BaustellenTeams", "TeamIdent = ?", new String[]{teamIdent});
        db.delete("ST_TeamPersonal", "TeamIdent = ?", new String[]{teamIdent});
        db.delete("ST_TeamGeraete", "TeamIdent = ?", new String[]{teamIdent});
    }

    /**
     * Returns null for a null object; otherwise it fills assignments as a side effect with the
     * lists found in the JSON.
     */
    protected ContentValues getValues(JSONObject obj,
                                      SyncRequest request, HashMap<String, List<String>> assignments)
            throws JSONException {
        ContentValues values = null;
        if (obj != null) {
            values = new ContentValues();

            values.put("Ident", obj.getString("Ident"));
            values.put("Name", obj.getString("Name"));

            if (obj.has("BaustellenIdents")) {
                assignments.put("BaustellenIdents", getAssignmentValues(obj.getJSONArray("BaustellenIdents")));
            }

            if (obj.has("MitgliederIdents")) {
                assignments.put("MitgliederIdents", getAssignmentValues(obj.getJSONArray("MitgliederIdents")));
            }

            if (obj.has("GeraeteIdents")) {
                assignments.put("GeraeteIdents", getAssignmentValues(obj.getJSONArray("GeraeteIdents")));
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

    /**
     * Returns the array elements as strings in order, or null for a null array.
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

        // Deletes the team row, then its links through removeAssignments, then records the change
        // stamp; the Ident lookup throws before any delete when Ident is missing.
        db.delete("ST_Teams", "Ident = ?", new String[]{ident});
        removeAssignments(ident, db);
        getLstChg(obj, request);
        return true;
    }
}
