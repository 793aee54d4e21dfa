/*
 * Lists the weather entries recorded for the capture date and captures new ones through the form
 * above the list. onCreate fills the Baustelle and weather spinners, prepares the time picker and
 * limits the temperature input; onStart binds the list, and each successful save or delete
 * rebuilds it through RebindData. btn_ok_onClick checks Baustelle, weather and temperature, then
 * saves one entry with the picked time and clears the temperature and note fields. Tapping a row
 * asks before deleting it.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The day's weather entries, with the form that captures one above the list.
 */
public class WetterUebersichtActivity extends UebersichtActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wetter_uebersicht);

		// All Baustellen from getBaustellen are offered, not those of one person.
		SpinnerUtil.setSpinnerAdapter(this, (Spinner) findViewById(R.id.spin_baustelle), mSqlAdapter.getBaustellen(), "Name");
		SpinnerUtil.setSpinnerAdapter(this, (Spinner) findViewById(R.id.spin_wetter), mSqlAdapter.getWeatherTypes(), "Name");
		TimePickerUtil.prepareTimePicker(this, R.id.time, true);
		((EditText) findViewById(R.id.txt_temperatur)).setKeyListener(new DecimalNumberKeyListener(true, 2, 1));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds on every start, so entries changed while another screen was open show on return.
		RebindData();
	}

	private void RebindData() {
		ListView list = (ListView) findViewById(R.id.list);
		// A new adapter over a fresh query is built on each call; the named columns fill the row
		// views in the same order.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.wetter_row, mSqlAdapter.getWetterEZ(null, mErfassungsdatum),
				new String[] { "Baustelle", "Name", "Zeit", "Temperatur", "Text" },
				new int[] { R.id.baustelle, R.id.txt_wetter, R.id.txt_zeit, R.id.txt_temperatur, R.id.txt_text });
		Utils.setCursorAdapter(list, adapter);
	}

	@Override
	public void btn_ok_onClick(View view) {
		// a second tap within 500 ms is dropped, as on the capture screens
		if (!mPosButton.isValidTap())
			return;
		List<String> fehlerText = new ArrayList<String>();
		LeistungCollector collector = new LeistungCollector(this);
		String baustelleIdent = collector.getBaustelleIdent();
		String wetterIdent = collector.getItemIdent(R.id.spin_wetter);
		String strTemperatur = collector.getText(R.id.txt_temperatur);

		if (TextUtils.isEmpty(baustelleIdent))
			fehlerText.add("Bitte Baustelle wählen!");
		if (TextUtils.isEmpty(wetterIdent))
			fehlerText.add("Bitte Wetter wählen!");
		// The text must pass Utils.isNumber, because Double.parseDouble below runs only after this
		// check.
		if (TextUtils.isEmpty(strTemperatur) || !Utils.isNumber(strTemperatur))
			fehlerText.add("Bitte geben Sie die Temperatur an!");

		if (fehlerText.size() > 0) {
			Toast.makeText(this, TextUtils.join("\n", fehlerText), Toast.LENGTH_SHORT).show();
			return;
		}

		Time time = collector.getTime(R.id.time);
		// Only hour and minute come from the picker; date, seconds and milliseconds are those of
		// the moment of saving, so a picked 07:30 saved at 09:12:45 gives 07:30:45 of today.
		Date zeit = new Date();
		zeit.setHours(time.getHour());
		zeit.setMinutes(time.getMinutes());
		// A result of zero or more counts as saved; Baustelle and weather stay selected for the
		// next entry.
		if (mSqlAdapter.addWetterEZ(wetterIdent, zeit, Double.parseDouble(strTemperatur), collector.getText(),
				baustelleIdent, mErfassungsdatum) >= 0) {
			((EditText) findViewById(R.id.txt_temperatur)).setText("");
			((EditText) findViewById(R.id.txt_notiz)).setText("");
			hideSoftInput();
			setActivityResult(RESULT_OK);
			RebindData();
		} else {
			// On failure the form keeps its input so the user can try again.
			Toast.makeText(this, "Speichern nicht möglich!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onItemSelected(View view, int position, final long id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Möchten sie den Eintrag löschen?");
		dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The list is rebuilt and RESULT_OK set only when the delete succeeds; "Nein" only
				// closes the dialog.
				if (mSqlAdapter.deleteWetterEZ(id)) {
					RebindData();
					setActivityResult(RESULT_OK);
				}
			}
		});
		dialog.setNegativeButton("Nein", null);
		dialog.create().show();
	}

	@Override
	public String onSetTitle() {
		return "Wetter";
	}

	@Override
	protected VIEW_TYPE getViewType() {
		return VIEW_TYPE.Wetter;
	}
}
