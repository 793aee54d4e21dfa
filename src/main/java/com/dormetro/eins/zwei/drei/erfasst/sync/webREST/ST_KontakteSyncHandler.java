/*
 * Mirrors contact master data from stammdaten/kontakte into ST_Kontakte, with each contact's
 * persons stored in ST_KontakteAnsprechpartner under KontaktIdent. getValues builds the contact
 * row through JSONHelpWrapper and collects the persons into a caller-supplied list. It also
 * attaches a logo obtained from syncFactory.getImage. handleUpdate upserts the contact and writes
 * the persons, and handleDelete removes the contact together with its persons.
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

public class ST_KontakteSyncHandler extends ST_SyncHandler {


    @Override
    public String getServiceUrl() {
        return "stammdaten/kontakte";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        boolean result = true;
        List<ContentValues> ansprechpartner = new ArrayList<>();
        ContentValues values = getValues(obj, request, syncFactory, ansprechpartner);

        if (values != null) {
            String ident = values.getAsString("Ident");
            String args[] = new String[]{ident};

            // When the update hits an existing contact, its old persons are deleted before the new
            // ones are inserted. A new contact goes through insert and has no persons to clear.
            if (db.update("ST_Kontakte", values, "Ident = ?", args) == 0) {
                db.insert("ST_Kontakte", "", values);
            } else {
                db.delete("ST_KontakteAnsprechpartner", "KontaktIdent = ?", args);
            }

            // Each person row receives the contact's Ident here, since getAnsprechpartnerValues
            // does not set KontaktIdent.
            for (ContentValues partner : ansprechpartner) {
                partner.put("KontaktIdent", ident);
                db.insert("ST_KontakteAnsprechpartner", "", partner);
            }
        } else {
            result = false;
        }
        return result;
    }


    protected ContentValues getValues(JSONObject obj, SyncRequest request, RESTSyncFactory syncFactory, List<ContentValues> ansprechpartner) throws JSONException {
        ContentValues values = null;
        JSONHelpWrapper helper = new JSONHelpWrapper(obj);

        if (obj != null) {
            values = new ContentValues();

            helper.setStringIfExists(values, "Ident");
            helper.setStringIfExists(values, "ID");
            helper.setStringIfExists(values, "Name");
            helper.setStringIfExists(values, "ElementIdent");
            helper.setStringIfExists(values, "Strasse");
            helper.setStringIfExists(values, "PLZ");
            helper.setStringIfExists(values, "Ort");
            helper.setStringIfExists(values, "Telefon");
            helper.setStringIfExists(values, "Fax");
            helper.setStringIfExists(values, "Mobil");
            helper.setStringIfExists(values, "EMail");
            helper.setStringIfExists(values, "RegionIdent");

            helper.setStringIfExists(values, "WWW", "Web");

            // getLstChg is called before the request's change date and count are copied into
            // LstChg and LstChgCnt.
            getLstChg(obj, request);
            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);

            // A missing or null Ansprechpartner array leaves the list empty, so an update of an
            // existing contact clears all its persons.
            if (obj.has("Ansprechpartner") && !obj.isNull("Ansprechpartner")) {
                getAnsprechpartnerValues(obj.getJSONArray("Ansprechpartner"), ansprechpartner);
            }

            // The logo is requested per contact under the service path; for example, Ident K1
            // gives stammdaten/kontakte/K1/logo. This call runs for every updated record.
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
     * Appends one ContentValues per array element, in order. Returns false for a null or empty
     * array and true otherwise. getJSONObject throws JSONException if an element is not an object.
     */
    protected boolean getAnsprechpartnerValues(JSONArray arr, List<ContentValues> entries) throws JSONException {
        if (arr != null && arr.length() != 0) {
            ContentValues tmpValues;

            JSONHelpWrapper helper;
            int len = arr.length();

            for (int i = 0; i < len; ++i) {
                tmpValues = new ContentValues();
                helper = new JSONHelpWrapper(arr.getJSONObject(i));

                helper.setStringIfExists(tmpValues, "Ident");
                helper.setStringIfExists(tmpValues, "Funktion");
                helper.setStringIfExists(tmpValues, "Nachname");
                helper.setStringIfExists(tmpValues, "Vorname");
                helper.setStringIfExists(tmpValues, "Telefon");
                helper.setStringIfExists(tmpValues, "Email");

                entries.add(tmpValues);
            }

            return true;
        }

        return false;
    }


    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        String ident = obj.getString("Ident");
        String arg[] = new String[]{ident};

        db.delete("ST_Kontakte", "Ident = ?", arg);
        // The contact row and all of its person rows are removed by the same Ident, and true is
        // returned whether or not rows existed.
        db.delete("ST_KontakteAnsprechpartner", "KontaktIdent = ?", arg);

        getLstChg(obj, request);

        return true;
    }

}
