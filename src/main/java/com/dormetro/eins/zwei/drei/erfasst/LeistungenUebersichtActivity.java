/*
 * Lists the entries for mErfassungsdatum and lets the user add or delete them. onStart rebuilds
 * the list each time the activity becomes visible. Selecting an item asks for confirmation before
 * deleting it, and a successful delete refreshes the list and sets RESULT_OK for the caller.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

public class LeistungenUebersichtActivity extends UebersichtActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Rebinding here rather than in onCreate rebuilds the list whenever the screen returns to
		// the foreground, so entries saved in LeistungActivity appear.
		RebindData();
	}
	
	private void RebindData()
	{	
		ListView lvList = (ListView) findViewById(R.id.list);
		
		// A fresh cursor and adapter are made on every call, with null passed as the first query
		// argument.
		LeistungCursorAdapter servAdapter= new LeistungCursorAdapter(this, mSqlAdapter.getLeistungerfassungEZ(null,mErfassungsdatum));
		Utils.setCursorAdapter(lvList, servAdapter);
	}
	
	@Override
	public String onSetTitle()
	{
		return "Leistungen";
	}
	
	public void add_onClick(View view) 
	{
		Intent i = new Intent(this, LeistungActivity.class); 
		startActivityForResult(i, MainActivity.REQUEST_LEISTUNG.ID); 
	}
	
	@Override
	protected 
	void onItemSelected(
			View arg1, 
			int pos, 
			final long id)
	{
		// id is final so the listener below can still use it after this method returns.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext());
		dialog.setMessage("M\u00f6chten sie den Eintrag l\u00f6schen?");
		
		dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() 
		{ 
            @Override
            public void onClick(DialogInterface arg0, int arg1) 
            {
            	// Only a successful delete refreshes the list and reports a change. A failed
            	// delete leaves both the list and the result as they were.
            	if(mSqlAdapter.deleteLeistungEZ(id))
                {
                	RebindData();
                	
                	setResult(RESULT_OK);
                }
            }
		});

		dialog.setNegativeButton("Nein", null); 
		dialog.create().show();
	}
	
	@Override
	protected VIEW_TYPE getViewType()
	{
		return VIEW_TYPE.Leistungen;
	}
}
