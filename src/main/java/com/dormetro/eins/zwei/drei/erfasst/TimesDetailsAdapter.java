/*
 * Renders each PersonalZeit block as a list row. A row shows the block's time range and a
 * description built from Bauteil, Baubereich and Taetigkeit names looked up in the database, plus
 * the block's text. The adapter shares the activity's list, so deletePersonalZeiten changes the
 * activity's data directly. Blocks that are not Angemeldet use a separate layout and do not
 * respond to clicks.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.ArrayList;

public class TimesDetailsAdapter extends ArrayAdapter<PersonalZeit>
{
	private ArrayList<PersonalStruct> mPsArray;
	private SQLiteAdapter mDb = null;
	private ArrayList<PersonalZeit> mPzArray = null;
	
	public TimesDetailsAdapter(Context context, ArrayList<PersonalZeit> pzArray) 
	{
		// The layout id passed here is -1 because getView inflates its own rows.
		super(context, -1, pzArray);		
		mPzArray = pzArray;
		mDb = SQLiteAdapter.getInstance(context);
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (mDb != null)
		{
			mDb.close();
			mDb = null;
		}
		
		super.finalize();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A fresh row is inflated on every call, ignoring convertView, and the layout is chosen by
		// Angemeldet.
		PersonalZeit pz = this.getItem(position);
		
		View view;		
		LayoutInflater inflater = (LayoutInflater) getContext().
			       getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (pz.Angemeldet)
			view = inflater.inflate(R.layout.times_row, null);
		else
			view = inflater.inflate(R.layout.times_row_disabled, null);
		
		TextView txtName = (TextView)view.findViewById(R.id.txt_time);					
		TextView txtTaetigkeit = (TextView)view.findViewById(R.id.txt_tat);
		ImageButton btnDelete = (ImageButton)view.findViewById(R.id.btn_delete);
		
		txtName.setText(String.format("%s - %s", pz.getBeginn().toString(), 
				pz.getEnde().toString()));		
						
		// Parts are joined with " - " in the order Bauteil, Baubereich, Taetigkeit, with the text
		// on a new line; for example, Bauteil A and Taetigkeit X without a Baubereich give "A -
		// X".
		StringBuilder sbInfo = new StringBuilder();		
		
		if (pz.BauteilIdent != null)
		{
			Cursor curTeil = mDb.getBauteil(pz.BauteilIdent);
			if (curTeil.moveToFirst())
				sbInfo.append(curTeil.getString(0));
			curTeil.close();
		}
		
		if (pz.BaubereichIdent != null)
		{
			Cursor curBereich = mDb.getBaubereich(pz.BaubereichIdent);
			if (curBereich.moveToFirst())
			{
				if (sbInfo.length() > 0)
					sbInfo.append(" - ");
				sbInfo.append(curBereich.getString(0));
			}
			curBereich.close();
		}
		
		if (pz.TaetigkeitIdent != null)
		{
			Cursor curTat = mDb.getTaetigkeit(pz.TaetigkeitIdent);
			if (curTat.moveToFirst())
			{
				if (sbInfo.length() > 0)
					sbInfo.append(" - ");
				sbInfo.append(curTat.getString(0));
			}
			curTat.close();
		}
		
		if (pz.Text != null && pz.Text.length() > 0)
		{
			if (sbInfo.length() > 0)
				sbInfo.append("\n");
			sbInfo.append(pz.Text);
		}
		
		txtTaetigkeit.setText(sbInfo.toString());
		
		// the delete handler reads the row position from the button id
		btnDelete.setId(position);
		// An unfocusable button lets the ListView still receive row clicks.
		btnDelete.setFocusable(false);
		btnDelete.setFocusableInTouchMode(false);
				
		return view;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	/**
	 * Rows for blocks that are not Angemeldet cannot be clicked; because areAllItemsEnabled
	 * returns false, the ListView asks about each row.
	 */
	@Override
	public boolean isEnabled( int position )
	{
	    return this.getItem(position).Angemeldet; 
	}
	
	
	/**
	 * Removes the block at this adapter position from the shared list and refreshes the view; the
	 * returned count lets the caller detect an empty list.
	 */
	public int deletePersonalZeiten(int position)
	{
		PersonalZeit item = this.getItem(position);
		mPzArray.remove(item);
		remove(item);
		notifyDataSetChanged();
		return this.getCount();
	}
	
	public ArrayList<PersonalStruct> getPersonalArray()
	{
		return mPsArray;
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	}
	
}
