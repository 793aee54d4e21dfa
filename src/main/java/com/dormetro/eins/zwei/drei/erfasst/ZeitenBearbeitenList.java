/*
 * Shows one person's recorded times for the capture date as a list, lets the user edit an entry in
 * a detail screen or mark it for deletion, and writes the changes to the database only on confirm.
 * onCreate loads the rows through mSqlAdapter into PersonalZeit objects and replaces the scroll
 * view with a ListView backed by ZeitItemsList. onActivityResult merges an edited copy back by _id
 * and clears its Synced flag. onPositiveButtonClicked rejects overlapping times, then updates
 * unsynced entries and deletes the queued ones. Both lists and the Synced flags are the shared
 * state that hasChanges reads to decide whether leaving needs confirmation.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.BaustelleChangedListener;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ZeitenBearbeitenList extends ZeitenActivity {
	/**
	 * Taken from the intent extra "personal_ident" and used as the key for the times query.
	 */
	private String mPersonalIdent = null;
	/**
	 * The same list object is passed to every new ZeitItemsList, so changing it and setting a
	 * fresh adapter refreshes the list.
	 */
	private ArrayList<PersonalZeit> mPersonalZeiten = null;
	/**
	 * Created on the first deletion; null means nothing was deleted, and queued entries leave the
	 * database only on confirm.
	 */
	private ArrayList<PersonalZeit> mPersonalZeitenToDelete = null;
	/**
	 * Copied from the PersonalStruct after the cursor loop and read by the adapter to build every
	 * list title.
	 */
	private String mPersonalID = null, mVorname = null, mNachname = null;
	private ListView lv;

	/**
	 * When true, the begin and end time buttons of each edit block are disabled.
	 */
	private boolean mDisableEditButton = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.common_activity_2);
		
		SystemSettings settings = new SystemSettings(getContext());
		// The time lock needs both conditions: capture interval 1 and the setting that blocks time
		// changes.
		if (settings.getErfassungsintervall() == 1 && settings.getZeitaenderungSperren()) mDisableEditButton = true;

		// Entferne alle Views
		LinearLayout list = (LinearLayout) findViewById(R.id.layout);
		list.removeAllViews();
		
		
		/* Lese Details aus Intent */
		Bundle extras = getIntent().getExtras(); 
		// Without extras nothing can be loaded, so the else branch finishes the activity.
		if (extras != null) {
			mPersonalIdent = extras.getString("personal_ident");	

			/* SQL - Abfrage */
			Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(mPersonalIdent, null, mErfassungsdatum);
			if (curZeiten.getCount() == 0) {
				curZeiten.close();
				Toast.makeText(getContext(), "Fehler: Ungültiges Personal oder Personal hat keine Zeiten!", Toast.LENGTH_LONG).show();
				finish();
			}
			// Number of saved per-entry bundles; only an index below it gets its "state_"+index
			// bundle.
			int cnt_children = 0;
			if (null != savedInstanceState) {
				cnt_children = savedInstanceState.getInt("cnt_children");
			}

			// One PersonalStruct is passed to every fromCursor call and afterwards read for ID and
			// names, which feed the titles.
			PersonalStruct ps = new PersonalStruct();
			View view = null;
			mPersonalZeiten = new ArrayList<PersonalZeit>();
			for (int index = 0; curZeiten.moveToNext(); index++) {
				PersonalZeit pz = PersonalZeit.fromCursor(curZeiten, ps);
				mPersonalZeiten.add(pz);
				
				Bundle state = null;
				if (cnt_children > index) {
					state = savedInstanceState.getBundle("state_"+index);
				}
				
				view = createEditView(pz, ps, state);
				setupView(view, pz, ps);
			}
			curZeiten.close();
			mPersonalID = ps.ID;
			mNachname = ps.Nachname;
			mVorname = ps.Vorname;
			
			// The scroll view is swapped for a ListView at the same child index; height 0 with
			// weight 1 lets it take the remaining space, which assumes the parent is a
			// LinearLayout.
			ScrollView scrollv = (ScrollView) findViewById(R.id.scrollView1);
			ViewGroup parent = (ViewGroup)scrollv.getParent();
			int idx = parent.indexOfChild(scrollv);
			parent.removeView(scrollv);

			lv = new ListView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			params.weight = 1;
			parent.addView(lv, idx, params);
			lv.setAdapter(new ZeitItemsList(this, mPersonalZeiten));
			// A tap opens the detail screen with the entry's id and a parcel copy; the list
			// position serves as request code, but the result is matched by _id.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View arg1,
						int position, long arg3) {
					Intent intent = new Intent(getContext(), ZeitenBearbeitenDetail.class);
					PersonalZeit pz = (PersonalZeit)adapter.getItemAtPosition(position);
					intent.putExtra("id", pz._id);
					intent.putExtra("item", pz);
					startActivityForResult(intent, position);
				}					
			});
			// A long press offers edit (item 0) or delete (item 1).
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> adapter,
						View arg1, final int position, long id) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
					
					// Eintrag 0: Bearbeiten, Eintrag 1: Löschen
					dlg.setItems(new String[] {"Bearbeiten", "Löschen"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							// Delete removes the entry by position and queues it, then sets a new
							// adapter. Example: with A, B, C, deleting position 1 leaves A, C, and
							// B waits in the delete list until confirm.
							if (which == 1) {
								if (mPersonalZeitenToDelete == null) {
									mPersonalZeitenToDelete = new ArrayList<PersonalZeit>();
								}
								PersonalZeit pz = mPersonalZeiten.remove(position);
								mPersonalZeitenToDelete.add(pz);
								lv.setAdapter(new ZeitItemsList(getContext(), mPersonalZeiten));
							}	
							if (which == 0) {
								Intent intent = new Intent(getContext(), ZeitenBearbeitenDetail.class);
								PersonalZeit pz = (PersonalZeit)adapter.getItemAtPosition(position);
								intent.putExtra("id", pz._id);
								intent.putExtra("item", pz);
								startActivityForResult(intent, position);
							}
						}						
					});
					
					dlg.create().show();
					// Returning true consumes the long press, so the click listener does not open
					// the detail screen as well.
					return true;
				}
			});
		} else {
			finish();
		}
	}
	
	/**
	 * Fills an edit block with the title, both time buttons, the Baustelle header, the Bauteil and
	 * Baubereich spinner selections and the note. With ID "42" the title reads "begin - end [42]
	 * Vorname Nachname"; with an empty ID the bracket part is left out.
	 */
	private void setupView(View view, PersonalZeit pz, PersonalStruct ps) {
		// Überschrift setzen
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		StringBuilder sbName = new StringBuilder();

		// Textfeld mit Zeiten belegen
		sbName.append(String.format("%s - %s ", pz.getBeginn().toString(), pz.getEnde().toString()));
		
		// Name anfügen 
		if (!TextUtils.isEmpty(ps.ID))
			sbName.append(String.format("[%s]",ps.ID));			
		sbName.append(String.format(" %s %s",ps.Vorname, ps.Nachname));
		
		txtTitle.setText(sbName);
		
		// Zeitbuttons setzen
		{
			// Only hour and minutes come from the entry; the date part comes from the current
			// date.
			Date tmpDate = new Date();
			tmpDate.setHours(pz.getBeginn().getHour());
			tmpDate.setMinutes(pz.getBeginn().getMinutes());
			setTimeToButton(view, R.id.time_begin, new Time(tmpDate));
			tmpDate.setHours(pz.getEnde().getHour());
			tmpDate.setMinutes(pz.getEnde().getMinutes());
			setTimeToButton(view, R.id.time_ende, new Time(tmpDate));
		}
		
		// Restliche SPinner setzen	
		{	
			setupBaustellenHeader(view, true, false);

			Spinner spin;
			spin = (Spinner)view.findViewById(R.id.spin_bauteil);
			SpinnerUtil.setSpinnerSelection(spin, "Ident", pz.BauteilIdent);

			spin = (Spinner)view.findViewById(R.id.spin_baubereich);
			SpinnerUtil.setSpinnerSelection(spin, "Ident", pz.BaubereichIdent);

			EditText txtText = (EditText)view.findViewById(R.id.txt_notiz);
			txtText.setText(pz.Text);
		}		
	}
	
	/**
	 * The returned entry is found by _id, its fields are copied onto the listed object and Synced
	 * is cleared, so hasChanges and the save step pick it up. The method returns after the first
	 * match. A missing match, a non-OK result or missing extras falls through to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && null != data && null != data.getExtras()) {
			PersonalZeit pzNew = (PersonalZeit) data.getParcelableExtra("result");
			for (final PersonalZeit pzTmp : mPersonalZeiten) {
				if (pzTmp._id == pzNew._id) {
					pzTmp.BaustellenIdent = pzNew.BaustellenIdent;
					pzTmp.GeraetIdent = pzNew.GeraetIdent;
					pzTmp.setBeginn(pzNew.getBeginn());
					pzTmp.setEnde(pzNew.getEnde());
					pzTmp.BauteilIdent = pzNew.BauteilIdent;
					pzTmp.FolgetagBuchung = pzNew.FolgetagBuchung;
					pzTmp.BaubereichIdent = pzNew.BaubereichIdent;
					pzTmp.TaetigkeitIdent = pzNew.TaetigkeitIdent;
					pzTmp.Text = pzNew.Text;
					
					pzTmp.Synced = false;
					lv.setAdapter(new ZeitItemsList(this, mPersonalZeiten));
					return;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Both lists are stored so unsaved edits and queued deletions survive recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("zeiten", mPersonalZeiten);
		outState.putParcelableArrayList("zeiten_delete", mPersonalZeitenToDelete);
	}	

	/**
	 * Replaces the lists built in onCreate with the saved ones; lv must already exist, which
	 * onCreate ensures only when extras were present.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mPersonalZeitenToDelete = savedInstanceState.getParcelableArrayList("zeiten_delete");
		mPersonalZeiten = savedInstanceState.getParcelableArrayList("zeiten");
		lv.setAdapter(new ZeitItemsList(this, mPersonalZeiten));
	}

	@Override
	public String onSetTitle() {
		return "Zeiten Bearbeiten";
	}
	
	/**
	 * Confirm checks every pair of entries with different _id for overlapping working time, so
	 * each pair is tested twice. Any overlap shows a toast and returns before anything is written.
	 * Otherwise unsynced entries are updated, queued ones deleted, and RESULT_OK is returned.
	 */
	@Override
	public void onPositiveButtonClicked() {
		for (final PersonalZeit pzUp : mPersonalZeiten) {
			for (final PersonalZeit pzDown : mPersonalZeiten) {
				if (pzDown._id != pzUp._id && pzUp.getArbeitszeit().intersects(pzDown.getArbeitszeit())) {
					// Zeitüberschneidung vorhanden, breche ab
					Toast.makeText(this, "Es sind Zeitüberschneidungen vorhanden!", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		for (final PersonalZeit pzTmp : mPersonalZeiten) {
			if (!pzTmp.Synced) {
				mSqlAdapter.updatePersonalZeitenEZ(pzTmp);
			}
		}
		if (mPersonalZeitenToDelete != null) {
			for ( final PersonalZeit pzTmp : mPersonalZeitenToDelete) {
				mSqlAdapter.deletePersonalZeitEZ(pzTmp._id);
			}
		}
		setActivityResult(RESULT_OK);
		finish();
	}

	/**
	 * With pending changes a dialog asks first: "Ja" finishes with RESULT_CANCELED, "Nein" only
	 * closes the dialog. Without changes the default back handling runs.
	 */
	@Override
	public void onBackPressed() {		
		if (this.hasChanges()) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
			dlg.setMessage("Es sind Änderungen vorhanden. Wollen Sie trotzdem abbrechen?");
			
			dlg.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					setActivityResult(RESULT_CANCELED);
					finish();
					return;
				}
			});
			dlg.setNegativeButton("Nein", null);
			dlg.create().show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Same confirmation as the back key, but without changes it finishes directly with
	 * RESULT_CANCELED.
	 */
	@Override
	public void onNegativeButtonClicked() {
		if (this.hasChanges()) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
			dlg.setMessage("Es sind Änderungen vorhanden. Wollen Sie trotzdem abbrechen?");

			dlg.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					setActivityResult(RESULT_CANCELED);
					finish();
					return;
				}
			});
			dlg.setNegativeButton("Nein", null);
			dlg.create().show();
		} else {
			setActivityResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * True when any entry has Synced false or at least one entry is queued for deletion; null
	 * lists count as no changes.
	 */
	protected boolean hasChanges() {
		if (mPersonalZeiten != null) {
			for  (final PersonalZeit tmpPz : mPersonalZeiten) {
				if (!tmpPz.Synced) return true;
			}
		}
		
		if (mPersonalZeitenToDelete != null && mPersonalZeitenToDelete.size() > 0) return true;
		
		return false;
	}

	/**
	 * Inflates a zeiten_block without a parent and gives it the same title and times as setupView.
	 * It also attaches a BaustelleChangedListener bound to this view and disables the time buttons
	 * under the edit lock.
	 */
	private View createEditView(PersonalZeit pz, PersonalStruct ps, Bundle state) {
		// Blocklayout erzeugen
		View view = getLayoutInflater().inflate(R.layout.zeiten_block, null);

		// Überschrift setzen
		TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
		StringBuilder sbName = new StringBuilder();

		// Textfeld mit Zeiten belegen
		sbName.append(String.format("%s - %s ", pz.getBeginn().toString(), pz.getEnde().toString()));
		
		// Name anfügen 
		if (!TextUtils.isEmpty(ps.ID))
			sbName.append(String.format("[%s]",ps.ID));			
		sbName.append(String.format(" %s %s",ps.Vorname, ps.Nachname));
		
		txtTitle.setText(sbName.toString());
		
		{
			Date tmpDate = new Date();
			tmpDate.setHours(pz.getBeginn().getHour());
			tmpDate.setMinutes(pz.getBeginn().getMinutes());
			setTimeToButton(view, R.id.time_begin, new Time(tmpDate));
			tmpDate.setHours(pz.getEnde().getHour());
			tmpDate.setMinutes(pz.getEnde().getMinutes());
			setTimeToButton(view, R.id.time_ende, new Time(tmpDate));
					
			setupBaustellenHeader(view, true, false);

			// Tracker für Baustellenänderung anhängen
			new BaustelleChangedListener(view, mSqlAdapter); 
		}
		
		if (mDisableEditButton) {
			View begin = (View)view.findViewById(R.id.time_begin);
			View end = (View)view.findViewById(R.id.time_ende);
			begin.setEnabled(false);
			end.setEnabled(false);
		}
		
		return view;
	}
	
	/**
	 * Builds a new PersonalZeit from a block's time buttons and the values LeistungCollector
	 * reads; _id and Synced are not set here.
	 */
	private PersonalZeit collectDataFromView(View view) {
		PersonalZeit pz = new PersonalZeit();
		final LeistungCollector leistung = new LeistungCollector(view);
		pz.setBeginn(getTimeFromButton(view, R.id.time_begin));
		pz.setEnde(getTimeFromButton(view, R.id.time_ende));
		pz.BaustellenIdent = leistung.getBaustelleIdent();
		pz.BauteilIdent = leistung.getBauteilIdent();
		pz.BaubereichIdent = leistung.getBaubereichIdent();
		pz.TaetigkeitIdent = leistung.getTaetigkeitIdent();
		pz.Text = leistung.getText();
		
		return pz;
	}	

	/**
	 * Adapter for the list rows. Text view id -1 is passed because getView is overridden and never
	 * calls the base implementation.
	 */
	protected class ZeitItemsList extends ArrayAdapter<PersonalZeit> {
		public ZeitItemsList(Context context, List<PersonalZeit> objects) {
			super(context, R.layout.zeiten_block_view, -1, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new one is inflated only when none is supplied.
			if (null == convertView)
				convertView = getLayoutInflater().inflate(R.layout.zeiten_block_view, null);
			TextView title = (TextView)convertView.findViewById(R.id.title);
			TextView baustelle = (TextView)convertView.findViewById(R.id.baustelle);
			TextView bauteil = (TextView)convertView.findViewById(R.id.bauteil);
			TextView baubereich = (TextView)convertView.findViewById(R.id.baubereich);
			TextView taetigkeit = (TextView)convertView.findViewById(R.id.taetigkeit);
			TextView text = (TextView)convertView.findViewById(R.id.text);

	        // The title uses the activity's person fields rather than per-entry data, since all
	        // rows belong to one person.
	        final PersonalZeit pz = (PersonalZeit)getItem(position);
	        Cursor tmp = null;
			
			StringBuilder sbName = new StringBuilder();
			// Textfeld mit Zeiten belegen
			sbName.append(String.format("%s - %s - ", pz.getBeginn().toString(), pz.getEnde().toString()));
			
			// Name anfügen 
			if (!TextUtils.isEmpty(mPersonalID))
				sbName.append(String.format("[%s]",mPersonalID));			
			sbName.append(String.format(" %s %s",mVorname, mNachname));
			title.setText(sbName);
						
			try {
				baustelle.setText("");
				// Baustelle lesen
				if (TextUtils.isEmpty(pz.GeraetIdent) && !TextUtils.isEmpty(pz.BaustellenIdent)) {
					tmp = mSqlAdapter.getBaustelle(pz.BaustellenIdent);
				} else if (!TextUtils.isEmpty(pz.GeraetIdent) && TextUtils.isEmpty(pz.BaustellenIdent)) {
					tmp = mSqlAdapter.getGeraet(pz.GeraetIdent);
				}
				
				// Label is "[ID] Name", or just the name when the row's ID is empty.
				if (tmp != null && tmp.moveToFirst()) {
					StringBuilder bstName = new StringBuilder();
					if (!TextUtils.isEmpty(tmp.getString(tmp.getColumnIndex("ID")))) {
						bstName.append("["+tmp.getString(tmp.getColumnIndex("ID"))+"] ");					
					}
					bstName.append(tmp.getString(tmp.getColumnIndex("Name")));
					baustelle.setText(bstName.toString());
				}
			} finally {
				if (tmp != null) tmp.close();
			}
			
					
			// Bauteil Anzeigen
			if (TextUtils.isEmpty(pz.BauteilIdent)) { 
				bauteil.setVisibility(View.GONE);			
			} else {
				bauteil.setVisibility(View.VISIBLE);			
				tmp = mSqlAdapter.getBauteil(pz.BauteilIdent);
				if ( tmp.moveToFirst()) {
					bauteil.setText(tmp.getString(tmp.getColumnIndex("Name")));
				}
				tmp.close();
			}
			

			// Baubereich Anzeigen
			if (TextUtils.isEmpty(pz.BaubereichIdent)) { 
				baubereich.setVisibility(View.GONE);			
			} else {
				baubereich.setVisibility(View.VISIBLE);			
				tmp = mSqlAdapter.getBaubereich(pz.BaubereichIdent);
				if ( tmp.moveToFirst()) {
					baubereich.setText(tmp.getString(tmp.getColumnIndex("Name")));
				}
				tmp.close();
			}
		

			// Tätigkeit Anzeigen
			if (TextUtils.isEmpty(pz.TaetigkeitIdent)) { 
				taetigkeit.setVisibility(View.GONE);			
			} else {
				taetigkeit.setVisibility(View.VISIBLE);			
				tmp = mSqlAdapter.getTaetigkeit(pz.TaetigkeitIdent);
				if ( tmp.moveToFirst()) {
					taetigkeit.setText(tmp.getString(tmp.getColumnIndex("Name")));
				}
				tmp.close();
			}
			
			
			// Text Anzeigen
			if (TextUtils.isEmpty(pz.Text)) {
				text.setVisibility(View.GONE);			
			} else {
				text.setVisibility(View.VISIBLE);			
				text.setText(pz.Text);
			}

			return convertView;
		}
		
	}
	
}
