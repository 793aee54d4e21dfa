package com.dormetro.eins.zwei.drei.erfasst.util;

import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import java.util.List;

public class Utils {
  
  /**
   * A null list gives null; a null element throws NullPointerException on unboxing.
   */
  public static long[] toArray(List<Long> list) {
    long[] tmpArray = null;
    if(list != null) {
      tmpArray = new long[list.size()];
      for(int i = 0; i < tmpArray.length; i++) {
        tmpArray[i] = list.get(i);
      }
    }
    return tmpArray;
  }

  /**
   * Closes the cursor of a cursor adapter; null and other adapters are left alone.
   */
  public static void closeCursorOf(Adapter adapter) {
    if (adapter instanceof CursorAdapter && ((CursorAdapter) adapter).getCursor() != null)
      ((CursorAdapter) adapter).getCursor().close();
  }

  /**
   * Sets the adapter, which may be null, and closes the cursor of the adapter it replaces.
   */
  public static <T extends Adapter> void setCursorAdapter(AdapterView<T> view, T adapter) {
    Adapter oldAdapter = view.getAdapter();
    view.setAdapter(adapter);
    closeCursorOf(oldAdapter);
  }

  /**
   * True when the text parses as a double. A lone "." or "-", which the decimal key listener lets
   * through, does not.
   */
  public static boolean isNumber(String text) {
    try {
      Double.parseDouble(text);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
