/*
 * Copies unit master data into ST_Einheiten. handleUpdate builds a row with getValues and upserts
 * it by Ident, updating first and inserting when zero rows matched. handleDelete removes the row
 * by Ident. Both call getLstChg with the request, and getValues then stores the request's change
 * date and count in the row.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_EinheitenSyncHandler extends ST_SyncHandler
{
    @Override
    public String getServiceUrl()
    {
        return "stammdaten/einheiten";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
    {
        boolean result = false;
        // getValues returns null only for a null obj; then nothing is written and false is
        // returned.
        ContentValues values = getValues(obj, request);

        if (values != null)
        {
            String ident = values.getAsString("Ident");

            if (db.update("ST_Einheiten", values, "Ident = ?", new String[]{ident}) == 0)
            {
                db.insert("ST_Einheiten", "", values);
            }

            result = true;
        }

        return result;
    }

    protected ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException
    {
        ContentValues values = null;

        if (obj != null)
        {
            values = new ContentValues();

            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("Name", obj.getString("Name"));
            // The JSON key is Kurzname while the column is KurzName; the JSON lookup is
            // case-sensitive, so the key must be spelled exactly this way.
            values.put("KurzName", obj.getString("Kurzname"));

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
        db.delete("ST_Einheiten", "Ident = ?", new String[]{ident});

        getLstChg(obj, request);

        // Returns true even when no row matched the Ident.
        return true;
    }
}
