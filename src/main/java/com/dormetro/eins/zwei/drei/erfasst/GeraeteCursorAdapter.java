/*
 * Shows one list row per device entry from a database cursor, filling six text fields of the
 * gerate_row layout from the cursor's current row. The constructor looks up every column index
 * once, and bindView reads through those indices for each row that the list binds. Fields with no
 * content are hidden through the shared setText helper, so rows collapse to the data actually
 * recorded. The unit text is worked out first because both the hours line and the meter-reading
 * lines use it.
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

public class GeraeteCursorAdapter extends CursorAdapter {

	/**
	 * Column positions in the cursor. Each one starts at -1 and keeps -1 if getColumnIndex finds
	 * no column of that name.
	 */
	private int mColID = -1;
	private int mColName = -1;
	private int mColBaustelleID = -1;
	private int mColBaustelle = -1;
	private int mColStunden = -1;
	private int mColEinheit = -1;
	private int mColText = -1;
	private int mColZaehlwerkBeginn = -1;
	private int mColZaehlwerkEnde = -1;
	private int mColAbfrageTagesstunden = -1;
	private int mColAbfrageZaehlwerk = -1;

	public GeraeteCursorAdapter(Context context, Cursor c) {
		super(context, c);

		// Indices are resolved once from the cursor passed here, so any cursor bound later must
		// have the same column layout.
		mColID = c.getColumnIndex("ID");
		mColName = c.getColumnIndex("Name");
		mColBaustelle = c.getColumnIndex("Baustelle");
		mColBaustelleID = c.getColumnIndex("BaustelleID");
		mColStunden = c.getColumnIndex("Stunden");
		mColZaehlwerkBeginn = c.getColumnIndex("ZaehlwerkBeginn");
		mColZaehlwerkEnde = c.getColumnIndex("ZaehlwerkEnde");
		mColEinheit = c.getColumnIndex("Einheit");
		mColText = c.getColumnIndex("Text");
		mColAbfrageTagesstunden = c.getColumnIndex("AbfrageTagesstunden");
		mColAbfrageZaehlwerk = c.getColumnIndex("AbfrageZaehlwerk");
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {

		TextView txtID = (TextView) row.findViewById(R.id.txt_id);
		TextView txtName = (TextView) row.findViewById(R.id.txt_name);
		TextView txtBaustelle = (TextView) row.findViewById(R.id.baustelle);
		TextView txtStunden = (TextView) row.findViewById(R.id.txt_stunden);
		TextView txtZaehlwerk = (TextView) row.findViewById(R.id.txt_zaehlwerk);
		TextView txtText = (TextView) row.findViewById(R.id.txt_text);

		// An empty or missing unit falls back to "Stunden" and is appended to both the hours line
		// and the meter lines.
		String einheit = cursor.getString(mColEinheit);
		if (TextUtils.isEmpty(einheit))
			einheit = "Stunden";
		
		// A non-empty ID is shown in brackets, for example "12" becomes "[12]"; an empty ID hides
		// the field.
		if (TextUtils.isEmpty(cursor.getString(mColID)))
			setText(txtID, null);
		else
			setText(txtID, "[" + cursor.getString(mColID) + "]");
		
		setText(txtName, cursor.getString(mColName));

		// Baustelle
		String baustelleID = cursor.getString(mColBaustelleID);
		String baustelle = cursor.getString(mColBaustelle);
		// The site field is set directly rather than through setText, so it stays visible even
		// when empty; for example ID "7" with site "Nord" shows "[7] Nord".
		if (TextUtils.isEmpty(baustelleID))
			txtBaustelle.setText(baustelle);
		else
			txtBaustelle.setText("[" + baustelleID + "] " + baustelle);

		// Stunden
		String betrag = cursor.getString(mColStunden);
		// The hours line is hidden when the value is null, is exactly the string "0" ("0.0" would
		// still show), or the AbfrageTagesstunden flag is 0.
		if (betrag == null || betrag.equals("0") || cursor.getInt(mColAbfrageTagesstunden) == 0)
			setText(txtStunden, null);
		else
			setText(txtStunden, "Eingabe: " + betrag + " " + einheit);

		// Zählwerk
		String zaehlwerkBeginn = cursor.getString(mColZaehlwerkBeginn);
		String zaehlwerkEnde = cursor.getString(mColZaehlwerkEnde);
		// Meter lines appear only when at least one reading is present and the AbfrageZaehlwerk
		// flag is non-zero.
		if ((!TextUtils.isEmpty(zaehlwerkBeginn) || !TextUtils.isEmpty(zaehlwerkEnde)) && cursor.getInt(mColAbfrageZaehlwerk) != 0) {
			
			Float start = null;
			Float ende = null;
			StringBuilder info = new StringBuilder();
			
			
			if (!TextUtils.isEmpty(zaehlwerkBeginn)) {
				// The text value only decides whether a reading is present; the number that is
				// shown is read again as a float.
				start = cursor.getFloat(mColZaehlwerkBeginn);
				info.append("Zählerstand Start: " + start + " "+ einheit + "\n");
			}
			if (!TextUtils.isEmpty(zaehlwerkEnde)) {
				ende = cursor.getFloat(mColZaehlwerkEnde);
			
				info.append("Zählerstand Ende: " + ende + " "+ einheit + "\n");

			}
			
			// The difference needs both readings. For example, start "100" and end "112.5" give
			// "Differenz: 12.5 Stunden".
			if (ende != null && start != null)
				info.append("Differenz: " + (ende - start) + " "+ einheit + "\n");
			
			// This replaces the trailing newline with a space so the last line adds no empty line;
			// at least one reading was appended, so info is not empty here.
			if (info.length() > 0)
				info.setCharAt(info.length() - 1, ' ');
			
			setText(txtZaehlwerk, info.toString());
			
		} else
			setText(txtZaehlwerk, null);

		// Text
		setText(txtText, cursor.getString(mColText));
	}
	
	/**
	 * A view is hidden for null or empty text, and otherwise set and made visible again, because a
	 * reused row may have been hidden by an earlier bind.
	 */
	private void setText(TextView view, String text)
	{
		if (TextUtils.isEmpty(text))
			view.setVisibility(View.GONE);
		else
		{
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only inflates the row; bindView fills it for the current cursor position.
		View v = inflater.inflate(R.layout.gerate_row, null);

		return v;
	}

}
