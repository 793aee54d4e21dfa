/*
 * Copies string fields from one wrapped JSONObject into ContentValues columns, with two policies
 * for absent or null fields: substitute a default, or leave the column out entirely. Each method
 * returns the same ContentValues it was given, so calls can be chained.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelpWrapper {
    private JSONObject mObject;

    public JSONHelpWrapper(JSONObject object) {
        mObject = object;
    }

    /**
     * A missing key and a JSON null both fall back to defaultValue. With a null default the column
     * is written as SQL NULL, so this method always sets the column.
     */
    public ContentValues setStringOrDefault(ContentValues values, String valuesColumnName, String jsonFieldName, String defaultValue) throws JSONException {
        String value = defaultValue;
        if (mObject.has(jsonFieldName) && !mObject.isNull(jsonFieldName))
            value = mObject.getString(jsonFieldName);

        if (value == null) {
            values.putNull(valuesColumnName);
        } else {
            values.put(valuesColumnName,value);
        }

        return values;
    }

    public ContentValues setStringIfExists(ContentValues values, String valuesColumnName, String jsonFieldName) throws JSONException {
        // An absent key leaves the column unset, so an update keeps the stored value; a key that
        // is present with a JSON null clears the column instead.
        if (!mObject.has(jsonFieldName))
            return values;

        if (mObject.isNull(jsonFieldName)) {
            values.putNull(valuesColumnName);
        } else {
            values.put(valuesColumnName,mObject.getString(jsonFieldName));
        }

        return values;
    }

    public ContentValues setStringIfExists(ContentValues values, String sameFieldName) throws JSONException {
        return setStringIfExists(values, sameFieldName, sameFieldName);
    }
}
