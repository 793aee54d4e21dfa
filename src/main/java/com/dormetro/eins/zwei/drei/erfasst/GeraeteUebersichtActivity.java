/*
 * Lists the device entries recorded for the current capture date and lets the user add, edit or
 * delete them. Each time the screen starts, a fresh cursor from mSqlAdapter is wrapped in a
 * GeraeteCursorAdapter and bound to the list. Adding and editing both open GeraeteActivity with
 * the same request code. Deleting asks for confirmation, then reloads the list and sets RESULT_OK.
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

public class GeraeteUebersichtActivity extends UebersichtActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Rebinding here rather than in onCreate reloads the list whenever the screen comes back,
		// for example after GeraeteActivity returns.
		RebindData();
	}

	/**
	 * Each call builds a new adapter over a new query for mErfassungsdatum.
	 */
	private void RebindData() {
		ListView lvList = (ListView) findViewById(R.id.list);

		GeraeteCursorAdapter servAdapter = new GeraeteCursorAdapter(this,
				mSqlAdapter.getGeraeteEZ(null, mErfassungsdatum));

		Utils.setCursorAdapter(lvList, servAdapter);
	}

	@Override
	public String onSetTitle() {
		return "Geräte";
	}

	public void add_onClick(View view) {
		Intent act = new Intent(this, GeraeteActivity.class);

		startActivityForResult(act, MainActivity.REQUEST_GERAETE.ID);
	}

	@Override
	protected void onItemSelected(View view, int position, final long id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

		String[] items = new String[] { "Bearbeiten", "Löschen" };

		dialog.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case 0: // Bearbeiten
					Intent act = new Intent(getContext(),
							GeraeteActivity.class);
					// Editing passes the row id under "edit_item"; add_onClick sends no id.
					act.putExtra("edit_item", id);

					startActivityForResult(act,
							MainActivity.REQUEST_GERAETE.ID);
					break;

				case 1: { // Löschen
					// A second dialog asks for confirmation before anything is deleted.
					AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
					dialog.setMessage("Möchten sie den Eintrag löschen?");
					dialog.setPositiveButton("Ja",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The list is reloaded and RESULT_OK set only when
									// deleteGeraetEZ reports success.
									if (mSqlAdapter.deleteGeraetEZ(id)) {
										RebindData();
										setResult(RESULT_OK);
									}
								}
							});
					dialog.setNegativeButton("Abbrechen", null);
					dialog.create().show();

					break;
				}

				}
			}
		});

		dialog.setNegativeButton("Abbrechen", null);
		dialog.create().show();
	}

	@Override
	protected VIEW_TYPE getViewType() {
		return VIEW_TYPE.Geraete;
	}

}
