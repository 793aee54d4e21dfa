/*
 * Keeps ST_Baubereiche in line with the "stammdaten/baubereiche" service. handleUpdate builds the
 * column values with getValues, updates the row by Ident and inserts it when nothing matched.
 * handleDelete first removes the area's links in ST_BaustellenBaubereiche, then the area row
 * itself.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_BaubereichSyncHandler extends ST_SyncHandler
{

	@Override
	public String getServiceUrl()
	{
		return "stammdaten/baubereiche";
	}

	@Override
	public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
	{
		ContentValues values = getValues(obj, request);
		
		boolean result = true;
		
		if (values != null)
		{
			String ident = values.getAsString("Ident");
			String where = "Ident = ?";
			String[] whereArgs = {ident};
			// Works as an upsert: an update count of 0 means the Ident is new, so the same values
			// are inserted.
			if (db.update("ST_Baubereiche", values, where, whereArgs) == 0)
			{
				db.insert("ST_Baubereiche", "", values);
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns null only for a null obj. ElementIdent is optional; when it is missing, the column
	 * is left out, so an update keeps the stored value. LstChg and LstChgCnt are read from the
	 * request right after getLstChg(obj, request) is called with it.
	 */
	protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException
	{
		ContentValues values = null;
		if (obj != null)
		{
			values = new ContentValues();			
			values.put("Ident", obj.getString("Ident"));
			values.put("ID", obj.getString("ID"));
			values.put("Name", obj.getString("Name"));
			if (obj.has("ElementIdent"))
			{
				values.put("ElementIdent", obj.getString("ElementIdent"));
			}
			
			getLstChg(obj, request);
			
			values.put("LstChg", request.LastChangeDate.getTime());
			values.put("LstChgCnt", request.LastChangeCount);
		}
		
		return values;
	}
	
	@Override
	public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
	{
		String ident = obj.getString("Ident");
		String where = "Ident = ?";
		String[] whereArgs = {ident};
		// Link rows are deleted before the area row, so no link points to an area that is gone.
		db.delete("ST_BaustellenBaubereiche", "BaubereichIdent = ?", whereArgs);
		db.delete("ST_Baubereiche", where, whereArgs);
		getLstChg(obj, request);
		
		return true;
	}
}
