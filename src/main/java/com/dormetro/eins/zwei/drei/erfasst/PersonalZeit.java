package com.dormetro.eins.zwei.drei.erfasst;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.dormetro.eins.zwei.drei.erfasst.util.Timespan;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Working time entry of a person
 *
 */
public class PersonalZeit implements Parcelable
{
	 /**
	  * Buildings site identifikator
	  */
	public String BaustellenIdent;
	 /**
	  * Buildings site id
	  */
	public String BaustellenID;
	 /**
	  * Buildings site name
	  */
	public String BaustellenName;
	 /**
	  *  Geraet identifikator
	  */
	public String GeraetIdent;
	 /**
	  * Entry id in sqlite
	  */
	public long _id;
	 /**
	  * Save flag for synchronization data state
	  */
	public boolean Synced = true;
	 /**
	  * Flag for logged in personal
	  */
	public boolean Angemeldet = true;
	 /**
	  * Flag for finished work
	 */
	public boolean Feierabend = false;
	/**
	 * isSameJob requires these three idents to be non-null on this side.
	 */
	public String BauteilIdent;
	public String BaubereichIdent;
	public String TaetigkeitIdent;
	public String Text;
	 /**
	  * Set working times belong to the next day
	  */
	public boolean FolgetagBuchung;
	/**
	 * The setters store copies of the Time passed in. The getters return the stored instance, so
	 * changing a returned Time changes this entry.
	 */
	private Timespan mArbeitszeit = new Timespan();
	
	public Timespan getArbeitszeit()
	{
		return mArbeitszeit;
	}

	/**
	 * Get begin time
	 */
	public Time getBeginn()
	{
		return mArbeitszeit.Begin;
	}

	/**
	 * Set begin time 
	 */
	public void setBeginn(Time time)
	{
		mArbeitszeit.Begin = new Time(time);
	}

	/**
	 * Get end time
	 */
	public Time getEnde()
	{
		return mArbeitszeit.End;
	}

	/**
	 * Set end time 
	 */
	public void setEnde(Time time)
	{
		mArbeitszeit.End = new Time(time);
	}
	
	/**
	 * Copy information of performance from foreign PersonalZeit object
	 */
	public void copyZeitLesitung(PersonalZeit other)
	{
		// Copies only the times and the job fields. Site, Geraet, _id and all flags stay as they
		// are.
		setBeginn(other.getBeginn());
		setEnde(other.getEnde());
		BauteilIdent = other.BauteilIdent;
		BaubereichIdent = other.BaubereichIdent;
		TaetigkeitIdent = other.TaetigkeitIdent;
		Text = other.Text;
	}

	/**
	 * Check, if two times has identical time. If the times are identical, the person
	 * hase been on the same building site for the same time 
	 * @param pz
	 * @return true, if the times are same
	 */
	public boolean isSameTime(PersonalZeit pz)
	{
		return mArbeitszeit.Begin.isEqual(pz.mArbeitszeit.Begin) && mArbeitszeit.End.isEqual(pz.mArbeitszeit.End);
	}

	/**
	 * Check, if two times belong to the same building site or the same Geraet
	 * @param pz
	 * @return true, if the building site or Geraet is same
	 */
	public boolean isSameBaustelle(PersonalZeit pz)
	{
		// Matches on either the site ident or the Geraet ident, ignoring case. An empty ident on
		// this side never matches, so two entries without idents are not the same site.
		return (!TextUtils.isEmpty(BaustellenIdent) && BaustellenIdent.equalsIgnoreCase(pz.BaustellenIdent)) ||
			   (!TextUtils.isEmpty(GeraetIdent) && GeraetIdent.equalsIgnoreCase(pz.GeraetIdent));
	}

