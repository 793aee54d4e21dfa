/*
 * Shows only those rows of a source cursor whose _id appears in a given id array. The constructor
 * scans the source once to keep the requested ids that occur, then rewinds it to before the first
 * row, in step with the wrapper's own position of -1. moveToNext and moveToPrevious skip rows with
 * other ids; the remaining moves are built from those single steps.
 */
package com.dormetro.eins.zwei.drei.erfasst.data;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.dormetro.eins.zwei.drei.erfasst.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Interner Cursor um nur einen Teil der Ergebnisse eines evtl. größeren Cursors zu erhalten.
 *
 */

public class CustomSelectionCursor extends CursorWrapper{
	
	private Cursor mCursor = null;
	private long[] mSelections = null;
	private int mPosition = -1;
	private int mColId = -1;
	private int mCount = 0;
	
	/**
	 * Erzeugt einen Neuen Cursor
	 * @param cursor Quell-cursor
	 * @param selections Ids, deren Elemente auf den übergebenen Cursor gemapped werden sollen.
	 * @pre cursor hat eine Spalte mit dem Namen '_id'
	 */
	public CustomSelectionCursor(Cursor cursor, long[] selections) {
		super(cursor);
		
		mColId = cursor.getColumnIndex("_id");
		
		// Ids are collected in source row order, and any selection that the source does not
		// contain is dropped.
		List<Long> validSelections = new ArrayList<Long>();
		
		cursor.moveToPosition(-1);
		while(cursor.moveToNext())
		{
			long id = cursor.getLong(mColId);
			for(long seles : selections)
			{
				if(seles == id)
				{
					validSelections.add(id);
					break;
				}
			}
		}
		cursor.moveToPosition(-1);
		
		mSelections = Utils.toArray(validSelections);
		
		mCursor = cursor;
		
		// Example: 10 source rows and selections {3, 7, 42}, of which only 3 and 7 occur, give a
		// count of 2.
		if(mSelections == null)
			mCount = super.getCount();
		else
			mCount = ((super.getCount() < mSelections.length) ? super.getCount() : mSelections.length);
	}
	
	/**
	 * Linear scan of the kept ids, so each row visited while skipping costs one pass over the
	 * array.
	 */
	private boolean isValidId(long id)
	{
		for(int i=0;i<mSelections.length;i++)
		{
			if(id == mSelections[i])
				return true;
		}
		return false;
	}

	@Override
	public boolean moveToNext() {
		if(mSelections != null)
		{
			// The logical position is raised before the search; the source then advances until a
			// row with a kept id is found, or false is returned when it runs out.
			mPosition += 1;
			long id;
			do {
				if(!mCursor.moveToNext())
					return false;
				id = mCursor.getLong(mColId);
			} while(!isValidId(id));
			return true;
		}
		else
		{
			return super.moveToNext();
		}
	}

	@Override
	public boolean moveToPrevious() {
		if(mSelections != null)
		{
			mPosition-=1;
			long id;
			do {
				if(!mCursor.moveToPrevious())
					return false;
				id = mCursor.getLong(mColId);
			} while(!isValidId(id));
			return true;
		}
		else
		{
			return super.moveToPrevious();
		}
	}

	@Override
	public boolean moveToPosition(int position) {
		try
		{
			// Walks one step at a time from the current logical position; for example, going from
			// -1 to 2 takes three moveToNext calls. Any exception is printed and gives false.
			if (position > getPosition()) {
				while (moveToNext()) {
					if (getPosition() == position) {
						return true;
					}
				}
				return false;
			} 
			else if (position < getPosition()) 
			{
				while (moveToPrevious()) {
					if (getPosition() == position) {
						return true;
					}
				}
				return false;
			} 
			else 
			{
				assert (position == getPosition());
				return true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean move(int offset) {
		// Repeats single steps |offset| times and stops with false at the first step that fails.
		if(offset > 0)
		{
			for(int i=0;i<offset;i++)
				if(!moveToNext())
					return false;
			return true;
		}
		else if(offset < 0)
		{
			for(int i=0;i<-offset;i++)
				if(!moveToPrevious())
					return false;
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		// For an empty selection there is no last row.
		return mCount > 0 && moveToPosition(mCount -1);
	}

	@Override
	public int getPosition() {
		return mPosition;
	}

	@Override
	public int getCount() {
		return mCount;
	}

}
