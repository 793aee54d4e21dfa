/*
 * Lists the Tagelohn entries of the current capture date and lets the user add or delete them.
 * onCreate reads the name format setting to decide whether to sort by Nachname, and onStart then
 * rebuilds the list from the database. The list is also rebuilt after each delete.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

public class TagelohnUebersichtActivity extends UebersichtActivity {
	private boolean mSortByNachname = true;  

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		var usrSett = new UserSettings(this);
		var nameConvention = usrSett.getNamensformat();
		// Both Nachname-first formats start with "{Nachname}", so this flag matches the adapter's
		// name order; a null setting gives false.
		if (nameConvention != null && nameConvention.startsWith("{Nachname}"))
			mSortByNachname = true;
		else
			mSortByNachname = false;
    }	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Rebinding on every start also refreshes the list after returning from TagelohnActivity.
		RebindData();
	}
	
	private void RebindData() {
        ListView lvList = (ListView) findViewById(R.id.list);

        Cursor curTagelohn = mSqlAdapter.getTagelohnEZ(null, mErfassungsdatum, mSortByNachname);
        
        TagelohnCursorAdapter tagelohnAdapter = new TagelohnCursorAdapter(this, curTagelohn);

        Utils.setCursorAdapter(lvList, tagelohnAdapter);
	}
	
	@Override
	public String onSetTitle() {
		return "Tagelohn";
	}	
	
	public void add_onClick(View view) {
		var intent = new Intent(this, TagelohnActivity.class);
		startActivityForResult(intent, MainActivity.REQUEST_TAGELOHN.ID);
	}
	
	@Override
	protected void onItemSelected(View view, int position, final long id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage("Möchten sie den Eintrag löschen?");
        dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (mSqlAdapter.deleteTagelohnEZ(id)) {
					RebindData();
					// RESULT_OK tells the calling activity that entries changed; nothing is set
					// when the delete reports failure or the user picks Nein.
					setResult(RESULT_OK);
				}
			}
        });
        dialog.setNegativeButton("Nein", null);
        dialog.create().show();			
	}

	@Override
	protected VIEW_TYPE getViewType() {		
		return VIEW_TYPE.Tagelohn;
	}
}
