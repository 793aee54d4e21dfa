/*
 * Reads the values of an entry form from a view tree and writes them back, looking up each widget
 * by resource id and skipping any widget that is absent. The three spinners are backed by cursors
 * whose selected row supplies an Ident value. getStateBundle and restoreStateFromBundle turn those
 * selections, the note and three times into a Bundle and back. saveAsDefault and restoreDefaults
 * persist the spinner selections through UserSettings. Times come either from TimePicker widgets
 * or from buttons whose label is parsed with SQLiteAdapter.TimeFormatter, chosen by a flag on each
 * call.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.text.ParseException;
import java.util.Date;

/** Dient zum sammeln von Leistungsdaten und speichern dieser
 *
 */
public class LeistungCollector {

    /**
     * Root view searched by every lookup; all getters and restore methods depend on it being set.
     */
    private View _context = null;

    public LeistungCollector(Activity context) {
        // Uses the activity's content root, so only widgets inside the activity's set content view
        // are found.
        _context = context.findViewById(android.R.id.content);
    }

    public LeistungCollector(View view) {
        _context = view;
    }

    @Override
    protected void finalize() throws Throwable {
        _context = null;
        super.finalize();
    }

    public String getItemIdent(int resourceId) {
        String ident = null;
        Spinner spin =  (Spinner) _context.findViewById(resourceId);
        if (spin != null) {
            // The spinner's adapter must be cursor based; its selected item is the cursor
            // positioned on the chosen row. No selection gives null.
            Cursor cur = (Cursor) spin.getSelectedItem();
            if (cur != null) {
                int colIdent = cur.getColumnIndex("Ident");
                ident = cur.getString(colIdent);
            }
        }
        return  ident;
    }

    public String getBaustelleIdent() { return getItemIdent(R.id.spin_baustelle); }
    public String getBauteilIdent() { return getItemIdent(R.id.spin_bauteil); }
    public String getBaubereichIdent() { return getItemIdent(R.id.spin_baubereich); }
    public String getTaetigkeitIdent() { return getItemIdent(R.id.spin_taetigkeit); }

    public String getText(int resourceId) {
        String result = null;
        EditText note = (EditText) _context.findViewById(resourceId);
        // An absent EditText gives null, while an empty one gives an empty string.
        if (note != null)
            result = note.getText().toString();
        return result;
    }
    public String getText() {
        return getText(R.id.txt_notiz);
    }

