/*
 * Adapts a cursor with Name, Tel, WWW and Logo columns for a spinner or a list. The contact flag,
 * fixed at construction, chooses the normal item view. When false, the item is a one-line spinner
 * item showing only the name. When true, it is the full lieferanten_row filled by setupView. The
 * drop-down view always uses the full row, so a spinner shows names when closed and full entries
 * when opened. setupView hides an empty phone or web field and falls back to the default icon when
 * the logo blob is null or empty.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;

import java.io.ByteArrayInputStream;

public class LieferantenCursorAdapter extends CursorAdapter implements SpinnerAdapter
{
	private int colName = -1;
	private int colTel = -1;
	private int colWWW = -1;
	private int colLogo = -1;
	
	private boolean contact 		= false;
	
	public LieferantenCursorAdapter(Context context, Cursor cursor)
	{
		// The true flag asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, cursor, true);
		
		colName = cursor.getColumnIndex("Name");
		colTel = cursor.getColumnIndex("Tel");
		colWWW = cursor.getColumnIndex("WWW");
		colLogo = cursor.getColumnIndex("Logo");
	}
	
	/**
	 * Same column lookups as the other constructor, plus the contact flag that selects which
	 * layout newView and bindView use.
	 */
	public LieferantenCursorAdapter(Context context, Cursor cursor, boolean contact)
	{
		super(context, cursor, true);
		
		colName = cursor.getColumnIndex("Name");
		colTel = cursor.getColumnIndex("Tel");
		colWWW = cursor.getColumnIndex("WWW");
		colLogo = cursor.getColumnIndex("Logo");
		this.contact = contact;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		 // This branch must match newView: setupView looks up ids that exist only in
		 // lieferanten_row, while the else branch expects simple_spinner_item's text1.
		 if (contact)
		 {		
			setupView(view, cursor);
		 }
		 else
		 {
			 TextView txtName = (TextView)view.findViewById(android.R.id.text1);
			 txtName.setText(cursor.getString(colName));
		 }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view;
		
		if(contact)
		{
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.lieferanten_row, null);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(android.R.layout.simple_spinner_item, null);
		}
		
		return view;
	}
	
	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// The drop-down row is always inflated from lieferanten_row, whatever the contact flag is,
		// and a new view is made for each position.
		View view = inflater.inflate(R.layout.lieferanten_row, null);
		
		// getItem returns the cursor moved to the given position, so setupView reads that row.
		Cursor c = (Cursor)getItem(position);
		
		setupView(view, c);
		
		return view;
	}
	
	private
	void setupView(View view, Cursor cursor)
	{
		TextView txtName = 	(TextView)view.findViewById(R.id.txt_name);
		TextView txtTel = 	(TextView)view.findViewById(R.id.txt_tel);
		TextView txtWWW = 	(TextView)view.findViewById(R.id.txt_www);
		ImageView imgLogo = (ImageView)view.findViewById(R.id.icon);
				
		txtName.setText(cursor.getString(colName));
		
		String tel = cursor.getString(colTel);
		
		// A null or empty number hides the field. A value of "12345" is shown as "Tel: 12345".
		if(TextUtils.isEmpty(tel))
		{
			txtTel.setVisibility(View.GONE);
		}
		else 
		{
			txtTel.setText("Tel: " + tel);
			txtTel.setVisibility(View.VISIBLE);
		}
		
		String www = cursor.getString(colWWW);
		
		if(TextUtils.isEmpty(www))
		{
			txtWWW.setVisibility(View.GONE);
		}
		else 
		{
			txtWWW.setText(www);
			txtWWW.setVisibility(View.VISIBLE);
		}
		
		byte[] logoBytes = cursor.getBlob(colLogo);
		
		// A null or zero-length blob falls through to the default icon. Otherwise the bytes are
		// decoded into a bitmap.
		if(logoBytes != null && logoBytes.length > 0)
		{
			ByteArrayInputStream is=new ByteArrayInputStream(logoBytes);
			
			Bitmap bmpLogo = BitmapFactory.decodeStream(is);
			
			imgLogo.setImageBitmap(bmpLogo);
			// Visibility is set in both branches so a recycled view never keeps an earlier state.
			imgLogo.setVisibility(View.VISIBLE);
		}
		else
		{
			imgLogo.setImageResource(R.drawable.icon);
			imgLogo.setVisibility(View.VISIBLE);
		}
	}
}
