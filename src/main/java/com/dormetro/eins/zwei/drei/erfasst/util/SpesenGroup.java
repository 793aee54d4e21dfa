/*
 * Builds a two-level grouping from a cursor of expense rows. loadGroups first gathers one
 * SpesenGroup per PersonalIdent, compared ignoring case, holding that person's rows as SpesenItem
 * objects in cursor order. A second pass then splits each person's items into BaustelleGroup
 * entries keyed by BaustelleIdent. Rows need not be sorted, because each change of key searches
 * the groups built so far before making a new one. Both levels hold the same SpesenItem objects.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SpesenGroup {
  public String PersonalIdent;
  public String PersonalID;
  public String Vorname;
  public String Nachname;
  public List<SpesenItem> Spesen;
  public List<BaustelleGroup> Baustellen;

  /**
   * Returns null for a null cursor and an empty list for a cursor without rows. The cursor is left
   * after its last row and is not closed here.
   */
  public static List<SpesenGroup> loadGroups(Cursor cur) {
    if (cur != null) {
      List<SpesenGroup> spesen = new ArrayList<>();
      String lastPersonalIdent = null;
      SpesenGroup lastGroup = null;

      // Columns
      int colId = cur.getColumnIndex("_id");
      int colBaustelle = cur.getColumnIndex("Baustelle");
      int colBaustelleID = cur.getColumnIndex("BaustelleID");
      int colBaustelleIdent = cur.getColumnIndex("BaustelleIdent");
      int colPersonalIdent = cur.getColumnIndex("PersonalIdent");
      int colPersonalID = cur.getColumnIndex("PersonalID");
      int colVorname = cur.getColumnIndex("Vorname");
      int colNachname = cur.getColumnIndex("Nachname");
      int colKostentyp = cur.getColumnIndex("Kostentyp");
      int colWettyp = cur.getColumnIndex("Werttyp");
      int colEinheit = cur.getColumnIndex("Einheit");
      int colBetrag = cur.getColumnIndex("Betrag");
      int colText = cur.getColumnIndex("Text");

      // This moves to the position before the first row, so reading starts at row 0.
      cur.moveToPosition(-1);
      while (cur.moveToNext()) {

        // Check if a new personal should be added
        if (TextUtils.isEmpty(lastPersonalIdent) || lastGroup == null || !lastPersonalIdent.equalsIgnoreCase(cur.getString(colPersonalIdent))) {
          lastPersonalIdent = cur.getString(colPersonalIdent);
          lastGroup = null;

          // A linear search lets a person seen earlier rejoin their group: rows with idents A, B,
          // a give two groups, with the third row added to the first group.
          for (SpesenGroup spesenGroup : spesen) {
            if (spesenGroup.PersonalIdent.equalsIgnoreCase(lastPersonalIdent)) {
              lastGroup = spesenGroup;
              break;
            }
          }

          // Group not found, so generate
          if (lastGroup == null) {
            lastGroup = new SpesenGroup();
            lastGroup.PersonalIdent = lastPersonalIdent;
            // Person details come from the first row seen for that ident; later rows never
            // overwrite them.
            lastGroup.PersonalID = cur.getString(colPersonalID);
            lastGroup.Vorname = cur.getString(colVorname);
            lastGroup.Nachname = cur.getString(colNachname);
            lastGroup.Spesen = new ArrayList<>();
            lastGroup.Baustellen = new ArrayList<>();
            spesen.add(lastGroup);
          }
        }

        SpesenItem item = new SpesenItem();
        item._id = cur.getLong(colId);
        item.Baustelle = cur.getString(colBaustelle);
        item.BaustelleID = cur.getString(colBaustelleID);
        item.BaustelleIdent = cur.getString(colBaustelleIdent);
        item.Einheit = cur.getString(colEinheit);
        item.Kostentyp = cur.getString(colKostentyp);
        item.Text = cur.getString(colText);
        item.Wert = cur.getDouble(colBetrag);
        item.WertTyp = cur.getString(colWettyp);
        // lastGroup is set at this point, because the block above runs on the first row and
        // assigns it on every path.
        lastGroup.Spesen.add(item);
      }

      // Generate Baustellengroup
      for (SpesenGroup spesenGroup : spesen) {
        String lastBaustelleIdent = null;
        BaustelleGroup lastBstGroup = null;

        for (SpesenItem spesenItem : spesenGroup.Spesen) {

          // Same run-based lookup as for persons, applied per person over that person's items in
          // insertion order.
          if (TextUtils.isEmpty(lastBaustelleIdent) || lastBstGroup == null || !lastBaustelleIdent.equalsIgnoreCase(spesenItem.BaustelleIdent)) {
            lastBaustelleIdent = spesenItem.BaustelleIdent;
            lastBstGroup = null;

            for (BaustelleGroup bstGroup : spesenGroup.Baustellen) {
              // Compares null-aware, so items whose BaustelleIdent is null share a single group
              // instead of causing a null dereference.
              if (bstGroup.Ident == null ? lastBaustelleIdent == null : bstGroup.Ident.equalsIgnoreCase(lastBaustelleIdent)) {
                lastBstGroup = bstGroup;
                break;
              }
            }

            // Group not found, so generate
            if (lastBstGroup == null) {
              // Site ID and name come from the first item of that site within this person.
              lastBstGroup = new BaustelleGroup();
              lastBstGroup.Ident = spesenItem.BaustelleIdent;
              lastBstGroup.ID = spesenItem.BaustelleID;
              lastBstGroup.Name = spesenItem.Baustelle;
              lastBstGroup.Spesen = new ArrayList<>();
              spesenGroup.Baustellen.add(lastBstGroup);
            }
          }

          lastBstGroup.Spesen.add(spesenItem);
        }
      }

      return spesen;
    }

    return null;
  }

  /**
   * Items for one site within one person; the items are shared with the person's Spesen list.
   */
  public static class BaustelleGroup {
    public String Ident;
    public String ID;
    public String Name;
    public List<SpesenItem> Spesen;
  }

  public static class SpesenItem {
    public long _id;
    public String Ident;
    public String Baustelle;
    public String BaustelleID;
    public String BaustelleIdent;
    public String Kostentyp;
    public double Wert;
    public String WertTyp;
    public String Einheit;
    public String Text;
  }
}
