/*
 * Lists the material entries for the superclass's mErfassungsdatum through MaterialCursorAdapter,
 * opens MaterialActivity for new entries and deletes an entry after a yes/no confirmation. The
 * list is rebuilt from a fresh query in onStart and after each successful delete.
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
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

public class MaterialUebersichtActivity extends UebersichtActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinding in onStart refreshes the list every time the screen becomes visible again,
		// including on return from MaterialActivity.
		RebindData();
	}

	private void RebindData() {
		ListView lvList = (ListView)findViewById(R.id.list);
		Cursor curMaterial = mSqlAdapter.getMaterialerfassungEZ(null, mErfassungsdatum);
		MaterialCursorAdapter materialAdapter = new MaterialCursorAdapter(this, curMaterial);
		Utils.setCursorAdapter(lvList, materialAdapter);
	}

	@Override
	public String onSetTitle() {
		return "Material";
	}

	/**
	 * Its public (View) signature is the form an XML android:onClick handler needs.
	 */
	public void add_onClick(View view) {
		Intent intent = new Intent(this, MaterialActivity.class);
		startActivityForResult(intent, MainActivity.REQUEST_MATERIAL.ID);
	}

	@Override
	protected void onItemSelected(View view, int position, final long id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

		dialog.setMessage("Möchten sie den Eintrag löschen?");
		dialog.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				// id is final so the anonymous listener can capture it; only a delete that reports
				// success refreshes the list and sets RESULT_OK for the calling activity.
				if (mSqlAdapter.deleteMaterialEZ(id)) {
					RebindData();
					setResult(RESULT_OK);
				}
			}
		});

		dialog.setNegativeButton("Nein", null);
		dialog.create().show();
	}

	@Override
	protected VIEW_TYPE getViewType() {
		return VIEW_TYPE.Material;
	}
}
