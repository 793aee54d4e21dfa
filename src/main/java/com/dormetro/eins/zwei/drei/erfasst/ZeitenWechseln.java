/*
 * Moves the selected staff to a new construction site or device, activity and parts from a chosen
 * time onward. The screen reuses the sign-in layout. PersonalSelector holds the staff choice,
 * LeistungCollector reads parts, activity and text from the form, and the static bindSpinnerEvents
 * refills those spinners when the site or device changes. onPositiveButtonClicked checks the
 * input, then hands the work to zeitenWechseln on a background thread. That method rewrites each
 * person's rows for the capture date and finishes the screen with OK on the UI thread.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.Helper;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalZeitenHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZeitenWechseln extends ZeitenActivity {

	/**
	 * Request code given to PersonalSelector for its staff picker.
	 */
	private static final int REQUEST_PERSONAL = 1;

	private PersonalSelector mPersSelector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addInlayView(R.layout.zeiten_anmelden, false);
		setupBaustellenHeader(true);
		TimePickerUtil.prepareTimePickerButton(this, R.id.time, false);

		mPersSelector = new PersonalSelector(this, REQUEST_PERSONAL);
		// Only the captured and current staff views are offered, opening on the captured one. The
		// choice is then filled with the working staff for the capture date.
		mPersSelector.setLimitViews(new String[] { PersonalActivity.VIEW_ERFASST, PersonalActivity.VIEW_AKTUELL });
		mPersSelector.setDefaultView(PersonalActivity.VIEW_ERFASST);
		mPersSelector.loadWorkingPersonal(this, mErfassungsdatum, true);

		// The shared layout's end-time button is hidden, because a switch reads only the single
		// time on R.id.time.
		View btnAddEnde = findViewById(R.id.addEnd);
		if (btnAddEnde != null)
			btnAddEnde.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		SystemSettings settings = new SystemSettings(this);
		// The time button is disabled only when the capture interval setting is 1 and time changes
		// are locked; either condition alone leaves it editable.
		if (settings.getErfassungsintervall() == 1 && settings.getZeitaenderungSperren()) {
			View beginButton = findViewById(R.id.time);
			if (beginButton != null)
				beginButton.setEnabled(false);
		}
	}

	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		// With a device selected, the selector's site is reset to -1 and the spinners are refilled
		// for the device. Otherwise the method acts only when the site id differs from the last
		// one, so picking the same site again keeps the current staff and spinner choices.
		if (mHasGeraetSelected) {
			mPersSelector.mCurrentBaustelle = -1L;
			setupBaustelleInfo(mBaustellenSelect, mGeraetId, null, true);
			ZeitenWechseln.bindSpinnerEvents(this, mGeraetIdent, true);
		} else if (mLastBaustelleId != id) {
			mPersSelector.selectActivePersonal(id, this);
			mPersSelector.mCurrentBaustelle = id;
			ZeitenWechseln.bindSpinnerEvents(this, getBaustellenIdent(), false);
		}
	}

	/**
	 * Refills the part, area and activity spinners for one site or device ident, then restores the
	 * form defaults. For a device the activities come from getTaetigkeitenCursor with the flag
	 * true; for a site they come from the site's activities. Exceptions are only printed, and the
	 * database is closed in finally either way.
	 */
	public static void bindSpinnerEvents(Activity context, String baustellenIdent, boolean geraet) {
		Cursor curTaetigkeiten;
		Spinner spinTaetigkeit = (Spinner) context.findViewById(R.id.spin_taetigkeit);

		SQLiteAdapter db = SQLiteAdapter.getInstance(context);

		try {
			SpinnerUtil.bindBaustellenBauteile(baustellenIdent, context.findViewById(android.R.id.content), db);
			SpinnerUtil.bindBaustellenBaubereiche(baustellenIdent, context.findViewById(android.R.id.content), db);

			if (geraet) {
				curTaetigkeiten = db.getTaetigkeitenCursor(baustellenIdent, true);
				SpinnerUtil.fillSpinnerData(curTaetigkeiten, spinTaetigkeit);
			} else
				SpinnerUtil.fillBaustellenTaetigkeiten(baustellenIdent, spinTaetigkeit, db);

			LeistungCollector leistung = new LeistungCollector(context);
			leistung.restoreDefaults();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Same as the three-argument form with geraet false.
	 */
	public static void bindSpinnerEvents(Activity context, String baustellenIdent) {
		Spinner spinTaetigkeit = (Spinner) context.findViewById(R.id.spin_taetigkeit);

		SQLiteAdapter db = SQLiteAdapter.getInstance(context);

		try {
			SpinnerUtil.bindBaustellenBauteile(baustellenIdent, context.findViewById(android.R.id.content), db);
			SpinnerUtil.bindBaustellenBaubereiche(baustellenIdent, context.findViewById(android.R.id.content), db);
			SpinnerUtil.fillBaustellenTaetigkeiten(baustellenIdent, spinTaetigkeit, db);

			LeistungCollector leistung = new LeistungCollector(context);
			leistung.restoreDefaults();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys "personal", "leistung" and "time" must match the ones read in
		// onRestoreInstanceState. The time is kept as the button's display text.
		outState.putBundle("personal", mPersSelector.getStateBundle());

		LeistungCollector leistung = new LeistungCollector(this);
		Bundle outLeistungState = leistung.getStateBundle(true);
		outState.putBundle("leistung", outLeistungState);

		Button time = (Button) findViewById(R.id.time);
		outState.putString("time", time.getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mPersSelector.restoreStateFromBundle(savedInstanceState.getBundle("personal"), this);

		LeistungCollector leistung = new LeistungCollector(this);
		leistung.restoreStateFromBundle(savedInstanceState.getBundle("leistung"), true);

		Button time = (Button) findViewById(R.id.time);
		time.setText(savedInstanceState.getString("time"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The selector sees every result first, including the staff picker's; the base class
		// handles it afterwards.
		mPersSelector.onActivityResult(requestCode, resultCode, data, this);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String onSetTitle() {
		return "Wechseln";
	}

	@Override
	public void onPositiveButtonClicked() {
		try {
			// Checks run in order: staff first, then a site unless a device is chosen, then an
			// activity. The first missing item shows its hint, and nothing is written.
			final String[] personalIdents = mPersSelector.getSelectionIdents();
			if (personalIdents == null || personalIdents.length == 0)
				Toast.makeText(this, "Wählen sie das Personal!", Toast.LENGTH_SHORT).show();
			else {
				if ((getBaustellenIdent() == null || getBaustellenIdent().length() == 0) && !mHasGeraetSelected)
					Toast.makeText(this, "Wählen sie eine Baustelle!", Toast.LENGTH_SHORT).show();
				else {
					LeistungCollector leistung = new LeistungCollector(getContext());
					if (leistung.getTaetigkeitIdent() == null || leistung.getTaetigkeitIdent().length() == 0)
						Toast.makeText(this, "Wählen sie eine Tätigkeit!", Toast.LENGTH_SHORT).show();
					else {
						// The dialog is shown on the UI thread, while the database writes run on a
						// new thread; zeitenWechseln closes the dialog when it is done.
						final ProgressDialog pgDialog = new ProgressDialog(this);
						pgDialog.setMessage("Zeiten werden aktualisiert...");
						pgDialog.show();

						new Thread(new Runnable() {

							@Override
							public void run() {
								zeitenWechseln(personalIdents, pgDialog);
							}

						}).start();
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Synchronized on this activity, so a second confirm waits until the first run has finished
	 * writing.
	 */
	private synchronized void zeitenWechseln(String[] personalIdents, final ProgressDialog pgDialog) {
		PersonalZeit pz;

		LeistungCollector leistung = new LeistungCollector(getContext());
		leistung.saveAsDefault();
		Time changeTime = leistung.getTimeFromButton(R.id.time);
		String ident;
		for (int i = 0; i < personalIdents.length; i++) {
			ident = personalIdents[i];
			// Each person's rows for the date are loaded and sorted before cutting. The cursor is
			// closed once the rows are copied into the list.
			Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(ident, null, mErfassungsdatum);
			List<PersonalZeit> zeiten = Helper.loadPersonalZeiten(curZeiten);
			Helper.sortZeiten(zeiten);
			curZeiten.close();

			List<PersonalZeit> timesAfter = new ArrayList<PersonalZeit>();

			if (PersonalZeitenHelper.cutTimes(changeTime, zeiten, timesAfter, getContext())) {
				// Zeiten ab dem Wechselzeitpunkt mit der neuen Leistung speichern
				for (Iterator<PersonalZeit> it = timesAfter.iterator(); it.hasNext();) {
					pz = it.next();

					if (mHasGeraetSelected) {
						pz.GeraetIdent = mGeraetIdent;
						pz.BaustellenIdent = null;
					} else {
						pz.BaustellenIdent = getBaustellenIdent();
						pz.GeraetIdent = null;
					}
					pz.BauteilIdent = leistung.getBauteilIdent();
					pz.BaubereichIdent = leistung.getBaubereichIdent();
					pz.TaetigkeitIdent = leistung.getTaetigkeitIdent();
					pz.Text = leistung.getText();

					// A negative _id is inserted with either the device or the site ident; a row
					// with an existing id is updated in place.
					if (pz._id < 0) {
						if (mHasGeraetSelected)
							mSqlAdapter.addPersonalZeitenEZ(pz, null, mGeraetIdent, ident, mErfassungsdatum);
						else
							mSqlAdapter.addPersonalZeitenEZ(pz, getBaustellenIdent(), null, ident, mErfassungsdatum);
					} else
						mSqlAdapter.updatePersonalZeitenEZ(pz);
				}

				// Abgeschnittene Zeiten übernehmen
				for (Iterator<PersonalZeit> it = zeiten.iterator(); it.hasNext();) {
					pz = it.next();
					// Only rows whose Synced flag is false are written back.
					if (pz.Synced == false)
						mSqlAdapter.updatePersonalZeitenEZ(pz);
				}
			} else if (zeiten.size() > 0) {
				// When cutTimes returns false and rows exist, the last sorted row is ended at the
				// change time, and a copy with the new activity is added that starts and ends
				// there. Example: last row from 07:00, change at 10:00 gives 07:00–10:00 plus a
				// new 10:00–10:00 row. A person with no rows gets nothing.
				pz = zeiten.get(zeiten.size() - 1);
				pz.setEnde(changeTime);
				mSqlAdapter.updatePersonalZeitenEZ(pz);

				try {
					pz = (PersonalZeit) pz.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				// Both idents are cleared on the copy; the site or device is passed to
				// addPersonalZeitenEZ as separate arguments below.
				pz.GeraetIdent = null;
				pz.BaustellenIdent = null;
				pz.BauteilIdent = leistung.getBauteilIdent();
				pz.BaubereichIdent = leistung.getBaubereichIdent();
				pz.TaetigkeitIdent = leistung.getTaetigkeitIdent();
				pz.Text = leistung.getText();
				pz.setBeginn(changeTime);
				pz.setEnde(changeTime);
				if (mHasGeraetSelected)
					mSqlAdapter.addPersonalZeitenEZ(pz, null, mGeraetIdent, ident, mErfassungsdatum);
				else
					mSqlAdapter.addPersonalZeitenEZ(pz, getBaustellenIdent(), null, ident, mErfassungsdatum);
			}
		}

		// This method runs on the worker thread, so closing the dialog, the toast, setting the
		// result and finishing are posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pgDialog.cancel();
				pgDialog.dismiss();
				Toast.makeText(getContext(), "Wechsel erfolgreich.", Toast.LENGTH_SHORT).show();
				setActivityResult(ZeitenUebersicht.RESULT_OK);
				finish();
			}
		});
	}
}
