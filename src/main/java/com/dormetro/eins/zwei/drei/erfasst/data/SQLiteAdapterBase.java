/*
 * Opens the app's SQLite database, either in the app's private database directory or on external
 * storage, and builds or migrates its schema for the shop-floor recording (EZ_), master data
 * (ST_), planning (PL_) and bookkeeping (TM_) tables. The constructor resolves the file path
 * before the SQLiteOpenHelper base is built. Every handle returned by getReadableDatabase or
 * getWritableDatabase is recorded, so that close() can shut those handles and any cursors in
 * mCursorList before the base class closes. Sync progress is kept as one row per table in
 * TM_TableSyncTime: getSyncState reads it and updateSyncState upserts it. Several migration steps
 * delete rows there, so that the next getSyncState for that table falls back to its defaults.
 */
package com.dormetro.eins.zwei.drei.erfasst.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * close, both database getters and both sync-state methods synchronize on this instance. onCreate
 * and onUpgrade are run by the base class from inside the overridden getters, so they also run
 * while this lock is held.
 */
public class SQLiteAdapterBase extends SQLiteOpenHelper {
	
	private static final String TAG = "SQLiteAdapter";

	/**
	 * Bumping this value makes the base class call onUpgrade on existing installs. Each new
	 * version needs its own `if (oldVersion < N)` block there, plus the same schema change in
	 * onCreate so that new installs match. For example, a device at 105 runs the blocks for 106
	 * through 110 in order.
	 */
	private static final int DATABASE_VERSION = 110;
	/**
	 * Used as the bare helper name when no data-storage setting exists, so the file lands in the
	 * private database directory without a suffix. It is also used as the file stem
	 * "123erfasst.db" on external storage.
	 */
	private static final String DATABASE_NAME = "123erfasst";
	
	/**
	 * Locale.US keeps digits and separators ASCII whatever the device locale is. These instances
	 * are shared and static, and SimpleDateFormat keeps working state inside the instance, so
	 * concurrent use from several threads needs outside synchronization.
	 */
	public static final SimpleDateFormat DateFormatterDE= new SimpleDateFormat("dd.MM.yyyy",Locale.US);
	public static final SimpleDateFormat DateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
	/**
	 * Read together with DateFormatterDE by the 107 migration. That step parses old dd.MM.yyyy
	 * hiring dates and writes them back as yyyy-MM-dd, for example "24.03.2015" becomes
	 * "2015-03-24".
	 */
	public static final SimpleDateFormat DateFormatterISO = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat TimeFormatter = new SimpleDateFormat("HH:mm",Locale.US);

    /**
     * Plain pattern strings for callers that build their own formatters. DATETIME_FORMAT_NATIVE is
     * the same pattern as DateTimeFormatter, and DATE_FORMAT_ISO is the same as DateFormatterISO.
     */
    public static final String DATE_FORMAT_ISO = "yyyy-MM-dd";
	public static final String DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss.SSS";
    public static final String DATETIME_FORMAT_NATIVE = "yyyy.MM.dd HH:mm:ss";
	public static final String DATETIME_FORMAT2 = "dd.MM.yyyy HH:mm:ss";
	public static final String DATE_FORMAT = "dd.MM.yyyy";
	public static final String TIME_FORMAT = "HH:mm";
	
	/**
	 * Read once from SystemSettings in the constructor. It is public and writable and is not
	 * refreshed later, so a changed setting only shows up in a newly built adapter.
	 */
	public String mErfasserIdent = null; 
	
	private Context mContext;
	
	/**
	 * Only null-ness of getDataStorage() is tested; a non-null value is then replaced by the
	 * external storage root plus "/Android/data/<package>/<name>.db". For example, package com.x
	 * gives ".../Android/data/com.x/123erfasst.db". With a null setting the bare name is returned,
	 * and SQLiteOpenHelper resolves it in private storage. The method is static because the
	 * constructor must pass the path to super before the instance exists.
	 */
	private static synchronized String getDatabaseStoragePath(String path, Context context)
	{
		SystemSettings settings = new SystemSettings(context);
		
		String fullpath = settings.getDataStorage();
		if (fullpath != null)
		{			
			// When external storage is not mounted, an SQLiteException is thrown. It propagates
			// out of the constructor and out of clear, so no adapter is built at all.
			String cardState = Environment.getExternalStorageState();
			if (!cardState.equals(Environment.MEDIA_MOUNTED))
			{
				throw new SQLiteException("SD-Card removed.");
			}
            fullpath = Environment.getExternalStorageDirectory().toString();
            fullpath += "/Android/data/" + context.getPackageName();
			// The app folder on the card may not exist yet; the database is not opened without it.
			new File(fullpath).mkdirs();
			fullpath += "/" + path + ".db";

            path = fullpath;
		}
		
		return path;
	}
	
	/**
	 * The path is resolved inside the super(...) argument list because the base constructor call
	 * must come first. Any SQLiteException from getDatabaseStoragePath therefore aborts
	 * construction.
	 */
	public SQLiteAdapterBase(Context context)
	{		
		super(context, getDatabaseStoragePath(DATABASE_NAME, context) , null, DATABASE_VERSION);
		
		mContext=context;
		SystemSettings settings = new SystemSettings(context);
		mErfasserIdent = settings.getUserIdent();
		
	}
	
	/**
	 * A HashSet, so the same handle returned on repeated getter calls is stored once. Both
	 * collections are protected, so subclasses can add to them. close() empties both.
	 */
	protected HashSet<SQLiteDatabase> mDbInstances = new HashSet<>();
	protected List<Cursor> mCursorList = new ArrayList<>();

