/*
 * Parses a dotted numeric version string into integer parts and compares it part by part with
 * another version.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.text.TextUtils;

public class VersionNumber {
  private String mVersion;
  private int[] mVersionParts;
  
  public VersionNumber(String version) {
    mVersion = TextUtils.isEmpty(version) ? "0.0.0.0" : version;
    String[] vers = mVersion.split("[.]");
    mVersionParts = new int[vers.length];
    for(int i = 0; i < vers.length; i++) {
      mVersionParts[i] = Integer.valueOf(vers[i]);
    }
  }
  
  /**
   * Returns 1, -1 or 0 at the first differing part and compares only the shared prefix, so 1.2 and
   * 1.2.5 compare equal.
   */
  public int compare(int[] compareTo) {
    int length = Math.min(mVersionParts.length, compareTo.length);
    
    for(int i = 0; i < length; i++) {
      if(mVersionParts[i] > compareTo[i]) {
        return 1;
      } else if(mVersionParts[i] < compareTo[i]) {
        return -1;
      }
    }
    
    return 0;
  }
  
  public int compare(String compareTo) {
    String[] vers = TextUtils.split(compareTo, "[.]");
    int[] versionParts = new int[vers.length];
    for(int i = 0; i < vers.length; i++) {
      versionParts[i] = Integer.valueOf(vers[i]);
    }
    
    return compare(versionParts);
  }
}
