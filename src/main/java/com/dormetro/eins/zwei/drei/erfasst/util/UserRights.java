/*
 * Plain holder of public fields for a user's webservice address and version, identity, capture
 * interval and period, menu entries and display switches, with no behaviour of its own.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import java.util.List;

public class UserRights {

  public String webserviceURL;
  public String webserviceVersion;
  public String personalIdent;
  public String nachname;
  public String vorname;
  public String elementIdent;
  public int erfassungsIntervall;
  public int rueckerfassungZeitraum;
  public boolean nurBeginnEndeWechsel;
  public String arbeitszeitvorgabe;
  public List<String> menuPunkte;
  public String personalanzeige;
  public boolean zeitblockEndeButton;
  public boolean zeitaendernSperren;
}