	/**
	 * Cursors are closed first, then the recorded database handles, and super.close() runs last.
	 * Any exception in the two loops is caught, so the base class close still runs.
	 */
	@Override
	public synchronized void close() {
		
		try
		{
			for(Cursor cur : mCursorList)
			{
				if(cur != null && !cur.isClosed())
					cur.close();
			}			
			mCursorList.clear();			
			
			for(SQLiteDatabase dbInstance : mDbInstances)
			{
				if(dbInstance != null && dbInstance.isOpen())
				{
					dbInstance.close();
				}
			}
			mDbInstances.clear();
		}
		catch(Exception ex)
		{
			//Fehler auf SQL-Layer ignorieren ...
		}
		
		super.close();
	}

    /**
     * Uses the same path resolution as the constructor, so it deletes the file the helper would
     * open under the current settings. It returns Context.deleteDatabase's result and does nothing
     * to open adapters or their handles.
     */
    public synchronized static boolean clear(Context ctx)
    {
    	return ctx.deleteDatabase(getDatabaseStoragePath(DATABASE_NAME, ctx));
    }
	
	/**
	 * Records the handle so that close() can close it. The base call may trigger onCreate or
	 * onUpgrade the first time it opens the file.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		mDbInstances.add(db);
		return db;
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		mDbInstances.add(db);		
		return db;
		
	}
	
	public Context getContext() {
		return mContext;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try
		{
			// Erfassung
			db.execSQL("CREATE TABLE EZ_Notizen 		 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, Title TEXT, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE EZ_Leistungen 		 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, BauteilIdent TEXT, BaubereichIdent TEXT, TaetigkeitIdent TEXT, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE EZ_Material 		 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, LieferantIdent TEXT, MaterialgruppeIdent TEXT, MaterialIdent TEXT, Menge REAL, EinheitIdent TEXT, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE EZ_Wetter 			 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, Zeit DATE, WetterIdent TEXT, Temperatur REAL, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE EZ_Geraete 		 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, GeraetIdent TEXT, Anzahl REAL, AutomatischeStunden BOOLEAN DEFAULT 0, ZaehlwerkBeginn REAL, ZaehlwerkEnde REAL, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE EZ_Nachunternehmer  (Ident TEXT, Datum DATE, BaustelleIdent TEXT, NachunternehmerIdent TEXT, PersonalTypIdent TEXT, BauteilIdent TEXT, BaubereichIdent TEXT, TaetigkeitIdent TEXT, AnzahlMitarbeiter NUMERIC, AnzahlStunden REAL, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			// Unlike the other EZ_ tables it also carries Fa* time and geo columns and the flags
			// Feierabend, Angemeldet (default 1) and FolgetagBuchung. Beginn and Ende are TEXT,
			// not DATE.
			db.execSQL("CREATE TABLE EZ_Personalzeiten	 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, GeraetIdent TEXT, BauteilIdent TEXT, BaubereichIdent TEXT, TaetigkeitIdent TEXT, PersonalIdent TEXT, Beginn TEXT, Ende TEXT, FolgetagBuchung BOOL DEFAULT 0, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, FaZeitpunkt DATE, FaGeoLat NUMERIC, FaGeoLong NUMERIC, FaGeoRadius NUMERIC, Feierabend BOOLEAN DEFAULT 0, ErfasserIdent TEXT, Text TEXT, Angemeldet BOOLEAN DEFAULT 1, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE EZ_Tagelohn 		 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, BauteilIdent TEXT, BaubereichIdent TEXT, TaetigkeitIdent TEXT, PersonalIdent TEXT, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, AnzahlStunden REAL, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			// Keeps a separate ImageSynced flag next to Synced, so the row and its image file are
			// tracked apart.
			db.execSQL("CREATE TABLE EZ_FotoDokumentation(Ident TEXT, Datum DATE, BaustelleIdent TEXT, BauteilIdent TEXT, BaubereichIdent TEXT, FilePath TEXT, Text TEXT, Thumbnail BLOB, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, ErfasserIdent TEXT, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0, ImageSynced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE EZ_Spesen 			 (Ident TEXT, Datum DATE, BaustelleIdent TEXT, PersonalIdent TEXT, KostentypIdent TEXT, Betrag NUMERIC, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			db.execSQL("CREATE TABLE LV_Abwesenheiten 	 (Ident TEXT, Datum DATE, PersonalIdent TEXT, FehlartIdent TEXT, ZeitTyp TEXT, ZeitWert NUMERIC, Text TEXT, ErZeitpunkt DATE, ErGeoLat NUMERIC, ErGeoLong NUMERIC, ErGeoRadius NUMERIC, ErfasserIdent TEXT, AeZeitpunkt DATE, AeGeoLat NUMERIC, AeGeoLong NUMERIC, AeGeoRadius NUMERIC, Geloescht BOOLEAN DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC, Synced BOOLEAN DEFAULT 0);");
			
			// Each recording table gets one index on Datum and one on Ident. Neither index is
			// UNIQUE, so the schema allows several rows with the same Ident.
			db.execSQL("CREATE INDEX IDX_EZ_Notizen_Datum ON EZ_Notizen (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Leistungen_Datum ON EZ_Leistungen (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Material_Datum ON EZ_Material (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Wetter_Datum ON EZ_Wetter (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Geraete_Datum ON EZ_Geraete (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Nachunternehmer_Datum ON EZ_Nachunternehmer (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Personalzeiten_Datum ON EZ_Personalzeiten (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Tagelohn_Datum ON EZ_Tagelohn (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_FotoDokumentation_Datum ON EZ_FotoDokumentation (Datum)");
			db.execSQL("CREATE INDEX IDX_EZ_Spesen_Datum ON EZ_Spesen (Datum)");
			db.execSQL("CREATE INDEX IDX_LV_Abwesenheiten_Datum ON LV_Abwesenheiten (Datum)");
			
			db.execSQL("CREATE INDEX IDX_EZ_Notizen_Ident ON EZ_Notizen (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Leistungen_Ident ON EZ_Leistungen (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Material_Ident ON EZ_Material (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Wetter_Ident ON EZ_Wetter (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Geraete_Ident ON EZ_Geraete (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Nachunternehmer_Ident ON EZ_Nachunternehmer (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Personalzeiten_Ident ON EZ_Personalzeiten (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Tagelohn_Ident ON EZ_Tagelohn (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_FotoDokumentation_Ident ON EZ_FotoDokumentation (Ident)");
			db.execSQL("CREATE INDEX IDX_EZ_Spesen_Ident ON EZ_Spesen (Ident)");
			db.execSQL("CREATE INDEX IDX_LV_Abwesenheiten_Ident ON LV_Abwesenheiten (Ident)");

            // Stammdaten
            db.execSQL("CREATE TABLE ST_Elemente		 (Ident TEXT, ParentIdent TEXT, Typ TEXT, Position INTEGER, HID TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);");
            db.execSQL("CREATE TABLE ST_Baustellen 				 (Ident TEXT, ElementIdent TEXT, ID TEXT, ProjektID TEXT, Name TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, GeoLat REAL, GeoLong REAL, GeoRadius REAL, BauStartDatum DATE, BauEndeDatum DATE, Status INTEGER, Betreff TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_BaustellenArbeitszeiten  (BaustelleIdent TEXT, Wochentag INTEGER, Beginn DATETIME, Ende DATETIME);");
			db.execSQL("CREATE TABLE ST_BaustellenBaubereiche 	 (BaustelleIdent TEXT, BaubereichIdent TEXT);");
			db.execSQL("CREATE TABLE ST_BaustellenBauteile 		 (BaustelleIdent TEXT, BauteilIdent TEXT);");
			db.execSQL("CREATE TABLE ST_BaustellenLieferanten 	 (BaustelleIdent TEXT, LieferantIdent TEXT);");
			db.execSQL("CREATE TABLE ST_BaustellenNachunternehmer(BaustelleIdent TEXT, NachunternehmerIdent TEXT);");
			db.execSQL("CREATE TABLE ST_BaustellenPersonal 		 (BaustelleIdent TEXT, PersonalIdent TEXT);");
			db.execSQL("CREATE TABLE ST_BaustellenTeams 		 (BaustelleIdent TEXT, TeamIdent TEXT);");
			db.execSQL("CREATE TABLE ST_BaustellenTaetigkeiten 	 (BaustelleIdent TEXT, TaetigkeitIdent TEXT);");
			db.execSQL("CREATE TABLE ST_BaustellenKontakte		 (BaustelleIdent TEXT, KontaktIdent TEXT, AnsprechpartnerIdent TEXT, Adresskreis TEXT);");
			db.execSQL("CREATE TABLE ST_Baubereiche				 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Bauteile 				 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Einheiten 				 (Ident TEXT, ID TEXT, Name TEXT, KurzName TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Fehlarten				 (Ident TEXT, ID TEXT, Name TEXT, Typ TEXT, MobilVerfuegbar BOOL DEFAULT 1, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Geraete					 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, Alternativname TEXT, Herstellername TEXT, IstFahrzeug BOOLEAN DEFAULT 0, KfzKennzeichen TEXT, Einheit TEXT, MobilVerfuegbar BOOL DEFAULT 1, Zeiterfassung BOOL DEFAULT 1, AbfrageTagesstunden BOOL DEFAULT 1, TagesstundenEingabeTyp TEXT DEFAULT 'FREI', AbfrageZaehlwerk BOOL DEFAULT 0, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_GeraeteTaetigkeiten 	 (GeraetIdent TEXT, TaetigkeitIdent TEXT);");
			db.execSQL("CREATE TABLE ST_Kostentypen 			 (Ident TEXT, ID TEXT, Name TEXT, Typ TEXT, EinmalProTag BOOL, Einheit TEXT, Minimum NUMERIC, Maximum NUMERIC, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_KostentypenElemente		 (KostentypIdent TEXT, ElementIdent TEXT);");
			db.execSQL("CREATE TABLE ST_Kontakte				 (Ident TEXT, ID TEXT, Name TEXT, ElementIdent TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, RegionIdent TEXT, Telefon TEXT, Fax TEXT, Mobil Text, Email TEXT, WWW TEXT, Logo BLOB, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_KontakteAnsprechpartner	 (Ident TEXT, KontaktIdent TEXT, Funktion TEXT, Vorname TEXT, Nachname TEXT, Telefon TEXT, Email TEXT);");
			db.execSQL("CREATE TABLE ST_Lieferanten 			 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, Telefon TEXT, Fax TEXT, Mobil Text, Email TEXT, WWW TEXT, Logo BLOB, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_LieferantenMaterialien 	 (LieferantIdent TEXT, MaterialgruppeIdent TEXT);");
			db.execSQL("CREATE TABLE ST_Materialgruppen			 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Nachunternehmer 		 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, Telefon TEXT, Fax TEXT, Mobil Text, Email TEXT, WWW TEXT, Logo BLOB, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_NachunternehmerPersonalTypen (NachunternehmerIdent TEXT, PersonalTypIdent TEXT);");
			db.execSQL("CREATE TABLE ST_NachunternehmerTaetigkeiten (NachunternehmerIdent TEXT, TaetigkeitIdent TEXT);");
			db.execSQL("CREATE TABLE ST_Personal 				 (Ident TEXT, ElementIdent TEXT, ID TEXT, Vorname TEXT, Nachname TEXT, PersonalTypIdent TEXT, Aktiv BOOLEAN DEFAULT 1, MobilVerfuegbar BOOLEAN DEFAULT 1, Einstellungsdatum DATE, Austrittsdatum DATE DEFAULT NULL, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_PersonalTypen 			 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Taetigkeiten 			 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, Sondertaetigkeit BOOLEAN DEFAULT 0, AktivZeitraum INTEGER DEFAULT 4095, Leistungserfassung BOOLEAN DEFAULT 1, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Material		 		 (Ident TEXT, ID TEXT, Name TEXT, MaterialgruppeIdent TEXT, EinheitIdent TEXT, Barcode TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_Teams 					 (Ident TEXT, ElementIdent TEXT, ID TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);");
			db.execSQL("CREATE TABLE ST_TeamPersonal 			 (TeamIdent TEXT, PersonalIdent TEXT);");
			db.execSQL("CREATE TABLE ST_TeamGeraete				 (TeamIdent TEXT, GeraetIdent TEXT);");

            // System
			db.execSQL("CREATE TABLE SY_Wetter 					 (Ident TEXT, Name TEXT, LstChg DATE, LstChgCnt NUMERIC);");

            // Indizes (zeilten werden von links nach rechts genutzt!)...
			db.execSQL("CREATE INDEX IDX_ST_Baustellen_Ident_ElementIdent ON ST_Baustellen (Ident, ElementIdent)");
			// Most link tables are indexed on the column they are looked up by. A few, such as
			// ST_BaustellenPersonal, ST_TeamPersonal and ST_TeamGeraete, are indexed on both
			// sides.
			db.execSQL("CREATE INDEX IDX_ST_BaustellenArbeitszeiten_BaustelleIdent ON ST_BaustellenArbeitszeiten (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenBaubereiche_BaustelleIdent ON ST_BaustellenBaubereiche (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenBauteile_BaustelleIdent ON ST_BaustellenBauteile (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenLieferanten_BaustelleIdent ON ST_BaustellenLieferanten (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenNachunternehmer_BaustelleIdent ON ST_BaustellenNachunternehmer (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenPersonal_BaustelleIdent ON ST_BaustellenPersonal (BaustelleIdent)");
            // This index and the ones at the end of this group were added to existing installs by
            // the 110 step. Their names must stay identical here and there.
            db.execSQL("CREATE INDEX IDX_ST_BaustellenPersonal_PersonalIdent ON ST_BaustellenPersonal (PersonalIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenTeams_BaustelleIdent ON ST_BaustellenTeams (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenTaetigkeiten_BaustelleIdent ON ST_BaustellenTaetigkeiten (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_BaustellenKontakte_BaustelleIdent ON ST_BaustellenKontakte (BaustelleIdent)");
			db.execSQL("CREATE INDEX IDX_ST_Baubereiche_Ident ON ST_Baubereiche (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Bauteile_Ident ON ST_Bauteile (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Einheiten_Ident ON ST_Einheiten (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Fehlarten_Ident ON ST_Fehlarten (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Geraete_Ident ON ST_Geraete (Ident)");
            db.execSQL("CREATE INDEX IDX_ST_Geraete_MobilVerfuegbar ON ST_Geraete (MobilVerfuegbar)");
            db.execSQL("CREATE INDEX IDX_ST_GeraeteTaetigkeiten_GeraetIdent ON ST_GeraeteTaetigkeiten (GeraetIdent)");
			db.execSQL("CREATE INDEX IDX_ST_Kostentypen_Ident ON ST_Kostentypen (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Kontakte_Ident ON ST_Kontakte (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Lieferanten_Ident ON ST_Lieferanten (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Materialgruppen_Ident ON ST_Materialgruppen (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Nachunternehmer_Ident ON ST_Nachunternehmer (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Personal_Ident ON ST_Personal (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_PersonalTypen_Ident ON ST_PersonalTypen (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Taetigkeiten_Ident ON ST_Taetigkeiten (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Material_Ident ON ST_Material (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Teams_Ident ON ST_Teams (Ident)");
			db.execSQL("CREATE INDEX IDX_SY_Wetter_Ident ON SY_Wetter (Ident)");

			db.execSQL("CREATE INDEX IDX_ST_TeamPersonal_PersonalIdent ON ST_TeamPersonal (PersonalIdent)");
			db.execSQL("CREATE INDEX IDX_ST_TeamPersonal_TeamIdent ON ST_TeamPersonal (TeamIdent)");
			db.execSQL("CREATE INDEX IDX_ST_TeamGeraete_GeraetIdent ON ST_TeamGeraete (GeraetIdent)");
			db.execSQL("CREATE INDEX IDX_ST_TeamGeraete_TeamIdent ON ST_TeamGeraete (TeamIdent)");

			db.execSQL("CREATE INDEX IDX_ST_Elemente_Ident ON ST_Elemente (Ident)");
            db.execSQL("CREATE INDEX IDX_ST_Elemente_HID ON ST_Elemente (HID)");

            db.execSQL("CREATE INDEX IDX_ST_Personal_MobilVerfuegbar ON ST_Personal (MobilVerfuegbar )");


// Planung
			db.execSQL("CREATE TABLE PL_AZKalender (Ident TEXT, Name Text, Jahr INTEGER, LstChg DATE, LstChgCnt NUMERIC)");
			// Created here with FruehesterBeginn and SpaetestesEnde. Installs that come from
			// version 100 get the table from the 101 step and these two columns only from the 108
			// step.
			db.execSQL("CREATE TABLE PL_AZBloecke (Ident TEXT, BlockID INTEGER, KalenderIdent TEXT, FruehesterBeginn TEXT, SpaetestesEnde TEXT, Beginn01 TEXT, Ende01 TEXT, Beginn02 TEXT, Ende02 TEXT, Beginn03 TEXT, Ende03 TEXT, Beginn04 TEXT, Ende04 TEXT, Beginn05 TEXT, Ende05 TEXT)");
			db.execSQL("CREATE TABLE PL_AZPlan (Datum DATE, KalenderIdent TEXT, ZeitblockIdent TEXT)");

			db.execSQL("CREATE TABLE ST_PersonalAZKalender (PersonalIdent TEXT, ArbeitszeitkalenderIdent TEXT, Jahr INTEGER)");
			// Includes Jahr; older installs receive it through the 102 step.
			db.execSQL("CREATE TABLE ST_ElementeKalender (Ident TEXT, ElementIdent TEXT, PersonalKalenderIdent TEXT, Jahr INTEGER, LstChg DATE, LstChgCnt NUMERIC)");

			db.execSQL("CREATE INDEX IDX_PL_AZPlan_Datum ON PL_AZPlan (Datum)");

			// Both indexes lead with Datum. Queries filtering on Datum, alone or together with the
			// second column, can use them; a filter on PersonalIdent or BaustelleIdent alone
			// cannot.
			db.execSQL("CREATE TABLE PL_Personalplanung (Ident TEXT, Typ TEXT, Datum DATE, BaustelleIdent TEXT, PersonalIdent TEXT, GeraetIdent TEXT, TeamIdent TEXT, LstChg DATE, LstChgCnt NUMERIC)");
			db.execSQL("CREATE INDEX PL_Personalplanung_Personal_Datum ON PL_Personalplanung (Datum, PersonalIdent)");
			db.execSQL("CREATE INDEX PL_Personalplanung_Baustelle_Datum ON PL_Personalplanung (Datum, BaustelleIdent)");

// Zeiterfassung
			db.execSQL("CREATE TABLE TM_AktivesPersonal (BaustelleId INTEGER, PersonalId INTEGER, IsOut BOOL, ErfasserId INTEGER);");
			db.execSQL("CREATE TABLE TM_AngemeldetesPersonal (PersonalId INTEGER, Datum DATE);");
			db.execSQL("CREATE INDEX IDX_TM_AngemeldetesPersonal_PersonalId ON TM_AngemeldetesPersonal (PersonalId, Datum DESC)");

// Sync/Update
            db.execSQL("CREATE TABLE TM_TableSyncTime (TableName TEXT UNIQUE, RequestType TEXT, LastChangeCount NUMERIC, LastChangeDate DATE);");
            db.execSQL("CREATE INDEX IDX_TM_TableSyncTime_TableName ON TM_TableSyncTime (TableName)");

		} catch(Exception e) {
			// Logged and swallowed, which is why a partial schema still counts as created.
			Log.e(TAG, "An error occured while creating table.", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if(oldVersion < 101)
            dbUpdate100to101(db);

        if(oldVersion < 102) {
            // After adding the column, the sync row for ST_ElementeKalender is deleted, so
            // getSyncState for it returns change count 0 and the default date again.
            db.execSQL("ALTER TABLE ST_ElementeKalender ADD Jahr INTEGER");
            db.delete("TM_TableSyncTime", "TableName = ?", new String[]{"ST_ElementeKalender"});
        }

        if(oldVersion < 103) {
            // Existing ST_Geraete rows read the DEFAULT 1 for both new columns. The deleted sync
            // row resets that table's sync state.
            db.execSQL("ALTER TABLE ST_Geraete ADD MobilVerfuegbar BOOL DEFAULT 1");
            db.execSQL("ALTER TABLE ST_Geraete ADD Zeiterfassung BOOL DEFAULT 1");
            db.delete("TM_TableSyncTime", "TableName = ?", new String[]{"ST_Geraete"});
        }

		if(oldVersion < 104)
			dbUpdate103to104(db);

		if(oldVersion < 105) {
            // ST_GeraeteTaetigkeiten is created and indexed in the same block, so the CREATE TABLE
            // must stay before the CREATE INDEX.
            db.execSQL("ALTER TABLE EZ_Geraete ADD AutomatischeStunden BOOLEAN DEFAULT 0");
            db.execSQL("ALTER TABLE EZ_Personalzeiten ADD GeraetIdent TEXT");
            db.execSQL("CREATE TABLE ST_GeraeteTaetigkeiten (GeraetIdent TEXT, TaetigkeitIdent TEXT)");
            db.execSQL("CREATE INDEX IDX_ST_ST_GeraeteTaetigkeiten_GeraetIdent ON ST_GeraeteTaetigkeiten (GeraetIdent)");
            db.delete("TM_TableSyncTime", "TableName = ?", new String[]{"ST_Geraete"});
        }

        if(oldVersion < 106)
			dbUpdate105to106(db);

		if(oldVersion < 107) {
			// Existing personnel rows get NULL for Austrittsdatum.
			db.execSQL("ALTER TABLE ST_Personal ADD Austrittsdatum DATE DEFAULT NULL");

			// Each row is read by its rowid, which identifies the physical row even when Ident
			// values repeat.
			Cursor c = db.query("ST_Personal", new String[]{"Einstellungsdatum", "rowid"}, null, null, null, null, null);
			try{

				// One ContentValues is reused for every row. Each pass either puts a value or puts
				// null under the same key, so nothing from the previous row carries over.
				ContentValues values = new ContentValues();
				while (c.moveToNext()) {
					try {
						// Update date string format for existing values
						// Values in an unsupported format throw a ParseException here.
						String olddate = c.getString(0);
						// SimpleDateFormat is lenient by default, so an out-of-range day rolls
						// over; for example, "32.01.2015" is stored as "2015-02-01". A NULL column
						// yields a null string, and it ends up in the catch branch below.
						Date date = DateFormatterDE.parse(olddate);
						values.put("Einstellungsdatum", DateFormatterISO.format(date));
					} catch (ParseException | NullPointerException e) {
						e.printStackTrace();
						// Unparseable or missing dates become NULL instead of stopping the
						// migration.
						values.putNull("Einstellungsdatum");
					}

					db.update("ST_Personal", values, "rowid = ?", new String[]{String.valueOf(c.getLong(1))});
				}

			}finally{
				c.close();
			}

			// Resets ST_Personal's sync state, so getSyncState reports count 0 and the default
			// date for it.
			db.delete("TM_TableSyncTime", "TableName = ?", new String[]{"ST_Personal"});
		}

        if(oldVersion < 108)
        {
            // Existing rows take the declared defaults: 1 for AbfrageTagesstunden, 'FREI' for
            // TagesstundenEingabeTyp and 0 for AbfrageZaehlwerk. The new EZ_Geraete meter columns
            // start as NULL.
            db.execSQL("ALTER TABLE ST_Geraete ADD AbfrageTagesstunden BOOL DEFAULT 1");
			db.execSQL("ALTER TABLE ST_Geraete ADD TagesstundenEingabeTyp TEXT DEFAULT 'FREI'");
            db.execSQL("ALTER TABLE ST_Geraete ADD AbfrageZaehlwerk BOOL DEFAULT 0");
			db.execSQL("ALTER TABLE EZ_Geraete ADD ZaehlwerkBeginn REAL");
			db.execSQL("ALTER TABLE EZ_Geraete ADD ZaehlwerkEnde REAL");

			db.delete("TM_TableSyncTime", "TableName = ?", new String[]{"ST_Geraete"});

			// PL_AZBloecke
			db.execSQL("ALTER TABLE PL_AZBloecke ADD FruehesterBeginn TEXT");
			db.execSQL("ALTER TABLE PL_AZBloecke ADD SpaetestesEnde TEXT");

			db.execSQL("ALTER TABLE EZ_Personalzeiten ADD FolgetagBuchung BOOL DEFAULT 0");
        }
		
		if(oldVersion < 109) {
			// Identical to the onCreate definition, including both index names.
			db.execSQL("CREATE TABLE PL_Personalplanung (Ident TEXT, Typ TEXT, Datum DATE, BaustelleIdent TEXT, PersonalIdent TEXT, GeraetIdent TEXT, TeamIdent TEXT, LstChg DATE, LstChgCnt NUMERIC)");
		
			db.execSQL("CREATE INDEX PL_Personalplanung_Personal_Datum ON PL_Personalplanung (Datum, PersonalIdent)");
			db.execSQL("CREATE INDEX PL_Personalplanung_Baustelle_Datum ON PL_Personalplanung (Datum, BaustelleIdent)");
		}

		if(oldVersion < 110) {
			// All of these CREATE INDEX statements lack IF NOT EXISTS, so they rely on the index
			// names not having been created by any earlier step. The names match those in
			// onCreate.
			db.execSQL("CREATE INDEX IDX_ST_TeamPersonal_PersonalIdent ON ST_TeamPersonal (PersonalIdent)");
			db.execSQL("CREATE INDEX IDX_ST_TeamPersonal_TeamIdent ON ST_TeamPersonal (TeamIdent)");
			db.execSQL("CREATE INDEX IDX_ST_TeamGeraete_GeraetIdent ON ST_TeamGeraete (GeraetIdent)");
			db.execSQL("CREATE INDEX IDX_ST_TeamGeraete_TeamIdent ON ST_TeamGeraete (TeamIdent)");

			db.execSQL("CREATE INDEX IDX_ST_Elemente_Ident ON ST_Elemente (Ident)");
			db.execSQL("CREATE INDEX IDX_ST_Elemente_HID ON ST_Elemente (HID)");

			db.execSQL("CREATE INDEX IDX_ST_Personal_MobilVerfuegbar ON ST_Personal (MobilVerfuegbar )");

			db.execSQL("CREATE INDEX IDX_ST_BaustellenPersonal_PersonalIdent ON ST_BaustellenPersonal (PersonalIdent)");
			db.execSQL("CREATE INDEX IDX_ST_Geraete_MobilVerfuegbar ON ST_Geraete (MobilVerfuegbar)");

			db.execSQL("CREATE INDEX IDX_TM_AngemeldetesPersonal_PersonalId ON TM_AngemeldetesPersonal (PersonalId, Datum DESC)");
			db.execSQL("CREATE INDEX IDX_TM_TableSyncTime_TableName ON TM_TableSyncTime (TableName)");
		}
	}
	
	/**
	 * Adds the four Ae* columns to nine tables; EZ_Personalzeiten and EZ_FotoDokumentation are
	 * left out. Existing rows get NULL in the new columns. This method is protected, unlike the
	 * other steps, so a subclass override changes what version 106 does. ADD COLUMN throws if a
	 * column already exists, which would roll back the whole upgrade.
	 */
	protected void dbUpdate105to106(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE EZ_Notizen ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Notizen ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Notizen ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Notizen ADD AeGeoRadius NUMERIC");
        
        db.execSQL("ALTER TABLE EZ_Leistungen ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Leistungen ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Leistungen ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Leistungen ADD AeGeoRadius NUMERIC");
        
        db.execSQL("ALTER TABLE EZ_Material ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Material ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Material ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Material ADD AeGeoRadius NUMERIC");
        
        db.execSQL("ALTER TABLE EZ_Wetter ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Wetter ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Wetter ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Wetter ADD AeGeoRadius NUMERIC");
        
        db.execSQL("ALTER TABLE EZ_Geraete ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Geraete ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Geraete ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Geraete ADD AeGeoRadius NUMERIC");        

        db.execSQL("ALTER TABLE EZ_Nachunternehmer ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Nachunternehmer ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Nachunternehmer ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Nachunternehmer ADD AeGeoRadius NUMERIC");
        
        db.execSQL("ALTER TABLE EZ_Tagelohn ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Tagelohn ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Tagelohn ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Tagelohn ADD AeGeoRadius NUMERIC");
        
        db.execSQL("ALTER TABLE EZ_Spesen ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE EZ_Spesen ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE EZ_Spesen ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE EZ_Spesen ADD AeGeoRadius NUMERIC");
        
        db.execSQL("ALTER TABLE LV_Abwesenheiten ADD AeZeitpunkt DATE");
        db.execSQL("ALTER TABLE LV_Abwesenheiten ADD AeGeoLat NUMERIC");
        db.execSQL("ALTER TABLE LV_Abwesenheiten ADD AeGeoLong NUMERIC");
        db.execSQL("ALTER TABLE LV_Abwesenheiten ADD AeGeoRadius NUMERIC");
	}
	
