/*
 * Wraps a private shared-preferences file holding per-user values: capture interval, capture date,
 * named custom and default strings, last site id, name format and a pending-changes flag. Setters
 * only queue into an editor, so callers must call edit() first, chain setters, then save() to
 * commit; getters read the stored file and see nothing uncommitted.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UserSettings {

  protected static final String PreferencesFilename = "user_settings.xml";
  protected static final String DateFormat = "yyyy-MM-dd";

  protected Context mContext;
  protected SharedPreferences mPreferences;
  protected SharedPreferences.Editor mPreferencesEditor;

  public UserSettings(Context context) {
    mPreferences = context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
    mContext = context;
  }

  /**
   * Creates the editor once and reuses it until save(); a setter called without it throws
   * NullPointerException.
   */
  public UserSettings edit() {
    if (mPreferencesEditor == null) {
      mPreferencesEditor = mPreferences.edit();
    }

    return this;
  }

  /**
   * Commits synchronously and discards the editor, so the next batch needs edit() again.
   */
  public void save() {
    mPreferencesEditor.commit();
    mPreferencesEditor = null;
  }

  /**
   * Commits immediately through its own editor and leaves any pending edit() batch in place.
   */
  public UserSettings clear() {
    mPreferences.edit().clear().commit();
    return this;
  }

  private int getTimeIntervall() {
    // Defaults to 15 when nothing is stored.
    return mPreferences.getInt("time_interval", 15);
  }

  public UserSettings setTimeIntervall(int newIntervall) {
    mPreferencesEditor.putInt("time_interval", newIntervall);
    return this;
  }

  public UserSettings setErfassungsdatum(Date datum) {
    // Stored as yyyy-MM-dd with US locale, so the time of day is dropped.
    SimpleDateFormat formatter = new SimpleDateFormat(DateFormat, Locale.US);
    String tmpTime = formatter.format(datum);
    mPreferencesEditor.putString("erfassungsdatum", tmpTime);
    return this;
  }

  public Date getErfassungsdatum() {
    SimpleDateFormat formatter = new SimpleDateFormat(DateFormat, Locale.US);
    String tmpDate = mPreferences.getString("erfassungsdatum", null);
    Date date = null;
    // A missing, empty or unparsable value yields the current date and time rather than midnight.
    if (tmpDate == null || tmpDate.length() == 0) {
      date = Calendar.getInstance().getTime();
    } else {
      try {
        date = formatter.parse(tmpDate);
      } catch (ParseException e) {
        date = Calendar.getInstance().getTime();
      }
    }

    return date;
  }

  public UserSettings setCustomValue(String name, String value) {
    // Custom and default values live under separate key prefixes, so the same name can hold one of
    // each.
    mPreferencesEditor.putString("customr_val_" + name, value);
    return this;
  }

  public String getCustomValue(String name) {
    return mPreferences.getString("customr_val_" + name, null);
  }

  public UserSettings setDefaultValue(String name, String value) {
    mPreferencesEditor.putString("default_" + name, value);
    return this;
  }

  public String getDefaultValue(String name) {
    return mPreferences.getString("default_" + name, null);
  }
  
  public long getLastBaustelle() {
    // Returns -1 when no site was stored.
    return mPreferences.getLong("last_baustelle_id", -1);
  }
  
  public UserSettings setLastBaustelle(long id) {
    mPreferencesEditor.putLong("last_baustelle_id", id);
    return this;
  }

  public UserSettings setNamensformat(String convention) {
    mPreferencesEditor.putString("name_convention", convention);
    return this;
  }

  public String getNamensformat() {
    String nameFormat = mPreferences.getString("name_convention", null);
    // Null or empty falls back to the system-wide name format; getSettingsNamensformat returns the
    // raw stored value instead.
    if (TextUtils.isEmpty(nameFormat)) {
      SystemSettings sysSet = new SystemSettings(mContext);
      nameFormat = sysSet.getNamensformat();
    }
    return nameFormat;
  }
  
  public String getSettingsNamensformat() {
    return mPreferences.getString("name_convention", null);
  }

  public UserSettings setHasChanges(boolean hasChanges) {
    mPreferencesEditor.putBoolean("database_has_changes_for_sync", hasChanges);
    return this;
  }
  
  public boolean getHasChanges() {
    return mPreferences.getBoolean("database_has_changes_for_sync", false);
  }
}
