package com.dormetro.eins.zwei.drei.erfasst.data;

import android.content.Context;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.dormetro.eins.zwei.drei.erfasst.PersonalZeit;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Helper{
	/**
	 * "HH:mm" is a 24-hour clock, e.g. 14:05.
	 */
	static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

	public static String formatTime(Date date)
	{
		return timeFormatter.format(date);
	}
	
	/**
	 * Liest das aktuell gültige Datum aus dem System aus und gibt es als formatierten String zurück
	 * 
	 * @param date_format Format als String. Siehe hierzu:<br/>
	 * {@link SimpleDateFormat}
	 */
	public static String now(String date_format)
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(date_format);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Versucht den letzten bekannten Standort zurückzuholen.
	 */
	public static Location getLastKnownLocation(Context context)
	{
		LocationManager locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    
	    // Auswahl Sensoren anhand der Kriterien
	    Criteria cri = new Criteria();
	    // Only enabled providers meeting fine accuracy count. With none, the result is null.
	    cri.setAccuracy(Criteria.ACCURACY_FINE);
	    
	    // besten Sensor fuer Location ermitteln
	    String bestProvider = locManager.getBestProvider(cri, true);

	    if(bestProvider==null)
	    {
	    	return null;
	    }
	    else
	    {
	    	// The last known location is read from the best provider.
	    	return locManager.getLastKnownLocation(bestProvider);
	    }
	}
	
	/**
	 * Liest die IMEI-ID des Handys aus. Di sollte auf jedem Handy vorhanden sein und
	 * dieses weltweit eindeutig identifizieren.
	 */
	public static String getIMEI(Context context)
	{
		TelephonyManager telManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getDeviceId();
	}
	
	/**
	 * Lädt alle Personal-Zeiten aus dem übergebenen Cursor. 
	 * Dabei wird der Inhalt aus der Datenbank mit einer Auswahl von allen PersonalZeit-Attributen belegt, die Id wird gesetzt.
	 */
	public static List<PersonalZeit> loadPersonalZeiten(Cursor cursor)
	{
		// Saved so the caller's cursor position is restored after reading.
		int pos = cursor.getPosition();
		
		// Starting before the first row reads every row, whatever the caller's position.
		cursor.moveToPosition(-1);
		
		final int colId = cursor.getColumnIndex("_id");
		final int colBaustelleIdent = cursor.getColumnIndex("BaustelleIdent");
		final int colGeraetIdent = cursor.getColumnIndex("GeraetIdent");
		final int colBegin = cursor.getColumnIndex("Beginn");
		final int colEnde = cursor.getColumnIndex("Ende");
		final int colFolgetag = cursor.getColumnIndex("FolgetagBuchung");
		final int colAngemeldet = cursor.getColumnIndex("Angemeldet");
		final int colFeierabend = cursor.getColumnIndex("Feierabend");
		final int colBauteil = cursor.getColumnIndex("BauteilIdent");
		final int colBaubereich = cursor.getColumnIndex("BaubereichIdent");
		final int colTaetigkeitIdent = cursor.getColumnIndex("TaetigkeitIdent");
		final int colText = cursor.getColumnIndex("Text");
		
		List<PersonalZeit> pzArray = new ArrayList<PersonalZeit>(cursor.getCount());
		while(cursor.moveToNext())
		{
			long _id = cursor.getLong(colId);
			String BaustellenIdent = cursor.getString(colBaustelleIdent);
			String GeraetIdent = cursor.getString(colGeraetIdent);
			String Beginn = cursor.getString(colBegin);
			String Ende = cursor.getString(colEnde);
			// Flags are stored as integers. Any non-zero value counts as true.
			boolean Folgetag = (cursor.getInt(colFolgetag) == 0) ? false : true;
			boolean angemeldet = (cursor.getInt(colAngemeldet) == 0) ? false : true; 
			String Bauteil = cursor.getString(colBauteil);
			String Baubereich = cursor.getString(colBaubereich);
			String Taetigkeit = cursor.getString(colTaetigkeitIdent);
			String Text = cursor.getString(colText);
						
			PersonalZeit pz = new PersonalZeit();
			pz._id = _id;
			pz.BaustellenIdent = BaustellenIdent;
			pz.GeraetIdent = GeraetIdent;
			pz.setBeginn(new Time(Beginn));
			pz.setEnde(new Time(Ende));
			pz.FolgetagBuchung = Folgetag;
			pz.Angemeldet = angemeldet;
			pz.BauteilIdent = Bauteil;
			pz.BaubereichIdent = Baubereich;
			pz.TaetigkeitIdent = Taetigkeit; 
			pz.Text = Text;
			pzArray.add(pz);
		}
		
		// Restores the position saved at entry, so the caller's iteration is not disturbed.
		cursor.moveToPosition(pos);
		
		return pzArray;
	}
	
	/**
	 * Sortiert die übergebene Liste nach Startzeit
	 */
	public static void sortZeiten(List<PersonalZeit> zeiten)
	{
		Collections.sort(zeiten, new PersonalZeit.TimeComparator());
	}
}
