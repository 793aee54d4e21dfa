/*
 * Lets the user set work time blocks for a group of personnel at one Baustelle on the capture
 * date, then writes them per person to the database. The blocks live in mPersonalZeit, shown
 * through TimesDetailsAdapter. When not editing, they are seeded from the Baustelle's working
 * hours for today's weekday, and TimesEditActivity results add or replace single blocks. The
 * selected personnel ids end up in mPersonalIds, and setPersonalList turns them into
 * mPersonalIdents, which the save step iterates. On save, a background thread matches each
 * person's stored Angemeldet rows to the Angemeldet blocks by index: it updates the overlapping
 * rows, then adds or deletes the rest.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.Helper;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class TimesDetailsActivity extends CommonActivity 
{
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each value
	 * must stay distinct.
	 */
	public static final int REQUEST_NEW_TIMES = 256;
	public static final int REQUEST_EDIT_TIMES = 512;
	public static final int REQUEST_TAT_WECHSEL = 768;
	public static final int REQUEST_PERSONAL = 1024;
	
	private TimesDetailsAdapter mTimesAdapter = null;
	
	/**
	 * Personnel ids passed in by the caller under personal_selection_items; while editing, they
	 * are used when mPersonalIds is empty, and they are saved across recreation.
	 */
	private long[] mPersonalItems = null;
	private long[] mPersonalIds = null;  // this is the current list of personal ids
	private String[] mPersonalIdents = null;  // this is the current list of personal idents
	/**
	 * The same list instance is handed to every new TimesDetailsAdapter, so adapter deletes and
	 * activity edits act on one list until onRestoreInstanceState replaces it.
	 */
	private ArrayList<PersonalZeit> mPersonalZeit = new ArrayList<PersonalZeit>();
	private boolean mEditing = false;
	/**
	 * Set by onRestoreInstanceState so that the next loadActivePersonal keeps the restored
	 * mPersonalIds instead of reloading them; it is reset after one use.
	 */
	private boolean mPreventDefaultPersonal = false;
	
	/*
	 * Opens the clicked time entry for editing
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			Intent intent = new Intent(getContext(), TimesEditActivity.class);
			intent.putExtra("edit", true);
			// the list has two header views
			PersonalZeit editTime = (PersonalZeit)mTimesAdapter.getItem(position-2);
			intent.putExtra("edit_time", editTime);
			// The index is sent back as edit_position so that onActivityResult can replace the
			// same entry; for example, list position 3 is entry 1.
			intent.putExtra("edit_position", position-2);
			getContext().startActivityForResult(intent, REQUEST_EDIT_TIMES);
		}		
	};
	
	/**
	 * Builds the list with the common header and the times header, reads the caller's extras and
	 * wires up the personnel picker; the adapter is attached later, in onBaustelleChanged or after
	 * an edit result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
														
		// setup the list header
		ListView lv = (ListView)findViewById(R.id.list);
		
		// add common header items
		addCommonHeader(lv, true);
				
		// inflate the header
		View headerView = this.getLayoutInflater().inflate(R.layout.times_details_header, null);
		// add the list header
		lv.addHeaderView(headerView, null, false);
				
		// set null adapter
		lv.setAdapter(null);
		
		// call our parent method
		setupBaustellenHeader(false); 	
		
		// onNegativeButtonClicked opens TatWechselActivity with this screen's launch extras.
		this.setNegativeButton("Wechseln");
		
		// inflate the intent data
	 	Bundle extras = this.getIntent().getExtras();	 	
	 	if (extras != null)
	 	{	 		
	 		mPersonalItems = extras.getLongArray("personal_selection_items");
	 		// Both fields start from the caller's selection; loadActivePersonal or the picker
	 		// result replaces mPersonalIds later.
	 		mPersonalIds = mPersonalItems;	 		
	 		mEditing = extras.getBoolean("edit_item", false);
	 		 			
	 		String baustelleIdentV1 = extras.getString("selected_baustelle_ident_v1");
	 		
	 		// When present, the caller's blocks replace the empty list; onBaustelleChanged keeps
	 		// them only in edit mode.
	 		if (extras.containsKey("personal_zeiten"))
	 			mPersonalZeit = extras.getParcelableArrayList("personal_zeiten");
	 		
	 		if (baustelleIdentV1 != null)
	 			preselectBaustelle(baustelleIdentV1);
	 		
	 		if (mEditing) 	
	 			this.disableBaustelleSelection();
	 	}
	 	
	 	TextView btnPersonal = (TextView)this.findViewById(R.id.txt_personal);
	 	btnPersonal.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				Cursor curPersonal = mSqlAdapter.getBaustellenPersonalCursor(getBaustellenId(), false, mErfassungsdatum);
											 		
				// setup a list of selected items
				int colId = curPersonal.getColumnIndex("_id");
				
				long[] ls = mPersonalItems;
				long[] tmpPersonalItems = new long[curPersonal.getCount()];
				int i = 0;
				while (curPersonal.moveToNext())
				{
					long pId = curPersonal.getLong(colId);
					tmpPersonalItems[i++] = pId;
				}
											
				curPersonal.close();
			
				// show the personal selection
		 		Intent intent = new Intent(getContext(), PersonalActivity.class);			 
		 		// The picker receives the current selection and the Baustelle; its result comes
		 		// back as REQUEST_PERSONAL in onActivityResult.
		 		if (mPersonalIds != null)
		 			intent.putExtra("selected_personal_ids", mPersonalIds);
		 		intent.putExtra("baustelle_id", getBaustellenId());
		 		intent.putExtra("baustelle_ident", getBaustellenIdent());
		 		intent.putExtra("selected_personal_ids", mPersonalIds);
		 		startActivityForResult(intent, REQUEST_PERSONAL);
			}
		});
		
		lv.setOnItemClickListener(mItemClickListener);
		
		// check if we show an edit item
		if (!mEditing)
		{
			// For a new entry the cancel button is disabled; the null check covers layouts without
			// it.
			View vv = findViewById(R.id.btn_cancel);
			if (vv != null)
			{
				vv.setEnabled(false);
			}
		}
	}
	
	/**
	 * Runs when the Baustelle selection changes. It reloads the personnel, then clears the blocks
	 * for an empty ident; for a new entry it refills them from the Baustelle's default times,
	 * while in edit mode the existing blocks stay. A fresh adapter over the same list is then set
	 * on the ListView.
	 */
	@Override
	public void onBaustelleChanged(long baustellenId, 
            String baustellenIdent, String baustellenName)
	{
		loadActivePersonal();
		
		if (baustellenIdent == null || baustellenIdent.length() == 0)
		{				
			mPersonalZeit.clear();			
		}
		else
		{
			// check if we must load the default times
			if (!mEditing)
			{
				// clear the time array
				mPersonalZeit.clear();
				// set the default times				
				setDefaultTimes(baustellenId);	
			}
		}
		
		ListView lv = (ListView)this.findViewById(R.id.list);
		mTimesAdapter = new TimesDetailsAdapter(TimesDetailsActivity.this, mPersonalZeit);
		lv.setAdapter(mTimesAdapter);
	}
	
	/**
	 * Decides mPersonalIds and shows them. In edit mode it keeps the Baustelle's personnel for the
	 * capture date that are also in the current selection, or in the caller's selection when that
	 * is empty; with no selection at all it keeps all of them. Otherwise it takes the Baustelle's
	 * active personnel. Without a selected Baustelle the result is an empty array.
	 */
	private void loadActivePersonal()
	{
		if (!mPreventDefaultPersonal)
		{
			ArrayList<Long> persArray = new ArrayList<Long>();
			if (mEditing && hasBaustelleSelected())
			{
				Cursor curSel = mSqlAdapter.getBaustellenPersonalCursor(getBaustellenId(), false, mErfassungsdatum);
				int colId = curSel.getColumnIndex("_id");			
				
				long[] tmpPersonalIds = mPersonalIds;
				if (tmpPersonalIds == null || tmpPersonalIds.length == 0)
					tmpPersonalIds = mPersonalItems;
				
				if (tmpPersonalIds != null)
				{
					while (curSel.moveToNext())
					{
						long pId = curSel.getLong(colId);
						
						// Linear match against the selection, with the order following the cursor;
						// for example, cursor 3,5,8 with selection 5,9 gives [5].
						for (long itemId: tmpPersonalIds)
						{
							if (pId == itemId)
							{
								persArray.add(pId);
								break;
							}
						}
					}
				}
				else
				{
					while (curSel.moveToNext())
					{
						long pId = curSel.getLong(colId);
						persArray.add(pId);
					}
				}
				
				curSel.close();
			}
			else if (hasBaustelleSelected())
			{
				Cursor curSel = mSqlAdapter.getActivePersonal(getBaustellenId(), false);
				int count = curSel.getCount();
				
				// No active personnel are stored for this Baustelle, so the Baustelle's Erfasser
				// list is used instead.
				if (count == 0)
				{
					curSel.close();
					curSel = mSqlAdapter.getBaustellenErfasserCursor(this.getBaustellenId());
				}
				
				int colId = curSel.getColumnIndex("_id");
								
				while(curSel.moveToNext())
				{
					long pId = curSel.getLong(colId);
					persArray.add(pId);
				}
				 
				curSel.close();
			}
			
			
			// An empty list yields a zero-length array, so setPersonalList shows the placeholder
			// text.
			mPersonalIds = new long[persArray.size()];
			int i = 0;
			for (Long id: persArray)
				mPersonalIds[i++] = id;
		}
		else
		{
			// Skips the reload once after a restore; the restored mPersonalIds are shown below.
			mPreventDefaultPersonal = false;
		}		
		
		setPersonalList(mPersonalIds);
	}
		
	/**
	 * Appends the Baustelle's working hours for today's weekday to mPersonalZeit. Each block is
	 * tagged with the Allgemein Baubereich, the Allgemein Bauteil and the Sonstige Taetigkeit.
	 * Blocks that have already ended are dropped, and a block in progress starts at the current
	 * time as prepared with the capture interval. Callers clear the list first.
	 */
	private void setDefaultTimes(long id)
	{	
		Cursor curTimes = mSqlAdapter.getBaustellenArbeitszeitenCursor(id, TimePickerUtil.getDayOfWeek());
		// Read the rows now: each lookup below closes the database, which ends an unread cursor.
		curTimes.getCount();
	
		// get column indexes
		int colBeginn = curTimes.getColumnIndex("Beginn");
		int colEnde = curTimes.getColumnIndex("Ende");
				
		PersonalZeit pz = null;
		
		// get the erfassungsintervall from the system settings
		int intervall = new SystemSettings(getContext()).getErfassungsintervall();
				
		// The three idents are looked up once and shared by every default block.
		String baubereichIdent = mSqlAdapter.getBaubereicheIdent("Allgemein", 
				getBaustellenIdent(), true);
		String bauteilIdent = mSqlAdapter.getBauteileIdent("Allgemein", 
				getBaustellenIdent(), true);
		String taetigkeitIdent = mSqlAdapter.getTaetigkeitenIdent("Sonstige", true);
				
		// Example: with rows 07:00-12:00 and 13:00-16:00 and a prepared time of 10:15, the result
		// is 10:15-12:00 and 13:00-16:00; a row 06:00-09:00 is dropped.
		Time now = new Time(TimePickerUtil.prepareTimeUp(new Date(), intervall));
		while(curTimes.moveToNext())
		{
			pz = new PersonalZeit();
			pz.setBeginn(new Time(curTimes.getString(colBeginn)));
			pz.setEnde(new Time(curTimes.getString(colEnde)));
			pz.BaubereichIdent = baubereichIdent;
			pz.BauteilIdent = bauteilIdent;
			pz.TaetigkeitIdent = taetigkeitIdent;
									
			// A block whose end equals the current time matches neither branch and is dropped.
			if (pz.getBeginn().compareTo(now) >= 0)
			{
				// insert only the ones that are in the future
				mPersonalZeit.add(pz);
			}
			else if (pz.getBeginn().isBefore(now) && pz.getEnde().isAfter(now))
			{
				// current time is inside the interval, reset the beginn time
				pz.setBeginn(now);	
				mPersonalZeit.add(pz);
			}
						
		}
		
		curTimes.close();		
				
		// The list is ordered by start time rather than by cursor order.
		sortPersonalZeit();
	}
	
	/**
	 * Stores the ids and builds the parallel mPersonalIdents array plus the label text, one
	 * "Vorname Nachname" line per person found. An id without a row leaves a null ident at its
	 * index and adds no line. Any exception, including one from a null array, is printed, and the
	 * label is then left unchanged.
	 */
	private void setPersonalList(long[] personalIds)
	{
		try
		{
			mPersonalIds = personalIds;
			StringBuilder sb = new StringBuilder();
			mPersonalIdents = new String[personalIds.length];
			for (int i = 0; i < personalIds.length; i++)
			{
				Cursor c = mSqlAdapter.getPersonal(personalIds[i]);
				if (c.moveToFirst())
				{
					int colIdx = c.getColumnIndex("Ident");
					mPersonalIdents[i] = c.getString(colIdx);
					
					sb.append(String.format("%s %s\n", 
							c.getString(c.getColumnIndex("Vorname")),
							c.getString(c.getColumnIndex("Nachname"))));
				}
				c.close();
			}		
			
			// blank out the last \n
			if ( sb.length() > 1)
				sb.setLength(sb.length() - 1);
			
			TextView tv_personal = (TextView)findViewById(R.id.txt_personal);
			tv_personal.setText(sb.length() > 0 ? sb.toString() : "<Bitte wählen>");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Delete handler for a row button. getView stores the row position as the button's view id, so
	 * getId gives the list index. After confirmation, the adapter removes the block from the
	 * shared list, and a hint appears when no blocks are left.
	 */
	public void btn_delete_onClick(View view)
	{		
		final int position = view.getId();
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("Zeit entfernen");
		build.setMessage("Möchten sie die gewählte Zeit entfernen?");		
		build.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{				
				int itemsLeft = mTimesAdapter.deletePersonalZeiten(position);
				if(itemsLeft == 0)
				{
					Toast.makeText(getContext(), 
							"Sie haben alle Zeiten in dem Block entfernt.", 
							Toast.LENGTH_LONG).show();
				}
			}
		});		
		build.setNegativeButton("Nein", null);		
		build.create().show();
	}
	
	@Override
	public void onPositiveButtonClicked() 
	{
		try
		{
			// Saving needs at least one resolved person and a Baustelle; each failed check shows a
			// toast and returns.
			if (mPersonalIdents == null || mPersonalIdents.length == 0)
			{
				Toast.makeText(this, "Wählen sie das Personal!", Toast.LENGTH_SHORT).show();
				return;
			}
			else if (getBaustellenIdent() == null || getBaustellenIdent().length() == 0)
			{
				Toast.makeText(this, "Wählen sie eine Baustelle!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The database work runs on a separate thread while the dialog is shown; only after
			// all persons are written does runOnUiThread close the dialog and finish with
			// RESULT_OK.
			final ProgressDialog pgDialog = new ProgressDialog(this);
			pgDialog.setMessage("Zeiten werden aktualisiert...");
			pgDialog.show();
			
			Thread t = new Thread(new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{
						int count = mPersonalIdents.length;
						for (int pi = 0; pi < count; pi++)
						{
							String personalIdent = mPersonalIdents[pi];
							
							Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(personalIdent, 
									getBaustellenIdent(), mErfassungsdatum);
							
							// turn the cursor into a personal zeiten array
							PersonalZeit[] zeiten = Helper.loadPersonalZeiten(curZeiten).toArray(new PersonalZeit[curZeiten.getCount()]);
							curZeiten.close();
							
							// filter only the angemeldet records
							ArrayList<PersonalZeit> zeitenFiltered = new ArrayList<PersonalZeit>();
							for (int i = 0; i < zeiten.length; i++)
							{								
								if (zeiten[i].Angemeldet)
									zeitenFiltered.add(zeiten[i]);
							}
							zeiten = zeitenFiltered.toArray(new PersonalZeit[zeitenFiltered.size()]);
														
							// Only Angemeldet blocks are written, and both sides are filtered the
							// same way, so stored rows and blocks are paired index by index.
							ArrayList<PersonalZeit> mPersonalZeitFiltered = new ArrayList<PersonalZeit>();
							for (PersonalZeit pz: mPersonalZeit)
							{								
								if (pz.Angemeldet)
									mPersonalZeitFiltered.add(pz);
							}								
							
							// check the counts
							if (zeiten == null ||zeiten.length == 0)							
							{
								// we have not saved record for this person, insert all records
								for (PersonalZeit pz: mPersonalZeitFiltered)
								{
									mSqlAdapter.addPersonalZeitenEZ(pz, getBaustellenIdent(), null, 
											personalIdent, mErfassungsdatum);
								}
							}
							else if (zeiten.length > mPersonalZeitFiltered.size())
							{
								// The i-th stored row takes the values of the i-th block, so the
								// ascending start-time order from sortPersonalZeit decides the
								// pairing.
								for (int i = 0; i < mPersonalZeitFiltered.size(); i++)
								{									
									PersonalZeit pz = zeiten[i];
									pz.copyZeitLesitung(mPersonalZeitFiltered.get(i));
									mSqlAdapter.updatePersonalZeitenEZ(pz);										
								}
								
								for (int i = mPersonalZeitFiltered.size(); i < zeiten.length; i++)
								{
									mSqlAdapter.deletePersonalZeitEZ(zeiten[i]._id);
								}						
							}
							else if (zeiten.length < mPersonalZeitFiltered.size())
							{
								for (int i = 0; i < zeiten.length; i++)
								{
									PersonalZeit pz = zeiten[i];
									pz.copyZeitLesitung(mPersonalZeitFiltered.get(i));
									mSqlAdapter.updatePersonalZeitenEZ(pz);	
								}
								
								for (int i = zeiten.length; i < mPersonalZeitFiltered.size(); i++)
								{									
									mSqlAdapter.addPersonalZeitenEZ(mPersonalZeitFiltered.get(i), 
											getBaustellenIdent(), null, 
											personalIdent, mErfassungsdatum);
								}										
							}
							else
							{
								// Equal counts: each stored row is updated in place.
								for (int i = 0; i < mPersonalZeitFiltered.size(); i++)
								{
									PersonalZeit pz = zeiten[i];
									pz.copyZeitLesitung(mPersonalZeitFiltered.get(i));
									mSqlAdapter.updatePersonalZeitenEZ(pz);									
								}
							}
						}
						
						runOnUiThread(new Runnable(){
												
							@Override
							public void run()
							{								
								pgDialog.hide();
								pgDialog.dismiss();
								setActivityResult(RESULT_OK);
								finish();
							}
						});
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
			
			t.start();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Forwards this screen's launch extras unchanged; an OK result from there also finishes this
	 * screen through REQUEST_TAT_WECHSEL.
	 */
	@Override
	public void onNegativeButtonClicked() 
	{
		Bundle parentExtras = this.getIntent().getExtras();
		Intent intent = new Intent(this.getContext(), TatWechselActivity.class);
		intent.putExtras(parentExtras);
		startActivityForResult(intent, REQUEST_TAT_WECHSEL);
	}
	
	/**
	 * Opens the time editor with the caller's extras; the returned block is appended under
	 * REQUEST_NEW_TIMES.
	 */
	public void btn_neue_zeit_onClick(View view)
	{
		Bundle parentExtras = this.getIntent().getExtras();
		Intent intent = new Intent(this.getContext(), TimesEditActivity.class);
		intent.putExtras(parentExtras);
		startActivityForResult(intent, REQUEST_NEW_TIMES);
	}
		
	/**
	 * Unlike the negative button, this passes the current personnel selection and Baustelle ident
	 * instead of the launch extras.
	 */
	public void btn_change_tat_onClick(View v)
	{ 
		Intent intent = new Intent(this.getContext(), TatWechselActivity.class);
		intent.putExtra("personal_selection_items", mPersonalIds);
		intent.putExtra("baustelle_ident", this.getBaustellenIdent());
 		startActivityForResult(intent, REQUEST_TAT_WECHSEL);
	}
	
	public void btn_change_baustelle_onClick(View v)
	{		
		Toast.makeText(this, "Hier gibt's noch nichts.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * A Baustelle id of zero or more is required; otherwise only a toast is shown.
	 */
	public void btn_add_time_onClick(View v)
	{
		if (this.getBaustellenId() >= 0)
		{		
			Intent intent = new Intent(this.getContext(), TimesEditActivity.class);
			startActivityForResult(intent, REQUEST_NEW_TIMES);
		}
		else
		{
			Toast.makeText(this, "Bitte Baustelle wählen!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * onRestoreInstanceState reads these same keys back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putLongArray("personal_ids", mPersonalIds);
		outState.putLongArray("personal_items", mPersonalItems);
		outState.putParcelableArrayList("personal_zeiten", mPersonalZeit);
		outState.putBoolean("edit_item", mEditing);		
		outState.putString("baustelle_ident", this.getBaustellenIdent());
	}
	
	/**
	 * Restores the saved state before the superclass restore. Setting mPreventDefaultPersonal
	 * first makes the next loadActivePersonal keep the restored ids.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		mPreventDefaultPersonal = true;
		String baustelle = savedInstanceState.getString("baustelle_ident");
		mEditing = savedInstanceState.getBoolean("edit_item");
		mPersonalIds = savedInstanceState.getLongArray("personal_ids");
		mPersonalItems = savedInstanceState.getLongArray("personal_items");
		ArrayList<PersonalZeit> restored = savedInstanceState.getParcelableArrayList("personal_zeiten");
		// Copying keeps restored intact, so the refill below still has the saved blocks.
		mPersonalZeit = new ArrayList<PersonalZeit>(restored);
		
		this.preselectBaustelle(baustelle);
		
		// For a new entry, the list is refilled from the saved blocks after preselectBaustelle,
		// and any existing adapter is refreshed.
		if (!mEditing) 
		{
			mPersonalZeit.clear();
			mPersonalZeit.addAll(restored);
			if (mTimesAdapter != null)
				mTimesAdapter.notifyDataSetChanged();
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only successful results are handled, so cancelled child screens leave the state as it
		// is; the superclass still receives every result.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				// The new block is appended, the list is sorted by start time, and a fresh adapter
				// is set over it.
				case REQUEST_NEW_TIMES:
					{
						PersonalZeit pz = data.getParcelableExtra("edit_time");
						mPersonalZeit.add(pz);						
						sortPersonalZeit();
						
						ListView lv = (ListView)findViewById(R.id.list);
						mTimesAdapter = new TimesDetailsAdapter(TimesDetailsActivity.this, mPersonalZeit);
						lv.setAdapter(mTimesAdapter);							
						mTimesAdapter.notifyDataSetChanged();
					}
					break;
					
				case REQUEST_EDIT_TIMES:
					{
						PersonalZeit pz = data.getParcelableExtra("edit_time");
						// A missing extra gives -1, which skips the replacement but still
						// re-sorts.
						int position = data.getIntExtra("edit_position", -1);
						if (position >= 0)
							mPersonalZeit.set(position, pz);
						
						sortPersonalZeit();
						
						ListView lv = (ListView)findViewById(R.id.list);
						mTimesAdapter = new TimesDetailsAdapter(TimesDetailsActivity.this, mPersonalZeit);
						lv.setAdapter(mTimesAdapter);							
						mTimesAdapter.notifyDataSetChanged();
					}
					break;
					
				case REQUEST_TAT_WECHSEL:
					{		
						setActivityResult(RESULT_OK);				
						finish();
					}
					break;
					
				// When not editing, the chosen ids are stored as the Baustelle's active personnel,
				// which loadActivePersonal reads for new entries.
				case REQUEST_PERSONAL:
					if (resultCode == RESULT_OK)
					{
						// read the selected personal ids
						long[] items = data.getExtras().getLongArray("selected_personal_ids");
						
						if (!mEditing)
							mSqlAdapter.setActivePersonal(this.getBaustellenId(), items);
						
						setPersonalList(items);
					}					
					break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sorts by start time, ascending; a pair whose comparison throws counts as equal.
	 * Collections.sort is stable, so blocks with the same start keep their relative order.
	 */
	private void sortPersonalZeit()
	{
		Collections.sort(mPersonalZeit, new Comparator<PersonalZeit>()
		{
			@Override
			public int compare(PersonalZeit arg0, PersonalZeit arg1)
			{
				try
				{
					if (arg0.getBeginn().isBefore(arg1.getBeginn()))
						return -1;
					else if (arg0.getBeginn().isAfter(arg1.getBeginn()))
						return 1;
					else
						return 0;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				return 0;
			}			
		});
	}
	
	@Override
	public String onSetTitle()
	{
		return "Zeiten setzen";
	}
}
