/*
 * Activity screen that registers the selected personnel's working times on the current
 * construction site or, when a device is selected, on that device. onCreate builds the layout,
 * both time buttons and the PersonalSelector. onStart hides or locks time controls according to
 * SystemSettings. A site change rebinds the Leistung spinners and the site's active personnel. The
 * positive button checks the selections on the UI thread, shows a progress dialog and hands the
 * work to a background thread running zeitenAnmelden. That method builds the time entries, rejects
 * overlaps, writes to the database and finishes the activity through runOnUiThread.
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
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.ST_ArbeitszeitkalenderSyncHandler;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalZeitenHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.util.ArrayList;

public class ZeitenAnmelden extends ZeitenActivity {

	/**
	 * Request code given to the PersonalSelector; onActivityResult forwards every result to the
	 * selector, which can tell its own by this code.
	 */
	private static final int REQUEST_PERSONAL		= 1;
	
	/**
	 * Created in onCreate; later methods use it without a null check, so they rely on onCreate
	 * having run first.
	 */
	private PersonalSelector mPersSelector = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		addInlayView(R.layout.zeiten_anmelden, false);
		
		setupBaustellenHeader(true);
		
		TimePickerUtil.prepareTimePickerButton(this, R.id.time, false);
		TimePickerUtil.prepareTimePickerButton(this, R.id.time_end, false);
		
		// Runs the initial button values through onTimeChanged so the default begin and end are
		// clamped to the recorder's calendar block, just like times the user picks.
		onTimeChanged(findViewById(R.id.time), getTimeFromButton(R.id.time));
		onTimeChanged(findViewById(R.id.time_end), getTimeFromButton(R.id.time_end));
		
		mPersSelector = new PersonalSelector(this, REQUEST_PERSONAL);
	}
	
	protected void onStart() {
		
		super.onStart();
		
		SystemSettings settings = new SystemSettings(this);
		// The option to add an end time is hidden when the end-button setting is off or when time
		// changes are locked.
		if (!settings.getZeitblockEndeButton() | settings.getZeitaenderungSperren()) {
			
			View llEnde = findViewById(R.id.addEnd);
			
			if (llEnde != null) {
				
				llEnde.setVisibility(View.GONE);
			}
		}
		// Only when the capture interval setting equals 1 and time changes are locked does the
		// begin button become read-only.
		if (settings.getErfassungsintervall() == 1 && settings.getZeitaenderungSperren()) {
			
			//Anfangszeit sperren und nur Ende ändern
			View btTimeBegin = findViewById(R.id.time);
			
			if (btTimeBegin != null) {
				
				btTimeBegin.setEnabled(false);
			}
		}
	}
	
	public void onBaustelleChanged(long A_ID, String A_Ident, String A_Name) {

		// In device mode the selector's site is reset to -1 and the spinners are bound by device
		// ident. In site mode the active personnel and spinners are reloaded only when the new id
		// differs from mLastBaustelleId, which avoids rebinding for the same site.
		if (mHasGeraetSelected) {
			
			mPersSelector.mCurrentBaustelle = -1;
			
			// Geraet-Baustellen-Spez. Ausstattung binden
			setupBaustelleInfo(mBaustellenSelect, Long.valueOf(mGeraetId), null, true);
			// Geraet-Baustellen-Spez. Zusatzinfo's anzeigen
			bindSpinnerEvents(this, mGeraetIdent, true);
		} else {
			
			if (mLastBaustelleId != A_ID) {
				
				mPersSelector.selectActivePersonal(A_ID, this);
				mPersSelector.mCurrentBaustelle = A_ID;

				bindSpinnerEvents(this, getBaustellenIdent(), false);
			}
		}
	}
	
	public void onAddEnd(View v) {
		
		View llEnde = findViewById(R.id.llEnde);
		View llStart = findViewById(R.id.llStart);
		// Shows the end row, hides the control that was clicked, and starts the end at the begin's
		// text. It then runs onTimeChanged so the copied value is clamped to SpaetestesEnde.
		if (llEnde != null) {
			
			llEnde.setVisibility(View.VISIBLE);
			
			v.setVisibility(View.GONE);
			
			Button btStart = (Button)llStart.findViewById(R.id.time);
			Button btEnde = (Button)llEnde.findViewById(R.id.time_end);
			
			btEnde.setText(btStart.getText());
			
			onTimeChanged(btEnde, getTimeFromButton(btEnde));
		}
	}
	
	/**
	 * Works only through the views of the given Activity. It fills the Bauteil and Baubereich
	 * spinners and the Taetigkeit spinner, then restores the saved Leistung defaults into them.
	 * Any exception is printed and swallowed, and the adapter is closed in finally either way.
	 */
	public static void bindSpinnerEvents(Activity A_Act, String A_BaustellenIdent, boolean A_GeraetGebunden) {
		
		Spinner spTaetigkeiten = (Spinner)A_Act.findViewById(R.id.spin_taetigkeit);
		
		SQLiteAdapter sqlAdapter = SQLiteAdapter.getInstance(A_Act);
		
		try {
			
			//Objekte
			SpinnerUtil.bindBaustellenBauteile(A_BaustellenIdent, A_Act.findViewById(android.R.id.content), sqlAdapter);
			SpinnerUtil.bindBaustellenBaubereiche(A_BaustellenIdent, A_Act.findViewById(android.R.id.content), sqlAdapter);
			
			//Taetigkeiten
			if (A_GeraetGebunden) {
			
				// A device-bound Taetigkeit list is read straight from a cursor, with the flag set
				// to true. Otherwise the site-specific helper fills the spinner.
				Cursor curTaetigkeiten = sqlAdapter.getTaetigkeitenCursor(A_BaustellenIdent, true);
				SpinnerUtil.fillSpinnerData(curTaetigkeiten, spTaetigkeiten);
			} else {
			
				SpinnerUtil.fillBaustellenTaetigkeiten(A_BaustellenIdent, spTaetigkeiten, sqlAdapter);
			}
			
			//Suche in einem der Spinner und setzt die Defaults für das Bauteil, Baubereich, Tätigkeit usw..
			LeistungCollector leistung = new LeistungCollector(A_Act);
			leistung.restoreDefaults();
		}
		catch(Exception ex) {
			
			ex.printStackTrace();
		} finally {
			
			if (sqlAdapter != null) {
				
				sqlAdapter.close();
			}
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		//Leistungsdaten speichern
		Bundle leistungState = new LeistungCollector(this).getStateBundle(true);
		// The keys "leistung", "personal", "time_begin", "time_end" and "time_end_visible" must
		// match the ones read in onRestoreInstanceState.
		outState.putBundle("leistung", leistungState);
		//Personal speichern
		Bundle personalBundle = mPersSelector.getStateBundle();
		outState.putBundle("personal", personalBundle);
		String beginTime = ((Button)findViewById(R.id.time)).getText().toString();
		outState.putString("time_begin", beginTime);
		String endTime = ((Button)findViewById(R.id.time_end)).getText().toString();
		outState.putString("time_end", endTime);
		
		View llEnde = findViewById(R.id.llEnde);
		if (llEnde.getVisibility() == View.VISIBLE) {
			
			outState.putBoolean("time_end_visible", true);
		} else {
			
			outState.putBoolean("time_end_visible", false);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs before the Leistung and personnel state are restored, so the saved selections are
		// applied last.
		invokeBaustelleChanged();
		
		//Leistungsdaten wiederherstellen
		LeistungCollector leistung = new LeistungCollector(this);
		leistung.restoreStateFromBundle(savedInstanceState.getBundle("leistung"), true);
		//PersonalSelector wiederherstellen
		Bundle personalBundle = savedInstanceState.getBundle("personal");
		mPersSelector.restoreStateFromBundle(personalBundle, this);
		
		Button time_begin = (Button)findViewById(R.id.time);
		// The saved texts are set directly on the buttons and do not pass through onTimeChanged
		// here.
		time_begin.setText(savedInstanceState.getString("time_begin"));
		Button time_end = (Button)findViewById(R.id.time_end);
		time_end.setText(savedInstanceState.getString("time_end"));
		
		// Only the visible case needs handling; otherwise the end row keeps its state from the
		// layout.
		if (savedInstanceState.getBoolean("time_end_visible")) {
			
			findViewById(R.id.llEnde).setVisibility(View.VISIBLE);
			findViewById(R.id.addEnd).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		mPersSelector.onActivityResult(requestCode, resultCode, data, this);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String onSetTitle() {
		
		return "Personal Anmelden";
	}
	
	@Override
	protected void onTimeChanged(View A_TView, Time A_NewTime) {

		// After the superclass handling, the recorder's calendar block for mErfassungsdatum limits
		// the times; with no block, nothing is clamped. For example, an earliest begin of 07:00
		// turns a chosen begin of 06:30 into 07:00, and a latest end of 17:00 turns 18:00 into
		// 17:00. A begin change never checks the end, and an end change never checks the begin.
		super.onTimeChanged(A_TView, A_NewTime);
		
		SystemSettings sysSettings = new SystemSettings(getContext());
		String erfasserIdent = sysSettings.getUserIdent();
		
		ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock zeitBlock = mSqlAdapter.getPersonalKalender(erfasserIdent, mErfassungsdatum);
		if (zeitBlock == null) {
			return;
		}
		
		if (zeitBlock.FruehesterBeginn != null && A_TView.getId() == R.id.time) {
			
			if (A_NewTime.isBefore(zeitBlock.FruehesterBeginn)) {
			
				// Vorher!
				setTimeToButton(R.id.time, zeitBlock.FruehesterBeginn);
			}
		} else if (zeitBlock.SpaetestesEnde != null && A_TView.getId() == R.id.time_end) {
			if (A_NewTime.isAfter(zeitBlock.SpaetestesEnde)) {
			
				// Nachher!
				setTimeToButton(R.id.time_end, zeitBlock.SpaetestesEnde);
			}
		}
	}

	@Override
	public void onPositiveButtonClicked() {
		
		try {
			
			// Each check below shows a toast and returns before any dialog or thread is created.
			// The site is required only when no device is selected.
			final String[] personalIdents = mPersSelector.getSelectionIdents();
			
			if (personalIdents == null || personalIdents.length == 0) {
				
				Toast.makeText(this, "Wählen sie das Personal!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if ((getBaustellenIdent() == null ||  getBaustellenIdent().length() == 0) && !mHasGeraetSelected) {
				
				Toast.makeText(this, "Wählen sie eine Baustelle!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			final LeistungCollector leistung = new LeistungCollector(getContext());
			if (leistung.getTaetigkeitIdent() == null || leistung.getTaetigkeitIdent().length() == 0) {
				
				Toast.makeText(this, "Wählen sie eine Tätigkeit!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Dialog starten
			final ProgressDialog pgDialog = new ProgressDialog(this);
			pgDialog.setMessage("Zeiten werden aktualisiert...");
			pgDialog.show();
			
			// The database work runs off the UI thread; the dialog stays open until zeitenAnmelden
			// dismisses it on one of its exit paths.
			Thread workThread = new Thread (new Runnable() {
				
				@Override
				public void run() {
					
					zeitenAnmelden(personalIdents, pgDialog);
				}
			});
			workThread.start();
		} catch(Exception ex) {
			
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs on the worker thread and is synchronized on the activity, so overlapping calls run one
	 * after the other. Each return path and the catch block dismiss the dialog via runOnUiThread.
	 */
	private synchronized void zeitenAnmelden(final String[] A_Personale, final ProgressDialog A_ProgDiag) {
		
		try {
			
			LeistungCollector leistung = new LeistungCollector(getContext());
			// The Leistung selection is saved as the default before any check, so it is kept even
			// when registration is later rejected.
			leistung.saveAsDefault();
			Time timeBegin = leistung.getTimeFromButton(R.id.time);
			Time timeEnd = leistung.getTimeFromButton(R.id.time_end);
			
			// Erfasser in ShPrefs
			SystemSettings sysSettings = new SystemSettings(getContext());
			String erfasserIdent = sysSettings.getUserIdent();
			
			//Ist das Ende sichtbar, wird ein Block von Beginn bis Ende angemeldet
			ArrayList<PersonalZeit> personalTimes;
			View llEnde = findViewById(R.id.llEnde);
			if (llEnde != null && llEnde.getVisibility() == View.VISIBLE) {
				
				//Falls die Anmeldezeit ungültig ist (also Ende kleiner/gleich Beginn),
				if (timeEnd.compareTo(timeBegin) <= 0) {
					
					//Ältere Webservice-Versionen erlauben kein Ende vor/gleich Beginn
					VersionNumber verNumber = new VersionNumber(sysSettings.getWebserviceVersion());
					int[] testVer = { 3, 0, 5 };
					if (verNumber.compare(testVer) < 0) {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								Toast.makeText(getContext(), "Das Ende ist kleiner als/gleich Beginn! Bitte korrigieren!", Toast.LENGTH_LONG).show();
								A_ProgDiag.hide();
								A_ProgDiag.dismiss();
							}
						});
						
						return;
					} else if (timeEnd.isAfter(Time.Zero)) {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								Toast.makeText(getContext(), "Das Ende darf nur bis 00:00 Uhr gehen! Bitte korrigieren!", Toast.LENGTH_LONG).show();
								A_ProgDiag.hide();
								A_ProgDiag.dismiss();
							}
						});
						
						return;
					}
				}
				
				personalTimes = new ArrayList<PersonalZeit>();
				PersonalZeit pz = new PersonalZeit();
				// Exactly one of GeraetIdent and BaustellenIdent is set; the other is null.
				if (mHasGeraetSelected) {
					
					pz.GeraetIdent = mGeraetIdent;
					pz.BaustellenIdent = null;
				} else {
					
					pz.BaustellenIdent = getBaustellenIdent();
					pz.GeraetIdent = null;
				}
				pz.setBeginn(timeBegin);
				pz.setEnde(timeEnd);
				
				personalTimes.add(pz);
			} else {//ansonsten normal Anmelden
				
				// With changes locked and no begin/end-only switching, a single entry is created
				// whose begin and end are both the begin time. Otherwise the times come from the
				// site defaults, with id -1 for a device, when the work-time rule is "BAUSTELLE",
				// and from the recorder's calendar in any other case.
				if (sysSettings.getZeitaenderungSperren() && (!sysSettings.getNurBeginnEndeWechsel())) {
					
					personalTimes = new ArrayList<PersonalZeit>();
					
					PersonalZeit pz = new PersonalZeit();
					pz.setBeginn(timeBegin);
					pz.setEnde(timeBegin);
					
					personalTimes.add(pz);
				} else if ("BAUSTELLE".equalsIgnoreCase(sysSettings.getArbeitszeitvorgabe())) {
					
					if (mHasGeraetSelected) {
						
						personalTimes = PersonalZeitenHelper.getDefaultTimes(timeBegin, -1, mSqlAdapter, mErfassungsdatum); 
					} else {
						
						personalTimes = PersonalZeitenHelper.getDefaultTimes(timeBegin, getBaustellenId(), mSqlAdapter, mErfassungsdatum); 
					}
				} else {
					
					personalTimes = PersonalZeitenHelper.getKalenderZeiten(timeBegin, erfasserIdent, mSqlAdapter, mErfassungsdatum);
				}
			}
			
			//LeistungsDaten setzen
			for (PersonalZeit pz : personalTimes) {
				
				pz.BauteilIdent = leistung.getBauteilIdent();
				pz.BaubereichIdent = leistung.getBaubereichIdent();
				pz.TaetigkeitIdent = leistung.getTaetigkeitIdent();
				pz.Text = leistung.getText();
			}

			//Ueberschneidungen mit aktiven Personal
			final ArrayList<String> overlappingTimes = new ArrayList<String>();
			// Reused for every person; its names are read after each positive overlap check. If
			// any person overlaps, the method returns before writing anything for anyone.
			PersonalStruct tmpPs = new PersonalStruct();
			for (int pi = 0; pi < A_Personale.length; pi++) {

				if (PersonalZeitenHelper.checkForOverlaps(A_Personale[pi], personalTimes, mSqlAdapter, tmpPs, mErfassungsdatum)) {
				
					overlappingTimes.add(tmpPs.Vorname + " " + tmpPs.Nachname);
				}
			}
			if (overlappingTimes.size() > 0) {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
	
						Toast.makeText(getContext(), "Es kommt zu Zeitüberschneidungen mit bereits erfasstem Personal: " + overlappingTimes.toString(), Toast.LENGTH_LONG).show();
						A_ProgDiag.hide();
						A_ProgDiag.dismiss();
					}
				});
				return;
			}
			
			// Each person gets every entry: with 2 people and 1 entry, 2 rows are added. Then all
			// of that person's entries for the date, older ones included, are marked Angemeldet
			// and unsynced.
			for (int pi = 0; pi < A_Personale.length; pi++) {
				
				for (final PersonalZeit pz : personalTimes) {
					
					if (mHasGeraetSelected) {
					
						// Personalzeiten eintragen
						mSqlAdapter.addPersonalZeitenEZ(pz, null, mGeraetIdent, A_Personale[pi], mErfassungsdatum);
					} else {
						// Personalzeiten eintragen
						mSqlAdapter.addPersonalZeitenEZ(pz, getBaustellenIdent(), null, A_Personale[pi], mErfassungsdatum);
					}
				}
				
				//Alle noch nicht angemeldeten Zeiten des Personals anmelden
				Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(A_Personale[pi], null, mErfassungsdatum);
				try {
				while (curZeiten.moveToNext()) {
					
					PersonalZeit tmpPz = PersonalZeit.fromCursor(curZeiten, null);
					if (!tmpPz.Angemeldet) {
					
						tmpPz.Angemeldet = true;
						tmpPz.Synced = false;
						
						mSqlAdapter.updatePersonalZeitenEZ(tmpPz);
					}
				}
				} finally {
					curZeiten.close();
				}
			}
			
			// The selection is recorded as registered for the date and as active personnel for
			// getBaustellenId().
			mSqlAdapter.addPersonalAngemeldet(mPersSelector.getSelection(), mErfassungsdatum);

			mSqlAdapter.setActivePersonal(getBaustellenId(), mPersSelector.getSelection());
		
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					A_ProgDiag.hide();
					A_ProgDiag.dismiss();
					// Success returns RESULT_OK and closes the screen. On an error the result is
					// RESULT_CANCELED, but the screen stays open.
					setActivityResult(RESULT_OK);
					finish();
				}
			});
		} catch(Exception ex) {
			
			ex.printStackTrace();
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					A_ProgDiag.hide();
					A_ProgDiag.dismiss();
					Toast.makeText(getContext(), "Ein Fehler ist aufgetreten", Toast.LENGTH_LONG).show();
					
					setActivityResult(RESULT_CANCELED);
				}
			});
		}
	}
}
