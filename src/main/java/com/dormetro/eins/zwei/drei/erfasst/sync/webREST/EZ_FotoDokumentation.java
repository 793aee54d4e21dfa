/*
 * Uploads photo documentation records in two steps over the same table. getUpdateItems turns
 * pending rows from the base class's sync cursor into JSON objects, at most 50 per call. Each
 * object carries the rowid as ClientReference, the entry fields, a capture block and, when a
 * change time exists, a change block. uploadImages then sends the image file of each row that has
 * an Ident, is not deleted and is not yet marked ImageSynced. The file goes to that record's data
 * path under the service URL, and the row is flagged once the handler reports success.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZ_FotoDokumentation extends EZ_UploadHandler {
    @Override
    public String getServiceUrl() {
        return "erfassungsdaten/fotos";
    }

    @Override
    public String getTableName() {
        return "EZ_FotoDokumentation";
    }

    @Override
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
        Cursor tmpCur = getSyncDataCursor(db, geloescht);
        try {
            // An empty cursor yields null rather than an empty array.
            if (tmpCur.getCount() == 0)
                return null;

            // Column positions are looked up once by name before the loop; rowid is read so it can
            // be sent back as ClientReference.
            int col_id = tmpCur.getColumnIndex("rowid");

            int col_ident = tmpCur.getColumnIndex("Ident");
            int col_datum = tmpCur.getColumnIndex("Datum");
            int col_baust = tmpCur.getColumnIndex("BaustelleIdent");
            int col_bteil = tmpCur.getColumnIndex("BauteilIdent");
            int col_bbreich = tmpCur.getColumnIndex("BaubereichIdent");

            int col_erfaser = tmpCur.getColumnIndex("ErfasserIdent");
            int col_erzeit = tmpCur.getColumnIndex("ErZeitpunkt");
            int col_ergeolat = tmpCur.getColumnIndex("ErGeoLat");
            int col_ergeopong = tmpCur.getColumnIndex("ErGeoLong");
            int col_ergeorad = tmpCur.getColumnIndex("ErGeoRadius");

            int col_aegeolat = tmpCur.getColumnIndex("AeGeoLat");
            int col_aegeopong = tmpCur.getColumnIndex("AeGeoLong");
            int col_aegeorad = tmpCur.getColumnIndex("AeGeoRadius");
            int col_aezeit = tmpCur.getColumnIndex("AeZeitpunkt");

            int col_text = tmpCur.getColumnIndex("Text");

            int count = 0;
            JSONArray items = new JSONArray();
            // at most 50 items per upload
            while (tmpCur.moveToNext() && count++ < 50) {
                // ErZeitpunkt is stored as epoch milliseconds and Datum as ISO text in the
                // SQLiteAdapter format; both are reformatted with the base class formatters. A
                // Datum that fails to parse throws out of the method.
                Date erfasstZeit = new Date(tmpCur.getLong(col_erzeit));
                Date datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(col_datum));
                String erzeit = DateTimeFormatter.format(erfasstZeit);
                String datum = DateFormatter.format(datumZeit);

                JSONObject item = new JSONObject();

                item.put("ClientReference", tmpCur.getLong(col_id));
                item.put("Ident", tmpCur.getString(col_ident));
                item.put("Datum", datum);
                item.put("BaustelleIdent", tmpCur.getString(col_baust));
                // Optional references and geo values are put as JSONObject.NULL, so the key stays
                // present with a JSON null.
                item.put("BauteilIdent", tmpCur.isNull(col_bteil) ? JSONObject.NULL : tmpCur.getString(col_bteil));
                item.put("BaubereichIdent", tmpCur.isNull(col_bbreich) ? JSONObject.NULL : tmpCur.getString(col_bbreich));
                item.put("Text", tmpCur.getString(col_text));

                JSONObject erfassung = new JSONObject();
                erfassung.put("BenutzerIdent", tmpCur.isNull(col_erfaser) ? JSONObject.NULL : tmpCur.getString(col_erfaser));
                erfassung.put("Zeitpunkt", erzeit);
                erfassung.put("GeoLong", tmpCur.isNull(col_ergeopong) ? JSONObject.NULL : tmpCur.getDouble(col_ergeopong));
                erfassung.put("GeoLat", tmpCur.isNull(col_ergeolat) ? JSONObject.NULL : tmpCur.getDouble(col_ergeolat));
                erfassung.put("GeoRadius", tmpCur.isNull(col_ergeorad) ? JSONObject.NULL : tmpCur.getInt(col_ergeorad));

                item.put("Erfassung", erfassung);

                // The Aenderung block is added only when AeZeitpunkt is set, and unlike Erfassung
                // it carries no BenutzerIdent.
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

    /**
     * Picks rows with an Ident, ImageSynced = 0 and Geloescht = 0, oldest LstChg first, so images
     * go up only for records that already have an Ident. A file missing on disk is skipped without
     * touching its row, so the next call looks at that row again.
     */
    public boolean uploadImages(SQLiteDatabase db, RESTSyncFactory handler) throws JSONException {
        Cursor fotoCur = db.query(getTableName(), new String[]{"FilePath", "Ident", "rowid"}, "((Ident IS NOT null) AND ImageSynced = 0) AND Geloescht = 0", null, null, null, "LstChg ASC");
        try {
            while (fotoCur.moveToNext()) {
                File imageFile = new File(fotoCur.getString(0));
                if (imageFile.exists()) {
                    InputStream fIS = null;
                    try {
                        //read file into stream
                        fIS = new BufferedInputStream(new FileInputStream(imageFile));
                        byte[] buffer = new byte[(int) imageFile.length()];
                        fIS.read(buffer, 0, buffer.length);

                        String ident = fotoCur.getString(1);
                        long _id = fotoCur.getLong(2);

                        // The path is the service URL plus "/" + Ident + "/data". ImageSynced is
                        // set to 1 by rowid only when sendImage returns true, so after a failed
                        // upload the row is still matched by the query on the next call.
                        if (handler.sendImage(getServiceUrl() + "/" + ident + "/data", buffer)) {
                            ContentValues values = new ContentValues();
                            values.put("ImageSynced", 1);
                            db.update("EZ_FotoDokumentation", values, "rowid = ?", new String[]{String.valueOf(_id)});
                        }

                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } finally {
                        if (fIS != null)
                            fIS.close();
                    }
                }
            }
        }
        catch(IOException ioe)
        {
            return true;
        }
        finally {
            if (fotoCur != null)
                fotoCur.close();
        }
        return true;
    }
}
