package com.dormetro.eins.zwei.drei.erfasst.util;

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
