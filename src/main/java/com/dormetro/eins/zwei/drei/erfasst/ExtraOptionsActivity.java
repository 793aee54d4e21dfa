/*
 * Options screen whose icon handlers either open another screen or finish with a result code for
 * the caller. RESULT_USER_LOGOUT is returned for logout and after a reset, and RESULT_USER_CHANGE
 * for a user change. The reset icon shows a confirmation dialog built in onCreateDialog. On
 * confirm it stops SyncService and clears the database and common settings, and only when both
 * succeed does it also clear user and system settings. The action bar's Up item just closes the
 * screen.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

public class ExtraOptionsActivity extends AppBaseActivity {

	/**
	 * Result codes for the starting activity, distinct from RESULT_OK (-1) and RESULT_CANCELED
	 * (0).
	 */
	public static final int RESULT_USER_CHANGE = 29;
	public static final int RESULT_USER_LOGOUT = 19;

	public static final int DIALOG_RESET_DEVICE = 0x9010;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.extra_options);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// set return value
		boolean result = false;

		// up selected
		if (item != null && item.getItemId() == android.R.id.home) {
			finish();

			// set return value = event handled
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void icon_info_onClick(View view) {
		Intent intent = new Intent(this, InfoActivity.class);
		this.startActivity(intent);
	}

	public void icon_logout_onClick(View view) {
		Toast.makeText(this, "Sie haben sich abgemeldet.", Toast.LENGTH_SHORT)
				.show();

		setResult(RESULT_USER_LOGOUT);
		this.finish();
	}

	public void icon_syncstate_onClick(View view) {
		Intent intent = new Intent(this, SyncStateActivity.class);
		this.startActivity(intent);
	}

	public void icon_userchange_onClick(View view) {
		Toast.makeText(this, "Sie haben sich abgemeldet.", Toast.LENGTH_SHORT)
				.show();

		setResult(RESULT_USER_CHANGE);
		this.finish();
	}

	public void icon_reset_onClick(View view) {
		// showDialog calls onCreateDialog only the first time for this id and reuses that dialog
		// afterwards.
		showDialog(DIALOG_RESET_DEVICE);
	}

	public void icon_settings_onClick(View view) {
		Intent intent = new Intent(this, SettingsActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Unlike info, sync state and settings, this screen closes once GPSLocation is opened.
	 */
	public void icon_gps_onClick(View view) {
		Intent intent = new Intent(this, GPSLocation.class);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * The prevent_question extra goes to the registration screen, and this screen closes behind
	 * it.
	 */
	public void icon_register_onClick(View view) {
		Intent reg = new Intent(this, RegisterAccountActivity.class);
		reg.putExtra("prevent_question", true);
		this.startActivity(reg);
		this.finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		if (id == DIALOG_RESET_DEVICE) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Daten löschen?");
			dialog.setMessage("Hiermit löschen sie unwiderruflich alle Daten und setzen die Anwendung auf den Auslieferungszustand zurück?\n"
					+ "Alle nicht synchronisierten Daten gehen verloren.\n\n"
					+ "Möchten sie trotzdem fortfahren?");
			dialog.setNegativeButton("Nein!", null);
			dialog.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// stop sync service
					Intent service = new Intent(getContext(), SyncService.class);
					getContext().stopService(service);

					// reset
					if (SQLiteAdapter.clear(getContext())
							&& CommonSettings.clear(getContext())) {
						SystemSettings sysSet = new SystemSettings(getContext());
						UserSettings usrSet = new UserSettings(getContext());

						// clear all user settings
						usrSet.clear();

						// clear system user settings
						sysSet.clear();

						setResult(RESULT_USER_LOGOUT);
						finish();
					} else {
						
						Toast.makeText(getContext(), "Zurücksetzen fehlgeschlagen!",
								Toast.LENGTH_SHORT).show();
					}
				}});
			result = dialog.create();
		} else {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	public String onSetTitle() {

		// The header text is the activity's own title.
		return getTitle().toString();
	}

}
