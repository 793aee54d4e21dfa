package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler of one master data resource: RESTSyncFactory pages its rows and hands each one over.
 */
public interface ISyncHandler {
    public String getServiceUrl();
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException;
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException;
}
