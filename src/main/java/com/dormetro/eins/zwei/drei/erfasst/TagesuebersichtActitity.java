/*
 * Shows a read-only summary for the current Baustelle and one chosen day, built from nine queries
 * on the shared SQLiteAdapter: Personalzeiten, Leistungserfassung, Wetter, Nachunternehmer,
 * Geräte, Tagelohn, Materialerfassung, Notizen and Ausgaben. A date spinner offers today and the
 * 49 days before it, and a selection goes through setSelectedTime, which stores the day and calls
 * setTexts. A change of Baustelle calls setTexts again for the same day. setTexts runs one section
 * method after another, and each one queries a cursor, turns its rows into text (Personalzeiten
 * into views), writes the result into a fixed view and closes the cursor. Rows whose Synced value
 * is 0 are marked with a leading "(!)" line, and an empty result shows "Keine Daten erfasst...".
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The screen keeps only the chosen day and the name format as its own state; the Baustelle comes
 * from getBaustellenIdent() and every section method reads it again on each redraw.
 */
public class TagesuebersichtActitity extends CommonActivity {

    /**
     * The day whose entries are shown. It stays null until setSelectedTime runs, and setTexts
     * draws nothing while it is null.
     */
    private Date mSelectedDate = null;
    /**
     * Set in onCreate from the UserSettings Namensformat. It orders the names in Personalzeiten
     * and Tagelohn and, as mNameFormat != 0, is passed to getTagelohnEZ as a flag.
     */
    private int mNameFormat = 0; // 0 = {vorname} {nachname} / 1= {nachname}, {vorname} / 2 = {nachname} {vorname}

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Passes this screen's layout to the base class before any view of it is looked up below.
        super.onCreate(savedInstanceState, R.layout.tagesuebersicht_baustellen);

        // create date-spinner
        bindDatumSpinner();

        invokeBaustelleChanged();

        setupBaustellenHeader(false, true);

        UserSettings userSet = new UserSettings(this);

        Date date = userSet.getErfassungsdatum();

        // The stored Erfassungsdatum is the first day shown, and setSelectedTime draws all
        // sections for it at once.
        setSelectedTime(date);

        Spinner datumSpinner = (Spinner) findViewById(R.id.spin_datum);

        long millis = new Date().getTime() - date.getTime();

        // Counts whole days between now and the stored date, truncated. A date 2 days and 5 hours
        // back gives 53 h / 24 = 2, which is spinner index 2, because bindDatumSpinner puts today
        // minus i days at index i.
        long days = millis / 1000 / 60 / 60 / 24;

        // set date on date-spinner
        datumSpinner.setSelection((int) days);

        UserSettings usrSett = new UserSettings(this.getContext());

        String nameConvention = usrSett.getNamensformat();

