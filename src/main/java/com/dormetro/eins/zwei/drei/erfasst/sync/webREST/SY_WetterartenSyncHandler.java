/*
 * Mirrors the server's weather-type records into the local SY_Wetter table during a REST sync.
 * handleUpdate upserts a row built by getValues, and handleDelete removes the row with the same
 * Ident. Both also pass the JSON object and the request to the inherited getLstChg.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SY_WetterartenSyncHandler extends ST_SyncHandler {
	
	// ----------------------------------------------------------------------------------
	/**
	 * Constructor 
	 */
	// ----------------------------------------------------------------------------------
	public SY_WetterartenSyncHandler()
	{
	}

	// ----------------------------------------------------------------------------------
	@Override
	public String getServiceUrl() {
		// Relative path of the service endpoint that delivers these records.
		return "stammdaten/wetterarten";
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
			throws JSONException {
		boolean result = true;
		ContentValues values = getValues(obj, request);
		if (values != null) {
			String newIdent = values.getAsString("Ident");
			// Upsert by Ident: the row is updated first and inserted only when no row matched, so
			// an existing record is not duplicated.
			int count = 
				db.update("SY_Wetter", values, "Ident = ?", new String[] { newIdent });
			if (count == 0) {
				db.insert("SY_Wetter", "", values);
			}
		} else {
			// Reached only when obj is null, because getValues returns null in no other case.
			result = false;
		}
		return result;
	}

	// ----------------------------------------------------------------------------------
	@Override
	public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory)
			throws JSONException {
		
		String ident = obj.getString("Ident");
		db.delete("SY_Wetter", "Ident = ?", new String[] {ident});
		getLstChg(obj, request);
		
		return true;
	}
	
	// ----------------------------------------------------------------------------------
	protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException {
		ContentValues values = null;
		if (obj != null) {
			values = new ContentValues();
			// getString throws JSONException when Ident or Name is missing, so no partial row is
			// built.
			values.put("Ident", obj.getString("Ident"));
			values.put("Name", obj.getString("Name"));

			// Runs before LastChangeDate and LastChangeCount are read from the request below.
			getLstChg(obj, request);
			
			// System
			values.put("LstChg", request.LastChangeDate.getTime());
			values.put("LstChgCnt", request.LastChangeCount);
		}
		return values;
	}
}
