/*
 * Answers the app's read queries on the master-data tables (ST_ prefix), plus planning
 * (PL_Personalplanung), device registration (EZ_Geraete) and the TM_AktivesPersonal work table,
 * mostly as Android Cursors sorted case-insensitively by name. Most cursor methods add the cursor
 * to mCursorList before returning it. Several methods scope results to the user's organisational
 * element: they read the user's element ident from SystemSettings, look up its HID path in
 * ST_Elemente, and keep rows whose element lies on the same branch. setActivePersonal fills
 * TM_AktivesPersonal, which getActivePersonal and getWorkingPersonal then read. Helpers that
 * return a String, boolean or List close the database handle themselves.
 */
package com.dormetro.eins.zwei.drei.erfasst.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** 
 * This class handles the queries on the master data tables.
 */
public class SQLiteAdapterStammdaten extends SQLiteAdapterBase {

  public SQLiteAdapterStammdaten(Context context) {
    super(context);
  }

  /**
   * Returns open sites (Status 0) that the person reaches in any of three ways: assigned directly
   * via ST_BaustellenPersonal, through a team via ST_BaustellenTeams and ST_TeamPersonal, or, when
   * a date is given, planned for that day in PL_Personalplanung. The branches are joined with
   * UNION, so a site reached in more than one way appears once. An empty filter skips the ID/Name
   * LIKE test.
   */
  public synchronized Cursor getBaustellenByPersonal(String personalIdent, String filter,
      Date erfassungsdatum) {
    SQLiteDatabase db = this.getReadableDatabase();
    String extraFilter = "";
    // One argument for each of the two PersonalIdent placeholders, in the order they appear in the
    // SQL text.
    String[] whereArgs =
        {
            personalIdent, personalIdent
        };
    if (!TextUtils.isEmpty(filter)) {
      // The same filter clause is appended to every UNION branch, so each branch needs its own
      // pair of LIKE arguments.
      extraFilter = " AND (bst.ID LIKE ? OR bst.Name LIKE ?) ";
      // Order matches the placeholders as written: the first branch's PersonalIdent and its two
      // LIKE patterns, then the same three for the team branch. With filter "ab", the patterns are
      // "%ab%".
      whereArgs =
          new String[]
              {
                  personalIdent, "%" + filter + "%", "%" + filter + "%", personalIdent,
                  "%" + filter + "%", "%" + filter + "%"
              };
    }

    String sqlQuery =
        "SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff "
            + "FROM ST_Baustellen AS bst " + "INNER JOIN ST_BaustellenPersonal AS be "
            + "ON bst.Ident = be.BaustelleIdent "
            + "WHERE be.PersonalIdent = ? AND bst.Status = 0 " + extraFilter
            + "UNION "
            + "SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff "
            + "FROM ST_Baustellen AS bst "
            + "INNER JOIN ST_BaustellenTeams AS bt "
            + "ON bt.BaustelleIdent = bst.Ident "
            + "INNER JOIN ST_TeamPersonal AS tp on tp.TeamIdent = bt.TeamIdent "
            + "WHERE bst.Status = 0 AND tp.PersonalIdent = ? " + extraFilter;

    // The planning branch binds the date first, because pp.Datum = ? sits in its ON clause before
    // pp.PersonalIdent = ? in its WHERE clause.
    if (erfassungsdatum != null) {
      String planDatum = SQLiteAdapter.DateFormatterISO.format(erfassungsdatum);
      sqlQuery += "UNION "
          + "SELECT bst.rowid as _id, bst.ID as ID, bst.Name as Name, bst.Ident as Ident, bst.Betreff AS Betreff "
          + "FROM ST_Baustellen AS bst "
          + "INNER JOIN PL_Personalplanung AS pp "
          + "ON pp.BaustelleIdent = bst.Ident AND " + "pp.Datum = ? "
          + "WHERE bst.Status = 0 AND " + "pp.PersonalIdent = ? "
          + extraFilter;
      // Arguments of the planning part, including its filter
      List<String> allArgs = new ArrayList<String>(Arrays.asList(whereArgs));
      allArgs.add(planDatum);
      allArgs.add(personalIdent);
      // The filter patterns come last because this branch's extraFilter follows its PersonalIdent
      // placeholder.
      if (!TextUtils.isEmpty(filter)) {
        allArgs.add("%" + filter + "%");
        allArgs.add("%" + filter + "%");
      }
      whereArgs = allArgs.toArray(new String[allArgs.size()]);
    }

    // In a compound SELECT, ORDER BY sorts the whole UNION result, so it must be appended only
    // after the last branch. It refers to the Name alias that all branches share.
    sqlQuery += "ORDER BY Name COLLATE NOCASE ASC ";
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Lists mobile-available devices that have at least one activity and that either belong to a
   * team of the user or sit on the user's element branch. An optional filter is matched against
   * ID, name, alternative name and licence plate.
   */
  public synchronized Cursor getGeareteForReparaturstunden(String filter) {
    SQLiteDatabase db = this.getReadableDatabase();
    SystemSettings sysSet = new SystemSettings(this.getContext());

    String elementIdent = sysSet.getUserElementIdent();
    // Fallback path used when the user's element ident has no ST_Elemente row. Only the first
    // matching row's HID is taken.
    String hid = "/1/";
    Cursor tmpCurX = db.query("ST_Elemente", new String[] {
      "HID"
    }, "Ident = ?", new String[] {
      elementIdent
    }, null, null, null);
    try {
      if (tmpCurX.moveToNext()) {
        hid = tmpCurX.getString(0);
      }
    } finally {
      tmpCurX.close();
    }

    // Build query
    StringBuilder query = new StringBuilder();
    List<String> whereArgs = new ArrayList<String>();
    query.append("SELECT DISTINCT g.rowid AS _id, g.ID AS ID, g.Name AS Name, g.Ident AS Ident, '' AS Betreff ");
    query.append("FROM ST_Geraete AS g ");
    query.append("LEFT JOIN ST_GeraeteTaetigkeiten AS tat ON g.Ident = tat.GeraetIdent ");
    query.append("LEFT JOIN ST_Elemente AS e ON e.Ident = g.ElementIdent ");
    // Requiring tat.GeraetIdent IS NOT NULL turns the LEFT JOIN into a requirement for at least
    // one activity row. DISTINCT then collapses the one-row-per-activity duplicates.
    query.append("WHERE g.MobilVerfuegbar=1 AND tat.GeraetIdent IS NOT NULL ");
    query.append("AND (");
    query.append("g.Ident IN (SELECT GeraetIdent FROM ST_TeamGeraete WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) ");
    query.append("OR ");
    // The HID values are written into the SQL text rather than bound. The first LIKE keeps
    // elements at or below the user's path; the second keeps elements whose path is a prefix of
    // it, i.e. its ancestors. With hid "/1/4/", both "/1/4/7/" and "/1/" match, but "/1/5/" does
    // not. Devices with no element have a NULL e.HID, so they pass only through the team test.
    query.append("(e.HID LIKE '" + hid + "%' OR '" + hid + "' LIKE (e.HID || '%'))");
    query.append(") ");
    // The user ident is added before any filter patterns because the team subquery's placeholder
    // appears earlier in the SQL.
    whereArgs.add(sysSet.getUserIdent());

    // Filter
    if (!TextUtils.isEmpty(filter)) {
      // Four LIKE placeholders, so the same "%filter%" pattern is added four times.
      query.append("AND (g.ID LIKE ? OR g.Name LIKE ? OR g.Alternativname LIKE ? OR g.KfzKennzeichen LIKE ?) ");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
    }

    query.append("ORDER BY g.Name COLLATE NOCASE ASC");

    Cursor tmpCur =
        db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Like getGeareteForReparaturstunden, but limited to devices registered in EZ_Geraete for the
   * given date and not marked deleted. Here the element branch is a required condition, not an
   * alternative to team membership. The cursor also carries the alternative name, manufacturer and
   * licence plate columns.
   */
  public synchronized Cursor getGeareteForReparaturstundenAngemeldet(String filter,
      Date erfassungsdatum) {
    SQLiteDatabase db = this.getReadableDatabase();
    String extraFilter = "";
    // The date comes first because ap.Datum = ? precedes extraFilter in the WHERE clause. The four
    // filter patterns follow in clause order.
    String[] whereArgs =
        {
            DateFormatterISO.format(erfassungsdatum)
        };
    if (!TextUtils.isEmpty(filter)) {
      extraFilter =
          " AND (ger.ID LIKE ? OR ger.Name LIKE ? OR ger.Alternativname LIKE ? OR ger.KfzKennzeichen LIKE ?) ";
      whereArgs =
          new String[]
              {
                  DateFormatterISO.format(erfassungsdatum), "%" + filter + "%",
                  "%" + filter + "%", "%" + filter + "%", "%" + filter + "%"
              };
    }

    SystemSettings sysSet = new SystemSettings(this.getContext());
    String elementIdent = sysSet.getUserElementIdent();
    String hid = "/1/";
    Cursor tmpCurX = db.query("ST_Elemente", new String[] {
        "HID", "rowid as _id"
    }, "Ident = ?", new String[] {
      elementIdent
    }, null, null, null);
    try {
      // Only the HID column (index 0) is read; the extra _id column plays no part in the lookup.
      if (tmpCurX.moveToNext()) {
        hid = tmpCurX.getString(0);
      }
    } finally {
      if (tmpCurX != null) {
        tmpCurX.close();
      }
    }

    String sqlQuery =
        "SELECT DISTINCT ger.rowid as _id, ger.ID as ID, ger.Name as Name, ger.Ident as Ident, '' AS Betreff, ger.Alternativname AS Alternativname, ger.Herstellername AS Herstellername, ger.KfzKennzeichen AS KfzKennzeichen "
            + "FROM ST_Geraete AS ger "
            + "INNER JOIN EZ_Geraete AS ap on ap.GeraetIdent = ger.Ident AND ap.Geloescht = 0 "
            + "LEFT JOIN ST_GeraeteTaetigkeiten AS tat ON ger.Ident = tat.GeraetIdent "
            + "LEFT JOIN ST_Elemente AS e ON e.Ident = ger.ElementIdent "
            + "WHERE ap.Datum = ? AND tat.GeraetIdent IS NOT NULL "
            + extraFilter
            + "AND ger.MobilVerfuegbar=1 AND (e.HID LIKE '"
            + hid
            + "%' OR '"
            + hid
            + "' LIKE (e.HID || '%') ) "
            + "ORDER BY Name COLLATE NOCASE ASC ";
    Cursor tmpCur = db.rawQuery(sqlQuery, whereArgs);

    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * All open sites (Status 0), with only _id, Name and Ident.
   */
  public synchronized Cursor getBaustellen() {
    SQLiteDatabase db = this.getReadableDatabase();
    String sqlQuery =
        "SELECT rowid as _id, Name, Ident FROM ST_Baustellen WHERE Status = 0 "
            + "ORDER BY Name COLLATE NOCASE ASC";
    Cursor tmpCur = db.rawQuery(sqlQuery, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Selects a site by rowid through the _id alias, which SQLite accepts in WHERE.
   */
  public synchronized Cursor getBaustelle(long id) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "rowid as _id", "ID", "Name", "Ident"
            };
    Cursor tmpCur =
        db.query("ST_Baustellen", columns, "_id = ?", new String[] {
          String.valueOf(id)
        }, null, null, null);
    mCursorList.add(tmpCur);

    return tmpCur;
  }

  /**
   * Selects a site by its Ident, including ProjektID and Betreff. The cursor is stored only when
   * the query returned one.
   */
  public synchronized Cursor getBaustelle(String ident) {
    SQLiteDatabase db = getReadableDatabase();
    String[] columns =
        new String[]
            {
                "rowid as _id", "ID", "ProjektID", "Name", "Ident", "Betreff"
            };
    String whereClause = "Ident = ?";
    String[] sqlArgs =
        new String[]
            {
                ident
            };
    Cursor tmpCur = db.query("ST_Baustellen", columns, whereClause, sqlArgs, null, null, null);
    if (tmpCur != null) {
      mCursorList.add(tmpCur);
    }
    return tmpCur;
  }

  /**
   * Resolves the site's Ident from its rowid, then lists staff assigned to the site, plus those
   * planned for it on the date when one is given. Employment dates or the Aktiv flag are then
   * applied, and the SystemSettings display role narrows the list further. If no site has that
   * rowid, getActivePersonal supplies the list instead. The cursor built here is returned without
   * being added to mCursorList.
   */
  public synchronized Cursor getBaustellenPersonalCursor(long baustelleId, boolean orderByNachname,
      Date erfassungsdatum) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor result = null;

    Cursor cBau =
        db.query("ST_Baustellen", new String[] {
            "Ident", "rowid as _id"
        }, "_id = ?", new String[] {
          String.valueOf(baustelleId)
        }, null, null, null);
    try {
      // Any row count above zero counts as found; only the first row's Ident is used.
      if (cBau.getCount() > 0) {
        cBau.moveToFirst();
        int colIdent = cBau.getColumnIndex("Ident");
        String bauIdent = cBau.getString(colIdent);

        // Query
        ArrayList<String> whereArgs = new ArrayList<String>();
        SystemSettings sysSet = new SystemSettings(this.getContext());
        StringBuilder sqlQuery = new StringBuilder();
        // Wrapping the union in SELECT * ... AS tmp lets the date and role conditions below refer
        // to the unioned column aliases once, instead of repeating them in each branch.
        sqlQuery.append("SELECT * ");

        // Baustellen- & planungspersonal
        sqlQuery.append("FROM (");
        // Personal auf Baustelle
        sqlQuery.append("SELECT DISTINCT p.Ident AS Ident, p.ID AS ID, p.Vorname AS Vorname, p.Nachname AS Nachname, p.rowid as _id ");
        sqlQuery.append(",bp.BaustelleIdent AS BaustelleIdent, p.Aktiv AS Aktiv, p.Einstellungsdatum AS Einstellungsdatum, p.Austrittsdatum AS Austrittsdatum ");
        sqlQuery.append("FROM ST_BaustellenPersonal AS bp ");
        // bauIdent is bound first because this placeholder is the first one in the SQL text.
        sqlQuery.append("INNER JOIN ST_Personal AS p on p.Ident = bp.PersonalIdent AND bp.BaustelleIdent = ?");
        whereArgs.add(bauIdent);
        // Personalplanung
        if (erfassungsdatum != null) {
          String planDatum = SQLiteAdapter.DateFormatterISO.format(erfassungsdatum);
          sqlQuery.append("UNION ");
          // This branch must list the same nine columns in the same order as the assignment
          // branch, or the UNION fails or misaligns columns.
          sqlQuery.append("SELECT DISTINCT p.Ident AS Ident, p.ID AS ID, p.Vorname AS Vorname, p.Nachname AS Nachname, p.rowid as _id, pp.BaustelleIdent AS BaustelleIdent, p.Aktiv AS Aktiv, p.Einstellungsdatum AS Einstellungsdatum, p.Austrittsdatum AS Austrittsdatum ");
          sqlQuery.append("FROM PL_Personalplanung AS pp ");
          sqlQuery.append("INNER JOIN ST_Personal AS p ON p.Ident = pp.PersonalIdent AND pp.Datum = ? AND pp.BaustelleIdent = ?");
          whereArgs.add(planDatum);
          whereArgs.add(bauIdent);
        }
        sqlQuery.append(") AS tmp ");
        // WHERE 1=1 lets every later condition start with AND, whichever optional parts are
        // appended.
        sqlQuery.append("WHERE 1=1 ");

        // Check dates
        if (erfassungsdatum != null) {
          String datum = SQLiteAdapter.DateFormatterISO.format(erfassungsdatum);
          String heute = SQLiteAdapter.DateFormatterISO.format(new Date());
          sqlQuery.append("AND ( ");
          // Eingestellt & Entlassen? (Im Zeitraum & beides nicht NULL & Entlassdatum nach
          // heute)
          sqlQuery.append("(Einstellungsdatum IS NOT NULL AND Einstellungsdatum <= ? AND ? <= Austrittsdatum AND Austrittsdatum IS NOT NULL AND Austrittsdatum >= ? AND Aktiv = 1) ");
          whereArgs.add(datum);
          whereArgs.add(datum);
          whereArgs.add(heute);
          sqlQuery.append("OR (Einstellungsdatum IS NOT NULL AND Einstellungsdatum <= ? AND ? <= Austrittsdatum AND Austrittsdatum IS NOT NULL AND Austrittsdatum < ?) ");
          whereArgs.add(datum);
          whereArgs.add(datum);
          whereArgs.add(heute);
          // Nicht eingestellt? (Nicht eingestellt & Aktiv & nicht entlassen)
          sqlQuery.append("OR (Aktiv = 1 AND (Einstellungsdatum IS NULL OR Einstellungsdatum <= ?) AND Austrittsdatum IS NULL) ");
          whereArgs.add(heute); // Heute = value (nicht spaeter!)
          sqlQuery.append(") ");
        }
        else {
          // Fuer Planung egal. Nehme die, die aktiv/eingestellt sind.
          sqlQuery.append("AND Aktiv = 1 ");
        }

        // Role based personal filter
        if (sysSet.getPersonalAnzeige().equalsIgnoreCase("SELBST")) {
          // Nur das eigene Personal
          sqlQuery.append("AND Ident = ? ");
          whereArgs.add(sysSet.getUserIdent());
        }
        else if (sysSet.getPersonalAnzeige().equalsIgnoreCase("TEAMS")) {
          // Nur das Personal aus dem Team
          sqlQuery.append("AND (Ident IN (SELECT PersonalIdent FROM ST_TeamPersonal WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) OR Ident = ?) ");
          // TEAMS keeps everyone who shares any team with the user, and the user as well, so the
          // user ident is bound twice. A display value other than SELBST or TEAMS adds no role
          // condition in this method.
          whereArgs.add(sysSet.getUserIdent());
          whereArgs.add(sysSet.getUserIdent());
        }

        // Order by
        if (orderByNachname) {
          // The sort columns are the aliases from the wrapped union.
          sqlQuery.append("ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC");
        }
        else {
          sqlQuery.append("ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC");
        }

        Cursor curPeronal =
            db.rawQuery(sqlQuery.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        result = curPeronal;
      }
      else {
        // Baustelle nicht gefunden. Gehe davon aus, dass es ein "sonstiges" Projekt ist.
        result = getActivePersonal(baustelleId, orderByNachname);
      }
    } finally {
      if (cBau != null) {
        cBau.close();
      }
    }
    // cBau is closed in finally on both paths; the returned cursor is separate from it and stays
    // open.
    return result;
  }

  /**
   * Returns the current recorder (mErfasserIdent) as a one-row list if that person is assigned to
   * the site with this rowid, else an empty cursor. For an unknown rowid it falls back to
   * getActivePersonal with first-name ordering. The site cursor is closed before returning.
   */
  public synchronized Cursor getBaustellenErfasserCursor(long baustelleId) {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor result = null;
    Cursor cBau =
        db.query("ST_Baustellen", new String[] {
            "Ident", "rowid as _id"
        }, "_id = ?", new String[] {
          String.valueOf(baustelleId)
        }, null, null, null);
    if (cBau.getCount() > 0) {
      cBau.moveToFirst();
      int colIdent = cBau.getColumnIndex("Ident");
      String bauIdent = cBau.getString(colIdent);
      String sqlQuery =
          "SELECT p.Ident, p.Vorname, p.Nachname, p.rowid as _id "
              + "FROM ST_BaustellenPersonal AS bp "
              + "INNER JOIN ST_Personal AS p on p.Ident = bp.PersonalIdent "
              + "WHERE bp.BaustelleIdent = ? AND p.Ident = ? "
              + "ORDER BY p.Vorname COLLATE NOCASE ASC, p.Nachname COLLATE NOCASE ASC";
      Cursor curPeronal =
          db.rawQuery(sqlQuery, new String[] {
              bauIdent, mErfasserIdent
          });
      result = curPeronal;
    }
    else {
      // Baustelle nicht gefunden. Gehe davon aus, dass es ein "sonstiges" Projekt ist.
      // Bei "sonstiges" muss das Personal angezeigt werden, welches auch anmelden darf.
      result = getActivePersonal(baustelleId, false);
    }
    // Finally close
    cBau.close();
    mCursorList.add(result);
    return result;
  }

  /**
   * Suppliers linked to the given site, with their phone aliased as Tel plus WWW and Logo.
   */
  public synchronized Cursor getLieferantenCursor(String baustelleIdent) {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT l.Name, l.Ident, l.rowid as _id, l.Telefon as Tel, l.WWW as WWW, l.Logo as Logo "
            + "FROM ST_BaustellenLieferanten as bl "
            + "INNER JOIN ST_Lieferanten as l on l.Ident = bl.LieferantIdent "
            + "WHERE bl.BaustelleIdent = ? "
            + "ORDER BY l.Name COLLATE NOCASE ASC";
    String[] selectionArgs = new String[] {
      baustelleIdent
    };
    Cursor tmpCur = db.rawQuery(sqlQuery, selectionArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Contacts of a site within one address circle (Adresskreis). For the circles "Lieferanten" and
   * "Nachunternehmer" (any letter case), the site's suppliers or subcontractors are added by
   * UNION. adresskreis must not be null, since equalsIgnoreCase is called on it.
   */
  public synchronized Cursor getKontakteCursor(String baustelleIdent, String adresskreis) {
    SQLiteDatabase db = this.getReadableDatabase();

    StringBuilder sqlQuery = new StringBuilder();
    ArrayList<String> selectionArgs = new ArrayList<String>();
    sqlQuery.append("SELECT DISTINCT * FROM (");
    sqlQuery.append("SELECT DISTINCT kont.rowid AS _id, kont.Ident AS Ident, kont.Name AS Name, kont.Strasse AS Strasse, kont.PLZ AS PLZ, kont.Ort AS Ort, kont.Telefon AS Telefon, kont.Mobil AS Mobil, kont.Email AS Email, kont.WWW AS WWW, kont.Logo AS Logo, bstkt.AnsprechpartnerIdent AS AnsprechpartnerIdent ");
    sqlQuery.append("FROM ST_BaustellenKontakte AS bstkt ");
    sqlQuery.append("INNER JOIN ST_Kontakte AS kont ON kont.Ident = bstkt.KontaktIdent ");
    sqlQuery.append("WHERE bstkt.BaustelleIdent = ? AND bstkt.Adresskreis = ? ");
    // Add filter
    selectionArgs.add(baustelleIdent);
    selectionArgs.add(adresskreis);

    // Add Nachunternehmer und Lieferanten
    if (adresskreis.equalsIgnoreCase("Nachunternehmer") || adresskreis.equalsIgnoreCase("Lieferanten")) {
      // The supplier and subcontractor branches fill Strasse, Mobil, Email and
      // AnsprechpartnerIdent with empty strings, so that they match the twelve-column layout of
      // the contact branch.
      if (adresskreis.equalsIgnoreCase("Lieferanten")) {
        sqlQuery.append(" UNION "
            + "SELECT DISTINCT l.rowid AS _id, l.Ident AS Ident, l.Name AS Name, '' AS Strasse, l.PLZ AS PLZ, l.Ort AS Ort, l.Telefon AS Telefon, '' AS Mobil, '' AS Email, l.WWW AS WWW, l.Logo as Logo, '' AS AnsprechpartnerIdent "
            + "FROM ST_BaustellenLieferanten as bl "
            + "INNER JOIN ST_Lieferanten as l on l.Ident = bl.LieferantIdent "
            + "WHERE bl.BaustelleIdent = ? ");
        // Add filter
        selectionArgs.add(baustelleIdent);
      }
      else if (adresskreis.equalsIgnoreCase("Nachunternehmer")) {
        sqlQuery.append(" UNION "
            + "SELECT DISTINCT l.rowid AS _id, l.Ident AS Ident, l.Name AS Name, '' AS Strasse, l.PLZ AS PLZ, l.Ort AS Ort, l.Telefon AS Telefon, '' AS Mobil, '' AS Email, l.WWW AS WWW, l.Logo as Logo, '' AS AnsprechpartnerIdent "
            + "FROM ST_BaustellenNachunternehmer AS bl "
            + "INNER JOIN ST_Nachunternehmer as l on l.Ident = bl.NachunternehmerIdent "
            + "WHERE bl.BaustelleIdent = ? ");
        // Add filter
        selectionArgs.add(baustelleIdent);
      }
    }
    // The outer DISTINCT and ORDER BY work on the combined rows, so the list is sorted by name
    // across all branches.
    sqlQuery.append(") as tmp ");
    sqlQuery.append(" ORDER BY Name COLLATE NOCASE ASC");
    Cursor tmpCur = db.rawQuery(sqlQuery.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Loads one contact person by contact ident and own ident. If either ident is null or empty, no
   * query runs and null is returned.
   */
  public synchronized Cursor getAnsprechpartnerCursor(String kontaktIdent, String ansprechpartnerIdent) {
    // Query
    Cursor tmpCur = null;
    if (!TextUtils.isEmpty(kontaktIdent) && !TextUtils.isEmpty(ansprechpartnerIdent)) {
      SQLiteDatabase db = this.getReadableDatabase();

      String sqlQuery = "SELECT rowid AS _id, Ident, Funktion, Vorname, Nachname, Telefon, Email, KontaktIdent FROM ST_KontakteAnsprechpartner WHERE KontaktIdent = ? AND Ident = ?";
      tmpCur = db.rawQuery(sqlQuery, new String[] {kontaktIdent, ansprechpartnerIdent});
    }

    return tmpCur;
  }

  /**
   * Suppliers joined from every site link, with no site condition and no DISTINCT, so a supplier
   * linked to several sites appears once per link.
   */
  public synchronized Cursor getLieferantenCursor() {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT l.Name, l.Ident, l.rowid as _id, l.Telefon as Tel, l.WWW as WWW, l.Logo as Logo "
            + "FROM ST_BaustellenLieferanten as bl "
            + "INNER JOIN ST_Lieferanten as l on l.Ident = bl.LieferantIdent "
            + "ORDER BY l.Name COLLATE NOCASE ASC";
    Cursor tmpCur = db.rawQuery(sqlQuery, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * True when ST_LieferantenMaterialien has at least one row linking the supplier to the given
   * ident as a material group. Null or empty idents yield false without a query. The database
   * handle is closed afterwards.
   */
  public synchronized boolean getLieferantenHasMaterial(String lieferantIdent, String materialIdent) {
    boolean result = false;
    if (!TextUtils.isEmpty(lieferantIdent) && !TextUtils.isEmpty(materialIdent)) {
      SQLiteDatabase db = this.getReadableDatabase();
      try {
        Cursor cur = db.query("ST_LieferantenMaterialien",
                            null,
                            "LieferantIdent = ? AND MaterialgruppeIdent =?",
                            new String[] {lieferantIdent, materialIdent},
                            null,
                            null,
                            null);

        result = cur.getCount() > 0;

        cur.close();
      } finally {
        if (db != null) {
          db.close();
        }
      }
    }
    return result;
  }

  /**
   * Material groups offered by one supplier, through ST_LieferantenMaterialien.
   */
  public synchronized Cursor getMaterialiengruppenCursor(String lieferantenIdent) {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT m.Name AS Name, m.Ident AS Ident, m.rowid as _id FROM ST_LieferantenMaterialien as lm "
            + "inner join ST_Materialgruppen as m on m.Ident = lm.MaterialgruppeIdent "
            + "WHERE lm.LieferantIdent = ? "
            + "ORDER BY Name COLLATE NOCASE ASC";
    String[] selectionArgs = new String[] {
      lieferantenIdent
    };
    Cursor tmpCur = db.rawQuery(sqlQuery, selectionArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Materials of one group, with their unit ident, sorted by name.
   */
  public synchronized Cursor getMaterialCursor(String materialgruppeIdent) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "Name", "Ident", "EinheitIdent", "rowid as _id"
            };
    Cursor tmpCur =
        db.query("ST_Material", columns, "MaterialgruppeIdent = ?", new String[]{
          materialgruppeIdent
        }, null, null, "Name COLLATE NOCASE ASC");
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Materials whose group the supplier offers, with name or barcode containing the filter. An
   * empty filter gives "%%", which matches every non-null value; a null filter turns into the text
   * "%null%". A stored barcode of the text 'null' comes back as an empty string.
   */
  public synchronized Cursor getMaterialCursor(String lieferantenIdent, String filter) {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT m.Name AS Name, m.Ident AS Ident, m.EinheitIdent AS Einheit, m.rowid as _id, CASE m.Barcode WHEN 'null' THEN '' ELSE m.Barcode END AS Barcode FROM ST_Material AS m "
            + "INNER JOIN ST_LieferantenMaterialien AS mg ON mg.MaterialgruppeIdent=m.MaterialgruppeIdent "
            + "WHERE mg.LieferantIdent = ? AND (m.Name LIKE ? OR m.Barcode LIKE ?)"
            + "ORDER BY Name COLLATE NOCASE ASC";

    String[] selectionArgs = new String[] {
        lieferantenIdent, "%" + filter + "%", "%" + filter + "%"
    };
    Cursor tmpCur = db.rawQuery(sqlQuery, selectionArgs);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Finds materials with an exact barcode, limited to the supplier's material groups when a
   * supplier ident is given.
   */
  public synchronized Cursor getMaterialByBarcode(String barcode, String lieferantIdent) {
    // Prepare
    SQLiteDatabase db = this.getReadableDatabase();
    StringBuilder sqlSB = new StringBuilder();
    List<String> whereArgs = new ArrayList<String>();

    // Build query
    sqlSB
        .append("SELECT m.Name AS Name, m.Ident AS Ident, m.MaterialgruppeIdent AS MaterialgruppeIdent, m.EinheitIdent AS EinheitIdent, m.rowid as _id ");
    sqlSB.append("FROM ST_Material AS m ");

    if (!TextUtils.isEmpty(lieferantIdent)) {
      sqlSB
          .append("INNER JOIN ST_LieferantenMaterialien AS lmg ON lmg.MaterialgruppeIdent = m.MaterialgruppeIdent AND lmg.LieferantIdent = ? ");
      // The supplier placeholder sits in the JOIN, before the WHERE, so its argument must precede
      // the barcode.
      whereArgs.add(lieferantIdent);
    }
    sqlSB.append("WHERE m.Barcode = ? ");
    sqlSB.append("ORDER BY Name COLLATE NOCASE ASC");

    whereArgs.add(barcode);

    Cursor tmpCur = db.rawQuery(sqlSB.toString(), whereArgs.toArray(new String[whereArgs.size()]));
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Same shape as getMaterialByBarcode, but matches the material's Ident; argument order follows
   * the same rule.
   */
  public synchronized Cursor getMaterialByIdent(String ident, String lieferantIdent) {
    // Prepare
    SQLiteDatabase db = this.getReadableDatabase();
    StringBuilder sqlSB = new StringBuilder();
    List<String> whereArgs = new ArrayList<String>();

    // Build query
    sqlSB
        .append("SELECT m.Name AS Name, m.Ident AS Ident, m.MaterialgruppeIdent AS MaterialgruppeIdent, m.EinheitIdent AS EinheitIdent, m.rowid as _id ");
    sqlSB.append("FROM ST_Material AS m ");

    if (!TextUtils.isEmpty(lieferantIdent)) {
      sqlSB
          .append("INNER JOIN ST_LieferantenMaterialien AS lmg ON lmg.MaterialgruppeIdent = m.MaterialgruppeIdent AND lmg.LieferantIdent = ? ");
      whereArgs.add(lieferantIdent);
    }
    sqlSB.append("WHERE m.Ident = ? ");
    sqlSB.append("ORDER BY Name COLLATE NOCASE ASC");

    whereArgs.add(ident);

    Cursor tmpCur = db.rawQuery(sqlSB.toString(), whereArgs.toArray(new String[whereArgs.size()]));
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * All units, by short name.
   */
  public synchronized Cursor getEinheitenCursor() {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "KurzName", "Ident", "rowid as _id"
            };
    Cursor tmpCur = db.query("ST_Einheiten", columns, null, null, null, null,
        "KurzName COLLATE NOCASE ASC");
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * All weather types from SY_Wetter, sorted by name.
   */
  public synchronized Cursor getWeatherTypes() {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "Ident", "Name", "rowid as _id"
            };

    Cursor tmpCur =
        db.query("SY_Wetter", columns, null, null, null, null, "Name COLLATE NOCASE ASC");
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * When geraet is true, returns the ordinary activities of a device, matching the baustelleIdent
   * argument against GeraetIdent. Otherwise it merges the site's ordinary activities with the
   * special activities (Sondertaetigkeit 1) active this month on the user's element branch. Those
   * special names get the suffix " (ST)".
   */
  public synchronized Cursor getTaetigkeitenCursor(String baustelleIdent, boolean geraet) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor tmpCur = null;

    // add gerate taetigkeiten
    if (geraet) {
      String sqlQuery =
          "SELECT t.Name AS Name, "
              + "t.Ident AS Ident, "
              + "t.Sondertaetigkeit AS Sondertaetigkeit, "
              + "t.rowid as _id "
              + "FROM ST_GeraeteTaetigkeiten as bt "
              + "INNER JOIN ST_Taetigkeiten as t on t.Ident = bt.TaetigkeitIdent "
              + "WHERE bt.GeraetIdent = ? AND t.Sondertaetigkeit = 0 "
              + "ORDER BY t.Name COLLATE NOCASE ASC";
      tmpCur = db.rawQuery(sqlQuery, new String[] {
        baustelleIdent
      });
    }
    else {
      // Baustellen-Taetigkeiten
      String sqlQuery =
          "SELECT t.Name AS Name, "
              + "t.Ident AS Ident, "
              + "t.Sondertaetigkeit AS Sondertaetigkeit, "
              + "t.rowid as _id "
              + "FROM ST_BaustellenTaetigkeiten as bt "
              + "INNER JOIN ST_Taetigkeiten as t on t.Ident = bt.TaetigkeitIdent "
              + "WHERE bt.BaustelleIdent = ? AND t.Sondertaetigkeit = 0 "
              + "ORDER BY t.Name COLLATE NOCASE ASC";
      Cursor cur1 = db.rawQuery(sqlQuery, new String[] {
        baustelleIdent
      });

      // Aktuelle Sondertaetigkeiten
      SystemSettings sysSet = new SystemSettings(getContext());
      String elementIdent = sysSet.getUserElementIdent();
      // The same HID lookup as in the other element-scoped queries, with "/1/" as the fallback.
      String hid = "/1/";
      Cursor tmpCurX = db.query("ST_Elemente", new String[] {
        "HID"
      }, "Ident = ?", new String[] {
        elementIdent
      }, null, null, null);
      try {
        if (tmpCurX.moveToNext()) {
          hid = tmpCurX.getString(0);
        }
      } finally {
        tmpCurX.close();
      }
      //@formatter:off
      int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
      // Calendar.MONTH is zero-based, so the current month becomes a single bit: January gives 1,
      // March (2) gives 4. The bitwise AND keeps activities whose AktivZeitraum has that bit set;
      // an AktivZeitraum of 5 is active in January and March.
      String month = String.valueOf((1 << currentMonth));
  		StringBuilder sqlQuery2 = new StringBuilder();
  		sqlQuery2.append("SELECT (t.Name || ' (ST)') AS Name, ");
  		sqlQuery2.append("t.Ident AS Ident, ");
  		sqlQuery2.append("Sondertaetigkeit, ");
  		sqlQuery2.append("t.rowid as _id ");
  		sqlQuery2.append("FROM ST_Taetigkeiten AS t ");
  		sqlQuery2.append("LEFT JOIN ST_Elemente AS e ON e.Ident = t.ElementIdent ");
  		sqlQuery2.append("WHERE t.Sondertaetigkeit = 1 AND (t.AktivZeitraum & " + month + ") = " + month + " ");
  		sqlQuery2.append("AND (e.HID LIKE '" + hid + "%' OR '" + hid + "' LIKE (e.HID || '%')) ");
  		sqlQuery2.append("ORDER BY Name COLLATE NOCASE ASC");
  		Cursor cur2 = db.rawQuery(sqlQuery2.toString(), null);
      //@formatter:on
      // Combine
      tmpCur = new MergeCursor(new Cursor[] {
          cur1, cur2
      });
      // MergeCursor returns every row of cur1 and then every row of cur2, so each part is sorted
      // on its own. Only the merged cursor is added to mCursorList.
      mCursorList.add(tmpCur);
    }
    return tmpCur;
  }

  /**
   * Non-special activities flagged for performance recording (Leistungserfassung = 1).
   */
  public synchronized Cursor getTaetigkeitenLeistungCursor() {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor tmpCur =
        db.query("ST_Taetigkeiten", new String[] {
            "Ident", "Name", "rowid as _id"
        }, "Leistungserfassung = 1 AND Sondertaetigkeit = 0", null, null, null,
            "Name COLLATE NOCASE ASC");
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * One activity by Ident.
   */
  public synchronized Cursor getTaetigkeit(String ident) {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor tmpCur =
        db.query("ST_Taetigkeiten", new String[] {
            "Name", "Ident", "rowid as _id"
        }, "Ident = ?", new String[] {
          ident
        }, null, null, "Name COLLATE NOCASE ASC");
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Looks up an activity's Ident by exact name. If none matches and useFirst is set, it takes the
   * alphabetically first activity of all. Returns null if nothing is found, and closes the
   * database handle afterwards.
   */
  public synchronized String getTaetigkeitenIdent(String name, boolean useFirst) {
    String result = null;
    SQLiteDatabase db = this.getReadableDatabase();
    try {
      Cursor cur =
          db.query("ST_Taetigkeiten", new String[] {
              "Ident"
          }, "Name = ?", new String[] {
            name
          }, null, null, null);
      if (cur.moveToFirst()) {
        result = cur.getString(0);
      }
      else if (useFirst) {
        // Nehme einfach den ersten Eintrag in der Liste.
        cur.close();
        cur =
            db.query("ST_Taetigkeiten", new String[] {
                "Ident"
            }, null, null, null, null, "Name COLLATE NOCASE ASC");
        if (cur.moveToFirst()) {
          result = cur.getString(0);
        }
      }

      cur.close();

    } finally {
      if (db != null) {
        db.close();
      }
    }

    return result;
  }

  /**
   * Error types available on mobile. With a null typ it returns types U, K and S, each name
   * suffixed with its type, for example "Name (U)", sorted by type and then name. Otherwise it
   * returns only the given type.
   */
  public synchronized Cursor getFehlarten(String typ) {
    Cursor tmpCur;
    String sqlQuery;
    SQLiteDatabase db = this.getReadableDatabase();
    if (typ == null) {
      sqlQuery =
          "SELECT rowid as _id, Ident, ID, (Name || ' (' || Typ || ')') AS Name, Typ FROM ST_Fehlarten WHERE Typ IN ('U','K','S') AND MobilVerfuegbar = 1 ORDER BY Typ COLLATE NOCASE ASC, Name COLLATE NOCASE ASC";
      tmpCur = db.rawQuery(sqlQuery, null);
    }
    else {
      sqlQuery =
          "SELECT rowid as _id, Ident, ID, Name, Typ FROM ST_Fehlarten WHERE Typ = ? AND MobilVerfuegbar = 1 ORDER BY Name COLLATE NOCASE ASC";
      tmpCur = db.rawQuery(sqlQuery, new String[] {
        typ
      });
    }

    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Building components linked to a site, by name.
   */
  public synchronized Cursor getBauteileCursor(String baustelleIdent) {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT b.Name, b.Ident, b.rowid as _id FROM ST_BaustellenBauteile as bb inner join ST_Bauteile as b on b.Ident = bb.BauteilIdent WHERE bb.BaustelleIdent = ? ORDER BY b.Name COLLATE NOCASE ASC";

    Cursor tmpCur = db.rawQuery(sqlQuery, new String[] {
      baustelleIdent
    });
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Same lookup-or-first pattern as getTaetigkeitenIdent, but within the site's components. The
   * fallback takes the site's alphabetically first component, not one from the whole table.
   */
  public synchronized String getBauteileIdent(String name, String baustelleIdent, boolean useFirst) {
    String result = null;
    SQLiteDatabase db = this.getReadableDatabase();
    try {
      String sqlQuery =
          "SELECT b.Ident FROM ST_BaustellenBauteile as bb inner join ST_Bauteile as b "
              + "on b.Ident = bb.BauteilIdent WHERE bb.BaustelleIdent = ? AND b.Name = ?";
      Cursor cur = db.rawQuery(sqlQuery, new String[] {
          baustelleIdent, name
      });
      if (cur.moveToFirst()) {
        result = cur.getString(0);
      }
      else if (useFirst) {
        // Nehme einfach den ersten Eintrag in der Liste.
        cur.close();
        sqlQuery =
            "SELECT b.Ident FROM ST_BaustellenBauteile as bb inner join ST_Bauteile as b "
                + "on b.Ident = bb.BauteilIdent WHERE bb.BaustelleIdent = ? ORDER BY b.Name COLLATE NOCASE ASC";
        cur = db.rawQuery(sqlQuery, new String[] {
          baustelleIdent
        });
        if (cur.moveToFirst()) {
          result = cur.getString(0);
        }
      }
      cur.close();
    } finally {
      if (db != null) {
        db.close();
      }
    }

    return result;
  }

  /**
   * One building component by Ident.
   */
  public synchronized Cursor getBauteil(String ident) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "Name", "Ident", "rowid as _id"
            };
    Cursor tmpCur = db.query("ST_Bauteile", columns, "Ident = ?", new String[] {
      ident
    }, null, null, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Building areas linked to a site, by name.
   */
  public synchronized Cursor getBaubereicheCursor(String baustelleIdent) {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT b.Name AS Name, b.Ident as Ident, b.rowid as _id FROM ST_BaustellenBaubereiche as bb inner join ST_Baubereiche as b on b.Ident = bb.BaubereichIdent WHERE bb.BaustelleIdent = ? ORDER BY b.Name COLLATE NOCASE ASC";

    Cursor tmpCur = db.rawQuery(sqlQuery, new String[] {
      baustelleIdent
    });
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Building-area counterpart of getBauteileIdent: exact name within the site first, then the
   * site's first area by name when useFirst is set. It closes the database handle.
   */
  public synchronized String getBaubereicheIdent(String name, String baustelleIdent,
      boolean useFirst) {
    String result = null;
    SQLiteDatabase db = this.getReadableDatabase();
    try {
      String sqlQuery =
          "SELECT b.Ident as Ident FROM ST_BaustellenBaubereiche as bb inner join ST_Baubereiche as b "
              + "on b.Ident = bb.BaubereichIdent WHERE bb.BaustelleIdent = ? AND b.Name = ?";
      Cursor cur = db.rawQuery(sqlQuery, new String[] {
          baustelleIdent, name
      });
      if (cur.moveToFirst()) {
        result = cur.getString(0);
      }
      else if (useFirst) {
        // Nehme einfach den ersten Eintrag in der Liste.
        cur.close();
        sqlQuery =
            "SELECT b.Ident as Ident FROM ST_BaustellenBaubereiche as bb inner join ST_Baubereiche as b "
                + "on b.Ident = bb.BaubereichIdent WHERE bb.BaustelleIdent = ? ORDER BY b.Name COLLATE NOCASE ASC";
        cur = db.rawQuery(sqlQuery, new String[] {
          baustelleIdent
        });
        if (cur.moveToFirst()) {
          result = cur.getString(0);
        }
      }
      cur.close();
    } finally {
      if (db != null) {
        db.close();
      }
    }
    return result;
  }

  /**
   * One building area by Ident.
   */
  public synchronized Cursor getBaubereich(String ident) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "Name", "Ident", "rowid as _id"
            };
    Cursor tmpCur =
        db.query("ST_Baubereiche", columns, "Ident = ?", new String[]{
          ident
        }, null, null, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Distinct start/end pairs for the site with this rowid on the given weekday value, which is
   * bound as text against Wochentag. If no site has this rowid, the result is null.
   */
  public synchronized Cursor getBaustellenArbeitszeitenCursor(long baustelleId, int dayOfWeek) {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cBau =
        db.query("ST_Baustellen", new String[] {
            "Ident", "rowid as _id"
        }, "_id = ?", new String[] {
          String.valueOf(baustelleId)
        }, null, null, null);

    Cursor result = null;
    if (cBau.getCount() > 0) {
      cBau.moveToFirst();
      int colIdent = cBau.getColumnIndex("Ident");
      String bauIdent = cBau.getString(colIdent);

      Cursor bauArbeitszeiten =
          db.query(true, "ST_BaustellenArbeitszeiten",
              new String[] {
                  "Beginn", "Ende"
              }, "BaustelleIdent = ? AND Wochentag = ?", new String[] {
                  bauIdent, String.valueOf(dayOfWeek)
              }, null, null, null, null);
      result = bauArbeitszeiten;
    }
    cBau.close();
    // Add result
    mCursorList.add(result);
    return result;
  }

  /**
   * Distinct address circles used in the site's contacts, sorted case-insensitively. It returns an
   * empty list when there are none and closes the database handle afterwards.
   */
  public synchronized List<String> getBaustellenAndresskreise(String baustelleIdent) {
    ArrayList<String> tmpList = null;
    SQLiteDatabase db = this.getReadableDatabase();
    try {

      Cursor cBau =
          db.query(true, "ST_BaustellenKontakte", new String[]{"Adresskreis"},
              "BaustelleIdent = ?",
              new String[]{String.valueOf(baustelleIdent)}, null, null,
              "Adresskreis COLLATE NOCASE", null);
      if (cBau != null) {
        tmpList = new ArrayList<String>(cBau.getCount());
        while (cBau.moveToNext()) {
          tmpList.add(cBau.getString(0));
        }
        cBau.close();
      }

    } finally {
      if (db != null) {
        db.close();
      }
    }
    return tmpList;
  }

  /**
   * Replaces the active-staff set for a site: all of its rows are deleted first, then one row is
   * inserted per id. An empty array leaves the site with no entries, and a repeated id is inserted
   * as often as it occurs.
   */
  public synchronized void setActivePersonal(long baustelleId, long[] aktivPersonal) {
    SQLiteDatabase db = this.getWritableDatabase();
    try {
      // Delete all current
      db.delete("TM_AktivesPersonal", "BaustelleId = ?",
          new String[] {String.valueOf(baustelleId)});

      // Add all current
      ContentValues values = new ContentValues();
      // The ContentValues are reused; BaustelleId stays fixed while each loop pass overwrites the
      // personal id before inserting.
      values.put("BaustelleId", baustelleId);
      for (long pId : aktivPersonal) {
        values.put("PersonalId ", pId);
        db.insert("TM_AktivesPersonal", "", values);
      }

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Reads TM_AktivesPersonal joined to active ST_Personal rows by rowid. A baustelleId of zero or
   * more limits the result to that site, and always sorts by first name. A negative id returns
   * entries from all sites, without DISTINCT, in the order chosen by orderByNachname.
   */
  public synchronized Cursor getActivePersonal(long baustelleId, boolean orderByNachname) {
    SQLiteDatabase db = this.getReadableDatabase();
    String sqlQuery;
    Cursor tmpCur;
    if (baustelleId >= 0) {
      // Filter nach Baustelle (kommt z.B. aus der Leistungserfassung)
      sqlQuery =
          "SELECT p.Ident AS Ident, p.Vorname AS Vorname, p.Nachname AS Nachname, p.rowid as _id "
              + " FROM TM_AktivesPersonal as ap "
              + "inner join ST_Personal as p on p.rowid = ap.PersonalId "
              + "WHERE ap.BaustelleId = ? AND p.Aktiv = 1 "
              + "ORDER BY p.Vorname COLLATE NOCASE ASC, p.Nachname COLLATE NOCASE ASC";
      tmpCur = db.rawQuery(sqlQuery, new String[] {
        String.valueOf(baustelleId)
      });
    }
    else {
      sqlQuery =
          "SELECT p.Ident AS Ident, p.Vorname AS Vorname, p.Nachname AS Nachname, p.rowid as _id "
              + " FROM TM_AktivesPersonal as ap "
              + "inner join ST_Personal as p on p.rowid = ap.PersonalId AND p.Aktiv = 1 ";
      if (orderByNachname) {
        sqlQuery += "ORDER BY p.Nachname COLLATE NOCASE ASC, p.Vorname COLLATE NOCASE ASC";
      }
      else {
        sqlQuery += "ORDER BY p.Vorname COLLATE NOCASE ASC, p.Nachname COLLATE NOCASE ASC";
      }
      tmpCur = db.rawQuery(sqlQuery, null);
    }
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * All TM_AktivesPersonal entries with their person, without the Aktiv check and across all
   * sites.
   */
  public synchronized Cursor getWorkingPersonal() {
    SQLiteDatabase db = this.getReadableDatabase();
    String sqlQuery =
        "SELECT p.Ident AS Ident, p.Vorname AS Vorname, p.Nachname AS Nachname, p.rowid as _id "
            + " FROM TM_AktivesPersonal as ap "
            + "inner join ST_Personal as p on p.rowid = ap.PersonalId "
            + "ORDER BY p.Vorname COLLATE NOCASE ASC, p.Nachname COLLATE NOCASE ASC";
    Cursor tmpCur = db.rawQuery(sqlQuery, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Mobile-available staff, filtered by employment dates for the given day, or by Aktiv when no
   * date is given. The display role and an optional text filter narrow the list further. The date
   * conditions are the same three branches as in getBaustellenPersonalCursor, here qualified with
   * p.
   */
  public synchronized Cursor getPersonal(boolean orderByNachname, String filter, Date erfassungsdatum) {
    SQLiteDatabase db = this.getReadableDatabase();

    SystemSettings sysSet = new SystemSettings(this.getContext());
    String elementIdent = sysSet.getUserElementIdent();
    String hid = "/1/";
    Cursor tmpCurX = db.query("ST_Elemente", new String[] {
      "HID"
    }, "Ident = ?", new String[] {
      elementIdent
    }, null, null, null);
    try {
      if (tmpCurX.moveToNext()) {
        hid = tmpCurX.getString(0);
      }
    } finally {
      tmpCurX.close();
    }

    // Build query
    StringBuilder query = new StringBuilder();
    List<String> whereArgs = new ArrayList<String>();
    query.append("SELECT DISTINCT p.Ident AS Ident, p.ID AS ID, p.Vorname AS Vorname, p.Nachname AS Nachname, p.rowid AS _id, p.Einstellungsdatum AS Einstellungsdatum, p.Austrittsdatum AS Austrittsdatum ");
    query.append("FROM ST_Personal AS p ");
    query.append("LEFT JOIN ST_Elemente AS e ON e.Ident = p.ElementIdent ");
    query.append("WHERE p.MobilVerfuegbar = 1 ");

    // Check dates
    if (erfassungsdatum != null) {
      String datum = SQLiteAdapter.DateFormatterISO.format(erfassungsdatum);
      String heute = SQLiteAdapter.DateFormatterISO.format(new Date());
      query.append("AND ( ");
      // Eingestellt & Entlassen? (Im Zeitraum & beides nicht NULL & Entlassdatum nach heute)
      query.append("(p.Einstellungsdatum IS NOT NULL AND p.Einstellungsdatum <= ? AND ? <= p.Austrittsdatum AND p.Austrittsdatum IS NOT NULL AND p.Austrittsdatum >= ? AND p.Aktiv = 1) ");
      whereArgs.add(datum);
      whereArgs.add(datum);
      whereArgs.add(heute);
      query.append("OR (p.Einstellungsdatum IS NOT NULL AND p.Einstellungsdatum <= ? AND ? <= p.Austrittsdatum AND p.Austrittsdatum IS NOT NULL AND p.Austrittsdatum < ?) ");
      whereArgs.add(datum);
      whereArgs.add(datum);
      whereArgs.add(heute);
      // Nicht eingestellt? (Nicht eingestellt & Aktiv & nicht entlassen)
      query.append("OR (p.Aktiv = 1 AND (p.Einstellungsdatum IS NULL OR p.Einstellungsdatum <= ?) AND p.Austrittsdatum IS NULL) ");
      whereArgs.add(heute); // Heute = value (nicht spaeter!)
      query.append(") ");
    }
    else {
      // Für Planung egal. Nehme die, die aktiv/eingestellt sind.
      query.append("AND p.Aktiv = 1 ");
    }

    // Benutzer filter
    if (sysSet.getPersonalAnzeige().equalsIgnoreCase("SELBST")) {
      // Nur das eigene Personal
      query.append("AND p.Ident = ? ");
      whereArgs.add(sysSet.getUserIdent());
    }
    else if (sysSet.getPersonalAnzeige().equalsIgnoreCase("TEAMS")) {
      // Nur das Personal aus dem Team
      query.append("AND p.Ident IN (SELECT PersonalIdent FROM ST_TeamPersonal WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) ");
      // Unlike getBaustellenPersonalCursor, TEAMS here has no extra OR for the user's own ident,
      // so the user appears only as a member of one of their teams.
      whereArgs.add(sysSet.getUserIdent());
    }
    else {
      // Benutzer & Elementzuordnung
      query.append("AND (");
      query.append("p.Ident IN (SELECT PersonalIdent FROM ST_TeamPersonal WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) ");
      query.append("OR ");
      query.append("(e.HID LIKE '" + hid + "%' OR '" + hid + "' LIKE (e.HID || '%'))");
      query.append(") ");
      whereArgs.add(sysSet.getUserIdent());
    }

    // Filter
    if (!TextUtils.isEmpty(filter)) {
      // One "%filter%" pattern each for first name, last name and ID.
      query.append("AND (p.Vorname LIKE ? OR p.Nachname LIKE ? OR p.ID LIKE ?) ");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
    }

    // Order by
    if (orderByNachname) {
      query.append("ORDER BY Nachname COLLATE NOCASE ASC, Vorname COLLATE NOCASE ASC");
    }
    else {
      query.append("ORDER BY Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC");
    }

    // Cursor
    Cursor tmpCur =
        db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

    // Speichere
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * One person by rowid.
   */
  public synchronized Cursor getPersonal(long personalId) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "Ident", "Vorname", "Nachname", "rowid as _id"
            };
    Cursor tmpCur =
        db.query("ST_Personal", columns, "_id = ?", new String[] {
          String.valueOf(personalId)
        }, null, null, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * One person by Ident.
   */
  public synchronized Cursor getPersonal(String personalIdent) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "Ident", "Vorname", "Nachname", "rowid as _id"
            };
    Cursor tmpCur =
        db.query("ST_Personal", columns, "Ident = ?", new String[] {
          personalIdent
        }, null, null, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * All teams, or with ownTeamsOnly only those that list mErfasserIdent as a member. Null
   * selection and arguments make the query unfiltered.
   */
  public synchronized Cursor getTeams(boolean ownTeamsOnly) {
    SQLiteDatabase db = this.getReadableDatabase();

    String whereQuery = null;
    String[] whereParam = null;
    if (ownTeamsOnly) {
      whereQuery = "Ident IN (SELECT DISTINCT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)";
      whereParam = new String[]{mErfasserIdent};
    }

    String[] columns =
        new String[]
            {
                "Ident", "Name", "rowid as _id"
            };
    Cursor tmpCur =
        db.query("ST_Teams", columns, whereQuery, whereParam,
            null, null, "Name COLLATE NOCASE ASC");
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Members of the team with rowid id, filtered by the same employment-date rules as getPersonal,
   * or only by Aktiv when no date is given. The conditions go through SQLiteDatabase.query, so
   * they use bare column names of ST_Personal.
   */
  public synchronized Cursor getTeamPersonal(long id, Date erfassungsdatum) {
    SQLiteDatabase db = this.getReadableDatabase();
    StringBuilder whereQuery = new StringBuilder();
    List<String> whereArgs = new ArrayList<String>();
    whereQuery
        .append("Ident IN (SELECT PersonalIdent FROM ST_TeamPersonal WHERE TeamIdent IN (SELECT Ident FROM ST_Teams WHERE rowid = ?)) ");
    whereArgs.add(String.valueOf(id));

    // Check dates
    if (erfassungsdatum != null) {
      String datum = SQLiteAdapter.DateFormatterISO.format(erfassungsdatum);
      String heute = SQLiteAdapter.DateFormatterISO.format(new Date());
      whereQuery.append("AND ( ");
      // Eingestellt & Entlassen? (Im Zeitraum & beides nicht NULL & Entlassdatum nach heute)
      whereQuery.append("(Einstellungsdatum IS NOT NULL AND Einstellungsdatum <= ? AND ? <= Austrittsdatum AND Austrittsdatum IS NOT NULL AND Austrittsdatum >= ? AND Aktiv = 1) ");
      whereArgs.add(datum);
      whereArgs.add(datum);
      whereArgs.add(heute);
      whereQuery.append("OR (Einstellungsdatum IS NOT NULL AND Einstellungsdatum <= ? AND ? <= Austrittsdatum AND Austrittsdatum IS NOT NULL AND Austrittsdatum < ?) ");
      whereArgs.add(datum);
      whereArgs.add(datum);
      whereArgs.add(heute);
      // Nicht eingestellt? (Nicht eingestellt & Aktiv & nicht entlassen)
      whereQuery.append("OR (Aktiv = 1 AND (Einstellungsdatum IS NULL OR Einstellungsdatum <= ?) AND Austrittsdatum IS NULL) ");
      whereArgs.add(heute); // Heute = value (nicht spaeter!)
      whereQuery.append(") ");
    }
    else {
      // Für Planung egal. Nehme die, die aktiv/eingestellt sind.
      whereQuery.append("AND Aktiv = 1");
    }

    String[] columns =
        new String[]
            {
                "Ident", "Vorname", "Nachname", "rowid as _id"
            };

    // Query cursor
    Cursor tmpCur =
        db.query("ST_Personal", columns, whereQuery.toString(),
            whereArgs.toArray(new String[whereArgs.size()]), null, null,
            "Vorname COLLATE NOCASE ASC, Nachname COLLATE NOCASE ASC");
    // Store
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Mobile-available devices of the user's teams or element branch, optionally filtered by ID,
   * name, alternative name or licence plate. Unlike the repair-hours queries, no linked activity
   * is required.
   */
  public synchronized Cursor getGeraeteCursor(String filter) {
    SQLiteDatabase db = this.getReadableDatabase();
    // Prepare
    SystemSettings sysSet = new SystemSettings(getContext());
    String elementIdent = sysSet.getUserElementIdent();
    String hid = "/1/";
    Cursor tmpCurX =
        db.query("ST_Elemente", new String[] {
          "HID"
        }, "Ident = ?", new String[] {
          elementIdent
        }, null, null, null);
    try {
      if (tmpCurX.moveToNext()) {
        hid = tmpCurX.getString(0);
      }
    } finally {
      tmpCurX.close();
    }

    // Build query
    StringBuilder query = new StringBuilder();
    List<String> whereArgs = new ArrayList<String>();
    query
        .append("SELECT DISTINCT g.ID, g.Name, g.Alternativname, g.Herstellername, g.IstFahrzeug, g.KfzKennzeichen, g.Ident, g.Einheit, g.rowid as _id ");
    query.append("FROM ST_Geraete AS g ");
    query.append("LEFT JOIN ST_Elemente AS e ON e.Ident = g.ElementIdent ");
    query.append("WHERE g.MobilVerfuegbar=1 ");
    query.append("AND (");
    query.append("g.Ident IN (SELECT GeraetIdent FROM ST_TeamGeraete WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) ");
    query.append("OR ");
    query.append("(e.HID LIKE '" + hid + "%' OR '" + hid + "' LIKE (e.HID || '%'))");
    query.append(") ");
    whereArgs.add(sysSet.getUserIdent());

    // Filter
    if (!TextUtils.isEmpty(filter)) {
      query
          .append("AND (g.ID LIKE ? OR g.Name LIKE ? OR g.Alternativname LIKE ? OR g.KfzKennzeichen LIKE ?) ");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
      whereArgs.add("%" + filter + "%");
    }

    query.append("ORDER BY g.Name COLLATE NOCASE ASC");

    Cursor tmpCur =
        db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

    // Speichere
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Devices registered in EZ_Geraete for the date and not marked deleted. There is no DISTINCT, so
   * a device registered twice that day appears twice.
   */
  public synchronized Cursor getGerateAngemeldet(Date datum) {
    String strDatum = DateFormatterISO.format(datum);

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("g.ID, g.Name, g.Alternativname, g.Herstellername, g.IstFahrzeug, g.KfzKennzeichen, g.Ident, g.Einheit, g.rowid as _id ");
    sb.append("FROM EZ_Geraete as e ");
    sb.append("INNER JOIN ST_Geraete AS g on e.GeraetIdent = g.Ident ");
    sb.append("WHERE e.Datum = ? AND e.Geloescht = 0 AND MobilVerfuegbar = 1 ");
    sb.append("ORDER BY g.Name COLLATE NOCASE ASC");
    String sqlQuery = sb.toString();
    String[] whereParam = new String[] {
      strDatum
    };
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereParam);

    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Devices planned in PL_Personalplanung for the given site and date.
   */
  public synchronized Cursor getGeratePlanung(String baustelleIdent, Date datum) {
    String strDatum = DateFormatterISO.format(datum);

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append("g.ID, g.Name, g.Alternativname, g.Herstellername, g.IstFahrzeug, g.KfzKennzeichen, g.Ident, g.Einheit, g.rowid as _id ");
    sb.append("FROM PL_Personalplanung as pp ");
    sb.append("INNER JOIN ST_Geraete AS g on pp.GeraetIdent = g.Ident ");
    sb.append("WHERE pp.Datum = ? AND MobilVerfuegbar = 1 AND pp.BaustelleIdent = ?");
    sb.append("ORDER BY g.Name COLLATE NOCASE ASC");
    String sqlQuery = sb.toString();
    String[] whereParam = new String[] {
        strDatum, baustelleIdent
    };
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereParam);

    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Distinct mobile-available devices assigned to any team the user belongs to.
   */
  public synchronized Cursor getTeamGerate() {
    SystemSettings sysSet = new SystemSettings(getContext());
    String benutzerIdent = sysSet.getUserIdent();

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT DISTINCT ");
    sb.append("g.ID, g.Name, g.Alternativname, g.Herstellername, g.IstFahrzeug, g.KfzKennzeichen, g.Ident, g.Einheit, g.rowid as _id ");
    sb.append("FROM ST_Geraete AS g ");
    sb.append("INNER JOIN ST_TeamGeraete AS tg ON tg.GeraetIdent = g.Ident ");
    sb.append("INNER JOIN ST_TeamPersonal AS tp ON tp.TeamIdent = tg.TeamIdent AND tp.PersonalIdent = ? ");
    sb.append("WHERE MobilVerfuegbar = 1 ");
    sb.append("ORDER BY g.Name COLLATE NOCASE ASC");
    String sqlQuery = sb.toString();
    String[] whereParam = new String[] {
      benutzerIdent
    };
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor tmpCur = db.rawQuery(sqlQuery, whereParam);

    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * One device by Ident, with the general device columns.
   */
  public synchronized Cursor getGeraet(String ident) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "ID", "Name", "Alternativname", "Herstellername", "IstFahrzeug", "KfzKennzeichen",
                "Ident", "Einheit", "rowid as _id"
            };
    Cursor tmpCur =
        db.query("ST_Geraete", columns, "Ident = ?", new String[] {
          ident
        }, null, null, "Name COLLATE NOCASE ASC");
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * One device by rowid, adding the counter and daily-hours input settings to the usual columns.
   */
  public synchronized Cursor getGeraet(long id) {
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns =
        new String[]
            {
                "ID", "Name", "Alternativname", "Herstellername", "IstFahrzeug", "KfzKennzeichen", "AbfrageZaehlwerk",
                "TagesstundenEingabeTyp", "AbfrageTagesstunden", "Ident", "Einheit", "rowid as _id"
            };
    Cursor tmpCur =
        db.query("ST_Geraete", columns, "rowid = ?", new String[] {
          String.valueOf(id)
        }, null, null, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Subcontractors linked to a site, with phone aliased as Tel.
   */
  public synchronized Cursor getBaustellenNachunternehmerCursor(String baustelleIdent) {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT n.Name as Name, n.Ident as Ident, n.rowid as _id, n.Telefon as Tel, n.WWW as WWW, n.Logo as Logo "
            + "FROM ST_BaustellenNachunternehmer as bn "
            + "INNER JOIN ST_Nachunternehmer as n on n.Ident = bn.NachunternehmerIdent "
            + "WHERE bn.BaustelleIdent = ? "
            + "ORDER BY n.Name COLLATE NOCASE ASC";

    Cursor tmpCur = db.rawQuery(sqlQuery, new String[] {
      baustelleIdent
    });
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Personnel types a subcontractor provides. The alias is written NP and later np; SQLite treats
   * identifiers without regard to case.
   */
  public synchronized Cursor getNachunternhemerPersonalTypenCursor(String nachunternehmerIdent) {
    SQLiteDatabase db = this.getReadableDatabase();

    String sqlQuery =
        "SELECT p.Name, p.Ident, p.rowid AS _id "
            + "FROM ST_NachunternehmerPersonalTypen AS NP "
            + "INNER JOIN ST_PersonalTypen AS p ON p.Ident = np.PersonalTypIdent "
            + "WHERE np.NachunternehmerIdent = ? "
            + "ORDER BY p.Name COLLATE NOCASE ASC";

    Cursor tmpCur = db.rawQuery(sqlQuery, new String[] {
      nachunternehmerIdent
    });
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  public synchronized Cursor getNachunternehmerTaetigkeitenCursor(String nachunternehmerIdent) {
    SQLiteDatabase db = this.getReadableDatabase();

    // Nachunternehmer-Taetigkeiten
    String sqlQuery1 =
        "SELECT t.Name AS Name, t.Ident AS Ident, t.Sondertaetigkeit AS Sondertaetigkeit, t.rowid as _id "
            + "FROM ST_NachunternehmerTaetigkeiten AS nt "
            + "INNER JOIN ST_Taetigkeiten as t on t.Ident = nt.TaetigkeitIdent "
            + "WHERE nt.NachunternehmerIdent = ? AND t.Sondertaetigkeit = 0 "
            + "ORDER BY t.Name COLLATE NOCASE ASC";
    Cursor cur1 = db.rawQuery(sqlQuery1, new String[] {
      nachunternehmerIdent
    });

    // Aktuelle Sondertaetigkeiten
    String month = String.valueOf((1 << Calendar.getInstance().get(Calendar.MONTH)));
    // The special activities active this month, with the same month bit as getTaetigkeitenCursor
    // but no element-branch condition. They are merged after the subcontractor's own activities.
    String sqlQuery2 =
        "SELECT (Name || ' (ST)') AS Name, Ident, Sondertaetigkeit, rowid as _id "
            + "FROM ST_Taetigkeiten "
            + "WHERE Sondertaetigkeit = 1 AND (AktivZeitraum & " + month + ") = " + month + " "
            + "ORDER BY Name COLLATE NOCASE ASC";
    Cursor cur2 = db.rawQuery(sqlQuery2, null);

    // Combine
    Cursor tmpCur = new MergeCursor(new Cursor[] {
        cur1, cur2
    });
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Cost types linked to an element, leaving out any whose name is in excludeList. A null or empty
   * list excludes nothing.
   */
  public Cursor getKostentypenCursor(String elementIdent, String[] excludeList) {
    // Prepare
    SQLiteDatabase db = this.getReadableDatabase();

    // Generating query
    String query =
        "SELECT kst.Name, kst.Ident, kst.rowid as _id, kst.Typ, kst.EinmalProTag, kst.Einheit, kst.Minimum, kst.Maximum "
            + "FROM ST_Kostentypen AS kst "
            + "INNER JOIN ST_KostentypenElemente AS el ON el.KostentypIdent = kst.Ident "
            + "WHERE el.ElementIdent = ? ";

    List<String> selectionArgs = new ArrayList<String>();
    selectionArgs.add(elementIdent);
    if (excludeList != null && excludeList.length > 0) {
      query += " AND kst.Name NOT IN (";
      // One placeholder per excluded name
      String[] placeholders = new String[excludeList.length];
      // One placeholder per name keeps the names as bound values. For three names the clause reads
      // NOT IN (?,?,?) and the arguments are the element ident followed by the three names; a null
      // entry becomes the text "null".
      for (int i = 0; i < excludeList.length; i++) {
        placeholders[i] = "?";
        selectionArgs.add(String.valueOf(excludeList[i]));
      }
      String items = TextUtils.join(",", placeholders);
      query += items;
      query += ") ";
    }

    query += "ORDER BY Name COLLATE NOCASE ASC";

    Cursor tmpCur = db.rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()]));
    mCursorList.add(tmpCur);
    return tmpCur;
  }

  /**
   * Cost types of an element with an exact name; the unqualified Name resolves to kst.Name.
   */
  public Cursor getKostentypByName(String name, String elementIdent) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor tmpCur =
        db.rawQuery("SELECT kst.Name, kst.Ident, kst.rowid as _id, kst.EinmalProTag, kst.Einheit, kst.Minimum, kst.Maximum "
            + "FROM ST_Kostentypen AS kst "
            + "INNER JOIN ST_KostentypenElemente AS el ON el.KostentypIdent = kst.Ident "
            + "WHERE el.ElementIdent = ? AND Name = ? "
            + "ORDER BY Name COLLATE NOCASE ASC", new String[]{
                elementIdent, name
            });
    mCursorList.add(tmpCur);
    return tmpCur;
  }


  /**
   * All columns of the user row whose BenutzerName equals name.
   */
  public synchronized Cursor getBenutzer(String name) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor tmpCur =
        db.query("ST_Benutzer", null, "BenutzerName = ?", new String[] {
          name
        }, null, null, null);
    mCursorList.add(tmpCur);
    return tmpCur;
  }
}
