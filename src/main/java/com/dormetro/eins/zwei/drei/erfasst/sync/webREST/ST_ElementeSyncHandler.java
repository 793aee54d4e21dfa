/*
 * Copies the element hierarchy into ST_Elemente. Each row carries its ParentIdent, Position, HID,
 * ID, Name and Typ. handleUpdate upserts the row built by getValues by Ident, trying update first
 * and inserting when no row matched. handleDelete removes it by Ident. Both call getLstChg with
 * the request, and getValues then copies the request's change date and count into the row.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_ElementeSyncHandler extends ST_SyncHandler
{
    @Override
    public String getServiceUrl()
    {
        return "stammdaten/elemente";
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

            if (db.update("ST_Elemente", values, "Ident = ?", new String[]{ident}) == 0)
            {
                db.insert("ST_Elemente", "", values);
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

            // Every field is required: a missing key makes getString or getInt throw JSONException
            // before getLstChg is reached.
            values.put("Ident", obj.getString("Ident"));
            values.put("ParentIdent", obj.getString("ParentIdent"));
            values.put("Position", obj.getInt("Position"));
            values.put("HID", obj.getString("HID"));
            values.put("ID", obj.getString("ID"));
            values.put("Name", obj.getString("Name"));
            values.put("Typ", obj.getString("Typ"));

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
        // Only this element's row is removed; rows in other tables that carry this ident are not
        // touched here.
        db.delete("ST_Elemente", "Ident = ?", new String[]{ident});

        getLstChg(obj, request);

        return true;
    }
}
