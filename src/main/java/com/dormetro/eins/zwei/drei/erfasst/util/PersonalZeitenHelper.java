package com.dormetro.eins.zwei.drei.erfasst.util;

import android.content.Context;
import android.database.Cursor;

import com.dormetro.eins.zwei.drei.erfasst.PersonalStruct;
import com.dormetro.eins.zwei.drei.erfasst.PersonalZeit;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.ST_ArbeitszeitkalenderSyncHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PersonalZeitenHelper {

  /**
   * Thresholds for treating an end or split time as next-day time, compared against
   * Timespan.getDuration() in trimTimesEnd and cutTimes. 8 * 60 = 480.
   */
  static final int MaxDiffFromStart = 8 * 60;   // max. 8 Stunden
  /**
   * 1 * 2 * 60 = 120.
   */
  static final int MaxDiffFromEnd = 1 * 2 * 60; // max. 2 Stunden

  /**
   * Holt die Standard-Zeiten für einen neuen Timespan
   */
  public static ArrayList<PersonalZeit> getDefaultTimes(Time startTime, long baustelleId, SQLiteAdapter sqlDb, Date datum)
  {
    ArrayList<PersonalZeit> personalZeiten = getBaustelleZeiten(startTime, baustelleId, sqlDb, datum);
    return loadDefaultTimes(startTime, personalZeiten);
  }

  /**
   * Returns the given list unchanged unless it is null or empty. In that case it returns one entry
   * from startTime to eight hours later, capped at 23:45. For example, 09:15 gives 09:15–17:15,
   * and 17:30 (hour 25) gives 17:30–23:45.
   */
  private static ArrayList<PersonalZeit> loadDefaultTimes(Time startTime, ArrayList<PersonalZeit> personalZeiten)
  {
    if (personalZeiten == null || personalZeiten.isEmpty()) {
      personalZeiten = new ArrayList<PersonalZeit>(1);
      // Standardzeiten einlesen
      Time endTime = new Time(startTime.getHour() + 8, startTime.getMinutes());
      // Covers both an hour past 23 and a result that lands before the start.
      if (endTime.isBefore(startTime) || endTime.getHour() > 23)
        endTime = new Time(23, 45);
      PersonalZeit pz = new PersonalZeit();
      pz.setBeginn(startTime);
      pz.setEnde(endTime);
      personalZeiten.add(pz);
    }

    return personalZeiten;
  }

  /**
   * Ermittelt die Zeiten nach dem Arbeitszeitkalender
   */
  public static ArrayList<PersonalZeit> getKalenderZeiten(Time startTime, String personalIdent, SQLiteAdapter sqlDb, Date datum)
  {
    // Keeps blocks that begin at or after startTime. A same-day block spanning startTime is
    // clipped to it. Next-day blocks are always kept, and are flagged as FolgetagBuchung only for
    // webservice version 3.0.8 or later. Other blocks are dropped.
    ST_ArbeitszeitkalenderSyncHandler.AZKalender.Zeitblock timeBlock = sqlDb.getPersonalKalender(personalIdent, datum);
    ArrayList<PersonalZeit> personalZeiten = new ArrayList<PersonalZeit>();

    SystemSettings sysSet = new SystemSettings(sqlDb.getContext());
    VersionNumber version  = new VersionNumber(sysSet.getWebserviceVersion());

    // Standardzeiten einlesen
    if (timeBlock != null && timeBlock.Blocks != null) {
      for (ST_ArbeitszeitkalenderSyncHandler.AZKalender.Block zeitBlock : timeBlock.Blocks) {
        PersonalZeit pz = new PersonalZeit();
        pz.setBeginn(zeitBlock.Beginn);
        pz.setEnde(zeitBlock.Ende);

        // Alle Zeiten anhängen, die gleich oder nach der Startzeit beginnen
        if (zeitBlock.Beginn.compareTo(startTime) >= 0) {
          if (zeitBlock.Folgetag && version.compare(new int[] {3, 0, 8}) >= 0)
            pz.FolgetagBuchung = true;
          personalZeiten.add(pz);
        }
        // Falls die Zeiten die Startzeit umschließen, dann von der Startzeit losgehen
        else if (zeitBlock.Beginn.isBefore(startTime) && zeitBlock.Ende.isAfter(startTime) && !zeitBlock.Folgetag){
          // Startzeit setzen
          pz.setBeginn(startTime);
          personalZeiten.add(pz);
        }
        // Fälle mit einem Folgetag hinzufügen
        else if (zeitBlock.Folgetag) {
          // Versionsabhängig
          if (version.compare(new int[] {3, 0, 8}) >= 0)
            pz.FolgetagBuchung = true;
          personalZeiten.add(pz);
        }
      }
    }

    // Falls keine Zeiten gefunden wurden
    if (personalZeiten == null || personalZeiten.size() == 0) {
      // Standard-Zeiten holen
      personalZeiten = loadDefaultTimes(startTime, personalZeiten);
    }

    // Zeiten sortieren
    if (personalZeiten.size() > 0) {
      // After sorting, the first entry always begins at startTime. For example, start 07:00 with a
      // first block 07:30–12:00 gives 07:00–12:00.
      Collections.sort(personalZeiten, new PersonalZeit.TimeComparator());
      // Startzeit auf die tatsächliche Startzeit setzen
      personalZeiten.get(0).setBeginn(startTime);
    }

    return personalZeiten;
  }

  /**
   * Ermittelt die Zeiten der Baustelle am gegebenen Timespan
   */
  public static ArrayList<PersonalZeit> getBaustelleZeiten(Time startTime, long baustelleId, SQLiteAdapter sqlDb, Date datum)
  {
    // Returns an empty list when there is no cursor. Rows ending at or before startTime are
    // dropped.
    ArrayList<PersonalZeit> personalZeiten = new ArrayList<PersonalZeit>();
    // Bzt-Baustellen-Zeiten abfragen
    Cursor curTimes = sqlDb.getBaustellenArbeitszeitenCursor(baustelleId, TimePickerUtil.getDayOfWeek(datum));

    if (curTimes != null) {
      int colBeginn = curTimes.getColumnIndex("Beginn");
      int colEnde = curTimes.getColumnIndex("Ende");

      SimpleDateFormat formatDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.US);
      SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
      Pattern timePatter =  Pattern.compile("^[0-9][0-9]:[0-9][0-9]:[0-9][0-9]$");

      // Zeiten durchgehen
      while (curTimes.moveToNext()) {
        PersonalZeit pz = new PersonalZeit();

        Time begin = new Time();
        Time ende = new Time();

        try {
          String b = curTimes.getString(colBeginn);
          String e = curTimes.getString(colEnde);

          // Columns hold either a bare "HH:mm:ss" or a full "dd.MM.yyyy HH:mm:ss.SSS". The regex
          // decides which format is used to parse.
          if (timePatter.matcher(b).find())
            begin = new Time(formatTime.parse(b));
          else
            begin = new Time(formatDateTime.parse(b));

          if (timePatter.matcher(e).find())
            ende = new Time(formatTime.parse(e));
          else
            ende = new Time(formatDateTime.parse(e));

        } catch (ParseException e) {
          // A value that fails to parse stays at new Time(), and the row is still filtered and may
          // be added.
          e.printStackTrace();
        }

        pz.setBeginn(begin);
        pz.setEnde(ende);

        // Alle Zeiten anhängen, die größer Startzeit sind
        if (pz.getBeginn().compareTo(startTime) >= 0) {
          personalZeiten.add(pz);
        }
        // Falls die Zeiten die Startzeit umschließen, dann die Startzeit bis zur Endzeit
        else if (pz.getBeginn().isBefore(startTime) && pz.getEnde().isAfter(startTime)){
          // Startzeit setzen
          pz.setBeginn(startTime);
          personalZeiten.add(pz);
        }

      }

      curTimes.close();
    }
    // Wenn keine Zeiten eingetragen sind
    else
    {
      // Leere Liste zurückgeben
      personalZeiten = new ArrayList<PersonalZeit>();
    }

    // Zeiten sortieren
    if (personalZeiten.size() > 0) {
      // As in getKalenderZeiten, the earliest entry is forced to begin at startTime.
      Collections.sort(personalZeiten, new PersonalZeit.TimeComparator());
      // Startzeit auf die tatsächliche Startzeit setzen
      personalZeiten.get(0).setBeginn(startTime);
    }

    return personalZeiten;
  }

  /**
   * Diese Funktion prüft ob für das gegebene Personal und Datum Überschneidungen mit den gegebenen Zeiten bestehen
   */
  public static boolean checkForOverlaps(String personalIdent,
                                         ArrayList<PersonalZeit> personalZeiten,
                                         SQLiteAdapter sqlDb,
                                         PersonalStruct ps,
                                         Date datum) {

    // Returns true on the first stored entry for this person and date that intersects any given
    // entry. An empty personalZeiten gives false.
    Cursor curZeiten = sqlDb.getPersonalZeitenEZ(personalIdent, null, datum, null);

    while (curZeiten.moveToNext()) {
      PersonalZeit tmpPz = PersonalZeit.fromCursor(curZeiten, ps);  // Neues Personalobjekt erstellen für Infos

      // Liste Timespans durchgehen und prüfen ob diese überlappen
      for (PersonalZeit personalZeit : personalZeiten) {
        if (tmpPz.getArbeitszeit().intersects(personalZeit.getArbeitszeit())) {
          // The cursor is closed on the early return as well.
          curZeiten.close();
          return true;
        }
      }
    }

    curZeiten.close();
    return false;

  }

  /**
   * Passt die Zeiten an eine übergebene Endzeit an
   */
  public static void trimTimesEnd(Time endTime, boolean nextDay, List<PersonalZeit> personalZeiten, List<PersonalZeit> pzRemove, Context context)
  {
    // A null or empty list is left unchanged. pzRemove is appended to, not cleared, and everything
    // in it is removed from personalZeiten. With nextDay true and no next-day detection, no entry
    // is removed and only the last end is set.
    if (personalZeiten != null && personalZeiten.size() != 0) {
      boolean folgetagEnde = false;
      // Folgetag berücksichtigen
      SystemSettings sysSet = new SystemSettings(context);
      VersionNumber version  = new VersionNumber(sysSet.getWebserviceVersion());
      // Ab Version 3.0.8
      if (version.compare(new int[] {3, 0, 8}) >= 0) {
        // The list is taken as ordered by begin. A first begin after the last end (for example
        // 22:00 and 02:00) means the entries run past midnight. endTime then counts as next-day if
        // it lies within MaxDiffFromStart of that begin or MaxDiffFromEnd of that end.
        Time minBeginn = personalZeiten.get(0).getBeginn();
        Time maxEnde = personalZeiten.get(personalZeiten.size()-1).getEnde();
        if (minBeginn.isAfter(maxEnde) && endTime.compareTo(Time.Zero) >= 0) {
          Timespan diffFromBeginn = new Timespan(minBeginn, endTime);
          Timespan diffFromEnd = new Timespan(maxEnde, endTime);
          // max. 8 Stunden von Beginn
          if (diffFromBeginn.getDuration() <= MaxDiffFromStart)
            folgetagEnde = true;
            // max. 2 Stunden von Ende
          else if (diffFromEnd.getDuration() <= MaxDiffFromEnd)
            folgetagEnde = true;
        }
      }

      // Alle Zeiten durchgehen, die kleiner als die Startzeit sind, oder die Startzeit umschließen
      if (!nextDay && !folgetagEnde)
      {
        // An end of Time.Zero counts as open-ended, so that entry is cut back to endTime.
        for (PersonalZeit pz : personalZeiten) {
          Time beginn = pz.getBeginn();
          Time ende = pz.getEnde();

          // Falls die Beginnzeit größer oder gleich der neuen Endzeit, dann zum Entfernen vormerken
          if (beginn.isAfter(endTime) || beginn.isEqual(endTime))
            pzRemove.add(pz);
          // Falls die Zeiten die Startzeit umschließen, dann die Endzeit auf die Startzeit setzen
          else if (beginn.isBefore(endTime) && (ende.isAfter(endTime) || ende.isEqual(Time.Zero))) {
            pz.setEnde(endTime);
          }
        }

        // Löschungen durchführen
        for (PersonalZeit pz : pzRemove) {
          // Removal happens after the loop because removing inside the for-each would throw
          // ConcurrentModificationException.
          personalZeiten.remove(pz);
        }
      }
      // Bei Folgetagwechsel nach Folgetagzeiten schauen
      else if (folgetagEnde) {
        for (PersonalZeit pz : personalZeiten) {
          Time beginn = pz.getBeginn();
          Time ende = pz.getEnde();

          // Only next-day bookings that do not themselves cross midnight are trimmed on this path.
          if (!pz.FolgetagBuchung || beginn.isAfter(ende))
            continue;

          // Falls die Beginnzeit größer oder gleich der neuen Endzeit, dann zum Entfernen vormerken
          if (beginn.isAfter(endTime) || beginn.isEqual(endTime))
            pzRemove.add(pz);
          // Falls die Zeiten die Startzeit umschließen, dann die Endzeit auf die Startzeit setzen
          else if (beginn.isBefore(endTime) && (ende.isAfter(endTime) || ende.isEqual(Time.Zero))) {
            pz.setEnde(endTime);
          }
        }

        // Löschungen durchführen
        for (PersonalZeit pz : pzRemove) {
          personalZeiten.remove(pz);
        }
      }

      // Endzeit von letzter Zeit trimmen
      if (personalZeiten.size() > 0) {
        Collections.sort(personalZeiten, new PersonalZeit.TimeComparator());
        // After sorting, the last end is always set to endTime, which can lengthen that entry as
        // well as shorten it.
        personalZeiten.get(personalZeiten.size()-1).setEnde(endTime);
      }
    }
  }

  /**
   * Trennt Buchungen an einer übergebenen Uhrzeit auf
   */
  public static boolean cutTimes(Time time, List<PersonalZeit> times, List<PersonalZeit> timesAfter, Context context) {
    // Splits the entries at time and moves the part from time onward into timesAfter. Returns true
    // if timesAfter is non-empty. A null or empty times returns false and leaves timesAfter
    // untouched.
    if (times != null && times.size() != 0) {
      boolean folgetagWechsel = false;
      // Folgetag berücksichtigen
      SystemSettings sysSet = new SystemSettings(context);
      VersionNumber version  = new VersionNumber(sysSet.getWebserviceVersion());
      // Ab Version 3.0.8
      if (version.compare(new int[] {3, 0, 8}) >= 0) {
        // Same next-day detection as in trimTimesEnd. When it applies, only FolgetagBuchung
        // entries that do not cross midnight themselves are considered.
        Time minBeginn = times.get(0).getBeginn();
        Time maxEnde = times.get(times.size()-1).getEnde();
        if (minBeginn.isAfter(maxEnde) && time.compareTo(Time.Zero) >= 0) {
          Timespan diffFromBeginn = new Timespan(minBeginn, time);
          Timespan diffFromEnd = new Timespan(maxEnde, time);
          // max. 8 Stunden von Beginn
          if (diffFromBeginn.getDuration() <= MaxDiffFromStart)
            folgetagWechsel = true;
            // max. 2 Stunden von Ende
          else if (diffFromEnd.getDuration() <= MaxDiffFromEnd)
            folgetagWechsel = true;
        }
      }

      // Once one entry has been moved or split, every later entry in list order also goes to
      // timesAfter, whatever its times. This relies on times being ordered by begin.
      boolean folgeWechsel = false;  // Hilft festzustellen, ob in diesem Durchlauf schon ein Split vorgenommen wurde

      // Alle Zeiten durchgehen, die kleiner als die Startzeit sind, oder die Startzeit umschließen
      for (PersonalZeit pz : times) {
        Time beginn = pz.getBeginn();
        Time ende = pz.getEnde();

        // Nur Folgetagbuchungen beachten
        if (folgetagWechsel && !(pz.FolgetagBuchung && !beginn.isAfter(ende)))
          continue;

        // Falls die Beginnzeit größer oder gleich der neuen Startzeit, dann die PersonalZeit als Nachfolger setzen
        if (beginn.isAfter(time) || beginn.isEqual(time) || folgeWechsel) {
          timesAfter.add(pz);
          folgeWechsel = true;
        }
        // Falls die Zeiten die Startzeit umschließen, dann die Endzeit auf die Startzeit setzen
        else if (beginn.isBefore(time) && (ende.isAfter(time) || (ende.isBefore(beginn) && ende.isEqual(Time.Zero)))) {
          PersonalZeit pz2 = null;
            try {
              pz2 = (PersonalZeit)pz.clone();
              // The clone gets _id -1 so it is not confused with the stored record it was copied
              // from.
              pz2._id = -1;
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }

          // Aktuelle Buchung auf Split-Punkt kürzen
          pz.setEnde(time);
          pz.Synced = false;  // Änderungsflag setzen
          // Und zweite anlegen
          pz2.setBeginn(time);

          // The part after the split is kept only if it has a positive duration.
          if (pz2.getArbeitszeit().getDuration() > 0)
            timesAfter.add(pz2);

          folgeWechsel = true;
        }
      }

      // Löschungen durchführen
      for (PersonalZeit pz : timesAfter) {
        // Everything in timesAfter is removed from times, including entries the caller put there
        // earlier. Split-off clones were never in times, so removing them changes nothing.
        times.remove(pz);
      }

      return timesAfter.size() > 0;
    }

    return false;
  }

  /**
   * Passt die Zeiten an eine übergebene Beginnzeit an
   */
  public static void trimTimesBegin(Time beginTime, List<PersonalZeit> personalZeiten, List<PersonalZeit> pzRemove) {
    // Alle Zeiten durchgehen, die kleiner als die Startzeit sind, oder die Startzeit umschließen
    for (PersonalZeit pz : personalZeiten) {
      // Entries ending at or before beginTime are removed, except those ending at Time.Zero.
      // Entries spanning beginTime are clipped to it.
      Time beginn = pz.getBeginn();
      Time ende = pz.getEnde();

      // Falls die Endzeit größer oder gleich der neuen Startzeit -> ok. ansonsten löschen
      if ((ende.isBefore(beginTime) || ende.isEqual(beginTime)) && !ende.isEqual(Time.Zero))
        pzRemove.add(pz);
        // Falls die Zeiten die Startzeit umschließen, dann die Beginnzeit auf die Startzeit setzen
      else if (beginn.isBefore(beginTime) && (ende.isAfter(beginTime) || (ende.isBefore(beginn) && ende.isEqual(Time.Zero))))
        pz.setBeginn(beginTime);
    }

    // Löschungen durchführen
    for (PersonalZeit pz : pzRemove) {
      personalZeiten.remove(pz);
    }

    // Startzeit vom ersten Element trimmen
    if (personalZeiten.size() > 0) {
      Collections.sort(personalZeiten, new PersonalZeit.TimeComparator());
      // The first entry is forced to begin at beginTime even if it started later.
      personalZeiten.get(0).setBeginn(beginTime);
    }
  }

  public static void setAllActivePersonal(SQLiteAdapter sqlDb) {

  }
}
