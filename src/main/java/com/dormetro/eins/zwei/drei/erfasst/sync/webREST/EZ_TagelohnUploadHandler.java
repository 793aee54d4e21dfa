/*
 * Converts pending EZ_Tagelohn rows into the JSON array uploaded to "erfassungsdaten/tagelohn".
 * Row selection and post-upload marking come from the base class, which relies on the rowid sent
 * as ClientReference. Each item carries the date, construction site, person, optional text, hours
 * and activity. It also holds a creation record and, when a change timestamp exists, a change
 * record.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tagelohnhandler
 */
public class EZ_TagelohnUploadHandler extends EZ_UploadHandler {

	public EZ_TagelohnUploadHandler() {

	}

	@Override
	public String getServiceUrl() {
		return "erfassungsdaten/tagelohn";
	}

	@Override
	public String getTableName() {
		return "EZ_Tagelohn";
	}

	@Override
	public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception {
		// The cursor yields unsynced or Ident-less rows in the requested deletion state, ordered
		// by LstChg ascending.
		Cursor tmpCur = getSyncDataCursor(db, geloescht);
		try {
			// With nothing pending, null is returned instead of an empty array.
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
			int colErGeoLong = tmpCur.getColumnIndex("ErGeoLong");
			int colErGeoRadius = tmpCur.getColumnIndex("ErGeoRadius");
			int colAeZeitpunkt = tmpCur.getColumnIndex("AeZeitpunkt");
			int colAeGeoLat = tmpCur.getColumnIndex("AeGeoLat");
			int colAeGeoLong = tmpCur.getColumnIndex("AeGeoLong");
			int colAeGeoRadius = tmpCur.getColumnIndex("AeGeoRadius");

			int colPersonalIdent = tmpCur.getColumnIndex("PersonalIdent");

			int colText = tmpCur.getColumnIndex("Text");
			int colAnzahlStunden = tmpCur.getColumnIndex("AnzahlStunden");
			int colTaetigkeitsIdent = tmpCur.getColumnIndex("TaetigkeitIdent");

			int count = 0;
			JSONArray items = new JSONArray();

			while (tmpCur.moveToNext()) {

				// Because the check comes before the increment, 50 rows become items and the loop
				// stops on the 51st.
				if (count++ >= 50) {
					break;
				}

				Date erfasstZeit, datumZeit;
				// ErZeitpunkt is epoch milliseconds, while Datum is ISO text converted into the
				// upload date format. If Datum fails to parse, the method throws, and the finally
				// block closes the cursor.
				erfasstZeit = new Date(tmpCur.getLong(colErZeitpunkt));
				datumZeit = SQLiteAdapter.DateFormatterISO.parse(tmpCur.getString(colDatum));

				String erZeitpunkt = IUploadHandler.DateTimeFormatter.format(erfasstZeit);
				String datum = IUploadHandler.DateFormatter.format(datumZeit);

				JSONObject item = new JSONObject();
				// The rowid is the ClientReference the server echoes back so the matching row can
				// be marked.
				item.put("ClientReference", tmpCur.getLong(colId));
				item.put("Ident", tmpCur.getString(colIdent));
				item.put("Datum", datum);
				item.put("BaustelleIdent", tmpCur.getString(colBaustellenIdent));
				item.put("PersonalIdent", tmpCur.getString(colPersonalIdent));

				// A null Text is sent as a JSON null, so the key stays in the payload instead of
				// being dropped.
				item.put("Text", tmpCur.getString(colText) == null ? JSONObject.NULL : tmpCur.getString(colText));
				// AnzahlStunden is read as a double and sent under the key Stunden, so 7.5 hours
				// goes out as 7.5.
				item.put("Stunden", tmpCur.getDouble(colAnzahlStunden));
				item.put("TaetigkeitIdent", tmpCur.getString(colTaetigkeitsIdent));

				JSONObject erfassung = new JSONObject();
				// JSONObject.NULL keeps each absent creation field as an explicit JSON null.
				erfassung.put("BenutzerIdent", (tmpCur.isNull(colErfasserIdent) ? JSONObject.NULL : tmpCur.getString(colErfasserIdent)));
				erfassung.put("Zeitpunkt", erZeitpunkt);
				erfassung.put("GeoLong", (tmpCur.isNull(colErGeoLong) ? JSONObject.NULL : tmpCur.getDouble(colErGeoLong)));
				erfassung.put("GeoLat", (tmpCur.isNull(colErGeoLat) ? JSONObject.NULL : tmpCur.getDouble(colErGeoLat)));
				erfassung.put("GeoRadius", (tmpCur.isNull(colErGeoRadius) ? JSONObject.NULL : tmpCur.getInt(colErGeoRadius)));
				item.put("Erfassung", erfassung);

				// Änderung - nur wenn der Zeitpunkt != null
				if (!tmpCur.isNull(colAeZeitpunkt)) {
					// The change record is only added when AeZeitpunkt is set; its geo values may
					// still be null individually.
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

			tmpCur.close();

			return items;
		} finally {
			// The finally block closes the cursor on every path, including the early null return
			// and exceptions.
			if (tmpCur != null) {
				tmpCur.close();
			}
		}

	}

}
