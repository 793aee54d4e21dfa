/*
 * Shared base for the master-data handlers, giving them getLstChg to copy an item's change stamp
 * from the JSON onto the SyncRequest before they store or delete the item.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for handlers processing synchronization data for the master data sets
 */
public abstract class ST_SyncHandler implements ISyncHandler {

    protected void getLstChg(JSONObject obj, SyncRequest request) throws JSONException {
        try {
            // On a parse failure the request keeps its earlier LastChangeDate.
            request.LastChangeDate = IUploadHandler.DateTimeFormatter.parse(obj.getString("LstChg"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Drops the first two characters and parses the rest as hexadecimal, e.g. "0x1A" gives 26.
        request.LastChangeCount = Long.parseLong(obj.getString("LstChgCnt").substring(2), 16);
    }
}
