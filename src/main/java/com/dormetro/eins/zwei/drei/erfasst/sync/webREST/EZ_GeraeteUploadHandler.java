/*
 * Builds the JSON upload for device usage entries stored in EZ_Geraete. getUpdateItems reads
 * pending rows from the base class's sync cursor and maps at most 50 of them per call to JSON
 * objects. Each object has the rowid as ClientReference, the device, count and counter fields, and
 * a capture block. A change block is added when a change time is set.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_GeraeteUploadHandler extends EZ_UploadHandler {

    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/geraete";
    }

    @Override
    public String getTableName() {
        return "EZ_Geraete";
    }

    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {

        Cursor tmpCur = getSyncDataCursor(db, geloescht);
        try {
            // No pending rows yields null instead of an empty array.
            if (tmpCur.getCount() == 0)
                return null;

            int col_id = tmpCur.getColumnIndex("rowid");

            int col_ident = tmpCur.getColumnIndex("Ident");
            int col_datum = tmpCur.getColumnIndex("Datum");
            int col_baust = tmpCur.getColumnIndex("BaustelleIdent");

            int col_zwbeginn = tmpCur.getColumnIndex("ZaehlwerkBeginn");
            int col_zwende = tmpCur.getColumnIndex("ZaehlwerkEnde");

            int col_erfaser = tmpCur.getColumnIndex("ErfasserIdent");
            int col_erzeit = tmpCur.getColumnIndex("ErZeitpunkt");
            int col_ergeolat = tmpCur.getColumnIndex("ErGeoLat");
            int col_ergeopong = tmpCur.getColumnIndex("ErGeoLong");
            int col_ergeorad = tmpCur.getColumnIndex("ErGeoRadius");

            int col_aezeit = tmpCur.getColumnIndex("AeZeitpunkt");
            int col_aegeolat = tmpCur.getColumnIndex("AeGeoLat");
            int col_aegeopong = tmpCur.getColumnIndex("AeGeoLong");
            int col_aegeorad = tmpCur.getColumnIndex("AeGeoRadius");

            int col_geraetident = tmpCur.getColumnIndex("GeraetIdent");
            int col_autstd = tmpCur.getColumnIndex("AutomatischeStunden");
            int col_anzahl = tmpCur.getColumnIndex("Anzahl");
            int col_text = tmpCur.getColumnIndex("Text");

            int count = 0;
            JSONArray items = new JSONArray();

            // at most 50 items per upload
            while (tmpCur.moveToNext() && count++ < 50) {
                Date erfasstZeit = new Date(tmpCur.getLong(col_erzeit));
                // Datum is parsed from ISO text in the SQLiteAdapter format and ErZeitpunkt from
                // epoch milliseconds. A Datum that does not parse throws out of the method.
                Date datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(col_datum));
                String erzeit = DateTimeFormatter.format(erfasstZeit);
                String datum = DateFormatter.format(datumZeit);

                JSONObject item = new JSONObject();

                item.put("ClientReference", tmpCur.getLong(col_id));
                item.put("Ident", tmpCur.getString(col_ident));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(col_baust));
                item.put("GeraetIdent", tmpCur.getString(col_geraetident));
                // Stored as an integer and sent as a boolean: 0 gives false and any other value
                // gives true.
                item.put("AutomatischeStunden", tmpCur.getInt(col_autstd) != 0);
                item.put("Anzahl", tmpCur.getDouble(col_anzahl));
                item.put("Text", tmpCur.getString(col_text));

                // Counter readings use plain null rather than JSONObject.NULL. org.json removes a
                // key that is put with null, so a missing reading leaves the key out of the item
                // instead of sending a JSON null.
                item.put("ZaehlwerkBeginn", tmpCur.isNull(col_zwbeginn) ? null : tmpCur.getDouble(col_zwbeginn));
                item.put("ZaehlwerkEnde", tmpCur.isNull(col_zwende) ? null : tmpCur.getDouble(col_zwende));

                JSONObject erfassung = new JSONObject();
                // Here optional values are put as JSONObject.NULL, so these keys are always
                // present in Erfassung.
                erfassung.put("BenutzerIdent", tmpCur.isNull(col_erfaser) ? JSONObject.NULL : tmpCur.getString(col_erfaser));
                erfassung.put("Zeitpunkt", erzeit);
                erfassung.put("GeoLong", tmpCur.isNull(col_ergeopong) ? JSONObject.NULL : tmpCur.getDouble(col_ergeopong));
                erfassung.put("GeoLat", tmpCur.isNull(col_ergeolat) ? JSONObject.NULL : tmpCur.getDouble(col_ergeolat));
                erfassung.put("GeoRadius", tmpCur.isNull(col_ergeorad) ? JSONObject.NULL : tmpCur.getInt(col_ergeorad));

                item.put("Erfassung", erfassung);

                // The change block is added only when AeZeitpunkt is set; its geo fields may each
                // be null, and it carries no user reference.
                if (!tmpCur.isNull(col_aezeit)) {
                    Date aezeitpunkt = new Date(tmpCur.getLong(col_aezeit));
                    String aezeit = DateTimeFormatter.format(aezeitpunkt);

                    JSONObject aenderung = new JSONObject();
                    aenderung.put("Zeitpunkt", aezeit);
                    aenderung.put("GeoLong", tmpCur.isNull(col_aegeopong) ? JSONObject.NULL : tmpCur.getDouble(col_aegeopong));
                    aenderung.put("GeoLat", tmpCur.isNull(col_aegeolat) ? JSONObject.NULL : tmpCur.getDouble(col_aegeolat));
                    aenderung.put("GeoRadius", tmpCur.isNull(col_aegeorad) ? JSONObject.NULL : tmpCur.getInt(col_aegeorad));

                    item.put("Aenderung", aenderung);
                }

                items.put(item);
            }

            return items;

        } finally {
            if (tmpCur != null)
                tmpCur.close();
        }
    }
}
