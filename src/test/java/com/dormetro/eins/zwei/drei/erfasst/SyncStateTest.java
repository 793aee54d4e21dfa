/*
 * Presses the sync state screen's "sync now" on a device that is logged in but has no master data
 * yet, with SyncService bound before each test. The first test stores a note and a photo and
 * syncs. It then checks that each listed master-data table has rows, that the note reached the
 * server and its row was marked synced under the server's Ident, and that the photo bytes arrived
 * unchanged. The second stores a wrong password and expects the login-failure state, screen text
 * and notification. The third hands both HTTP handlers a response that breaks off and expects
 * null.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.HttpRequestHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.WebserviceHandler;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings.SYNC_STATE;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.eins.zwei.drei.erfasst.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncStateTest {

	/** Logged in as the registration does; no master data yet. */
	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.loggedInAs(TestApp.USER, TestApp.PASSWORD);
	private final Context context = TestApp.context();

	@Before
	public void setUp() {
		// Gives the screen a running SyncService to bind, as the system would.
		TestApp.runSyncService();
	}

	/** Presses "sync now" and waits until the screen shows the given state. */
	private SyncStateActivity syncNow(String state) throws InterruptedException {
		// A new screen is built on each call; the wait ends when its state text equals the
		// expected one, and the "started" toast is checked only after that.
		SyncStateActivity screen = Robolectric.buildActivity(SyncStateActivity.class).setup().get();
		screen.findViewById(R.id.btn_sync_now).performClick();
		TestApp.waitFor(() -> state.equals(TestApp.text(screen, R.id.txt_state)));
		assertEquals("Synchronisation gestartet.", ShadowToast.getTextOfLatestToast());
		return screen;
	}

	@Test
	public void syncNowPullsAllMasterDataAndUploadsANoteAndAPhoto() throws Exception {
		SQLiteAdapter data = SQLiteAdapter.getInstance(context);
		// The returned rowid is used later to find this note's row again.
		long note = data.addNotizenEZ(null, "Bauzaun", "Bauzaun gestellt", TestApp.BAUSTELLE_B1, new Date());
		BilderAdapter.BildInfo photo = new BilderAdapter.BildInfo();
		photo.baustelleIdent = TestApp.BAUSTELLE_B1;
		photo.text = "Zaun";
		photo.filePath = new File(context.getCacheDir(), "zaun.jpg").getPath();
		// Seven bytes that begin and end with the JPEG start and end markers; the test compares
		// them byte for byte with what the server stored.
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		Files.write(new File(photo.filePath).toPath(), jpeg);
		data.addPhotoEZ(photo, null, new Date());

		// "Aktuell" is what the state field shows after a successful run.
		SyncStateActivity screen = syncNow("Aktuell");
		// the run ends with the daily clean-up
		TestApp.waitFor(() -> CommonSettings.getLastClearDate(context) > 1);
		assertEquals("Keine", TestApp.text(screen, R.id.txt_error));
		assertNotEquals("- Keine -", TestApp.text(screen, R.id.txt_date));
		assertNotEquals("-", TestApp.text(screen, R.id.txt_duration));

		SQLiteDatabase db = SQLiteAdapter.getInstance(context).getReadableDatabase();
		// Each master-data table must hold at least one row; the table name is the failure
		// message.
		for (String table : new String[] { "SY_Wetter", "ST_PersonalTypen", "ST_Personal", "ST_Teams", "ST_Baubereiche",
				"ST_Bauteile", "ST_Taetigkeiten", "ST_Einheiten", "ST_Geraete", "ST_Materialgruppen", "ST_Material",
				"ST_Nachunternehmer", "ST_Lieferanten", "ST_Kontakte", "ST_Kostentypen", "ST_Fehlarten", "ST_Elemente",
				"ST_Baustellen", "PL_AZKalender", "ST_ElementeKalender", "PL_Personalplanung" })
			assertTrue(table, DatabaseUtils.queryNumEntries(db, table) > 0);

		List<JSONObject> notes = server.uploads("erfassungsdaten/notizen");
		assertEquals(1, notes.size());
		assertEquals("Bauzaun gestellt", notes.get(0).getString("Text"));
		// The note's row now carries the Ident the server received and Synced = 1.
		try (Cursor row = db.rawQuery("SELECT Ident, Synced FROM EZ_Notizen WHERE rowid = ?", new String[] { String.valueOf(note) })) {
			assertTrue(row.moveToFirst());
			assertEquals(notes.get(0).getString("Ident"), row.getString(0));
			assertEquals(1, row.getInt(1));
		}
		// The Ident of the first photo upload is used to fetch the bytes the server stored for it.
		String photoIdent = server.uploads("erfassungsdaten/fotos").get(0).getString("Ident");
		assertArrayEquals(jpeg, server.photo(photoIdent));
		db.close();
	}

	@Test
	public void aPasswordTheServerRefusesShowsTheLoginErrorAndNotifies() throws Exception {
		// Replaces the rule's good login with a password that the server refuses.
		new SystemSettings(context).edit().setLogin(TestApp.USER, "falsch").save();

		SyncStateActivity screen = syncNow("Fehler bei Anmeldung!");
		assertEquals(SYNC_STATE.Failed_to_Login, CommonSettings.getLastUpdateState(context));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(SyncService.LOGIN_FAILED_NOTIFICATION));
	}

	/** A logo whose download breaks off midway comes back as no image, not as a cut-off one. */
	@Test
	public void aDownloadBrokenOffMidwayGivesNoImage() {
		// 100 of the announced 1000 bytes are readable before the failure; both handlers must
		// return null instead of those 100 bytes.
		assertNull(WebserviceHandler.getContentBytes(brokenOff()));
		assertNull(new HttpRequestHandler().getContentBytes(brokenOff()));
	}

	/** 100 of the 1000 announced bytes arrive, then the connection is reset. */
	private static HttpResponse brokenOff() {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setHeader("content-length", "1000");
		// SequenceInputStream yields the 100 zero bytes and then reads the second stream, which
		// throws on its first read.
		response.setEntity(new InputStreamEntity(new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("Connection reset");
			}
		}), 1000));
		return response;
	}
}
