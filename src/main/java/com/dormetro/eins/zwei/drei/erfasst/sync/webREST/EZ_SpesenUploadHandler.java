/*
 * Builds the JSON upload batch for EZ_Spesen rows that are pending sync, sent to
 * "erfassungsdaten/spesen". The shared base class selects the rows and later marks them as synced
 * using the rowid echoed back as ClientReference. Each item carries the date, construction site,
 * person, cost type, amount and text. It also holds a creation record and, only when a change
 * timestamp exists, a change record.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_SpesenUploadHandler extends EZ_UploadHandler {
    public EZ_SpesenUploadHandler() {

    }

    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/spesen";
    }

    @Override
    public String getTableName() {
        // Both the pending-row query and the synced-state updates in the base class run against
        // this table.
        return "EZ_Spesen";
    }

    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        // Only rows without an Ident or not yet synced are returned, filtered to the requested
        // deletion state and ordered oldest LstChg first.
        Cursor tmpCur = getSyncDataCursor(db, geloescht);
        try {
            // No pending rows yields null rather than an empty array.
            if (tmpCur.getCount() == 0) {
                return null;
            }

            int colId = tmpCur.getColumnIndex("rowid");
            int colIdent = tmpCur.getColumnIndex("Ident");

            int colDatum = tmpCur.getColumnIndex("Datum");
            int colBaustellenIdent = tmpCur.getColumnIndex("BaustelleIdent");

            int colErfasserIdent = tmpCur.getColumnIndex("ErfasserIdent");
            int colErZeitpunkt = tmpCur.getColumnIndex("ErZeitpunkt");
            int colErGeoLat = tmpCur.getColumnIndex("ErGeoLat");
            int colErGeoLong= tmpCur.getColumnIndex("ErGeoLong");
            int colErGeoRadius = tmpCur.getColumnIndex("ErGeoRadius");
            int colAeZeitpunkt = tmpCur.getColumnIndex("AeZeitpunkt");
            int colAeGeoLat = tmpCur.getColumnIndex("AeGeoLat");
            int colAeGeoLong = tmpCur.getColumnIndex("AeGeoLong");
            int colAeGeoRadius = tmpCur.getColumnIndex("AeGeoRadius");

            int colPersonalIdent = tmpCur.getColumnIndex("PersonalIdent");
            int colKostentypIdent = tmpCur.getColumnIndex("KostentypIdent");
            int colBetrag = tmpCur.getColumnIndex("Betrag");
            int colText = tmpCur.getColumnIndex("Text");


            int count = 0;
            JSONArray items = new JSONArray();

            while (tmpCur.moveToNext()) {

                // At most 50 rows are converted per call: the check runs before the increment, so
                // the 51st row ends the loop.
                if (count++ >= 50) {
                    break;
                }

                Date erfasstZeit, datumZeit;
                // ErZeitpunkt holds epoch milliseconds, while Datum is ISO text reparsed into the
                // upload date format. A parse error leaves the method as an exception, and the
                // cursor is still closed.
                erfasstZeit = new Date(tmpCur.getLong(colErZeitpunkt));
                datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(colDatum));

                String erZeitpunkt = IUploadHandler.DateTimeFormatter.format(erfasstZeit);
                String datum = IUploadHandler.DateFormatter.format(datumZeit);

                JSONObject item = new JSONObject();
                // The rowid is sent as ClientReference; the server's reply returns it so
                // markItemSynced can update the same row.
                item.put("ClientReference", tmpCur.getLong(colId));
                item.put("Ident", tmpCur.getString(colIdent));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(colBaustellenIdent));
                item.put("PersonalIdent", tmpCur.getString(colPersonalIdent));
                item.put("KostentypIdent", tmpCur.getString(colKostentypIdent));
                // Betrag is sent as a JSON number read as a double, so an amount like 12.5 goes
                // out as 12.5.
                item.put("Betrag", tmpCur.getDouble(colBetrag));
                item.put("Text", tmpCur.getString(colText));

                JSONObject erfassung = new JSONObject();
                // Nullable values are written as JSONObject.NULL so the key stays present with a
                // JSON null, instead of disappearing as it would with a Java null.
                erfassung.put("BenutzerIdent", (tmpCur.isNull(colErfasserIdent) ? JSONObject.NULL : tmpCur.getString(colErfasserIdent)));
                erfassung.put("Zeitpunkt", erZeitpunkt);
                erfassung.put("GeoLong", (tmpCur.isNull(colErGeoLong) ? JSONObject.NULL : tmpCur.getDouble(colErGeoLong)));
                erfassung.put("GeoLat", (tmpCur.isNull(colErGeoLat) ? JSONObject.NULL : tmpCur.getDouble(colErGeoLat)));
                erfassung.put("GeoRadius", (tmpCur.isNull(colErGeoRadius) ? JSONObject.NULL : tmpCur.getInt(colErGeoRadius)));
                item.put("Erfassung", erfassung);

                // Änderung - nur wenn der Zeitpunkt != null
                if (!tmpCur.isNull(colAeZeitpunkt)) {
                    // Rows without a change timestamp get no Aenderung key at all; when one is
                    // present, its geo fields may still be null individually.
                    Date aeZeit;
                    aeZeit = new Date(tmpCur.getLong(colAeZeitpunkt));
                    String aeZeitpunkt = IUploadHandler.DateTimeFormatter.format(aeZeit);
                    JSONObject aenderung = new JSONObject();
                    aenderung.put("Zeitpunkt", aeZeitpunkt);
                    aenderung.put("GeoLong", (tmpCur.isNull(colAeGeoLong) ? JSONObject.NULL : tmpCur.getDouble(colAeGeoLong)));
                    aenderung.put("GeoLat", (tmpCur.isNull(colAeGeoLat) ? JSONObject.NULL : tmpCur.getDouble(colAeGeoLat)));
                    aenderung.put("GeoRadius", (tmpCur.isNull(colAeGeoRadius) ? JSONObject.NULL : tmpCur.getInt(colAeGeoRadius)));
                    item.put("Aenderung", aenderung);
                }
                items.put(item);
            }

            return items;
        } finally {
            // The cursor is released on every path, including the early null return.
            if (tmpCur != null) {
                tmpCur.close();
            }
        }

    }

}