	/**
	 * Check, if two times has identical job. If the times are identical, people
	 * hase been on the same building site and same job text in journal 
	 * @param pz
	 * @return true, if the jobs are same
	 */
	public boolean isSameJob(PersonalZeit pz)
	{
		// Text matches when both are null, or when both are set and equal ignoring case. When only
		// one side is null, the entries differ.
		return
				BauteilIdent.equalsIgnoreCase(pz.BauteilIdent) && 
				BaubereichIdent.equalsIgnoreCase(pz.BaubereichIdent) &&	
				TaetigkeitIdent.equalsIgnoreCase(pz.TaetigkeitIdent) &&
				(Text == null ? true : false) == (pz.Text == null ? true : false) &&
				(Text == null ? true : Text.equalsIgnoreCase(pz.Text));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		// Builds a new object field by field. Feierabend is not copied, so the clone starts with
		// false.
		PersonalZeit pzTmp = new PersonalZeit();
		pzTmp._id = _id;
		pzTmp.BaustellenIdent = BaustellenIdent;
		pzTmp.BaustellenID = BaustellenID;
		pzTmp.BaustellenName = BaustellenName;
		pzTmp.GeraetIdent = GeraetIdent;
		pzTmp.setBeginn(getBeginn());
		pzTmp.setEnde(getEnde());
		pzTmp.Synced = Synced;
		pzTmp.FolgetagBuchung = FolgetagBuchung;
		pzTmp.Angemeldet = Angemeldet;
		pzTmp.BauteilIdent = BauteilIdent;
		pzTmp.BaubereichIdent = BaubereichIdent;
		pzTmp.TaetigkeitIdent = TaetigkeitIdent;
		pzTmp.Text = Text;
		return pzTmp;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * Reading contents from parcel
	 */
	public static Parcelable.Creator<PersonalZeit> CREATOR = new Parcelable.Creator<PersonalZeit>()
	{
		@Override
		public PersonalZeit[] newArray(int size) 
		{
			return new PersonalZeit[size];
		}
		
		@Override
		public PersonalZeit createFromParcel(Parcel source) 
		{
			// The read order must mirror writeToParcel. BaustellenID, BaustellenName and
			// Feierabend are not parcelled and come back as null or false. Times travel as strings
			// through toString and the Time(String) constructor.
			PersonalZeit pz = new PersonalZeit();
			pz._id = source.readLong();
			pz.BaustellenIdent = source.readString();
			pz.GeraetIdent = source.readString();
			pz.setBeginn(new Time(source.readString()));
			pz.setEnde(new Time(source.readString()));
			pz.FolgetagBuchung = source.readInt() != 0;
			pz.BauteilIdent = source.readString();
			pz.BaubereichIdent = source.readString();
			pz.TaetigkeitIdent = source.readString();
			pz.Text = source.readString();
			pz.Synced = source.readInt() != 0;
			pz.Angemeldet = source.readInt() != 0;
			return pz;
		}
	};

	/**
	 * @param cursor
	 * @param personal PersonalStruct to fill with the owner of the time entry, may be null
	 * @return
	 */
	public static PersonalZeit fromCursor(Cursor cursor, PersonalStruct personal)
	{
		// All listed columns are expected to be present in the query.
		int colId = cursor.getColumnIndex("_id");
		int colBaustelleIdent = cursor.getColumnIndex("BaustelleIdent");
		int colGeraetIdent = cursor.getColumnIndex("GeraetIdent");
		int colPersonalId = cursor.getColumnIndex("_personalId");
		int colPersIdent  = cursor.getColumnIndex("PersonalIdent");
		int colPersID  = cursor.getColumnIndex("PersonalID");
		int colVName  = cursor.getColumnIndex("Vorname");
		int colNName  = cursor.getColumnIndex("Nachname");
		int colBegin = cursor.getColumnIndex("Beginn");
		int colEnde = cursor.getColumnIndex("Ende");
		int colFolgetag = cursor.getColumnIndex("FolgetagBuchung");
		int colOffen = cursor.getColumnIndex("Angemeldet");
		int colBauteil = cursor.getColumnIndex("BauteilIdent");
		int colBaubereich = cursor.getColumnIndex("BaubereichIdent");
		int colTaetigkeitIdent = cursor.getColumnIndex("TaetigkeitIdent");
		int colText = cursor.getColumnIndex("Text");
		int colSynced = cursor.getColumnIndex("Synced");
		
		PersonalZeit pz = new PersonalZeit();
		// Reads the row the cursor is currently on. Positioning the cursor is the caller's job.
		pz._id = cursor.getLong(colId);
		pz.BaustellenIdent = cursor.getString(colBaustelleIdent);
		pz.GeraetIdent = cursor.getString(colGeraetIdent);
		pz.setBeginn(new Time(cursor.getString(colBegin)));
		pz.setEnde(new Time(cursor.getString(colEnde)));
		pz.FolgetagBuchung = cursor.getInt(colFolgetag) != 0;
		pz.BauteilIdent = cursor.getString(colBauteil);
		pz.BaubereichIdent = cursor.getString(colBaubereich);
		pz.TaetigkeitIdent = cursor.getString(colTaetigkeitIdent);
		pz.Text = cursor.getString(colText);
		pz.Angemeldet = cursor.getInt(colOffen) != 0;
		pz.Synced = cursor.getInt(colSynced) != 0;
		
		// Only the person's identity fields are filled. The Zeiten list of personal is not
		// touched.
		if(personal != null)
		{
			personal._id = cursor.getLong(colPersonalId);
			personal.PersonalIdent = cursor.getString(colPersIdent);
			personal.ID = cursor.getString(colPersID);
			personal.Vorname = cursor.getString(colVName);
			personal.Nachname = cursor.getString(colNName);
		}
		
		return pz;
	}

	/**
	 * Write content to parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(_id);
		dest.writeString(BaustellenIdent);
		dest.writeString(GeraetIdent);
		dest.writeString(getBeginn().toString());
		dest.writeString(getEnde().toString());
		dest.writeInt(FolgetagBuchung ? 1 : 0);
		dest.writeString(BauteilIdent);
		dest.writeString(BaubereichIdent);
		dest.writeString(TaetigkeitIdent);
		dest.writeString(Text);
		dest.writeInt(Synced ? 1 : 0);
		dest.writeInt(Angemeldet ? 1 : 0);
	}
	
    /**
     * Times of one building site or Geraet, grouped together.
     */
    public static class PersonalZeitGroup implements Parcelable
    {
    	public ArrayList<PersonalZeit> Zeiten;
    	public String GeraetIdent;
    	public String BaustellenIdent;
	    public String BaustellenID;
	    public String BaustellenName;

		@Override
		public int describeContents() 
		{
			return 0;
		}
		
		/**
		 * Read contents from parcel 
		 */
		public static Parcelable.Creator<PersonalZeitGroup> CREATOR = new Parcelable.Creator<PersonalZeitGroup>()
		{
			@Override
			public PersonalZeitGroup[] newArray(int size) 
			{
				return new PersonalZeitGroup[size];
			}
			
			@Override
			public PersonalZeitGroup createFromParcel(Parcel source) 
			{
				// The string order GeraetIdent, BaustellenIdent, BaustellenName, BaustellenID must
				// match writeToParcel below.
				PersonalZeitGroup pzg = new PersonalZeitGroup();
				pzg.GeraetIdent = source.readString();
				pzg.BaustellenIdent = source.readString();
				pzg.BaustellenName = source.readString();
				pzg.BaustellenID = source.readString();
				pzg.Zeiten = new ArrayList<PersonalZeit>();
				source.readTypedList(pzg.Zeiten, PersonalZeit.CREATOR);
				return pzg;
			}
		};

		/**
		 * Write content to parcel
		 */
		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeString(GeraetIdent);
			out.writeString(BaustellenIdent);
			out.writeString(BaustellenName);
			out.writeString(BaustellenID);
			out.writeTypedList(Zeiten);
		}
    }
    
    /**
     * Next-day bookings come after the others, as in the queries' ORDER BY FolgetagBuchung ASC.
     * Entries with the same FolgetagBuchung flag are ordered by begin time and then by end time.
     * Entries with equal begin and end compare as 0.
     */
    public static class TimeComparator implements Comparator<PersonalZeit> 
    {
		@Override
		public int compare(PersonalZeit first, PersonalZeit second)
		{
			if(!first.FolgetagBuchung && second.FolgetagBuchung)
				return -1;
			if(first.FolgetagBuchung && !second.FolgetagBuchung)
				return 1;
			if(first.getBeginn().isBefore(second.getBeginn()) && (first.FolgetagBuchung == second.FolgetagBuchung))
				return -1;
			else if(first.getBeginn().isEqual(second.getBeginn()) && (first.FolgetagBuchung == second.FolgetagBuchung))
			{
				if(first.getEnde().isEqual(second.getEnde()))
					return 0;
				else if(first.getEnde().isBefore(second.getEnde()))
					return -1;
				else
					return 1;
			}
			else
				return 1;
		}
    }
}
