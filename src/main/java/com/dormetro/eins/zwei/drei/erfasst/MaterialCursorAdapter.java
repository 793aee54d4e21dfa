/*
 * Fills one list row per cursor record of material entries: the constructor resolves each column's
 * index once, and CursorAdapter then calls newView to inflate the material_row layout and bindView
 * to copy the current record into its text fields. The cursor passed to the constructor must be
 * non-null and should carry the listed column names, since every later bind reads by the cached
 * indices.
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

public class MaterialCursorAdapter extends CursorAdapter {
	/**
	 * Column indices cached from the constructor's cursor; getColumnIndex yields -1 for a name the
	 * cursor lacks, and -1 is also the start value here.
	 */
	private int mColBaustelleID = -1;
	private int mColBaustelle = -1;
	private int mColLieferant = -1;
	private int mColMaterialGruppe = -1;
	private int mColUnterMaterial = -1;
	private int mColMenge = -1;
	private int mColEinheit = -1;
	private int mColText = -1;

	public MaterialCursorAdapter(Context context, Cursor c) {
		super(context, c);

		mColBaustelleID = c.getColumnIndex("BaustelleID");
		mColBaustelle = c.getColumnIndex("Baustelle");
		mColLieferant = c.getColumnIndex("Lieferant");
		mColMaterialGruppe = c.getColumnIndex("Material");
		mColUnterMaterial = c.getColumnIndex("UnterMaterial");
		mColMenge = c.getColumnIndex("Menge");
		mColEinheit = c.getColumnIndex("Einheit");
		mColText = c.getColumnIndex("Text");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView txtBaustelle = (TextView) view.findViewById(R.id.baustelle);
		TextView txtLieferant = (TextView) view.findViewById(R.id.txt_lieferant);
		TextView txtMaterialGruppe = (TextView) view.findViewById(R.id.txt_material_gruppe);
		TextView txtMaterial = (TextView) view.findViewById(R.id.txt_material);
		TextView txtMenge = (TextView) view.findViewById(R.id.txt_menge);
		TextView txtText = (TextView) view.findViewById(R.id.txt_text);

		String baustelleID = cursor.getString(mColBaustelleID);
		String baustelle = cursor.getString(mColBaustelle);

		// TextUtils.isEmpty treats null and "" alike, so a site without an ID shows only its name;
		// ID "B7" with name "Nord" shows "[B7] Nord".
		if (TextUtils.isEmpty(baustelleID)) {
			txtBaustelle.setText(baustelle);
		}
		else {
			txtBaustelle.setText("[" + baustelleID + "] " + baustelle);
		}

		txtLieferant.setText(cursor.getString(mColLieferant));
		txtMaterialGruppe.setText(cursor.getString(mColMaterialGruppe));
		txtMaterial.setText(cursor.getString(mColUnterMaterial));
		// Quantity and unit share one field, e.g. Menge "12" and Einheit "kg" give "12 kg".
		txtMenge.setText(cursor.getString(mColMenge) + " " + cursor.getString(mColEinheit));
		txtText.setText(cursor.getString(mColText));
		// The note field is collapsed with GONE when empty so the row keeps no blank space for it.
		txtText.setVisibility(TextUtils.isEmpty(txtText.getText()) ? View.GONE : View.VISIBLE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.material_row, null);

		return v;
	}
}
