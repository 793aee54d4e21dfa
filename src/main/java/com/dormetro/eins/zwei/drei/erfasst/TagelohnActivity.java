/*
 * Records day-wage hours (Tagelohn) for one or more people at the selected site. A
 * PersonalSelector holds the chosen people; it is filled on create, refilled when the site
 * changes, receives picker results, and keeps its selection across instance-state saves. Changing
 * the site also reloads the activity list. Confirming validates all inputs, writes one entry
 * through addTagelohnEZ, saves the chosen activity as the default and finishes with RESULT_OK.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.DecimalNumberKeyListener;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TagelohnActivity extends CommonActivity {

	/**
	 * The selector uses this request code for its picker, and onActivityResult hands results back
	 * to it.
	 */
	private static final int REQUEST_PERSONAL = 0x01;

	private PersonalSelector mPersSelector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addInlayView(R.layout.tagelohn_header, true);
		
        mPersSelector = new PersonalSelector(this, REQUEST_PERSONAL);
        // The initial selection is the active staff of the current site.
        Cursor curPers = mSqlAdapter.getActivePersonal(getBaustellenId(), false);
        mPersSelector.setSelection(curPers, this);

        EditText txtTemp = (EditText)findViewById(R.id.txt_stunden);
        txtTemp.setKeyListener(new DecimalNumberKeyListener(false, 3, 2));
	}

	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		Spinner spinTaetigkeit = (Spinner)findViewById(R.id.spin_taetigkeit);
		if (hasBaustelleSelected()) {
			// People are reloaded only when the site really changed, so the current selection
			// survives repeated callbacks for the same site.
			if (mLastBaustelleId != id) {
				mPersSelector.mCurrentBaustelle = id;
				mPersSelector.loadBaustellenPersonal(id, this, false);
				mPersSelector.selectActivePersonal(id, this);
			}

			setSpinnerAdapter(spinTaetigkeit,
					mSqlAdapter.getTaetigkeitenCursor(getBaustellenIdent(), false));

			// A fresh collector restores the stored defaults after the activity list has been
			// rebuilt for the new site.
			LeistungCollector leistung = new LeistungCollector(this);
			leistung.restoreDefaults();
		} else {
			spinTaetigkeit.setAdapter(null);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The selector sees the result before the base class handles it.
		mPersSelector.onActivityResult(requestCode, resultCode, data, this);
		super.onActivityResult(requestCode, resultCode, data);
	}


	protected void setSpinnerAdapter(Spinner spinner, Cursor c) {
		SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, c,
				new String[] { "Name" }, new int[] { android.R.id.text1 });
		scAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Utils.setCursorAdapter(spinner, scAdapter);
	}
	
	@Override
	public String onSetTitle() {
		return "Tagelohn";
	}


	@Override
	public void onPositiveButtonClicked() {
		// Every failed check adds its message, so one toast lists all the problems at once.
		List<String> fehlerText = new ArrayList<String>();

		EditText txtText = (EditText)findViewById(R.id.txt_notiz);
		String text = txtText.getText().toString();

        LeistungCollector leistung = new LeistungCollector(this);
        String taetigkeitsIdent = leistung.getTaetigkeitIdent();

		EditText txtStunden = (EditText)findViewById(R.id.txt_stunden);
		String strStunden = txtStunden.getText().toString();
		
		String[] personalIdents = mPersSelector.getSelectionIdents();

        if (!hasBaustelleSelected())
            fehlerText.add("Bitte Baustelle wählen!");

		if (personalIdents == null || personalIdents.length == 0)
			fehlerText.add("Bitte Personal wählen!");

        if (TextUtils.isEmpty(taetigkeitsIdent))
            fehlerText.add("Bitte wählen Sie die Tätigkeit aus!");

        if (TextUtils.isEmpty(strStunden) || !Utils.isNumber(strStunden))
            fehlerText.add("Bitte geben Sie die Stunden an!");

		if (fehlerText.size() > 0) {
			Toast.makeText(this, TextUtils.join("\n", fehlerText), Toast.LENGTH_SHORT).show();
		} else {
			// Parsing happens only when the error list is empty, so strStunden has already passed
			// Utils.isNumber.
			double stunden = Double.parseDouble(strStunden);

			// A return value of 0 or more counts as success; only then are the defaults saved and
			// the activity closed.
			if (mSqlAdapter.addTagelohnEZ(personalIdents, text, stunden, taetigkeitsIdent,
					getBaustellenIdent(), mErfassungsdatum) >= 0) {
				leistung.saveAsDefault();
				setActivityResult(Activity.RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, "Speichern nicht möglich!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selector's state is stored under "personal", the key onRestoreInstanceState reads
		// back.
		outState.putBundle("personal", mPersSelector.getStateBundle());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mPersSelector.restoreStateFromBundle(savedInstanceState.getBundle("personal"), this);
	}
	
}
