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
}
