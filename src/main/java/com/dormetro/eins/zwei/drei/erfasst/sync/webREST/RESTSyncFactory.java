/*
 * Synchronises the local SQLite store with a REST webservice and handles user login against it.
 * performUpload walks a fixed list of upload handlers, posting each pending local record on its
 * own and sending the deletes the handlers report. performSynchronization pages master data down
 * table by table, first changes and then deletions, keyed by a change counter held in each
 * SyncRequest. It ends by fetching staff planning for today and tomorrow when the server version
 * allows it. Both passes share mJsonHandler for HTTP, take a writable database per handler or
 * table and wrap each applied batch in a transaction, while the login methods merge the user info
 * reply with stored settings and write it back through SystemSettings.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.ISyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.WebserviceHandler;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserRights;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Synchronisations Handler für die Webserviceschnittstelle
 *
 */

public class RESTSyncFactory implements ISyncFactory {

	/**
	 * Used to build SystemSettings and SQLiteAdapter instances inside each method, so settings are
	 * read afresh on every call instead of being cached here.
	 */
	private Context mContext = null;
	/**
	 * Created once in the constructor with the login user and password read at that moment;
	 * upload, sync, image transfer and the instance login all send their requests through it.
	 */
	private JsonRESTHandler mJsonHandler = null;
	

	public RESTSyncFactory(Context context) {
		mContext = context;
		SystemSettings settings = new SystemSettings(mContext);
		String username = settings.getLoginUser();
		String password = settings.getLoginPassword();
		mJsonHandler = new JsonRESTHandler(context, username, password);
	}
	
	/**
	 * Drops both references before delegating to the superclass finaliser.
	 */
	@Override
	protected void finalize() throws Throwable {
		mContext = null;
		mJsonHandler = null;
		super.finalize();
	}

	/**
	 * Returns true only if no record got an unsuccessful response and no exception was caught. A
	 * failure for one record or handler sets the result to false, but the remaining records and
	 * handlers are still processed, in the order they are added below.
	 */
	@Override
	public boolean performUpload() {

		boolean result = true;
		String webserviceUrl = new SystemSettings(mContext).getWebserviceURL();

		// The adapter is closed in the outer finally. Each handler obtains its own writable
		// database from it and closes that database in the inner finally.
		SQLiteAdapter dba = SQLiteAdapter.getInstance(mContext);
		try {
			List<IUploadHandler> uploadHandler = new ArrayList<IUploadHandler>();
			uploadHandler.add(new EZ_NotizenUploadHandler());
			uploadHandler.add(new EZ_SpesenUploadHandler());
			uploadHandler.add(new EZ_PersonalzeitenUploadHandler());
			uploadHandler.add(new EZ_WetterUploadHandler());
			uploadHandler.add(new EZ_GeraeteUploadHandler());
			uploadHandler.add(new EZ_LeistungenUploadHandler());
			uploadHandler.add(new EZ_MaterialUploadHandler());
			uploadHandler.add(new EZ_TagelohnUploadHandler());
			uploadHandler.add(new EZ_NachunternehmerUploadHandler());
			uploadHandler.add(new EZ_FotoDokumentation());
			// LeistungsVerzeichnis Uploads
			uploadHandler.add(new LV_KrankentageUploadHandler());
			uploadHandler.add(new LV_UrlaubUploadHandler());
			uploadHandler.add(new LV_SonstigesUploadHandler());
			
			for (IUploadHandler handler : uploadHandler) {
				// This call sits outside the inner try, so an exception here skips the inner
				// catches and is handled by the outer catch, which ends the whole upload.
				SQLiteDatabase db = dba.getWritableDatabase();
				Log.i("123upload", handler.getServiceUrl());
				// Pass counter for the do-while below: rounds++ < 5 is tested after each pass with
				// the values 0 to 5, so a handler gets at most six passes.
				int rounds = 0;
				try {
					JSONArray updateItems;
					// The loop condition tests updateItems as last set by the delete query, so it
					// stops as soon as the handler returns null for deletions or the six-pass
					// limit is reached.
					do {
						// get Neueste Änderung
						JsonRESTHandler.RESTResponse resp;
						// false selects records changed locally; the call with true further down
						// selects records to delete on the server.
						updateItems = handler.getUpdateItems(db, false);
						if (updateItems != null) {
							for (int ii = 0; ii < updateItems.length(); ++ii) {

								// data object
								JSONObject data = updateItems.getJSONObject(ii);
								// Each record is sent alone, wrapped in a one-element array, so a
								// rejected record does not stop the others.
								JSONArray jsonRequest = new JSONArray();
								jsonRequest.put(data);

								resp = mJsonHandler.sendJsonRequest(webserviceUrl + handler.getServiceUrl(), jsonRequest);

								// Die Antwort ist eigentlich eine Liste von den bestätigten Datensätzen
								if (resp.isSuccess()) {
									JSONArray jsonResult = resp.getAsJSONArray();
									// The server's confirmation is applied inside a transaction,
									// so the handler's local changes for this record either all
									// commit or all roll back.
									db.beginTransaction();
									try {
										handler.handleUploadResponse(jsonResult, db, this);
										db.setTransactionSuccessful();
									} finally {
										db.endTransaction();
									}
								} else {
									// there was an error
									resp.consumeContent();
									// The failure is recorded, but the loop goes on with the next
									// record.
									result = false;
								}
							}
						}

						// delete
						updateItems = handler.getUpdateItems(db, true);
						if (updateItems != null) {
							for (int iDelete = 0; iDelete < updateItems.length(); ++iDelete) {
								JSONObject deleteData = updateItems.getJSONObject(iDelete);
								// Records without an Ident are skipped, because the delete URL
								// ends in /Ident; for Ident 42 the request goes to webserviceUrl +
								// serviceUrl + "/42".
								if (!deleteData.isNull("Ident")) {
									// send the delete Request
                                    resp = mJsonHandler.sendDeleteRequest(webserviceUrl + handler.getServiceUrl() + "/"
											+ deleteData.getString("Ident"));
									// handle Response
									if (resp.isSuccess()) {
										resp.consumeContent();
										// The handler is told to apply the delete locally only
										// after the server confirmed it, again inside its own
										// transaction.
										db.beginTransaction();
										try {
											handler.handleDeleteResponse(deleteData, db, this);
											db.setTransactionSuccessful();
										} finally {
											db.endTransaction();
										}
									} else {
										// there was an error
										resp.consumeContent();
										result = false;
									}
								}
							}
						}
						
						// Photo handlers also upload image data: uploadImages is called up to
						// eleven times (i runs from 0 to 10 inclusive), and the loop stops at the
						// first call that returns false.
						if (handler instanceof EZ_FotoDokumentation) {
							EZ_FotoDokumentation fotoHandler = (EZ_FotoDokumentation) handler;
							for (int i = 0; i <= 10; ++i) {
								if (!fotoHandler.uploadImages(db, this))
									break;
							}
						}
						// höchstens 6 Durchläufe je Handler
					} while (updateItems != null && rounds++ < 5);
				} catch (ClientProtocolException e) {
					// Any caught exception ends this handler's remaining passes and marks the run
					// failed; the loop then moves on to the next handler.
					e.printStackTrace();
					result = false;
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				} finally {
					if (db != null)
						db.close();
				}
			}
		} catch (Exception e) {
			// Reached for failures outside the per-handler try, such as building the handler list
			// or opening a handler's database; remaining handlers are skipped.
			result = false;
		} finally {
			if (dba != null)
				dba.close();
		}
		return result;
	}

