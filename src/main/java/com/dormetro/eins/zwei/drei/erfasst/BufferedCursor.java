/*
 * A MergeCursor that presents the given cursors one after another as one, adding nothing of its
 * own.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.database.Cursor;
import android.database.MergeCursor;

@SuppressWarnings("deprecation")
public class BufferedCursor extends MergeCursor {
  public BufferedCursor(Cursor[] cursors) {
    super(cursors);
  }

}
