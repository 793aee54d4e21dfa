/*
 * Copies every row of a cursor into an in-memory MatrixCursor with the same column names. The
 * source cursor is read from its first row, whatever its current position. The first column is
 * read as an int and every later column as a string, so numeric columns after the first come back
 * as text. An empty source yields an empty cursor that has the same columns.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.database.Cursor;
import android.database.MatrixCursor;

public final class MemoryCursor {
    public static Cursor getMemoryCursor(Cursor cur)
    {
        int colCnt = cur.getColumnCount();
        String[] colNames = new String[colCnt];
        for (int i = 0; i < colCnt; i++) {
            colNames[i] = cur.getColumnName(i);
        }
        MatrixCursor matCur = new MatrixCursor(colNames);
        int cnt = cur.getCount();
        cur.moveToFirst();
        for (int i= 0; i < cnt; i++) {
            Object[] items = new Object[colCnt];

            items[0]= (Object) cur.getInt(0);

            for (int c = 1; c < colCnt; c++) {
                items[c] = cur.getString(c);
            }
            matCur.addRow(items);
            cur.moveToNext();
        }
        return matCur;
    }
}
