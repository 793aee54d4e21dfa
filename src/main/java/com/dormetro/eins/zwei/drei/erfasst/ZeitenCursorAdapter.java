/*
 * Turns a list of PersonalStruct entries into list rows, one per employee, and builds that list
 * from a database cursor. orderByPersonal walks the cursor once and makes a PersonalZeit per row,
 * with its site or device name looked up. It collects these per PersonalIdent, then groups each
 * employee's times per site with orderZeitenByBaustelle and sorts the groups by begin time.
 * getView renders an employee header plus one line per time, querying the SQLiteAdapter for part,
 * area and activity names. Clicking a row or its edit button starts another activity for a result,
 * so the adapter's context must be an Activity.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.PersonalZeit.PersonalZeitGroup;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Also acts as the list's item click listener; the list view has to be given this adapter through
 * setOnItemClickListener for onItemClick to run.
 */
public class ZeitenCursorAdapter extends ArrayAdapter<PersonalStruct> implements AdapterView.OnItemClickListener 
{
	/**
	 * Database handle taken in the constructor and used by getView for name lookups; finalize
	 * closes it.
	 */
	private SQLiteAdapter mDb = null;
	
	private boolean mDisableEditButton = false;
	/**
	 * 0 puts the first name first, 1 gives "last, first" and 2 gives "last first"; it is set once
	 * from the user setting in the constructor.
	 */
	private int mNameFormat = 0;
	
	@Override
	protected void finalize() throws Throwable 
	{
		// Closes the handle once and clears the reference, so a second call does nothing.
		if(mDb != null)
		{
			mDb.close();
			mDb = null;
		}
		
		super.finalize();
	}

	public ZeitenCursorAdapter(Context context, ArrayList<PersonalStruct> personalTimes)
	{
		// The layout id -1 is never used, because getView inflates its own layout.
		super(context, -1, personalTimes);
	
		mDb = SQLiteAdapter.getInstance(context);

		UserSettings usrSett = new UserSettings(context);
		String nameConvention = usrSett.getNamensformat();
		// Any format string other than these two exact matches falls back to first name first.
		if(nameConvention.equals("{Nachname} {Vorname}"))
			mNameFormat = 2;
		else if(nameConvention.equals("{Nachname}, {Vorname}"))
			mNameFormat = 1;
		else
			mNameFormat = 0;
	}
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // A new row is inflated on every call and convertView is ignored, so the time lines added
        // below never pile up on a recycled view.
        View view = inflater.inflate(R.layout.zeiten_gruppe, null);

        LinearLayout timeItem = (LinearLayout)view.findViewById(R.id.times_list);
        
        final PersonalStruct persItem = getItem(position);

        ImageButton btnEdit = (ImageButton)view.findViewById(R.id.btn_edit);
        // The edit button works only while the person is not logged off and editing is not
        // disabled; otherwise it turns invisible but keeps its layout space.
        if(persItem.isAbgemeldet() == false && mDisableEditButton == false)
        	btnEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// The edit screen receives only the person's ident and answers under request
					// code 0x40.
					Intent intent = new Intent(getContext(), ZeitenBearbeitenList.class);
					intent.putExtra("personal_ident", persItem.PersonalIdent);
					
