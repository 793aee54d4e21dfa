/*
 * Binds rows of a cursor with Tagelohn entries to the tagelohn_row layout, showing the Baustelle,
 * the worker's name, the Tätigkeit, the hours and an optional text. The constructor looks up each
 * column index once and picks a name order from the user's Namensformat setting. bindView then
 * reads every row by those stored indexes, so the cursor must carry the same column names as the
 * one given to the constructor.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

public class TagelohnCursorAdapter extends CursorAdapter {
	private int mColBaustelleID = -1; 
	private int mColBaustelle = -1;
	private int mColStunden = -1;
	private int mColPersonalID = -1;
	private int mColVorname = -1;
	private int mColNachname = -1;
	private int mColTaetigkeit = -1;
	private int mColText = -1;
	/**
	 * Name order code: 1 gives "Nachname, Vorname", 2 gives "Nachname Vorname", and 0 gives
	 * "Vorname Nachname".
	 */
	private int mNameFormat = 0;
		
	public TagelohnCursorAdapter(Context context, Cursor c) {
		super(context, c);
		
		mColBaustelleID = c.getColumnIndex("BaustelleID");
		mColBaustelle = c.getColumnIndex("Baustelle");
		mColPersonalID = c.getColumnIndex("PersonalID");
		mColVorname = c.getColumnIndex("Vorname");
		mColNachname = c.getColumnIndex("Nachname");
		mColTaetigkeit = c.getColumnIndex("Taetigkeit");
		mColStunden = c.getColumnIndex("Stunden");
		mColText = c.getColumnIndex("Text");
		
		UserSettings usrSett = new UserSettings(context);
		var nameConvention = usrSett.getNamensformat();
		// The setting is matched as an exact string, so a pattern with other spacing or
		// punctuation falls back to Vorname-first order.
		if (nameConvention.equals("{Nachname} {Vorname}"))
			mNameFormat = 2;
		else if (nameConvention.equals("{Nachname}, {Vorname}"))
			mNameFormat = 1;
		else
			mNameFormat = 0;
	}
	
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView txtBaustelle = (TextView) view.findViewById(R.id.baustelle);
		TextView txtPersonal = (TextView) view.findViewById(R.id.txt_personal);
		TextView txtStunden = (TextView) view.findViewById(R.id.txt_stunden);
		TextView txtTaetigkeit = (TextView) view.findViewById(R.id.txt_taetigkeit);
		TextView txtText = (TextView) view.findViewById(R.id.txt_text);
		
		var baustelleID = cursor.getString(mColBaustelleID);
		var baustelle = cursor.getString(mColBaustelle);
		// With an ID "12" and a name "Nord" the label reads "[12] Nord"; an empty or null ID shows
		// the name alone.
		if (TextUtils.isEmpty(baustelleID))
			txtBaustelle.setText(baustelle);
		else
			txtBaustelle.setText("[" + baustelleID + "] " + baustelle);
		
		var name = "";
		var vorname = cursor.getString(mColVorname);
		var nachname = cursor.getString(mColNachname);
		switch (mNameFormat) {
		case 1:
			name = String.format("%s, %s", nachname, vorname);
			break;
		case 2:
			name = String.format("%s %s", nachname, vorname);
			break;
		default:
			name = String.format("%s %s", vorname, nachname);
			break;
		}
		
		var personalID = cursor.getString(mColPersonalID);
		// The PersonalID prefix is added after the name order is applied, so format 1 gives for
		// example "[5] Nachname, Vorname".
		if (!TextUtils.isEmpty(personalID))
			name = "[" + personalID + "] " + name;
		txtPersonal.setText(name);

		txtTaetigkeit.setText(cursor.getString(mColTaetigkeit));
		txtStunden.setText(cursor.getString(mColStunden) + " Stunden");
		txtText.setText(cursor.getString(mColText));
		// GONE removes the text line from the layout, so a row without a note takes no space for
		// it.
		txtText.setVisibility((TextUtils.isEmpty(txtText.getText()) ? View.GONE : View.VISIBLE));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated without a parent, so it is not attached here; the list attaches it
		// itself.
		return li.inflate(R.layout.tagelohn_row, null);
	}
}