	/**
	 * ST_Kontakte is dropped and recreated, so its rows are lost. The two new contact tables are
	 * created before the index block that indexes ST_BaustellenKontakte and ST_Kontakte. The sync
	 * row deleted here is the one for ST_Baustellen.
	 */
	private void dbUpdate103to104(SQLiteDatabase db) {
		// Update ST_Kontakte + ST_KontakteAnsprechpartner + ST_BaustellenKontakte
		db.execSQL("DROP TABLE IF EXISTS ST_Kontakte");
		db.execSQL("CREATE TABLE ST_Kontakte				 (Ident TEXT, ID TEXT, Name TEXT, ElementIdent TEXT, Strasse TEXT, PLZ TEXT, Ort TEXT, RegionIdent TEXT, Telefon TEXT, Fax TEXT, Mobil Text, Email TEXT, WWW TEXT, Logo BLOB, LstChg DATE, LstChgCnt NUMERIC);");
		
		db.execSQL("CREATE TABLE ST_KontakteAnsprechpartner	 (Ident TEXT, KontaktIdent TEXT, Funktion TEXT, Vorname TEXT, Nachname TEXT, Telefon TEXT, Email TEXT);");
		
		db.execSQL("CREATE TABLE ST_BaustellenKontakte		 (BaustelleIdent TEXT, KontaktIdent TEXT, AnsprechpartnerIdent TEXT, Adresskreis TEXT);");
			
		db.delete("TM_TableSyncTime", "TableName = ?", new String[] { "ST_Baustellen" });
		
		// Update EZ_Wetter ADD COLUMN Text
		db.execSQL("ALTER TABLE EZ_Wetter ADD Text TEXT");
		
		// update ST_Fehlarten + MobilesVerfuegbar
		db.execSQL("ALTER TABLE ST_Fehlarten ADD MobilVerfuegbar BOOL DEFAULT 1");
		// Resets ST_Fehlarten's sync state after adding the column, which existing rows read as 1.
		db.delete("TM_TableSyncTime", "TableName = ?", new String[] { "ST_Fehlarten" });
		
		// Inhaltsindizes erstellen
		db.execSQL("CREATE INDEX IDX_EZ_Notizen_Datum ON EZ_Notizen (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Leistungen_Datum ON EZ_Leistungen (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Material_Datum ON EZ_Material (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Wetter_Datum ON EZ_Wetter (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Geraete_Datum ON EZ_Geraete (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Nachunternehmer_Datum ON EZ_Nachunternehmer (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Personalzeiten_Datum ON EZ_Personalzeiten (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Tagelohn_Datum ON EZ_Tagelohn (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_FotoDokumentation_Datum ON EZ_FotoDokumentation (Datum)");
        db.execSQL("CREATE INDEX IDX_EZ_Spesen_Datum ON EZ_Spesen (Datum)");
        db.execSQL("CREATE INDEX IDX_LV_Abwesenheiten_Datum ON LV_Abwesenheiten (Datum)");
        
        db.execSQL("CREATE INDEX IDX_EZ_Notizen_Ident ON EZ_Notizen (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Leistungen_Ident ON EZ_Leistungen (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Material_Ident ON EZ_Material (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Wetter_Ident ON EZ_Wetter (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Geraete_Ident ON EZ_Geraete (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Nachunternehmer_Ident ON EZ_Nachunternehmer (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Personalzeiten_Ident ON EZ_Personalzeiten (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Tagelohn_Ident ON EZ_Tagelohn (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_FotoDokumentation_Ident ON EZ_FotoDokumentation (Ident)");
        db.execSQL("CREATE INDEX IDX_EZ_Spesen_Ident ON EZ_Spesen (Ident)");
        db.execSQL("CREATE INDEX IDX_LV_Abwesenheiten_Ident ON LV_Abwesenheiten (Ident)");
        
        db.execSQL("CREATE INDEX IDX_ST_Baustellen_Ident_ElementIdent ON ST_Baustellen (Ident, ElementIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenArbeitszeiten_BaustelleIdent ON ST_BaustellenArbeitszeiten (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenBaubereiche_BaustelleIdent ON ST_BaustellenBaubereiche (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenBauteile_BaustelleIdent ON ST_BaustellenBauteile (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenLieferanten_BaustelleIdent ON ST_BaustellenLieferanten (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenNachunternehmer_BaustelleIdent ON ST_BaustellenNachunternehmer (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenPersonal_BaustelleIdent ON ST_BaustellenPersonal (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenTeams_BaustelleIdent ON ST_BaustellenTeams (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenTaetigkeiten_BaustelleIdent ON ST_BaustellenTaetigkeiten (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_BaustellenKontakte_BaustelleIdent ON ST_BaustellenKontakte (BaustelleIdent)");
		db.execSQL("CREATE INDEX IDX_ST_Baubereiche_Ident ON ST_Baubereiche (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Bauteile_Ident ON ST_Bauteile (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Einheiten_Ident ON ST_Einheiten (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Fehlarten_Ident ON ST_Fehlarten (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Geraete_Ident ON ST_Geraete (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Kostentypen_Ident ON ST_Kostentypen (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Kontakte_Ident ON ST_Kontakte (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Lieferanten_Ident ON ST_Lieferanten (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Materialgruppen_Ident ON ST_Materialgruppen (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Nachunternehmer_Ident ON ST_Nachunternehmer (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Personal_Ident ON ST_Personal (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_PersonalTypen_Ident ON ST_PersonalTypen (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Taetigkeiten_Ident ON ST_Taetigkeiten (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Material_Ident ON ST_Material (Ident)");
		db.execSQL("CREATE INDEX IDX_ST_Teams_Ident ON ST_Teams (Ident)");
		db.execSQL("CREATE INDEX IDX_SY_Wetter_Ident ON SY_Wetter (Ident)");
		
		// PL_AZPlan Index
		db.execSQL("CREATE INDEX IDX_PL_AZPlan_Datum ON PL_AZPlan (Datum)");
	}
	
