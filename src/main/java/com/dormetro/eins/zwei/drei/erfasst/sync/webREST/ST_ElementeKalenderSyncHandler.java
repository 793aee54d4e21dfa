/*
 * Copies element calendar entries into ST_ElementeKalender. Each entry links an ElementIdent to an
 * optional PersonalKalenderIdent for one Jahr. handleUpdate upserts the row built by getValues by
 * Ident, updating first and inserting when nothing matched. handleDelete removes it by Ident. Both
 * call getLstChg with the request, whose change date and count getValues stores in the row.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_ElementeKalenderSyncHandler extends ST_SyncHandler
{
    @Override
    public String getServiceUrl() {
        return "/standardarbeitszeiten";
    }

    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
    {
        boolean result = false;
        ContentValues values = getValues(obj, request);

        if (values != null) {
            // The Ident stored in values is cast to String for the where argument. An update
            // result of 0 means the entry is new, so it is inserted.
            if (db.update("ST_ElementeKalender",values,"Ident = ?", new String[] {(String)values.get("Ident")}) == 0)
                db.insert("ST_ElementeKalender","",values);
            result = true;
        }

        return result;
    }

    private ContentValues getValues(JSONObject obj, SyncRequest request) throws JSONException
    {
        ContentValues values = null;

        if (obj != null) {
            values = new ContentValues();

            values.put("Ident",obj.getString("Ident"));

            getLstChg(obj,request);

            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);
            values.put("ElementIdent",obj.getString("ElementIdent"));

            // Explicitly set to NULL when the value is null or absent, so an update clears a
            // previously stored calendar ident instead of leaving it as omitting the key would.
            if (obj.isNull("PersonalKalenderIdent")) {
                values.putNull("PersonalKalenderIdent");
            }
            else {
                values.put("PersonalKalenderIdent",obj.getString("PersonalKalenderIdent"));
            }

            // Jahr is read with getInt. A missing Jahr or ElementIdent throws JSONException, after
            // getLstChg has already run on the request.
            values.put("Jahr",obj.getInt("Jahr"));
        }
        return values;
    }

    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
    {
        String ident = obj.getString("Ident");
        db.delete("ST_ElementeKalender", "Ident = ?", new String[]{ident});

        getLstChg(obj, request);

        return true;

    }
}
