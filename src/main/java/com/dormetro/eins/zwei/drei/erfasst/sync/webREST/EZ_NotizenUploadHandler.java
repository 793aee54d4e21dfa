/*
 * Packs pending rows of the EZ_Notizen table into a JSON array of note objects for upload, limited
 * to 50 per call. The inherited getSyncDataCursor supplies the rows, filtered by the geloescht
 * flag. getUpdateItems copies each row's identifiers, converted date, title and text into an
 * object. It adds a nested "Erfassung" capture block, and an "Aenderung" change block when a
 * change time exists. getServiceUrl and getTableName give the endpoint path and the source table
 * for this handler.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_NotizenUploadHandler extends EZ_UploadHandler {

    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/notizen";
    }

    @Override
    public String getTableName() {
        return "EZ_Notizen";
    }

    /**
     * Yields null when the cursor is empty and never an empty array. Otherwise it yields up to 50
     * objects, each keyed back to its local row through ClientReference, the rowid.
     */
    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        Cursor tmpCur = this.getSyncDataCursor(db, geloescht);

        try {
            if (tmpCur.getCount() == 0) {
                return null;
            }

            // Indexes are looked up by column name once. getSyncDataCursor must therefore return a
            // column named rowid and each column named here, since a missing name yields -1.
            final int colId = tmpCur.getColumnIndex("rowid");
            final int colIdent = tmpCur.getColumnIndex("Ident");
            final int colDatum = tmpCur.getColumnIndex("Datum");
            final int colBaustellenIdent = tmpCur.getColumnIndex("BaustelleIdent");
            final int colErfasserIdent = tmpCur.getColumnIndex("ErfasserIdent");
            final int colErZeitpunkt = tmpCur.getColumnIndex("ErZeitpunkt");
            final int colErGeoLat = tmpCur.getColumnIndex("ErGeoLat");
            final int colErGeoLong = tmpCur.getColumnIndex("ErGeoLong");
            final int colErGeoRadius = tmpCur.getColumnIndex("ErGeoRadius");
            final int colAeZeitpunkt = tmpCur.getColumnIndex("AeZeitpunkt");
            final int colAeGeoLat = tmpCur.getColumnIndex("AeGeoLat");
            final int colAeGeoLong = tmpCur.getColumnIndex("AeGeoLong");
            final int colAeGeoRadius = tmpCur.getColumnIndex("AeGeoRadius");
            // The column is named Title, but the JSON key written for it below is Titel.
            final int colTitle = tmpCur.getColumnIndex("Title");
            final int colText = tmpCur.getColumnIndex("Text");

            int count = 0;
            JSONArray items = new JSONArray();
            // moveToNext is called before the limit check, and the check compares count before
            // incrementing it. Rows with counts 0 to 49 are converted, and a 51st row stops the
            // loop, since 50 < 50 is false.
            while (tmpCur.moveToNext() && count++ < 50) {
                // ErZeitpunkt holds epoch milliseconds and Datum holds an ISO text date. Both are
                // converted to Date and formatted with the IUploadHandler formatters. A parse
                // exception leaves the method after the finally block closes the cursor.
                Date erfasstZeit = new Date(tmpCur.getLong(colErZeitpunkt));
                Date datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(colDatum));

                String erZeitpunkt = IUploadHandler.DateTimeFormatter.format(erfasstZeit);
                String datum = IUploadHandler.DateFormatter.format(datumZeit);
                JSONObject item = new JSONObject();
                item.put("ClientReference", tmpCur.getLong(colId));
                item.put("Ident", tmpCur.getString(colIdent));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(colBaustellenIdent));
                item.put("Titel", tmpCur.getString(colTitle));
                item.put("Text", tmpCur.getString(colText));

                // BenutzerIdent and the geo values are written as JSONObject.NULL when their
                // column is NULL. This keeps the keys present, because org.json's put with a Java
                // null removes the key.
                JSONObject erfassung = new JSONObject();
                erfassung.put("BenutzerIdent", tmpCur.isNull(colErfasserIdent) ? JSONObject.NULL :
                    tmpCur.getString(colErfasserIdent));
                erfassung.put("Zeitpunkt", erZeitpunkt);
                erfassung.put("GeoLong", tmpCur.isNull(colErGeoLong) ? JSONObject.NULL :
                    tmpCur.getDouble(colErGeoLong));
                erfassung.put("GeoLat", tmpCur.isNull(colErGeoLat) ? JSONObject.NULL :
                    tmpCur.getDouble(colErGeoLat));
                erfassung.put("GeoRadius", tmpCur.isNull(colErGeoRadius) ? JSONObject.NULL :
                    tmpCur.getInt(colErGeoRadius));
                item.put("Erfassung", erfassung);
                // Without a stored change time the object gets no "Aenderung" key. With one, each
                // geo field inside the block can still be JSON null on its own.
                if (!tmpCur.isNull(colAeZeitpunkt)) {
                    Date aeZeit = new Date(tmpCur.getLong(colAeZeitpunkt));
                    String aeZeitpunkt = IUploadHandler.DateTimeFormatter.format(aeZeit);
                    JSONObject aenderung = new JSONObject();
                    aenderung.put("Zeitpunkt", aeZeitpunkt);
                    aenderung.put("GeoLong", tmpCur.isNull(colAeGeoLong) ? JSONObject.NULL :
                        tmpCur.getDouble(colAeGeoLong));
                    aenderung.put("GeoLat", tmpCur.isNull(colAeGeoLat) ? JSONObject.NULL :
                        tmpCur.getDouble(colAeGeoLat));
                    aenderung.put("GeoRadius", tmpCur.isNull(colAeGeoRadius) ? JSONObject.NULL :
                        tmpCur.getInt(colAeGeoRadius));
                    item.put("Aenderung", aenderung);
                }
                if (!tmpCur.isNull(colAeZeitpunkt)) {
                    Date aeZeit = new Date(tmpCur.getLong(colAeZeitpunkt));
                    String aeZeitpunkt = IUploadHandler.DateTimeFormatter.format(aeZeit);
                    JSONObject aenderung = new JSONObject();
                    aenderung.put("Zeitpunkt", aeZeitpunkt);
                    aenderung.put("GeoLong", tmpCur.isNull(colAeGeoLong) ? JSONObject.NULL :
                        tmpCur.getDouble(colAeGeoLong));
                    aenderung.put("GeoLat", tmpCur.isNull(colAeGeoLat) ? JSONObject.NULL :
                        tmpCur.getDouble(colAeGeoLat));
                    aenderung.put("GeoRadius", tmpCur.isNull(colAeGeoRadius) ? JSONObject.NULL :
                        tmpCur.getInt(colAeGeoRadius));
                    item.put("Aenderung", aenderung);
                }
                items.put(item);
            }
            return items;
        } finally {
            // Runs on every exit from the try block, including the early null return and any
            // exception, so the cursor is always closed.
            if (tmpCur != null) {
                tmpCur.close();
            }
        }
    }
}
