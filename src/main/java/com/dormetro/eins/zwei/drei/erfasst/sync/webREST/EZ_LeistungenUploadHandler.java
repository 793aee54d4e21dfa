/*
 * Turns pending rows of the EZ_Leistungen table into a JSON array for upload, with at most 50 rows
 * per call. The inherited getSyncDataCursor picks the rows according to the geloescht flag.
 * getUpdateItems then reads each row's columns by name and converts the stored dates into the
 * IUploadHandler formats. It nests the capture data under "Erfassung" and, when a change time
 * exists, the change data under "Aenderung". getServiceUrl and getTableName return the endpoint
 * path and table name that go with this handler, and no state is kept between calls.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_LeistungenUploadHandler extends EZ_UploadHandler {
    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/leistungen";
    }

    @Override
    public String getTableName() {
        return "EZ_Leistungen";
    }

    /**
     * Returns null rather than an empty array when the cursor has no rows. Otherwise it returns up
     * to 50 objects, each carrying the local rowid as ClientReference.
     */
    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        Cursor tmpCur = this.getSyncDataCursor(db, geloescht);

        try {
            if (tmpCur.getCount() == 0) {
                return null;
            }

            // Each column index is looked up once, by name, so column order in the cursor does not
            // matter. getSyncDataCursor must return a column literally named rowid, because
            // getColumnIndex gives -1 for a name it cannot find.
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
            final int colBauteilIdent = tmpCur.getColumnIndex("BauteilIdent");
            final int colBaubereichIdent = tmpCur.getColumnIndex("BaubereichIdent");
            final int colTaetigkeitsIdent = tmpCur.getColumnIndex("TaetigkeitIdent");
            final int colText = tmpCur.getColumnIndex("Text");

            int count = 0;
            JSONArray items = new JSONArray();
            // The && runs moveToNext first and then compares count before incrementing it. Rows 1
            // to 50 see counts 0 to 49 and pass. On a 51st row count is already 50, so the test
            // fails and the loop ends: a cursor of 120 rows yields 50 items.
            while (tmpCur.moveToNext() && count++ < 50) {
                // ErZeitpunkt is stored as epoch milliseconds, while Datum is text in
                // SQLiteAdapter's ISO format. Both are rendered again through the IUploadHandler
                // formatters. Any parse exception leaves the method, and the finally block still
                // closes the cursor.
                Date erfasstZeit = new Date(tmpCur.getLong(colErZeitpunkt));
                Date datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(colDatum));

                String erZeitpunkt = IUploadHandler.DateTimeFormatter.format(erfasstZeit);
                String datum = IUploadHandler.DateFormatter.format(datumZeit);
                JSONObject item = new JSONObject();
                item.put("ClientReference", tmpCur.getLong(colId));
                item.put("Ident", tmpCur.getString(colIdent));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(colBaustellenIdent));
                // Optional columns go in as JSONObject.NULL because org.json's put with a Java
                // null removes the key. This way the key is always present, with an explicit JSON
                // null.
                item.put("BauteilIdent", tmpCur.isNull(colBauteilIdent) ? JSONObject.NULL :
                    tmpCur.getString(colBauteilIdent)); //optional
                item.put("BaubereichIdent", tmpCur.isNull(colBaubereichIdent) ? JSONObject.NULL :
                    tmpCur.getString(colBaubereichIdent));
                item.put("TaetigkeitIdent", tmpCur.getString(colTaetigkeitsIdent));
                item.put("Text", tmpCur.getString(colText));
                JSONObject erfassung = new JSONObject();
                // Erfassung records who captured the row, when, and where. Only the timestamp is
                // always a value; the user and the three geo fields may be JSON null.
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
                // Aenderung is added only when a change time is stored. For a row that was never
                // changed the key is missing entirely rather than null, and each of its geo fields
                // can still be null on its own.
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
            // The finally block also runs on the early null return and on any exception thrown
            // while parsing or building JSON, so the cursor is closed on every path.
            if (tmpCur != null) {
                tmpCur.close();
            }
        }
    }
}
