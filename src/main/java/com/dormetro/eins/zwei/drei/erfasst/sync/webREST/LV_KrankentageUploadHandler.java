/*
 * Builds the upload batch for rows of LV_Abwesenheiten whose absence type has Typ 'K' and sends
 * them to "lohndaten/krankheitstage". getSyncDataCursor overrides the inherited query: it joins
 * each row with ST_Fehlarten and filters by that type code. getUpdateItems then walks the cursor
 * and emits one JSON object per row, in the same shape as the weather upload but with a date only,
 * plus the person and the absence type and amount. Subclasses reuse getUpdateItems and
 * getTableName and override only the service path and the type filter.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LV_KrankentageUploadHandler extends EZ_UploadHandler {

    @Override
    public String getServiceUrl() {
        return "lohndaten/krankheitstage";
    }

    @Override
    public String getTableName() {
        return "LV_Abwesenheiten";
    }

    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        JSONArray res  = null;
        Cursor tmpCur = getSyncDataCursor(db, geloescht);

        try {
            if (tmpCur.getCount() == 0) {
                // An empty result returns null rather than an empty array.
                return res;
            }
            int index_id = tmpCur.getColumnIndex("rowid");
            int index_ident = tmpCur.getColumnIndex("Ident");
            //Datum
            int index_datum = tmpCur.getColumnIndex("Datum");
            //Person
            int index_personalIdent = tmpCur.getColumnIndex("PersonalIdent");

            int index_erfasserIdent = tmpCur.getColumnIndex("ErfasserIdent");
            int index_erZeit = tmpCur.getColumnIndex("ErZeitpunkt");
            int index_erGeoLat = tmpCur.getColumnIndex("ErGeoLat");
            int index_erGeoLong = tmpCur.getColumnIndex("ErGeoLong");
            int index_erGeoRadius = tmpCur.getColumnIndex("ErGeoRadius");

            int index_aeZeit = tmpCur.getColumnIndex("AeZeitpunkt");
            int index_aeGeoLat = tmpCur.getColumnIndex("AeGeoLat");
            int index_aeGeoLong = tmpCur.getColumnIndex("AeGeoLong");
            int index_aeGeoRadius = tmpCur.getColumnIndex("AeGeoRadius");

            //Abwesenheit
            int index_fehlartident = tmpCur.getColumnIndex("FehlartIdent");
            int index_zeitTyp = tmpCur.getColumnIndex("ZeitTyp");
            int index_zeitWert = tmpCur.getColumnIndex("ZeitWert");
            int index_text = tmpCur.getColumnIndex("Text");

            JSONObject obj;
            JSONObject suObj;

            int number = 0;
            res = new JSONArray();
            // The counter is tested after moveToNext, so each call produces at most
            // MAX_UPLOAD_ITEMS objects, which is 50.
            while (tmpCur.moveToNext() && number++ < MAX_UPLOAD_ITEMS) {
                Date tmpDate = new Date(tmpCur.getLong(index_erZeit));
                // Datum is converted from the adapter's ISO string to dd.MM.yyyy. A row with an
                // unparsable date makes the method throw, and the finally block still closes the
                // cursor.
                Date tmpZeit1 = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(index_datum));

                String newErZeit = DateTimeFormatter.format(tmpDate);
                String newDatum = DateFormatter.format(tmpZeit1);

                obj = new JSONObject();

                obj.put("ClientReference", tmpCur.getLong(index_id));

                obj.put("Ident", tmpCur.getString(index_ident));
                obj.put("Datum",newDatum);
                obj.put("PersonalIdent",tmpCur.getString(index_personalIdent));
                obj.put("FehlartIdent",tmpCur.getString(index_fehlartident));
                obj.put("ZeitTyp",tmpCur.getString(index_zeitTyp));
                // ZeitWert is sent as a number, while ZeitTyp is passed through as text.
                obj.put("ZeitWert",tmpCur.getDouble(index_zeitWert));
                obj.put("Text",tmpCur.getString(index_text));

                suObj = new JSONObject();
                suObj.put("BenutzerIdent", (tmpCur.isNull(index_erfasserIdent) ? JSONObject.NULL : tmpCur.getString(index_erfasserIdent)));
                suObj.put("Zeitpunkt", newErZeit);
                suObj.put("GeoLong", (tmpCur.isNull(index_erGeoLong) ? JSONObject.NULL : tmpCur.getDouble(index_erGeoLong)));
                suObj.put("GeoLat", (tmpCur.isNull(index_erGeoLat) ? JSONObject.NULL : tmpCur.getDouble(index_erGeoLat)));
                suObj.put("GeoRadius", (tmpCur.isNull(index_erGeoRadius) ? JSONObject.NULL : tmpCur.getInt(index_erGeoRadius)));
                obj.put("Erfassung", suObj);

                // Aenderung appears only for rows that have a change timestamp.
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

    @Override
    protected Cursor getSyncDataCursor(SQLiteDatabase db, boolean geloescht) {
        StringBuilder sb = new StringBuilder();
        // lv.rowid is listed explicitly because lv.* does not include it, and getUpdateItems needs
        // it for ClientReference.
        sb.append("SELECT lv.*, lv.rowid ");
        sb.append("FROM ").append(getTableName()).append(" AS lv ");
        sb.append("LEFT JOIN ST_Fehlarten AS fa ON fa.Ident = lv.FehlartIdent ");
        // The join is written as LEFT JOIN, but the WHERE test on fa.Typ drops rows with no
        // matching Fehlart, so only rows whose type code is 'K' remain. A row qualifies when its
        // Ident is null or Synced is 0, and its Geloescht value equals the bound flag.
        sb.append("WHERE ((lv.Ident is null) OR lv.Synced = 0) AND lv.Geloescht = ? AND fa.Typ = 'K' ");
        // Rows are sorted by oldest LstChg first, so the 50-row cap picks the earliest changes.
        sb.append("ORDER BY lv.LstChg ASC");

        // The deletion flag is bound as the parameter "1" or "0" rather than built into the SQL
        // text.
        return db.rawQuery(sb.toString(), new String[]{ (geloescht ? "1" : "0")});
    }
}
