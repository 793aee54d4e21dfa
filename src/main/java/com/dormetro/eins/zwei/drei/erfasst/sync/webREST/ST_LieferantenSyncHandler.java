/*
 * Mirrors supplier master data from stammdaten/lieferanten into ST_Lieferanten and its material
 * group links in ST_LieferantenMaterialien. getValues builds the supplier row through
 * JSONHelpWrapper and appends material group idents to a caller-supplied list. It also attaches a
 * logo from syncFactory.getImage. handleUpdate upserts the row and writes one link per ident.
 * handleDelete also clears the supplier's rows in ST_BaustellenLieferanten.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_LieferantenSyncHandler extends ST_SyncHandler {


    @Override
    public String getServiceUrl() {
        return "stammdaten/lieferanten";
    }


    /**
     * Builds one link row holding the supplier ident under LieferantIdent plus one other column
     * chosen by the caller. For example, (L1, MaterialgruppeIdent, M7) gives LieferantIdent=L1 and
     * MaterialgruppeIdent=M7.
     */
    protected ContentValues getAssignmentValues(String lieferantenIdent, String identName, String identValue) {
        ContentValues values = new ContentValues();
        values.put("LieferantIdent", lieferantenIdent);
        values.put(identName, identValue);
        return values;
    }


    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        List<String> material = new ArrayList<>();

        ContentValues values = getValues(obj, request, syncFactory, material);

        if (values != null) {
            String ident = values.getAsString("Ident");
            String args[] = new String[]{ident};

            // Old links are deleted only when the update matched an existing supplier; a new
            // supplier goes straight to insert.
            if (db.update("ST_Lieferanten", values, "Ident = ?", args) == 0) {
                db.insert("ST_Lieferanten", "", values);
            } else {
                db.delete("ST_LieferantenMaterialien", "LieferantIdent = ?", args);
            }

            for (String matIdent : material) {
                // insert returns -1 on failure. The failed link is logged and the loop carries on,
                // so the method still returns true.
                if (db.insert("ST_LieferantenMaterialien", "", getAssignmentValues(ident, "MaterialgruppeIdent", matIdent)) < 0)
                    Log.e("sync", "failed to insert row");
            }

            return true;
        }

        return false;
    }


    protected ContentValues getValues(JSONObject obj, SyncRequest request, RESTSyncFactory syncFactory, List<String> material) throws JSONException {
        ContentValues values = null;
        JSONHelpWrapper helper = new JSONHelpWrapper(obj);

        if (obj != null) {
            values = new ContentValues();

            helper.setStringIfExists(values, "Ident");
            helper.setStringIfExists(values, "ID");
            helper.setStringIfExists(values, "Name");
            helper.setStringIfExists(values, "PLZ");
            helper.setStringIfExists(values, "Ort");
            helper.setStringIfExists(values, "Telefon", "Tel");
            helper.setStringIfExists(values, "WWW", "Web");
            helper.setStringIfExists(values, "ElementIdent");

            // getLstChg is called before the request's change date and count are copied into
            // LstChg and LstChgCnt.
            getLstChg(obj, request);
            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);

            {
                // array of material ident strings
                List<String> idents = getAssignmentValues(obj.isNull("MaterialgruppenIdents") ? null : obj.getJSONArray("MaterialgruppenIdents"));
                // isNull is true for an absent key as well as for JSON null. In both cases the
                // array overload receives null and returns null, so no links are added, and an
                // update then leaves the supplier with none.
                if (idents != null)
                    material.addAll(idents);
            }

            // The logo is requested per supplier under the service path; for example, Ident L1
            // gives stammdaten/lieferanten/L1/logo.
            byte[] data = syncFactory.getImage(getServiceUrl() + "/" + values.getAsString("Ident") + "/logo");
            if (data != null && data.length > 0)
                values.put("Logo", data);

            // Logo is always set, either to the bytes or to NULL, so a null or empty result clears
            // any stored logo on update.
            if (!values.containsKey("Logo"))
                values.putNull("Logo");
        }

        return values;
    }


    /**
     * Copies each array element as a string, in order. Returns null rather than an empty list for
     * a null array, so callers must check for null.
     */
    protected List<String> getAssignmentValues(JSONArray arr) throws JSONException {
        List<String> idents = null;

        if (arr != null) {
            idents = new ArrayList<>();

            int len = arr.length();

            for (int i = 0; i < len; ++i) {
                idents.add(arr.getString(i));
            }
        }

        return idents;
    }


    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        String ident = obj.getString("Ident");
        String arg[] = new String[]{ident};

        db.delete("ST_Lieferanten", "Ident = ?", arg);
        db.delete("ST_LieferantenMaterialien", "LieferantIdent = ?", arg);
        // Besides the supplier's own row and material links, its rows in ST_BaustellenLieferanten
        // are removed too.
        db.delete("ST_BaustellenLieferanten", "LieferantIdent = ?", arg);

        getLstChg(obj, request);

        return true;
    }

}
