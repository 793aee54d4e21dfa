/*
 * Copies building-part master data into ST_Bauteile. handleUpdate turns one JSON object into a row
 * via getValues and upserts it by Ident, trying update first and inserting when no row matched.
 * handleDelete removes the part together with its site links in ST_BaustellenBauteile. Both paths
 * call getLstChg with the request, and getValues copies the request's change date and count into
 * the row after that call.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_BauteilSyncHandler extends ST_SyncHandler
{
    @Override
    public String getServiceUrl()
    {
        return "stammdaten/bauteile";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
    {
        boolean result = false;
        ContentValues values = getValues(obj, request);

        // values is null only for a null obj; in that case nothing is written and false is
        // returned.
        if (values != null)
        {
            String ident = values.getAsString("Ident");

            if (db.update("ST_Bauteile", values, "Ident = ?", new String[]{ident}) == 0)
            {
                db.insert("ST_Bauteile", "", values);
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
            // ElementIdent is put only when present, so an update without it keeps the stored
            // value.
            if (obj.has("ElementIdent")) {
                values.put("ElementIdent", obj.getString("ElementIdent"));
            }

            getLstChg(obj, request );

            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);
        }

        return values;
    }

    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
    {
        String ident = obj.getString("Ident");
        db.delete("ST_Bauteile", "Ident = ?", new String[]{ident});
        // Also removes every site-to-part link pointing at this part.
        db.delete("ST_BaustellenBauteile", "BauteilIdent = ?", new String[]{ident});

        getLstChg(obj, request);

        return true;
    }
}
