/*
 * Copies construction-site master data from the REST endpoint into ST_Baustellen and its
 * assignment tables. handleUpdate has getValues turn one JSON object into the main row while
 * filling caller-owned collections with working hours, ident lists per assignment kind and contact
 * rows. It then upserts the row by Ident, and when a row already existed it has removeAssignments
 * clear the child tables before addAssignments writes the collected children. handleDelete drops
 * the row and the same child tables. Both paths call getLstChg with the request, and on update
 * getValues copies the request's change date and count into the row after that call.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_BaustellenSyncHandler extends ST_SyncHandler
{
    @Override
    public String getServiceUrl()
    {
        return "stammdaten/baustellen";
    }

    /**
     * Deletes every child row keyed by the site's Ident from nine assignment tables, contacts
     * included. It runs before the children are re-added on update and after the site row is
     * deleted, so a site that is sent again has its children replaced rather than doubled.
     */
    protected void removeAssignments(String baustellenIdent, SQLiteDatabase db)
    {
        final String[] whereArgs = new String[]{baustellenIdent};

        db.delete("ST_BaustellenArbeitszeiten", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenBaubereiche", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenBauteile", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenLieferanten", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenNachunternehmer", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenPersonal", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenTaetigkeiten", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenTeams", "BaustelleIdent = ?", whereArgs);
        db.delete("ST_BaustellenKontakte", "BaustelleIdent = ?", whereArgs);
    }


    /**
     * Writes children straight from a site object whose arrays sit under the keys Arbeitszeiten,
     * Baubereiche, Bauteile, Lieferanten, Nachunternehmer, Personal, Taetigkeiten and Teams.
     * getJSONArray throws JSONException when one of these is missing or null, and rows already
     * inserted for earlier arrays stay in place. Contacts are not written here.
     */
    protected void addAssignments(JSONObject ob, SQLiteDatabase db) throws JSONException
    {

        final String baustellenIdent = ob.getString("Ident");

        JSONArray arbeitszeitenArray = ob.getJSONArray("Arbeitszeiten");

        int i;
        final int countBA = arbeitszeitenArray.length();

        for(i=0; i<countBA; i++)
        {
            // Each element must be a JSON object carrying Wochentag, Beginn and Ende, or
            // getJSONObject and getArbeitszeitenValues throw.
            db.insert("ST_BaustellenArbeitszeiten", "", getArbeitszeitenValues(baustellenIdent, arbeitszeitenArray.getJSONObject(i)));
        }

        final JSONArray baubereicheArray = ob.getJSONArray("Baubereiche");
        final int countBB = baubereicheArray.length();
        // One ContentValues serves every insert of this kind: BaustelleIdent is set once and put()
        // overwrites the ident column on each pass.
        final ContentValues valuesBB = new ContentValues();
        valuesBB.put("BaustelleIdent", baustellenIdent);

        for (i = 0; i < countBB; i++) {
            valuesBB.put("BaubereichIdent", baubereicheArray.getString(i));
            db.insert("ST_BaustellenBaubereiche", "", valuesBB);
        }

        final JSONArray bauteilArray = ob.getJSONArray("Bauteile");
        final int countBBT = bauteilArray.length();
        final ContentValues valuesBBT = new ContentValues();
        valuesBBT.put("BaustelleIdent", baustellenIdent);

        for (i = 0; i < countBBT; i++) {
            valuesBBT.put("BauteilIdent", bauteilArray.getString(i));
            db.insert("ST_BaustellenBauteile", "", valuesBBT);
        }

        final JSONArray lieferantenArray = ob.getJSONArray("Lieferanten");
        final int countBL = lieferantenArray.length();
        final ContentValues valuesBL = new ContentValues();
        valuesBL.put("BaustelleIdent", baustellenIdent);

        for (i = 0; i < countBL; i++) {
            valuesBL.put("LieferantIdent", lieferantenArray.getString(i));
            db.insert("ST_BaustellenLieferanten", "", valuesBL);
        }

        final JSONArray nachunternehmerArray = ob.getJSONArray("Nachunternehmer");
        final int countBN = nachunternehmerArray.length();
        final ContentValues valuesBN = new ContentValues();
        valuesBN.put("BaustelleIdent", baustellenIdent);

        for (i = 0; i < countBN; i++) {
            valuesBN.put("NachunternehmerIdent", nachunternehmerArray.getString(i));
            db.insert("ST_BaustellenNachunternehmer", "", valuesBN);
        }

        final JSONArray personalArray = ob.getJSONArray("Personal");
        final int countBP = personalArray.length();
        final ContentValues valuesBP = new ContentValues();
        valuesBP.put("BaustelleIdent", baustellenIdent);

        for (i = 0; i < countBP; i++) {
            valuesBP.put("PersonalIdent", personalArray.getString(i));
            db.insert("ST_BaustellenPersonal", "", valuesBP);
        }

        final JSONArray taetigkeitenArray = ob.getJSONArray("Taetigkeiten");
        final int countBT = taetigkeitenArray.length();
        final ContentValues valuesBT = new ContentValues();
        valuesBT.put("BaustelleIdent", baustellenIdent);

        for (i = 0; i < countBT; i++) {
            valuesBT.put("TaetigkeitIdent", taetigkeitenArray.getString(i));
            db.insert("ST_BaustellenTaetigkeiten", "", valuesBT);
        }

        final JSONArray teamArray = ob.getJSONArray("Teams");
        final int countBTeam = teamArray.length();
        final ContentValues valuesBTeam = new ContentValues();
        valuesBTeam.put("BaustelleIdent", baustellenIdent);

        for (i = 0; i < countBTeam; i++) {
            valuesBTeam.put("TeamIdent", teamArray.getString(i));
            db.insert("ST_BaustellenTeams", "", valuesBTeam);
        }



    }

    /**
     * Builds one ST_BaustellenArbeitszeiten row including the site ident. Wochentag goes through
     * getInt, so a numeric string is accepted, and a missing key throws JSONException.
     */
    protected ContentValues getArbeitszeitenValues(String baustellenIdent, JSONObject ob) throws JSONException
    {
        ContentValues values = new ContentValues();
        values.put("BaustelleIdent", baustellenIdent);
        values.put("Wochentag", ob.getInt("Wochentag"));
        values.put("Beginn", ob.getString("Beginn"));
        values.put("Ende", ob.getString("Ende"));

        return values;
    }


    /**
     * Pairs the site ident with one caller-named column in a fresh ContentValues.
     */
    protected ContentValues getAssignmentValues(String baustellenIdent, String identName, String identValue)
    {
        ContentValues values = new ContentValues();
        values.put("BaustellenIdent", baustellenIdent);
        values.put(identName, identValue);

        return values;
    }

    /**
     * Returns false only when getValues yields null, which happens for a null obj; otherwise the
     * row is upserted and true is returned. Example: an existing site sent with two PersonalIdents
     * makes update return 1, so the old child rows are removed and two ST_BaustellenPersonal rows
     * are then inserted.
     */
    @Override
    public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
    {
        boolean result = false;

        // Filled by getValues: a map from assignment kind to ident list (a null list means the
        // JSON value was null or absent), working-hour rows that lack the site ident so far, and
        // contact rows.
        HashMap<String, List<String>> assignments = new HashMap<String, List<String>>();
        List<ContentValues> arbeitszeiten = new ArrayList<ContentValues>();
        List<ContentValues> kontakte = new ArrayList<ContentValues>();
        ContentValues values = getValues(obj, request, syncFactory, assignments, arbeitszeiten, kontakte);

        if (values != null)
        {
            String ident = values.getAsString("Ident");

            // update returns the number of matched rows; 0 means no site with this Ident exists,
            // so it is inserted and the removal step is skipped.
            if (db.update("ST_Baustellen", values, "Ident = ?", new String[]{ident}) == 0)
            {
                db.insert("ST_Baustellen", "", values);
            }
            else
            {
                // da existiert noch Den Satz
                removeAssignments(ident, db);
            }
            // Runs on both paths and after any removal, so children are written under the same
            // Ident as the main row.
            addAssignments(assignments, arbeitszeiten, kontakte, ident, db);

            result = true;
        }

        return result;
    }

    /**
     * Returns null for a null obj and leaves the collections untouched. Otherwise a missing
     * required key (Ident, ID, ProjektID, Name, Strasse, PLZ, Ort, Baubeginn, Bauende) throws
     * JSONException before any collection is filled.
     */
    protected ContentValues getValues(JSONObject obj, SyncRequest request, RESTSyncFactory syncFactory, HashMap<String, List<String>> assignments,
                                      List<ContentValues> arbeitszeiten, List<ContentValues> kontakteValues) throws JSONException
    {
        ContentValues values = null;

        if (obj != null)
        {
            values = new ContentValues();

            values.put("Ident", obj.getString("Ident"));
            values.put("ID", obj.getString("ID"));
            values.put("ProjektID", obj.getString("ProjektID"));
            values.put("Name", obj.getString("Name"));
            values.put("Strasse", obj.getString("Strasse"));
            values.put("PLZ", obj.getString("PLZ"));
            values.put("Ort", obj.getString("Ort"));
            // isNull is also true when the key is absent, so a missing or null coordinate is
            // stored as SQL NULL instead of throwing.
            values.put("GeoLat", obj.isNull("GeoLat") ? null : obj.getDouble("GeoLat"));
            values.put("GeoLong", obj.isNull("GeoLong") ? null : obj.getDouble("GeoLong"));
            values.put("BauStartDatum", obj.getString("Baubeginn"));
            values.put("BauEndeDatum", obj.getString("Bauende"));
            // A null or absent Status becomes 0, and a null or absent Betreff becomes an empty
            // string.
            values.put("Status", obj.isNull("Status") ? 0 : obj.getInt("Status"));
            values.put("Betreff", obj.isNull("Betreff") ? "" : obj.getString("Betreff"));
            // ElementIdent is put only when the key exists. Because update writes only the columns
            // present in values, an absent key leaves the stored ElementIdent as it was.
            if (obj.has("ElementIdent"))
            {
                values.put("ElementIdent", obj.getString("ElementIdent"));
            }

            // Called with the request before its LastChangeDate and LastChangeCount are copied, so
            // the row carries whatever that call leaves in the request. LastChangeDate must be
            // non-null here, or getTime throws.
            getLstChg(obj, request );

            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);

            // Arbeitszeiten
            arbeitszeiten.addAll(getArbeitszeiten(obj.isNull("Arbeitszeiten") ? null : obj.getJSONArray("Arbeitszeiten")));

            // Assignments
            assignments.put("Baubereiche", getAssignmentValues(obj.isNull("BaubereicheIdents") ? null : obj.getJSONArray("BaubereicheIdents")));
            assignments.put("Bauteile", getAssignmentValues(obj.isNull("BauteileIdents") ? null : obj.getJSONArray("BauteileIdents")));
            assignments.put("Lieferanten", getAssignmentValues(obj.isNull("LieferantenIdents") ? null : obj.getJSONArray("LieferantenIdents")));
            assignments.put("Nachunternehmer", getAssignmentValues(obj.isNull("NachunternehmerIdents") ? null : obj.getJSONArray("NachunternehmerIdents")));
            assignments.put("Personal", getAssignmentValues(obj.isNull("PersonalIdents") ? null : obj.getJSONArray("PersonalIdents")));
            assignments.put("Taetigkeiten", getAssignmentValues(obj.isNull("TaetigkeitenIdents") ? null : obj.getJSONArray("TaetigkeitenIdents")));

            // Teams is the only map entry put conditionally. When TeamIdents is absent the map has
            // no Teams key and addAssignments writes no team rows, while on an update
            // removeAssignments has already cleared the old ones.
            if (obj.has("TeamIdents")){
                assignments.put("Teams", getAssignmentValues(obj.isNull("TeamIdents") ? null : obj.getJSONArray("TeamIdents")));
            }

            // Contacts go straight into kontakteValues instead of the map; an absent or null
            // Kontakte leaves that list empty.
            if (obj.has("Kontakte") && !obj.isNull("Kontakte")) {
                getKontakteValues(obj.getJSONArray("Kontakte"), kontakteValues);
            }
        }

        return values;
    }

    /**
     * Appends one ContentValues per element of a non-empty array, each filled through
     * JSONHelpWrapper from the KontaktIdent, AnsprechpartnerIdent and Adresskreis keys. Each
     * element must be a JSON object, or getJSONObject throws. Returns true when it appended
     * anything, and false for a null or empty array.
     */
    private boolean getKontakteValues(JSONArray jsonArray,List<ContentValues> kontakteValues) throws JSONException {
        JSONHelpWrapper helper;
        ContentValues values;
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                values = new ContentValues();
                helper = new JSONHelpWrapper(jsonArray.getJSONObject(i));

                helper.setStringIfExists(values, "KontaktIdent");
                helper.setStringIfExists(values, "AnsprechpartnerIdent");
                helper.setStringIfExists(values, "Adresskreis");

                kontakteValues.add(values);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null rather than an empty list for a null array, and addAssignments treats that as
     * nothing to insert. An empty array gives an empty list, with the same result. Each element is
     * read with getString.
     */
    protected List<String> getAssignmentValues(JSONArray arr) throws JSONException
    {
        List<String> idents = null;
        if (arr != null)
        {
            idents = new ArrayList<String>();
            int len = arr.length();
            for (int i = 0; i < len; i++)
            {
                idents.add(arr.getString(i));
            }
        }

        return idents;
    }

    /**
     * Returns an empty list for a null array, so the addAll in getValues always receives a list.
     * The rows lack BaustelleIdent, which addAssignments puts in later.
     */
    protected List<ContentValues> getArbeitszeiten(JSONArray arr) throws JSONException
    {
        JSONObject zeit;
        ContentValues values;

        List<ContentValues> azList = new ArrayList<ContentValues>();
        if (arr != null)
        {
            int len = arr.length();
            for (int i = 0; i < len; i++)
            {
                zeit = arr.getJSONObject(i);

                values = new ContentValues();
                values.put("Wochentag", zeit.getInt("Wochentag"));
                values.put("Beginn", zeit.getString("Beginn"));
                values.put("Ende", zeit.getString("Ende"));

                azList.add(values);
            }
        }

        return azList;
    }

    /**
     * Inserts the collected children under baustellenIdent. Working hours and contacts get the
     * site ident put into their own ContentValues. Each ident-list kind is written only when its
     * key is present and its list is non-null, with one ContentValues reused per kind.
     */
    protected void addAssignments(HashMap<String, List<String>> assignments, List<ContentValues> arbeitszeiten, List<ContentValues> kontakte, String baustellenIdent, SQLiteDatabase db)
            throws JSONException
    {
        if (arbeitszeiten != null)
        {
            for(ContentValues azeiten : arbeitszeiten)
            {
                // Mutates the ContentValues built by getArbeitszeiten, adding the site column they
                // were created without.
                azeiten.put("BaustelleIdent", baustellenIdent);
                db.insert("ST_BaustellenArbeitszeiten", "", azeiten);
            }
        }

        ContentValues valuesBB;
        if (assignments.containsKey("Baubereiche"))
        {

                List<String> idents = assignments.get("Baubereiche");
                if (idents != null)
                {
                    valuesBB = new ContentValues();
                    valuesBB.put("BaustelleIdent", baustellenIdent);
                    // Example: with idents ["a","b"], put overwrites BaubereichIdent on each pass,
                    // giving two rows, (site, a) and (site, b).
                    for (String id : idents)
                    {
                        valuesBB.put("BaubereichIdent", id);
                        db.insert("ST_BaustellenBaubereiche", "", valuesBB);
                    }
                }
        }

        ContentValues valuesBBT;
        if (assignments.containsKey("Bauteile"))
        {
            List<String> idents = assignments.get("Bauteile");
            if (idents != null)
            {
                valuesBBT = new ContentValues();
                valuesBBT.put("BaustelleIdent", baustellenIdent);

                for (String id : idents)
                {
                    valuesBBT.put("BauteilIdent", id);
                    db.insert("ST_BaustellenBauteile", "", valuesBBT);
                }
            }
        }

        ContentValues valuesBL;
        if (assignments.containsKey("Lieferanten"))
        {
            List<String> idents = assignments.get("Lieferanten");
            if (idents != null)
            {
                valuesBL = new ContentValues();
                valuesBL.put("BaustelleIdent", baustellenIdent);

                for (String id : idents)
                {
                    valuesBL.put("LieferantIdent", id);
                    db.insert("ST_BaustellenLieferanten", "", valuesBL);
                }
            }
        }
        ContentValues valuesBN;
        if (assignments.containsKey("Nachunternehmer"))
        {
            List<String> idents = assignments.get("Nachunternehmer");
            if (idents != null)
            {
                valuesBN = new ContentValues();
                valuesBN.put("BaustelleIdent", baustellenIdent);

                for (String id : idents)
                {
                    valuesBN.put("NachunternehmerIdent", id);
                    db.insert("ST_BaustellenNachunternehmer", "", valuesBN);
                }
            }
        }
        ContentValues valuesBP;
        if (assignments.containsKey("Personal"))
        {
            List<String> idents = assignments.get("Personal");
            if (idents != null)
            {
                valuesBP = new ContentValues();
                valuesBP.put("BaustelleIdent", baustellenIdent);

                for (String id : idents)
                {
                    valuesBP.put("PersonalIdent", id);
                    db.insert("ST_BaustellenPersonal", "", valuesBP);
                }
            }
        }

        ContentValues valuesBT;
        if (assignments.containsKey("Taetigkeiten"))
        {
            List<String> idents = assignments.get("Taetigkeiten");
            if (idents != null)
            {
                valuesBT = new ContentValues();
                valuesBT.put("BaustelleIdent", baustellenIdent);

                for (String id : idents)
                {
                    valuesBT.put("TaetigkeitIdent", id);
                    db.insert("ST_BaustellenTaetigkeiten", "", valuesBT);
                }
            }
        }

        if (assignments.containsKey("Teams"))
        {
            List<String> idents = assignments.get("Teams");
            if (idents != null)
            {
                // A fresh ContentValues is assigned to valuesBT so that the TaetigkeitIdent from
                // the previous block is not carried into the team rows.
                valuesBT = new ContentValues();
                valuesBT.put("BaustelleIdent", baustellenIdent);

                for (String id : idents)
                {
                    valuesBT.put("TeamIdent", id);
                    db.insert("ST_BaustellenTeams", "", valuesBT);
                }
            }
        }

        // Each contact row holds whatever keys getKontakteValues copied, plus the site ident added
        // here.
        if (kontakte != null) {
            for (ContentValues val : kontakte) {
                val.put("BaustelleIdent",baustellenIdent);
                db.insert("ST_BaustellenKontakte","",val);
            }
        }
    }

    /**
     * Returns true whether or not a row matched. A missing Ident throws JSONException before
     * anything is deleted, and the child tables are cleared after the main row.
     */
    @Override
    public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
    {
        String ident = obj.getString("Ident");
        db.delete("ST_Baustellen", "Ident = ?", new String[]{ident});

        removeAssignments(ident, db);

        getLstChg(obj, request);

        return true;
    }
}
