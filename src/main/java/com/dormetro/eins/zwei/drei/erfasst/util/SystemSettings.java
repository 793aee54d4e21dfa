/*
 * Stores app-wide settings in a private SharedPreferences file behind chained setters and getters.
 * edit() must be called before any setter or save(), because they all write to the editor that
 * edit() creates, and save() commits it. Many getters return values from mTempUserRights, taken
 * from MyApp once in the constructor, in place of the stored preference whenever that object is
 * non-null; setters always write to preferences. clear() wipes the file but keeps the data storage
 * and webservice URL.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemSettings {
    /**
     * Date-only pattern used to store and parse erfassungsdatum, e.g. "2024-03-05".
     */
    protected static final String DateFormat = "yyyy-MM-dd";
    protected static final String PreferencesFilename = "sys_settings.xml";
    protected SharedPreferences mPreferences;
    protected SharedPreferences.Editor mPreferencesEditor;
    /**
     * When non-null, overrides the stored values for each getter that checks it.
     */
    protected UserRights mTempUserRights = null;

    public SystemSettings(Context context) {
        mPreferences = context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
        mTempUserRights = MyApp.getContext().getTempUserRights();
    }

    public SystemSettings edit() {
        // The editor is created once and reused, so puts from several edit() chains build up until
        // save() commits them.
        if(mPreferencesEditor == null)
            mPreferencesEditor = mPreferences.edit();

        return this;
    }

    public boolean save() {
        // commit() writes synchronously and returns whether the write succeeded.
        return mPreferencesEditor.commit();
    }

    public SystemSettings clear() {
        // Read before the wipe because clear() removes them too.
        String storage = getDataStorage();
        String webserviceURL = getWebserviceURL();

        // Uses a separate editor that commits at once, apart from mPreferencesEditor.
        mPreferences.edit().clear().commit();
        // Both setters skip null or empty values, so a storage or URL that was never set stays
        // absent.
        edit().setDataStorage(storage).setWebserviceURL(webserviceURL).save();

        return this;
    }

    public boolean getZeitaenderungSperren() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.zeitaendernSperren;

        // Defaults to true when the key was never written.
        return mPreferences.getBoolean("allow_time_change", true);
    }

    public SystemSettings setZeitaenderungSperren(boolean allowTimeChange) {
        mPreferencesEditor.putBoolean("allow_time_change", allowTimeChange);

        return this;
    }

    public SystemSettings setNurBeginnEndeWechsel(boolean disablePause) {
        mPreferencesEditor.putBoolean("only_beginn_end_change", disablePause);
        return this;
    }
    public boolean getNurBeginnEndeWechsel() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.nurBeginnEndeWechsel;

        return mPreferences.getBoolean("only_beginn_end_change", false);
    }

    public SystemSettings setZeitblockEndeButton(boolean endeButton) {
        mPreferencesEditor.putBoolean("timeblock_end_button", endeButton);
        return this;
    }
    public boolean getZeitblockEndeButton() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.zeitblockEndeButton;

        return mPreferences.getBoolean("timeblock_end_button", false);
    }

    public int getRueckerfassungZeitraum() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.rueckerfassungZeitraum;

        // Defaults to 0 days when unset.
        return mPreferences.getInt("reverse_capture_timespan", 0);
    }

    public SystemSettings setRueckerfassungZeitraum(int timespanInDays) {
        mPreferencesEditor.putInt("reverse_capture_timespan", timespanInDays);
        return this;
    }

    public SystemSettings setArbeitszeitvorgabe(String vorgabe) {
        mPreferencesEditor.putString("time_template", vorgabe);
        return this;
    }
    public String getArbeitszeitvorgabe() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.arbeitszeitvorgabe;

        // Defaults to "BAUSTELLE" when unset.
        return mPreferences.getString("time_template", "BAUSTELLE");
    }

    public SystemSettings setMenuEntries(List<String> menuEntries)
    {
        String entries = null;

        // Entries are joined with commas, so an entry must not contain a comma or getMenuEntries
        // splits it apart; e.g. [A, B] is stored as "A,B".
        if(menuEntries != null)
            entries = TextUtils.join(",", menuEntries);

        // Putting null removes the key, so getMenuEntries then returns null.
        mPreferencesEditor.putString("enable_menu_entries", entries);

        return this;
    }

    public List<String> getMenuEntries()
    {
        List<String> result = null;

        if(mTempUserRights != null) // Ignore Absolute
        {
            result = mTempUserRights.menuPunkte;
        }
        else
        {
            String entries = mPreferences.getString("enable_menu_entries", null);

            if(entries != null)
            {
                // An empty stored string yields an empty list; Arrays.asList gives a fixed-size
                // list.
                String[] splittedResults = TextUtils.split(entries, ",");
                result = Arrays.asList(splittedResults);
            }
        }
        return result;
    }


    public int getErfassungsintervall() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.erfassungsIntervall;

        // Defaults to 15 when unset.
        return mPreferences.getInt("time_interval", 15);
    }
    public SystemSettings setErfassungsintervall(int timeinterval) {
        mPreferencesEditor.putInt("time_interval", timeinterval);
        return this;
    }

    public SystemSettings setErfassungsdatum(Date datum) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        SimpleDateFormat formatter = new SimpleDateFormat(DateFormat, Locale.US);
        mPreferencesEditor.putString("erfassungsdatum", formatter.format(datum));
        return this;
    }
    public Date getErfassungsdatum() {
        SimpleDateFormat formatter = new SimpleDateFormat(DateFormat, Locale.US);
        Date result;
        // Unset gives 2000-01-01; a stored value that fails to parse gives the current date and
        // time instead.
        String tmpDate = mPreferences.getString("erfassungsdatum", "2000-01-01");

        try {
            result = formatter.parse(tmpDate);
        } catch (ParseException e) {
            result = Calendar.getInstance().getTime();
        }

        return result;
    }

    public SystemSettings setLogin(String login_user, String login_password) {
        mPreferencesEditor.putString("login_user", login_user);
        mPreferencesEditor.putString("login_password", login_password);

        return this;
    }
    public String getLoginUser() {
        return mPreferences.getString("login_user", null);
    }
    public String getLoginPassword() {
        return mPreferences.getString("login_password", null);
    }

    public SystemSettings setWebserviceURL(String webservice_url) {
        String url = null;

        // A null or empty URL leaves the stored one unchanged. A trailing slash is added when
        // missing, e.g. " base " becomes "base/". Input is always stored trimmed.
        if(TextUtils.isEmpty(webservice_url) == false) {
            if(webservice_url.trim().endsWith("/") == false) {
               url = webservice_url.trim().concat("/");
            }
            else
                url = webservice_url.trim();

            mPreferencesEditor.putString("webservice_url", url);
        }
        return this;
    }
    public String getWebserviceURL() {
        return mPreferences.getString("webservice_url", null);
    }

    public SystemSettings setWebserviceVersion(String version) {
        mPreferencesEditor.putString("webservice_version", version);
        return this;
    }
    public String getWebserviceVersion() {
        return mPreferences.getString("webservice_version", null);
    }

    public SystemSettings setUserInfo(String vorname, String nachname, String ident, String elementident) {
        mPreferencesEditor.putString("user_vorname", vorname);
        mPreferencesEditor.putString("user_nachname", nachname);
        mPreferencesEditor.putString("user_ident", ident);
        mPreferencesEditor.putString("user_elementident", elementident);

        return this;
    }
    public String getUserVorname() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.vorname;

        return mPreferences.getString("user_vorname", null);
    }
    public String getUserNachname() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.nachname;

        return mPreferences.getString("user_nachname", null);
    }
    public String getUserIdent() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.personalIdent;

        return mPreferences.getString("user_ident", null);
    }
    public String getUserElementIdent()
    {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.elementIdent;

        return mPreferences.getString("user_elementident", null);
    }

    public SystemSettings setDeviceRegistered(boolean isRegistered) {
        mPreferencesEditor.putBoolean("device_registered", isRegistered);

        return this;
    }
    public boolean isDeviceRegistered() {
        return mPreferences.getBoolean("device_registered", false);
    }

    public SystemSettings setIsLoginLocked(boolean isLocked) {
        mPreferencesEditor.putBoolean("login_locked", isLocked);

        return this;
    }
    public boolean isLoginLocked() {
        return mPreferences.getBoolean("login_locked", false);
    }

    public SystemSettings setDataStorage(String storage) {
        // An empty or null value keeps the stored storage unchanged.
        if(TextUtils.isEmpty(storage) == false)
            mPreferencesEditor.putString("database_storage", storage);

        return this;
    }
    public String getDataStorage() {
        return mPreferences.getString("database_storage", null);
    }

    public String getPersonalAnzeige() {
        if(mTempUserRights != null) // Ignore Absolute
            return mTempUserRights.personalanzeige;

        // Defaults to "ALLE" when unset.
        return mPreferences.getString("show_personal", "ALLE");
    }

    public SystemSettings setPersonalAnzeige(String showPersonal) {
        mPreferencesEditor.putString("show_personal", showPersonal);
        return this;
    }

    public SystemSettings setNamensformat(String format) {
        mPreferencesEditor.putString("namensformat", format);
        return this;
    }

    public String getNamensformat() {
        // Default template with {Vorname} and {Nachname} placeholders.
        return  mPreferences.getString("namensformat", "{Vorname} {Nachname}");
    }
}
