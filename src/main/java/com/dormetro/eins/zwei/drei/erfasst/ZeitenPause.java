/*
 * Screen for entering a break for several employees on the capture date. The user picks a begin
 * and end time and the persons through PersonalSelector. onPositiveButtonClicked checks both,
 * shows a progress dialog and starts a background thread running pauseSetzen. That method cuts
 * each selected person's stored times around the break and writes the changes through mSqlAdapter.
 * Then, on the UI thread, it closes the dialog, reports RESULT_OK and finishes.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.Helper;
import com.dormetro.eins.zwei.drei.erfasst.util.LeistungCollector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalSelector;
import com.dormetro.eins.zwei.drei.erfasst.util.PersonalZeitenHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.TimePickerUtil;

import java.util.ArrayList;
import java.util.List;

public class ZeitenPause extends ZeitenActivity
{

	/**
	 * Request code handed to PersonalSelector; its results come back through onActivityResult.
	 */
	private static final int REQUEST_PERSONAL 	= 1;
	
	private PersonalSelector mPersSelector = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		addInlayView(R.layout.zeiten_pause, true);
		
		TimePickerUtil.prepareTimePickerButton(this, R.id.time_begin, true);
		TimePickerUtil.prepareTimePickerButton(this, R.id.time_end, false);
		
		mPersSelector = new PersonalSelector(this, REQUEST_PERSONAL);
		
		// Offers the persons working on mErfassungsdatum for selection.
		mPersSelector.loadWorkingPersonal(this, mErfassungsdatum, true);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		//Einstellungen holen
		SystemSettings settings = new SystemSettings(this);
		
		// With capture interval 1 and time changes locked, only the begin button is disabled; the
		// end stays editable.
		if(settings.getErfassungsintervall() == 1 && settings.getZeitaenderungSperren())
		{
			 View v = findViewById(R.id.time_begin);
			 if(v != null)
				 v.setEnabled(false);
		}
	}
	
	@Override
	protected void onTimeChanged(View view, Time newTime) 
	{
		// Moving the begin past the end drags the end along, so the range never turns negative
		// here; changes to the end are not checked.
		if(view.getId() == R.id.time_begin)
		{
			Time endTime = getTimeFromButton(R.id.time_end);
			if(newTime.isAfter(endTime))
				setTimeToButton(R.id.time_end, newTime);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Every result is handed to the selector before the base class sees it.
		mPersSelector.onActivityResult(requestCode, resultCode, data, this);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// The labels are saved as plain text; restore writes them back before the base class
		// restores its own state.
		outState.putString("time_begin", ((Button)findViewById(R.id.time_begin)).getText().toString());
		outState.putString("time_end", ((Button)findViewById(R.id.time_end)).getText().toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{	
		Button time_begin = (Button)findViewById(R.id.time_begin);
		time_begin.setText(savedInstanceState.getString("time_begin"));
		Button time_end = (Button)findViewById(R.id.time_end);
		time_end.setText(savedInstanceState.getString("time_end"));
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public String onSetTitle() 
	{
		return "Arbeitspause";
	}
	
	@Override
	public void onPositiveButtonClicked()
	{
		try
		{
			final String[] personalIdents = mPersSelector.getSelectionIdents();
			
			// Stops with a hint when nothing is selected; a null array counts as empty.
			if(personalIdents == null || personalIdents.length == 0)
			{
				Toast.makeText(this, "Wählen sie das Personal!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			final LeistungCollector leistung = new LeistungCollector(getContext());
			final Time pauseBegin = leistung.getTimeFromButton(R.id.time_begin);
			final Time pauseEnd = leistung.getTimeFromButton(R.id.time_end);
			
			// Equal begin and end pass; only a begin after the end is rejected.
			if(pauseBegin.isAfter(pauseEnd))
			{
				Toast.makeText(this, "Pausenzeiten sind ungültig!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			final ProgressDialog pgDialog = new ProgressDialog(this);
			pgDialog.setMessage("Zeiten werden aktualisiert...");
			pgDialog.show();
			
			// The database work runs off the UI thread while the dialog is shown; pauseSetzen
			// closes the dialog itself.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					pauseSetzen(personalIdents, pauseBegin, pauseEnd, pgDialog);
				}
			});
			thread.start();
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Being synchronized, a second run waits until the first has finished, since both would
	 * rewrite the same rows.
	 */
	private synchronized void pauseSetzen(String[] personalIdents, Time pauseBegin, Time pauseEnd, final ProgressDialog pgDialog)
	{
		//Alle gewünschten Personen durchlaufen...
		for (String ident : personalIdents)
		{
			// Zeiten des Mitarbeiters holen
			Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(ident, null, mErfassungsdatum);		
			List<PersonalZeit> zeiten = Helper.loadPersonalZeiten(curZeiten);
			curZeiten.close();
			
			//Mitarbeiter-Zeiten sortieren und bearbeiten
			Helper.sortZeiten(zeiten);
			
			List<PersonalZeit> zeitenBack = new ArrayList<PersonalZeit>();
			for (PersonalZeit pz : zeiten) 
			{
				try 
				{
					// Copies are taken before trimming so the two helpers work on separate lists;
					// an entry whose clone fails is left out of the copies.
					zeitenBack.add((PersonalZeit)pz.clone());
				} 
				catch (CloneNotSupportedException e) 
				{
					e.printStackTrace();
				}
			}
			
			List<PersonalZeit> timesToRemove = new ArrayList<PersonalZeit>();
			// The originals are trimmed against the pause begin and all of them are written back,
			// changed or not.
			PersonalZeitenHelper.trimTimesEnd(pauseBegin, false, zeiten, timesToRemove, getContext());
			
			//Bearbeitete Zeiten in DB speichern
			for (PersonalZeit pz : zeiten) 
				mSqlAdapter.updatePersonalZeitenEZ(pz);
			
			List<PersonalZeit> timesToRemove2 = new ArrayList<PersonalZeit>();
			// The copies are trimmed against the pause end.
			PersonalZeitenHelper.trimTimesBegin(pauseEnd, zeitenBack, timesToRemove2);
			
			//Bearbeitete Zeiten in DB speichern
			for (PersonalZeit pz : zeitenBack) 
			{
				boolean addNew = true;
				
				// A copy whose _id appears in timesToRemove overwrites that existing row instead
				// of being inserted.
				for (PersonalZeit pzRem : timesToRemove) 
				{
					if(pz._id == pzRem._id)
					{
						mSqlAdapter.updatePersonalZeitenEZ(pz);
						addNew = false;
					}
				}
		
				// Any other copy with positive working time becomes a new row with the same site,
				// device and capture date; the person ident is read from the row with the copy's
				// _id, and nothing is added if that row is missing.
				if(addNew && pz.getArbeitszeit().getDuration() > 0) //Neuen Eintrag hinzufügen
				{
					Cursor tmpCur = mSqlAdapter.getPersonalZeitEZ(pz._id);
					
					if(tmpCur.moveToNext())
					{
						String persIdent = tmpCur.getString(tmpCur.getColumnIndex("PersonalIdent"));
			
						mSqlAdapter.addPersonalZeitenEZ(pz, pz.BaustellenIdent, pz.GeraetIdent, persIdent, mErfassungsdatum);
					}
					
					tmpCur.close();
				}
			}
		}
		
		// Dialog, toast and finish must run on the UI thread; this happens once, after all persons
		// are processed.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				pgDialog.cancel();
				pgDialog.dismiss();
				
				Toast.makeText(ZeitenPause.this.getContext(), "Pause gesetzt.", Toast.LENGTH_SHORT).show();
				
				setActivityResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
}