					((Activity)getContext()).startActivityForResult(intent, 0x40);
				}
			});
        else
        	btnEdit.setVisibility(View.INVISIBLE);
        
        StringBuilder sbNames = new StringBuilder();
        // Example with format 1: ID 7, Nachname Muster, Vorname Max and 8.5 hours give "[7]" on
        // one line and "Muster, Max (8.50 Std)" below it, with two decimals in the default
        // locale's number format.
        if(TextUtils.isEmpty(persItem.ID) == false)
        	sbNames.append(String.format("[%s]\n", persItem.ID));
        
        switch(mNameFormat)
        {
        case 1:
            sbNames.append(String.format("%s, %s (%.2f Std)", persItem.Nachname, persItem.Vorname, persItem.getStunden()));
        	break;
        case 2:
            sbNames.append(String.format("%s %s (%.2f Std)", persItem.Nachname, persItem.Vorname, persItem.getStunden()));
        	break;
        default:
            sbNames.append(String.format("%s %s (%.2f Std)", persItem.Vorname, persItem.Nachname, persItem.getStunden()));
        	break;
        }
        
        // Feierabend takes precedence over Abgemeldet when both hold, so at most one status tag is
        // shown.
        if(persItem.isFeierabend())
        	sbNames.append(" [Feierabend]");
        else if(persItem.isAbgemeldet())
        	sbNames.append(" [Abgemeldet]");
        sbNames.append("\n");
        					
        // The newline appended just above is always the last character here; it is overwritten
        // with character 0 rather than removed.
        if(sbNames.length() > 1)
        	sbNames.setCharAt(sbNames.length() - 1, (char)0);
        
        TextView txtPers = (TextView)view.findViewById(R.id.txt_personal);
        txtPers.setText(sbNames.toString());
        
		// Entries are drawn in list order, and a 1-pixel black line is inserted wherever the site
		// name differs from the previous entry's, never before the first entry.
		String previousBaustelle = null;
        final ArrayList<PersonalZeit> zeitGroups = persItem.Zeiten;
        for (PersonalZeit pz : zeitGroups) 
        {
        	if(previousBaustelle != null && !previousBaustelle.equals(pz.BaustellenName))
        	{
        		View separator = new View(getContext());
        		separator.setBackgroundColor(Color.BLACK);
        		separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        		
        		timeItem.addView(separator);
        	}
        	
        	previousBaustelle = pz.BaustellenName;
        	
        	View itemV = null;
        	// Only entries that are logged in and not ended use the active row layout; all others
        	// use the disabled layout.
        	if(pz.Angemeldet && !pz.Feierabend)
        		itemV = inflater.inflate(R.layout.time_item, null);

        	else
        		itemV = inflater.inflate(R.layout.time_item_disabled, null);
        	
        	timeItem.addView(itemV);
        	
        	TextView txtBaustelle = (TextView)itemV.findViewById(R.id.txt_baustelle);
        	TextView txtZeiten = (TextView)itemV.findViewById(R.id.txt_zeiten);
        	TextView txtLeistung = (TextView)itemV.findViewById(R.id.txt_leistung);
        	        	
        	StringBuilder bstName = new StringBuilder();
        	if(TextUtils.isEmpty(pz.BaustellenID) == false)
            	bstName.append("[" + pz.BaustellenID + "]\n");
        	bstName.append(pz.BaustellenName);
        	// The per-entry Feierabend note is added only when the header does not already carry
        	// the person's Feierabend tag.
        	if(pz.Feierabend && !persItem.isFeierabend())
        		bstName.append(" (Feierabend)");
        	
        	txtBaustelle.setText(bstName.toString());
        	
        	StringBuilder sbTimes = new StringBuilder();
        	StringBuilder sbLeistung = new StringBuilder();
        	
        	sbTimes.append(pz.getBeginn());
        	sbTimes.append(" - ");
        	sbTimes.append(pz.getEnde());
        	
        	// Each ident that is set costs one query per entry every time the row is built; an
        	// ident with no matching row adds nothing.
        	if(pz.BauteilIdent != null)
        	{
        		Cursor curTeil = mDb.getBauteil(pz.BauteilIdent);
        		if(curTeil.moveToFirst())
        			sbLeistung.append(curTeil.getString(0));
        		
        		curTeil.close();
        	}
        	if(pz.BaubereichIdent != null)
        	{
        		Cursor curBereich = mDb.getBaubereich(pz.BaubereichIdent);
        		if(curBereich.moveToFirst())
            	{
        			// Names found so far are joined with " - ", so part P and activity T give "P -
        			// T"; free text then follows on its own line.
        			if(sbLeistung.length() > 0)
        				sbLeistung.append(" - ");
        			sbLeistung.append(curBereich.getString(0));
            	}
        		
        		curBereich.close();
        	}
        	if(pz.TaetigkeitIdent != null)
        	{
        		Cursor curTat = mDb.getTaetigkeit(pz.TaetigkeitIdent);
        		if(curTat.moveToFirst())
            	{
        			if(sbLeistung.length() > 0)
        				sbLeistung.append(" - ");
        			sbLeistung.append(curTat.getString(0));
            	}
        		
        		curTat.close();
        	}
        	if(pz.Text != null && pz.Text.length() > 0)
        	{
        		if(sbLeistung.length() > 0)
        			sbLeistung.append("\n");
        		sbLeistung.append(pz.Text);
        	}
        	
        	txtZeiten.setText(sbTimes.toString());
        	txtLeistung.setText(sbLeistung.toString());
		}
        
        return view;
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Passes the whole PersonalStruct plus every extra of the hosting activity's own intent
		// and expects a result under request code 1; the cast fails unless the context is an
		// Activity.
		Intent intent = new Intent(getContext(), TimesDetailsActivity.class);
		intent.putExtra("personal_list", getItem(position));
		intent.putExtras(((Activity)getContext()).getIntent().getExtras());
		
		((Activity)getContext()).startActivityForResult(intent, 1);
	}		
	
	public void onSaveInstanceState(Bundle outState) 
	{
		
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		
	}
	
	/**
	 * Groups times by site by comparing each time with the first entry of every existing group;
	 * groups keep the order in which their site first appears, so sites A, B, A give group A with
	 * two times and group B with one.
	 */
	public static ArrayList<PersonalZeitGroup> orderZeitenByBaustelle(ArrayList<PersonalZeit> zeiten)
	{
		ArrayList<PersonalZeitGroup> zeitGruppen = new ArrayList<PersonalZeitGroup>();
		
		//Zeiten gruppieren
		for (PersonalZeit pz : zeiten) 
		{
			boolean hasFound = false;
	    	for (PersonalZeitGroup group : zeitGruppen) 
	    	{
	    		// The loop does not stop at a match, so a time is added to every group whose first
	    		// entry reports the same site.
	    		if(group.Zeiten.get(0).isSameBaustelle(pz))
	    		{
	    			group.Zeiten.add(pz);
	    			hasFound = true;
	    		}
			}
	    	
	    	if(hasFound == false)
	    	{
	    		PersonalZeitGroup pzGroup = new PersonalZeitGroup();
	    		pzGroup.Zeiten = new ArrayList<PersonalZeit>();
	    		pzGroup.BaustellenIdent = pz.BaustellenIdent;
	    		pzGroup.GeraetIdent = pz.GeraetIdent;
	    		pzGroup.BaustellenID = pz.BaustellenID;
	    		// Placeholder name; when called from orderByPersonal it is replaced by the
	    		// looked-up name or "[FEHLER!]".
	    		pzGroup.BaustellenName = "Name" + pz.BaustellenIdent;
	    		
	    		pzGroup.Zeiten.add(pz);
	    		zeitGruppen.add(pzGroup);
	    	}
		}
		
		return zeitGruppen;
	}
	
	/**
	 * Sortiert aus der Datenbank den Cursor und erzeugt für jeden Mitarbeiter eine PersonalStruct-Instanz
	 * 
	 * @param cursor	Datenbank-Cursor mit den Zeiten
	 * @param db		SQLiteAdapter-Instanz
	 * 
	 * @return 	Liste von Mitarbeitern mit Zeiten
	 */
	public static ArrayList<PersonalStruct> orderByPersonal(Cursor cursor, SQLiteAdapter db)
	{
		//Spaltenindexe für schnelleren Zugriff
		int colId = cursor.getColumnIndex("_id");
		int colBaustelleIdent = cursor.getColumnIndex("BaustelleIdent");
		int colGeraetIdent = cursor.getColumnIndex("GeraetIdent");
		int colPersonalRowId = cursor.getColumnIndex("_personalId");
		int colPersID = cursor.getColumnIndex("PersonalID");
		int colPersIdent = cursor.getColumnIndex("PersonalIdent");
		int colVName = cursor.getColumnIndex("Vorname");
		int colNName = cursor.getColumnIndex("Nachname");
		int colBegin = cursor.getColumnIndex("Beginn");
		int colEnde = cursor.getColumnIndex("Ende");
		int colFolgetag = cursor.getColumnIndex("FolgetagBuchung");
		int colAngemeldet = cursor.getColumnIndex("Angemeldet");
		int colFeierabend = cursor.getColumnIndex("Feierabend");
		int colBauteil = cursor.getColumnIndex("BauteilIdent");
		int colBaubereich = cursor.getColumnIndex("BaubereichIdent");
		int colTaetigkeitIdent = cursor.getColumnIndex("TaetigkeitIdent");
		int colText = cursor.getColumnIndex("Text");
		int colSynced = cursor.getColumnIndex("Synced");
		
		ArrayList<PersonalStruct> personTimes = new ArrayList<PersonalStruct>();
		// Rewinds before the loop so every row is read, wherever the caller left the cursor.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) 
		{
			long _id = cursor.getLong(colId);
			long _personalId = cursor.getLong(colPersonalRowId);
			String BaustellenIdent = cursor.getString(colBaustelleIdent);
			String GeraetIdent = cursor.getString(colGeraetIdent);
			String PersonalID = cursor.getString(colPersID);
			String PersonalIdent = cursor.getString(colPersIdent);
			String Vorname = cursor.getString(colVName);
			String Nachname = cursor.getString(colNName);
			String Beginn = cursor.getString(colBegin);
			String Ende = cursor.getString(colEnde);
			// Integer flags: 0 means false, any other value true.
			boolean Folgetag = cursor.getInt(colFolgetag) == 0 ? false : true;
			String Bauteil = cursor.getString(colBauteil);
			String Baubereich = cursor.getString(colBaubereich);
			String Taetigkeit = cursor.getString(colTaetigkeitIdent);
			String Text = cursor.getString(colText);
			boolean Angemeldet = cursor.getInt(colAngemeldet) == 0 ? false : true;
			boolean Feierabend = cursor.getInt(colFeierabend) != 0 ? true : false;
			boolean Synced = cursor.getInt(colSynced) == 0 ? false : true;
			
			PersonalZeit pz = new PersonalZeit();
			pz._id = _id;
			
			pz.BaustellenIdent = BaustellenIdent;
			pz.GeraetIdent = GeraetIdent;
			// A successful site lookup fills name and ID; a failed one sets only the name, to
			// "[FEHLER!]".
			if(TextUtils.isEmpty(pz.BaustellenIdent) == false)
			{			
				Cursor curBst = db.getBaustelle(BaustellenIdent);
				
				if(curBst != null && curBst.moveToFirst())
				{
					pz.BaustellenName = curBst.getString(curBst.getColumnIndex("Name"));
					pz.BaustellenID = curBst.getString(curBst.getColumnIndex("ID"));
				}	
				else
					pz.BaustellenName = "[FEHLER!]";
				
				if(curBst != null)
					curBst.close();
			}
			// The device lookup runs after the site lookup, so when both idents are set the
			// device's name and ID overwrite the site's.
			if(TextUtils.isEmpty(pz.GeraetIdent) == false)
			{
				Cursor curBst = db.getGeraet(GeraetIdent);
				
				if(curBst != null && curBst.moveToFirst())
				{
					pz.BaustellenID = curBst.getString(curBst.getColumnIndex("ID"));
					pz.BaustellenName = curBst.getString(curBst.getColumnIndex("Name"));
				}	
				else
					pz.BaustellenName = "[FEHLER!]";
				
				if(curBst != null)
					curBst.close();
			}
			
			
			pz.setBeginn(new Time(Beginn));
			pz.setEnde(new Time(Ende));
			pz.FolgetagBuchung = Folgetag;
			pz.Angemeldet = Angemeldet;
			pz.Feierabend = Feierabend;
			
			pz.BauteilIdent = Bauteil;
			pz.BaubereichIdent = Baubereich;
			pz.TaetigkeitIdent = Taetigkeit;
			pz.Text = Text;
			
			pz.Synced = Synced;
			
			//Prüft, ob der Mitarbeiter schon in der Liste ist
			boolean hasFound = false;
			for (PersonalStruct persEntry : personTimes)
			{
				// Persons are matched by PersonalIdent, and the first match ends the search.
				if(persEntry.isSamePerson(PersonalIdent))
				{
					//Hinzufügen der Zeiten
					persEntry.Zeiten.add(pz);
					
					//Flag setzen (keinen neuen Eintrag erzeugen)
					hasFound = true;
					break;
				}
			}
			
			//neuen Eintrag hinzufügen
			if(hasFound == false)
			{
				// Name, ID and row id come from the first row seen for this person; later rows
				// only add times.
				PersonalStruct ps = new PersonalStruct();
				ps.PersonalIdent = PersonalIdent;
				ps._id = _personalId;
				ps.ID = PersonalID;
				ps.Vorname = Vorname;
				ps.Nachname = Nachname;
				
				ps.Zeiten.add(pz);
				personTimes.add(ps);
			}
		}
		
		for (PersonalStruct persEntry : personTimes)
		{
			// Grouping runs only after all rows are read, so each person's groups include all of
			// that person's times.
			persEntry.ZeitenGruppen = orderZeitenByBaustelle(persEntry.Zeiten);
			
			// Groups are ordered by the begin time of their first entry. Equal times and an
			// exception yield 0.
			Collections.sort(persEntry.ZeitenGruppen, new Comparator<PersonalZeitGroup>() {

				// Collections.sort is stable, so groups with equal first begin times keep their
				// first-appearance order.
				@Override
				public int compare(PersonalZeitGroup lhs,
						PersonalZeitGroup rhs) {
					try
					{
						// Only the first entry of each group is compared, so a group's position
						// depends on the earliest-listed time in it, not on its smallest begin.
						return lhs.Zeiten.get(0).getBeginn().isAfter(rhs.Zeiten.get(0).getBeginn()) ? 1 : (rhs.Zeiten.get(0).getBeginn().isAfter(lhs.Zeiten.get(0).getBeginn()) ? -1 : 0);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					return 0;
				}
			});
			
			for (PersonalZeitGroup group : persEntry.ZeitenGruppen)
			{
				Cursor cur = null;
				// Unlike the per-time lookup, the group prefers the site over the device; with
				// neither ident set no query runs and the name becomes "[FEHLER!]".
				if(TextUtils.isEmpty(group.BaustellenIdent) == false)
					cur = db.getBaustelle(group.BaustellenIdent);
				else if(TextUtils.isEmpty(group.GeraetIdent) == false)
					cur = db.getGeraet(group.GeraetIdent);
				
				if(cur != null && cur.moveToFirst())
				{
					group.BaustellenName = cur.getString(cur.getColumnIndex("Name"));
					group.BaustellenID = cur.getString(cur.getColumnIndex("ID"));
					
				}	
				else
					group.BaustellenName = "[FEHLER!]";
				
				if(cur != null)
					cur.close();
			}
		}
		
		// Persons appear in the order of their first row in the cursor.
		return personTimes;
	}
}
