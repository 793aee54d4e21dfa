/*
 * Edits one existing time block and returns it to the caller. The block is taken from the "item"
 * parcel in the start intent or, failing that, loaded by "id" from the database. It then fills the
 * time buttons, the site or device header, the component, area and activity spinners and the note.
 * On confirm, the inputs are checked and written back into that same object, which goes back as
 * the "result" extra. The time button texts and the LeistungCollector state are saved and restored
 * by hand across recreation. The private helpers fill and read a separately inflated zeiten_block
 * view.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.BaustelleChangedListener;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.util.Date;

public class ZeitenBearbeitenDetail extends ZeitenActivity {
	
	
	/**
	 * Read only by createEditView, where true disables the begin and end buttons of the inflated
	 * view; nothing in this class sets it.
	 */
	private boolean mDisableEditButton = false;
	/**
	 * The record being edited: set in onCreate, overwritten field by field in
	 * onPositiveButtonClicked and handed back as the result.
	 */
	private PersonalZeit pz = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses the registration layout, so its person picker and "add end" control are hidden
		// and the end row is forced visible, because a block always has both times.
		addInlayView(R.layout.zeiten_anmelden, false);
		setupBaustellenHeader(true);
		TimePickerUtil.prepareTimePickerButton(this, R.id.time, false);
		TimePickerUtil.prepareTimePickerButton(this, R.id.time_end, false);
		findViewById(R.id.personalwahl).setVisibility(View.GONE);
		findViewById(R.id.addEnd).setVisibility(View.GONE);
		findViewById(R.id.llEnde).setVisibility(View.VISIBLE);
		
		
		Intent startIntent = getIntent();	
		Bundle extras = startIntent.getExtras();
		// Without an "id" extra the screen closes at once, and the return keeps the code below
		// from running.
		if (extras == null || !extras.containsKey("id")) {
			finish();
			return;
		}
		
		// A parcelled record takes precedence; the database is queried only when no non-null
		// "item" is present, and only the first row is used.
		if (extras.containsKey("item") && extras.getParcelable("item") != null) {
			pz = extras.getParcelable("item");
		} else {
			Cursor cur = mSqlAdapter.getPersonalZeitEZ(extras.getLong("id"));
		    if (cur.moveToFirst()) {
		    	pz = PersonalZeit.fromCursor(cur, null);
			}
			cur.close();
		}
		
	    // Uhrzeiten setzen
	    setTimeToButton(R.id.time, pz.getBeginn());
	    setTimeToButton(R.id.time_end, pz.getEnde());
	    
	    Button btn = (Button)findViewById(R.id.btn_ok);
	    btn.setText("Übernehmen");
	    
	    // Only on a fresh start: after recreation the spinners and note keep their saved view
	    // state, and re-applying the stored values would overwrite the user's edits.
	    if (savedInstanceState == null) {
		    // Baustelle / Gerät auswählen
		    if (!TextUtils.isEmpty(pz.BaustellenIdent)) {
		        Cursor cur = mSqlAdapter.getBaustelle(pz.BaustellenIdent);
		        if (cur.moveToFirst()) {
		        	// changeBaustelle receives the row's "_id", not the ident, with the device
		        	// argument left null.
		        	changeBaustelle(cur.getLong(cur.getColumnIndex("_id")), null);
		        }
				cur.close();
		    } else if (!TextUtils.isEmpty(pz.GeraetIdent)) {
		        Cursor cur = mSqlAdapter.getGeraet(pz.GeraetIdent);
		        if (cur.moveToFirst()) {
		        	changeBaustelle(null, cur.getLong(cur.getColumnIndex("_id")));
		        }
				cur.close();
		    }
		    
		    // Baustellenbauteil auswählen.
		    Spinner spinBauteil = (Spinner)findViewById(R.id.spin_bauteil);
		    // Selects the spinner row whose "Ident" column equals the stored ident.
		    SpinnerUtil.setSpinnerSelection(spinBauteil, "Ident", pz.BauteilIdent);
		    
		    // Baubereich auswählen.
		    Spinner spinBaubereich = (Spinner)findViewById(R.id.spin_baubereich);
		    SpinnerUtil.setSpinnerSelection(spinBaubereich, "Ident", pz.BaubereichIdent);
		    
		    // Tätigkeit auswählen.
		    Spinner spinTaetigkeit = (Spinner)findViewById(R.id.spin_taetigkeit);
		    SpinnerUtil.setSpinnerSelection(spinTaetigkeit, "Ident", pz.TaetigkeitIdent);
		    
		    EditText txtText = (EditText)findViewById(R.id.txt_notiz);
		    txtText.setText(pz.Text);
	    }	
	}

    @Override
	protected void onStart() {
		super.onStart();
		

	    SystemSettings settings = new SystemSettings(this);
	    // Time changes are locked only when the capture interval setting is 1 and the lock flag is
	    // set; the null checks cover layouts without these buttons.
	    if (settings.getErfassungsintervall() == 1) {
	    	if (settings.getZeitaenderungSperren()) {
	    		View beginButton = findViewById(R.id.time);
	    		if (beginButton != null) beginButton.setEnabled(false);
	    		
	    		View endeButton = findViewById(R.id.time_end);
	    		if (endeButton != null) endeButton.setEnabled(false);
	    	}
	    }
	}
    
	
	@Override
	public void onBaustelleChanged(long id, String ident, String name) {
		// With a device, the info header is redrawn and the spinners are bound in device mode. For
		// a site, they are rebound only when the id differs from mLastBaustelleId, so reporting
		// the same site again keeps the current selections.
		if (mHasGeraetSelected) {
			setupBaustelleInfo(mBaustellenSelect, mGeraetId, null, true);
	        bindSpinnerEvents(this, mGeraetIdent, true);	    	 
		} else if (mLastBaustelleId != id) {
			bindSpinnerEvents(this, getBaustellenIdent(), false);
		}    	
	}
    
	/**
	 * Fills the component and area spinners for the given ident. Activities come from
	 * getTaetigkeitenCursor(ident, true) in device mode and from the site-specific filter
	 * otherwise; defaults are then restored through LeistungCollector. Any exception is only
	 * printed, so spinners can remain partly filled, and the adapter is closed in every case.
	 */
	public static void bindSpinnerEvents(Activity context, String baustellenIdent, boolean geraet) {
	    Spinner spinTaetigkeit = (Spinner)context.findViewById(R.id.spin_taetigkeit);
	    // Baustellendaten und Tätigkeiten laden
	    SQLiteAdapter db = SQLiteAdapter.getInstance(context);
	    try {
	        SpinnerUtil.bindBaustellenBauteile(baustellenIdent, context.findViewById(android.R.id.content), db);
	        SpinnerUtil.bindBaustellenBaubereiche(baustellenIdent, context.findViewById(android.R.id.content), db);
	        // Tätigkeiten in Abhängigkeit der gewählten Baustelle filtern.
	        if (geraet) {
	        	Cursor curTaetigkeiten = db.getTaetigkeitenCursor(baustellenIdent, true);
	        	SpinnerUtil.fillSpinnerData(curTaetigkeiten, spinTaetigkeit);	        	
	        } else {
	        	SpinnerUtil.fillBaustellenTaetigkeiten(baustellenIdent, spinTaetigkeit, db);
	        }
	        
	        LeistungCollector leistung = new LeistungCollector(context);
	        leistung.restoreDefaults();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	    	if (db != null) db.close();
	    }
	}

	/**
	 * Fills an inflated block view from pz and ps: the title reads "begin - end - first name last
	 * name", followed by the two time buttons, the header, the component and area spinners and the
	 * note.
	 */
	private void setupView(View view, PersonalZeit pz, PersonalStruct ps) {
    	// Titel mit den Daten der Mitarbeiter setzen
    	TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
    	txtTitle.setText(
    			String.format("%s - %s - %s %s", 
    					pz.getBeginn().toString(), 
    					pz.getEnde().toString(), 
    					ps.Vorname, ps.Nachname
    			)
    	);
    	
    	// Uhrzeiten setzen
    	Date tmpDate = new Date();
    	
    	// The Date starts as the current moment, and only its hours and minutes are replaced, so a
    	// begin of 07:30 becomes today 07:30. The same Date is then reused for the end.
    	tmpDate.setHours(pz.getBeginn().getHour());
    	tmpDate.setMinutes(pz.getBeginn().getMinutes());
    	setTimeToButton(view, R.id.time_begin, new Time(tmpDate));
    	
    	tmpDate.setHours(pz.getEnde().getHour());
    	tmpDate.setMinutes(pz.getEnde().getMinutes());
    	setTimeToButton(view, R.id.time_ende, new Time(tmpDate));
    	
    	setupBaustellenHeader(view, false, false);
    	
    	// Baustellenbauteil auswählen.
    	Spinner spinBauteil = (Spinner)view.findViewById(R.id.spin_bauteil);    	
    	SpinnerUtil.setSpinnerSelection(spinBauteil, "Ident", pz.BauteilIdent);
    	
    	// Baubereich auswählen.
    	Spinner spinBaubereich = (Spinner)view.findViewById(R.id.spin_baubereich);    	
    	SpinnerUtil.setSpinnerSelection(spinBaubereich, "Ident", pz.BaubereichIdent);
    	
	    EditText txtText = (EditText)view.findViewById(R.id.txt_notiz);
	    txtText.setText(pz.Text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Button captions are not part of the buttons' saved state, so they are stored as text
		// under "time_begin" and "time_end" next to the "leistung" bundle.
		outState.putBundle("leistung", new LeistungCollector(this).getStateBundle(true));
		// By default, only the view with an ID is saved (InstanceState)
		Button time_begin = (Button)findViewById(R.id.time);
		outState.putString("time_begin", time_begin.getText().toString());
		Button time_end = (Button)findViewById(R.id.time_end);
		outState.putString("time_end", time_end.getText().toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// By default, only the view with an ID is restored (InstanceState)
		LeistungCollector leistung = new LeistungCollector(this);
		// The keys and the true flag mirror onSaveInstanceState, so both methods must change
		// together.
		leistung.restoreStateFromBundle(savedInstanceState.getBundle("leistung"), true);
		
		Button time_begin = (Button)findViewById(R.id.time);
		time_begin.setText(savedInstanceState.getString("time_begin"));
		Button time_end = (Button)findViewById(R.id.time_end);
		time_end.setText(savedInstanceState.getString("time_end"));
	}

	@Override
	public String onSetTitle() {
		return "Zeitblock Bearbeiten";
	}

	@Override
	public void onPositiveButtonClicked() {
		// Checks run in this order: site or device, then activity, then times. Each failure only
		// shows a toast and leaves the screen open.
		if ((getBaustellenIdent() != null && getBaustellenIdent().length() != 0) || mHasGeraetSelected) {
			LeistungCollector leistung = new LeistungCollector(getContext());
			if (leistung.getTaetigkeitIdent() != null && leistung.getTaetigkeitIdent().length() != 0) {
				// Both times are read back from the button captions, not from pz.
				Time beginTime = leistung.getTimeFromButton(R.id.time);
				Time endTime = leistung.getTimeFromButton(R.id.time_end);					
				
				// An end earlier than the begin means the block crosses midnight. Webservice
				// versions below 3.0.5 reject this. Newer ones accept it only when the end is
				// exactly 00:00: 22:00–00:00 passes, 22:00–01:00 is rejected because 01:00 is
				// after Time.Zero.
				if (endTime.compareTo(beginTime) < 0) {
					// Zeiten über Mitternacht erst ab Webservice-Version 3.0.5
					SystemSettings sysSettings = new SystemSettings(getContext());
					VersionNumber versionNum = new VersionNumber(sysSettings.getWebserviceVersion());
					// A negative result means the stored version is older than 3.0.5.
					if (versionNum.compare(new int[] {3, 0, 5}) < 0) {
						Toast.makeText(getContext(), 
								"Das Ende ist kleiner als/gleich Beginn! Bitte korrigieren!", Toast.LENGTH_LONG).show();
						return;
					} else if (endTime.isAfter(Time.Zero)) {
						Toast.makeText(getContext(), 
								"Das Ende darf nur bis 00:00 Uhr gehen! Bitte korrigieren!", Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// Site and device are mutually exclusive on the record, so whichever is not chosen
				// is cleared.
				if (mHasGeraetSelected) {
					pz.GeraetIdent = mGeraetIdent;
					pz.BaustellenIdent = null;
				} else {
					pz.BaustellenIdent = getBaustellenIdent();
					pz.GeraetIdent = null;
				}
				pz.setBeginn(beginTime);
				pz.setEnde(endTime);
				pz.BauteilIdent = leistung.getBauteilIdent();
				pz.BaubereichIdent = leistung.getBaubereichIdent();
				pz.TaetigkeitIdent = leistung.getTaetigkeitIdent();
				pz.Text = leistung.getText();
				
				Intent resultIntent = new Intent();
				// The same pz instance is returned, so fields this screen never touches keep their
				// loaded values.
				resultIntent.putExtra("result", pz);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				Toast.makeText(this, "Wählen sie eine Tätigkeit!", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Wählen sie eine Baustelle!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onNegativeButtonClicked() {
		// Cancelling returns RESULT_CANCELED with no data, leaving the caller's record unchanged.
		setActivityResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Builds a zeiten_block view with the same title and times as setupView. It also has its own
	 * site spinner, driven by a BaustelleChangedListener and filled with the current user's sites
	 * for mErfassungsdatum. Selections come from pz on a fresh start, or from the "bauteil",
	 * "baubereich", "taetigkeit" and "baustelle" keys of state.
	 */
	private View createEditView(PersonalZeit pz, PersonalStruct ps, Bundle state) {
		View view = getLayoutInflater().inflate(R.layout.zeiten_block, null);
		
		// Titel mit den Daten der Mitarbeiter setzen
    	TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
    	txtTitle.setText(
    			String.format("%s - %s - %s %s", 
    					pz.getBeginn().toString(), 
    					pz.getEnde().toString(), 
    					ps.Vorname, ps.Nachname
    			)
    	);
    	    	
    	// Uhrzeiten setzen
    	Date tmpDate = new Date();    	
    	tmpDate.setHours(pz.getBeginn().getHour());
    	tmpDate.setMinutes(pz.getBeginn().getMinutes());
    	setTimeToButton(view, R.id.time_begin, new Time(tmpDate));
    	
    	tmpDate.setHours(pz.getEnde().getHour());
    	tmpDate.setMinutes(pz.getEnde().getMinutes());
    	setTimeToButton(view, R.id.time_ende, new Time(tmpDate));
    	
    	setupBaustellenHeader(view, false, false);
    	    	    	
    	// Baustellendaten und Tätigkeiten laden
    	Spinner spinBaustellen = (Spinner)view.findViewById(R.id.spin_baustelle);
    	BaustelleChangedListener bstChgListener = new BaustelleChangedListener(view, mSqlAdapter);
    	spinBaustellen.setOnItemSelectedListener(bstChgListener);
	    Cursor curBaustellen = mSqlAdapter.getBaustellenByPersonal(new SystemSettings(this).getUserIdent(), null, mErfassungsdatum);
	    SpinnerUtil.fillSpinnerData(curBaustellen, spinBaustellen);
	    
	    if (state == null) {
    	    // Baustellenbauteil auswählen.
	    	bstChgListener.setSelection(pz.BauteilIdent, pz.BaubereichIdent, pz.TaetigkeitIdent);
	    	SpinnerUtil.setSpinnerSelection(spinBaustellen, "Ident", pz.BaustellenIdent);
	    } else {
	    	bstChgListener.setSelection(
	    			state.getString("bauteil"), 
	    			state.getString("baubereich"), 
	    			state.getString("taetigkeit"));
	    	SpinnerUtil.setSpinnerSelection(spinBaustellen, "Ident", state.getString("baustelle"));
	    	
	    	LeistungCollector leistung = new LeistungCollector(view);
		    leistung.restoreStateFromBundle(state, false);
	    }
	    
	    // Only the inflated view's begin and end buttons are affected, not R.id.time and
	    // R.id.time_end of the main layout.
	    if (mDisableEditButton) {
	    	View begin = view.findViewById(R.id.time_begin);
	    	View end = view.findViewById(R.id.time_ende);
	    	begin.setEnabled(false);
	    	end.setEnabled(false);
	    }
	    	
	    return view;
	}
	
	/**
	 * Returns a new PersonalZeit holding only the values shown in the view: the times, the site,
	 * component, area and activity idents and the note. GeraetIdent and any other field of the
	 * record keep the defaults of the no-argument constructor.
	 */
	private PersonalZeit collectDataFromView(View view) {
		PersonalZeit pz = new PersonalZeit();
		LeistungCollector leistung = new LeistungCollector(view);
		
		pz.setBeginn(getTimeFromButton(view, R.id.time_begin));
		pz.setEnde(getTimeFromButton(view, R.id.time_ende));
		pz.BaustellenIdent = leistung.getBaustelleIdent();
		pz.BauteilIdent = leistung.getBauteilIdent();
		pz.BaubereichIdent = leistung.getBaubereichIdent();
		pz.TaetigkeitIdent = leistung.getTaetigkeitIdent();
		pz.Text = leistung.getText();
		return pz;
	}
}