        // Only these two exact strings are matched. Any other value, including a spelling that
        // differs in case or spacing, gives format 0.
        if (nameConvention.equals("{Nachname} {Vorname}"))
            mNameFormat = 2;
        else if (nameConvention.equals("{Nachname}, {Vorname}"))
            mNameFormat = 1;
        else
            mNameFormat = 0;
    }

    /**
     * The one place where the day changes: it stores the day and redraws every section right away.
     */
    protected void setSelectedTime(Date date) {
        this.mSelectedDate = date;
        setTexts();
    }

    /**
     * Redraws the nine sections in a fixed order. Nothing is drawn until both a Baustelle ident
     * and a day exist.
     */
    protected void setTexts() {

        try {
            SQLiteAdapter adapter;

            if (getBaustellenIdent() == null || mSelectedDate == null)
                return;

            // The inherited mSqlAdapter is handed to every section, so all queries and lookups go
            // through one adapter.
            adapter = mSqlAdapter;

            setPersonalzeitenText(adapter);
            setLeistungserfassungText(adapter);
            setWetterText(adapter);
            setNachunternehmerText(adapter);
            setGeraeteText(adapter);
            setTagelohnText(adapter);
            setMaterialerfassungText(adapter);
            setNotizenText(adapter);

            setAusgabenText(adapter);

        } catch (Exception exc) {
            // If a section throws, the sections after it keep their previous text, and the message
            // appears in tv_error_label when the layout has that view.
            TextView errLabel = (TextView) findViewById(R.id.tv_error_label);
            if (errLabel != null) {
                errLabel.setText(exc.getMessage());
                errLabel.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Unlike the other sections, this one builds two views per person inside linearLayout_zeiten:
     * a bold header with the name and total hours, and a body that lists every time entry.
     * orderPersonal turns the cursor into PersonalStruct objects, and the same adapter is used for
     * the extra Bauteil, Baubereich and Taetigkeit lookups.
     */
    protected void setPersonalzeitenText(SQLiteAdapter adapter) {
        Cursor cur = adapter.getPersonalZeitenEZ(getBaustellenIdent(), mSelectedDate);
        ArrayList<PersonalStruct> listPersonal = TimesCursorAdapter.orderPersonal(cur, adapter);
        LinearLayout llContent = (LinearLayout) findViewById(R.id.linearLayout_zeiten);
        TextView tv = (TextView) findViewById(R.id.tv_personal);

        int color = getResources().getColor(R.color.text_color);
        if (listPersonal != null && listPersonal.size() > 0) {

            // Clearing first stops a redraw for another day or Baustelle from adding to the views
            // of the previous one.
            llContent.removeAllViewsInLayout(); // remove content

            llContent.setVisibility(LinearLayout.VISIBLE);

            for (PersonalStruct ps : listPersonal) {
                // sb collects the lines of all Zeiten of this person, so one body view holds them
                // all.
                StringBuilder sb = new StringBuilder();
                TextView txtName = new TextView(this);
                TextView txtInfo = new TextView(this);

                txtName.setTextColor(color);
                txtName.setTypeface(Typeface.DEFAULT_BOLD);
                txtInfo.setTextColor(color);

                llContent.addView(txtName);
                llContent.addView(txtInfo);

                StringBuilder name = new StringBuilder();
                // Adds an optional "[ID] " prefix. For example, ID 17, Nachname Muster, Vorname
                // Max with format 1 gives "[17] Muster, Max".
                if (!TextUtils.isEmpty(ps.ID))
                    name.append("[" + ps.ID + "] ");

                switch (mNameFormat) {

                    case 1:
                        name.append(String.format("%s, %s", ps.Nachname, ps.Vorname));
                        break;

                    case 2:
                        name.append(String.format("%s %s", ps.Nachname, ps.Vorname));
                        break;

                    default:
                        name.append(String.format("%s %s", ps.Vorname, ps.Nachname));
                        break;
                }

                // Adds the total from getStunden with two decimals in the device's default locale,
                // so 7.5 becomes " (7.50 Std)" or " (7,50 Std)".
                name.append(String.format(" (%.2f Std)", ps.getStunden()));
                txtName.setText(name.toString());

                for (PersonalZeit pz : ps.Zeiten) {
                    String baustelle = "";

                    // The site label needs a name. Both parts give "[ID] name" and a name alone
                    // gives just the name, while an ID without a name leaves the label empty.
                    if (!TextUtils.isEmpty(pz.BaustellenID) && !TextUtils.isEmpty(pz.BaustellenName))
                        baustelle = String.format("[%s] %s", pz.BaustellenID, pz.BaustellenName);
                    else if (!TextUtils.isEmpty(pz.BaustellenName))
                        baustelle = pz.BaustellenName;

                    if (!pz.Synced)
                        sb.append("(!)\n");

                    // Puts start, end and site label on one line, using toString of the values
                    // that getBeginn and getEnde return.
                    sb.append(String.format(" %s - %s - %s\n", pz.getBeginn().toString(), pz.getEnde().toString(), baustelle));

                    String baubereich = null;
                    String bauteil = null;
                    String taetigkeit = "-";

                    // Each lookup reads column 0 of the first row and closes its cursor. A missing
                    // row leaves Bauteil and Baubereich null, and Taetigkeit keeps "-".
                    if (pz.BauteilIdent != null) {
                        Cursor curBauteil = adapter.getBauteil(pz.BauteilIdent);
                        if (curBauteil.moveToFirst())
                            bauteil = curBauteil.getString(0);
                        curBauteil.close();
                    }

                    if (pz.BaubereichIdent != null) {
                        Cursor curBereich = adapter.getBaubereich(pz.BaubereichIdent);

                        if (curBereich.moveToFirst())
                            baubereich = curBereich.getString(0);

                        curBereich.close();
                    }

                    if (pz.TaetigkeitIdent != null) {
                        Cursor curTaetigkeit = adapter.getTaetigkeit(pz.TaetigkeitIdent);

                        if (curTaetigkeit.moveToFirst())
                            taetigkeit = curTaetigkeit.getString(0);

                        curTaetigkeit.close();
                    }

                    // Both branches write the same tab-indented "Bauteil, Baubereich, Taetigkeit"
                    // line and skip any part that is absent. This branch then adds the free text
                    // on a second indented line.
                    if (pz.Text != null && pz.Text.length() > 0) {
                        // A tab follows every line break in the text, so all of its lines stay
                        // indented under the entry.
                        String text = pz.Text.replace("\n", "\n\t");
                        sb.append(String.format("\t"));

                        if (bauteil != null) {
                            sb.append(String.format("%s, ", bauteil));
                        }
                        if (baubereich != null) {
                            sb.append(String.format("%s, ", baubereich));
                        }

                        sb.append(String.format("%s\n\t%s\n", taetigkeit, text));
                    } else {
                        sb.append(String.format("\t"));
                        if (bauteil != null) {
                            sb.append(String.format("%s, ", bauteil));
                        }
                        if (baubereich != null) {
                            sb.append(String.format("%s, ", baubereich));
                        }
                        sb.append(String.format("%s\n", taetigkeit));
                    }
                }

                txtInfo.setText(sb.toString());

                // Runs once per person and hides the placeholder as soon as anyone is listed.
                tv.setVisibility(TextView.GONE);
            }

        } else {
            // With no people, tv_personal shows the empty text and the container is hidden. Its
            // earlier child views stay in it but cannot be seen.
            tv.setVisibility(TextView.VISIBLE);
            llContent.setVisibility(LinearLayout.GONE);

            tv.setText("Keine Daten erfasst...");
        }

        // orderPersonal reads this cursor, and it is closed only here, after all per-entry lookups
        // are done.
        if (cur != null)
            cur.close();
    }

    /**
     * The section methods from here on share one pattern. Column indexes are looked up once, each
     * row becomes a block that ends with an empty line, and rows with Synced == 0 start with a
     * "(!)" line.
     */
    protected void setNachunternehmerText(SQLiteAdapter adapter) {
        final Cursor cur = adapter.getNachunternehmerEZ(getBaustellenIdent(), mSelectedDate);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            // getColumnIndex returns -1 for a column the query lacks, so these names must match
            // the columns that getNachunternehmerEZ returns.
            int baustelleNameIndex = cur.getColumnIndex("Baustelle");
            int baustelleIDIndex = cur.getColumnIndex("BaustelleID");

            int nachunternehmerIndex = cur.getColumnIndex("Nachunternehmer");
            int plzIndex = cur.getColumnIndex("PLZ");
            int ortIndex = cur.getColumnIndex("Ort");

            int personalTypIndex = cur.getColumnIndex("PersonalTyp");
            int taetigkeitIndex = cur.getColumnIndex("Taetigkeit");
            int mitarbeiterIndex = cur.getColumnIndex("Mitarbeiter");
            int stundenIndex = cur.getColumnIndex("Stunden");

            int textIndex = cur.getColumnIndex("Text");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {
                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                // "[BaustelleID] " and the name are each optional. When only the ID exists, the
                // next line of text follows right after the bracket.
                if (!TextUtils.isEmpty(cur.getString(baustelleIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(baustelleIDIndex)));

                if (!TextUtils.isEmpty(cur.getString(baustelleNameIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleNameIndex)));

                sb.append(String.format(" %s\n", cur.getString(nachunternehmerIndex)));

                // PLZ and Ort share one line. When Ort is empty, no line break follows the PLZ.
                if (!TextUtils.isEmpty(cur.getString(plzIndex)))
                    sb.append(String.format(" %s", cur.getString(plzIndex)));

                if (!TextUtils.isEmpty(cur.getString(ortIndex)))
                    sb.append(String.format(" %s\n", cur.getString(ortIndex)));

                if (!TextUtils.isEmpty(cur.getString(taetigkeitIndex)))
                    sb.append(String.format(" %s\n", cur.getString(taetigkeitIndex)));

                // Example: Mitarbeiter 3, PersonalTyp "Helfer" and Stunden 8 give " 3 Helfer á 8
                // Stunden".
                sb.append(String.format(" %s %s á %s Stunden\n", cur.getString(mitarbeiterIndex), cur.getString(personalTypIndex), cur.getString(stundenIndex)));

                if (!TextUtils.isEmpty(cur.getString(textIndex)))
                    sb.append(String.format(" %s\n", cur.getString(textIndex)));

                sb.append("\n");
            }

            // The last character is removed. For example, "A\n\n" becomes "A\n". Lengths of 0
            // or 1 are left as they are.
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_nachunternehmer);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    /**
     * Uses the same block layout. The hours line is written only when AutomatischeStunden is 0, so
     * devices with automatic hours show none.
     */
    protected void setGeraeteText(SQLiteAdapter adapter) {
        final Cursor cur = adapter.getGeraeteEZ(getBaustellenIdent(), mSelectedDate);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            int baustelleNameIndex = cur.getColumnIndex("Baustelle");
            int baustelleIDIndex = cur.getColumnIndex("BaustelleID");
            int geraetIDIndex = cur.getColumnIndex("GeraetID");
            int nameIndex = cur.getColumnIndex("Name");
            int stundenIndex = cur.getColumnIndex("Stunden");
            int autoStundenIndex = cur.getColumnIndex("AutomatischeStunden");
            int textIndex = cur.getColumnIndex("Text");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {
                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                if (!TextUtils.isEmpty(cur.getString(baustelleIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(baustelleIDIndex)));

                if (!TextUtils.isEmpty(cur.getString(baustelleNameIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleNameIndex)));

                // The bracketed GeraetID goes in front of the name on the same line.
                if (!TextUtils.isEmpty(cur.getString(geraetIDIndex)))
                    sb.append(String.format(" [%s]", cur.getString(geraetIDIndex)));

                sb.append(String.format(" %s\n", cur.getString(nameIndex)));

                if (cur.getInt(autoStundenIndex) == 0)
                    sb.append(String.format(" %s Stunden\n", cur.getString(stundenIndex)));

                if (!TextUtils.isEmpty(cur.getString(textIndex)))
                    sb.append(String.format(" %s\n", cur.getString(textIndex)));

                sb.append("\n");
            }

            // As in setNachunternehmerText, this removes the final line break of the last empty
            // line.
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_geraete);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    protected void setTagelohnText(SQLiteAdapter adapter) {
        // mNameFormat != 0 is true for both formats that put Nachname first.
        final Cursor cur = adapter.getTagelohnEZ(getBaustellenIdent(), mSelectedDate, mNameFormat != 0);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            int baustelleNameIndex = cur.getColumnIndex("Baustelle");
            int baustelleIDIndex = cur.getColumnIndex("BaustelleID");

            int persIDIndex = cur.getColumnIndex("PersonalID");
            int vornameIndex = cur.getColumnIndex("Vorname");
            int nachnameIndex = cur.getColumnIndex("Nachname");

            int taetigkeitIndex = cur.getColumnIndex("Taetigkeit");
            int stundenIndex = cur.getColumnIndex("Stunden");

            int textIndex = cur.getColumnIndex("Text");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {

                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                if (!TextUtils.isEmpty(cur.getString(baustelleIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(baustelleIDIndex)));

                if (!TextUtils.isEmpty(cur.getString(baustelleNameIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleNameIndex)));

                if (!TextUtils.isEmpty(cur.getString(persIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(persIDIndex)));

                String vorname = cur.getString(vornameIndex);
                String nachname = cur.getString(nachnameIndex);

                String name;

                // Uses the same three name layouts as Personalzeiten, but here each ends with a
                // line break. The PersonalID prefix is written just before the name.
                switch (mNameFormat) {
                    case 1:
                        name = String.format("%s, %s\n", nachname, vorname);
                        break;
                    case 2:
                        name = String.format("%s %s\n", nachname, vorname);
                        break;
                    default:
                        name = String.format("%s %s\n", vorname, nachname);
                        break;
                }

                sb.append(name);

                // The Taetigkeit and Stunden lines are written for every row, even when their
                // values are empty.
                sb.append(String.format(" %s\n", cur.getString(taetigkeitIndex)));

                sb.append(String.format(" %s Stunden\n", cur.getString(stundenIndex)));

                if (!TextUtils.isEmpty(cur.getString(textIndex)))
                    sb.append(String.format(" %s\n", cur.getString(textIndex)));

                sb.append("\n");
            }

            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_tagelohn);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    /**
     * Bauteil, Baubereich and the text each get their own indented line only when they are
     * present, while Taetigkeit is always written.
     */
    protected void setLeistungserfassungText(SQLiteAdapter adapter) {
        final Cursor cur = adapter.getLeistungerfassungEZ(getBaustellenIdent(), mSelectedDate);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            int baustelleNameIndex = cur.getColumnIndex("Baustelle");
            int baustelleIDIndex = cur.getColumnIndex("BaustelleID");

            int bauteilIndex = cur.getColumnIndex("Bauteil");
            int baubereichIndex = cur.getColumnIndex("Baubereich");
            int taetigkeitIndex = cur.getColumnIndex("Taetigkeit");

            int textIndex = cur.getColumnIndex("Text");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {

                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                if (!TextUtils.isEmpty(cur.getString(baustelleIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(baustelleIDIndex)));

                if (!TextUtils.isEmpty(cur.getString(baustelleNameIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleNameIndex)));

                if (!TextUtils.isEmpty(cur.getString(bauteilIndex)))
                    sb.append(String.format(" %s\n", cur.getString(bauteilIndex)));

                if (!TextUtils.isEmpty(cur.getString(baubereichIndex)))
                    sb.append(String.format(" %s\n", cur.getString(baubereichIndex)));

                sb.append(String.format(" %s\n", cur.getString(taetigkeitIndex)));

                if (!TextUtils.isEmpty(cur.getString(textIndex)))
                    sb.append(String.format(" %s\n", cur.getString(textIndex)));

                sb.append("\n");
            }

            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_leistungserfassung);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    /**
     * Lieferant, Material and UnterMaterial are printed for every row, one per line, whether or
     * not they hold a value.
     */
    protected void setMaterialerfassungText(SQLiteAdapter adapter) {
        final Cursor cur = adapter.getMaterialerfassungEZ(getBaustellenIdent(), mSelectedDate);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            int baustelleNameIndex = cur.getColumnIndex("Baustelle");
            int baustelleIDIndex = cur.getColumnIndex("BaustelleID");

            int lieferantIndex = cur.getColumnIndex("Lieferant");
            int materialIndex = cur.getColumnIndex("Material");
            int untermaterialIndex = cur.getColumnIndex("UnterMaterial");
            int mengeIndex = cur.getColumnIndex("Menge");
            int einheitIndex = cur.getColumnIndex("Einheit");

            int textIndex = cur.getColumnIndex("Text");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {

                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                if (!TextUtils.isEmpty(cur.getString(baustelleIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(baustelleIDIndex)));

                if (!TextUtils.isEmpty(cur.getString(baustelleNameIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleNameIndex)));

                sb.append(String.format(" %s\n", cur.getString(lieferantIndex)));
                sb.append(String.format(" %s\n", cur.getString(materialIndex)));
                sb.append(String.format(" %s\n", cur.getString(untermaterialIndex)));
                // Menge and Einheit share one line, so "12" and "m" give " 12 m".
                sb.append(String.format(" %s %s\n", cur.getString(mengeIndex), cur.getString(einheitIndex)));

                if (!TextUtils.isEmpty(cur.getString(textIndex)))
                    sb.append(String.format(" %s\n", cur.getString(textIndex)));

                sb.append("\n");
            }

            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_materialerfassung);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    /**
     * The format of each row already ends with an empty line, so nothing is appended after it, and
     * the final trim works as in the other sections.
     */
    protected void setWetterText(SQLiteAdapter adapter) {
        final Cursor cur = adapter.getWetterEZ(getBaustellenIdent(), mSelectedDate);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            int baustelleNameIndex = cur.getColumnIndex("Baustelle");
            int baustelleIDIndex = cur.getColumnIndex("BaustelleID");

            int nameIndex = cur.getColumnIndex("Name");
            int temperaturIndex = cur.getColumnIndex("Temperatur");
            int zeitIdx = cur.getColumnIndex("Zeit");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {

                String date = cur.getString(zeitIdx);

                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                if (!TextUtils.isEmpty(cur.getString(baustelleIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(baustelleIDIndex)));

                if (!TextUtils.isEmpty(cur.getString(baustelleNameIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleNameIndex)));

                // Example: Name "Regen", Temperatur "12" and Zeit "07:30" give " Regen bei 12°C",
                // then " 07:30 Uhr", then an empty line.
                sb.append(String.format(" %s bei %s°C\n %s Uhr\n\n", cur.getString(nameIndex), cur.getString(temperaturIndex), date));
            }

            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_wetter);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    /**
     * Shows only the Baustelle column, with no ID prefix, followed by the title and the text on
     * indented lines.
     */
    protected void setNotizenText(SQLiteAdapter adapter) {
        final Cursor cur = adapter.getNotizenEZ(getBaustellenIdent(), mSelectedDate);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            int baustelleIndex = cur.getColumnIndex("Baustelle");
            int titleIndex = cur.getColumnIndex("Title");
            int textIndex = cur.getColumnIndex("Text");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {

                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                if (!TextUtils.isEmpty(cur.getString(baustelleIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleIndex)));

                sb.append(String.format(" %s\n %s\n\n", cur.getString(titleIndex), cur.getString(textIndex)));
            }

            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_notizen);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    /**
     * Reads Namensformat from SystemSettings, whereas onCreate uses UserSettings. A value starting
     * with "{Nach" sets the sort flag, and null or any other value leaves it false.
     */
    protected void setAusgabenText(SQLiteAdapter adapter) {
        SystemSettings sysSet = new SystemSettings(this);
        String format = sysSet.getNamensformat();
        boolean sortBynachname = false;

        if (format != null && format.startsWith("{Nach"))
            sortBynachname = true;

        final Cursor cur = adapter.getSpesenEZ(getBaustellenIdent(), mSelectedDate, sortBynachname);

        StringBuilder sb = new StringBuilder();

        if (cur.getCount() > 0) {

            int baustelleNameIndex = cur.getColumnIndex("Baustelle");
            int baustelleIDIndex = cur.getColumnIndex("BaustelleID");

            int kostentypIdx = cur.getColumnIndex("Kostentyp");
            int vornameIdx = cur.getColumnIndex("Vorname");
            int nachnameIdx = cur.getColumnIndex("Nachname");
            int betragIdx = cur.getColumnIndex("Betrag");

            int textIndex = cur.getColumnIndex("Text");

            int colSynced = cur.getColumnIndex("Synced");

            while (cur.moveToNext()) {

                int synced = cur.getInt(colSynced);

                if (synced == 0)
                    sb.append("(!)\n");

                if (!TextUtils.isEmpty(cur.getString(baustelleIDIndex)))
                    sb.append(String.format("[%s] ", cur.getString(baustelleIDIndex)));

                if (!TextUtils.isEmpty(cur.getString(baustelleNameIndex)))
                    sb.append(String.format("%s\n", cur.getString(baustelleNameIndex)));

                if (!TextUtils.isEmpty(cur.getString(kostentypIdx)))
                    sb.append(String.format(" %s\n", cur.getString(kostentypIdx)));

                // Vorname is written without a line break, so the Nachname joins it on the same
                // line.
                if (!TextUtils.isEmpty(cur.getString(vornameIdx)))
                    sb.append(String.format(" %s", cur.getString(vornameIdx)));

                if (!TextUtils.isEmpty(cur.getString(nachnameIdx)))
                    sb.append(String.format(" %s\n", cur.getString(nachnameIdx)));

                // Betrag is read as a float and shown with two decimals in the default locale, so
                // 12.5 becomes " 12.50 €" or " 12,50 €".
                sb.append(String.format(" %.2f €\n", cur.getFloat(betragIdx)));

                if (!TextUtils.isEmpty(cur.getString(textIndex)))
                    sb.append(String.format(" %s\n", cur.getString(textIndex)));

                sb.append("\n");
            }

            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
        } else {
            sb.append("Keine Daten erfasst...");
        }

        TextView tv = (TextView) findViewById(R.id.tv_ausgaben);
        tv.setText(sb.toString());

        if (cur != null)
            cur.close();
    }

    @Override
    public String onSetTitle() {
        // The title text this screen hands to the base class.
        return "Tagesübersicht";
    }

    @Override
    public void onBaustelleChanged(long id, String ident, String name) {
        try {
            setTexts();

        } catch (Exception exc) {
            Log.e("show", exc.getMessage());
            finish();
        }
    }

    /**
     * Fills the date spinner with 50 days, where index i is today minus i days. onCreate's index
     * calculation and the listener both depend on this order.
     */
    protected void bindDatumSpinner() {
        Calendar c = Calendar.getInstance();
        // Locale.US fixes the digits and separators of the labels, whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

        String[] dates = new String[50];
        for (int i = 0; i < 50; ++i) {
            Date date = c.getTime();
            dates[i] = sdf.format(date);
            // Calendar.add handles month and year boundaries, so a step back from the first of a
            // month lands on the last day of the previous month.
            c.add(Calendar.DATE, -1);
        }

        // The suffixes change only the labels, because the listener works from the position and
        // not from this text.
        dates[0] += " (Heute)";
        dates[1] += " (Gestern)";

        Spinner datumSpinner = (Spinner) findViewById(R.id.spin_datum);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                android.R.id.text1, dates);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        datumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String dateText = (String) ((Spinner) parent).getSelectedItem();

                Calendar date = Calendar.getInstance();
                // The chosen day is now minus position days, taken at the current time of day, so
                // position 3 gives the same clock time three days earlier.
                date.add(Calendar.DATE, -position);

                setSelectedTime(date.getTime());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The adapter is set after the listener, so the listener is already installed when the
        // spinner first has items to select.
        datumSpinner.setAdapter(adapter);
    }
}
