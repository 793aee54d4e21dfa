/*
 * Holds the parameters of one sync request: a sync name, a table name, the maximum number of
 * items, the last change count and the last change date. Its fields are public, but the
 * constructors and setDate store a copy of the date, and setType returns the object so calls can
 * be chained.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync;

import java.util.Date;

public class SyncRequest {
	public SyncRequest(){}
	public SyncRequest(String name, String tableName, int maxItemCount, long lastChangeCount, Date lastChangeDate)
	{
		SyncName = name;
		TableName = tableName;
		MaxItemCount = maxItemCount;
		LastChangeCount = lastChangeCount;
		setDate(lastChangeDate);
	}
	/**
	 * This constructor leaves MaxItemCount at its default of 200.
	 */
	public SyncRequest(String name, String tableName, long lastChangeCount, Date lastChangeDate)
	{
		SyncName = name;
		TableName = tableName;
		LastChangeCount = lastChangeCount;
		setDate(lastChangeDate);
	}
	
	public SyncRequest setType(String name)
	{
		SyncName = name;
		return this;
	}

	public String getTableType()
	{
		return TableName;
	}

	public Date getDate()
	{
		return (LastChangeDate == null) ? null : LastChangeDate;
	}

	/**
	 * Stores a clone so later changes to the caller's Date do not reach this request; null stays
	 * null.
	 */
	public void setDate(Date date)
	{
		if(date == null)
			LastChangeDate = null;
		else
			LastChangeDate = (Date)date.clone();
	}

	public int MaxItemCount = 200;
	
	public long LastChangeCount = 0;
	
	public String SyncName; 

	public String TableName;
	public Date LastChangeDate;
	
	@Override
	public String toString()
	{
		// Only the name, the table and the item limit are printed; the change count and the date
		// are left out.
		return String.format("{SyncName: %s, TableName: %s, MaxItems: %d}", SyncName, TableName, MaxItemCount);
	}
}
