/*
 * Stores a work-time calendar from the "stammdaten/arbeitszeitkalender" service in the tables
 * PL_AZKalender, PL_AZBloecke and PL_AZPlan, and removes it again on delete. handleUpdate parses
 * the JSON with getKalender into the nested AZKalender holder. It then writes the header row and,
 * if that row already existed, deletes its old block and plan rows. Only after that does it insert
 * the time blocks and then the day plan. Plan rows point to blocks through the random UUID each
 * block gets while parsing, which they find by matching the block's numeric Index.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_ArbeitszeitkalenderSyncHandler extends ST_SyncHandler
{
	@Override
	public String getServiceUrl()
	{
		return "stammdaten/arbeitszeitkalender";
	}
	
	/**
	 * Returns null only when obj is null; a missing required key throws JSONException. An
	 * unparseable LstChg is only printed, and parsing goes on.
	 */
	protected AZKalender getKalender(JSONObject obj) throws JSONException
	{
		AZKalender kalender = null;
		
		if (obj != null)
		{
			kalender = new AZKalender(); 
			
			kalender.Ident = obj.getString("Ident");
			kalender.Name = obj.getString("Name");
			kalender.Jahr = obj.getInt("Jahr");
			try {
				kalender.LstChg = IUploadHandler.DateTimeFormatter.parse(obj.getString("LstChg"));
			} catch(ParseException e) {
				e.printStackTrace();
			}
			
			// LstChgCnt kommt als Hex-String mit Präfix ("0x...")
			kalender.LstChgCnt = Long.parseLong(obj.getString("LstChgCnt").substring(2), 16);
			
			if (obj.isNull("Zeitbloecke") == false)
			{
				// Zeitblöcke laden
				JSONArray jBloecke = obj.getJSONArray("Zeitbloecke");
				for (int i = 0; i < jBloecke.length(); ++i)
				{
					JSONObject jCurrentZeitblock = jBloecke.getJSONObject(i);
					AZKalender.Zeitblock currentZeitblock = new AZKalender.Zeitblock();
					currentZeitblock.BlockID = jCurrentZeitblock.getInt("Index");
					currentZeitblock.KalenderIdent = kalender.Ident;
					// The ident is a fresh UUID on every parse, so syncing the same calendar again
					// produces new block idents. This is why handleUpdate deletes the old block
					// rows rather than updating them.
					currentZeitblock.Ident = UUID.randomUUID().toString();
					if (jCurrentZeitblock.has("FruehesterBeginn") && !jCurrentZeitblock.isNull("FruehesterBeginn")) {
						currentZeitblock.FruehesterBeginn = new Time(jCurrentZeitblock.getString("FruehesterBeginn"));
					}
					if (jCurrentZeitblock.has("SpaetestesEnde") && !jCurrentZeitblock.isNull("SpaetestesEnde")) {
						currentZeitblock.SpaetestesEnde = new Time(jCurrentZeitblock.getString("SpaetestesEnde"));
					}
					// Each time block holds exactly five sub-blocks under the keys "Block01" to
					// "Block05". Each one needs Beginn and Ende, or a JSONException is thrown. For
					// example, b = 3 reads "Block03" and stores it at Blocks[2].
					currentZeitblock.Blocks = new AZKalender.Block[5];
					
					for (int b = 1; b <= 5; ++b)
					{
						AZKalender.Block currentBlock = new AZKalender.Block();
						JSONObject jCurrentBlock = jCurrentZeitblock.getJSONObject("Block0" + b);
						currentBlock.Beginn = new Time(jCurrentBlock.getString("Beginn"));
						currentBlock.Ende = new Time(jCurrentBlock.getString("Ende"));
						currentZeitblock.Blocks[b-1] = currentBlock;
					}
					kalender.Zeitbloecke.add(currentZeitblock);
				}
			}
			
			if (!obj.isNull("Kalender"))
			{
				JSONArray jKalender = obj.getJSONArray("Kalender");
				for (int i = 0; i < jKalender.length(); ++i)
				{
					JSONObject jCurrentKalender = jKalender.getJSONObject(i);
					AZKalender.Kalender currentKalender = new AZKalender.Kalender();
					currentKalender.Monat = jCurrentKalender.getInt("Monat");
					
					JSONArray jCurrentZeiten = jCurrentKalender.getJSONArray("Zeiten");
					for (int t = 0; t < jCurrentZeiten.length(); ++t)
					{
						// JSON null entries are kept as null so that list position t stays day t+1
						// of the month; addKalender skips them. Comparing with equals(null)
						// detects org.json's JSONObject.NULL.
						currentKalender.Zeiten.add((jCurrentZeiten.get(t).equals(null) ? null : jCurrentZeiten.getInt(t)));
					}
					kalender.Kalender.add(currentKalender);
				}
			}
		}
		
		return kalender;
	}
	
	@Override
	public boolean handleUpdate(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
	{
		boolean result = true;
		
		AZKalender kalender = getKalender(obj);
		
		if (kalender != null)
		{
			// The request takes the calendar's change date and counter before any rows are
			// written.
			request.LastChangeDate = kalender.LstChg;
			request.LastChangeCount = kalender.LstChgCnt;
			
			// 1. PL_AZKalender
			ContentValues values = new ContentValues();
			values.put("Ident", kalender.Ident);
			values.put("Name", kalender.Name);
			values.put("Jahr", kalender.Jahr);
			values.put("LstChg", kalender.LstChg.getTime());
			values.put("LstChgCnt", kalender.LstChgCnt);
			
			String where = "Ident = ?";
			String[] whereArgs = {kalender.Ident};
			// Update first and insert only if no row matched. If an existing row was updated, its
			// old plan and block rows are removed before the new ones go in, because the new block
			// UUIDs would not match them.
			if (db.update("PL_AZKalender", values, where, whereArgs) == 0)
			{
				db.insert("PL_AZKalender", "", values);
			}
			else
			{
				// die vermutlich vorhandenen Zuordnungen löschen
				removeAssignments(kalender.Ident, db);
			}
			
			// 2. PL_AZBloecke
			addZeitbloecke(kalender, db);
			
			// 3. PL_AZPlan
			addKalender(kalender, db);
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Writes one PL_AZBloecke row per time block. Sub-block index i fills the columns Beginn and
	 * Ende with suffix i+1, so Blocks[0] goes to Beginn01/Ende01. A sub-block with a null time
	 * leaves both of its columns out, and Folgetag is not stored.
	 */
	private void addZeitbloecke(AZKalender kalender, SQLiteDatabase db)
	{
		for (AZKalender.Zeitblock zeitblock : kalender.Zeitbloecke)
		{
			ContentValues values = new ContentValues();
			values.put("Ident", zeitblock.Ident);
			values.put("BlockID", zeitblock.BlockID);
			values.put("KalenderIdent", zeitblock.KalenderIdent);
			if (zeitblock.FruehesterBeginn != null) {
				values.put("FruehesterBeginn", zeitblock.FruehesterBeginn.toString());
			} else {
				values.putNull("FruehesterBeginn");
			}
			if (zeitblock.SpaetestesEnde != null) {
				values.put("SpaetestesEnde", zeitblock.SpaetestesEnde.toString());
			} else {
				values.putNull("SpaetestesEnde");
			}
			if (zeitblock.Blocks != null) {
				for (int i = 0; i < zeitblock.Blocks.length; i++) {
					
					AZKalender.Block blk = zeitblock.Blocks[i];
					if ((blk.Beginn != null) && (blk.Ende != null)) {
						values.put(String.format("Beginn%02d", (i + 1)), blk.Beginn.toString());
						values.put(String.format("Ende%02d", (i + 1)), blk.Ende.toString());
					}
				}
			}
			
			db.insert("PL_AZBloecke", "", values);
		}
	}
	
	/**
	 * Writes one PL_AZPlan row per non-null day entry. The entry's value is a block Index, which
	 * is resolved to that block's UUID. The date comes from Jahr, Monat and the position: position
	 * 4 in Monat 3 becomes day 05, formatted as year-03-05. An Index with no matching block stores
	 * a null ZeitblockIdent.
	 */
	private void addKalender(AZKalender azkalender, SQLiteDatabase db)
	{
		for (AZKalender.Kalender kalender : azkalender.Kalender)
		{
			for (int i = 0; i < kalender.Zeiten.size(); i++)
			{
				if (kalender.Zeiten.get(i) != null)
				{
					ContentValues values = new ContentValues();
					values.put("KalenderIdent", azkalender.Ident);
					values.put("ZeitblockIdent", getZeitblockIdent(azkalender.Zeitbloecke, kalender.Zeiten.get(i)));
					values.put("Datum", String.format("%04d-%02d-%02d", azkalender.Jahr, kalender.Monat, (i + 1)));
					
					db.insert("PL_AZPlan", "", values);
				}
			}
		}
	}
	
	/**
	 * Linear search that returns the ident of the first block whose BlockID equals blockID, or
	 * null if none matches or the list is empty.
	 */
	private String getZeitblockIdent (List<AZKalender.Zeitblock> Zeitbloecke, Integer blockID)
	{
		String zeitblockIdent = null;
		for (AZKalender.Zeitblock zeitblock : Zeitbloecke)
		{
			if (zeitblock.BlockID != null && zeitblock.BlockID.equals(blockID))
			{
				zeitblockIdent = zeitblock.Ident;
				break;
			}
		}
		return zeitblockIdent;
	}
	
	/**
	 * Used by both update and delete. It removes every plan and block row of one calendar, plan
	 * rows first.
	 */
	private void removeAssignments(String kalenderIdent, SQLiteDatabase db)
	{
		String where = "KalenderIdent = ?";
		String[] whereArgs = {kalenderIdent};
		db.delete("PL_AZPlan", where, whereArgs);
		db.delete("PL_AZBloecke", where, whereArgs);
	}
	
	/**
	 * Deletes the dependent plan and block rows, the calendar header and its personnel assignments
	 * in ST_PersonalAZKalender, all by the same ident. It returns true whether or not any row
	 * existed.
	 */
	@Override
	public boolean handleDelete(JSONObject obj, SyncRequest request, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException
	{
		String ident = obj.getString("Ident");
		
		// Zuordnungen löschen
		removeAssignments(ident, db);
		
		String where = "Ident = ?";
		String[] whereArgs = {ident};
		db.delete("PL_AZKalender", where, whereArgs);
		db.delete("ST_PersonalAZKalender", "ArbeitszeitkalenderIdent = ?", whereArgs);
		
		getLstChg(obj, request);
		
		return true;
	}
	
	
	/**
	 * In-memory form of one parsed calendar: its header fields, its time blocks and one Kalender
	 * entry per month.
	 */
	public static class AZKalender
	{
		public static class Block
		{
			public Time Beginn; 
			public Time Ende;
			public boolean Folgetag;
			
			@Override
			public String toString()
			{
				return String.format("%s - %s, Folgetag: %b", Beginn, Ende, Folgetag);
			}
		}
		
		public static class Zeitblock
		{
			public String Ident;
			public String KalenderIdent;
			public Integer BlockID;
			public Time FruehesterBeginn;
			public Time SpaetestesEnde;
			public Block[] Blocks;
		}

		public String Ident;
		public String Name;
		public Integer Jahr;
		public Date LstChg;
		public Long LstChgCnt;
		
		public List<Zeitblock> Zeitbloecke = new ArrayList<Zeitblock>();
		public HashMap<String, Zeitblock> ZeitblockList;
		
		public static class Kalender
		{
			public Integer Monat;
			/**
			 * The entry at position i stands for day i+1 of Monat. It holds a time block's Index,
			 * or null when the day has no plan.
			 */
			public List<Integer> Zeiten = new ArrayList<Integer>();
		}
		
		public List<Kalender> Kalender = new ArrayList<Kalender>();
	}
}
