/*
 * Shows each row of a cursor as one list item built from the leistung_row layout. The constructor
 * resolves every needed column position once by name. newView only inflates an empty row. bindView
 * then fills that row from the cursor's current position and hides each optional field whose value
 * is empty, so a row shrinks to the data it has.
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

public class LeistungCursorAdapter extends CursorAdapter
{
	private int mColBaustelleID			= -1;
	private int mColBaustelle		= -1;
	private int mColBauteil			= -1;
	private int mColBaubereich   	= -1;
	private int mColTaetigkeit     	= -1;
	private int mColText			= -1;
	
	public LeistungCursorAdapter(Context context, Cursor c) 
	{
		super(context, c);
		
		// Column positions are looked up once so bindView can read by index for every row. The
		// cursor must be non-null here, and getColumnIndex gives -1 for any name it does not
		// contain.
		mColBaustelleID					= c.getColumnIndex("BaustelleID");
		mColBaustelle					= c.getColumnIndex("Baustelle");
		mColBauteil						= c.getColumnIndex("Bauteil");
		mColBaubereich   	   			= c.getColumnIndex("Baubereich");
		mColTaetigkeit     				= c.getColumnIndex("Taetigkeit");
		mColText						= c.getColumnIndex("Text");
	}
	
	
	@Override
	public void bindView(View view, Context ctx, Cursor c) 
	{
		TextView txtBaustelle = (TextView)view.findViewById(R.id.baustelle);
		TextView txtBauteil   = (TextView)view.findViewById(R.id.txt_bauteil);
		TextView txtBaubereich= (TextView)view.findViewById(R.id.txt_baubereich);
		TextView txtTaetigkeit= (TextView)view.findViewById(R.id.txt_taetigkeit);
		TextView txtText	  = (TextView)view.findViewById(R.id.txt_text);
		
		String BaustelleID 	  = c.getString(mColBaustelleID);
		String Baustelle 	  = c.getString(mColBaustelle);
		String Bauteil 	   	  = c.getString(mColBauteil);
		String Baubereich  	  = c.getString(mColBaubereich);
		String Taetigkeit 	  = c.getString(mColTaetigkeit);
		String Text			  = c.getString(mColText);
		
		// With BaustelleID "17" and Baustelle "Halle" the label reads "[17] Halle". A null or
		// empty ID shows only "Halle".
		if(TextUtils.isEmpty(BaustelleID))
			txtBaustelle.setText(Baustelle);
		else
			txtBaustelle.setText("[" + BaustelleID + "] " + Baustelle);
		
		txtBauteil.setText(Bauteil);
		txtBaubereich.setText(Baubereich);
		txtTaetigkeit.setText(Taetigkeit);
		txtText.setText(Text);
		
		// GONE rather than INVISIBLE lets the row take no space for an empty field. VISIBLE is set
		// explicitly because a recycled row may have been hidden by an earlier bind.
		txtBauteil.setVisibility(TextUtils.isEmpty(Bauteil) ? View.GONE : View.VISIBLE);
		txtBaubereich.setVisibility(TextUtils.isEmpty(Baubereich) ? View.GONE : View.VISIBLE);
		txtTaetigkeit.setVisibility(TextUtils.isEmpty(Taetigkeit) ? View.GONE : View.VISIBLE);
		txtText.setVisibility(TextUtils.isEmpty(Text) ? View.GONE : View.VISIBLE);
	}

	@Override
	public View newView(Context ctx, Cursor curs, ViewGroup viewGroup) 
	{
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated without a parent and stays empty until bindView fills it.
		View view= li.inflate(R.layout.leistung_row, null);
		
		return view;
	}
}
