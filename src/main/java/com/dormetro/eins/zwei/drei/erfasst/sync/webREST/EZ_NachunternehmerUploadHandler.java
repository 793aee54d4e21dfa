/*
 * Builds upload payloads from pending rows of the EZ_Nachunternehmer table, at most 50 rows per
 * call. getUpdateItems takes the rows from the inherited getSyncDataCursor according to the
 * geloescht flag. It maps each row's subcontractor, personnel type, optional building part and
 * area, activity, head count and hours into a JSON object. Capture details are nested under
 * "Erfassung", and change details under "Aenderung" only when a change time is stored.
 * getServiceUrl and getTableName name the endpoint path and the source table.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZ_NachunternehmerUploadHandler extends EZ_UploadHandler {
    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/nachunternehmer";
    }

    @Override
    public String getTableName() {
        return "EZ_Nachunternehmer";
    }

    /**
     * Returns null for an empty cursor instead of an empty array. Otherwise each JSON object
     * carries the row's rowid as ClientReference, and the array holds no more than 50 entries.
     */
    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        Cursor tmpCur = this.getSyncDataCursor(db, geloescht);

        try {
            if (tmpCur.getCount() == 0) {
                return null;
            }

            // Column indexes are resolved by name once before the loop. A name missing from the
            // cursor gives -1, so getSyncDataCursor must select all of these columns, rowid
            // included.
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
            final int colNachunternehmerIdent = tmpCur.getColumnIndex("NachunternehmerIdent");
            // The column is PersonalTypIdent, but the JSON key written below is spelled
            // PersonaltypIdent with a lowercase t.
            final int colPersonalTypusIdent = tmpCur.getColumnIndex("PersonalTypIdent");
            final int colBauteilIdent = tmpCur.getColumnIndex("BauteilIdent"); //optional
            final int colBaubereichIdent = tmpCur.getColumnIndex("BaubereichIdent"); //optional
            final int colTaetigkeitsIdent = tmpCur.getColumnIndex("TaetigkeitIdent");
            final int colAnzahlMitarbeiter = tmpCur.getColumnIndex("AnzahlMitarbeiter");
            final int colAnzahlStunden = tmpCur.getColumnIndex("AnzahlStunden");
            final int colText = tmpCur.getColumnIndex("Text");

            int count = 0;
            JSONArray items = new JSONArray();
            // moveToNext runs before the limit test, and count++ yields its old value, so rows
            // with counts 0 to 49 are taken. When a 51st row exists, the comparison 50 < 50 is
            // false and the loop ends after 50 items.
            while (tmpCur.moveToNext() && count++ < 50) {
                // ErZeitpunkt is epoch milliseconds and Datum is an ISO date string. Each becomes
                // a Date and is then formatted with the IUploadHandler date-time or date
                // formatter. A parse error propagates out, and the finally block still closes the
                // cursor.
                Date erfasstZeit = new Date(tmpCur.getLong(colErZeitpunkt));
                Date datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(colDatum));

                String erZeitpunkt = IUploadHandler.DateTimeFormatter.format(erfasstZeit);
                String datum = IUploadHandler.DateFormatter.format(datumZeit);
                JSONObject item = new JSONObject();
                item.put("ClientReference", tmpCur.getLong(colId));
                item.put("Ident", tmpCur.getString(colIdent));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(colBaustellenIdent));
                item.put("NachunternehmerIdent", tmpCur.getString(colNachunternehmerIdent));
                item.put("PersonaltypIdent", tmpCur.getString(colPersonalTypusIdent));
                // BauteilIdent and BaubereichIdent are optional, so a NULL column is sent as an
                // explicit JSON null. Passing a Java null to put would instead drop the key.
                item.put("BauteilIdent", tmpCur.isNull(colBauteilIdent) ? JSONObject.NULL :
                    tmpCur.getString(colBauteilIdent));
                item.put("BaubereichIdent", tmpCur.isNull(colBaubereichIdent) ? JSONObject.NULL :
                    tmpCur.getString(colBaubereichIdent));
                item.put("TaetigkeitIdent", tmpCur.getString(colTaetigkeitsIdent));
                // The head count is read as an int and the hours as a double, so 3 workers for 7.5
                // hours go out as 3 and 7.5 under the keys Mitarbeiter and Stunden.
                item.put("Mitarbeiter", tmpCur.getInt(colAnzahlMitarbeiter));
                item.put("Stunden", tmpCur.getDouble(colAnzahlStunden));
                item.put("Text", tmpCur.getString(colText));
                // The capture block always has a Zeitpunkt. BenutzerIdent and the geo values
                // become JSON null when their columns are NULL.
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
                // The change block is built only when AeZeitpunkt is non-NULL. Otherwise the
                // object has no "Aenderung" key at all.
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
            // Executed on every exit from the try, including the early null return and any thrown
            // exception.
            if (tmpCur != null) {
                tmpCur.close();
            }
        }
    }
}
