/*
 * Shows the day's recorded working times grouped by person, and starts the screens that add,
 * switch, pause and remove them. onCreate picks the sort order from the name format and hides
 * buttons the user settings do not enable; bindTimesList turns the query result into a grouped
 * list for the adapter. Each sub-screen starts with its own request code. onActivityResult
 * rebuilds the list after an OK result and closes the screen once no time rows remain. When the
 * day has no rows yet, onStart and both dialog buttons go straight to the add screen.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

import java.util.ArrayList;

public class ZeitenUebersicht extends ZeitenActivity {

	/**
	 * Request codes for the sub-screens. All five must differ, because onActivityResult uses them
	 * as case labels, and case labels cannot repeat.
	 */
	public final static int ZEITEN_ABMELDEN = 48;

	private final static int ZEITEN_ANMELDEN = 1 << 4; // 16

	public final static int ZEITEN_BEARBEITEN = 1 << 6; // 64

	public final static int ZEITEN_PAUSE = 80;

	private ZeitenCursorAdapter mTimesAdapter = null;

	private final static int ZEITEN_WECHSELN = 1 << 5; // 32

	/**
	 * True when the name format begins with the surname placeholder. It is passed to each query in
	 * this screen, so the list order follows the displayed name.
	 */
	private boolean mSortByNachname = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.zeiten_uebersicht);

		UserSettings usrSettings = new UserSettings(this);
		SystemSettings sysSettings = new SystemSettings(this);

		// A null format gives first-name order. Only a prefix match counts, so "{Vorname}
		// {Nachname}" leaves the flag false.
		String nameConvention = usrSettings.getNamensformat();
		if (nameConvention != null && nameConvention.startsWith("{Nachname}"))
			mSortByNachname = true;
		else
			mSortByNachname = false;

		bindTimesList();

		View btnChange = findViewById(R.id.change);
		View btnAdd = findViewById(R.id.add);
		View btnRemove = findViewById(R.id.remove);
		View btnPause = findViewById(R.id.pause);

		// A button stays visible when its custom setting exists at all; the stored value is not
		// checked. The null checks cover layouts without that view, since findViewById then
		// returns null.
		if (usrSettings.getCustomValue("remove_button_time") == null && btnRemove != null)
			btnRemove.setVisibility(View.GONE);
		if (usrSettings.getCustomValue("change_button_time") == null && btnChange != null)
			btnChange.setVisibility(View.GONE);
		if (usrSettings.getCustomValue("add_button_time") == null && btnAdd != null)
			btnAdd.setVisibility(View.GONE);
		// Pause is also hidden when time changes are locked in the system settings, even if the
		// user setting enables it.
		if (btnPause != null && (usrSettings.getCustomValue("pause_button_time") == null
				|| sysSettings.getZeitaenderungSperren()))
			btnPause.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only the row count is needed, so the cursor is closed at once. The
		// "prevent_direct_capture" extra lets a caller open an empty day without being sent
		// straight to the add screen.
		Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, mSortByNachname);
		int count = curZeiten.getCount();
		curZeiten.close();
		Bundle extra = this.getIntent().getExtras();
		if ((extra == null || !extra.containsKey("prevent_direct_capture")) && count == 0)
			add_onClick(findViewById(R.id.add));
	}

	private void bindTimesList() {
		Cursor curZeiten;

		curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, mSortByNachname);
		// The rows are copied into per-person structures first, so the cursor can be closed before
		// the adapter is built. Each call replaces the adapter with a new one.
		ArrayList<PersonalStruct> personalTimes = ZeitenCursorAdapter.orderByPersonal(curZeiten, mSqlAdapter);
		curZeiten.close();
		mTimesAdapter = new ZeitenCursorAdapter(this, personalTimes);

		ListView timesList = (ListView) findViewById(R.id.list_zeiten);
		timesList.setAdapter(mTimesAdapter);
		timesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				// Zeitenliste des Eintrags auf- bzw. zuklappen
				View list = view.findViewById(R.id.times_list);
				if (list.getVisibility() == View.GONE)
					list.setVisibility(View.VISIBLE);
				else
					list.setVisibility(View.GONE);
			}

		});
	}

	@Override
	public String onSetTitle() {
		return "Arbeitszeiten";
	}

	public void add_onClick(View view) {
		Intent intent = new Intent(getContext(), ZeitenAnmelden.class);
		startActivityForResult(intent, ZEITEN_ANMELDEN);
	}

	public void change_onClick(View view) {
		int count;

		// Switching needs at least one person signed in on the capture date. With zero rows a hint
		// is shown instead, and the cursor is closed on both paths.
		Cursor curPersonal = mSqlAdapter.getPersonalAngemeldet(mSortByNachname, mErfassungsdatum);
		count = curPersonal.getCount();

		if (count > 0) {
			Intent intent = new Intent(getContext(), ZeitenWechseln.class);
			startActivityForResult(intent, ZEITEN_WECHSELN);
		} else
			Toast.makeText(getContext(), "Kein Personal angemeldet.\nMelden sie Personal an um einen Wechsel durchführen zu können.", Toast.LENGTH_LONG).show();

		curPersonal.close();

	}

	public void remove_onClick(View view) {
		int count;

		Cursor curPersonal = mSqlAdapter.getPersonalAngemeldet(mSortByNachname, mErfassungsdatum);
		count = curPersonal.getCount();

		if (count > 0) {
			Intent intent = new Intent(getContext(), ZeitenAbmelden.class);
			startActivityForResult(intent, ZEITEN_ABMELDEN);
		} else
			Toast.makeText(getContext(), "Kein Personal angemeldet.\nMelden sie Personal an um es Abmelden zu können.", Toast.LENGTH_LONG).show();

		curPersonal.close();
	}

	/**
	 * Builds the same info dialog for any id. OK stores "not_show" under "info_new_timecapture".
	 * Both buttons then open the add screen if the day still has no rows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.info_new_timecapture, null);
		dlg.setView(view);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new UserSettings(getContext()).edit().setCustomValue("info_new_timecapture", "not_show").save();

				Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, mSortByNachname);
				int count = curZeiten.getCount();
				curZeiten.close();
				if (count == 0)
					add_onClick(findViewById(R.id.add));
			}
		});

		dlg.setNegativeButton("Später", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, mSortByNachname);
				int count = curZeiten.getCount();
				curZeiten.close();
				if (count == 0)
					add_onClick(findViewById(R.id.add));
			}

		});

		return dlg.create();
	}

	public void pause_onClick(View view) {
		Intent intent = new Intent(getContext(), ZeitenPause.class);
		startActivityForResult(intent, ZEITEN_PAUSE);
	}

	public void next_onClick(View button) {
		// Opens whatever view getNextView returns after Arbeitszeiten, passes the collected result
		// as "result_code" and closes this screen. If there is no next view, the button is
		// disabled instead.
		Class<?> nextView = UebersichtActivity.getNextView(UebersichtActivity.VIEW_TYPE.Arbeitszeiten, 1, this);
		if (nextView != null) {
			Intent intent = new Intent(this, nextView);
			intent.putExtra("result_code", getActivityResult());
			this.startActivity(intent);
			finish();
		} else
			button.setEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ZEITEN_ANMELDEN:
		case ZEITEN_WECHSELN:
		case ZEITEN_PAUSE:
		case ZEITEN_ABMELDEN:
		case ZEITEN_BEARBEITEN:
			// Only an OK result rebuilds the list and sets this screen's own result to OK, so a
			// cancelled sub-screen changes neither.
			if (resultCode == RESULT_OK) {
				bindTimesList();
				setActivityResult(RESULT_OK);
			}
			break;
		}

		// Runs for every request code and result: when no rows are left for the date, the overview
		// closes rather than showing an empty list.
		Cursor curZeiten = mSqlAdapter.getPersonalZeitenEZ(null, false, mErfassungsdatum, mSortByNachname);
		int count = curZeiten.getCount();
		curZeiten.close();
		if (count == 0)
			finish();

		super.onActivityResult(requestCode, resultCode, data);
	}

}
