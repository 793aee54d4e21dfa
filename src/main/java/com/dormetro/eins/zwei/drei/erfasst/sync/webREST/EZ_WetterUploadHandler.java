/*
 * Turns weather records waiting for sync into a JSON array for upload to the
 * "erfassungsdaten/wetter" service. It reads rows through the inherited getSyncDataCursor, passing
 * the deletion flag along. Each row becomes one object holding its own fields, a nested
 * "Erfassung" block with capture metadata and, only when a change time is stored, an "Aenderung"
 * block. Dates and times are converted from the local storage formats into the interface's
 * dd.MM.yyyy and HH:mm:ss patterns, and each call returns at most MAX_UPLOAD_ITEMS objects.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_WetterUploadHandler extends EZ_UploadHandler {

    @Override
    public String getTableName() {
        return "EZ_Wetter";
    }

    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/wetter";
    }

    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        JSONArray res  = null;
        // The finally block closes the cursor on every exit, including the early return and any
        // parse failure.
        Cursor tmpCur = getSyncDataCursor(db, geloescht);

        try {
            // When no rows are pending the method returns null, not an empty array, so callers
            // must treat null as nothing to upload.
            if (tmpCur.getCount() == 0) {
                return res;
            }
            // Column indexes are resolved once before the loop; the query must select "rowid" for
            // this index to be valid.
            int index_id = tmpCur.getColumnIndex("rowid");
            int index_ident = tmpCur.getColumnIndex("Ident");
            int index_uhrzeit = tmpCur.getColumnIndex("Zeit");
            int index_datum = tmpCur.getColumnIndex("Datum");
            int index_baustellenIdent = tmpCur.getColumnIndex("BaustelleIdent");

            int index_erfasserIdent = tmpCur.getColumnIndex("ErfasserIdent");
            int index_erZeit = tmpCur.getColumnIndex("ErZeitpunkt");
            int index_erGeoLat = tmpCur.getColumnIndex("ErGeoLat");
            int index_erGeoLong = tmpCur.getColumnIndex("ErGeoLong");
            int index_erGeoRadius = tmpCur.getColumnIndex("ErGeoRadius");

            int index_aeZeit = tmpCur.getColumnIndex("AeZeitpunkt");
            int index_aeGeoLat = tmpCur.getColumnIndex("AeGeoLat");
            int index_aeGeoLong = tmpCur.getColumnIndex("AeGeoLong");
            int index_aeGeoRadius = tmpCur.getColumnIndex("AeGeoRadius");

            int index_wetterIdent = tmpCur.getColumnIndex("WetterIdent");
            int index_temperatur = tmpCur.getColumnIndex("Temperatur");
            int index_text = tmpCur.getColumnIndex("Text");

            JSONObject obj;
            JSONObject suObj;

            int number = 0;
            res = new JSONArray();
            // moveToNext runs before the counter check, and number++ compares its old value. With
            // MAX_UPLOAD_ITEMS at 50 the check passes for 0 through 49, so at most 50 objects are
            // built and any further rows wait for a later call.
            while (tmpCur.moveToNext() && number++ < MAX_UPLOAD_ITEMS) {
                // ErZeitpunkt is stored as epoch milliseconds, while Datum is a string in the
                // adapter's ISO format; a value that does not parse throws and aborts the whole
                // batch.
                Date tmpDate = new Date(tmpCur.getLong(index_erZeit));
                Date tmpZeit1 = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(index_datum));

                String newErZeit = DateTimeFormatter.format(tmpDate);
                String newDatum = DateFormatter.format(tmpZeit1);
                Date tmpZeit;
                // Zeit is parsed with the adapter's time format and written back out as HH:mm:ss.
                tmpZeit = SQLiteAdapter.TimeFormatter.parse(tmpCur.getString(index_uhrzeit));
                String newUhrzeit = TimeFormatter.format(tmpZeit);

                obj = new JSONObject();

                // The local rowid is sent as ClientReference, which identifies the source row
                // inside the upload.
                obj.put("ClientReference", tmpCur.getLong(index_id));

                obj.put("Ident", tmpCur.getString(index_ident));
                obj.put("Datum",newDatum);
                obj.put("Zeit",newUhrzeit);
                obj.put("BaustelleIdent",tmpCur.getString(index_baustellenIdent));

                obj.put("WetterIdent",tmpCur.getString(index_wetterIdent));
                obj.put("Temperatur",tmpCur.getDouble(index_temperatur));
                obj.put("Text",tmpCur.getString(index_text));

                suObj = new JSONObject();
                // Nullable columns are written as JSONObject.NULL, so the key stays present with a
                // JSON null value.
                suObj.put("BenutzerIdent", (tmpCur.isNull(index_erfasserIdent) ? JSONObject.NULL : tmpCur.getString(index_erfasserIdent)));
                suObj.put("Zeitpunkt", newErZeit);
                suObj.put("GeoLong", (tmpCur.isNull(index_erGeoLong) ? JSONObject.NULL : tmpCur.getDouble(index_erGeoLong)));
                suObj.put("GeoLat", (tmpCur.isNull(index_erGeoLat) ? JSONObject.NULL : tmpCur.getDouble(index_erGeoLat)));
                suObj.put("GeoRadius", (tmpCur.isNull(index_erGeoRadius) ? JSONObject.NULL : tmpCur.getInt(index_erGeoRadius)));
                obj.put("Erfassung", suObj);

                // The change block is added only when AeZeitpunkt is set. Its geo fields can still
                // be null one by one, and unlike Erfassung it carries no user ident.
                if (!tmpCur.isNull(index_aeZeit)) {
                    Date tmpDate2 = new Date(tmpCur.getLong(index_aeZeit));
                    String newAeZeit = DateTimeFormatter.format(tmpDate2);

                    suObj = new JSONObject();
                    suObj.put("Zeitpunkt", newAeZeit);
                    suObj.put("GeoLong", (tmpCur.isNull(index_aeGeoLong) ? JSONObject.NULL : tmpCur.getDouble(index_aeGeoLong)));
                    suObj.put("GeoLat", (tmpCur.isNull(index_aeGeoLat) ? JSONObject.NULL : tmpCur.getDouble(index_aeGeoLat)));
                    suObj.put("GeoRadius", (tmpCur.isNull(index_aeGeoRadius) ? JSONObject.NULL : tmpCur.getInt(index_aeGeoRadius)));
                    obj.put("Aenderung", suObj);
                }

                res.put(obj);
            }
        }
        finally {
            if (tmpCur != null)
                tmpCur.close();
        }

        return res;
    }
}
