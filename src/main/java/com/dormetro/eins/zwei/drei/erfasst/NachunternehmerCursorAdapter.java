/*
 * Turns each subcontractor-entry record of a cursor into a nachunternehmer_row view: column
 * indices are resolved once in the constructor, newView inflates the row layout and bindView
 * writes the current record into its text fields. The optional values Bauteil, Baubereich and Text
 * collapse their fields when empty, so rows show only what was recorded.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;

public class NachunternehmerCursorAdapter extends CursorAdapter {
	/**
	 * Cached column indices, looked up by name in the constructor; a column the cursor lacks stays
	 * -1.
	 */
	private int mColBaustelleID = -1;
	private int mColBaustelle = -1;
	private int mColNachunternehmer = -1;
	private int mColPersonalTyp = -1;
	private int mColBauteil = -1;
	private int mColBaubereich = -1;
	private int mColTaetigkeit = -1;
	private int mColMitarbeiter = -1;
	private int mColStunden = -1;
	private int mColText = -1;

	public NachunternehmerCursorAdapter(Context context, Cursor c) {
		super(context, c);

		mColBaustelleID = c.getColumnIndex("BaustelleID");
		mColBaustelle = c.getColumnIndex("Baustelle");
		mColNachunternehmer = c.getColumnIndex("Nachunternehmer");
		mColPersonalTyp = c.getColumnIndex("PersonalTyp");
		mColBauteil = c.getColumnIndex("Bauteil");
		mColBaubereich = c.getColumnIndex("Baubereich");
		mColTaetigkeit = c.getColumnIndex("Taetigkeit");
		mColMitarbeiter = c.getColumnIndex("Mitarbeiter");
		mColStunden = c.getColumnIndex("Stunden");
		mColText = c.getColumnIndex("Text");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView txtBaustelle = (TextView) view.findViewById(R.id.baustelle);
		TextView txtNachunternehmer = (TextView) view.findViewById(R.id.txt_nachunternehmer);
		TextView txtPersonaltyp = (TextView) view.findViewById(R.id.txt_personaltyp);
		TextView txtBauteil = (TextView) view.findViewById(R.id.txt_bauteil);
		TextView txtBaubereich = (TextView) view.findViewById(R.id.txt_baubereich);
		TextView txtTaetigkeit = (TextView) view.findViewById(R.id.txt_taetigkeit);
		TextView txtMitarbeiter = (TextView) view.findViewById(R.id.txt_mitarbeiter);
		TextView txtStunden = (TextView) view.findViewById(R.id.txt_stunden);
		TextView txtText = (TextView) view.findViewById(R.id.txt_text);

		// These three values are held in locals because each is used twice, for the text and for
		// the visibility decision at the end.
		String bauteil = cursor.getString(mColBauteil);
		String baubereich = cursor.getString(mColBaubereich);
		String text = cursor.getString(mColText);
		String baustelleID = cursor.getString(mColBaustelleID);
		String baustelle = cursor.getString(mColBaustelle);

		// Null or empty ID shows the bare site name; ID "B7" and name "Nord" show "[B7] Nord".
		if (TextUtils.isEmpty(baustelleID)) {
			txtBaustelle.setText(baustelle);
		}
		else {
			txtBaustelle.setText("[" + baustelleID + "] " + baustelle);
		}

		txtNachunternehmer.setText(cursor.getString(mColNachunternehmer));
		txtPersonaltyp.setText(cursor.getString(mColPersonalTyp));
		txtBauteil.setText(bauteil);
		txtBaubereich.setText(baubereich);
		txtTaetigkeit.setText(cursor.getString(mColTaetigkeit));
		// Counts carry their unit as a suffix, e.g. Mitarbeiter "3" shows "3 Mitarbeiter" and
		// Stunden "7.5" shows "7.5 Stunden".
		txtMitarbeiter.setText(cursor.getString(mColMitarbeiter) + " Mitarbeiter");
		txtStunden.setText(cursor.getString(mColStunden) + " Stunden");
		txtText.setText(text);

		// GONE rather than INVISIBLE takes empty fields out of the layout; each is set back to
		// VISIBLE otherwise, since CursorAdapter may hand bindView a recycled row that was hidden
		// for an earlier record.
		txtBauteil.setVisibility(TextUtils.isEmpty(bauteil) ? View.GONE : View.VISIBLE);
		txtBaubereich.setVisibility(TextUtils.isEmpty(baubereich) ? View.GONE : View.VISIBLE);
		txtText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.nachunternehmer_row, null);

		return v;
	}
}
