/*
 * Reference-counted singleton over the app's local SQLite database that reads and writes day-based
 * entries in the EZ_ tables and LV_Abwesenheiten, plus the attendance, work-time calendar and
 * planning lookups. Callers pair each getInstance with one close; the last close closes the
 * inherited helper and drops the instance. Writers build their row from getEZValues, which stamps
 * a prefixed time and location, Synced = 0 and LstChg. Rows saved without a location fix are
 * handed to GPSLocationHelper. Deletes only set Geloescht, and readers filter Geloescht = 0.
 * Cursor readers record their cursor in the inherited mCursorList and return it open, while
 * single-result helpers close their cursor and database handle in finally blocks.
 */
package com.dormetro.eins.zwei.drei.erfasst.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.BilderAdapter;
import com.dormetro.eins.zwei.drei.erfasst.PersonalZeit;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.ST_ArbeitszeitkalenderSyncHandler;
import com.dormetro.eins.zwei.drei.erfasst.util.GPSLocationHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * All state beyond the static singleton bookkeeping comes from SQLiteAdapterStammdaten, including
 * mCursorList, mErfasserIdent, DateFormatterISO, TimeFormatter and getContext.
 */
public class SQLiteAdapter extends SQLiteAdapterStammdaten
{
  /**
   * Retention window for clearOldData: rows whose LstChg is older than now minus this many days
   * are removed physically.
   */
  public static final int KEEP_DATA_LIMIT_DAYS = 50;

	/**
	 * Second lock around creating and tearing down singletonAdapter; both paths also hold the
	 * class monitor, so the inner checks re-test state that cannot change while it is held.
	 */
	private static Object singletonLock = new Object();
  private static SQLiteAdapter singletonAdapter = null;
  /**
   * Number of getInstance calls not yet matched by a close; the shared adapter is closed only when
   * this returns to zero.
   */
  private static int userCount = 0;
  /**
   * One caller stack trace is pushed per getInstance and one is popped per close, so its size
   * follows userCount while that count stays non-negative.
   */
  private static java.util.Stack<StackTraceElement[]> stackTrace = new java.util.Stack<StackTraceElement[]>();
  
  /**
   * Static synchronized, so it locks SQLiteAdapter.class, the same monitor close takes, and
   * acquiring and releasing never interleave. The first call builds the adapter from the
   * application context. Later calls must resolve to the identical application context object or
   * an IllegalAccessError is thrown. Each successful return increments userCount and must be
   * matched by exactly one close.
   */
  public static synchronized SQLiteAdapter getInstance(Context context)
  {
    stackTrace.add(new Throwable().getStackTrace());
    
  	// Using the application context lets any Activity or Service of the same process pass the
  	// identity check below.
  	Context appContext = context.getApplicationContext();
    if ( singletonAdapter == null )
    {
      synchronized( singletonLock )
      {
        if ( singletonAdapter == null )
        {
          singletonAdapter = new SQLiteAdapter(appContext);
        }
      }
    }
    else
    {
      synchronized( singletonLock )
      {
        // Reference comparison, not equals: the adapter's getContext() must be the very same
        // object that getApplicationContext() returns now.
        if ( !(singletonAdapter.getContext() == appContext ) )
        {
          throw new IllegalAccessError("Wrong Application Context");
        }
      }
    }
    // Incremented only after creation or the context check succeeded, so a call that throws does
    // not need a matching close.
    userCount++;
    return singletonAdapter;
  }
  
  @Override
	public synchronized void close()
  {
    // The instance monitor alone would not exclude the static getInstance; taking the class
    // monitor here serializes close with it.
    synchronized( SQLiteAdapter.class )
    {
    userCount--;
    if ( !stackTrace.isEmpty() ) stackTrace.pop();
    if ( userCount == 0 )
    {
      synchronized( singletonLock )
      {
        if ( userCount == 0 )
        {
          super.close();
          singletonAdapter = null;
        }
      }
    }
    else if ( userCount < 0 )
    {
      Log.e("123.sql", "adapter has been closed already");
      throw new IllegalArgumentException("adapter has been closed already");
    }
    }
  }

  /**
   * Private, so getInstance is the only way to obtain an adapter and its reference count.
   */
  private SQLiteAdapter(Context context)
  {
    super(context);
  }
  