	/**
	 * Creates the planning tables in their first shape. FruehesterBeginn and SpaetestesEnde are
	 * added by the 108 step, and ST_ElementeKalender gets Jahr in the 102 step.
	 */
	private void dbUpdate100to101(SQLiteDatabase db) {
		// Arbeitszeitmodelle
		db.execSQL("CREATE TABLE PL_AZKalender (Ident TEXT, Name Text, Jahr INTEGER, LstChg DATE, LstChgCnt NUMERIC)");
		db.execSQL("CREATE TABLE PL_AZBloecke (Ident TEXT, BlockID INTEGER, KalenderIdent TEXT, Beginn01 TEXT, Ende01 TEXT, Beginn02 TEXT, Ende02 TEXT, Beginn03 TEXT, Ende03 TEXT, Beginn04 TEXT, Ende04 TEXT, Beginn05 TEXT, Ende05 TEXT)");
		db.execSQL("CREATE TABLE PL_AZPlan (Datum DATE, KalenderIdent TEXT, ZeitblockIdent TEXT)");
		db.execSQL("CREATE TABLE ST_PersonalAZKalender (PersonalIdent TEXT, ArbeitszeitkalenderIdent TEXT, Jahr INTEGER)");
		db.execSQL("CREATE TABLE ST_ElementeKalender (Ident TEXT, ElementIdent TEXT, PersonalKalenderIdent TEXT, LstChg DATE, LstChgCnt NUMERIC)");

    	// Spalten für ST_Kostentypen update
    	db.execSQL("ALTER TABLE ST_Kostentypen ADD COLUMN Typ TEXT DEFAULT 'NMRC'");
    	db.execSQL("ALTER TABLE ST_Kostentypen ADD COLUMN EinmalProTag BOOL");
    	db.execSQL("ALTER TABLE ST_Kostentypen ADD COLUMN Einheit TEXT");
    	db.execSQL("ALTER TABLE ST_Kostentypen ADD COLUMN Minimum NUMERIC");
    	db.execSQL("ALTER TABLE ST_Kostentypen ADD COLUMN Maximum NUMERIC");
    	
    	// neue Tabelle ST_KostentypenElemente
    	db.execSQL("CREATE TABLE ST_KostentypenElemente (KostentypIdent TEXT, ElementIdent TEXT);");    	
    	
    	// Sync-Zeitpunkte für ST_Personal und ST_Kostentypen zurücksetzen
    	db.delete("TM_TableSyncTime", "TableName = ?", new String[] { "ST_Personal" }); 
    	db.delete("TM_TableSyncTime", "TableName = ?", new String[] { "ST_Kostentypen" });
    	
	}
	
