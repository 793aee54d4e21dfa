/*
 * Performs a change of activity (Tätigkeitswechsel) at a chosen time for a set of staff. Each
 * staff member's time entries of the capture date that are flagged Angemeldet are split at that
 * time, and the part after it is moved to the selected Baustelle with the Bauteil, Baubereich,
 * Tätigkeit and text of the form. onCreate builds the form, loads the staff candidates and
 * triggers the Baustelle change, which narrows the candidates to the Baustelle's staff and rebinds
 * the three spinners. The staff picker and restored state feed setPersonalList, which keeps the
 * selected ids and their idents in step. The OK button runs the split on a worker thread and
 * finishes when done.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.Helper;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;

import java.util.ArrayList;
import java.util.Date;

public class TatWechselActivity extends CommonActivity {
	private TimePicker timeBegin = null;
	private PersonalCursorAdapter mPersonalAdapter = null;
	/**
	 * Staff candidates, taken from the intent extra or from the active staff of the capture date;
	 * loadValidPersonal filters this list.
	 */
	private long[] mPersonalItems = null;
	/**
	 * Current selection; mPersonalIdents holds the Ident of each entry at the same index.
	 */
	private long[] mPersonalIds = null;
	/**
	 * Candidates left after filtering by the Baustelle; preferred over mPersonalItems when opening
	 * the staff picker.
	 */
	private long[] mValidPersonalItems = null;
	private String[] mPersonalIdents = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		var headView = getLayoutInflater().inflate(R.layout.taetigkeit_wechsel_header, null);
		this.timeBegin = (TimePicker) headView.findViewById(R.id.time_begin);
		this.timeBegin.setIs24HourView(true);
		this.timeBegin.setOnTimeChangedListener(TimePickerUtil.IntervalTimeChangedListener15);

		// Beginnzeit setzen
		var intervall = new SystemSettings(getContext()).getErfassungsintervall();
		var dateNow = TimePickerUtil.prepareTimeDown(new Date(), intervall);
		this.timeBegin.setCurrentHour(dateNow.getHours());
		this.timeBegin.setCurrentMinute(dateNow.getMinutes());
		
		var listPersonal= (ListView)this.findViewById(R.id.list);
		this.addCommonHeader(listPersonal, true);
		listPersonal.addHeaderView(headView, null, false);
		
		var extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("personal_selection_items")) {
			this.mPersonalItems = extras.getLongArray("personal_selection_items");
			this.setPersonalList(this.mPersonalItems);
		}
		else
			this.loadActivePersonal();

		// A null adapter still lets the ListView show the header views added above, so the list
		// shows them without any rows.
		listPersonal.setAdapter(null);
		
		this.setupBaustellenHeader(false);
		
		this.invokeBaustelleChanged();
		
		if (extras != null && extras.containsKey("baustelle_ident")) {
			var baustelleIdent = extras.getString("baustelle_ident");
			this.preselectBaustelle(baustelleIdent);
		}
		
		var btnPersonal = (TextView)this.findViewById(R.id.txt_personal);
		btnPersonal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				var intent = new Intent(getContext(), PersonalActivity.class);
				// The picker offers the Baustelle-filtered candidates when they exist, otherwise
				// the unfiltered list.
				if (mValidPersonalItems != null)
					intent.putExtra("personal_selection_items", mValidPersonalItems);
				else
					intent.putExtra("personal_selection_items", mPersonalItems);
				if (mPersonalIds != null)
					intent.putExtra("selected_personal_ids", mPersonalIds);
				intent.putExtra("baustelle_id", getBaustellenId());
				intent.putExtra("baustelle_ident", getBaustellenIdent());
				intent.putExtra("selected_personal_ids", mPersonalIds);
				TatWechselActivity.this.startActivityForResult(intent, 0);
			}
        });
	}
	
	@Override
	protected void onDestroy() {
		this.timeBegin = null;
		this.mPersonalAdapter = null;
		this.mPersonalItems = null;
		this.mPersonalIds = null;
		this.mValidPersonalItems = null;
		this.mPersonalIdents = null;
		
		super.onDestroy();
	}
	
	private void loadActivePersonal() {
		Cursor cur = this.mSqlAdapter.getPersonalZeitenEZ(null, true, this.mErfassungsdatum, true);
		var colId = cur.getColumnIndex("_id");
		// The array is sized from the row count; an empty result gives an empty selection and the
		// "<Bitte wählen>" label.
		mPersonalIds = new long[cur.getCount()];
		int i = 0;
		while (cur.moveToNext()) {
			this.mPersonalIds[i] = cur.getLong(colId);
			i++;
		}
		cur.close();
		
		// Candidates and selection share one array here, so both start as the full active staff.
		mPersonalItems = mPersonalIds;
		this.setPersonalList(mPersonalIds);
	}
	
	private void loadValidPersonal() {
		var persArray = new ArrayList<Long>();
		
		var curSel = this.mSqlAdapter.getBaustellenPersonalCursor(this.getBaustellenId(), false, this.mErfassungsdatum);
		var colId = curSel.getColumnIndex("_id");
		
		// Keeps only Baustelle staff who are also candidates, in the cursor's order: candidates
		// {3, 7} against Baustelle rows 7, 5, 3 give [7, 3]. With no candidates yet, every
		// Baustelle staff member is taken.
		var tmpPersonalIds = this.mPersonalItems;
		if (tmpPersonalIds != null) {
			while (curSel.moveToNext()) {
				var pId = curSel.getLong(colId);
				for (long itemId : tmpPersonalIds) {
					if (pId == itemId) {
						persArray.add(pId);
						break;
					}
				}
			}
		}
		else {
			while (curSel.moveToNext()) {
				var pId = curSel.getLong(colId);
				persArray.add(pId);				
			}			
		}
		
		var i = 0;
		this.mPersonalIds = new long[persArray.size()];
		for (Long id : persArray) {
			this.mPersonalIds[i] = id;
			i++;
		}
		// Selection and filtered candidates share this array.
		this.mValidPersonalItems = this.mPersonalIds;
		
		this.setPersonalList(this.mPersonalIds);
	}
	
	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		// The staff filter runs first, then the spinners are rebound for the new Baustelle, and
		// only then are the defaults selected, since the new adapters replace any earlier
		// selection.
		this.loadValidPersonal();
		bindSpinnerEvents(this, this.getBaustellenIdent());
		
		var spinBauteil = (Spinner) findViewById(R.id.spin_bauteil);
		var spinBaubereich = (Spinner) findViewById(R.id.spin_baubereich);
		var spinTaetigkeit = (Spinner) findViewById(R.id.spin_taetigkeit);
		
		SpinnerUtil.setSpinnerSelection(spinBauteil, 			"Name", 			"Allgemein");
		SpinnerUtil.setSpinnerSelection(spinBaubereich, 		"Name", 			"Allgemein");
		SpinnerUtil.setSpinnerSelection(spinTaetigkeit, 		"Name", 			"Sonstige");
	}
	
	public static void bindSpinnerEvents(Activity context, String baustellenIdent) {
		var spinBauteil = (Spinner) context.findViewById(R.id.spin_bauteil);
		var spinBaubereich = (Spinner) context.findViewById(R.id.spin_baubereich);
		var spinTaetigkeit = (Spinner) context.findViewById(R.id.spin_taetigkeit);
		
		// A null or empty ident clears all three spinners instead of querying the database.
		if (baustellenIdent != null && baustellenIdent.length() != 0)
		{
	    	var db = SQLiteAdapter.getInstance(context);
	    	try {    	
		    	var curBauteile = db.getBauteileCursor(baustellenIdent);            
		        // Each spinner shows the Name column of its cursor in the platform's simple
		        // spinner layouts.
		        var bauteilAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, curBauteile, new String[] { "Name" }, new int[] { android.R.id.text1 });
		        bauteilAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        Utils.setCursorAdapter(spinBauteil, bauteilAdapter);
		        
	        	var curBaubereiche = db.getBaubereicheCursor(baustellenIdent);            
	            var baubereichAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, curBaubereiche, new String[] { "Name" }, new int[] { android.R.id.text1 });
	            baubereichAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            Utils.setCursorAdapter(spinBaubereich, baubereichAdapter);
	            
	        	var curTaetigkeit = db.getTaetigkeitenCursor(baustellenIdent, false);            
	            var taetigkeitAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, curTaetigkeit, new String[] { "Name" }, new int[] { android.R.id.text1 });
	            taetigkeitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            Utils.setCursorAdapter(spinTaetigkeit, taetigkeitAdapter);
	    	}
	    	finally {
	    		db.close();
	    	}
		}
		else {
			spinBauteil.setAdapter(null);
			spinBaubereich.setAdapter(null);
			spinTaetigkeit.setAdapter(null);
		}        
	}
	
	@Override
	public void btn_ok_onClick(View view) {
		this.timeBegin = (TimePicker) this.findViewById(R.id.time_begin);

		var leistung = new LeistungCollector(this);
		
		// An empty selection only shows a hint and keeps the activity open.
		if (this.mPersonalIds.length == 0) {
			Toast.makeText(this, "Wählen sie mindestens einen Mitarbeiter aus!", Toast.LENGTH_LONG).show();
		}
		else {
			var pgDialog = new ProgressDialog(this);
			pgDialog.setMessage("Zeiten werden aktualisiert...");
			pgDialog.show();

			// The time and the idents are read on the UI thread before the worker starts; the
			// worker then uses these captured values and the LeistungCollector created above.
			var chgTime2 = new Time(this.timeBegin.getCurrentHour(), this.timeBegin.getCurrentMinute());
			final var personalIdents = this.mPersonalIdents;

			new Thread(new Runnable() {
				public void run() {
					// Each staff member is processed in turn: their entries of the capture date
					// are loaded, the cursor is closed, and the entries are split at the change
					// time.
					int count = personalIdents.length;
					for (int pi=0;pi<count;pi++) {
						var personalIdent = personalIdents[pi];
						Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(personalIdent, null, mErfassungsdatum);
						var zeiten = Helper.loadPersonalZeiten(curZeiten).toArray(new PersonalZeit[curZeiten.getCount()]);
						curZeiten.close();

						divideTimesLeistung2(chgTime2, leistung, mSqlAdapter, zeiten, personalIdent); 
					}
					
					// Closing the dialog, the toast, the result and finish run back on the UI
					// thread after all staff are processed.
					runOnUiThread(new Runnable() {
						public void run() {
							pgDialog.cancel();
							pgDialog.dismiss();
							Toast.makeText(getContext(), "Wechsel erfolgreich.", Toast.LENGTH_SHORT).show();
							setActivityResult(RESULT_OK);
							TatWechselActivity.this.finish();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Applies the change time to one staff member's entries, touching only those flagged
	 * Angemeldet. Example with change time 10:00 and new Baustelle B: an entry 07:00–12:00 at A
	 * becomes 07:00–10:00 and loses Angemeldet since A differs from B, and a copy 10:00–12:00 at B
	 * with the form's Leistung is inserted as a new row. An entry 06:00–08:00 at A only loses
	 * Angemeldet, and an entry 11:00–12:00 is moved to B in place.
	 */
	private void divideTimesLeistung2(Time chgTime, LeistungCollector leistung, SQLiteAdapter db, PersonalZeit[] pzArray, String personalIdent) {
		for (var pz : pzArray) {
			if (pz.Angemeldet) {
				try {
					var baustellenIdent = this.getBaustellenIdent();
					if (pz.getEnde().isBefore(chgTime)) { 		// Zeiteintrag endet vor der neuen Zeit
						if (!pz.BaustellenIdent.equals(baustellenIdent))
						{
							pz.Angemeldet = false;
							db.updatePersonalZeitenEZ(pz);
						}
					}
					else if (pz.getBeginn().isBefore(chgTime) && pz.getEnde().isAfter(chgTime)) {	// Zeiteintrag muss geteilt werden
						// The clone is taken before setEnde, so the copy keeps the original end
						// time.
						var pz2 = (PersonalZeit) pz.clone();
						pz.setEnde(chgTime);
						if (!pz.BaustellenIdent.equals(baustellenIdent))
							pz.Angemeldet = false;
						db.updatePersonalZeitenEZ(pz);

						// The id is reset to -1 before insertion and then replaced by the id
						// returned from addPersonalZeitenEZ.
						pz2._id = -1L;
						pz2.setBeginn(chgTime);
						pz2.BaustellenIdent = baustellenIdent;
						pz2.BauteilIdent = leistung.getBauteilIdent();
						pz2.BaubereichIdent = leistung.getBaubereichIdent();
						pz2.TaetigkeitIdent = leistung.getTaetigkeitIdent();
						pz2.Text = leistung.getText();
						pz2.Angemeldet = true;
						pz2._id = db.addPersonalZeitenEZ(pz2, baustellenIdent, null, personalIdent, this.mErfassungsdatum);
					}
					else if (pz.getBeginn().isAfter(chgTime)){	// Zeiteintrag beginnt nach der neuen Zeit
						pz.BaustellenIdent = baustellenIdent;
						pz.BauteilIdent = leistung.getBauteilIdent();
						pz.BaubereichIdent = leistung.getBaubereichIdent();
						pz.TaetigkeitIdent = leistung.getTaetigkeitIdent();
						pz.Text = leistung.getText();
						db.updatePersonalZeitenEZ(pz);
					}
				}
				catch (Exception e) {
					// A failure on one entry shows a toast, and the loop goes on with the next
					// entry.
					e.printStackTrace();
					runOnUiThread(() -> Toast.makeText(this, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_LONG).show());
				}
			}
		}
	}
	
	@Override
	public void btn_cancel_onClick(View view) {
		this.setActivityResult(RESULT_CANCELED);
		this.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mPersonalAdapter != null)
			this.mPersonalAdapter.onSaveInstanceState(outState);
		// The selection, the begin time and the three spinner positions are saved; positions are
		// restored by index, so they only match if the spinners hold the same rows.
		outState.putLongArray("selected_personal_ids", this.mPersonalIds);
		outState.putInt("begin_hours", this.timeBegin.getCurrentHour());
		outState.putInt("begin_minutes", this.timeBegin.getCurrentMinute());

		var spinBauteil = (Spinner) findViewById(R.id.spin_bauteil);
		var spinBaubereich = (Spinner) findViewById(R.id.spin_baubereich);
		var spinTaetigkeit = (Spinner) findViewById(R.id.spin_taetigkeit);

		outState.putInt("spin_bauteil", spinBauteil.getSelectedItemPosition());
		outState.putInt("spin_baubereich", spinBaubereich.getSelectedItemPosition());
		outState.putInt("spin_taetigkeit", spinTaetigkeit.getSelectedItemPosition());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (this.mPersonalAdapter != null)
			this.mPersonalAdapter.onRestoreInstanceState(savedInstanceState);
		var personalIds = savedInstanceState.getLongArray("selected_personal_ids");
		// setPersonalList rebuilds the idents and the staff label from the restored ids.
		this.setPersonalList(personalIds);
		this.timeBegin.setCurrentHour(savedInstanceState.getInt("begin_hours"));
		this.timeBegin.setCurrentMinute(savedInstanceState.getInt("begin_minutes"));
		
		var spinBauteil = (Spinner) findViewById(R.id.spin_bauteil);
		var spinBaubereich = (Spinner) findViewById(R.id.spin_baubereich);
		var spinTaetigkeit = (Spinner) findViewById(R.id.spin_taetigkeit);

		spinBauteil.setSelection(savedInstanceState.getInt("spin_bauteil"));
		spinBaubereich.setSelection(savedInstanceState.getInt("spin_baubereich"));
		spinTaetigkeit.setSelection(savedInstanceState.getInt("spin_taetigkeit"));
	}
	
	private void setPersonalList(long[] personalIds) {
		this.mPersonalIds = personalIds;
		StringBuilder sb = new StringBuilder();
		// mPersonalIdents is rebuilt with one entry per id, in the same order, which the OK
		// button's worker relies on.
		this.mPersonalIdents = new String[personalIds.length];
		for (int i=0;i<personalIds.length;i++) {
			Cursor c = this.mSqlAdapter.getPersonal(personalIds[i]);
			c.moveToNext();
			this.mPersonalIdents[i] = c.getString(c.getColumnIndex("Ident"));
			// Each staff member adds one "Vorname Nachname" line to the label.
			sb.append(String.format("%s %s\n", c.getString(c.getColumnIndex("Vorname")), c.getString(c.getColumnIndex("Nachname"))));
			c.close();
		}
		if (sb.length() > 1)
			sb.setCharAt(sb.length() - 1, (char) 0);
		
		var tv_personal = (TextView) this.findViewById(R.id.txt_personal);
		// With no ids the label shows the prompt "<Bitte wählen>".
		tv_personal.setText(sb.length() > 0 ? sb.toString() : "<Bitte wählen>");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the staff picker (request 0) answers with staff; the Baustelle picker's result is
		// handled by the base class above.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			var personalIds = data.getExtras().getLongArray("selected_personal_ids");
			// The picked staff are stored as active for the current Baustelle before the label and
			// idents are updated.
			this.mSqlAdapter.setActivePersonal(this.getBaustellenId(), personalIds);
			this.setPersonalList(personalIds);
		}
	}

	@Override
	public String onSetTitle() {
		return "Tätigkeitswechsel";
	}
}
