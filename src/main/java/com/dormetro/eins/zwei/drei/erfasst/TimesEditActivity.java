/*
 * Edits one working-time entry shown in a list header, with begin and end buttons, three spinners
 * filled from database cursors and a note field. onCreate picks edit or new mode from the
 * "edit_time" extra and fills the buttons from the passed PersonalZeit or from the current time.
 * It then binds the spinners with bindSpinnerEvents before choosing their selection.
 * btn_ok_onClick writes the fields into a PersonalZeit and returns it under "edit_time" when begin
 * is not after end. Instance state keeps times, spinner positions and note, and
 * onRestoreInstanceState runs after onCreate, so the saved values override the ones set there.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;

import java.util.Date;

public class TimesEditActivity extends ZeitenActivity
{
    /**
     * Begin and end buttons from the inflated header; the OK and saved-state handlers read the
     * times back from them through getTimeFromButton.
     */
    private Button timeBegin = null;
    private Button timeEnd = null;
    /**
     * True only when the intent carried a non-null PersonalZeit under "edit_time"; it chooses
     * between edit and new mode in onCreate and in btn_ok_onClick.
     */
    private boolean mEditTime = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View view = getLayoutInflater().inflate(R.layout.times_add_set, null);
        // Capture interval from system settings, passed to TimePickerUtil.prepareTimeUp for the
        // default begin time of a new entry.
        int intervall = new SystemSettings(getContext()).getErfassungsintervall();

        ListView list = (ListView)findViewById(R.id.list);
        // The header is added as not selectable, so tapping it gives no item click.
        list.addHeaderView(view, null, false);

        // With a null adapter the list has no data rows, so only the header is shown.
        list.setAdapter(null);
        setupBaustellenHeader(false);

        // Looked up in the header view itself, because these buttons belong to the inflated
        // layout.
        timeBegin = (Button)view.findViewById(R.id.time_begin);
        timeEnd = (Button)view.findViewById(R.id.time_end);

        PersonalZeit pz = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("edit_time"))
            {
                pz = extras.getParcelable("edit_time");
                if (pz != null)
                    mEditTime = true;
            }
        }

        if (mEditTime)
        {
            // pz is non-null here, because mEditTime is set only after the null check above.
            Time psDateBegin = pz.getBeginn();
            setTimeToButton(timeBegin, psDateBegin);

            Time psDateEnd = pz.getEnde();
            setTimeToButton(timeEnd, psDateEnd);
        }
        else
        {
            Date dateNow = new Date();
            dateNow = TimePickerUtil.prepareTimeUp(dateNow, intervall);
            setTimeToButton(timeBegin, new Time(dateNow));

            // The end is set one hour after the start. If that would pass midnight, the end is
            // set to 23:59 on the same day.
            int hour = dateNow.getHours() + 1;
            // Example: a begin of 14:30 gives 15:30 as end; a begin of 23:15 gives hour 24, so the
            // else branch sets 23:59.
            if (hour < 24)
            {
                dateNow.setHours(hour);
                setTimeToButton(timeEnd, new Time(dateNow));
            }
            else
                setTimeToButton(timeEnd, new Time(23, 59));
        }

        setPositiveButton("OK");

        // Populate the spinner data
        bindSpinnerEvents(this, getBaustellenIdent());

        // Fill the data
        Spinner spinBauteil = (Spinner)findViewById(R.id.spin_bauteil);
        Spinner spinBaubereich = (Spinner)findViewById(R.id.spin_baubereich);
        Spinner spinTaetigkeit = (Spinner)findViewById(R.id.spin_taetigkeit);
        EditText note = (EditText)findViewById(R.id.txt_notiz);

        // Selecting by value needs the adapters that bindSpinnerEvents set above, so this must
        // come after that call.
        if (mEditTime)
        {
            // Edit mode matches the stored idents against the Ident column; new mode below matches
            // default entries by the Name column instead.
            SpinnerUtil.setSpinnerSelection(spinBauteil, "Ident", pz.BauteilIdent);
            SpinnerUtil.setSpinnerSelection(spinBaubereich, "Ident", pz.BaubereichIdent);
            SpinnerUtil.setSpinnerSelection(spinTaetigkeit, "Ident", pz.TaetigkeitIdent);
            note.setText(pz.Text);
        }
        else
        {
            SpinnerUtil.setSpinnerSelection(spinBauteil, "Name", "Allgemein");
            SpinnerUtil.setSpinnerSelection(spinBaubereich, "Name", "Allgemein");
            SpinnerUtil.setSpinnerSelection(spinTaetigkeit, "Name", "Sonstige");
            note.setText("");
        }
    }

    /**
     * Fills the three spinners of the given activity from cursors for one baustellenIdent, showing
     * the Name column in the built-in spinner layouts. A null or empty ident removes the adapters
     * instead of querying. Being public and static, it works on any activity whose layout has
     * these three spinner ids. SimpleCursorAdapter needs each cursor to have an _id column.
     */
    public static void bindSpinnerEvents(Activity context, String baustellenIdent)
    {
        Cursor curBauteile;
        Cursor curBaubereiche;
        Cursor curTaetigkeit;

        SimpleCursorAdapter bauteilAdapter;
        SimpleCursorAdapter baubereichAdapter;
        SimpleCursorAdapter taetigkeitAdapter;

        Spinner spinBauteil = (Spinner)context.findViewById(R.id.spin_bauteil);
        Spinner spinBaubereich = (Spinner)context.findViewById(R.id.spin_baubereich);
        Spinner spinTaetigkeit = (Spinner)context.findViewById(R.id.spin_taetigkeit);

        if (baustellenIdent == null || baustellenIdent.length() == 0)
        {
            spinBauteil.setAdapter(null);
            spinBaubereich.setAdapter(null);
            spinTaetigkeit.setAdapter(null);
        }
        else
        {
            SQLiteAdapter db = SQLiteAdapter.getInstance(context);
            try
            {
                curBauteile = db.getBauteileCursor(baustellenIdent);
                bauteilAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, curBauteile, new String[] { "Name" }, new int[] { android.R.id.text1 });
                bauteilAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinBauteil.setAdapter(bauteilAdapter);

                curBaubereiche = db.getBaubereicheCursor(baustellenIdent);
                baubereichAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, curBaubereiche, new String[] { "Name" }, new int[] { android.R.id.text1 });
                baubereichAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinBaubereich.setAdapter(baubereichAdapter);

                curTaetigkeit = db.getTaetigkeitenCursor(baustellenIdent, false);
                taetigkeitAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, curTaetigkeit, new String[] { "Name" }, new int[] { android.R.id.text1 });
                taetigkeitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinTaetigkeit.setAdapter(taetigkeitAdapter);
            }
            finally
            {
                // Runs after all three adapters are set and also when a query throws, so the
                // database handle is closed either way.
                db.close();
            }
        }
    }

    /**
     * Builds the result from the current widgets. In edit mode it updates the PersonalZeit taken
     * from the intent and copies "edit_position" into the result intent; otherwise it fills a new
     * PersonalZeit.
     */
    @Override
    public void btn_ok_onClick(View view)
    {
        LeistungCollector leistung = new LeistungCollector(this);

        String bauteilIdent = leistung.getBauteilIdent();
        String baubereichIdent = leistung.getBaubereichIdent();
        String taetigkeitIdent = leistung.getTaetigkeitIdent();
        String text = leistung.getText();

        if (bauteilIdent == null)
            Toast.makeText(this, "Kein gültiges Bauteil ausgewählt.", Toast.LENGTH_SHORT).show();
        if (baubereichIdent == null)
            Toast.makeText(this, "Kein gültiger Baubereich ausgewählt.", Toast.LENGTH_SHORT).show();
        if (taetigkeitIdent == null)
            Toast.makeText(this, "Keine gültige Tätigkeit ausgewählt.", Toast.LENGTH_SHORT).show();

        // Return the result
        Intent intent = new Intent();

        PersonalZeit pz;
        if (mEditTime)
        {
            Bundle extras = getIntent().getExtras();
            pz = extras.getParcelable("edit_time");

            intent.putExtra("edit_position", extras.getInt("edit_position"));
        }
        else
        {
            pz = new PersonalZeit();
        }

        pz.setBeginn(getTimeFromButton(timeBegin));
        pz.setEnde(getTimeFromButton(timeEnd));
        pz.BauteilIdent = bauteilIdent;
        pz.BaubereichIdent = baubereichIdent;
        pz.TaetigkeitIdent = taetigkeitIdent;
        pz.Text = text;

        // Only when begin is not after end is the entry returned with RESULT_OK and the screen
        // closed; otherwise the screen stays open with a toast so the times can be corrected.
        if (pz.getBeginn().isAfter(pz.getEnde()))
        {
            Toast.makeText(this, "Die Zeiten sind nicht korrekt gesetzt. Bitte korrigieren.", Toast.LENGTH_LONG).show();
        }
        else
        {
            intent.putExtra("edit_time", pz);
            setActivityResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void btn_cancel_onClick(View view)
    {
        // Sets the canceled code explicitly, replacing any code stored earlier through
        // setActivityResult.
        setActivityResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Times are saved as separate hour and minute ints, and spinner selections by position,
        // not by ident.
        Time begin = getTimeFromButton(timeBegin);
        Time ende = getTimeFromButton(timeEnd);

        outState.putInt("begin_hours", begin.getHour());
        outState.putInt("begin_minutes", begin.getMinutes());
        outState.putInt("end_hours", ende.getHour());
        outState.putInt("end_minutes", ende.getMinutes());

        Spinner spinBauteil = (Spinner)findViewById(R.id.spin_bauteil);
        Spinner spinBaubereich = (Spinner)findViewById(R.id.spin_baubereich);
        Spinner spinTaetigkeit = (Spinner)findViewById(R.id.spin_taetigkeit);
        EditText text = (EditText)findViewById(R.id.txt_notiz);

        outState.putInt("spin_bauteil", spinBauteil.getSelectedItemPosition());
        outState.putInt("spin_baubereich", spinBaubereich.getSelectedItemPosition());
        outState.putInt("spin_taetigkeit", spinTaetigkeit.getSelectedItemPosition());
        outState.putString("txt_text", text.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Called after onCreate, so these values replace the defaults or edit values set there.
        // The spinner positions point into the adapters that onCreate bound again.
        super.onRestoreInstanceState(savedInstanceState);

        Time begin = new Time(savedInstanceState.getInt("begin_hours"), savedInstanceState.getInt("begin_minutes"));
        setTimeToButton(timeBegin, begin);
        Time ende = new Time(savedInstanceState.getInt("end_hours"), savedInstanceState.getInt("end_minutes"));
        setTimeToButton(timeEnd, ende);

        Spinner spinBauteil = (Spinner)findViewById(R.id.spin_bauteil);
        Spinner spinBaubereich = (Spinner)findViewById(R.id.spin_baubereich);
        Spinner spinTaetigkeit = (Spinner)findViewById(R.id.spin_taetigkeit);
        EditText text = (EditText)findViewById(R.id.txt_notiz);

        spinBauteil.setSelection(savedInstanceState.getInt("spin_bauteil"));
        spinBaubereich.setSelection(savedInstanceState.getInt("spin_baubereich"));
        spinTaetigkeit.setSelection(savedInstanceState.getInt("spin_taetigkeit"));
        text.setText(savedInstanceState.getString("txt_text"));
    }

    @Override
    public String onSetTitle()
    {
        // Returned to the base class, which shows it in the action bar in onStart.
        return "Zeit bearbeiten";
    }
}
