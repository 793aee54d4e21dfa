/*
 * Turns the cursor of recorded times into display data and draws it. orderPersonal reads each row
 * into a PersonalZeit, collects these per person by PersonalIdent and resolves site or device
 * names through SQLiteAdapter. It also splits each person's times into ZeitenGruppen sorted by
 * start time. orderPersonalByTime then merges persons that isSameBlock matches into blocks, and
 * each block is one adapter item. getView shows a block as its member names plus one row per time
 * of the first member, looking up Bauteil, Baubereich and Taetigkeit names for each row.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TimesCursorAdapter extends ArrayAdapter<ArrayList<PersonalStruct>>
		implements AdapterView.OnItemClickListener {

	private SQLiteAdapter mDb = null;
	
	public TimesCursorAdapter(Context context,
			ArrayList<ArrayList<PersonalStruct>> personalTimes) {
		// getView inflates its own layouts, so the resource id -1 given to ArrayAdapter is not
		// used for views.
		super(context, -1, personalTimes);
		
		mDb = SQLiteAdapter.getInstance(context);
	}

	@Override
	protected void finalize() throws Throwable {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		super.finalize();
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
    	// Baum bauen
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.time_group, null);
		
		// Time rows and separators are added into this container for each time shown.
		LinearLayout timeItem = (LinearLayout)view.findViewById(R.id.times_list);
		// Names of all members are listed, but the time rows come only from the first member's
		// Zeiten.
		ArrayList<PersonalStruct> psArray = (ArrayList<PersonalStruct>)getItem(position);
		
		StringBuilder sbNames  = new StringBuilder();

		for (PersonalStruct ps : psArray) {
			sbNames.append(ps.Vorname);
			sbNames.append(" ");
			sbNames.append(ps.Nachname);
			sbNames.append("\n");
		}
		// The last name's trailing "\n" is removed so no empty line follows; an empty block
		// leaves length 0.
		if (sbNames.length() > 1) {
			sbNames.setLength(sbNames.length() - 1);
		}
		
		TextView txtPers = (TextView)view.findViewById(R.id.txt_personal);
		
		txtPers.setText(sbNames.toString());
		
		String previousBaustelle = null;
		
		// Rows follow the order of the first member's Zeiten as read from the cursor, not the
		// sorted groups.
		ArrayList<PersonalZeit> zeitGroups = psArray.get(0).Zeiten;
		for (PersonalZeit pz : zeitGroups) {
			
			// A one-pixel black line is inserted whenever the site name differs from the previous
			// row's: names X, X, Y give rows X, X, line, Y.
			if (previousBaustelle != null) {
				if (!previousBaustelle.equals(pz.BaustellenName)) {
		            View separator = new View(getContext());
		            
		            separator.setBackgroundColor(Color.BLACK);
		            separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1)); 

		            timeItem.addView(separator);
				}
			}
			
			previousBaustelle = pz.BaustellenName;
			
			View itemV;
			// Angemeldet times use the time_item layout, others the time_item_disabled layout.
			if (pz.Angemeldet) { 
				itemV = inflater.inflate(R.layout.time_item, null);
			} else {
				itemV = inflater.inflate(R.layout.time_item_disabled, null);
			}
			
			timeItem.addView(itemV);
			
			TextView txtBaustelle = (TextView)itemV.findViewById(R.id.txt_baustelle);
			TextView txtZeiten = (TextView)itemV.findViewById(R.id.txt_zeiten);
			TextView txtLeistung = (TextView)itemV.findViewById(R.id.txt_leistung);
			
			txtBaustelle.setText(pz.BaustellenName);
			
			StringBuilder sbTimes = new StringBuilder();
			StringBuilder sbLeistung = new StringBuilder();
			
			// The time text is "begin - end" built from the Time values' toString.
			sbTimes.append(pz.getBeginn().toString());
			sbTimes.append(" - ");
			sbTimes.append(pz.getEnde().toString());
			
			// The service text joins the looked-up Bauteil, Baubereich and Taetigkeit names with "
			// - ", skipping null idents and lookups with no row, then adds Text on a new line. For
			// example, Bauteil "Wand", no Baubereich, Taetigkeit "Putzen" and Text "Ecke" give
			// "Wand - Putzen\nEcke". Only column 0 of each lookup cursor is read.
			if (pz.BauteilIdent != null) {
				// BauteilName dazu
				Cursor curTeil = mDb.getBauteil(pz.BauteilIdent);
				try {
					if (curTeil.moveToFirst()) {
						sbLeistung.append(curTeil.getString(0));
					}
				} finally {
					if (curTeil != null) {
						curTeil.close();
					}
				}
			}

			if (pz.BaubereichIdent != null) {
				// BaubereichName dazu
				Cursor curBereich = mDb.getBaubereich(pz.BaubereichIdent);
				try {
					if (curBereich.moveToFirst()) {
						// The separator is added only when text already precedes it, so a missing
						// Bauteil leaves no leading " - ".
						if (sbLeistung.length() > 0) {
							sbLeistung.append(" - ");
						}
						sbLeistung.append(curBereich.getString(0));
					}
				} finally {
					if (curBereich != null) {
						curBereich.close();
					}
				}
			}

			if (pz.TaetigkeitIdent != null) {
				// TaetigkeitName dazu
				Cursor curTat = mDb.getTaetigkeit(pz.TaetigkeitIdent);
				try {
					if (curTat.moveToFirst()) {
						if (sbLeistung.length() > 0) {
							sbLeistung.append(" - ");
						}
						sbLeistung.append(curTat.getString(0));
					}
				} finally {
					if (curTat != null) {
						curTat.close();
					}
				}
			}

			if (pz.Text != null && pz.Text.length() > 0) {
				// Text dazu
				if (sbLeistung.length() > 0) {
					sbLeistung.append("\n");
				}
				sbLeistung.append(pz.Text);
			}
			
			txtZeiten.setText(sbTimes.toString());
			txtLeistung.setText(sbLeistung.toString());
		}
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Starts the detail screen with the block under "personal_list", plus all extras of the
		// intent that launched the hosting context, which must be an Activity; request code 1.
		Intent intent = new Intent(getContext(), TimesDetailsActivity.class);
		intent.putExtra("personal_list", getItem(position));
		
		Bundle bundle = ((Activity)getContext()).getIntent().getExtras();
		intent.putExtras(bundle);
		
		((Activity)getContext()).startActivityForResult(intent, 1);
	}
	
	public void onSaveInstanceState(Bundle state) {
		
	}
	
	public void onRestoreInstanceState(Bundle state) {
		
	}
		
    /**
     * Groups times by site. Each time is compared with the first entry of each existing group via
     * isSameBaustelle and appended to every group that matches; if none matches it opens a new
     * group. Groups keep first-appearance order and times keep input order.
     */
    public static ArrayList<PersonalZeit.PersonalZeitGroup> orderZeitenByBaustelle(ArrayList<PersonalZeit> zeiten) {
    	ArrayList<PersonalZeit.PersonalZeitGroup> zeitGruppen = new ArrayList<PersonalZeit.PersonalZeitGroup>();
    	
    	for (PersonalZeit pz : zeiten) {
    		boolean hasFound = false;
    		for (PersonalZeit.PersonalZeitGroup group : zeitGruppen) {
    			if (group.Zeiten.get(0).isSameBaustelle(pz)) {
    				group.Zeiten.add(pz);
    				hasFound = true;
    			}
    		}
    		
    		if (!hasFound) {
				PersonalZeit.PersonalZeitGroup pzGroup = new PersonalZeit.PersonalZeitGroup();
				pzGroup.Zeiten = new ArrayList<PersonalZeit>();
				pzGroup.BaustellenIdent = pz.BaustellenIdent;
				pzGroup.GeraetIdent = pz.GeraetIdent;
				// This is a placeholder name; orderPersonal replaces it when the group has a site
				// or device ident.
				pzGroup.BaustellenName = "Name" + pz.BaustellenIdent;
				pzGroup.Zeiten.add(pz);
				zeitGruppen.add(pzGroup);
    		}
    	}

    	return zeitGruppen;
    }
    
    /**
     * Compares each person with the first member of each existing block via isSameBlock, appending
     * to each match or else starting a new block. Persons P1, P2, P3 with P1 and P3 in one block
     * give [[P1, P3], [P2]].
     */
    public static ArrayList<ArrayList<PersonalStruct>> orderPersonalByTime(Cursor cursor, SQLiteAdapter db) {
    	ArrayList<PersonalStruct> personTimes = orderPersonal(cursor, db);
    	ArrayList<ArrayList<PersonalStruct>> personalArray = new ArrayList<ArrayList<PersonalStruct>>();
    	
    	for (PersonalStruct ps : personTimes) {
    		
    		boolean hasFound = false;
    		for (ArrayList<PersonalStruct> arrayList : personalArray) {
				if (arrayList.get(0).isSameBlock(ps)) {
					arrayList.add(ps);
					hasFound = true;
				}
			}
				
    		if (!hasFound) {
    			ArrayList<PersonalStruct> psNew = new ArrayList<PersonalStruct>();
    			psNew.add(ps);
    			
    			personalArray.add(psNew);
    		}
    	}
    	
    	return personalArray;
    }
    
    public static ArrayList<PersonalStruct> orderPersonal(Cursor cursor, SQLiteAdapter db) {
    	// Alle Spaltenindices besorgen //
    	int colId = cursor.getColumnIndex("_id");
    	int colBaustelleIdent = cursor.getColumnIndex("BaustelleIdent");
    	int colGeraetIdent = cursor.getColumnIndex("GeraetIdent");
    	int colPersonalId = cursor.getColumnIndex("_personalId");
    	int colPersIdent = cursor.getColumnIndex("PersonalIdent");
    	int colPersID = cursor.getColumnIndex("PersonalID");
    	int colVName = cursor.getColumnIndex("Vorname");
    	int colNName = cursor.getColumnIndex("Nachname");
    	int colBegin = cursor.getColumnIndex("Beginn");
    	int colEnde = cursor.getColumnIndex("Ende");
    	int colAngemeldet = cursor.getColumnIndex("Angemeldet");
    	int colBauteil = cursor.getColumnIndex("BauteilIdent");
    	int colBaubereich = cursor.getColumnIndex("BaubereichIdent");
    	int colTaetigkeitIdent = cursor.getColumnIndex("TaetigkeitIdent");
    	int colText = cursor.getColumnIndex("Text");
    	int colSynced = cursor.getColumnIndex("Synced");
    	
    	ArrayList<PersonalStruct> personTimes = new ArrayList<PersonalStruct>();
    	// Rewinds before reading so every row is read even if the cursor was moved before.
    	cursor.moveToPosition(-1);
    	while (cursor.moveToNext()) {
    		
    		long _id = cursor.getLong(colId);
    		long _personalId = cursor.getLong(colPersonalId);
    		
    		String BaustellenIdent = cursor.getString(colBaustelleIdent);
    		String GeraetIdent = cursor.getString(colGeraetIdent);
    		String PersonalIdent = cursor.getString(colPersIdent);
    		String PersonalID = cursor.getString(colPersID);
    		String Vorname = cursor.getString(colVName);
    		String Nachname = cursor.getString(colNName);
    		String Beginn = cursor.getString(colBegin);
    		String Ende = cursor.getString(colEnde);
    		String Bauteil = cursor.getString(colBauteil);
    		String Baubereich =cursor.getString(colBaubereich);
    		String Taetigkeit = cursor.getString(colTaetigkeitIdent);
    		String Text = cursor.getString(colText);
    		boolean Offen;
    		boolean Synced;
    		
    		// Angemeldet and Synced are stored as integers; any non-zero value counts as true.
    		if (cursor.getInt(colAngemeldet) == 0) {
    			Offen = false;
    		} else {
    			Offen = true;
    		}
    		if (cursor.getInt(colSynced) == 0) {
    			Synced = false;
    		} else {
    			Synced = true;
    		}
    		
    		// NEUES OBJEKT !!! //
    		
    		PersonalZeit pz = new PersonalZeit();
    		pz._id = _id;
    		pz.BaustellenIdent = BaustellenIdent;
    		pz.GeraetIdent = GeraetIdent;
    		// Name and ID come from the site row when BaustellenIdent is set, then from the device
    		// row when GeraetIdent is set, so a device overrides a site if both are present. A
    		// missing row sets the name to "[FEHLER!]" and leaves the ID unchanged.
    		Cursor curBst;
    		if (!TextUtils.isEmpty(pz.BaustellenIdent)) {
    			curBst = db.getBaustelle(pz.BaustellenIdent);
    			try {
    				if (curBst != null && curBst.moveToFirst()) {
    					pz.BaustellenName = curBst.getString(curBst.getColumnIndex("Name"));
						pz.BaustellenID = curBst.getString(curBst.getColumnIndex("ID"));
    				} else pz.BaustellenName = "[FEHLER!]";
    			} finally { 
    				if (curBst != null) curBst.close();
    			}
            }
            if (!TextUtils.isEmpty(pz.GeraetIdent)) {
            	curBst = db.getGeraet(pz.GeraetIdent);
            	try {
    				if (curBst != null && curBst.moveToFirst()) {
    					pz.BaustellenID = curBst.getString(curBst.getColumnIndex("ID"));
    					pz.BaustellenName = curBst.getString(curBst.getColumnIndex("Name"));
    				} else pz.BaustellenName = "[FEHLER!]";
    			} finally { 
    				if (curBst != null) curBst.close();
    			}
            }
    		pz.setBeginn(new Time(Beginn));
    		pz.setEnde(new Time(Ende));
    		pz.Angemeldet = Offen;
    		pz.BauteilIdent = Bauteil;
    		pz.BaubereichIdent = Baubereich;
    		pz.TaetigkeitIdent = Taetigkeit;
    		pz.Text = Text;
    		pz.Synced = Synced;

    		// A time joins the first person with the same PersonalIdent; that person's _id, names
    		// and ID come from the first row seen for that ident.
    		boolean hasFound = false;
    		for (PersonalStruct persEntry : personTimes) {
    			if (persEntry.isSamePerson(PersonalIdent)) {
    				persEntry.Zeiten.add(pz);
    				hasFound = true;
    				break;
    			}
    		}
    		
    		if (!hasFound) {
    			PersonalStruct ps = new PersonalStruct();
    			ps.PersonalIdent = PersonalIdent;
    			ps._id = _personalId;
    			ps.Vorname = Vorname;
    			ps.Nachname = Nachname;
    			ps.ID = PersonalID;
    			ps.Zeiten.add(pz);
    			personTimes.add(ps);
    		}
    	}
    	
    	for (PersonalStruct persEntry : personTimes) {
    		// Grouping runs only after all rows are read, because one person's times can be spread
    		// across the cursor.
    		persEntry.ZeitenGruppen = orderZeitenByBaustelle(persEntry.Zeiten);
    		// Sorts groups by their first time's start. Collections.sort is stable, so equal
    		// starts keep their order, and a comparison that throws counts as equal.
    		Collections.sort(persEntry.ZeitenGruppen, new Comparator<PersonalZeit.PersonalZeitGroup>() {
				@Override
				public int compare(PersonalZeit.PersonalZeitGroup arg0,
						PersonalZeit.PersonalZeitGroup arg1) {
					
					int i = 0;
					try {
						i = arg0.Zeiten.get(0).getBeginn().isAfter(arg1.Zeiten.get(0).getBeginn()) ? 1
								: (arg1.Zeiten.get(0).getBeginn().isAfter(arg0.Zeiten.get(0).getBeginn()) ? -1 : 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return i;
				}
			});
    		
    		// Resolves each group's name and ID with the same site-then-device rule as for single
    		// times, replacing the placeholder from orderZeitenByBaustelle.
    		for (PersonalZeit.PersonalZeitGroup group : persEntry.ZeitenGruppen) {
    			Cursor curBst;
    			if (!TextUtils.isEmpty(group.BaustellenIdent)) {
        			curBst = db.getBaustelle(group.BaustellenIdent);
        			try {
        				if (curBst != null && curBst.moveToFirst()) {
        					group.BaustellenName = curBst.getString(curBst.getColumnIndex("Name"));
        					group.BaustellenID = curBst.getString(curBst.getColumnIndex("ID"));
        				} else group.BaustellenName = "[FEHLER!]";
        			} finally { 
        				if (curBst != null) curBst.close();
        			}
                }
                if (!TextUtils.isEmpty(group.GeraetIdent)) {
                	curBst = db.getGeraet(group.GeraetIdent);
                	try {
        				if (curBst != null && curBst.moveToFirst()) {
        					group.BaustellenID = curBst.getString(curBst.getColumnIndex("ID"));
        					group.BaustellenName = curBst.getString(curBst.getColumnIndex("Name"));
        				} else group.BaustellenName = "[FEHLER!]";
        			} finally { 
        				if (curBst != null) curBst.close();
        			}
                }
    		}
    	}
    	
    	return personTimes;
    }
}
