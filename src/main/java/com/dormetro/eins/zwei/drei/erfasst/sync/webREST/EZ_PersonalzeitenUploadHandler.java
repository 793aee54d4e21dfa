/*
 * Turns the EZ_Personalzeiten rows that still need syncing into a JSON array for the
 * "erfassungsdaten/personalzeiten" upload. The inherited getSyncDataCursor picks the rows, and
 * getUpdateItems converts up to 50 of them into objects. Each object carries its SQLite rowid as
 * ClientReference. When the server answers, the base class's markItemSynced reads that reference
 * back to store the returned Ident and set Synced on the same row. Beyond the shared fields, each
 * object has the start and end times, the next-day flag, and optional change and end-of-work
 * records.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_PersonalzeitenUploadHandler extends EZ_UploadHandler {

    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/personalzeiten";
    }

    @Override
    public String getTableName() {
        // The base class uses this name both to select pending rows and to mark them as synced, so
        // it must name the table whose columns are read below.
        return "EZ_Personalzeiten";
    }

    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        // The cursor holds rows with no Ident or with Synced = 0, limited to the requested
        // Geloescht state and sorted by LstChg with the oldest first.
        Cursor tmpCur = getSyncDataCursor(db, geloescht);
        try {
            // An empty selection returns null, not an empty array, so callers must check for null
            // before uploading.
            if (tmpCur.getCount() == 0) {
                return null;
            }

            // Column indexes are looked up once per cursor, outside the row loop; rowid is only
            // available because the query selects "*,rowid".
            int colId = tmpCur.getColumnIndex("rowid");
            int colIdent = tmpCur.getColumnIndex("Ident");

            int colDatum = tmpCur.getColumnIndex("Datum");
            int colBaustellenIdent = tmpCur.getColumnIndex("BaustelleIdent");
            int colGeraetIdent = tmpCur.getColumnIndex("GeraetIdent");
            int colFolgetag = tmpCur.getColumnIndex("FolgetagBuchung");
            int colErfasserIdent = tmpCur.getColumnIndex("ErfasserIdent");
            int colErZeitpunkt = tmpCur.getColumnIndex("ErZeitpunkt");
            int colErGeoLat = tmpCur.getColumnIndex("ErGeoLat");
            int colErGeoLong= tmpCur.getColumnIndex("ErGeoLong");
            int colErGeoRadius = tmpCur.getColumnIndex("ErGeoRadius");
            int colAeZeitpunkt = tmpCur.getColumnIndex("AeZeitpunkt");
            int colAeGeoLat = tmpCur.getColumnIndex("AeGeoLat");
            int colAeGeoLong = tmpCur.getColumnIndex("AeGeoLong");
            int colAeGeoRadius = tmpCur.getColumnIndex("AeGeoRadius");

            int colFaZeitpunkt = tmpCur.getColumnIndex("FaZeitpunkt");
            int colFaGeoLat = tmpCur.getColumnIndex("FaGeoLat");
            int colFaGeoLong = tmpCur.getColumnIndex("FaGeoLong");
            int colFaGeoRadius = tmpCur.getColumnIndex("FaGeoRadius");

            int colPersonalIdent = tmpCur.getColumnIndex("PersonalIdent");
            int colBeginn = tmpCur.getColumnIndex("Beginn");
            int colEnde = tmpCur.getColumnIndex("Ende");
            int colText = tmpCur.getColumnIndex("Text");
            int colBauteil = tmpCur.getColumnIndex("BauteilIdent");
            int colBaubereich = tmpCur.getColumnIndex("BaubereichIdent");
            int colTaetigkeit = tmpCur.getColumnIndex("TaetigkeitIdent");


            int count = 0;
            JSONArray items = new JSONArray();

            while (tmpCur.moveToNext()) {

                // The counter is tested before it is incremented, so rows 1 to 50 are converted
                // and the loop stops on the 51st. With 120 pending rows, this call sends only the
                // 50 oldest.
                if (count++ >= 50) {
                    break;
                }

                Date erfasstZeit, datumZeit;
                // ErZeitpunkt is stored as epoch milliseconds and Datum as text in the adapter's
                // ISO format. A Datum that fails to parse throws out of the method, and the
                // finally block still closes the cursor.
                erfasstZeit = new Date(tmpCur.getLong(colErZeitpunkt));
                datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(colDatum));

                String erZeitpunkt = IUploadHandler.DateTimeFormatter.format(erfasstZeit);
                String datum = IUploadHandler.DateFormatter.format(datumZeit);

                JSONObject item = new JSONObject();
                // The rowid travels as ClientReference so the server's response can be matched
                // back to this exact row.
                item.put("ClientReference", tmpCur.getLong(colId));
                item.put("Ident", tmpCur.getString(colIdent));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(colBaustellenIdent));
                item.put("GeraetIdent", tmpCur.getString(colGeraetIdent));
                item.put("PersonalIdent", tmpCur.getString(colPersonalIdent));
                // JSONObject.NULL keeps the key in the payload with a JSON null value, whereas
                // putting a Java null would drop the key.
                item.put("BauteilIdent", (tmpCur.isNull(colBauteil) ? JSONObject.NULL : tmpCur.getString(colBauteil)));
                item.put("BaubereichIdent", (tmpCur.isNull(colBaubereich) ? JSONObject.NULL : tmpCur.getString(colBaubereich)));
                item.put("TaetigkeitIdent", tmpCur.getString(colTaetigkeit));
                item.put("Text", tmpCur.getString(colText));
                // The stored integer becomes a JSON boolean: 0 gives false and any other value,
                // such as 1, gives true.
                item.put("Folgetag", (tmpCur.getInt(colFolgetag) != 0));

                // Beginn and Ende are reformatted from the stored time format into the upload time
                // format. If either step throws, both raw stored strings are sent unchanged
                // instead.
                try {
                    Date begin, ende;

                    begin = SQLiteAdapter.TimeFormatter.parse(tmpCur.getString(colBeginn));
                    ende = SQLiteAdapter.TimeFormatter.parse(tmpCur.getString(colEnde));

                    item.put("Beginn", TimeFormatter.format(begin));
                    item.put("Ende", TimeFormatter.format(ende));
                } catch(Exception ex) {
                    item.put("Beginn", tmpCur.getString(colBeginn));
                    item.put("Ende", tmpCur.getString(colEnde));
                }

                // The creation record has the same layout in every upload handler: user, timestamp
                // and optional geo position with radius.
                JSONObject erfassung = new JSONObject();
                erfassung.put("BenutzerIdent", (tmpCur.isNull(colErfasserIdent) ? JSONObject.NULL : tmpCur.getString(colErfasserIdent)));
                erfassung.put("Zeitpunkt", erZeitpunkt);
                erfassung.put("GeoLong", (tmpCur.isNull(colErGeoLong) ? JSONObject.NULL : tmpCur.getDouble(colErGeoLong)));
                erfassung.put("GeoLat", (tmpCur.isNull(colErGeoLat) ? JSONObject.NULL : tmpCur.getDouble(colErGeoLat)));
                erfassung.put("GeoRadius", (tmpCur.isNull(colErGeoRadius) ? JSONObject.NULL : tmpCur.getInt(colErGeoRadius)));
                item.put("Erfassung", erfassung);

                // Änderung - nur wenn der Zeitpunkt != null
                if (!tmpCur.isNull(colAeZeitpunkt)) {
                    Date aeZeit;
                    // Inside the change record, each geo field can still be null on its own even
                    // though the timestamp exists.
                    aeZeit = new Date(tmpCur.getLong(colAeZeitpunkt));
                    String aeZeitpunkt = IUploadHandler.DateTimeFormatter.format(aeZeit);
                    JSONObject aenderung = new JSONObject();
                    aenderung.put("Zeitpunkt", aeZeitpunkt);
                    aenderung.put("GeoLong", (tmpCur.isNull(colAeGeoLong) ? JSONObject.NULL : tmpCur.getDouble(colAeGeoLong)));
                    aenderung.put("GeoLat", (tmpCur.isNull(colAeGeoLat) ? JSONObject.NULL : tmpCur.getDouble(colAeGeoLat)));
                    aenderung.put("GeoRadius", (tmpCur.isNull(colAeGeoRadius) ? JSONObject.NULL : tmpCur.getInt(colAeGeoRadius)));
                    item.put("Aenderung", aenderung);
                }
                // Feierabend - nur wenn der Zeitpunkt != null
                if (!tmpCur.isNull(colFaZeitpunkt)) {
                    Date faZeit;

                    // Like the other timestamps, FaZeitpunkt is read as epoch milliseconds; when
                    // it is null, the Feierabend key is left out entirely.
                    faZeit = new Date(tmpCur.getLong(colFaZeitpunkt));

                    String faZeitpunkt = IUploadHandler.DateTimeFormatter.format(faZeit);
                    JSONObject feierabend = new JSONObject();
                    feierabend.put("Zeitpunkt", faZeitpunkt);
                    feierabend.put("GeoLong", (tmpCur.isNull(colFaGeoLong) ? JSONObject.NULL : tmpCur.getDouble(colFaGeoLong)));
                    feierabend.put("GeoLat", (tmpCur.isNull(colFaGeoLat) ? JSONObject.NULL : tmpCur.getDouble(colFaGeoLat)));
                    feierabend.put("GeoRadius", (tmpCur.isNull(colFaGeoRadius) ? JSONObject.NULL : tmpCur.getInt(colFaGeoRadius)));
                    item.put("Feierabend", feierabend);
                }

                items.put(item);
            }

            // The array holds between 1 and 50 items, because the empty case already returned
            // null.
            return items;
        } finally {
            // The cursor is closed on every exit path, including the early null return and parse
            // failures.
            if (tmpCur != null) {
                tmpCur.close();
            }
        }
    }

}