    public Time getTime (int resourceId) {
        Time result = null;
        TimePicker timePick = (TimePicker) _context.findViewById(resourceId);
        if (timePick != null) {
            result = new Time(timePick.getCurrentHour(), timePick.getCurrentMinute());
        }
        return result;
    }
    public Time getTimeFromButton(int resourceId) {
        Time result = null;
        Button timePick = (Button) _context.findViewById(resourceId);
        if (timePick != null) {
            try {
                // The button label must match SQLiteAdapter.TimeFormatter; a label that fails to
                // parse is printed and yields null.
                Date time = SQLiteAdapter.TimeFormatter.parse(timePick.getText().toString());
                result = new Time(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public Bundle getStateBundle(boolean timeFromButton) {
        Bundle bundle = new Bundle();
        // Keys used here must match restoreStateFromBundle. The construction site spinner is not
        // saved, and neither is a null value for a missing widget.
        bundle.putString("bauteil", getBauteilIdent());
        bundle.putString("baubereich", getBaubereichIdent());
        bundle.putString("taetigkeit", getTaetigkeitIdent());
        bundle.putString("text", getText());

        // Each time is stored as a two-element array of hour and minute, and only when it could be
        // read.
        Time time = timeFromButton ? getTimeFromButton(R.id.time) : getTime(R.id.time);
        if (time != null)
            bundle.putIntArray("time", new int[] {time.getHour(), time.getMinutes()});

        Time begin = timeFromButton ? getTimeFromButton(R.id.time_begin) : getTime(R.id.time_begin);
        if (begin != null)
            bundle.putIntArray("begin", new int[] {begin.getHour(), begin.getMinutes()});

        Time endTime = timeFromButton ? getTimeFromButton(R.id.time_end) : getTime(R.id.time_end);
        if (endTime != null)
            bundle.putIntArray("end", new int[] {endTime.getHour(), endTime.getMinutes()});

        return bundle;
    }

    public void restoreStateFromBundle(Bundle bundle, boolean timeToButton) {
        Spinner spinBauteil = (Spinner) _context.findViewById(R.id.spin_bauteil);
        if (spinBauteil != null)
            SpinnerUtil.setSpinnerSelection(spinBauteil, "Ident", bundle.getString("bauteil"));
        Spinner spinBaubereich = (Spinner) _context.findViewById(R.id.spin_baubereich);
        if (spinBaubereich != null)
            SpinnerUtil.setSpinnerSelection(spinBaubereich, "Ident", bundle.getString("baubereich"));
        Spinner spinTaetigkeit = (Spinner) _context.findViewById(R.id.spin_taetigkeit);
        if (spinTaetigkeit != null)
            SpinnerUtil.setSpinnerSelection(spinTaetigkeit, "Ident", bundle.getString("taetigkeit"));
        EditText txtText = (EditText) _context.findViewById(R.id.txt_notiz);
        if (txtText != null)
            txtText.setText(bundle.getString("text"));

        // Times are restored only into TimePicker widgets; with timeToButton true the stored time,
        // begin and end values are left unused.
        if (timeToButton == false) {
            TimePicker time = (TimePicker) _context.findViewById(R.id.time);
            int[] tm = bundle.getIntArray("time");
            if (time != null && tm != null) {
                time.setCurrentHour(tm[0]);
                time.setCurrentMinute(tm[1]);
            }
            TimePicker begin = (TimePicker) _context.findViewById(R.id.time_begin);
            tm = bundle.getIntArray("begin");
            if (begin != null && tm != null) {
                begin.setCurrentHour(tm[0]);
                begin.setCurrentMinute(tm[1]);
            }
            TimePicker end = (TimePicker) _context.findViewById(R.id.time_end);
            tm = bundle.getIntArray("end");
            if (end != null && tm != null) {
                end.setCurrentHour(tm[0]);
                end.setCurrentMinute(tm[1]);
            }
        }
    }

    public void saveAsDefault() {
        // Edit mode collects the changes, and save below writes them in one step.
        UserSettings usrSettings = new UserSettings(_context.getContext()).edit();

        String bb = getBaubereichIdent();
        // A spinner that is absent or has no selection keeps its previously saved default.
        if (bb != null)
            usrSettings.setDefaultValue("baubereich", getBaubereichIdent());
        String bt = getBauteilIdent();
        if (bt != null)
            usrSettings.setDefaultValue("bauteil", getBauteilIdent());
        String tat = getTaetigkeitIdent();
        if (tat != null)
            usrSettings.setDefaultValue("taetigkeit", getTaetigkeitIdent());

        usrSettings.save();
    }

    public void restoreDefaults() {
        // Read-only instance; nothing is saved here.
        UserSettings usrSettings = new UserSettings(_context.getContext());

        Spinner spinBauteil = (Spinner) _context.findViewById(R.id.spin_bauteil);
        if (spinBauteil != null) {
            String btIdent = usrSettings.getDefaultValue("bauteil");
            // Without a stored default, the entry named Allgemein is selected; for the activity
            // spinner further down it is Sonstiges.
            if (btIdent != null)
                SpinnerUtil.setSpinnerSelection(spinBauteil, "Ident", btIdent);
            else
                SpinnerUtil.setSpinnerSelection(spinBauteil, "Name", "Allgemein");
        }
        Spinner spinBaubereich = (Spinner) _context.findViewById(R.id.spin_baubereich);
        if (spinBaubereich != null) {
            String bbIdent = usrSettings.getDefaultValue("baubereich");
            if (bbIdent != null)
                SpinnerUtil.setSpinnerSelection(spinBaubereich, "Ident", bbIdent);
            else
                SpinnerUtil.setSpinnerSelection(spinBaubereich, "Name", "Allgemein");
        }
        Spinner spinTaetigkeit = (Spinner) _context.findViewById(R.id.spin_taetigkeit);
        if (spinTaetigkeit != null) {
            String tatIdent = usrSettings.getDefaultValue("taetigkeit");
            if (tatIdent != null)
                SpinnerUtil.setSpinnerSelection(spinTaetigkeit, "Ident", tatIdent);
            else
                SpinnerUtil.setSpinnerSelection(spinTaetigkeit, "Name", "Sonstiges");
        }
    }
}
