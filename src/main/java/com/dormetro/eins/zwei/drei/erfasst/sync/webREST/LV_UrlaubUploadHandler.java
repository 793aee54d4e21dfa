/*
 * Sends absence rows of type 'U' to "lohndaten/urlaub". It is a variant of the sick-day upload
 * handler and reuses that handler's table name and JSON building.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LV_UrlaubUploadHandler extends LV_KrankentageUploadHandler {

    @Override
    public String getServiceUrl() {
        return "lohndaten/urlaub";
    }

    @Override
    protected Cursor getSyncDataCursor(SQLiteDatabase db, boolean geloescht) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT lv.*, lv.rowid ");
        sb.append("FROM ").append(getTableName()).append(" AS lv ");
        sb.append("LEFT JOIN ST_Fehlarten AS fa ON fa.Ident = lv.FehlartIdent ");
        // Only the type code 'U' differs from the parent query; the sync and deletion conditions
        // and the LstChg ordering are unchanged.
        sb.append("WHERE ((lv.Ident is null) OR lv.Synced = 0) AND lv.Geloescht = ? AND fa.Typ = 'U' ");
        sb.append("ORDER BY lv.LstChg ASC");

        return db.rawQuery(sb.toString(), new String[]{ (geloescht ? "1" : "0")});
    }
}
