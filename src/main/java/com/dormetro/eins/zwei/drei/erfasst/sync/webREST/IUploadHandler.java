/*
 * Defines the contract and shared settings for handlers that collect unsynced local rows as JSON,
 * post them to a relative service path and apply the server's answers back to the database. The
 * three formatters give every implementation the same wire format for dates and times.
 * MAX_UPLOAD_ITEMS limits how many rows one getUpdateItems call returns.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface IUploadHandler {
    static final String DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
    static final String DATE_FORMAT = "dd.MM.yyyy";
    static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * All handlers share these single static formatter instances; the fixed Locale.US keeps the
     * output independent of device settings.
     */
    public static final SimpleDateFormat DateTimeFormatter = new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
    public static final SimpleDateFormat DateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    public static final SimpleDateFormat TimeFormatter = new SimpleDateFormat(TIME_FORMAT, Locale.US);

    /**
     * This is the upper bound on objects per upload batch, checked in each handler's row loop.
     */
    static final int MAX_UPLOAD_ITEMS = 50;

    public String getServiceUrl();
    public JSONArray getUpdateItems(SQLiteDatabase db, boolean geloescht) throws Exception;
    public void handleUploadResponse(JSONArray res, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException;
    public void handleDeleteResponse(JSONObject res, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException;
    public void markItemSynced(JSONObject item, SQLiteDatabase db) throws JSONException;
}
