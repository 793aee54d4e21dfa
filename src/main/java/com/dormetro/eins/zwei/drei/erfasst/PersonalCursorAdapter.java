package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * List adapter for personal entries displayed with a checkbox
 *
 */
public class PersonalCursorAdapter extends CursorAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * Maps a row id to its checked state. In bindView, an id missing from this map leaves the
	 * row's checkbox untouched.
	 */
	private Hashtable<Long, Boolean> checkedPersonal = null;

	private boolean mEnableEditing = true;
	private int mNameFormat = 0;
	
	/**
	 * Creates the cursor adapter
	 * @param context Context of activity
	 * @param c Cursor of raw query
	 * @param defaultSelection default selection state
	 * @param enableEditing false disables the checkboxes
	 * @param autoRequery passed on to the CursorAdapter
	 */
	public PersonalCursorAdapter(Context context, Cursor c, boolean defaultSelection, boolean enableEditing, boolean autoRequery)
	{
		super(context, c, autoRequery);
		// fill personal selection
		checkedPersonal  = new Hashtable<Long, Boolean>(c.getCount());
		mEnableEditing = enableEditing;
		{
			int colId = c.getColumnIndex("_id");
			while(c.moveToNext())
			{
				long itmId = c.getLong(colId);
				checkedPersonal.put(itmId, defaultSelection);
			}
		}
		
		{
			// Name format codes: 2 gives "Nachname Vorname", 1 gives "Nachname, Vorname", and any
			// other setting gives 0, "Vorname Nachname".
			UserSettings usrSett = new UserSettings(context);
			String nameConvention = usrSett.getNamensformat();
			if(nameConvention.equals("{Nachname} {Vorname}"))
				mNameFormat = 2;
			else if(nameConvention.equals("{Nachname}, {Vorname}"))
				mNameFormat = 1;
			else
				mNameFormat = 0;
		}
	}

	/**
	 * Display personal name
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		// retrieve colum indices
		int colId = cursor.getColumnIndex("_id");
		int colPersIdent = cursor.getColumnIndex("ID");
		int colVName = cursor.getColumnIndex("Vorname");
		int colNName = cursor.getColumnIndex("Nachname");
		int colName = cursor.getColumnIndex("Name");
		
		// retrieve name in selected format
		String name = null;
		// Both name columns must exist for the formatted name. Otherwise the Name column is used.
		// If neither exists, the name stays null and the text view is cleared.
		if((colVName >= 0) && (colNName >= 0))
		{
			switch(mNameFormat)
			{
			case 1:
				name = cursor.getString(colNName) + ", " + cursor.getString(colVName);
				break;
			case 2:
				name = cursor.getString(colNName) + " " + cursor.getString(colVName);
				break;
				default:
					name = cursor.getString(colVName) + " " + cursor.getString(colNName);
			}
		}
		else if(colName >= 0)
			name = cursor.getString(colName);

		{
			TextView txtID = (TextView)view.findViewById(R.id.txt_id);
			if(txtID != null)
				txtID.setVisibility(View.GONE);
		}

		TextView txtName = (TextView)view.findViewById(R.id.txt_name);
		if(txtName != null)
			txtName.setText(name);

		// The _id column is required here and by the selection map.
		long itmId = cursor.getLong(colId);
		Boolean isChecked = checkedPersonal.get(itmId);
		if(isChecked != null)
		{
			CheckBox cbPersonal = (CheckBox)view.findViewById(R.id.check_personal);
			cbPersonal.setChecked(isChecked);
			if(!mEnableEditing)
				cbPersonal.setEnabled(false);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.personal_row, null);
	}

	/**
	 * Toggle selection mode
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Toggles the checkbox shown in the row. The new state is stored under the adapter id the
		// list passes in.
		CheckBox cbPersonal = (CheckBox)view.findViewById(R.id.check_personal);
		cbPersonal.setChecked(!cbPersonal.isChecked());
		checkedPersonal.put(id, cbPersonal.isChecked());
	}
	
	/**
	 * Get all selected personal
	 * @return array with all selected ids
	 */
	public long[] getSelectedPersonal()
	{
		// Walks the current cursor, so the result follows cursor order. It holds only ids still
		// present in the cursor, even if other ids were selected through setSelection. Returns
		// null only when the map is null.
		if(checkedPersonal != null)
		{
			ArrayList<Long> selectedPersonal = new ArrayList<Long>();
			Cursor cursor = getCursor();
			// Resets to before the first row so moveToNext starts at row 0, wherever binding or
			// the constructor left the cursor.
			cursor.moveToPosition(-1);
			int colId = cursor.getColumnIndex("_id");
			while(cursor.moveToNext())
			{
				long itemId = cursor.getLong(colId);
				// The containsKey check avoids unboxing a null for ids that have no entry.
				if(checkedPersonal.containsKey(itemId) && checkedPersonal.get(itemId))
					selectedPersonal.add(itemId);
			}
			long[] selPersonal = new long[selectedPersonal.size()];
			int i=0;
			for(Long l : selectedPersonal)
				selPersonal[i++] = l;
			return selPersonal;
		}
		return null;
	}
	
	/**
	 * Select all passed ids
	 * @param selPersonal array of selected ids
	 */
	public void setSelectedPersonal(long[] selPersonal)
	{
		// Only marks ids as selected. Earlier selections are kept, not cleared.
		if(checkedPersonal != null)
			if(selPersonal != null)
				for(long persId :selPersonal)
					checkedPersonal.put(persId, true);
	}
	
	/**
	 * Select all passed ids
	 * @param selPersonal array of selected ids
	 */
	public void setSelectedPersonal(Long[] selPersonal)
	{
		if(checkedPersonal != null)
			if(selPersonal != null)
				for(Long persId :selPersonal)
					checkedPersonal.put(persId, true);
	}

	/**
	 * Set selection state of given id
	 * @param personalId Id of personal
	 * @param checked State to set
	 */
	public void setSelection(long personalId, boolean checked)
	{
		if(checkedPersonal != null)
			checkedPersonal.put(personalId, checked);
	}
	
    /**
     * Save selected personal to bundle
     * @param outState Bundle to save state to
     */
	public void onSaveInstanceState(Bundle outState)
    {
        // Hashtable is Serializable, so the whole map is stored under "personal_hash".
        if(checkedPersonal != null)
        	outState.putSerializable("personal_hash", checkedPersonal);
    }

    /**
     * Restore selected personal from bundle
     * @param savedInstanceState Bundle to restore state from
     */
    @SuppressWarnings("unchecked")
	public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// Replaces the map outright. If the bundle has no "personal_hash", the map becomes null
    	// and the getters and setters above return null or do nothing.
    	Map<Long, Boolean> saved = (Map<Long, Boolean>)savedInstanceState.getSerializable("personal_hash");
    	checkedPersonal = (saved != null) ? new Hashtable<Long, Boolean>(saved) : null;
    }
}
