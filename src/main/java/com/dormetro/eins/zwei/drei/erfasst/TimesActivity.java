/*
 * Lists the recorded times for the current capture date (mErfassungsdatum) as blocks of staff who
 * share the same times. The blocks are built by TimesCursorAdapter.orderPersonalByTime from one
 * query and shown through TimesCursorAdapter. A tap sends the block's staff ids and one site's
 * times to TimesDetailsActivity for editing. A long tap offers to delete the whole block or one
 * site group on a background thread, then rebuilds the list on the UI thread. Every returned
 * result clears mShowDefTimesQuestion, rebinds the list on RESULT_OK and closes the screen once no
 * times are left for the date.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;

import java.util.ArrayList;

public class TimesActivity extends CommonActivity {
	
	public static final int REQUEST_NEW_TIMES = 256;
	public static final int REQUEST_TAT_WECHSEL = 512;
	public static final int REQUEST_USE_DEF_Times = 768;
	
	/**
	 * While true and no times exist, onStart opens the new-times screen by itself. It is cleared
	 * when that happens and after any returning result so the screen does not reopen, and it survives recreation under
	 * "show_message".
	 */
	private boolean mShowDefTimesQuestion = true;
	
	private TimesCursorAdapter mTimesAdapter = null;
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Each list item is one block, a list of PersonalStruct; the site choice below reads
			// only the first person's times.
			ArrayList<PersonalStruct> psArray = (ArrayList<PersonalStruct>)adapterView.getItemAtPosition(position);
			
			// Collects the distinct site idents in order of first appearance, with a parallel list
			// of their names.
			ArrayList<String> baustellenIdentV1Array = new ArrayList<String>();
			ArrayList<String> baustellenNameArray = new ArrayList<String>();
			for (PersonalZeit pz : psArray.get(0).Zeiten) {
				if (!baustellenIdentV1Array.contains(pz.BaustellenIdent)) {
					baustellenIdentV1Array.add(pz.BaustellenIdent);
					baustellenNameArray.add(pz.BaustellenName);
				}
			}
			
			// With more than one site the last distinct one is edited: idents A, B, A give [A, B],
			// so B is chosen; with a single site it is that one.
			if (baustellenIdentV1Array.size() > 1) {
				editSelectedTimeBlock(psArray, baustellenIdentV1Array.get(baustellenIdentV1Array.size() - 1));
			} else {
				editSelectedTimeBlock(psArray, baustellenIdentV1Array.get(0));
			}
		}
		
		private void editSelectedTimeBlock(ArrayList<PersonalStruct> psArray, String baustellenIdentV1) {
			// Copies each person's _id into pIds in block order; i counts the copied ids.
			long[] pIds = new long[psArray.size()];
			int i = 0;
			for (PersonalStruct ps : psArray) {
				pIds[i] = ps._id;
				i++;
			}
			if (i != 0) {
				if (pIds.length != i) {
					long[] tmpds = pIds;
					pIds = new long[i];
					for (int j = 0; j < i; j++) {
						pIds[j] = tmpds[j];
					}
					
					Toast.makeText(getContext(), "Hier erfasstes Personal darf nur begrenzt bearbeitet werden. Es ist in der Hauptauswahl abgewählt.", Toast.LENGTH_LONG).show();
				}
				
				// Only the first person's times for the chosen site go to the editor, filtered by
				// an exact BaustellenIdent match.
				ArrayList<PersonalZeit> zeiten = psArray.get(0).Zeiten;
				ArrayList<PersonalZeit> tmpZeiten = new ArrayList<PersonalZeit>();
				
				for (PersonalZeit pz : zeiten) {
					if (pz.BaustellenIdent.equals(baustellenIdentV1)) {
						tmpZeiten.add(pz);
					}
				}
				
				// The editor opens in edit mode with request code 1, which onActivityResult treats
				// like any other request: on RESULT_OK the list is rebuilt.
				Intent intent = new Intent(getContext(), TimesDetailsActivity.class);
				intent.putExtra("edit_item", true);
				intent.putExtra("selected_baustelle_ident_v1", baustellenIdentV1);
				intent.putExtra("personal_selection_items", pIds);
				intent.putExtra("personal_zeiten", tmpZeiten);
				getContext().startActivityForResult(intent, 1);
			} else {
				Toast.makeText(getContext(), "Das Personal darf nicht bearbeitet werden. Es ist in der Hauptauswahl abgewählt.", Toast.LENGTH_SHORT).show();
			}
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Building the list and attaching listeners is guarded, so an exception there is only
        // printed and the buttons are still set up.
        try {
        	bindTimesList();
        	setupAdapterEvents();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        setPositiveButton("+ Zeiten +");
        findViewById(R.id.btn_ok).setVisibility(View.GONE);
        setNegativeButton("Alle Wechseln");

        // Restores the flag only when the key is present; otherwise the field keeps its initial
        // true.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("show_message")) {
        		mShowDefTimesQuestion = savedInstanceState.getBoolean("show_message");
        	}
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Counts the date's time rows with the same query the list uses; the cursor is closed at
        // once because only the count is needed.
        Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, true);
        int count = curZeiten.getCount();
        curZeiten.close();
        
        // With no times yet, opens the new-times screen once; clearing the flag first keeps later
        // onStart calls from reopening it.
        if (count == 0 &&
        	mShowDefTimesQuestion) {
        	mShowDefTimesQuestion = false;
        	btn_ok_onClick(null);
        }
    }

	private void bindTimesList() {
        
        // Rebuilds the whole adapter from a fresh query each time, so it must be called again
        // after the database changes. The cursor can be closed after grouping because the adapter
        // holds plain lists, not the cursor.
        Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, true);        
        ArrayList<ArrayList<PersonalStruct>> personalTimes = TimesCursorAdapter.orderPersonalByTime(curZeiten, mSqlAdapter);
        curZeiten.close();
        
        mTimesAdapter = new TimesCursorAdapter(this, personalTimes);
        ListView timesList = (ListView)findViewById(R.id.list);
        timesList.setAdapter(mTimesAdapter);
        timesList.setOnItemClickListener(mItemClickListener);
	}
	
	private void setupAdapterEvents() {
        ListView timesList = (ListView)findViewById(R.id.list);
        timesList.setOnItemClickListener(mItemClickListener);
        timesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long id) {
				
				AlertDialog.Builder build = new AlertDialog.Builder(getContext());
				// Menu entry 0 is the whole block, and entry n is the first person's site group
				// n-1 in ZeitenGruppen order.
				ArrayList<PersonalStruct> psArray = (ArrayList<PersonalStruct>)mTimesAdapter.getItem(position);
				ArrayList<PersonalZeit.PersonalZeitGroup> zeitGroups = psArray.get(0).ZeitenGruppen;
				
				String[] items = new String[zeitGroups.size() + 1];
				
				items[0] = "Gesamter Block";
				
				int i = 1;
				for (PersonalZeit.PersonalZeitGroup group : zeitGroups) {
					items[i] = group.BaustellenName;
					i++;
				}
				
				build.setTitle("Zeiten entfernen");
				build.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, final int selection) {
						// The progress dialog stays up while the worker thread deletes, and it is
						// dismissed from the UI thread afterwards.
						final ProgressDialog pgDialog = new ProgressDialog(getContext());
						pgDialog.setMessage("Zeiten werden entfernt...");
						pgDialog.show();
						
						Thread thread = new Thread(new Runnable() {
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								// Re-reads the block from the adapter at the long-tapped position
								// rather than reusing the copy that built the menu.
								ArrayList<PersonalStruct> psArray = (ArrayList<PersonalStruct>)mTimesAdapter.getItem(position);
								
								// Selection 0 deletes every Angemeldet time of every person in the
								// block. Other selections delete the Angemeldet times in group
								// selection-1 of each person, which assumes each member has the
								// same group order as the first person, whose groups built the
								// menu. Times that are not Angemeldet are kept in both cases.
								if (selection == 0) {
									for (PersonalStruct ps : psArray) {
										for (PersonalZeit pz : ps.Zeiten) {
											if (pz.Angemeldet) {
												mSqlAdapter.deletePersonalZeitEZ(pz._id);
											}
										}
									}
								} else {
									for (PersonalStruct ps : psArray) {
										PersonalZeit.PersonalZeitGroup group = ps.ZeitenGruppen.get(selection - 1);
										
										for (PersonalZeit pz : group.Zeiten) {
											if (pz.Angemeldet) {
												mSqlAdapter.deletePersonalZeitEZ(pz._id);
											}
										}
									}
								}
								// Dismissing the dialog, rebuilding the list and marking the data
								// as edited touch the UI, so they run on the UI thread after all
								// deletions.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pgDialog.hide();
										pgDialog.dismiss();
										
										bindTimesList();
										
										CommonSettings.markEdited(getContext());
									}
								});
							}
						});
						
						thread.start();
					}
				});
				build.create().show();
				
				return true;
			}
        });
	}

	@Override
	public void btn_ok_onClick(View btn) {
		// Opens TimesDetailsActivity with no extras, that is, to enter new times;
		// onOptionsItemSelected does the same for any menu item.
		Intent intent = new Intent(getContext(), TimesDetailsActivity.class);
		startActivityForResult(intent, REQUEST_NEW_TIMES);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Zeiten hinzufügen");
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(getContext(), TimesDetailsActivity.class);
		startActivityForResult(intent, REQUEST_NEW_TIMES);
		
		return true;
	}

	@Override
	public void btn_cancel_onClick(View btn) {
		// Changing needs at least one block on screen; otherwise only a toast is shown.
		if (mTimesAdapter.getCount() == 0) {
			Toast.makeText(this, "Es wurden noch keine Zeiten erfasst um zu wechseln.", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getContext(), TatWechselActivity.class);
			startActivityForResult(intent, REQUEST_TAT_WECHSEL);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    	
    	outState.putBoolean("show_message", mShowDefTimesQuestion);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    	
    	// getBoolean gives false if the key is absent.
    	mShowDefTimesQuestion = savedInstanceState.getBoolean("show_message");
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK result is passed on as this screen's result and triggers a rebuild;
		// other results leave the list as it was.
		if (resultCode == RESULT_OK) {
			setActivityResult(RESULT_OK);
			bindTimesList();
		}
		
		// Cleared on every return so onStart no longer opens the new-times screen by itself.
		mShowDefTimesQuestion = false;
		
		// Re-counts the date's times, so the screen closes when the user comes back with no times
		// recorded, for example after leaving the automatically opened new-times screen without
		// saving.
		Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, true);
        int count = curZeiten.getCount();
        curZeiten.close();
        
        if (count == 0) {
        	finish();
        }
	}

	@Override
	public String onSetTitle() {
		return "Zeiten";
	}
}
