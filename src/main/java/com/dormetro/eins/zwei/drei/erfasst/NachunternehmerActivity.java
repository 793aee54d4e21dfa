/*
 * Form for recording subcontractor work on the selected site: the chosen Nachunternehmer decides
 * which Personaltyp and Tätigkeit entries are offered, and the positive button validates the form
 * and stores it through mSqlAdapter. Selecting a site rebinds the Nachunternehmer, Bauteil and
 * Baubereich spinners; the Nachunternehmer spinner's selection listener then calls
 * setNachunternehmerIdent, which rebinds the two dependent spinners for that subcontractor.
 * mNachunternehmerIdent is the state shared by these steps. Across recreation, the save and
 * restore methods carry the chosen idents and the three text fields, and mSpinnerDisabledOnFirst
 * keeps the restored subcontractor from being replaced by the spinner's next selection event.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;

import java.util.ArrayList;
import java.util.List;

public class NachunternehmerActivity extends CommonActivity {
	/**
	 * Ident of the chosen subcontractor; null until a selection arrives or a saved state restores
	 * it, and the value the dependent spinner queries filter by.
	 */
	private String mNachunternehmerIdent;
	/**
	 * Count of upcoming Nachunternehmer selection events to ignore; while it is above zero the
	 * listener decrements it instead of reading the selection.
	 */
	private int mSpinnerDisabledOnFirst = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInlayView(R.layout.nachunternehmer, true);

		EditText txtTemp = (EditText) findViewById(R.id.txt_mitarbeiter);
		// The employee-count and hours fields get their key handling from DecimalNumberKeyListener
		// instances configured differently per field.
		txtTemp.setKeyListener(new DecimalNumberKeyListener(false, 6, 0));

		txtTemp = (EditText) findViewById(R.id.txt_stunden);
		txtTemp.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));
	}

	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		// Personaltyp and Tätigkeit are not rebound here; they follow from the selection event the
		// Nachunternehmer spinner raises for its new adapter.
		bindNachunternehmerSpinner();
		bindBauteilSpinner();
		bindBaubereichSpinner();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (hasBaustelleSelected()) {
			// the next selection event of the Nachunternehmer spinner is skipped
			mSpinnerDisabledOnFirst = 1;
			// The ident must be restored before the two binds below, because both queries filter
			// by mNachunternehmerIdent; the saved selections are applied only after the spinners
			// have their new adapters.
			mNachunternehmerIdent = savedInstanceState.getString("nachunternehmer");

			String personaltyp = savedInstanceState.getString("personaltypus");
			String taetigkeit = savedInstanceState.getString("taetigkeit");

			bindPersonalTypusSpinner();
			bindTaetigkeitenSpinner();

			SpinnerUtil.setSpinnerSelection((Spinner) findViewById(R.id.spin_personaltypus), "Ident", personaltyp);
			SpinnerUtil.setSpinnerSelection((Spinner) findViewById(R.id.spin_taetigkeit), "Ident", taetigkeit);
		}

		EditText text = (EditText) findViewById(R.id.txt_notiz);
		EditText stunden = (EditText) findViewById(R.id.txt_stunden);
		EditText mitarbeiter = (EditText) findViewById(R.id.txt_mitarbeiter);

		text.setText(savedInstanceState.getString("txt_text"));
		stunden.setText(savedInstanceState.getString("txt_stunden"));
		mitarbeiter.setText(savedInstanceState.getString("txt_mitarbeiter"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Spinner idents are written only when a site is selected, matching the condition under
		// which onRestoreInstanceState reads them; the keys must stay identical in both methods.
		if (hasBaustelleSelected()) {
			outState.putString("personaltypus", SpinnerUtil.getSelectedValue((Spinner) findViewById(R.id.spin_personaltypus), "Ident"));
			outState.putString("taetigkeit", SpinnerUtil.getSelectedValue((Spinner) findViewById(R.id.spin_taetigkeit), "Ident"));
			outState.putString("nachunternehmer", mNachunternehmerIdent);
		}

		EditText text = (EditText) findViewById(R.id.txt_notiz);
		EditText stunden = (EditText) findViewById(R.id.txt_stunden);
		EditText mitarbeiter = (EditText) findViewById(R.id.txt_mitarbeiter);

		outState.putString("txt_text", text.getText().toString());
		outState.putString("txt_stunden", stunden.getText().toString());
		outState.putString("txt_mitarbeiter", mitarbeiter.getText().toString());
	}

	private void setNachunternehmerIdent(String ident) {
		// Rebinds the dependent spinners only when the ident actually changes; a null current
		// value always counts as a change, so the first selection always binds them.
		if (mNachunternehmerIdent == null || !mNachunternehmerIdent.equals(ident)) {
			mNachunternehmerIdent = ident;

			bindPersonalTypusSpinner();
			bindTaetigkeitenSpinner();
		}
	}

	protected void bindNachunternehmerSpinner() {
		Spinner spinNachunternehmer = (Spinner) findViewById(R.id.spin_nachunternehmer);
		// The previous adapter is kept so it is handed to Utils.closeCursorOf only after the
		// spinner has switched to the new adapter or to null.
		SpinnerAdapter oldAdapter = spinNachunternehmer.getAdapter();

		if (hasBaustelleSelected()) {
			Cursor curNachunternehmer = mSqlAdapter.getBaustellenNachunternehmerCursor(getBaustellenIdent());
			LieferantenCursorAdapter adapter = new LieferantenCursorAdapter(getContext(), curNachunternehmer); 

			spinNachunternehmer.setAdapter(adapter);

			spinNachunternehmer.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					if (mSpinnerDisabledOnFirst > 0) {
						mSpinnerDisabledOnFirst--;
					}
					else {
						// getSelectedItem of a CursorAdapter-backed spinner returns the cursor
						// moved to the selected row, so the Ident column is read from that row.
						Cursor selGeraet = (Cursor) ((Spinner) parent).getSelectedItem();
						setNachunternehmerIdent(selGeraet.getString(selGeraet.getColumnIndex("Ident")));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		else {
			spinNachunternehmer.setAdapter(null);
		}

		Utils.closeCursorOf(oldAdapter);
	}

	protected void bindPersonalTypusSpinner() {
		Spinner spinPersTyp = (Spinner) findViewById(R.id.spin_personaltypus);

		if (hasBaustelleSelected()) {
			// Queries the personnel types for the current mNachunternehmerIdent and hands the
			// cursor with the column name Name to SpinnerUtil; without a site the spinner is
			// cleared with a null adapter.
			SpinnerUtil.setSpinnerAdapter(
					this, spinPersTyp, mSqlAdapter.getNachunternhemerPersonalTypenCursor(mNachunternehmerIdent), "Name");
		}
		else {
			spinPersTyp.setAdapter(null);
		}
	}

	protected void bindBauteilSpinner() {
		SpinnerUtil.bindBaustellenBauteile(getBaustellenIdent(), findViewById(android.R.id.content), mSqlAdapter);
	}

	protected void bindBaubereichSpinner() {
		SpinnerUtil.bindBaustellenBaubereiche(getBaustellenIdent(), findViewById(android.R.id.content), mSqlAdapter);
	}

	protected void bindTaetigkeitenSpinner() {
		Spinner spinTat = (Spinner) findViewById(R.id.spin_taetigkeit);

		if (hasBaustelleSelected()) {
			SpinnerUtil.setSpinnerAdapter(this, spinTat, mSqlAdapter.getNachunternehmerTaetigkeitenCursor(mNachunternehmerIdent), "Name");
		}
		else {
			spinTat.setAdapter(null);
		}
	}

	@Override
	public void onPositiveButtonClicked() {
		// All failed checks are gathered first so the user sees every missing field in one toast,
		// one message per line.
		List<String> fehlerText = new ArrayList<String>();
		EditText txtText = (EditText) findViewById(R.id.txt_notiz);
		String text = txtText.getText().toString();

		LeistungCollector leistung = new LeistungCollector(this);

		String personalTypusIdent = leistung.getItemIdent(R.id.spin_personaltypus);
		// Bauteil and Baubereich are read but not validated, so saving does not require them.
		String bauteilIdent = leistung.getBauteilIdent();
		String baubereichIdent = leistung.getBaubereichIdent();
		String taetigkeitsIdent = leistung.getTaetigkeitIdent();
		EditText txtMitarbeiter = (EditText) findViewById(R.id.txt_mitarbeiter);
		String strMitarbeiter = txtMitarbeiter.getText().toString();
		EditText txtStunden = (EditText) findViewById(R.id.txt_stunden);
		String strStunden = txtStunden.getText().toString();

		if (!hasBaustelleSelected()) {
			fehlerText.add("Bitte Baustelle wählen!");
		}
		if (TextUtils.isEmpty(mNachunternehmerIdent)) {
			fehlerText.add("Bitte Nachunternehmer wählen!");
		}
		if (TextUtils.isEmpty(personalTypusIdent)) {
			fehlerText.add("Bitte Personaltyp auswählen!");
		}
		if (TextUtils.isEmpty(taetigkeitsIdent)) {
			fehlerText.add("Bitte Tätigkeit auswählen!");
		}
		if (TextUtils.isEmpty(strMitarbeiter)) {
			fehlerText.add("Bitte geben Sie die Mitarbeiteranzahl an!");
		}
		// Hours must be non-empty and pass Utils.isNumber before Double.parseDouble below, e.g.
		// "7.5" becomes 7.5.
		if (TextUtils.isEmpty(strStunden) || !Utils.isNumber(strStunden)) {
			fehlerText.add("Bitte geben  Sie die Stundenanzahl an!");
		}

		if (fehlerText.size() > 0) {
			Toast.makeText(this, TextUtils.join("\n", fehlerText), Toast.LENGTH_SHORT).show();
		}
		else {
			int mitarbeiter = Integer.parseInt(strMitarbeiter);
			double stunden = Double.parseDouble(strStunden);

			// A result of zero or more counts as saved; only then are the collected selections
			// stored through saveAsDefault, the result set to RESULT_OK and the activity closed,
			// while a negative result keeps the form open with an error toast.
			if (mSqlAdapter.addNachunternehmerEZ(
					mNachunternehmerIdent,
					personalTypusIdent,
					bauteilIdent,
					baubereichIdent,
					taetigkeitsIdent,
					mitarbeiter,
					stunden,
					text,
					getBaustellenIdent(),
					mErfassungsdatum) >= 0) {
				leistung.saveAsDefault();
				setActivityResult(RESULT_OK);
				finish();
			}
			else {
				Toast.makeText(this, "Speichern nicht möglich!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public String onSetTitle() {
		return "Nachunternehmer";
	}
}
