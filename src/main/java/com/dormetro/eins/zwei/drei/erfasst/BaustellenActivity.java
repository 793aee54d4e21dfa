/*
 * Shows the Baustellen of one person for the capture date as a filterable list, optionally headed
 * by an "Alle" row and followed by the Geräte, and returns the tapped row's id. bindList builds a
 * MergeCursor from these parts on start and on each filter change, and records in mFirstGeraet
 * where the Geräte begin. The click handler uses that position to choose which result extra
 * carries the id, so the order of the parts and mFirstGeraet must agree. onDestroy releases the
 * list cursor and the database adapter.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Baustelle picker: the Baustellen of a person for the capture date, filtered by ID or name,
 * with "Alle" and the Geräte when asked for. A tap returns the chosen row.
 */
public class BaustellenActivity extends ActionBarActivity {

	/** In: PersonalIdent whose Baustellen are offered. */
	public static final String PARAM_PERSONAL = "personal_ident";
	/** In: also offer the Geräte. */
	public static final String PARAM_SHOW_GERAETE = "show_geraete";
	/** Out: ST_Baustellen _id of the chosen Baustelle, -2 for "Alle". */
	public static final String PARAM_SELECTED_BAUSTELLE = "selected_baustelle_id";
	/** Out instead: ST_Geraete _id of the chosen Gerät. */
	public static final String PARAM_SELECTED_GERAET = "selected_geraet_id";

	private SQLiteAdapter mSqlAdapter;
	private ListView mList;
	private String mPersonalIdent;
	private boolean mShowGeraete;
	/**
	 * Set from the "alle_auswahl" extra, which has no constant here; when true the list starts
	 * with the synthetic "Alle" row.
	 */
	private boolean mAlleAuswahl;
	/** List positions from here on are Geräte. */
	private int mFirstGeraet = Integer.MAX_VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_search);
		getSupportActionBar().setTitle("Baustelle wählen");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSqlAdapter = SQLiteAdapter.getInstance(this);
		mPersonalIdent = getIntent().getStringExtra(PARAM_PERSONAL);
		mShowGeraete = getIntent().getBooleanExtra(PARAM_SHOW_GERAETE, false);
		mAlleAuswahl = getIntent().getBooleanExtra("alle_auswahl", false);

		final EditText txtFilter = (EditText) findViewById(R.id.filterText);
		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtFilter.setText("");
			}
		});
		txtFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit requeries the whole list with the current text; the first binding
				// passes null, a cleared field passes "".
				bindList(s.toString());
			}
		});

		mList = (ListView) findViewById(R.id.list_personal);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// Both kinds of row carry their _id, so only the extra's name tells them apart;
				// the "Alle" row returns -2 from its MatrixCursor row.
				result.putExtra(position >= mFirstGeraet ? PARAM_SELECTED_GERAET : PARAM_SELECTED_BAUSTELLE, id);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		bindList(null);
	}

	private void bindList(String filter) {
		List<Cursor> parts = new ArrayList<Cursor>();
		String[] columns = { "_id", "ID", "Name", "Ident", "Betreff" };
		if (mAlleAuswahl) {
			MatrixCursor alle = new MatrixCursor(columns);
			// Only _id and Name are set; with a null ID the row's second line stays empty.
			alle.addRow(new Object[] { -2L, null, "Alle", null, null });
			parts.add(alle);
		}
		parts.add(mSqlAdapter.getBaustellenByPersonal(mPersonalIdent, filter, new UserSettings(this).getErfassungsdatum()));

		// Reset before counting so that, without Geräte, no position reaches it.
		mFirstGeraet = Integer.MAX_VALUE;
		if (mShowGeraete) {
			// The Geräte start after all earlier parts: with the "Alle" row and 5 Baustellen,
			// mFirstGeraet is 1 + 5 = 6.
			mFirstGeraet = 0;
			for (Cursor part : parts)
				mFirstGeraet += part.getCount();
			parts.add(mSqlAdapter.getGeareteForReparaturstunden(filter));
		}

		Cursor cur = new MergeCursor(parts.toArray(new Cursor[parts.size()]));
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cur,
				new String[] { "Name", "ID" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Rows from mFirstGeraet on prefix their ID with "Gerät ", so a Gerät with ID 12
				// shows "Gerät 12"; all other views use the default binding.
				if (view.getId() == android.R.id.text2 && cursor.getPosition() >= mFirstGeraet) {
					((TextView) view).setText("Gerät " + cursor.getString(columnIndex));
					return true;
				}
				return false;
			}
		});
		Utils.setCursorAdapter(mList, adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// changeCursor(null) closes the last merged cursor before the database adapter is closed.
		if (mList != null && mList.getAdapter() != null)
			((SimpleCursorAdapter) mList.getAdapter()).changeCursor(null);
		if (mSqlAdapter != null) {
			mSqlAdapter.close();
			mSqlAdapter = null;
		}
		super.onDestroy();
	}
}