	/**
	 * Runs three phases in order: changes for all listed tables, deletions for all listed tables,
	 * then staff planning if the server version is at least 3.0.9. Returns false when an exception
	 * was caught. An unsuccessful HTTP response only ends the current table's loop and leaves the
	 * result unchanged.
	 */
	@Override
	public boolean performSynchronization() {

		boolean result = true;
		String webserviceUrl = new SystemSettings(mContext).getWebserviceURL();

		// Liste mit zu den Tabellen gehörenden verwendeten Handlern 
		ArrayList<SyncRequest> requestList = new ArrayList<SyncRequest> ();
		// Maps each SyncRequest.SyncName to its handler. Each name added to requestList needs an
		// entry here, because the lookup result is used without a null check.
		HashMap<String, ISyncHandler> requestHandler = new HashMap<String, ISyncHandler>();
		SQLiteAdapter sqlAdapter = SQLiteAdapter.getInstance(mContext);
		
		try {
			// add Syncs to List
			requestList.add(sqlAdapter.getSyncState("SY_Wetter"));				// Wetterarten
			requestList.add(sqlAdapter.getSyncState("ST_PersonalTypen"));		// Personaltypen
			requestList.add(sqlAdapter.getSyncState("ST_Personal"));			// Personal
			requestList.add(sqlAdapter.getSyncState("ST_Teams"));				// Teams
			requestList.add(sqlAdapter.getSyncState("ST_Baubereiche"));			// Baubereiche
			requestList.add(sqlAdapter.getSyncState("ST_Bauteile"));			// Bauteile
			requestList.add(sqlAdapter.getSyncState("ST_Taetigkeiten"));		// Tätigkeiten // Baugewerke
			requestList.add(sqlAdapter.getSyncState("ST_Einheiten"));			// Einheiten
			requestList.add(sqlAdapter.getSyncState("ST_Geraete"));				// Geräte
			requestList.add(sqlAdapter.getSyncState("ST_Materialgruppen"));		// Materialgruppen
			requestList.add(sqlAdapter.getSyncState("ST_Material"));			// Materialien
			requestList.add(sqlAdapter.getSyncState("ST_Nachunternehmer"));		// Nachunternehmer
			requestList.add(sqlAdapter.getSyncState("ST_Lieferanten"));			// Lieferanten
			requestList.add(sqlAdapter.getSyncState("ST_Kontakte"));			// Kontakte
			requestList.add(sqlAdapter.getSyncState("ST_Kostentypen"));			// Kostentypen
			requestList.add(sqlAdapter.getSyncState("ST_Fehlarten"));			// Fehlarten
			requestList.add(sqlAdapter.getSyncState("ST_Elemente"));			// Elemente
			requestList.add(sqlAdapter.getSyncState("ST_Baustellen"));			// Baustellen
			requestList.add(sqlAdapter.getSyncState("PL_AZKalender")); 			// Arbeitszeitkalender
			requestList.add(sqlAdapter.getSyncState("ST_ElementeKalender")); 	// ElementeKalender


			// Die ServiceUrl gibt an woher die Daten kommen
			requestHandler.put("SY_Wetter", new SY_WetterartenSyncHandler());
			requestHandler.put("ST_PersonalTypen", new ST_PersonalTypenSyncHandler());
			requestHandler.put("ST_Personal", new ST_PersonalSyncHandler());
			requestHandler.put("ST_Teams", new ST_TeamsSyncHandler());
			requestHandler.put("ST_Baubereiche", new ST_BaubereichSyncHandler());
			requestHandler.put("ST_Bauteile", new ST_BauteilSyncHandler());
			requestHandler.put("ST_Taetigkeiten", new ST_TaetigkeitenSyncHandler());
			requestHandler.put("ST_Einheiten", new ST_EinheitenSyncHandler());
			requestHandler.put("ST_Geraete", new ST_GerateSyncHandler());
			requestHandler.put("ST_Materialgruppen", new ST_MaterialgruppenSyncHandler());
			requestHandler.put("ST_Material", new ST_MaterialSyncHandler());
			requestHandler.put("ST_Nachunternehmer", new ST_NachunternehmerSyncHandler());
			requestHandler.put("ST_Lieferanten", new ST_LieferantenSyncHandler());
			requestHandler.put("ST_Kontakte", new ST_KontakteSyncHandler());
			requestHandler.put("ST_Kostentypen", new ST_KostentypenSyncHandler());
			requestHandler.put("ST_Fehlarten", new ST_FehlartenSyncHandler());
			requestHandler.put("ST_Elemente", new ST_ElementeSyncHandler());
			requestHandler.put("ST_Baustellen", new ST_BaustellenSyncHandler());
			requestHandler.put("PL_AZKalender", new ST_ArbeitszeitkalenderSyncHandler());
			requestHandler.put("ST_ElementeKalender", new ST_ElementeKalenderSyncHandler());

			// Updates manuell durchführen
			for (SyncRequest syncRequest  : requestList) {
				SQLiteDatabase db = null;
				try {
					db = sqlAdapter.getWritableDatabase();
					ISyncHandler handler = requestHandler.get(syncRequest.SyncName);
					Log.i("123sync", handler.getServiceUrl());
					boolean hasResults;
					do {
						hasResults = false;
						// The counter is sent in hex with a 0x prefix: LastChangeCount 255 gives
						// 0xff, so with the default page size the query is
						// ?lstChgCnt=0xff&$top=1000.
						String lstChgCnt = Long.toHexString(syncRequest.LastChangeCount);
						String topCount = "&$top=1000";
						// Requests whose table type is ST_Baustellen are fetched 300 rows per page
						// instead of 1000.
						if (syncRequest.getTableType().equals("ST_Baustellen")) topCount = "&$top=300";
						JsonRESTHandler.RESTResponse resp = mJsonHandler.getJson(webserviceUrl + handler.getServiceUrl() + "?lstChgCnt=0x" + lstChgCnt + topCount);
						if (!resp.isSuccess()) {
							// not good
							resp.consumeContent();
							// An unsuccessful response stops this table only; result stays true
							// and the next table is tried.
							break;
						}

						JSONArray jsonData = resp.getAsJSONArray();
						// A missing or empty array leaves hasResults false, which ends the paging
						// loop for this table.
						if (jsonData != null && jsonData.length() > 0) {
							// All rows of one page commit together; an exception while handling a
							// row skips setTransactionSuccessful, so the whole page rolls back.
							db.beginTransaction(); // transaction für Sync erzeugen
							try {
								int len = jsonData.length();
								for (int i = 0; i < len; i++) {
									JSONObject obj = jsonData.getJSONObject(i);
									// hasResults is OR-ed, so once any row in the page has been
									// applied the sync state is saved after that row and after
									// each later row. While at least one row was applied, the page
									// is requested again with the counter as it then stands.
									hasResults |= handler.handleUpdate(obj, syncRequest, db, this);
									if (hasResults) { // Folge Synchronisierung nur durchführen wenn Daten erhalten wurden
										sqlAdapter.updateSyncState(syncRequest);
									}
								}
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
						}
					} while (hasResults);

				} catch (ClientProtocolException e) {
					// Protocol, IO and JSON errors end this table, mark the run failed and
					// continue with the next table; any other exception, such as one from a
					// missing handler, reaches the outer catch and ends the synchronisation with
					// false.
					e.printStackTrace();
					result = false;
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				} finally {
					if (db != null)
						db.close();
				}
			}

			// Löschungen durchführen
			requestList.clear();
			// The delete phase uses separate sync-state names with a _deletes suffix, so the
			// deletion counters advance independently of the change counters.
			requestList.add(sqlAdapter.getSyncState("SY_Wetter_deletes"));						// Wetterarten
			requestList.add(sqlAdapter.getSyncState("ST_PersonalTypen_deletes"));				// Personaltypen
			requestList.add(sqlAdapter.getSyncState("ST_Personal_deletes"));					// Personal
			requestList.add(sqlAdapter.getSyncState("ST_Teams_deletes"));						// Teams
			requestList.add(sqlAdapter.getSyncState("ST_Baubereiche_deletes"));					// Baubereiche
			requestList.add(sqlAdapter.getSyncState("ST_Bauteile_deletes"));					// Bauteile
			requestList.add(sqlAdapter.getSyncState("ST_Taetigkeiten_deletes"));				// Tätigkeiten // Baugewerke
			requestList.add(sqlAdapter.getSyncState("ST_Einheiten_deletes"));					// Einheiten
			requestList.add(sqlAdapter.getSyncState("ST_Geraete_deletes"));						// Geräte
			requestList.add(sqlAdapter.getSyncState("ST_Materialien_deletes"));					// Materialgruppen
			// ST_Materialien_deletes and ST_UnterMaterialien_deletes are served by the
			// Materialgruppen and Material handlers respectively, as mapped below.
			requestList.add(sqlAdapter.getSyncState("ST_UnterMaterialien_deletes"));
			requestList.add(sqlAdapter.getSyncState("ST_Nachunternehmer_deletes"));				// Nachunternehmer
			requestList.add(sqlAdapter.getSyncState("ST_Lieferanten_deletes"));					// Lieferanten
			requestList.add(sqlAdapter.getSyncState("ST_Kontakte_deletes"));					// Kontakte
			requestList.add(sqlAdapter.getSyncState("ST_Kostentypen_deletes"));					// Kostentypen
			requestList.add(sqlAdapter.getSyncState("ST_Fehlarten_deletes"));					// Fehlarten
			requestList.add(sqlAdapter.getSyncState("ST_Elemente_deletes"));					// Elemente
			requestList.add(sqlAdapter.getSyncState("ST_Baustellen_deletes"));					// Baustellen
			requestList.add(sqlAdapter.getSyncState("PL_AZKalender_deletes")); 					// Arbeitszeitkalender
			requestList.add(sqlAdapter.getSyncState("ST_ElementeKalender_deletes")); 			// ElementeKalender

			// The change handlers are discarded, and new instances are registered under the
			// _deletes names.
			requestHandler.clear();
			requestHandler.put("SY_Wetter_deletes", new SY_WetterartenSyncHandler());			// Wetterarten
			requestHandler.put("ST_PersonalTypen_deletes", new ST_PersonalTypenSyncHandler());	// Personaltypen
			requestHandler.put("ST_Personal_deletes", new ST_PersonalSyncHandler());			// Personal
			requestHandler.put("ST_Teams_deletes", new ST_TeamsSyncHandler());					// Teams
			requestHandler.put("ST_Baubereiche_deletes", new ST_BaubereichSyncHandler());		// Baubereiche
			requestHandler.put("ST_Bauteile_deletes", new ST_BauteilSyncHandler());				// Bauteile
			requestHandler.put("ST_Taetigkeiten_deletes", new ST_TaetigkeitenSyncHandler());	// Tätigkeiten // Baugewerke
			requestHandler.put("ST_Geraete_deletes", new ST_GerateSyncHandler());				// Geräte
			requestHandler.put("ST_Materialien_deletes", new ST_MaterialgruppenSyncHandler());	// Materialgruppen
			requestHandler.put("ST_UnterMaterialien_deletes", new ST_MaterialSyncHandler());	// Materialien
			requestHandler.put("ST_Einheiten_deletes", new ST_EinheitenSyncHandler());			// Einheiten
			requestHandler.put("ST_Nachunternehmer_deletes", new ST_NachunternehmerSyncHandler()); // Nachunternehmer
			requestHandler.put("ST_Lieferanten_deletes", new ST_LieferantenSyncHandler());		// Lieferanten
			requestHandler.put("ST_Kontakte_deletes", new ST_KontakteSyncHandler());			// Kontakte
			requestHandler.put("ST_Kostentypen_deletes", new ST_KostentypenSyncHandler());		// Kostentypen
			requestHandler.put("ST_Fehlarten_deletes", new ST_FehlartenSyncHandler());			// Fehlarten
			requestHandler.put("ST_Elemente_deletes", new ST_ElementeSyncHandler());			// Elemente
			requestHandler.put("ST_Baustellen_deletes", new ST_BaustellenSyncHandler());		// Baustellen
			requestHandler.put("PL_AZKalender_deletes", new ST_ArbeitszeitkalenderSyncHandler());	// Arbeitszeitkalender
			requestHandler.put("ST_ElementeKalender_deletes", new ST_ElementeKalenderSyncHandler());	// ElementeKalender

			// Deletes manuell durchführen
			for (SyncRequest syncRequest  : requestList) {

				SQLiteDatabase db = sqlAdapter.getWritableDatabase();
				JsonParser response = null;

				try {
					ISyncHandler handler = requestHandler.get(syncRequest.SyncName);
					boolean hasResults;
					do {
						hasResults = false;
						
						if (response != null)
							response.close();

						// get the newes changes
						String lstChgCnt = Long.toHexString(syncRequest.LastChangeCount);
						String topCount = "&$top=1000";
						if (syncRequest.getTableType().equals("ST_Baustellen")) topCount = "&$top=300";
						// Deletions come from the handler's /deleted endpoint and ask only for the
						// Ident, LstChg and LstChgCnt columns.
						JSONArray array = mJsonHandler.getJson(webserviceUrl + handler.getServiceUrl()
								+ "/deleted?lstChgCnt=0x"
								+ lstChgCnt
								+ topCount
								+ "&cols=Ident;LstChg;LstChgCnt")
								.getAsJSONArray();
						if (array != null && array.length() > 0) {
							db.beginTransaction(); // transaction für Sync erzeugen
							try {
								int len = array.length();
								for (int i = 0; i < len; i++) {
									JSONObject obj = array.getJSONObject(i);
									if (obj != null && obj != JSONObject.NULL) {
										// Same OR-and-save pattern as in the change phase, applied
										// through handleDelete.
										hasResults |= handler.handleDelete(obj, syncRequest, db, this);
										if (hasResults)
											sqlAdapter.updateSyncState(syncRequest);
									}
								}
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
						}
					} while (hasResults);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = false;
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (db != null)
						db.close();
				}
			}

		} catch (Exception e) {
			// Any exception reaching this level ends both table phases early and marks the run
			// failed; the adapter is still closed in the finally.
			result = false;
		} finally {
			if (sqlAdapter != null)
				sqlAdapter.close();
		}

		// The planning step runs whatever the earlier result was, and it reopens the adapter that
		// the finally block above closed.
		VersionNumber version = new VersionNumber(new SystemSettings(mContext).getWebserviceVersion());
		// Personalplanung nur mit Webservicadapter 3.0.9 oder höher
		if (version.compare(new int[] {3,0,9}) >= 0) {
			ISyncHandler handler = new PL_PersonalplanungSyncHandler();
			
			sqlAdapter = SQLiteAdapter.getInstance(mContext); 
			SyncRequest syncRequest = sqlAdapter.getSyncState("PL_Personalplanung");
			SyncRequest deleteRequest = sqlAdapter.getSyncState("PL_Personalplanung_delete");
			// Three states are used: syncRequest counts changes, deleteRequest counts deletions,
			// and lastSync's LastChangeDate records when a planning sync last finished.
			SyncRequest lastSync = sqlAdapter.getSyncState("PL_Personalplanung_LastSyncState");
			sqlAdapter.getSyncState("PL_Personalplanung_LastSyncState_delete");
			SQLiteDatabase db = null;
			
			Log.i("123sync", handler.getServiceUrl());
			try {
				db = sqlAdapter.getWritableDatabase();

				// Datum berechnen
				Calendar cal = Calendar.getInstance();
				// The query window runs from today to tomorrow, both dates formatted with
				// DateFormatterDE.
				String von = SQLiteAdapter.DateFormatterDE.format(cal.getTime());
				cal.add(Calendar.DATE, 1);
				String bis = SQLiteAdapter.DateFormatterDE.format(cal.getTime());
				Date now = new Date();

				boolean hasResults;

				// Änderung
				// 1. getTimestamp
				// wurde heute schon synchronisiert, dann nicht mit 0 durchführen
				if (lastSync.LastChangeDate.getDate() != now.getDate()
						|| lastSync.LastChangeDate.getMonth() != now.getMonth()
						|| lastSync.LastChangeDate.getYear() != now.getYear()) {
					// If the last finished planning sync was not on today's date (day, month and
					// year compared), the change counter is reset to 0, so today's window is
					// fetched in full. After a sync earlier the same day, the stored counter is
					// kept.
					syncRequest.LastChangeCount = 0;
				} 

				// 2. get the newes changes
				do {
					hasResults = false;
					String lstChgCnt = Long.toHexString(syncRequest.LastChangeCount);
					// The planning query puts $top=500 before the hex counter and adds the von and
					// bis dates; a counter of 26, for example, is sent as lstChgCnt=0x1a.
					JsonRESTHandler.RESTResponse resp = mJsonHandler.getJson(webserviceUrl
							+ handler.getServiceUrl() 
							+ "?$top=500&lstChgCnt=0x"
							+ lstChgCnt
							+ "&von="
							+ von + "&bis="
							+ bis);
					if (!resp.isSuccess()) {
						// not good
						resp.consumeContent();
						break;
					}

					JSONArray jsonData = resp.getAsJSONArray();
					// Unlike the table loops, an empty page leaves the change loop at once.
					if (jsonData == null || jsonData.length() <= 0) {
						break;
					}

					db.beginTransaction(); // transaction für Sync erzeugen
					try {
						int len = jsonData.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = jsonData.getJSONObject(i);
							hasResults |= handler.handleUpdate(obj, syncRequest, db, this);
							if (hasResults) { // Folge Synchronisierung nur durchführen wenn Daten erhalten wurden
								sqlAdapter.updateSyncState(syncRequest);
							}
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} while (hasResults);
				
				// Löschungen
				// 1. get the newes deletes
				JsonParser response = null;
				do {
					if (response != null)
						response.close();

					// get the newes changes
					hasResults = false;
					String lstChgCnt = Long.toHexString(deleteRequest.LastChangeCount);
					// Planning deletions use a fixed page size of 1000 and the deleteRequest
					// counter.
					JSONArray array = mJsonHandler.getJson(webserviceUrl + handler.getServiceUrl()
							+ "/deleted?$top=1000&lstChgCnt=0x"
							+ lstChgCnt
							+ "&cols=Ident;LstChg;LstChgCnt")
							.getAsJSONArray();

					if (array != null && array.length() > 0) {
						db.beginTransaction(); // transaction für Sync erzeugen
						try {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = array.getJSONObject(i);
								if (obj != null && obj != JSONObject.NULL) {
									hasResults |= handler.handleDelete(obj, deleteRequest, db, this);
									if (hasResults)
										sqlAdapter.updateSyncState(deleteRequest);
								}
							}
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				} while (hasResults);
				
				// The completion date is written only when both loops finished without a caught
				// exception. After a failure, the next run decides about the reset from the date
				// of the last successful finish.
				lastSync.LastChangeDate = new Date();
				sqlAdapter.updateSyncState(lastSync);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			} finally {
				// Both the database and the reopened adapter are closed here.
				if (db != null)
					db.close();
				if (sqlAdapter != null) 
					sqlAdapter.close();
			}
		}
		return result;
	}

	@Override
	public void syncDefaultValues() {}

	/**
	 * Fetches raw bytes from the configured webservice URL joined with subUrl; returns null for an
	 * unsuccessful response or any caught exception.
	 */
	public byte[] getImage(String subUrl) {
		SystemSettings settings = new SystemSettings(mContext);
		String webserviceUrlImage = settings.getWebserviceURL() + subUrl;
		byte[] imgRaw = null;
		try {
			JsonRESTHandler.RESTResponse response = mJsonHandler.getImage(webserviceUrlImage);
			if (response.isSuccess()) {
				imgRaw = response.getAsBytes();
			} else {
				response.consumeContent();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgRaw;
	}

	public boolean sendImage(String subUrl, byte[] data) {
		// True only for a non-null, successful response. The response is consumed in both cases,
		// and a caught exception leaves the result false.
		boolean result = false;
		try {
			SystemSettings settings = new SystemSettings(mContext);
			String webserviceUrlImage = settings.getWebserviceURL() + subUrl;
			JsonRESTHandler.RESTResponse response = mJsonHandler.sendImage(webserviceUrlImage, data);
			if (response != null && response.isSuccess()) {
				result = true;
			}
			if (response != null) {
				response.consumeContent();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// benutzer login
	@Override
	public boolean loginUser() throws Exception {
		// Logs in with the stored credentials and the current URL. On success, the value returned
		// by save() becomes the result; a null rights object (empty URL or a 401 status in the
		// response) leaves it false.
		boolean result = false;
		SystemSettings settings = new SystemSettings(mContext);
		String webserviceUrl = settings.getWebserviceURL();

		try {
			UserRights userRights = loadUserSettingsFromWebservice(settings, webserviceUrl, mJsonHandler, null);
			

			if (userRights != null) {
				// Gehe auf erfolg
				result = settings.edit()
						.setWebserviceVersion(userRights.webserviceVersion)
						.setWebserviceURL(userRights.webserviceURL)
						.setUserInfo(userRights.vorname, userRights.nachname,
								userRights.personalIdent,
								userRights.elementIdent)
						.setMenuEntries(userRights.menuPunkte)
						.setZeitaenderungSperren(userRights.zeitaendernSperren)
						.setNurBeginnEndeWechsel(userRights.nurBeginnEndeWechsel)
						.setZeitblockEndeButton(userRights.zeitblockEndeButton)
						.setRueckerfassungZeitraum(userRights.rueckerfassungZeitraum)
						.setArbeitszeitvorgabe(userRights.arbeitszeitvorgabe)
						.setErfassungsintervall(userRights.erfassungsIntervall)
						.setPersonalAnzeige(userRights.personalanzeige)
						.save();
			}
		} catch (HttpResponseException e) {
			// A 401 exception returns false. For a 301 to 303 redirect, the new URL is looked up
			// and, if it differs ignoring case, the login is retried through the static loginUser
			// with the stored credentials; the result is true only for Success.
			int scCode = e.getStatusCode();

			switch (scCode) {
			case 401: // not authorized
				break;
			case 301: // http moved permanently
			case 302: // http moved temporarily
			case 303: // http see other
				try {
					String newURL = WebserviceHandler.getRedirectURL(webserviceUrl);
					if (newURL != null && !newURL.equalsIgnoreCase(webserviceUrl)) {
						// repeat request with new URL
						webserviceUrl = newURL;
						// versuche erneut
						String user = settings.getLoginUser();
						String pass = settings.getLoginPassword();
						
						CommonSettings.SYNC_STATE state = loginUser(mContext, user, pass, webserviceUrl);
						result = (state == CommonSettings.SYNC_STATE.Success);
						break;
					}
				} catch (IOException exception) {
					// do nothing
				}

			// A redirect without a different URL, a failed redirect lookup and every other status
			// all arrive here, and the failure is reported by throwing.
			default: // sonstiger fehler
				throw new Exception("Failed to login");
			}

		} catch (ClientProtocolException e) {
			// Protocol, IO and JSON errors are logged and rethrown to the caller.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Builds UserRights from the benutzerinfo endpoint, starting from the values stored in
	 * settings and overwriting only the fields the server sends. Returns null for an empty URL or
	 * a 401 status. Any other unsuccessful response, or a reply whose first element is missing or
	 * null, throws.
	 */
	public static UserRights loadUserSettingsFromWebservice (SystemSettings settings, String webserviceUrl, JsonRESTHandler jsonHandler, String userIdent) throws ClientProtocolException, IOException, Exception, JSONException {
		UserRights result = null;
		// Prüfe ob überhaupt eine Url vorhanden ist, wenn nicht abbrechen
		if (TextUtils.isEmpty(webserviceUrl)) return result;

		// The path is appended directly, so webserviceUrl must already end with a slash; with
		// userIdent 7 the request goes to benutzerinfo/7.
		String userinfoUrl = webserviceUrl + "benutzerinfo" ;
		if (!TextUtils.isEmpty(userIdent))
			userinfoUrl = userinfoUrl + "/" + userIdent;

		JsonRESTHandler.RESTResponse response = jsonHandler.getJson(userinfoUrl);
		if (response.getStatusCode() == 401) // not authorized
			return result;

		if (!response.isSuccess()) {
			response.consumeContent();
			throw new Exception("Failed to login!");
		} 
		
		// isNull(0) is also true for an empty array, so an empty reply counts as a failed login.
		JSONArray jsonArr = response.getAsJSONArray();

		// nur wenn was drin steht
		if (jsonArr.isNull(0))
			throw new Exception("Failed to login!");

		JSONObject jsonData = jsonArr.getJSONObject(0);

		UserRights newRights = new UserRights();
		newRights.elementIdent = settings.getUserElementIdent();
		newRights.vorname = settings.getUserVorname();
		newRights.nachname = settings.getUserNachname();
		newRights.personalIdent = settings.getUserIdent();
		newRights.menuPunkte = settings.getMenuEntries();
		newRights.erfassungsIntervall = settings.getErfassungsintervall();
		newRights.zeitaendernSperren = settings.getZeitaenderungSperren();
		newRights.nurBeginnEndeWechsel = settings.getNurBeginnEndeWechsel();
		newRights.zeitblockEndeButton = settings.getZeitblockEndeButton();
		newRights.rueckerfassungZeitraum = settings.getRueckerfassungZeitraum();
		newRights.arbeitszeitvorgabe = settings.getArbeitszeitvorgabe();
		newRights.personalanzeige = settings.getPersonalAnzeige();
		// The version comes from a separate applicationinfo request, which builds its own handler
		// from the stored credentials rather than using jsonHandler's.
		newRights.webserviceVersion = webserviceVersion(jsonHandler.getContext(), webserviceUrl);
		newRights.webserviceURL = webserviceUrl;

		// Each field follows one rule: an absent key keeps the stored value, a null value resets
		// it to a default (null here, 15 for the interval), and otherwise the server value wins.
		if (jsonData.has("ElementIdent"))
			if (jsonData.isNull("ElementIdent")) newRights.elementIdent = null;
			else newRights.elementIdent = jsonData.getString("ElementIdent");

		if (jsonData.has("Vorname"))
			if (jsonData.isNull("Vorname")) newRights.vorname = null;
			else newRights.vorname = jsonData.getString("Vorname");

		if (jsonData.has("Nachname"))
			if (jsonData.isNull("Nachname")) newRights.nachname = null;
			else newRights.nachname = jsonData.getString("Nachname");

		if (jsonData.has("PersonalIdent"))
			if (jsonData.isNull("PersonalIdent")) newRights.personalIdent = null;
			else newRights.personalIdent = jsonData.getString("PersonalIdent");

		if (jsonData.has("Erfassungsintervall"))
			if (jsonData.isNull("Erfassungsintervall")) newRights.erfassungsIntervall = 15;
			else newRights.erfassungsIntervall = jsonData.getInt("Erfassungsintervall");


		if (jsonData.has("Rechte") && !jsonData.isNull("Rechte")) {				
			JSONObject rechte = jsonData.getJSONObject("Rechte");
			if (rechte.has("Mobil") && !rechte.isNull("Mobil")) {
				JSONObject mobilrechte = rechte.getJSONObject("Mobil");

				// Menu entries are read only from servers at version 2.3.8 or above; an older
				// server, or a missing or null Menue, sets the menu list to null.
				if (new VersionNumber(newRights.webserviceVersion).compare(new int[] {2,3,8}) >= 0) {
					if (mobilrechte.has("Menue") && !mobilrechte.isNull("Menue")) {
						JSONArray menurechte = mobilrechte.getJSONArray("Menue");
						newRights.menuPunkte = new ArrayList<String>();
						for (int ii = 0; ii < menurechte.length(); ++ii) {
							newRights.menuPunkte.add(menurechte.getString(ii));
						}
					}
					else {
						newRights.menuPunkte = null;
					}
				}
				else {
					newRights.menuPunkte = null;
				}

				// The absent-key and null-value rules match the top-level fields, with the
				// defaults false, 0, BAUSTELLE and ALLE.
				if (mobilrechte.has("ZeitaenderungSperren"))
					if (mobilrechte.isNull("ZeitaenderungSperren")) newRights.zeitaendernSperren = false;
					else newRights.zeitaendernSperren = mobilrechte.getBoolean("ZeitaenderungSperren");

				if (mobilrechte.has("NurBeginnEndeWechsel"))
					if (mobilrechte.isNull("NurBeginnEndeWechsel")) newRights.nurBeginnEndeWechsel = false;
					else newRights.nurBeginnEndeWechsel = mobilrechte.getBoolean("NurBeginnEndeWechsel");

				if (mobilrechte.has("ZeitblockEndeButton"))
					if (mobilrechte.isNull("ZeitblockEndeButton")) newRights.zeitblockEndeButton = false;
					else newRights.zeitblockEndeButton = mobilrechte.getBoolean("ZeitblockEndeButton");

				if (mobilrechte.has("RueckerfassungZeitraum"))
					if (mobilrechte.isNull("RueckerfassungZeitraum")) newRights.rueckerfassungZeitraum = 0;
					else newRights.rueckerfassungZeitraum = mobilrechte.getInt("RueckerfassungZeitraum");

				if (mobilrechte.has("Arbeitszeitvorgabe"))
					if (mobilrechte.isNull("Arbeitszeitvorgabe")) newRights.arbeitszeitvorgabe = "BAUSTELLE";
					else newRights.arbeitszeitvorgabe = mobilrechte.getString("Arbeitszeitvorgabe");

				if (mobilrechte.has("PersonalAnzeigen"))
					if (mobilrechte.isNull("PersonalAnzeigen")) newRights.personalanzeige = "ALLE";
					else newRights.personalanzeige = mobilrechte.getString("PersonalAnzeigen");

			}
			else {
				// A Rechte object without Mobil resets all eight listed settings, including the
				// interval of 15, to their defaults; when Rechte itself is absent or null, the
				// stored values are kept.
				newRights.menuPunkte = null;
				newRights.erfassungsIntervall = 15;
				newRights.zeitaendernSperren = false;
				newRights.nurBeginnEndeWechsel = false;
				newRights.zeitblockEndeButton = false;
				newRights.rueckerfassungZeitraum = 0;
				newRights.arbeitszeitvorgabe = "BAUSTELLE";
				newRights.personalanzeige = "ALLE";
			}				
		}

		// Erzwinge Wechsel ausgeschaltet
		if (newRights.zeitaendernSperren)
			newRights.zeitblockEndeButton = false;
		else
			newRights.nurBeginnEndeWechsel = false;

		// Before the result is returned, zeitaendernSperren makes the two options exclusive: when
		// it is true zeitblockEndeButton is forced off, otherwise nurBeginnEndeWechsel is. For
		// example, sperren, wechsel and button all true become true, true and false.
		result = newRights;

		return result;
	}


	/***
	 * Logt einen Benutzer ein
	 * @param context
	 * @param username
	 * @param pass
	 * @param webserviceUrl
	 * @return Ergebnis des Logins
	 */
	public static CommonSettings.SYNC_STATE loginUser(Context context, String username, String pass, String webserviceUrl) {

		// Starts as Failed_to_Connect, which is also returned for any caught exception or
		// unhandled status. Failed_to_Sync means no rights were loaded, for example from a 401
		// status in the response; Failed_to_Login comes from a 401 raised as
		// HttpResponseException.
		CommonSettings.SYNC_STATE result = CommonSettings.SYNC_STATE.Failed_to_Connect;

		// Make sure we have a proper complete url for the WebService Interface
		if (!webserviceUrl.endsWith("/")) {
			// The trim runs only when the trailing slash is missing, so a URL ending in api
			// becomes api/, while one already ending in a slash is left as it is.
			webserviceUrl = webserviceUrl.trim().concat("/");
		}

		try {
			// A new handler with the given credentials is used, so the credentials are tested
			// before they are stored.
			JsonRESTHandler jsonHandler = new JsonRESTHandler(context, username, pass);
			SystemSettings settings = new SystemSettings(context);
			UserRights userRights = loadUserSettingsFromWebservice(settings, webserviceUrl, jsonHandler, null);

			// Besides the rights, a successful login clears the login lock, marks the device
			// registered and stores the credentials, which the instance loginUser does not do.
			if (userRights != null) {
				// speichere neue URL und Benutzerdaten
				settings.edit()
						.setWebserviceVersion(userRights.webserviceVersion)
						.setWebserviceURL(userRights.webserviceURL)
						.setUserInfo(userRights.vorname, userRights.nachname,
								userRights.personalIdent,
								userRights.elementIdent)
						.setMenuEntries(userRights.menuPunkte)
						.setZeitaenderungSperren(userRights.zeitaendernSperren)
						.setNurBeginnEndeWechsel(userRights.nurBeginnEndeWechsel)
						.setZeitblockEndeButton(userRights.zeitblockEndeButton)
						.setRueckerfassungZeitraum(userRights.rueckerfassungZeitraum)
						.setArbeitszeitvorgabe(userRights.arbeitszeitvorgabe)
						.setErfassungsintervall(userRights.erfassungsIntervall)
						.setPersonalAnzeige(userRights.personalanzeige)
						.setIsLoginLocked(false)
						.setDeviceRegistered(true)
						.setLogin(username, pass)
						.save();
				result = CommonSettings.SYNC_STATE.Success;
			} else result = CommonSettings.SYNC_STATE.Failed_to_Sync;
		} catch (HttpResponseException e) {
			int scCode = e.getStatusCode();

			switch (scCode) {
			case 401: // not authorized
				result = CommonSettings.SYNC_STATE.Failed_to_Login;
				break;
			case 301: // http moved permanently
			case 302: // http moved temporarily
			case 303: // http see other
				try {
					// Redirects are followed by recursion as long as each lookup yields a URL that
					// differs from the current one; a failed lookup keeps Failed_to_Connect.
					String newURL = WebserviceHandler.getRedirectURL(webserviceUrl);
					if (newURL != null && !newURL.equalsIgnoreCase(webserviceUrl)) {
						// repeat request with new URL
						webserviceUrl = newURL;
						// versuche erneut
						result = loginUser(context, username, pass, webserviceUrl);
						break;
					}
				} catch (IOException exception) {
					// do nothing
				}
			}
		} catch (Exception e) {
			if (e != null)
				e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the applicationinfo endpoint and returns ApplicationVersion, or null when the call
	 * fails, the array is empty or the key is missing. As a side effect, it stores the name
	 * format.
	 */
	public static String webserviceVersion (Context context, String webserviceUrl) {
		String result = null;
		if (!webserviceUrl.endsWith("/")) {
			webserviceUrl = webserviceUrl.trim().concat("/");
		}

		SystemSettings settings = new SystemSettings(context);
		String username = settings.getLoginUser();
		String password = settings.getLoginPassword();
		// If either stored credential is empty, a fixed username and password pair from the code
		// is used instead, so the request can still be sent.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			username = "test";
			password = "test";
		}

		try {
			JsonRESTHandler jsonHandler = new JsonRESTHandler(context, username, password);
			JsonRESTHandler.RESTResponse response = jsonHandler.getJson(webserviceUrl + "applicationinfo");
			if (!response.isSuccess()) {
				response.consumeContent();
			} else {
				// Versucht System Werte zu bekommen
				JSONArray jsonArr = response.getAsJSONArray();
				if (jsonArr.length() == 0) return result;
				JSONObject jsonData = jsonArr.getJSONObject(0);

				// Three server formats map to display templates; for example, Nachname, Vorname
				// becomes {Nachname}, {Vorname}. Any other value leaves the stored format
				// unchanged.
				if (jsonData.has("Namensformat") && !jsonData.isNull("Namensformat")) {
					String namesformat = jsonData.getString("Namensformat");
					if ("Vorname Nachname".equals(namesformat)) {
						settings.edit().setNamensformat("{Vorname} {Nachname}").save();
					}
					else if ("Nachname Vorname".equals(namesformat)) {
						settings.edit().setNamensformat("{Nachname} {Vorname}").save();
					}
					else if ("Nachname, Vorname".equals(namesformat)) {
						settings.edit().setNamensformat("{Nachname}, {Vorname}").save();
					}
				}

				if (jsonData.has("ApplicationVersion"))
					result = jsonData.getString("ApplicationVersion");
			}
		}
		catch (HttpResponseException e) {
			int scCode = e.getStatusCode();

			// A 401 yields null. Statuses 301 to 303 retry recursively when the redirect URL
			// differs; a failed lookup and other statuses also yield null.
			switch (scCode) {
			case 401: // not authorized
				// do nothing
				break;
			case 301: // http moved permanently
			case 302: // http moved temporarily
			case 303: // http see other
				try {
					String newURL = WebserviceHandler.getRedirectURL(webserviceUrl);
					if (newURL != null && !newURL.equalsIgnoreCase(webserviceUrl)) {
						// repeat request with new URL
						webserviceUrl = newURL;
						// versuche erneut
						result = webserviceVersion(context, webserviceUrl);
					}
				} catch (IOException exception) {
					// do nothing
				}
			}
		} catch (Exception e) {
			if (e != null)
				e.printStackTrace();
		}

		return result;
	}

	@Override
	public void logout() {}
}
