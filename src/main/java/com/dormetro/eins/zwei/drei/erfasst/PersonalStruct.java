package com.dormetro.eins.zwei.drei.erfasst;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PersonalStruct implements Parcelable
{
	// personal id in sqlite
	public long _id;
	// personal identifikator
	public String PersonalIdent;
	// personal id
	public String ID;
	// name
	public String Vorname;
	// name
	public String Nachname;
	// cached flag, true when all times are logged off or finished
	public Boolean mAbgemeldet = null;
	// cached flag, true when all times are marked as finished
	public Boolean mFeierabend = null;
	/**
	 * List of one person's recorded times of all buildings sites
	 */
	public ArrayList<PersonalZeit> Zeiten = new ArrayList<PersonalZeit>();
	/**
	 * List of recorded times grouped for building sites
	 */
	public ArrayList<PersonalZeit.PersonalZeitGroup> ZeitenGruppen = new ArrayList<PersonalZeit.PersonalZeitGroup>();

	/**
	 * Summ all times
	 * @return hours
	 */
	public float getStunden()
	{
		if(Zeiten != null)
		{
			int summeStunden = 0;
			for(PersonalZeit item : Zeiten)
				summeStunden += item.getArbeitszeit().getDuration();
			// The summed durations are divided by 60 to give hours. For example, 90 and 45 sum to
			// 135, which returns 2.25.
			return (float)summeStunden / 60f;
		}
		return 0f;
	}

	/**
	 * Get flag for finished work of all times
	 */
	public boolean isFeierabend()
	{
		if(mFeierabend == null)
		{
			// An empty Zeiten list yields true.
			mFeierabend = true;
			for(PersonalZeit persZeit : Zeiten)
				mFeierabend &= persZeit.Feierabend;
		}
		return mFeierabend;
	}

	/**
	 * Get flag for logged off personal
	 */
	public boolean isAbgemeldet()
	{
		if(mAbgemeldet == null)
		{
			mAbgemeldet = true;
			for(PersonalZeit persZeit : Zeiten)
				mAbgemeldet &= (!persZeit.Angemeldet || persZeit.Feierabend);
		}
		return mAbgemeldet;
	}

	/**
	 * Check, if the given person is the same
	 * @param persIdent Identificator for compare
	 * @return true, if identicator is the same
	 */
	public boolean isSamePerson(String persIdent)
	{
		// PersonalIdent must not be null. The comparison ignores case.
		return PersonalIdent.equalsIgnoreCase(persIdent);
	}

	/**
	 * Check, if this and the passed in object has same times
	 * @param ts Object to compare
	 * @return true, if times are same
	 */
	public boolean isSameTime(PersonalStruct ts)
	{
		// Entries are compared pairwise by index, so the order of Zeiten matters. A pair counts as
		// different only when the times differ and the Angemeldet flags differ too.
		if(Zeiten.size() == ts.Zeiten.size())
		{
			int i = 0;
			for(PersonalZeit zeit : Zeiten)
			{
				if(!zeit.isSameTime(ts.Zeiten.get(i)))
				{
					if(zeit.Angemeldet != ts.Zeiten.get(i).Angemeldet)
						return false;
				}
				i++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Check, if this and the passed in object has same job
	 * @param ts Object to compare
	 * @return true, if job is same
	 */
	public boolean isSameJob(PersonalStruct ts)
	{
		// Same pairwise rule as isSameTime, applied to the job fields.
		if(Zeiten.size() == ts.Zeiten.size())
		{
			int i = 0;
			for(PersonalZeit zeit : Zeiten)
			{
				if(!zeit.isSameJob(ts.Zeiten.get(i)))
				{
					if(zeit.Angemeldet != ts.Zeiten.get(i).Angemeldet)
						return false;
				}
				i++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Check, if this and the passed in object is on same buildings site
	 * @param ts Object to compare
	 * @return true, if building site is same
	 */
	public boolean isSameBaustelle(PersonalStruct ts)
	{
		// Same pairwise rule as isSameTime, applied to the building site or Geraet.
		if(Zeiten.size() == ts.Zeiten.size())
		{
			int i = 0;
			for(PersonalZeit zeit : Zeiten)
			{
				if(!zeit.isSameBaustelle(ts.Zeiten.get(i)))
				{
					if(zeit.Angemeldet != ts.Zeiten.get(i).Angemeldet)
						return false;
				}
				i++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Check, if this and the passed in object is on same buildings site
	 * @param ts Object to compare
	 * @return true, if times, job and building site are same
	 */
	public boolean isSameBlock(PersonalStruct ts)
	{
		// Stricter than the checks above: every pair must match in site, time, job and Angemeldet.
		if(Zeiten.size() == ts.Zeiten.size())
		{
			int i = 0;
			for(PersonalZeit zeit : Zeiten)
			{
				PersonalZeit pzOther = ts.Zeiten.get(i);
				boolean baustelle = zeit.isSameBaustelle(pzOther);
				boolean time = zeit.isSameTime(pzOther);
				boolean job = zeit.isSameJob(pzOther);
				if(!baustelle || !time || !job || zeit.Angemeldet != pzOther.Angemeldet)
					return false;
				i++;
			}
			return true;
		}
		return false;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * Read content from parcel
	 */
	public static Parcelable.Creator<PersonalStruct> CREATOR = new Parcelable.Creator<PersonalStruct>()
	{
		@Override
		public PersonalStruct[] newArray(int size) 
		{
			return new PersonalStruct[size];
		}
		
		@Override
		public PersonalStruct createFromParcel(Parcel source) 
		{
			// The read order must mirror writeToParcel exactly. The cached flags are not parcelled
			// and are recomputed after reading.
			PersonalStruct ps = new PersonalStruct();
			ps._id = source.readLong();
			ps.PersonalIdent = source.readString();
			ps.ID = source.readString();
			ps.Vorname = source.readString();
			ps.Nachname = source.readString();
			source.readTypedList(ps.Zeiten, PersonalZeit.CREATOR);
			source.readTypedList(ps.ZeitenGruppen, PersonalZeit.PersonalZeitGroup.CREATOR);
			return ps;
		}
	};

	/**
	 * Write content to parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(_id);
		dest.writeString(PersonalIdent);
		dest.writeString(ID);
		dest.writeString(Vorname);
		dest.writeString(Nachname);
		dest.writeTypedList(Zeiten);
		dest.writeTypedList(ZeitenGruppen);
	}
	
}