  /**
   * Lists the distinct ST_Personal rows that have a TM_AngemeldetesPersonal entry whose Datum tick
   * falls within the local calendar day of datum. The result has columns _id, ID, PersonalIdent,
   * Vorname and Nachname, sorted case-insensitively by last or first name first. The cursor is
   * recorded in mCursorList and returned open.
   */
  public synchronized Cursor getPersonalAngemeldet(boolean orderByNachname, Date datum)
  {
    SQLiteDatabase db = getReadableDatabase();
    // The Date setters below mutate in place; cloning keeps the caller's Date unchanged.
    datum = (Date) datum.clone();
    Cursor tmpCur;
    
    // Builds the day window from hh:mm:ss only. Milliseconds of the passed Date stay in both
    // bounds, e.g. an input ending in .250 s gives a window from 00:00:00.250 to 23:59:59.250.
    datum.setHours(0);
    datum.setMinutes(0);
    datum.setSeconds(0);
    String startTicks = String.valueOf(datum.getTime());
    datum.setHours(23);
    datum.setMinutes(59);
    datum.setSeconds(59);
    String endTicks = String.valueOf(datum.getTime());
    
    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT DISTINCT p.rowid as _id, p.ID AS ID, p.Ident as PersonalIdent, ");
    sqlQuery.append("p.Vorname as Vorname, p.Nachname as Nachname ");
    sqlQuery.append("FROM ST_Personal as p ");
    // PersonalId in the attendance table holds the ST_Personal rowid, not its Ident, matching the
    // long ids addPersonalAngemeldet writes.
    sqlQuery.append("INNER JOIN TM_AngemeldetesPersonal as ap on ap.PersonalId = p.rowid ");
    // Bound in order start, end; both are millisecond ticks passed as strings.
    sqlQuery.append("WHERE ? <= ap.Datum AND ? >= ap.Datum ");
    if ( orderByNachname )
      sqlQuery.append("ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC");
    else
      sqlQuery.append("ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC");
      
    tmpCur = db.rawQuery(sqlQuery.toString(), new String[] { startTicks, endTicks });
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Inserts one attendance row per id for the day of datum. Existing rows are not checked, so
   * registering a person twice yields two rows. getPersonalAngemeldet hides duplicates through
   * DISTINCT, and removePersonalAngemeldet deletes all of them.
   */
  public synchronized void addPersonalAngemeldet(long[] personalIds, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      datum = (Date) datum.clone();
      // The tick is stored at 12:00:00. Noon lies inside the 00:00:00 to 23:59:59 window the
      // reader and remover compute, whatever millisecond part the Date carries.
      datum.setHours(12);
      datum.setMinutes(0);
      datum.setSeconds(0);
      
      String startTicks = String.valueOf(datum.getTime());
      for (int j = 0; j < personalIds.length; j++)
      {
        // A fresh ContentValues per id keeps each insert to exactly the two columns PersonalId and
        // Datum.
        ContentValues values = new ContentValues();
        values.put("PersonalId", Long.valueOf(personalIds[j]));
        values.put("Datum", startTicks);
        db.insert("TM_AngemeldetesPersonal", "", values);
      }
    }
    finally
    {
      // Closing here ends this method's use of the handle; the connection is reopened through
      // getWritableDatabase on the next call.
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Removes every attendance row of the given ids whose tick lies within the day of datum,
   * physically and without a soft-delete flag. The window is built exactly as in
   * getPersonalAngemeldet.
   */
  public synchronized void removePersonalAngemeldet(long[] personalIds, Date datum)
  {
    SQLiteDatabase db = getReadableDatabase();
    try
    {
      datum = (Date) datum.clone();
      datum.setHours(0);
      datum.setMinutes(0);
      datum.setSeconds(0);
      String startTicks = String.valueOf(datum.getTime());
      datum.setHours(23);
      datum.setMinutes(59);
      datum.setSeconds(59);
      String endTicks = String.valueOf(datum.getTime());
      // One delete per id; an empty array deletes nothing.
      for (int j = 0; j < personalIds.length; j++)
        db.delete("TM_AngemeldetesPersonal", "PersonalId = ? AND Datum BETWEEN ? AND ?", new String[] { String.valueOf(personalIds[j]), String.valueOf(startTicks), String.valueOf(endTicks) });
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Returns non-deleted EZ_Personalzeiten rows of one ISO-formatted day, joined to ST_Personal on
   * Ident, so bookings whose person is missing from ST_Personal are dropped. namesOnly selects a
   * DISTINCT person list with status columns instead of the full booking rows. baustelleIdent null
   * widens the result to all sites. sortByNachname picks the name order.
   */
  public synchronized Cursor getPersonalZeitenEZ(String baustelleIdent, boolean namesOnly, Date datum, boolean sortByNachname)
  {
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = null;
    String sqlQuery;
    String strDatum = DateFormatterISO.format(datum);
    
    // Only builds the SQL; the query runs at the shared rawQuery below with site and date bound.
    if ( namesOnly && baustelleIdent != null )
    {
      sqlQuery = "SELECT DISTINCT p.rowid as _id, p.Ident as Ident, p.Vorname as Vorname, p.Nachname as Nachname,"
          + "p.ID AS PersonalID, t.Angemeldet AS Angemeldet, t.Feierabend AS Feierabend, t.BaustelleIdent as BaustelleIdent, t.GeraetIdent AS GeraetIdent, t.Text as Text, t.Synced as Synced "
          + "FROM EZ_Personalzeiten AS t "
          + "INNER JOIN ST_Personal as p on p.Ident = t.PersonalIdent "
          + "WHERE t.BaustelleIdent = ? AND t.Geloescht = 0 AND t.Datum = ? ";
      if ( sortByNachname )
        sqlQuery += "ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC";
      else
        sqlQuery += "ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC";
    }
    else if ( namesOnly && baustelleIdent == null )
    {
      sqlQuery = "SELECT DISTINCT p.rowid as _id, p.Ident as Ident, p.ID AS PersonalID, p.Vorname as Vorname, p.Nachname as Nachname, t.Angemeldet AS Angemeldet, t.Feierabend AS Feierabend  "
              + "FROM EZ_Personalzeiten AS t "
              + "INNER JOIN ST_Personal as p on p.Ident = t.PersonalIdent "
              + "WHERE t.Geloescht = 0 AND t.Datum = ? ";
      if ( sortByNachname )
        sqlQuery += "ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC";
      else
        sqlQuery += "ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC";
      tmpCur = db.rawQuery(sqlQuery, new String[] { strDatum });
    }
    else if ( baustelleIdent == null )
    {
      sqlQuery = "SELECT t.rowid as _id, p.rowid as _personalId, p.Ident as PersonalIdent, p.ID AS PersonalID, p.Vorname as Vorname, p.Nachname as Nachname, t.Beginn as Beginn, "
              + "t.Ende as Ende, t.FolgetagBuchung AS FolgetagBuchung, t.Angemeldet AS Angemeldet, t.Feierabend AS Feierabend, t.BauteilIdent as BauteilIdent, t.BaubereichIdent as BaubereichIdent, "
              + "t.TaetigkeitIdent TaetigkeitIdent, t.BaustelleIdent as BaustelleIdent, t.GeraetIdent AS GeraetIdent, t.Text as Text, t.Synced as Synced "
              + "FROM EZ_Personalzeiten as t "
              + "INNER JOIN ST_Personal as p on p.Ident = t.PersonalIdent "
              + "WHERE t.Geloescht = 0 AND t.Datum = ? ";
      if ( sortByNachname )
        sqlQuery += "ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC, t.FolgetagBuchung ASC, t.Beginn ASC";
      else
        sqlQuery += "ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC, t.FolgetagBuchung ASC, t.Beginn ASC";
      tmpCur = db.rawQuery(sqlQuery, new String[] { strDatum });
    }
    else
    {
      sqlQuery = "SELECT t.rowid as _id, p.rowid as _personalId, p.Ident as PersonalIdent, p.ID AS PersonalID, p.Vorname as Vorname, p.Nachname as Nachname, "
              + "t.Beginn as Beginn, t.Ende as Ende, t.FolgetagBuchung AS FolgetagBuchung, t.BauteilIdent as BauteilIdent, t.BaubereichIdent as BaubereichIdent, "
              + "t.TaetigkeitIdent TaetigkeitIdent, t.BaustelleIdent as BaustelleIdent, t.GeraetIdent AS GeraetIdent, t.Text as Text, t.Angemeldet AS Angemeldet,"
              + "t.Feierabend AS Feierabend, t.Synced as Synced "
              + "FROM EZ_Personalzeiten as t "
              + "INNER JOIN ST_Personal as p on p.Ident = t.PersonalIdent "
              + "WHERE t.BaustelleIdent = ? AND t.Geloescht = 0 AND t.Datum = ? ";
      if ( sortByNachname )
        sqlQuery += "ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC, t.FolgetagBuchung ASC, t.Beginn ASC";
      else
        sqlQuery += "ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC, t.FolgetagBuchung ASC, t.Beginn ASC";
    }
    
    // tmpCur is still null only in the two site branches, whose SQL has the site placeholder
    // before the date placeholder, matching this argument order.
    if ( tmpCur == null ) tmpCur = db.rawQuery(sqlQuery, new String[] { baustelleIdent, strDatum });
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Returns bookings of one day with the site and device names and IDs attached through LEFT
   * JOINs, which stay NULL when the referenced row is missing. A null or empty baustelleIdent
   * covers all sites. Rows are ordered by FolgetagBuchung, then Beginn.
   */
  public synchronized Cursor getPersonalZeitenEZ(String baustelleIdent, Date datum)
  {
  	SQLiteDatabase db = getReadableDatabase();
    
    String strDatum = DateFormatterISO.format(datum);

    String where = " AND t.BaustelleIdent = ? ";
    // The site filter sits before the date placeholder here, so the arguments are site then date,
    // the reverse of the other readers, which append the site filter after the date.
    String[] whereArgs = new String[] { baustelleIdent, strDatum };
    // TextUtils.isEmpty treats null and "" alike, so both drop the site filter and its argument.
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
    	where = "";
    	whereArgs = new String[] { strDatum };
    }

    String sqlQuery = "SELECT t.rowid as _id, p.rowid as _personalId, p.Ident as PersonalIdent, p.ID AS PersonalID, p.Vorname as Vorname, p.Nachname as Nachname, t.Beginn as Beginn, t.Ende as Ende, "
                    + "t.BauteilIdent as BauteilIdent, t.BaubereichIdent as BaubereichIdent, t.TaetigkeitIdent TaetigkeitIdent, t.BaustelleIdent as BaustelleIdent, "
                    + "bst.Name AS BaustelleName, bst.ID AS BaustelleID, t.GeraetIdent as GeraetIdent, ger.Name AS GeraetName, ger.ID AS GeraetID, t.Angemeldet AS Angemeldet, "
                    + "t.Text as Text, t.Synced as Synced "
                    + "FROM EZ_Personalzeiten AS t "
                    + "INNER JOIN ST_Personal as p on p.Ident = t.PersonalIdent "
                    + "LEFT JOIN ST_Baustellen AS bst on bst.Ident = t.BaustelleIdent "
                    + "LEFT JOIN ST_Geraete AS ger on ger.Ident = t.GeraetIdent "
                    + "WHERE t.Geloescht = 0 " + where + "AND t.Datum = ? "
                    + "ORDER BY t.FolgetagBuchung ASC, t.Beginn ASC";

    
    Cursor tmpCursor = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCursor);
    return tmpCursor;
  }
  
  /**
   * Loads one booking by rowid with Bauteil, Baubereich and Taetigkeit names. The Feierabend = 0
   * condition makes the cursor empty for a booking already closed by setFeierabendEZ, as well as
   * for a deleted one.
   */
  public synchronized Cursor getPersonalZeitEZ(long id)
  {
  	SQLiteDatabase db = getReadableDatabase();
    
    Cursor tmpCur;
    
    String sqlQuery = "SELECT t.rowid as _id, p.rowid as _personalId, p.Ident as PersonalIdent, p.Vorname as Vorname, p.Nachname as Nachname, p.ID AS PersonalID, "
            + "t.Beginn as Beginn, t.Ende as Ende, t.BauteilIdent as BauteilIdent, t.BaubereichIdent as BaubereichIdent, t.TaetigkeitIdent as TaetigkeitIdent, "
            + "bt.Name as BauteilName, bb.Name as BaubereichName, tg.Name as TaetigkeitName, t.BaustelleIdent as BaustelleIdent, "
            + "t.GeraetIdent AS GeraetIdent, t.Angemeldet AS Angemeldet, t.Feierabend AS Feierabend, t.Text as Text, t.Synced as Synced "
            + "FROM EZ_Personalzeiten AS t "
            + "INNER JOIN ST_Personal as p on p.Ident = t.PersonalIdent "
            + "LEFT JOIN ST_Bauteile as bt ON bt.Ident = t.BauteilIdent "
            + "LEFT JOIN ST_Baubereiche as bb ON bb.Ident = t.BaubereichIdent "
            + "LEFT JOIN ST_Taetigkeiten as tg ON tg.Ident = t.TaetigkeitIdent "
            + "WHERE t.rowid = ? AND t.Feierabend = 0 AND t.Geloescht = 0";

    tmpCur = db.rawQuery(sqlQuery, new String[] { String.valueOf(id) });
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Passes feierabend = false, so only bookings not yet closed are returned.
   */
  public synchronized Cursor getPersonalZeitenEZ(String personalIdent, String baustellenIdent, Date datum)
  {
    return getPersonalZeitenEZ(personalIdent, baustellenIdent, datum, false);
  }
  
  /**
   * Bookings of one person on one day with lookup names. feierabend null applies no Feierabend
   * filter, TRUE keeps only closed bookings and FALSE only open ones; the value is written into
   * the SQL as a literal 1 or 0. baustellenIdent null covers all sites; otherwise its placeholder
   * follows the date, matching the argument order below.
   */
  public synchronized Cursor getPersonalZeitenEZ(String personalIdent, String baustellenIdent, Date datum, Boolean feierabend)
  {
    SQLiteDatabase db = getReadableDatabase();
    
    Cursor tmpCur;
    
    String strDatum = DateFormatterISO.format(datum);
    
    String sqlQuery = "SELECT t.rowid as _id, p.rowid as _personalId, p.Ident as PersonalIdent, p.Vorname as Vorname, p.Nachname as Nachname, t.Beginn as Beginn, "
                    + "p.ID AS PersonalID, t.Ende as Ende, t.FolgetagBuchung AS FolgetagBuchung, t.BauteilIdent as BauteilIdent, t.BaubereichIdent as BaubereichIdent, "
                    + "t.TaetigkeitIdent as TaetigkeitIdent, bt.Name as BauteilName, bb.Name as BaubereichName, tg.Name as TaetigkeitName, "
                    + "t.BaustelleIdent as BaustelleIdent, t.GeraetIdent AS GeraetIdent, t.Angemeldet AS Angemeldet, t.Text as Text, t.Synced AS Synced "
                    + "FROM EZ_Personalzeiten AS t "
                    + "INNER JOIN ST_Personal AS p on p.Ident = t.PersonalIdent "
                    + "LEFT JOIN ST_Bauteile as bt ON bt.Ident = t.BauteilIdent "
                    + "LEFT JOIN ST_Baubereiche as bb ON bb.Ident = t.BaubereichIdent "
                    + "LEFT JOIN ST_Taetigkeiten as tg ON tg.Ident = t.TaetigkeitIdent "
                    + "WHERE t.PersonalIdent = ? AND t.Geloescht = 0 AND t.Datum = ? ";
    if ( feierabend != null )
    {
    	sqlQuery += "AND t.Feierabend = "  + (feierabend ? "1" : "0") + " ";
    }
    if ( baustellenIdent != null )
            sqlQuery += " AND t.BaustelleIdent = ? ";
    // These unqualified names resolve to the result aliases; FolgetagBuchung before Beginn places
    // next-day bookings after same-day ones.
    sqlQuery += "ORDER BY Vorname, Nachname, FolgetagBuchung ASC, Beginn, Ende";

    if ( baustellenIdent != null )
      tmpCur = db.rawQuery(sqlQuery, new String[] { personalIdent, strDatum, baustellenIdent });
    else
      tmpCur = db.rawQuery(sqlQuery, new String[] { personalIdent, strDatum });
    
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Soft-deletes one row of the given table: sets Geloescht, resets Synced to 0 and refreshes
   * LstChg. Readers drop the row through Geloescht = 0, and clearOldData removes it physically
   * once LstChg is older than the retention window. The table name is passed to update unchanged,
   * so callers supply fixed table names. Returns true when at least one row changed; an unknown id
   * gives false.
   */
  public synchronized boolean deleteEZ(long id, String table)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = new ContentValues();
      // Refreshing LstChg restarts the retention window from the deletion, not from the original
      // capture.
      values.put("LstChg", Long.valueOf(new java.util.Date().getTime()));
      values.put("Geloescht", true);
      values.put("Synced", 0);
      int count = db.update(table, values, "rowid = ?", new String[] { String.valueOf(id) });
      return count > 0;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Same soft delete as deleteEZ, applied to EZ_Personalzeiten.
   */
  public synchronized boolean deletePersonalZeitEZ(long id)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = new ContentValues();
      values.put("LstChg", Long.valueOf(new java.util.Date().getTime()));
      values.put("Geloescht", true);
      values.put("Synced", 0);
      int count = db.update("EZ_Personalzeiten", values, "rowid = ?", new String[] { String.valueOf(id) });
      return count > 0;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Overwrites booking pz._id with the times, references and text from pz and stamps the Ae
   * fields. Datum and PersonalIdent are not written, so the booking keeps its day and person.
   * Returns true only when exactly one row was updated.
   */
  public synchronized boolean updatePersonalZeitenEZ(PersonalZeit pz)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      // getEZValues adds BaustelleIdent only when pz.BaustellenIdent is non-null, so a null site
      // leaves the stored site unchanged.
      ContentValues values = getEZValues(db, pz.BaustellenIdent, "Ae");
      
      // Device and site are kept exclusive: a device clears BaustelleIdent to NULL, overriding any
      // site from getEZValues, and no device writes GeraetIdent as NULL.
      if ( TextUtils.isEmpty(pz.GeraetIdent) ) values.putNull("GeraetIdent");
      else
      {
        values.put("GeraetIdent", pz.GeraetIdent);
        values.putNull("BaustelleIdent");
      }
      
      // Beginn and Ende are stored as the Time's string form; getEarliestBeginn parses them back
      // through new Time(String).
      values.put("Beginn", pz.getBeginn().toString());
      values.put("Ende", pz.getEnde().toString());
      values.put("FolgetagBuchung", pz.FolgetagBuchung);
      
      values.put("BaubereichIdent", pz.BaubereichIdent);
      values.put("BauteilIdent", pz.BauteilIdent);
      values.put("TaetigkeitIdent", pz.TaetigkeitIdent);
      values.put("Text", pz.Text);
      // Angemeldet is written only by this update; addPersonalZeitenEZ leaves it to the column
      // default.
      values.put("Angemeldet", pz.Angemeldet);
      values.put("Synced", 0);
      
      boolean result = true;
      int count = db.update("EZ_Personalzeiten", values, "rowid = ?", new String[] { String.valueOf(pz._id) });
      if ( 1 != count) result = false;

      return result;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Inserts one booking for PersonalIdent on datum, defaulting to the current day. pz._id receives
   * the new rowid, or -1 when insert fails, and the same value is returned.
   */
  public synchronized long addPersonalZeitenEZ(PersonalZeit pz, String baustellenIdent, String geraetIdent, String PersonalIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustellenIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
    
      // Same device-versus-site rule as updatePersonalZeitenEZ: a device clears the site set by
      // getEZValues.
      if ( TextUtils.isEmpty(geraetIdent) ) values.putNull("GeraetIdent");
      else
      {
        values.put("GeraetIdent", geraetIdent);
        values.putNull("BaustelleIdent");
      }
      
      values.put("Beginn", pz.getBeginn().toString());
      values.put("Ende", pz.getEnde().toString());
      values.put("FolgetagBuchung", pz.FolgetagBuchung);
      
      values.put("PersonalIdent", PersonalIdent);
      values.put("BaubereichIdent", pz.BaubereichIdent);
      values.put("BauteilIdent", pz.BauteilIdent);
      values.put("TaetigkeitIdent", pz.TaetigkeitIdent);
      values.put("Text", pz.Text);
      values.put("Synced", 0);

      pz._id = db.insert("EZ_Personalzeiten", "", values);
      // The row is registered with GPSLocationHelper under table, rowid and prefix Er only when
      // the insert succeeded and getEZValues found no location fix.
      if ( pz._id >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Personalzeiten", pz._id, "Er");
      return pz._id;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Closes every open, non-deleted booking of one person on one day by setting Feierabend,
   * stamping both Ae and Fa time and location and resetting Synced. Returns the number of rows
   * updated, 0 when none were open. No GPSLocationHelper registration happens here.
   */
  public synchronized long setFeierabendEZ(String personalIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      // Passing null for the site keeps BaustelleIdent out of the values, so the bookings keep
      // their sites.
      ContentValues valuesAe = getEZValues(db, null, "Ae");
      ContentValues values = getEZValues(db, null, "Fa");
      // putAll merges the Ae keys into the Fa set. The shared keys Synced and LstChg take the Ae
      // values, while AeZeitpunkt and FaZeitpunkt, plus both geo triples when a fix exists, sit
      // side by side.
      values.putAll(valuesAe);
      values.put("Feierabend", true);
      values.put("Synced", 0);
      String strDatum = DateFormatterISO.format(datum);
      
      return db.update("EZ_Personalzeiten", values, "PersonalIdent = ? AND Feierabend = 0 AND Geloescht = 0 AND Datum = ?",
                                          new String[] { personalIdent, strDatum });
          
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Inserts a photo entry with the metadata from info and the thumbnail bytes; the image itself
   * stays at info.filePath. Returns the new rowid or -1.
   */
  public synchronized long addPhotoEZ(final BilderAdapter.BildInfo info, byte[] thumbnail, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, info.baustelleIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("FilePath", info.filePath);
      values.put("Text", info.text);
      values.put("BauteilIdent", info.bauteilIdent);
      values.put("BaubereichIdent", info.baubereichIdent);
      values.put("Thumbnail", thumbnail);
      long rowid = db.insert("EZ_FotoDokumentation", "", values);
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_FotoDokumentation", rowid, "Er");
      return rowid;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Updates photo info.id with Ae stamps and the new metadata. The site is left as stored because
   * null is passed to getEZValues. A null thumbnail keeps the stored one. Returns the number of
   * rows changed.
   */
  public synchronized long updatePhotoEZ(BilderAdapter.BildInfo info, byte[] thumbnail)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, null, "Ae");
      values.put("Synced", 0);
      
      values.put("FilePath", info.filePath);
      values.put("Text", info.text);
      values.put("BauteilIdent", info.bauteilIdent);
      values.put("BaubereichIdent", info.baubereichIdent);
      if ( thumbnail != null ) values.put("Thumbnail", thumbnail);
      return db.update("EZ_FotoDokumentation", values, "rowid = ?", new String[] { String.valueOf(info.id) });
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Loads all non-deleted photos of one site and day, newest ErZeitpunkt first, with the thumbnail
   * decoded into info.photo. The site is required here, unlike the optional site of the cursor
   * readers. Entries whose file path is null or whose file no longer exists get the delete_x
   * drawable instead, so a list shows a placeholder.
   */
  public synchronized BilderAdapter.BildInfo[] getPhotoEZ(String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      String strDatum = DateFormatterISO.format(datum);
      
      Cursor cur = db.query("EZ_FotoDokumentation", new String[] { "rowid", "Ident", "Text", "FilePath", "Thumbnail", "BaustelleIdent", "BaubereichIdent", "BauteilIdent" },
                            "BaustelleIdent = ? AND Datum = ? AND Geloescht = 0", new String[] { baustelleIdent, strDatum }, null, null, "ErZeitpunkt DESC");

      try
      {
        // Sized from getCount; the loop fills exactly that many slots in cursor order.
        BilderAdapter.BildInfo[] infos = new BilderAdapter.BildInfo[cur.getCount()];
        int i = 0;
        
        // getColumnIndex finds "rowid" because the projection requests that name verbatim.
        int id = cur.getColumnIndex("rowid");
        int ident = cur.getColumnIndex("Ident");
        int baustelle = cur.getColumnIndex("BaustelleIdent");
        int baubereich = cur.getColumnIndex("BaubereichIdent");
        int bauteil = cur.getColumnIndex("BauteilIdent");
        int text = cur.getColumnIndex("Text");
        int filename = cur.getColumnIndex("FilePath");
        int thumb = cur.getColumnIndex("Thumbnail");
        
        while(cur.moveToNext())
        {
          BilderAdapter.BildInfo info = new BilderAdapter.BildInfo();
          info.id = cur.getLong(id);
          info.baustelleIdent = cur.getString(baustelle);
          info.bauteilIdent = cur.getString(bauteil);
          info.baubereichIdent = cur.getString(baubereich);
          info.ident = cur.getString(ident);
          info.filePath = cur.getString(filename);
          info.text = cur.getString(text);
          byte[] data = cur.getBlob(thumb);
          info.photo = BitmapFactory.decodeByteArray(data, 0, data.length);
          infos[i++] = info;
          
          java.io.File file = null;
          if ( info.filePath != null )
            file = new java.io.File(info.filePath);
          
          // file is null only when filePath is null, and the || short-circuit never calls exists()
          // in that case.
          if ( info.filePath == null || !file.exists() )
          {
            info.photo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.delete_x);
          }
        }
        
        return infos;
      }
      finally
      {
        if ( cur != null ) cur.close();
      }
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Loads one photo by rowid with the same decoding and missing-file placeholder as the list
   * variant, or returns null when no row exists. It does not filter Geloescht, so soft-deleted
   * photos are still found.
   */
  public synchronized BilderAdapter.BildInfo getPhotoEZ(long id)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      Cursor cur = db.query("EZ_FotoDokumentation", null, "rowid = ?", new String[] { String.valueOf(id) }, null, null, "LstChg DESC");
      try
      {
        if ( cur.moveToNext() )
        {
          int ident = cur.getColumnIndex("Ident");
          int baustelle = cur.getColumnIndex("BaustelleIdent");
          int baubereich = cur.getColumnIndex("BaubereichIdent");
          int bauteil = cur.getColumnIndex("BauteilIdent");
          int text = cur.getColumnIndex("Text");
          int filename = cur.getColumnIndex("FilePath");
          int thumb = cur.getColumnIndex("Thumbnail");
          
          BilderAdapter.BildInfo info = new BilderAdapter.BildInfo();
          info.id = id;
          info.baustelleIdent = cur.getString(baustelle);
          info.bauteilIdent = cur.getString(bauteil);
          info.baubereichIdent = cur.getString(baubereich);
          info.ident = cur.getString(ident);
          info.filePath = cur.getString(filename);
          info.text = cur.getString(text);
          byte[] data = cur.getBlob(thumb);
          info.photo = BitmapFactory.decodeByteArray(data, 0, data.length);
          
          java.io.File file = null;
          if ( info.filePath != null )
            file = new java.io.File(info.filePath);
          
          if ( info.filePath == null || !file.exists() )
          {
            info.photo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.delete_x);
          }
        
          return info;
        }
      }
      finally
      {
          if ( cur != null ) cur.close();
      }
      
      return null;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Reads the photo first to learn its file path, soft-deletes the row, and removes the file only
   * when the update touched a row. The nested calls are synchronized on the same adapter, which
   * Java allows because monitors are reentrant.
   */
  public synchronized boolean deletePhotoEZ(long id)
  {
    BilderAdapter.BildInfo info = getPhotoEZ(id);
    
    boolean result = deleteEZ(id, "EZ_FotoDokumentation");
    if ( result && info != null && info.filePath != null )
    {
      java.io.File file = new java.io.File(info.filePath);
      if ( file.exists() ) file.delete();
    }
    
    return result;
  }
  
  /**
   * Inserts a weather entry for datum, defaulting to today. zeit is formatted with TimeFormatter
   * into its own Zeit column, separate from the ISO Datum. Returns the rowid or -1.
   */
  public synchronized long addWetterEZ(String wetterIdent, Date zeit, double temperatur, String text, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));

      values.put("Zeit", TimeFormatter.format(zeit));
      values.put("WetterIdent", wetterIdent);
      values.put("Temperatur", temperatur);
      values.put("Text", text);
      long rowid = db.insert("EZ_Wetter", "", values);
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Wetter", rowid, "Er");
      return rowid;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  public synchronized boolean deleteWetterEZ(long id)
  {
    return deleteEZ(id, "EZ_Wetter");
  }
  
  /**
   * Inserts a material entry. materialIdent is stored as MaterialgruppeIdent and
   * unterMaterialIdent as MaterialIdent, matching the joins to ST_Materialgruppen and ST_Material
   * in getMaterialerfassungEZ. Returns the rowid or -1.
   */
  public synchronized long addMaterialEZ(String lieferantenIdent, String materialIdent, String unterMaterialIdent, String einheitenIdent, double menge, String text, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("LieferantIdent", lieferantenIdent);
      values.put("MaterialgruppeIdent", materialIdent);
      values.put("MaterialIdent", unterMaterialIdent);
      values.put("EinheitIdent", einheitenIdent);
      values.put("Menge", menge);
      values.put("Text", text);
      long rowid = db.insert("EZ_Material", "", values);
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Material", rowid, "Er");
      return rowid;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Inserts an equipment entry: ohneStunden goes to AutomatischeStunden and stunden to Anzahl.
   * Null Double readings are stored as NULL. A row with a begin reading and a NULL end reading is
   * what getGeraeteEZOhneZaehlerende later finds.
   */
  public synchronized long addGeraeteEZ(String geraeteIdent, boolean ohneStunden, double stunden, Double txtZaehlwerkBeginn, Double txtZaehlwerkEnde, String text, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("GeraetIdent", geraeteIdent);
      values.put("AutomatischeStunden", ohneStunden);
      values.put("Anzahl", stunden);
      values.put("ZaehlwerkBeginn", txtZaehlwerkBeginn);
      values.put("ZaehlwerkEnde", txtZaehlwerkEnde);
      values.put("Text", text);
      long rowid = db.insert("EZ_Geraete", "", values);
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Geraete", rowid, "Er");
      return rowid;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }

  /**
   * Updates equipment row rowid with Ae stamps and new hours, readings and text; GeraetIdent is
   * never changed. A null datum keeps the stored day, and a null baustelleIdent keeps the stored
   * site. Returns the number of rows updated.
   */
  public synchronized int updateGeraeteEZ(long rowid,  boolean ohneStunden, double stunden, Double txtZaehlwerkBeginn, Double txtZaehlwerkEnde, String text, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, "Ae");
      if ( values == null ) return -1;
      
      if ( datum != null ) values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("AutomatischeStunden", ohneStunden);
      values.put("Anzahl", stunden);
      values.put("ZaehlwerkBeginn", txtZaehlwerkBeginn);
      values.put("ZaehlwerkEnde", txtZaehlwerkEnde);
      values.put("Text", text);
      int result = db.update("EZ_Geraete", values, "rowid = ?", new String[] { String.valueOf(rowid) });
      // Without a location fix, the passed rowid is registered with prefix Ae.
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Geraete", rowid, "Ae");
      return result;
    }
    finally
    {
      if ( db != null ) db.close();
    }
    
  }
  
  /**
   * Inserts one EZ_Leistungen row with Bauteil, Baubereich and Taetigkeit references for datum,
   * defaulting to today. Returns the rowid or -1.
   */
  public synchronized long addLeistungenEZ(String bauteilIdent, String baubereichIdent, String taetigkeitIdent, String text, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("BauteilIdent", bauteilIdent);
      values.put("BaubereichIdent", baubereichIdent);
      values.put("TaetigkeitIdent", taetigkeitIdent);
      values.put("Text", text);
      long rowid = db.insert("EZ_Leistungen", "", values);
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Leistungen", rowid, "Er");
      return rowid;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  public synchronized boolean deleteLeistungEZ(long id)
  {
    return deleteEZ(id, "EZ_Leistungen");
  }
  
  /**
   * Inserts a subcontractor entry: personalTypusIdent goes to PersonalTypIdent, mitarbeiter to
   * AnzahlMitarbeiter and stunden to AnzahlStunden. Returns the rowid or -1.
   */
  public synchronized long addNachunternehmerEZ(String nachunternehmerIdent, String personalTypusIdent, String bauteilIdent,
                                           String baubereichIdent, String taetigkeitIdent, int mitarbeiter,
                                           double stunden, String text, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("NachunternehmerIdent", nachunternehmerIdent);
      values.put("PersonalTypIdent", personalTypusIdent);
      values.put("BauteilIdent", bauteilIdent);
      values.put("BaubereichIdent", baubereichIdent);
      values.put("TaetigkeitIdent", taetigkeitIdent);
      values.put("AnzahlMitarbeiter", mitarbeiter);
      values.put("AnzahlStunden", stunden);
      values.put("Text", text);
      long rowid = db.insert("EZ_Nachunternehmer", "", values);
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Nachunternehmer", rowid, "Er");
      return rowid;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  public synchronized boolean deleteNachunternehmerEZ(long id)
  {
    return deleteEZ(id, "EZ_Nachunternehmer");
  }

  /**
   * Inserts one EZ_Tagelohn row per person inside a single transaction, all sharing text, hours,
   * activity, site and day. Returns the rowid of the last inserted row, or -1 if any insert
   * failed, in which case the whole batch is rolled back.
   */
  public synchronized long addTagelohnEZ(String[] personalIdents, String text, double stunden, String taetigkeitIdent, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, "Er");
      if ( values == null ) return -1;
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("Text", text);
      values.put("AnzahlStunden", stunden);
      values.put("TaetigkeitIdent", taetigkeitIdent);

      // Stays -1 for an empty array: the loop never runs and the empty transaction commits.
      long result = -1;
      
      db.beginTransaction();
      try
      {
      	// Computed once because every row copies the same geo values.
      	boolean hasGps = hasGPS(values);
        for(int i=0; i<personalIdents.length; i++)
        {
          // Copying per person keeps the shared values free of each row's PersonalIdent.
          ContentValues val = new ContentValues(values);
          val.put("PersonalIdent", personalIdents[i]);
          result = db.insert("EZ_Tagelohn", "", val);
          // Throwing skips setTransactionSuccessful, so endTransaction rolls back the rows already
          // inserted.
          if ( result < 0 ) throw new Exception();
          else if ( result >= 0 && !hasGps ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Tagelohn", result, "Er");
        }
        db.setTransactionSuccessful();
      }
      catch(Exception ex)
      {
        result = -1;
      }
      finally
      {
        if ( db != null ) db.endTransaction();
      }
      
      return result;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  public synchronized boolean deleteAbwesenheitLV(long id)
  {
    return deleteEZ(id, "LV_Abwesenheiten");
  }
  
  public synchronized boolean deleteTagelohnEZ(long id)
  {
    return deleteEZ(id, "EZ_Tagelohn");
  }
  
  /**
   * Builds the common columns for an insert or update. With prefix "Er" they are BaustelleIdent
   * when given, ErfasserIdent, ErZeitpunkt, ErGeoLong/ErGeoLat/ErGeoRadius when a fix exists,
   * Synced = 0 and LstChg. With "Ae" the same set is produced with Ae names and without
   * ErfasserIdent. An empty prefix falls back to "Er" with a warning.
   */
  protected synchronized ContentValues getEZValues(SQLiteDatabase db, String baustelleIdent, String prefix)
  {
    ContentValues values = new ContentValues();
    
    if ( baustelleIdent != null ) values.put("BaustelleIdent", baustelleIdent);
    if ( TextUtils.isEmpty(prefix) )
    {
      prefix = "Er";
      Log.w("123", "getEZValues: no prefix, default 'Er' used!");
    }
  
    long timeNow = new java.util.Date().getTime();
    // Only captures record the author from mErfasserIdent, so updates keep the original author.
    if ( prefix.equals("Er") )
      values.put("ErfasserIdent", mErfasserIdent);
    // The same timestamp fills the prefixed Zeitpunkt and LstChg.
    values.put(prefix + "Zeitpunkt", timeNow);
    ContentValues gpsValues = getGeoValues(db, prefix);
    if ( gpsValues != null ) values.putAll(gpsValues);
    values.put("Synced", 0);
    values.put("LstChg", timeNow);
    
    return values;
  }
  
  /**
   * Returns the prefixed longitude, latitude and radius of GPSLocationHelper.getBestLocation, or
   * null when it has no location. An empty prefix yields the bare names GeoLong, GeoLat and
   * GeoRadius.
   */
  protected synchronized ContentValues getGeoValues(SQLiteDatabase db, String prefix)
  {
    ContentValues values = null;
    android.location.Location loc = GPSLocationHelper.getBestLocation(getContext(), false);
    if ( loc != null )
    {
      if ( TextUtils.isEmpty(prefix) )
      {
        prefix = "";
        Log.w("123", "getGeoValues: no prefix, empty prefix used!");
      }
    
      values = new ContentValues();
      values.put(prefix + "GeoLong", loc.getLongitude());
      values.put(prefix + "GeoLat", loc.getLatitude());
      // Location accuracy is a float in metres; the cast truncates, e.g. 12.7 is stored as 12.
      values.put(prefix + "GeoRadius", (int) loc.getAccuracy());
    }
    
    return values;
  }
  
  /**
   * True when the values carry a latitude under one of the three prefixes this class uses, which
   * tells writers whether GPSLocationHelper registration is needed.
   */
  protected synchronized boolean hasGPS(ContentValues values)
  {
  	return values.containsKey("ErGeoLat") || values.containsKey("AeGeoLat") || values.containsKey("FaGeoLat");
  }
  
  /**
   * Subcontractor entries of one day, newest LstChg first, with an optional site filter. Inner
   * joins to ST_Nachunternehmer and ST_PersonalTypen drop rows whose references are missing there;
   * the other lookups are LEFT JOINs and may be NULL.
   */
  public synchronized Cursor getNachunternehmerEZ(String baustelleIdent, Date datum)
  {
  	String strDatum = DateFormatterISO.format(datum);
    
    String where = " AND erf.BaustelleIdent = ? ";
    // The site filter follows the date placeholder, so the arguments are date then site.
    String[] whereArgs = new String[] { strDatum,  baustelleIdent };
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
    	where = "";
    	whereArgs = new String[] { strDatum };
    }

    String sqlQuery = "SELECT erf.rowid as _id, bst.Name AS Baustelle, bst.ID AS BaustelleID, nu.Name as Nachunternehmer, nu.PLZ as PLZ, nu.Ort as Ort, pt.Name as PersonalTyp, bt.Name as Bauteil, "
                      + "bb.Name as Baubereich, ta.Name as Taetigkeit, erf.AnzahlMitarbeiter as Mitarbeiter, erf.AnzahlStunden as Stunden, erf.Text as Text, erf.Synced as Synced "
                      + "FROM EZ_Nachunternehmer AS erf "
                      + "inner join ST_Nachunternehmer as nu on erf.NachunternehmerIdent = nu.Ident "
                      + "LEFT join ST_Taetigkeiten as ta on erf.TaetigkeitIdent = ta.Ident "
                      + "LEFT join ST_Bauteile as bt on erf.BauteilIdent = bt.Ident "
                      + "LEFT join ST_Baubereiche as bb on erf.BaubereichIdent = bb.Ident "
                      + "LEFT JOIN ST_Baustellen AS bst ON bst.Ident = erf.BaustelleIdent "
                      + "inner join ST_PersonalTypen as pt on erf.PersonalTypIdent = pt.Ident "
                      + "WHERE erf.Datum = ? AND erf.Geloescht = 0 " + where
                      + "ORDER BY erf.LstChg DESC";
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * One equipment row by rowid with device settings and the extra GeraetRowID, regardless of
   * Geloescht. The inner join to ST_Geraete returns an empty cursor when the device ident is
   * missing there.
   */
  public synchronized Cursor getGeraeteEZ(long rowid)
  {
    String sqlQuery;
    String[] whereArgs;
    
    whereArgs = new String[] { String.valueOf(rowid) };
    
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("e.rowid as _id, ");
    sb.append("e.Datum as Datum, ");
    sb.append("bst.Name as Baustelle, ");
    sb.append("bst.ID as BaustelleID, ");
    sb.append("g.ID as ID, ");
    sb.append("g.Name as Name, ");
    sb.append("g.ID as GeraetID, ");
    sb.append("g.rowid as GeraetRowID, ");
    sb.append("e.GeraetIdent AS GeraetIdent, ");
    sb.append("e.Anzahl as Stunden, ");
    sb.append("e.AutomatischeStunden as AutomatischeStunden, ");
    sb.append("e.Text as Text, ");
    sb.append("g.Einheit as Einheit, ");
    sb.append("e.ZaehlwerkBeginn as ZaehlwerkBeginn, ");
    sb.append("e.ZaehlwerkEnde as ZaehlwerkEnde, ");
    sb.append("g.AbfrageTagesstunden as AbfrageTagesstunden, ");
    sb.append("g.TagesstundenEingabeTyp as TagesstundenEingabeTyp, ");
    sb.append("g.AbfrageZaehlwerk as AbfrageZaehlwerk, ");
    sb.append("e.Synced as Synced ");
    sb.append("FROM EZ_Geraete as e ");
    sb.append("INNER JOIN ST_Geraete as g on e.GeraetIdent = g.Ident ");
    sb.append("LEFT JOIN ST_Baustellen AS bst ON bst.Ident = e.BaustelleIdent ");
    sb.append("WHERE e.rowid = ? ");
    sqlQuery = sb.toString();
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Non-deleted equipment rows of one day with device settings, newest first, optionally limited
   * to one site; the site argument follows the date.
   */
  public synchronized Cursor getGeraeteEZ(String baustelleIdent, Date datum)
  {
    String sqlQuery;
    String strDatum = DateFormatterISO.format(datum);
    
    String where = " AND e.BaustelleIdent = ? ";
    String[] whereArgs = new String[] { strDatum, baustelleIdent };
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
      where = "";
      whereArgs = new String[] { strDatum };
    }
    
    sqlQuery = "SELECT e.rowid as _id, e.Datum as Datum, bst.Name as Baustelle, bst.ID as BaustelleID, g.ID as ID, g.Name as Name, g.ID as GeraetID, e.Anzahl as Stunden, e.AutomatischeStunden as AutomatischeStunden, e.Text as Text, g.Einheit as Einheit, "
        + "e.ZaehlwerkBeginn as ZaehlwerkBeginn, e.ZaehlwerkEnde as ZaehlwerkEnde, g.AbfrageTagesstunden as AbfrageTagesstunden, g.TagesstundenEingabeTyp as TagesstundenEingabeTyp, g.AbfrageZaehlwerk as AbfrageZaehlwerk, e.Synced as Synced "
        + "FROM EZ_Geraete as e "
        + "INNER JOIN ST_Geraete as g on e.GeraetIdent = g.Ident "
        + "LEFT JOIN ST_Baustellen AS bst ON bst.Ident = e.BaustelleIdent "
        + "WHERE Datum = ? AND e.Geloescht = 0 " + where
        + "ORDER BY e.Datum DESC, e.LstChg DESC";
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Finds equipment rows of one day, device and site that have a begin reading but no end reading,
   * for devices with AbfrageZaehlwerk = 1. All three arguments are bound, so device and site are
   * always filtered.
   */
  public synchronized Cursor getGeraeteEZOhneZaehlerende(String geraetIdent, String baustelleIdent, Date datum)
  {
    String sqlQuery;
    String strDatum = DateFormatterISO.format(datum);
    
    String[] whereArgs = new String[] { strDatum, geraetIdent, baustelleIdent };
    
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("e.rowid as _id, ");
    sb.append("e.Datum as Datum, ");
    sb.append("bst.Name as Baustelle, ");
    sb.append("bst.ID as BaustelleID, ");
    sb.append("g.ID as ID, ");
    sb.append("g.Name as Name, ");
    sb.append("g.ID as GeraetID, ");
    sb.append("e.Anzahl as Stunden, ");
    sb.append("e.AutomatischeStunden as AutomatischeStunden, ");
    sb.append("e.Text as Text, ");
    sb.append("g.Einheit as Einheit, ");
    sb.append("e.ZaehlwerkBeginn as ZaehlwerkBeginn, ");
    sb.append("e.ZaehlwerkEnde as ZaehlwerkEnde, ");
    sb.append("g.AbfrageTagesstunden as AbfrageTagesstunden, ");
    sb.append("g.TagesstundenEingabeTyp as TagesstundenEingabeTyp, ");
    sb.append("g.AbfrageZaehlwerk as AbfrageZaehlwerk, ");
    sb.append("e.Synced as Synced ");
    sb.append("FROM EZ_Geraete as e ");
    sb.append("INNER JOIN ST_Geraete as g on e.GeraetIdent = g.Ident ");
    sb.append("LEFT JOIN ST_Baustellen AS bst ON bst.Ident = e.BaustelleIdent ");
    sb.append("WHERE Datum = ? AND e.Geloescht = 0 ");
    sb.append("AND e.GeraetIdent = ? AND e.ZaehlwerkBeginn IS NOT NULL AND e.ZaehlwerkEnde IS NULL ");
    sb.append("AND e.BaustelleIdent = ? AND g.AbfrageZaehlwerk = 1");
    sqlQuery = sb.toString();
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  public synchronized boolean deleteGeraetEZ(long id)
  {
    return deleteEZ(id, "EZ_Geraete");
  }
  
  /**
   * Day-labour rows of one day with person and activity names, optionally for one site. Inner
   * joins drop rows whose activity or person is missing. Within each name, the newest LstChg comes
   * first.
   */
  public synchronized Cursor getTagelohnEZ(String baustelleIdent, Date datum, boolean sortByNachname)
  {
    String strDatum = DateFormatterISO.format(datum);
    
    String where = " AND e.BaustelleIdent = ? ";
    String[] whereArgs = new String[] { strDatum, baustelleIdent };
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
    	where = "";
      whereArgs = new String[] { strDatum };
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("e.rowid as _id, ");
    sb.append("bst.Name AS Baustelle, ");
    sb.append("bst.ID AS BaustelleID, ");
    sb.append("p.ID as PersonalID, ");
    sb.append("p.Vorname as Vorname, ");
    sb.append("p.Nachname as Nachname, ");
    sb.append("t.Name as Taetigkeit, ");
    sb.append("e.AnzahlStunden as Stunden, ");
    sb.append("e.Text as Text, ");
    sb.append("e.Synced as Synced ");
    sb.append("FROM EZ_Tagelohn as e ");
    sb.append("inner join ST_Taetigkeiten as t on e.TaetigkeitIdent = t.Ident ");
    sb.append("inner join ST_Personal as p on e.PersonalIdent = p.Ident ");
    sb.append("LEFT JOIN ST_Baustellen AS bst ON bst.Ident = e.BaustelleIdent ");
    sb.append("WHERE e.Datum = ? AND e.Geloescht = 0 ");
    sb.append(where);
    if ( sortByNachname )
      sb.append("ORDER BY p.Nachname COLLATE NOCASE ASC, p.Vorname COLLATE NOCASE ASC, e.LstChg DESC");
    else
      sb.append("ORDER BY p.Vorname COLLATE NOCASE ASC, p.Nachname COLLATE NOCASE ASC, e.LstChg DESC");
    
    String sqlQuery =  sb.toString();
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Work entries of one day, newest first. Every lookup is a LEFT JOIN, so each non-deleted row
   * appears even if its references are missing.
   */
  public synchronized Cursor getLeistungerfassungEZ(String baustelleIdent, Date datum)
  {
    String strDatum = DateFormatterISO.format(datum);
    
    String where = " AND e.BaustelleIdent = ? ";
    String[] whereArgs = new String[] { strDatum, baustelleIdent };
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
    	where = "";
      whereArgs = new String[] { strDatum };
    }
    
    String sqlQuery = "SELECT e.rowid as _id, bst.Name as Baustelle, bst.ID as BaustelleID, bt.Name as Bauteil, bb.Name as Baubereich, ta.Name as Taetigkeit, e.Text as Text, e.Synced as Synced "
        + "FROM EZ_Leistungen as e "
        + "LEFT join ST_Baustellen as bst on e.BaustelleIdent = bst.Ident "
        + "LEFT join ST_Bauteile as bt on e.BauteilIdent = bt.Ident "
        + "LEFT join ST_Baubereiche as bb on e.BaubereichIdent = bb.Ident "
        + "LEFT join ST_Taetigkeiten as ta on e.TaetigkeitIdent = ta.Ident "
        + "WHERE e.Datum = ? AND e.Geloescht = 0 " + where
        + "ORDER BY e.LstChg DESC";
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Material entries of one day with supplier, group, material and unit names. Inner joins on
   * those four tables drop rows whose references are missing, while the site stays optional.
   */
  public synchronized Cursor getMaterialerfassungEZ(String baustelleIdent, Date datum)
  {
    String strDatum = DateFormatterISO.format(datum);

  	String where = " AND er.BaustelleIdent = ? ";
    String[] whereArgs = new String[] { strDatum, baustelleIdent };
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
    	where = "";
      whereArgs = new String[] { strDatum };
    }
    
    String sqlQuery = "SELECT er.rowid as _id, bst.ID as BaustelleID, bst.Name as Baustelle, li.Name as Lieferant, "
        + "ma.Name as Material, mu.Name as UnterMaterial, er.Menge as Menge, ei.KurzName as Einheit, "
        + "er.Text as Text, er.Synced as Synced FROM EZ_Material AS er "
        + "inner join ST_Lieferanten as li on er.LieferantIdent = li.Ident "
        + "inner join ST_Materialgruppen as ma on er.MaterialgruppeIdent = ma.Ident "
        + "inner join ST_Material as mu on er.MaterialIdent = mu.Ident "
        + "inner join ST_Einheiten as ei on er.EinheitIdent = ei.Ident "
        + "LEFT JOIN ST_Baustellen AS bst ON bst.Ident = er.BaustelleIdent "
        + "WHERE er.Datum = ? AND er.Geloescht = 0 " + where
        + "ORDER BY er.LstChg DESC";
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  public synchronized boolean deleteMaterialEZ(long id)
  {
    return deleteEZ(id, "EZ_Material");
  }
  
  /**
   * Weather entries of one day, optionally for one site, sorted by weather name and then Zeit. The
   * inner join to SY_Wetter drops rows whose WetterIdent is unknown.
   */
  public synchronized Cursor getWetterEZ(String baustelleIdent, Date datum)
  {
    String strDatum = DateFormatterISO.format(datum);
    
    String whereExtra = " AND e.BaustelleIdent = ? ";
    String[] whereArgs = new String[] { strDatum,  baustelleIdent };
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
      whereExtra = "";
      whereArgs = new String[] { strDatum };
    }
    
    String sqlQuery = "SELECT e.rowid as _id, bst.Name AS Baustelle, bst.ID AS BaustelleID, w.Name as Name, e.Temperatur as Temperatur, e.Zeit AS Zeit, e.Text as Text, e.Synced as Synced "
        + "FROM EZ_Wetter AS e "
        + "INNER JOIN SY_Wetter as w on e.WetterIdent = w.Ident "
        + "LEFT JOIN ST_Baustellen AS bst ON e.BaustelleIdent = bst.Ident "
        + "WHERE e.Datum = ? AND e.Geloescht = 0 " + whereExtra
        + "ORDER BY w.Name ASC, e.Zeit ASC";
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Saves a note. itemId null inserts with Er stamps and returns the new rowid or -1. A non-null
   * itemId updates that row with Ae stamps and returns the number of rows changed, 0 or 1. Datum
   * is always written, so an update with date null moves the note to today.
   */
  public synchronized long addNotizenEZ(Long itemId, String title, String text, String baustelleIdent, Date date)
  {
    long rowid;
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, itemId == null ? "Er" : "Ae");
      if ( values == null ) return -1;
      
      if ( date == null ) date = new Date();
      values.put("Datum", DateFormatterISO.format(date));
      
      values.put("Title", title);
      values.put("Text", text);
      
      if ( itemId == null )
      {
        rowid = db.insert("EZ_Notizen", "", values);
      }
      else
      {
        rowid = db.update("EZ_Notizen", values, "rowid = ?", new String[] { String.valueOf(itemId) });
      }
      // Registration uses the new rowid for an insert and itemId for an update, with the matching
      // prefix.
      if ( rowid >= 0 && !hasGPS(values) ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Notizen", itemId == null ? rowid : itemId, itemId == null ? "Er" : "Ae");
    }
    finally
    {
      if ( db != null ) db.close();
    }
    return rowid;
  }
  
  public synchronized boolean deleteNotizEZ(long id)
  {
    return deleteEZ(id, "EZ_Notizen");
  }
  
  /**
   * Non-deleted notes of one day, optionally for one site, ordered by Datum, Baustelle and Title.
   */
  public synchronized Cursor getNotizenEZ(String baustelleIdent, Date date)
  {
    SQLiteDatabase db = getReadableDatabase();
    String strDatum = DateFormatterISO.format(date);

  	String where = " AND n.BaustelleIdent = ? ";
    String[] whereArgs = new String[] { strDatum, baustelleIdent };
    if ( TextUtils.isEmpty(baustelleIdent) )
    {
    	where = "";
      whereArgs = new String[] { strDatum };
    }
    
    // Baustelle shows "[ID] Name" when the site has an ID, e.g. ID 4711 and name Nord give "[4711]
    // Nord", and just the name otherwise. It is NULL when no site matches.
    Cursor tmpCur = db.rawQuery("SELECT n.rowid as _id, n.Datum, n.Title, n.Text, n.Synced, CASE WHEN bst.ID IS NULL THEN bst.Name ELSE '['||bst.ID||'] '||bst.Name END AS Baustelle "
                                    + "FROM EZ_Notizen AS n "
                                    + "LEFT JOIN ST_Baustellen AS bst ON bst.Ident = BaustelleIdent "
                                    + "WHERE Datum = ? AND Geloescht = 0" + where + " ORDER BY Datum, Baustelle, Title", whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * One non-deleted note by rowid, with the site name, Ident and rowid for editing; the cursor is
   * empty when the note is deleted or missing.
   */
  public synchronized Cursor getNotizEZ(long id)
  {
    SQLiteDatabase db = getReadableDatabase();
    String whereClause = "WHERE n.rowid = ? AND Geloescht = 0";
    String[] whereParam = new String[] { String.valueOf(id) };
    String query = "SELECT n.rowid as _id, n.Datum AS Datum, n.Title AS Title, n.Text AS Text, n.Synced AS Synced, "
                  + "bst.Name AS Baustelle, bst.Ident AS BaustelleIdent, bst.rowid AS BaustelleRowId FROM EZ_Notizen AS n "
                  + "LEFT JOIN ST_Baustellen AS bst ON bst.Ident = BaustelleIdent " + whereClause + " ORDER BY Datum, Baustelle, Title";

    Cursor tmpCur = db.rawQuery(query, whereParam);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Physically deletes rows whose LstChg lies more than KEEP_DATA_LIMIT_DAYS before now from the
   * nine EZ tables listed and from EZ_FotoDokumentation, regardless of Synced or Geloescht. The
   * deletes are individual statements, not one transaction.
   */
  public synchronized void clearOldData()
  {
    Calendar Heute = Calendar.getInstance();
    // Calendar arithmetic in local time: subtracting 50 days from the current moment gives the
    // cutoff in milliseconds, compared against LstChg.
    Heute.add(Calendar.DAY_OF_MONTH, -KEEP_DATA_LIMIT_DAYS);
    long bestDate = Heute.getTimeInMillis();
    
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      String[] timeParam = new String[] { String.valueOf(bestDate) };
      db.delete("EZ_Notizen", "LstChg < ?", timeParam);
      db.delete("EZ_Leistungen", "LstChg < ?", timeParam);
      db.delete("EZ_Material", "LstChg < ?", timeParam);
      db.delete("EZ_Wetter", "LstChg < ?", timeParam);
      db.delete("EZ_Geraete", "LstChg < ?", timeParam);
      db.delete("EZ_Nachunternehmer", "LstChg < ?", timeParam);
      db.delete("EZ_Personalzeiten", "LstChg < ?", timeParam);
      db.delete("EZ_Tagelohn", "LstChg < ?", timeParam);
      db.delete("EZ_Spesen", "LstChg < ?", timeParam);
  
      //photos
      Cursor curPhoto = db.query("EZ_FotoDokumentation", new String[] { "FilePath" }, "LstChg < ?", timeParam, null, null, null);
      // Files are deleted before their rows so the paths can still be read from the table.
      try
      {
        while(curPhoto.moveToNext())
        {
          String filepath = curPhoto.getString(0);
          if ( filepath != null )
          {
            try
            {
              // Errors per file are swallowed so that one bad path does not stop the cleanup of
              // the others.
              java.io.File file = new java.io.File(filepath);
              if ( file.exists() ) file.delete();
            }
            catch(Exception ex)
            {
            }
          }
        }
      }
      finally
      {
        if ( curPhoto != null) curPhoto.close();
      }
      // Uses the same cutoff as the file query, so exactly the rows whose files were handled are
      // removed.
      db.delete("EZ_FotoDokumentation", "LstChg < ?", timeParam);
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Expense rows of one day with person and cost-type details, optionally for one site. The site
   * placeholder follows the date here too. Inner joins drop rows with an unknown person or cost
   * type.
   */
  public Cursor getSpesenEZ(String baustelleIdent, Date datum, boolean sortByNachname)
  {
    String strDatum = DateFormatterISO.format(datum);

    String whereExtra = " AND e.BaustelleIdent = ? ";
    String[] whereArgs = new String[] { strDatum, baustelleIdent };
    if (TextUtils.isEmpty(baustelleIdent))
    {
      whereExtra = "";
      whereArgs = new String[] { strDatum };
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("e.rowid as _id, ");
    sb.append("bst.ID AS BaustelleID, ");
    sb.append("bst.Name AS Baustelle, ");
    sb.append("bst.Ident AS BaustelleIdent, ");
    sb.append("p.Ident AS PersonalIdent, ");
    sb.append("p.ID AS PersonalID, ");
    sb.append("p.Vorname AS Vorname, ");
    sb.append("p.Nachname AS Nachname, ");
    sb.append("t.Name AS Kostentyp, ");
    sb.append("t.Typ AS Werttyp, ");
    sb.append("t.Einheit AS Einheit, ");
    sb.append("e.Betrag AS Betrag, ");
    sb.append("e.Text AS Text, ");
    sb.append("e.Synced AS Synced ");
    sb.append("FROM EZ_Spesen AS e ");
    sb.append("INNER JOIN ST_Kostentypen AS t on e.KostentypIdent = t.Ident ");
    sb.append("INNER JOIN ST_Personal AS p on e.PersonalIdent = p.Ident ");
    sb.append("LEFT JOIN ST_Baustellen AS bst ON bst.Ident = e.BaustelleIdent ");
    sb.append("WHERE e.Datum = ? ");
    sb.append(whereExtra);
    sb.append("AND e.Geloescht = 0 ");
    if ( sortByNachname )
      sb.append("ORDER BY p.Nachname COLLATE NOCASE ASC, p.Vorname COLLATE NOCASE ASC, e.LstChg DESC");
    else
      sb.append("ORDER BY p.Vorname COLLATE NOCASE ASC, p.Nachname COLLATE NOCASE ASC, e.LstChg DESC");
    String sqlQuery = sb.toString();
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Expense rows for one person, given by ST_Personal rowid rather than Ident, on one day and site
   * whose cost type has the name name. All four arguments are bound, so site and name are always
   * filtered.
   */
  public Cursor getLohnzulageEZ(long personalRowId, String name, Date datum, String baustelleIdent)
  {
    String strDatum = DateFormatterISO.format(datum);
    
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("e.rowid as _id, ");
    sb.append("bst.Name AS Baustelle, ");
    sb.append("p.Ident AS PersonalIdent, ");
    sb.append("p.Vorname AS Vorname, ");
    sb.append("p.Nachname AS Nachname, ");
    sb.append("t.Name AS Kostentyp, ");
    sb.append("t.Typ AS Werttyp, ");
    sb.append("t.Einheit AS Einheit, ");
    sb.append("e.Betrag AS Betrag, ");
    sb.append("e.Text AS Text, ");
    sb.append("e.Synced AS Synced ");
    sb.append("FROM EZ_Spesen AS e ");
    sb.append("INNER JOIN ST_Kostentypen AS t on e.KostentypIdent = t.Ident ");
    sb.append("INNER JOIN ST_Personal AS p on e.PersonalIdent = p.Ident ");
    sb.append("LEFT JOIN ST_Baustellen AS bst ON bst.Ident = e.BaustelleIdent ");
    sb.append("WHERE p.rowid = ? ");
    sb.append("AND e.Datum = ? ");
    sb.append("AND e.Geloescht = 0 ");
    sb.append("AND t.Name = ? ");
    sb.append("AND e.BaustelleIdent = ? ");
    
    String sqlQuery = sb.toString();
    String[] whereParam = new String[] { String.valueOf(personalRowId), strDatum, name, baustelleIdent };
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereParam);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * One expense row by rowid with the rowids and idents needed to edit it, regardless of
   * Geloescht.
   */
  public Cursor getLohnzulageEZ(long itemId)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("e.rowid as _id, ");
    sb.append("bst.Name AS Baustelle, ");
    sb.append("bst.rowid AS BaustelleRowId, ");
    sb.append("p.Ident AS PersonalIdent, ");
    sb.append("p.rowid AS PersonalRowId, ");
    sb.append("p.Vorname AS Vorname, ");
    sb.append("p.Nachname AS Nachname, ");
    sb.append("t.Name AS Kostentyp, ");
    sb.append("t.Ident AS KostentypIdent, ");
    sb.append("t.Typ AS Werttyp, ");
    sb.append("t.Einheit AS Einheit, ");
    sb.append("e.Betrag AS Betrag, ");
    sb.append("e.Text AS Text, ");
    sb.append("e.Synced AS Synced ");
    sb.append("FROM EZ_Spesen AS e ");
    sb.append("INNER JOIN ST_Kostentypen AS t on e.KostentypIdent = t.Ident ");
    sb.append("INNER JOIN ST_Personal AS p on e.PersonalIdent = p.Ident ");
    sb.append("LEFT JOIN ST_Baustellen AS bst ON bst.Ident = e.BaustelleIdent ");
    sb.append("WHERE e.rowid = ? ");
    
    String sqlQuery = sb.toString();
    String[] whereParam = new String[] { String.valueOf(itemId) };
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereParam);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Returns the rowid of a non-deleted expense for the person, cost type and day, or null when
   * none exists. With several matches the first row the query returns wins.
   */
  public Long isSpesenCaptured(String personalIdent, String kostentypIdent, Date datum)
  {
    SQLiteDatabase db = getReadableDatabase();
    try
    {
      Cursor result = db.query("EZ_Spesen", new String[] { "rowid" }, 
                                "PersonalIdent = ? AND Datum = ? AND KostentypIdent = ? AND Geloescht = 0",
                                new String[] { personalIdent, DateFormatterISO.format(datum), kostentypIdent },
                                null, null, null);
      try
      {
        if ( result != null && result.moveToFirst())
          return result.getLong(0);
      }
      finally
      {
        if ( result != null ) result.close();
      }
    }
    finally
    {
      if ( db != null ) db.close();
    }
    
    return null;
  }
  
  /**
   * Insert form: itemId null makes the full variant insert one row per person.
   */
  public boolean addSpesenEZ(String[] personalIdents, String kostentypIdent, double betrag, String text, String baustelleIdent, Date datum)
  {
    return addSpesenEZ(null, personalIdents, kostentypIdent, betrag, text, baustelleIdent, datum);
  }
  
  /**
   * Writes expense rows inside one transaction. itemId null inserts one row per person with Er
   * stamps. Otherwise row itemId is updated with Ae stamps once per array entry, and an update
   * matching no row rolls back. Returns true on commit and false on any failure.
   */
  public boolean addSpesenEZ(Long itemId, String[] personalIdents, String kostentypIdent, double betrag, String text, String baustelleIdent, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, baustelleIdent, itemId == null ? "Er" : "Ae");
      if ( values == null ) return false;
      
      // Checks only the Er and Ae latitudes, the two prefixes this method can produce.
      boolean hasGps = values.containsKey("ErGeoLat") || values.containsKey("AeGeoLat");
      
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("Text", text);
      values.put("Betrag", betrag);
      values.put("KostentypIdent", kostentypIdent);
      // Written explicitly, so a null site stores NULL, whereas getEZValues omits the key when the
      // site is null.
      values.put("BaustelleIdent", baustelleIdent);
      
      db.beginTransaction();
      try
      {
        for(int i=0; i<personalIdents.length; i++)
        {
          ContentValues val = new ContentValues(values);
          val.put("PersonalIdent", personalIdents[i]);
          long result;
          if ( itemId == null )
          {
            result = db.insert("EZ_Spesen", "", val);
          }
          else
          {
            result = db.update("EZ_Spesen", val, "rowid = ?", new String[] { String.valueOf(itemId) });
            if ( result == 0 ) throw new Exception();
            // The update count is replaced by itemId so GPS registration below names the edited
            // row.
            result = itemId;
          }
          if ( result < 0 ) throw new Exception();
          else if ( result >= 0 && !hasGps ) GPSLocationHelper.registerValueForGPS(getContext(), "EZ_Spesen", result, itemId == null ? "Er" : "Ae");
        }
        db.setTransactionSuccessful();
        return true;
      }
      catch(Exception ex)
      {
        return false;
      }
      finally
      {
        if ( db != null ) db.endTransaction();
      }
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Soft-deletes one expense row without touching LstChg, so clearOldData still ages it from its
   * last edit. Returns true only when exactly one row changed.
   */
  public boolean deleteSpesenEZ(long id)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      boolean result = false;
      ContentValues values = new ContentValues();
      values.put("Geloescht", true);
      values.put("Synced", 0);
      int count = db.update("EZ_Spesen", values, "rowid = ?", new String[] { String.valueOf(id) });
      
      if ( count == 1 ) result = true;
      return result;
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Inserts one LV_Abwesenheiten row per person in a transaction, with no site. Any failed insert
   * rolls back all of them and returns false. An empty array commits nothing and returns true.
   */
  public boolean addAbwesenheitLV(String fehlartIdent, String[] personalIdents, Double zeitWert, String zeitTyp, String text, Date datum)
  {
    SQLiteDatabase db = getWritableDatabase();
    try
    {
      ContentValues values = getEZValues(db, null, "Er");
      if ( values == null ) return false;
      if ( datum == null ) datum = new Date();
      values.put("Datum", DateFormatterISO.format(datum));
      
      values.put("Text", text);
      values.put("ZeitWert", zeitWert);
      values.put("ZeitTyp", zeitTyp);
      values.put("FehlartIdent", fehlartIdent);
      
      db.beginTransaction();
      try
      {
        boolean hasGps = hasGPS(values);
        for(int i=0; i<personalIdents.length; i++)
        {
          ContentValues val = new ContentValues(values);
          val.put("PersonalIdent", personalIdents[i]);
          long result = db.insert("LV_Abwesenheiten", "", val);
          if ( result < 0 ) throw new Exception();
          else if ( result >= 0 && !hasGps ) GPSLocationHelper.registerValueForGPS(getContext(), "LV_Abwesenheiten", result, "Er");
        }
        db.setTransactionSuccessful();
        return true;
      }
      catch(Exception ex)
      {
        return false;
      }
      finally
      {
        if ( db != null ) db.endTransaction();
      }
    }
    finally
    {
      if ( db != null ) db.close();
    }
  }
  
  /**
   * Absence rows of one day with person and absence-type names, sorted by name, newest LstChg
   * first within a name. Absence types are LEFT JOINed and persons inner-joined; the first
   * parameter is not used in the query.
   */
  public Cursor getAbwesenheitenLV(Object object, Date datum, boolean sortByNachname)
  {
    String strDatum = DateFormatterISO.format(datum);
    
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("e.rowid as _id, ");
    sb.append("e.Datum, ");
    sb.append("fa.Typ, ");
    sb.append("p.ID as PersonalID, ");
    sb.append("p.Vorname as Vorname, ");
    sb.append("p.Nachname as Nachname, ");
    sb.append("fa.Name as Abwesenheitstyp, ");
    sb.append("e.ZeitWert as ZeitWert, ");
    sb.append("e.ZeitTyp as ZeitTyp, ");
    sb.append("e.Text as Text, ");
    sb.append("e.Synced as Synced ");
    sb.append("FROM LV_Abwesenheiten as e ");
    sb.append("LEFT JOIN ST_Fehlarten AS fa ON fa.Ident = e.FehlartIdent ");
    sb.append("INNER JOIN ST_Personal AS p ON e.PersonalIdent = p.Ident ");
    sb.append("WHERE e.Datum = ? AND e.Geloescht = 0 ");
    if ( sortByNachname )
      sb.append("ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC, e.LstChg DESC");
    else
      sb.append("ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC, e.LstChg DESC");
    
    String sqlQuery = sb.toString();
    String[] whereParam = new String[] { strDatum };
    
    SQLiteDatabase db = getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereParam);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
  
  /**
   * Loads the time block planned in PL_AZPlan for the calendar and day, or returns null when there
   * is no plan. Only the first matching row is read. FruehesterBeginn and SpaetestesEnde are set
   * only when non-empty.
   */
  public ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock getArbeitszeitkalenderZeitlock(String kalenderIdent, Date datum)
  {
    SQLiteDatabase dbr = getReadableDatabase();
    try
    {
      ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock timeBlock = null;
      String sqlQuery =
         "SELECT Ident, BlockID, KalenderIdent, FruehesterBeginn, SpaetestesEnde, Beginn01, Ende01, Beginn02, Ende02, Beginn03, Ende03, Beginn04, Ende04, Beginn05, Ende05 "
         + "FROM PL_AZBloecke WHERE Ident IN (SELECT ZeitblockIdent FROM PL_AZPlan WHERE Datum = ? AND KalenderIdent = ?) AND KalenderIdent = ?";

      // kalenderIdent is bound twice: once inside the PL_AZPlan subquery and once on PL_AZBloecke
      // itself.
      String[] whereArgs = new String[] { DateFormatterISO.format(datum), kalenderIdent, kalenderIdent };
      Cursor cur = dbr.rawQuery(sqlQuery, whereArgs);
      try
      {
        if ( cur.moveToFirst() )
        {
          timeBlock = new ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock();
          timeBlock.Ident = cur.getString(0);
          timeBlock.BlockID = cur.getInt(1);
          timeBlock.KalenderIdent = cur.getString(2);
          if ( !TextUtils.isEmpty(cur.getString(3)) ) timeBlock.FruehesterBeginn = new Time(cur.getString(3));
          if ( !TextUtils.isEmpty(cur.getString(4)) ) timeBlock.SpaetestesEnde = new Time(cur.getString(4));
          java.util.List<ST_ArbeitszeitkalenderSyncHandler.AZKalender.Block> blockList = new java.util.ArrayList<ST_ArbeitszeitkalenderSyncHandler.AZKalender.Block>();
          ST_ArbeitszeitkalenderSyncHandler.AZKalender.Block lastBlock = null;
          // A default-constructed Time serves as the marker for an unused slot.
          Time nullTime = new Time();
          // Walks the five begin/end column pairs at indexes 5/6, 7/8, 9/10, 11/12 and 13/14. A
          // slot with either value NULL is skipped.
          for(int i=5; i<15; i+=2)
          {
            if ( !cur.isNull(i) && !cur.isNull(i+1) )
            {
              ST_ArbeitszeitkalenderSyncHandler.AZKalender.Block tmpBlock = new ST_ArbeitszeitkalenderSyncHandler.AZKalender.Block();
              Time Beginn = new Time(cur.getString(i));
              Time Ende = new Time(cur.getString(i+1));
              // A slot is kept unless both times equal the default Time.
              if ( !Beginn.equals(nullTime) || !Ende.equals(nullTime) )
              {
                tmpBlock.Beginn = Beginn;
                tmpBlock.Ende = Ende;
                // Folgetag is set when the block starts before the previous block's end, e.g.
                // 06:00 after 08:00–12:00. It is also set when the previous block ended before it
                // began, e.g. anything after 22:00–02:00.
                if ( lastBlock != null && (tmpBlock.Beginn.isBefore(lastBlock.Ende) || lastBlock.Ende.isBefore(lastBlock.Beginn)) ) tmpBlock.Folgetag = true;
                blockList.add(tmpBlock);
                lastBlock = tmpBlock;
              }
            }
          }
          // Blocks keep slot order and contain only the kept slots, from zero to five.
          timeBlock.Blocks = blockList.toArray(new ST_ArbeitszeitkalenderSyncHandler.AZKalender.Block[blockList.size()]); 
        }
      }
      finally
      {
        if ( cur != null ) cur.close();
      }
      
      return timeBlock;
    }
    finally
    {
      if ( dbr != null ) dbr.close();
    }
  }

  /**
   * Resolves the work-time calendar for a person and day. A year-specific entry in
   * ST_PersonalAZKalender wins. Otherwise the person's ElementIdent is followed up the element
   * tree through getElementKalender. Returns null when neither yields a calendar.
   */
  public ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock getPersonalKalender(String personalIdent, Date datum)
  {
    SQLiteDatabase dbr = getReadableDatabase();
    try
    {
      String sqlQuery = "SELECT ArbeitszeitkalenderIdent FROM ST_PersonalAZKalender WHERE PersonalIdent = ? AND Jahr = ?";
      // getYear counts years since 1900, so adding 1900 gives the calendar year stored in Jahr.
      String[] whereArgs = new String[] { personalIdent, String.valueOf(datum.getYear() + 1900) };
      
      String kalenderIdent = null;
      Cursor cur = dbr.rawQuery(sqlQuery, whereArgs);
      try
      {
        if ( cur.moveToFirst() )
          kalenderIdent = cur.getString(0);
      }
      finally
      {
        if ( cur != null ) cur.close();
      }
      
      if ( TextUtils.isEmpty(kalenderIdent) )
      {
        sqlQuery = "SELECT ElementIdent FROM ST_Personal WHERE Ident = ?";
        whereArgs = new String[] { personalIdent };
        String elementIdent = null;
        Cursor curElementIdent = dbr.rawQuery(sqlQuery, whereArgs);
        try
        {
          if ( curElementIdent.moveToFirst() )
            elementIdent = curElementIdent.getString(0);
        }
        finally
        {
          if ( curElementIdent != null ) curElementIdent.close();
        }
        
        if ( elementIdent != null )
        {
          return getElementKalender(elementIdent, datum);
        }
        else
          return null;
      }
      else
        return getArbeitszeitkalenderZeitlock(kalenderIdent, datum);
    }
    finally
    {
      if ( dbr != null ) dbr.close();
    }
  }
  
  /**
   * Returns the time block of the first element in the ParentIdent chain that has a
   * PersonalKalenderIdent. Recursion ends when such an element is found, when an element has no
   * parent, or when the ident is not in ST_Elemente, the last two giving null.
   */
  private ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock getElementKalender(String elementIdent, Date datum)
  {
    SQLiteDatabase dbr = getReadableDatabase();
    try
    {
      String sqlQuery = "SELECT e.ParentIdent, k.PersonalKalenderIdent FROM ST_Elemente as e "
                      + "LEFT JOIN ST_ElementeKalender as k ON e.Ident = k.ElementIdent WHERE e.Ident = ?";
      String[] whereArgs = new String[] { elementIdent };
    
      Cursor cur = dbr.rawQuery(sqlQuery, whereArgs);
      try
      {
        if ( cur.moveToFirst() )
        {
          String parentIdent = cur.getString(0);
          String kalenderIdent = cur.getString(1);
          if ( kalenderIdent != null )
            return getArbeitszeitkalenderZeitlock(kalenderIdent, datum);
          else if ( parentIdent != null )
          {
            return getElementKalender(parentIdent, datum);
          }
        }
      }
      finally
      {
        if ( cur != null ) cur.close();
      }
      return null;
    }
    finally
    {
      if ( dbr != null ) dbr.close();
    }
  }
  
  /**
   * Earliest Beginn among the open bookings (Feierabend = 0) of the given persons on the day,
   * across all sites. Example: bookings starting 07:30 and 06:45 give 06:45. Returns null for a
   * null array or when no booking matches.
   */
  public Time getEarliestBeginn(String[] personalIdents, Date erfassungsdatum)
  {
    Time min = null;
    if ( personalIdents == null )
      return min;
    
    for(int k=0; k<personalIdents.length; k++)
    {
      Cursor curPers = getPersonalZeitenEZ(personalIdents[k], null, erfassungsdatum);
      try
      {
        int col = curPers.getColumnIndex("Beginn");
        while(curPers.moveToNext())
        {
          Time tmp = new Time(curPers.getString(col));
          if ( min == null )
            min = tmp;
          else if ( tmp.isBefore(min) )
            min = tmp;
        }
      }
      finally
      {
        // The cursor was also recorded in mCursorList by getPersonalZeitenEZ; it is closed here
        // once iteration ends.
        if ( curPers != null ) curPers.close();
      }
    }
    
    return min;
  }
  
    /**
     * True when a non-deleted equipment entry with AutomatischeStunden = 1 exists for the device,
     * site and day.
     */
    public boolean isGeraeteEZErfasst(String geraetIdent, String baustelleIdent, Date erfassungsdatum)
    {
        SQLiteDatabase db = getReadableDatabase();
        try
        {
            Cursor cur = db.query("EZ_Geraete", null, "Datum = ? AND BaustelleIdent = ? AND GeraetIdent = ? AND AutomatischeStunden = 1 AND Geloescht = 0",
                                    new String[] { DateFormatterISO.format(erfassungsdatum), baustelleIdent, geraetIdent }, null, null, null);
            try
            {
                return cur.getCount() > 0;
            }
            finally
            {
                if ( cur != null ) cur.close();
            }
        }
        finally
        {
            if ( db != null ) db.close();
        }
    }
        
    /**
     * Active sites (Status = 0) that PL_Personalplanung assigns to the person on the given day,
     * sorted by name. An optional filter matches ID or Name. Returns null without querying when
     * the date is null.
     */
    public Cursor getBaustellenPlanungByPersonal(String personalIdent, String filter, Date erfassungsdatum)
    {
        Cursor tmpCur = null;
        if(erfassungsdatum == null) return tmpCur;
        
        SQLiteDatabase db = getReadableDatabase();
        String planDatum = DateFormatterISO.format(erfassungsdatum);
        List<String> whereArgs = new ArrayList<>();
        
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff ");
        sqlQuery.append("FROM ST_Baustellen AS bst ");
        sqlQuery.append("INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = bst.Ident AND pp.Datum = ? ");
        // Arguments are appended in the same order as their placeholders: the date in the JOIN
        // condition first, then the person, then the two filter patterns.
        whereArgs.add(planDatum);
        sqlQuery.append("WHERE bst.Status = 0 AND pp.PersonalIdent = ? ");
        whereArgs.add(personalIdent);
        if(!TextUtils.isEmpty(filter)){

            sqlQuery.append(" AND (bst.ID LIKE ? OR bst.Name LIKE ?) ");

            // The filter becomes a substring pattern, e.g. "12" turns into "%12%"; any % or _
            // typed by the user also acts as a LIKE wildcard.
            whereArgs.add("%"+filter+"%");
            whereArgs.add("%"+filter+"%");
        }
        sqlQuery.append("ORDER BY Name COLLATE NOCASE ASC ");
        tmpCur = db.rawQuery(sqlQuery.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        mCursorList.add(tmpCur);
        
        return tmpCur;
    }
}
