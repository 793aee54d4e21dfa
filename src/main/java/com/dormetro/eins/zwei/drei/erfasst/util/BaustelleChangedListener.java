/*
 * Keeps three dependent spinners for Bauteil, Baubereich and Taetigkeit in step with the item
 * chosen in another spinner. onItemSelected reads the Ident column from the selected cursor row
 * and passes it to changeBaustelle. changeBaustelle reloads the three spinners through
 * SpinnerUtil. Selections stored beforehand with setSelection are reapplied once after the next
 * reload and then dropped. The Activity and View constructors look the spinners up by resource id,
 * while the third constructor takes them directly and keeps no parent view.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

public class BaustelleChangedListener implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Root view handed to the SpinnerUtil bind calls; while it is null, only the fill calls are
	 * used.
	 */
	private View mParentView;
	private Spinner mSpinBauteil;
	private Spinner mSpinBaubereich;
	private Spinner mSpinTaetigkeit;
	
	private SQLiteAdapter mSqlAdapter;
	
	/**
	 * Pending selections as Ident values, each cleared after it has been applied once.
	 */
	private String mSelBauteil;
	private String mSelBaubereich;
	private String mSelTaetigkeit;
	
	// ---------------------------------------------------------------------------
	public BaustelleChangedListener(Activity parentView, SQLiteAdapter sqlAdapter)
	{
		mParentView = null;
		mSpinBauteil = null;
		mSpinBaubereich = null;
		mSpinTaetigkeit = null;
		mSqlAdapter = null;
		
		mSelBauteil = null;
		mSelBaubereich = null;
		mSelTaetigkeit = null;
		
		// The spinners are looked up in the activity, and the activity's content root becomes the
		// parent view.
		if(parentView != null) {
			mSpinBauteil = (Spinner)parentView.findViewById(R.id.spin_bauteil);
			mSpinBaubereich = (Spinner)parentView.findViewById(R.id.spin_baubereich);
			mSpinTaetigkeit = (Spinner)parentView.findViewById(R.id.spin_taetigkeit);
			
			// Get global view (activity-independent)
			mParentView = parentView.findViewById(android.R.id.content); 
		}
		mSqlAdapter = sqlAdapter;
	}
	
	// ---------------------------------------------------------------------------
	public BaustelleChangedListener(View parentView, SQLiteAdapter sqlAdapter)
	{
		mParentView = null;
		mSpinBauteil = null;
		mSpinBaubereich = null;
		mSpinTaetigkeit = null;
		mSqlAdapter = null;
		
		mSelBauteil = null;
		mSelBaubereich = null;
		mSelTaetigkeit = null;
		
		if(parentView != null) {
			mSpinBauteil = (Spinner)parentView.findViewById(R.id.spin_bauteil);
			mSpinBaubereich = (Spinner)parentView.findViewById(R.id.spin_baubereich);
			mSpinTaetigkeit = (Spinner)parentView.findViewById(R.id.spin_taetigkeit);
			
			mParentView = parentView;
		}
		mSqlAdapter = sqlAdapter;
	}
	
	// ---------------------------------------------------------------------------
	public BaustelleChangedListener(Spinner spinBauteil, Spinner spinBaubereich, Spinner spinTaetigkeit, SQLiteAdapter sqlAdapter)
	{
		// mParentView stays null here, so changeBaustelle always uses the fill variants for this
		// instance.
		mSpinBauteil = spinBauteil;
		mSpinBaubereich = spinBaubereich;
		mSpinTaetigkeit = spinTaetigkeit;
		
		mSqlAdapter = sqlAdapter;
	}
	
	// ---------------------------------------------------------------------------
	public void setSelection(String bauteil, String baubereich, String taetigkeit) {
		// The values are matched against each spinner's "Ident" column during the next
		// changeBaustelle, so call this before the reload that should restore them.
		mSelBauteil = bauteil;
		mSelBaubereich = baubereich;
		mSelTaetigkeit = taetigkeit;
	}
	
	// ---------------------------------------------------------------------------
	public void changeBaustelle(String baustelleIdent, boolean hideControls) {
		// A null or empty Ident detaches all three adapters, which empties the spinners.
		if (baustelleIdent == null || baustelleIdent.length() == 0)
		{
			mSpinBauteil.setAdapter(null);
			mSpinBaubereich.setAdapter(null);
			mSpinTaetigkeit.setAdapter(null);
		} else {
			try
			{
				// With a parent view and hideControls set, the bind variants receive the whole
				// view instead of a single spinner; Taetigkeiten below are always filled into
				// their spinner.
				if(mParentView != null && hideControls) {
					SpinnerUtil.bindBaustellenBauteile(baustelleIdent, mParentView, mSqlAdapter);
				} else {
					SpinnerUtil.fillBaustellenBauteile(baustelleIdent, mSpinBauteil, mSqlAdapter);
				}
				if(mParentView != null && hideControls) {
					SpinnerUtil.bindBaustellenBaubereiche(baustelleIdent, mParentView, mSqlAdapter);
				} 
				else 
				{
					SpinnerUtil.fillBaustellenBaubereiche(baustelleIdent, mSpinBaubereich, mSqlAdapter);
				}
				SpinnerUtil.fillBaustellenTaetigkeiten(baustelleIdent, mSpinTaetigkeit, mSqlAdapter);
			
			
				// Auswahl wiederherstellen
				if(mSelBauteil != null) {
					// Restoring has to follow the reload, because the selection is looked up in
					// the newly set adapter.
					SpinnerUtil.setSpinnerSelection(mSpinBauteil, "Ident",
							mSelBauteil);
					mSelBauteil = null; 
				}
				if(mSelBaubereich != null) {
					SpinnerUtil.setSpinnerSelection(mSpinBaubereich, "Ident",
							mSelBaubereich);
					mSelBaubereich = null;
				}
				if(mSelTaetigkeit != null) {
					SpinnerUtil.setSpinnerSelection(mSpinTaetigkeit, "Ident",
							mSelTaetigkeit);
					mSelTaetigkeit = null;
				}
			
			}	catch (Exception ex) {
				// Any failure is only printed. The steps after the failing one are skipped,
				// including the pending selection restores.
				ex.printStackTrace();
			}
		}
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// The listened spinner's items are cursor rows, and the row at position is the chosen
		// record.
		Cursor curBaustelle = (Cursor)parent.getItemAtPosition(position);
		String baustelleIdent = 
			curBaustelle.getString(curBaustelle.getColumnIndex("Ident"));
		// User selections always pass true, so the bind path is taken whenever a parent view is
		// known.
		changeBaustelle(baustelleIdent, true);
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
}
