/*
 * Lets the user set the end-of-work time (Feierabend) for the selected staff on the capture date,
 * then marks their time entries as finished and logs them out. onCreate wires the staff selector,
 * time button and next-day checkbox; changes to the time, the checkbox or the staff selection call
 * updateFeierabendOption, which decides whether the checkbox and the warning are shown.
 * onTimeChanged clamps the chosen time to the latest allowed end from the user's calendar. The
 * positive button hands the database work in setzeFeierabend to a background thread, then closes
 * the screen with RESULT_OK.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.Helper;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.ST_ArbeitszeitkalenderSyncHandler;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalZeitenHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.util.ArrayList;
import java.util.List;

public class FeierabendActivity extends ZeitenActivity {
	/* ****************************************************************************** */
	private PersonalSelector mPersSelector = null;

	/* ****************************************************************************** */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addInlayView(R.layout.feierabend, false);
		setPositiveButton("Feierabend");

		mPersSelector = new PersonalSelector(this, 0);
		// Only the captured and current staff views can be chosen; captured staff is shown first.
		mPersSelector.setLimitViews(new String[]{PersonalActivity.VIEW_ERFASST, PersonalActivity.VIEW_AKTUELL});
		mPersSelector.setDefaultView(PersonalActivity.VIEW_ERFASST);

		mPersSelector.loadWorkingPersonal(this, mErfassungsdatum, true);

		Button time = (Button) findViewById(R.id.time);
		time.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				updateFeierabendOption();
			}
		});

		// The checkbox listener calls the same update as the time button, so ticking it can hide
		// the warning.
		CheckBox chkFolgetag = (CheckBox) findViewById(R.id.folgetag);
		chkFolgetag.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFeierabendOption();
			}
		});

		TimePickerUtil.prepareTimePickerButton(this, R.id.time, true);
		// Applies the latest-end clamp to the initial button time, not only to later picks.
		onTimeChanged(findViewById(R.id.time), getTimeFromButton(R.id.time));
	}

	/* ****************************************************************************** */
	@Override
	protected void onStart() {
		super.onStart();

		// *** Endzeitänderung sperren ***
		SystemSettings settings = new SystemSettings(this);
		int erfassung = settings.getErfassungsintervall();
		// The time button is locked only when the capture interval setting is 1 and time changes
		// are locked.
		if (erfassung == 1) {
			if (settings.getZeitaenderungSperren()) {
				View time = findViewById(R.id.time);
				if (time != null) {
					time.setEnabled(false);
				}
			}
		}
	}

	@Override
	protected void onTimeChanged(View view, Time time) {
		super.onTimeChanged(view, time);

		// *** Feierabend kann nicht nach erzwungenem Ende sein ***
		SystemSettings sysSettings = new SystemSettings(getContext());
		String erfasserIdent = sysSettings.getUserIdent();
		ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock timeBlock = mSqlAdapter.getPersonalKalender(erfasserIdent, mErfassungsdatum);
		if ((timeBlock != null) && (timeBlock.SpaetestesEnde != null)) {
			// Only the end-time button is clamped: with a latest end of 18:00 and a pick of 19:30,
			// the button is reset to 18:00.
			if (view.getId() == R.id.time) {
				Time maxTime = new Time(timeBlock.SpaetestesEnde);
				if (time.isAfter(maxTime)) {
					setTimeToButton(R.id.time, maxTime);
				}
			}
		}
	}

	/* ****************************************************************************** */
	private void updateFeierabendOption() {
		SystemSettings sysSettings = new SystemSettings(getContext());
		VersionNumber versionNum = new VersionNumber(sysSettings.getWebserviceVersion());
		// The next-day checkbox is offered only when the webservice version compares at or above
		// 3.0.5; with 3.0.4 it stays hidden.
		boolean showCheckbox = (versionNum.compare(new int[]{3, 0, 5}) >= 0);

		// ** Anzeige des FolgeTage-Checkbox bzw. des Warn-Text abhängig davon, ob die Endzeit (time) vor der frühesten Beginnzeit (eBegin) liegt **
		Button timeButton = (Button) findViewById(R.id.time);
		Time endTime = new Time(timeButton.getText().toString());
		CheckBox chkFolgetag = (CheckBox) findViewById(R.id.folgetag);

		String[] personalIdents = mPersSelector.getSelectionIdents();
		Time eBegin = mSqlAdapter.getEarliestBeginn(personalIdents, mErfassungsdatum);
		// An end at or before the earliest begin of the selected staff means the shift runs past
		// midnight: begin 07:00 and end 02:00 shows the checkbox.
		if ((eBegin != null) && (endTime.compareTo(eBegin) <= 0) && showCheckbox) {
			// The checked state is reset only when visibility actually changes. This method also
			// runs from the checkbox's own listener, so clearing it on every call would undo the
			// user's tick.
			if (chkFolgetag.getVisibility() != View.VISIBLE) {
				chkFolgetag.setChecked(false);
				chkFolgetag.setVisibility(View.VISIBLE);
			}
		} else {
			if (chkFolgetag.getVisibility() == View.VISIBLE) {
				chkFolgetag.setChecked(false);
				chkFolgetag.setVisibility(View.GONE);
			}
		}

		View txtWarn = findViewById(R.id.warning);
		boolean showWarning = ((eBegin != null) && (endTime.compareTo(eBegin) <= 0));
		// A ticked, visible checkbox explains the early end time, so no warning is needed. With an
		// older webservice the checkbox stays hidden and the warning shows instead.
		if ((chkFolgetag.getVisibility() == View.VISIBLE) && chkFolgetag.isChecked()) {
			showWarning = false;
		}

		txtWarn.setVisibility((showWarning ? View.VISIBLE : View.GONE));
	}

	/* ****************************************************************************** */
	@Override
	public void onPositiveButtonClicked() {
		final String[] personalIdents = mPersSelector.getSelectionIdents();
		final Time time = getTimeFromButton(R.id.time);

		// Nothing is written without at least one selected person.
		if ((personalIdents == null) || (personalIdents.length == 0)) {
			Toast.makeText(this, "Bitte Personal wählen!", Toast.LENGTH_SHORT).show();
		} else {
			Time eBegin = mSqlAdapter.getEarliestBeginn(personalIdents, mErfassungsdatum);
			boolean showNextDay = ((eBegin != null) && (time.compareTo(eBegin) <= 0));

			CheckBox chkFolgetag = (CheckBox) findViewById(R.id.folgetag);
			// A hidden checkbox never counts as next day, whatever its checked state.
			boolean nextDay = ((chkFolgetag.getVisibility() == View.VISIBLE) && chkFolgetag.isChecked());

			final ProgressDialog pgDialog = new ProgressDialog(this);
			pgDialog.setMessage("Zeiten werden aktualisiert...");
			pgDialog.show();

			// Copied into a final local so the background Runnable can read it.
			final boolean finalNextDay = nextDay;
			// Database updates run off the UI thread; dismissing the dialog, setting the result
			// and finishing are posted back with runOnUiThread.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					setzeFeierabend(personalIdents, time, finalNextDay);

					runOnUiThread(new Runnable() {
						public void run() {
							pgDialog.dismiss();

							// *** Antwort an aufrufendes Fenster ***
							setActivityResult(RESULT_OK);

							// *** Informieren und fertig! ***
							Toast.makeText(getContext(), "Feierabend gesetzt.", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			});
			thread.start();
		}
	}

	/* ****************************************************************************** */
	/**
	 * Setzt den Feierabend für die angegebenen Beschäftigten.
	 *
	 * @param personalIdents
	 * @param time
	 * @param nextDay
	 */
	private synchronized void setzeFeierabend(String[] personalIdents, Time time, boolean nextDay) {
		Cursor curZeiten;
		List<PersonalZeit> zeiten;
		ArrayList<PersonalZeit> timesToRemove;

		for (String ident : personalIdents) {
			// *** PersonalZeiten laden und Löschen SQL-seitig setzen ***
			curZeiten = mSqlAdapter.getPersonalZeitenEZ(ident, null, mErfassungsdatum);
			zeiten = Helper.loadPersonalZeiten(curZeiten);
			timesToRemove = new ArrayList<PersonalZeit>();

			// The two lists drive the writes below: each entry in timesToRemove is deleted and
			// each entry left in zeiten is written back.
			PersonalZeitenHelper.trimTimesEnd(time, nextDay, zeiten, timesToRemove, getContext());

			// *** Alle PersonalZeiten, die jetzt nicht mehr aktuell sind, löschen ***
			for (PersonalZeit pz : timesToRemove) {
				mSqlAdapter.deletePersonalZeitEZ(pz._id);
			}
			// *** Alle anderen PersonalZeiten aktualisieren ***
			for (PersonalZeit pz : zeiten) {
				mSqlAdapter.updatePersonalZeitenEZ(pz);
			}
			// *** EZs mit Feierabend markieren ***
			mSqlAdapter.setFeierabendEZ(ident, mErfassungsdatum);
		}

		// *** Wer Feierabend macht, ist nicht mehr angemeldet! ***
		mSqlAdapter.removePersonalAngemeldet(mPersSelector.getSelection(), mErfassungsdatum);
	}

	/* ****************************************************************************** */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		mPersSelector.onActivityResult(requestCode, resultCode, data, this);
		// The earliest begin depends on which staff are selected, so the checkbox and warning are
		// re-evaluated after a successful selection.
		if (resultCode == RESULT_OK) {
			updateFeierabendOption();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored under "personal", the same key onRestoreInstanceState reads.
		outState.putBundle("personal", mPersSelector.getStateBundle());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Bundle bundle = savedInstanceState.getBundle("personal");
		mPersSelector.restoreStateFromBundle(bundle, this);
	}

	/* ****************************************************************************** */
	@Override
	public String onSetTitle() {
		return "Feierabend";
	}
}
