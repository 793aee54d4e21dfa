/*
 * Shows the notes for the current capture date in a list and lets the user add, edit or delete
 * them. Each time the screen starts, RebindData queries the notes through the inherited
 * mSqlAdapter and mErfassungsdatum and binds them to the list. Tapping an item opens a choice
 * dialog. Adding and editing both launch NotizActivity with the same request code, and a confirmed
 * delete requeries the list and sets RESULT_OK.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

public class NotizenUebersichtActivity extends UebersichtActivity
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
		// Rebinding here rather than in onCreate refreshes the list each time the user comes back
		// from NotizActivity.
		RebindData();
	}
	
	private void RebindData()
	{
		ListView lvNotes = (ListView)findViewById(R.id.list);
		Cursor curNotes = mSqlAdapter.getNotizenEZ(null, mErfassungsdatum);
		// Baustelle, Title and Text map in order to the three row views; CursorAdapter also needs
		// the cursor to carry an _id column.
		SimpleCursorAdapter notesAdapter = new SimpleCursorAdapter(this, R.layout.notiz_row, curNotes, new String[] { "Baustelle", "Title", "Text" }, new int[] { R.id.baustelle, R.id.txt_titel, R.id.txt_text });
		Utils.setCursorAdapter(lvNotes, notesAdapter);
	}

	@Override
	public String onSetTitle() 
	{
		return "Notizen";
	}

	public void add_onClick(View view)
	{
		Intent intent = new Intent(this, NotizActivity.class);
		startActivityForResult(intent, MainActivity.REQUEST_NOTIZEN.ID);
	}

	@Override
	protected void onItemSelected(View view, int position, final long id)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setItems(new String[] { "Bearbeiten", "Löschen" }, new DialogInterface.OnClickListener() 
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				// Index 0 is "Bearbeiten"; the row id goes along as item_id.
				case 0:
				{
					Intent intent = new Intent(getContext(), NotizActivity.class);
					intent.putExtra("item_id", id);
					startActivityForResult(intent, MainActivity.REQUEST_NOTIZEN.ID);
					break;
				}
				case 1:
				{
					AlertDialog.Builder dialogDelete = new AlertDialog.Builder(getContext());
					dialogDelete.setMessage("Möchten sie den Eintrag löschen?");
					dialogDelete.setPositiveButton("Ja", new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
						{
							// The list and result change only when the delete reports success.
							if(mSqlAdapter.deleteNotizEZ(id))
							{
								RebindData();
								NotizenUebersichtActivity.this.setResult(RESULT_OK);
							}
						}
					});
					dialogDelete.setNegativeButton("Nein", null);
	
					dialogDelete.create().show();
					break;
				}
				}
			}
		});
		
		dialog.create().show();
	}

	@Override
	protected VIEW_TYPE getViewType() 
	{
		return VIEW_TYPE.Notizen;
	}
}
