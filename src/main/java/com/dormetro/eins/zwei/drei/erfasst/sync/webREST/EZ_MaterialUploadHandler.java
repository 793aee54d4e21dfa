/*
 * Collects pending rows of the EZ_Material table into a JSON array for upload, capped at 50 per
 * call. Rows come from the inherited getSyncDataCursor, filtered by the geloescht flag. Each row
 * becomes an object with its supplier, material group, material, quantity and unit, plus a nested
 * "Erfassung" capture block and an optional "Aenderung" change block. getServiceUrl and
 * getTableName supply the endpoint path and the table this handler reads.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_MaterialUploadHandler  extends EZ_UploadHandler {
    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/material";
    }

    @Override
    public String getTableName() {
        return "EZ_Material";
    }

    /**
     * Gives null when nothing is pending and never an empty array. Otherwise it gives one JSON
     * object per row, up to 50, in cursor order.
     */
    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        Cursor tmpCur = this.getSyncDataCursor(db, geloescht);

        try {
            if (tmpCur.getCount() == 0) {
                return null;
            }

            // Columns are found by name, so getSyncDataCursor has to include a column named rowid
            // as well as every column listed here.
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
            // The variable names do not match the columns. colMaterialIdent reads
            // MaterialgruppeIdent and colUnterMaterialIdent reads MaterialIdent, and the JSON keys
            // further down follow the column names.
            final int colLieferantenIdent = tmpCur.getColumnIndex("LieferantIdent");
            final int colMaterialIdent = tmpCur.getColumnIndex("MaterialgruppeIdent");
            final int colUnterMaterialIdent = tmpCur.getColumnIndex("MaterialIdent");
            final int colMenge = tmpCur.getColumnIndex("Menge");
            final int colEinheitenIdent = tmpCur.getColumnIndex("EinheitIdent");
            final int colText = tmpCur.getColumnIndex("Text");

            int count = 0;
            JSONArray items = new JSONArray();
            // moveToNext is evaluated before the count test, and count is compared before it is
            // incremented, so exactly the first 50 rows are processed. With 3 rows, all 3 become
            // items.
            while (tmpCur.moveToNext() && count++ < 50) {
                // ErZeitpunkt holds epoch milliseconds and Datum holds an ISO text date. They are
                // converted to Date and then formatted with the upload formatters, so the two go
                // out in different text forms.
                Date erfasstZeit = new Date(tmpCur.getLong(colErZeitpunkt));
                Date datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(colDatum));

                String erZeitpunkt = IUploadHandler.DateTimeFormatter.format(erfasstZeit);
                String datum = IUploadHandler.DateFormatter.format(datumZeit);
                JSONObject item = new JSONObject();
                // ClientReference is the SQLite rowid, which ties each uploaded object to its
                // local row.
                item.put("ClientReference", tmpCur.getLong(colId));
                item.put("Ident", tmpCur.getString(colIdent));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(colBaustellenIdent));
                item.put("LieferantIdent", tmpCur.getString(colLieferantenIdent));
                item.put("MaterialgruppeIdent", tmpCur.getString(colMaterialIdent));
                item.put("MaterialIdent", tmpCur.getString(colUnterMaterialIdent));
                // Menge is read as a double, so a quantity such as 2.5 is kept with its fraction.
                item.put("Menge", tmpCur.getDouble(colMenge));
                item.put("EinheitIdent", tmpCur.getString(colEinheitenIdent));
                item.put("Text", tmpCur.getString(colText));
                JSONObject erfassung = new JSONObject();
                // Only the capture fields use isNull checks and JSONObject.NULL. With these, a
                // NULL user or geo value still appears as an explicit JSON null rather than
                // dropping the key, which org.json's put would do for a Java null.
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
                // Change data is attached only when AeZeitpunkt is set. If it is NULL the
                // "Aenderung" key is left out completely.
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
            // Runs on every exit, including the null return for an empty cursor and any exception
            // from parsing or JSON calls.
            if (tmpCur != null) {
                tmpCur.close();
            }
        }
    }
}
