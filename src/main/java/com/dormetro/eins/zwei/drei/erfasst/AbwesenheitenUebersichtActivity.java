/*
 * Lists the absences recorded for the capture date and captures new ones through the form above
 * the list. onCreate fills the absence-type and time-unit spinners and creates the staff selector.
 * onStart binds the list, and each successful save or delete calls RebindData again so the list
 * shows a fresh query. btn_ok_onClick checks type, staff and duration, then hands all chosen staff
 * idents to one addAbwesenheitLV call and clears the duration and note fields. Tapping a row asks
 * before deleting it, and results from the staff picker come back through onActivityResult to the
 * selector.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The day's absences, with the form that captures one for the chosen staff above the list.
 */
public class AbwesenheitenUebersichtActivity extends UebersichtActivity {

	/**
	 * Request code of the staff picker; onActivityResult routes results with this code to
	 * mPersSelector rather than to the base class.
	 */
	private static final int REQUEST_PERSONAL = 1;

	private PersonalSelector mPersSelector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.abwesenheiten_uebersicht);

		SpinnerUtil.setSpinnerAdapter(this, (Spinner) findViewById(R.id.spin_fehlart), mSqlAdapter.getFehlarten(null), "Name");
		// The unit names are stored as picked: the selected string is passed to addAbwesenheitLV
		// and later shown after the value in each row.
		ArrayAdapter<String> zeitTypen = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { "Tage", "Stunden" });
		zeitTypen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spin_zeittyp)).setAdapter(zeitTypen);
		((EditText) findViewById(R.id.txt_zeitwert)).setKeyListener(new DecimalNumberKeyListener(false, 3, 2));

		// The picker offers only the current selection and the full staff list, and opens on the
		// full list.
		mPersSelector = new PersonalSelector(this, REQUEST_PERSONAL, new String[] { PersonalActivity.VIEW_AKTUELL, PersonalActivity.VIEW_ALLE });
		mPersSelector.setDefaultView(PersonalActivity.VIEW_ALLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		RebindData();
	}

	/**
	 * Builds a new adapter over a fresh query of the absences of mErfassungsdatum on every call,
	 * so it must run after each change; Utils.setCursorAdapter installs it on the list.
	 */
	private void RebindData() {
		ListView list = (ListView) findViewById(R.id.list);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.abwesenheit_row,
				mSqlAdapter.getAbwesenheitenLV(null, mErfassungsdatum, false),
				new String[] { "Vorname", "Abwesenheitstyp", "ZeitWert", "Text" },
				new int[] { R.id.txt_personal, R.id.txt_fehlart, R.id.txt_zeit, R.id.txt_text });
		// Two views join two columns: the staff view shows Vorname then Nachname, and the time
		// view shows ZeitWert then ZeitTyp, so a value 2 with type Tage reads "2 Tage". Any other
		// view returns false and keeps the default binding.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.txt_personal) {
					((TextView) view).setText(cursor.getString(columnIndex) + " " + cursor.getString(cursor.getColumnIndex("Nachname")));
					return true;
				} else if (view.getId() == R.id.txt_zeit) {
					((TextView) view).setText(cursor.getString(columnIndex) + " " + cursor.getString(cursor.getColumnIndex("ZeitTyp")));
					return true;
				}
				return false;
			}
		});
		Utils.setCursorAdapter(list, adapter);
	}

	@Override
	public void btn_ok_onClick(View view) {
		// a second tap within 500 ms is dropped, as on the capture screens
		if (!mPosButton.isValidTap())
			return;
		List<String> fehlerText = new ArrayList<String>();
		LeistungCollector collector = new LeistungCollector(this);
		String fehlartIdent = collector.getItemIdent(R.id.spin_fehlart);
		String[] personalIdents = mPersSelector.getSelectionIdents();
		String strZeitWert = collector.getText(R.id.txt_zeitwert);

		if (TextUtils.isEmpty(fehlartIdent))
			fehlerText.add("Bitte Abwesenheit wählen!");
		if (personalIdents == null || personalIdents.length == 0)
			fehlerText.add("Bitte Personal wählen!");
		// The text must pass Utils.isNumber, because Double.parseDouble below runs only after this
		// check.
		if (TextUtils.isEmpty(strZeitWert) || !Utils.isNumber(strZeitWert))
			fehlerText.add("Bitte geben Sie die Dauer an!");

		if (fehlerText.size() > 0) {
			Toast.makeText(this, TextUtils.join("\n", fehlerText), Toast.LENGTH_SHORT).show();
			return;
		}

		// The unit needs no check, as its spinner holds only the two fixed entries.
		String zeitTyp = (String) ((Spinner) findViewById(R.id.spin_zeittyp)).getSelectedItem();
		// On success the type and staff stay selected so another absence can be captured right
		// away, and RESULT_OK tells the caller that data changed.
		if (mSqlAdapter.addAbwesenheitLV(fehlartIdent, personalIdents, Double.parseDouble(strZeitWert), zeitTyp,
				collector.getText(), mErfassungsdatum)) {
			((EditText) findViewById(R.id.txt_zeitwert)).setText("");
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
		// The id is the list cursor's _id and is what deleteAbwesenheitLV removes; answering
		// "Nein" only closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Möchten sie den Eintrag löschen?");
		dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The list is rebuilt and RESULT_OK set only when the delete reports success.
				if (mSqlAdapter.deleteAbwesenheitLV(id)) {
					RebindData();
					setActivityResult(RESULT_OK);
				}
			}
		});
		dialog.setNegativeButton("Nein", null);
		dialog.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// picking staff stores nothing yet
		if (requestCode == REQUEST_PERSONAL)
			mPersSelector.onActivityResult(requestCode, resultCode, data, this);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String onSetTitle() {
		return "Abwesenheiten";
	}

	@Override
	protected VIEW_TYPE getViewType() {
		return VIEW_TYPE.Abwesenheiten;
	}
}