    /**
     * Looks up the single TM_TableSyncTime row for tableName. "rowid as _id, *" is passed as one
     * column string, and the query builder writes it into the SELECT list unchanged. When a row
     * exists, SyncName comes from the stored RequestType rather than the requestType argument.
     * When no row exists, the state keeps change count 0 and takes both names from the arguments.
     */
    public synchronized SyncRequest getSyncState(String tableName, String requestType) {
        SQLiteDatabase db = getReadableDatabase();
		SyncRequest state = new SyncRequest(requestType, tableName, 0, null);
		Cursor cur = db.query("TM_TableSyncTime", new String[] {"rowid as _id, *"},
				"TableName = ?", new String[] {tableName}, null, null,
				null);
		try {
			if (cur.moveToFirst()) {
				int collChgCount = cur.getColumnIndex("LastChangeCount");
				int colChgDate = cur.getColumnIndex("LastChangeDate");
				int colReqName = cur.getColumnIndex("RequestType");

				// The columns are located by name, so their position in the table does not matter.
				state.LastChangeCount = cur.getLong(collChgCount);
				state.SyncName = cur.getString(colReqName);
				
				// The date is stored as epoch milliseconds. A -1 written by updateSyncState for a
				// null date reads back as a Date one millisecond before the epoch, not as null.
				long dateLong = cur.getLong(colChgDate);
				java.util.Date date = new java.util.Date(dateLong);				
				state.setDate(date);
			}
			else {
				state.SyncName = requestType;
				state.TableName = tableName;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		// Normalizes the result: a negative count becomes 0. A null LastChangeDate becomes new
		// Date(90, 0, 1), which the deprecated constructor reads as year 1900+90, month 0, day 1,
		// that is 1 January 1990 at local midnight.
		if(state.LastChangeCount < 0) state.LastChangeCount = 0;
		if(state.LastChangeDate == null) state.LastChangeDate = new Date(90, 0, 1);
			
		return state;
    }
    
    /**
     * Uses the table name as the request type too, so for a missing row both SyncName and
     * TableName equal TableName.
     */
    public synchronized SyncRequest getSyncState(String TableName)
    {
    	return getSyncState(TableName, TableName);
    }

    /**
     * Upserts keyed only on TableName: the RequestType and count of an existing row are
     * overwritten by the values passed in. A null date is stored as -1. The insert runs only when
     * the update touched zero rows. The same object is returned unchanged.
     */
    public synchronized SyncRequest updateSyncState(SyncRequest state)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues nv = new ContentValues();
		nv.put("TableName", state.TableName);
		nv.put("LastChangeCount", state.LastChangeCount);
		nv.put("RequestType", state.SyncName);
		
		java.util.Date date = state.getDate(); 
		if(date != null)
			nv.put("LastChangeDate", date.getTime());
		else
			nv.put("LastChangeDate", -1);
		
		if(db.update("TM_TableSyncTime", nv, "TableName = ?", new String[] { state.TableName }) == 0)
			db.insert("TM_TableSyncTime", "", nv);
		return state;
    }
}
