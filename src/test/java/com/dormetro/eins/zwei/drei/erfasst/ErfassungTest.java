/*
 * Robolectric tests that use the capture screens the way a user does. Four tests each open an
 * overview from the main menu, add a record, check the overview list, upload to the fake server of
 * TestApp.ServerRule and check the JSON that was sent. They then delete the row and check the next
 * upload. Two more tests cover scanned QR codes, which qrCode builds with a weighted checksum, and
 * the rules of the Geräte search for choosing several Geräte. The spinner property is set before
 * each test and cleared after it.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.scan.BarcodeScanner;
import com.eins.zwei.drei.erfasst.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The capture jobs Material, Geräte, Tagelohn and Nachunternehmer, from the main menu to the upload. */
@RunWith(RobolectricTestRunner.class)
public class ErfassungTest {

	/**
	 * System property that each test sets in setUp and clears in tearDown.
	 */
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Before
	public void setUp() {
		// Spinners report a selection as on a device (after layout), not at once from setSelection
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void tearDown() {
		// Cleared so the setting does not carry over into other test classes run in the same JVM.
		System.clearProperty(REAL_SPINNER);
	}

	/** Opens the overview behind a main menu button and its capture screen ("Hinzufügen"). */
	private <T extends Activity> T open(int menuButton, Class<? extends UebersichtActivity> overview, Class<T> screen) {
		UebersichtActivity list = TestApp.openFromMain(menuButton, overview).get();
		// The add button of the overview starts the capture screen, which TestApp.next hands back
		// as the given type.
		list.findViewById(R.id.add).performClick();
		T opened = TestApp.next(list, screen);
		TestApp.idle();
		return opened;
	}

	/**
	 * findViewsWithText matches views whose text contains the given text, ignoring case; get(0)
	 * throws IndexOutOfBoundsException when none matches.
	 */
	private static View button(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static String selected(Activity screen, int spinner, String column) {
		// The spinners are backed by cursors, so the selected item is the cursor moved to the
		// chosen row and a column can be read from it directly.
		Cursor c = (Cursor) ((Spinner) screen.findViewById(spinner)).getSelectedItem();
		return c.getString(c.getColumnIndex(column));
	}

	private static Cursor stored(String sql) {
		// Raw query on the app's own database; the caller must close the cursor.
		return SQLiteAdapter.getInstance(TestApp.context()).getReadableDatabase().rawQuery(sql, null);
	}

	@Test
	public void materialFoundByNameAndScanStoredAndUploaded() throws Exception {
		MaterialActivity screen = open(R.id.icon_material, MaterialUebersichtActivity.class, MaterialActivity.class);

		// "Suchen" finds the material by a part of its name and selects it with its group
		button(screen, "Suchen").performClick();
		SearchActivity searchScreen = TestApp.next(screen, SearchActivity.class);
		((EditText) searchScreen.findViewById(R.id.editText1)).setText("poren");
		// "poren" matches part of "Porenbeton"; clicking the first hit must also set the material
		// group spinner, as the asserts below check.
		Shadows.shadowOf((ListView) searchScreen.findViewById(R.id.listView1)).performItemClick(0);
		TestApp.returnTo(screen, searchScreen);
		assertEquals("Mauersteine", selected(screen, R.id.spin_mataterialgruppe, "Name"));
		assertEquals("Porenbeton PP2 Planblock", selected(screen, R.id.spin_material, "Name"));

		// the scanner's barcode selects the supplier's material with its unit
		scan(screen, "4012345000016");
		assertEquals("Transportbeton C25/30 erkannt!", ShadowToast.getTextOfLatestToast());
		assertEquals("Transportbeton C25/30", selected(screen, R.id.spin_material, "Name"));
		assertEquals("m³", selected(screen, R.id.spin_einheit, "KurzName"));

		((EditText) screen.findViewById(R.id.txt_menge)).setText("7.5");
		((EditText) screen.findViewById(R.id.txt_notiz)).setText("Bodenplatte");
		TestApp.ok(screen);
		assertTrue(screen.isFinishing());
		// A fresh overview reads the stored rows, so the list proves the record was saved and not
		// only shown.
		MaterialUebersichtActivity list = Robolectric.buildActivity(MaterialUebersichtActivity.class).setup().get();
		String shown = TestApp.texts(list.findViewById(R.id.list));
		assertTrue(shown, shown.contains("Transportbeton C25/30") && shown.contains("7.5 m³") && shown.contains("Bodenplatte"));

		// The first record sent must carry the idents of the scanned material, its supplier and
		// the current Baustelle.
		JSONObject up = server.uploadAndList("erfassungsdaten/material").get(0);
		assertEquals("3b000000-0000-4000-8000-000000000001", up.getString("MaterialIdent"));
		assertEquals("11000000-0000-4000-8000-000000000001", up.getString("LieferantIdent"));
		assertEquals(TestApp.BAUSTELLE_B1, up.getString("BaustelleIdent"));
		assertEquals(7.5, up.getDouble("Menge"), 0);

		// After the row is deleted, the next upload lists nothing, so the deletion reached the
		// server as well.
		TestApp.deleteFirstRow(list);
		assertEquals("", TestApp.texts(list.findViewById(R.id.list)));
		assertTrue(server.uploadAndList("erfassungsdaten/material").isEmpty());
	}

	/** The list of the picker's page with the given name (GeraeteSearchActivity.VIEW_*). */
	private static ListView page(GeraeteSearchActivity search, String view) {
		// Fragments can be null in the manager's list; a page whose fragment is not created yet is
		// not found and fails with AssertionError.
		for (Fragment f : search.getSupportFragmentManager().getFragments()) {
			if (f != null && view.equals(f.getArguments().getString(GeraeteSearchActivity.PageFragment.VIEW_NAME)))
				return (ListView) f.getView().findViewById(R.id.list_personal);
		}
		throw new AssertionError(view + " not shown");
	}

	@Test
	public void geraetPickedStoredEditedAndUploaded() throws Exception {
		GeraeteActivity screen = open(R.id.icon_geraet, GeraeteUebersichtActivity.class, GeraeteActivity.class);
		assertEquals("<Bitte wählen>", TestApp.text(screen, R.id.txt_geraete));

		screen.findViewById(R.id.txt_geraete).performClick();
		GeraeteSearchActivity search = TestApp.next(screen, GeraeteSearchActivity.class);
		TestApp.idle();
		((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(1);
		TestApp.idle();
		TestApp.clickRow(page(search, GeraeteSearchActivity.VIEW_ALLE), "Bagger CAT 320");
		search.findViewById(R.id.btn_ok).performClick();
		TestApp.returnTo(screen, search);
		assertTrue(TestApp.text(screen, R.id.txt_geraete).startsWith("[G-100]\nBagger CAT 320"));
		// the Bagger asks for its counter
		assertEquals(View.VISIBLE, screen.findViewById(R.id.zaehlwerk_beginn).getVisibility());

		((EditText) screen.findViewById(R.id.txt_hours)).setText("8");
		((EditText) screen.findViewById(R.id.txt_zaehlwerk)).setText("1200");
		TestApp.ok(screen);
		assertTrue(screen.isFinishing());

		// Bearbeiten from the overview: the open counter gets its end
		GeraeteUebersichtActivity list = Robolectric.buildActivity(GeraeteUebersichtActivity.class).setup().get();
		TestApp.idle();
		Shadows.shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
		// Item 0 of the row's dialog is the Bearbeiten action that opens the record again.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		GeraeteActivity edit = TestApp.next(list, GeraeteActivity.class);
		// The stored counter comes back as double text, so 1200 shows as "1200.0".
		assertEquals("1200.0", TestApp.text(edit, R.id.txt_zaehlwerk));
		((EditText) edit.findViewById(R.id.txt_zaehlwerk2)).setText("1208.5");
		TestApp.ok(edit);
		assertTrue(edit.isFinishing());
		list = Robolectric.buildActivity(GeraeteUebersichtActivity.class).setup().get();
		String shown = TestApp.texts(list.findViewById(R.id.list));
		// Differenz is end minus start: 1208.5 - 1200 = 8.5.
		assertTrue(shown, shown.contains("Bagger CAT 320") && shown.contains("Differenz: 8.5"));

		JSONObject up = server.uploadAndList("erfassungsdaten/geraete").get(0);
		assertEquals("6e000000-0000-4000-8000-000000000001", up.getString("GeraetIdent"));
		// The 8 hours typed into txt_hours are sent as Anzahl.
		assertEquals(8, up.getDouble("Anzahl"), 0);
		assertEquals(1208.5, up.getDouble("ZaehlwerkEnde"), 0);

		TestApp.deleteFirstRow(list);
		assertTrue(server.uploadAndList("erfassungsdaten/geraete").isEmpty());
	}

	@Test
	public void tagelohnForPickedStaffStoredAndUploaded() throws Exception {
		TagelohnActivity screen = open(R.id.icon_tagelohn, TagelohnUebersichtActivity.class, TagelohnActivity.class);

		TestApp.pickStaff(screen, "Bernd Roth");
		assertTrue(TestApp.text(screen, R.id.txt_personal).contains("Bernd Roth"));

		TestApp.select(screen, R.id.spin_taetigkeit, "Mauerarbeiten");
		((EditText) screen.findViewById(R.id.txt_stunden)).setText("6.5");
		((EditText) screen.findViewById(R.id.txt_notiz)).setText("Keller");
		TestApp.ok(screen);
		assertTrue(screen.isFinishing());
		TagelohnUebersichtActivity list = Robolectric.buildActivity(TagelohnUebersichtActivity.class).setup().get();
		String shown = TestApp.texts(list.findViewById(R.id.list));
		assertTrue(shown, shown.contains("Roth") && shown.contains("Mauerarbeiten") && shown.contains("Keller"));

		List<JSONObject> up = server.uploadAndList("erfassungsdaten/tagelohn");
		// The server's list can hold more rows than this test adds; the picked staff member's
		// record is checked at the end of the list.
		assertEquals("9e500000-0000-4000-8000-000000000002", up.get(up.size() - 1).getString("PersonalIdent"));
		assertEquals(6.5, up.get(0).getDouble("Stunden"), 0);
		assertEquals("7a000000-0000-4000-8000-000000000001", up.get(0).getString("TaetigkeitIdent"));

		TestApp.deleteFirstRow(list);
		// Deleting one row makes the next list exactly one entry shorter.
		assertEquals(up.size() - 1, server.uploadAndList("erfassungsdaten/tagelohn").size());
	}

	@Test
	public void nachunternehmerStoredAndUploaded() throws Exception {
		NachunternehmerActivity screen = open(R.id.icon_nachunternehmer, NachunternehmerUebersichtActivity.class, NachunternehmerActivity.class);
		TestApp.select(screen, R.id.spin_nachunternehmer, "Elektro Schulz GmbH");
		TestApp.select(screen, R.id.spin_personaltypus, "Helfer");
		TestApp.select(screen, R.id.spin_bauteil, "Wände");
		TestApp.select(screen, R.id.spin_baubereich, "Erdgeschoss");
		((EditText) screen.findViewById(R.id.txt_mitarbeiter)).setText("3");
		((EditText) screen.findViewById(R.id.txt_stunden)).setText("7.5");
		TestApp.ok(screen);
		assertTrue(screen.isFinishing());
		NachunternehmerUebersichtActivity list = Robolectric.buildActivity(NachunternehmerUebersichtActivity.class).setup().get();
		String shown = TestApp.texts(list.findViewById(R.id.list));
		assertTrue(shown, shown.contains("Elektro Schulz GmbH") && shown.contains("Helfer") && shown.contains("Betonarbeiten"));

		JSONObject up = server.uploadAndList("erfassungsdaten/nachunternehmer").get(0);
		assertEquals("40000000-0000-4000-8000-000000000001", up.getString("NachunternehmerIdent"));
		assertEquals("7e000000-0000-4000-8000-000000000002", up.getString("PersonaltypIdent"));
		// The 3 typed into txt_mitarbeiter is sent as a whole number.
		assertEquals(3, up.getInt("Mitarbeiter"));

		TestApp.deleteFirstRow(list);
		assertTrue(server.uploadAndList("erfassungsdaten/nachunternehmer").isEmpty());
	}

	/** "SI-" + base64 of the ident's 16 bytes and a checksum byte + the end marker, as decodeQRtoIdentV1 reads it. */
	private static String qrCode(String ident, int checksumError, String end) {
		final int[] weight = {16, 12, 9, 7, 4, 2, 3, 11, 14, 6, 1, 5, 8, 10, 13, 15};
		// Without the dashes an ident has 32 hex digits, two for each of its 16 bytes.
		String hex = ident.replace("-", "");
		byte[] bytes = new byte[17];
		int sum = 0;
		for (int i = 0; i < 16; i++) {
			// Each pair of hex digits becomes one byte; for example "6e" gives 110.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			// & 0xFF turns the signed byte back into 0 to 255 before it is weighted by its
			// position.
			sum += weight[i] * (bytes[i] & 0xFF);
		}
		// The checksum byte is sum mod 256 plus checksumError, so any non-zero error gives a wrong
		// checksum; the byte cast wraps, so 255 + 1 is stored as 0.
		bytes[16] = (byte) (sum % 256 + checksumError);
		// 17 bytes without padding give 23 Base64 characters (15 bytes make 20, the last 2 make
		// 3), followed by the end marker.
		return "SI-" + java.util.Base64.getEncoder().withoutPadding().encodeToString(bytes) + end;
	}

	private static void scan(Activity screen, String code) {
		// Tapping scan must start BarcodeScanner for a result; the test then answers with
		// RESULT_OK and a "Barcode" extra, as BarcodeScanner itself does.
		screen.findViewById(R.id.btn_scan).performClick();
		Intent scan = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(BarcodeScanner.class.getName(), scan.getComponent().getClassName());
		Shadows.shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Barcode", code));
		TestApp.idle();
	}

	@Test
	public void geraetByQrCodeWithValidChecksumAndHoursOnly() throws Exception {
		String bagger = "6e000000-0000-4000-8000-000000000001";
		// A code ending in "-M", read where "-G" is asked for, gives null, so the end marker must
		// match the kind of screen.
		assertEquals(null, GeraeteActivity.decodeQRtoIdentV1(qrCode(bagger, 0, "-M"), "-G"));
		GeraeteActivity screen = open(R.id.icon_geraet, GeraeteUebersichtActivity.class, GeraeteActivity.class);
		TestApp.ok(screen);
		// OK with no Gerät chosen shows this toast and saves nothing.
		assertEquals("[Bitte Gerät/e wählen!]", ShadowToast.getTextOfLatestToast());
		// checksumError 1 spoils the checksum, so the code is rejected and the selection stays
		// empty.
		scan(screen, qrCode(bagger, 1, "-G"));
		assertEquals("Kein gültiger QR-Code!", ShadowToast.getTextOfLatestToast());
		assertEquals("<Bitte wählen>", TestApp.text(screen, R.id.txt_geraete));
		scan(screen, qrCode(bagger, 0, "-G"));
		assertEquals("Bagger CAT 320 erkannt!", ShadowToast.getTextOfLatestToast());
		assertTrue(TestApp.text(screen, R.id.txt_geraete).startsWith("[G-100]\nBagger CAT 320"));

		// the Bagger's hours (MANUELL) are required; its counter then is not
		TestApp.ok(screen);
		assertEquals("Bitte Stunden eingeben.", ShadowToast.getTextOfLatestToast());
		// Saving without hours must not write a row.
		Cursor rows = stored("SELECT Anzahl, ZaehlwerkBeginn FROM EZ_Geraete");
		assertEquals(0, rows.getCount());
		rows.close();
		((EditText) screen.findViewById(R.id.txt_hours)).setText("4");
		TestApp.ok(screen);
		assertTrue(screen.isFinishing());
		rows = stored("SELECT Anzahl, ZaehlwerkBeginn FROM EZ_Geraete");
		assertTrue(rows.moveToFirst());
		assertEquals(4, rows.getDouble(0), 0);
		// With hours given, the counter start stays NULL in the stored row.
		assertTrue(rows.isNull(1));
		rows.close();

		// a Material code comes as a vCard with the code in its IDENT line
		MaterialActivity material = Robolectric.buildActivity(MaterialActivity.class).setup().get();
		TestApp.idle();
		// A Material code can come inside a vCard, with lines ending in \r\n and the code in its
		// IDENT line.
		scan(material, "BEGIN:VCARD\r\nVERSION:3.0\r\nIDENT:" + qrCode("3b000000-0000-4000-8000-000000000002", 0, "-M") + "\r\nEND:VCARD");
		assertEquals("Kalksandstein KS 2DF", selected(material, R.id.spin_material, "Name"));
	}

	@Test
	public void geraeteSearchPicksAndUnpicks() throws Exception {
		GeraeteActivity screen = open(R.id.icon_geraet, GeraeteUebersichtActivity.class, GeraeteActivity.class);
		screen.findViewById(R.id.txt_geraete).performClick();
		GeraeteSearchActivity search = TestApp.next(screen, GeraeteSearchActivity.class);
		ViewPager pager = (ViewPager) search.findViewById(R.id.pager);
		// The page is looked up by name in VIEWS, so the test does not depend on the page order.
		pager.setCurrentItem(Arrays.asList(search.VIEWS).indexOf(GeraeteSearchActivity.VIEW_ALLE));
		TestApp.idle();
		ListView alle = page(search, GeraeteSearchActivity.VIEW_ALLE);
		TestApp.clickRow(alle, "Bagger CAT 320");
		TestApp.clickRow(alle, "Transporter");
		// Geräte that ask for different inputs are not captured together
		search.findViewById(R.id.btn_ok).performClick();
		// Two Geräte that ask for different inputs are refused, and the search stays open.
		assertEquals("Ausgewählte Geräte müssen einzeln erfasst werden!", ShadowToast.getTextOfLatestToast());
		assertTrue(!search.isFinishing());

		// A second click on the Bagger removes it again, so the AKTUELL page then holds only one
		// row.
		TestApp.clickRow(alle, "Bagger CAT 320");
		pager.setCurrentItem(Arrays.asList(search.VIEWS).indexOf(GeraeteSearchActivity.VIEW_AKTUELL));
		TestApp.idle();
		assertEquals(1, page(search, GeraeteSearchActivity.VIEW_AKTUELL).getCount());
		search.findViewById(R.id.btn_ok).performClick();
		TestApp.returnTo(screen, search);
		// Only the Transporter is still chosen, so it is what comes back to the capture screen.
		assertTrue(TestApp.text(screen, R.id.txt_geraete).startsWith("[G-200]\nTransporter"));
	}
}
