/*
 * Captures Spesen and Lohnzulagen on a device registered and synced for TestApp.USER, so staff,
 * Baustellen and Kostentypen come from the replacement server's master data. Two tests each save
 * one entry, edit it through the pencil in the overview list, and check both the EZ_Spesen row and
 * what the upload sent to the server. The other two feed the screens values their Kostentyp
 * refuses, and check the toast, that the screen stays open and that the table is unchanged.
 * Kostentyp identities appear as literals both in SQL and in the JSON the server received.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import com.eins.zwei.drei.erfasst.R;

/** Spesen and Lohnzulagen from the main menu, and the rules of their Kostentypen. */
@RunWith(RobolectricTestRunner.class)
public class SpesenTest {

	/**
	 * Personal identity stored for the person picked as "Bernd Roth"; TagesuebersichtTest uses it
	 * too.
	 */
	static final String BERND = "9e500000-0000-4000-8000-000000000002";

	/**
	 * Each test starts with a device registered and synced for TestApp.USER.
	 */
	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void spesenCapturedEditedAndUploaded() throws Exception {
		// The overview's controller is kept so that returnTo can stop, restart and resume it
		// around each result it gets.
		ActivityController<SpesenUebersichtActivity> overview = TestApp.openFromMain(R.id.icon_ausgaben, SpesenUebersichtActivity.class);
		overview.get().findViewById(R.id.add).performClick();
		SpesenActivity spesen = TestApp.next(overview.get(), SpesenActivity.class);
		TestApp.pickStaff(spesen, "Bernd Roth");
		((Spinner) spesen.findViewById(R.id.spin_kostentypen)).setSelection(0, false); // Fahrtkosten, 0-250 km
		// Lets the spinner's selection listener run; it relabels the amount as km for this
		// Kostentyp.
		TestApp.idle();
		assertEquals("Betrag in km", TestApp.text(spesen, R.id.tv_betrag));
		((EditText) spesen.findViewById(R.id.txt_betrag)).setText("42");
		((EditText) spesen.findViewById(R.id.txt_notiz)).setText("Baustoffhandel");
		// ok waits 550 ms first, or the tap would be dropped as a double tap.
		TestApp.ok(spesen);
		TestApp.returnTo(overview, spesen);
		String list = TestApp.texts(overview.get().findViewById(R.id.list));
		// The row shows the staff number [1002], the Kostentyp and the amount as a double with its
		// unit: 42 becomes "42.0 km".
		assertTrue(list, list.contains("[1002] Bernd Roth") && list.contains("Fahrtkosten") && list.contains("42.0 km"));

		// edit the entry through its pencil
		((ListView) overview.get().findViewById(R.id.list)).getChildAt(0).findViewById(R.id.edit).performClick();
		SpesenActivity edit = TestApp.next(overview.get(), SpesenActivity.class);
		// The edit screen is filled from the stored row, so the 42 comes back as "42.0".
		assertEquals("42.0", ((EditText) edit.findViewById(R.id.txt_betrag)).getText().toString());
		((EditText) edit.findViewById(R.id.txt_betrag)).setText("55");
		TestApp.ok(edit);
		TestApp.returnTo(overview, edit);

		// Still exactly one row: the edit changed the stored entry instead of adding a second one.
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen"));
		// The row holds the edited 55, the note, Kostentyp …0002 and BAUSTELLE_B1, although no
		// Baustelle was picked on this screen.
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen WHERE PersonalIdent = '" + BERND + "' AND Betrag = 55 AND Text = 'Baustoffhandel'"
				+ " AND KostentypIdent = 'c5000000-0000-4000-8000-000000000002' AND BaustelleIdent = '" + TestApp.BAUSTELLE_B1 + "'"));
		// uploadAndList logs in, uploads what was captured, then lists what the server holds for
		// this resource.
		List<JSONObject> sent = server.uploadAndList("erfassungsdaten/spesen");
		assertEquals(1, sent.size());
		assertEquals(55.0, sent.get(0).getDouble("Betrag"), 0.001);
		assertEquals(BERND, sent.get(0).getString("PersonalIdent"));
	}

	@Test
	public void lohnzulagenCapturedEditedAndUploaded() throws Exception {
		ActivityController<SpesenUebersichtActivity> overview = TestApp.openFromMain(R.id.icon_ausgaben, SpesenUebersichtActivity.class);
		overview.get().findViewById(R.id.lohnzulagen).performClick();
		LohnzulagenActivity lohn = TestApp.next(overview.get(), LohnzulagenActivity.class);
		assertEquals("Anna Becker", TestApp.text(lohn, R.id.txt_personal)); // the user, on her Baustelle
		// With both Verpflegung and Fahrgeld checked, the Auslöse box is disabled.
		lohn.findViewById(R.id.verpflegung).performClick();
		lohn.findViewById(R.id.fahrgeld).performClick();
		assertFalse(lohn.findViewById(R.id.ausloese).isEnabled());
		((EditText) lohn.findViewById(R.id.km_betrag)).setText("35");
		TestApp.ok(lohn);
		TestApp.returnTo(overview, lohn);
		String list = TestApp.texts(overview.get().findViewById(R.id.list));
		// The overview lists the entry under the user's number [1001] with Verpflegung and the km
		// amount as "35.0 km".
		assertTrue(list, list.contains("[1001] Anna Becker") && list.contains("Verpflegung") && list.contains("35.0 km"));

		// the pencil of a Lohnzulage opens the Lohnzulagen screen with the person's values
		((ListView) overview.get().findViewById(R.id.list)).getChildAt(0).findViewById(R.id.edit).performClick();
		LohnzulagenActivity edit = TestApp.next(overview.get(), LohnzulagenActivity.class);
		assertTrue(((CheckBox) edit.findViewById(R.id.verpflegung)).isChecked());
		assertEquals("35.0", ((EditText) edit.findViewById(R.id.km_betrag)).getText().toString());
		// This tap unchecks Verpflegung, so only the Fahrgeld km value of 40 should remain live.
		edit.findViewById(R.id.verpflegung).performClick();
		((EditText) edit.findViewById(R.id.km_betrag)).setText("40");
		TestApp.ok(edit);
		TestApp.returnTo(overview, edit);

		// Only rows not flagged Geloescht are counted: exactly one remains live, of Kostentyp
		// …0005 with Betrag 40.
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen WHERE Geloescht = 0"));
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen WHERE Geloescht = 0 AND KostentypIdent = 'c5000000-0000-4000-8000-000000000005' AND Betrag = 40"));
		// The upload sends that single live entry, and its Kostentyp is …0005.
		List<JSONObject> sent = server.uploadAndList("erfassungsdaten/spesen");
		assertEquals(1, sent.size());
		assertEquals("c5000000-0000-4000-8000-000000000005", sent.get(0).getString("KostentypIdent"));
	}

	@Test
	public void spesenRefusesSecondOncePerDayEntryAndAmountAboveMaximum() throws Exception {
		// The same once-per-day Kostentyp twice for the same person on the same day: i = 0 saves
		// and finishes, i = 1 is refused and the screen stays open.
		for (int i = 0; i < 2; i++) {
			SpesenActivity spesen = Robolectric.buildActivity(SpesenActivity.class).setup().get();
			TestApp.pickStaff(spesen, "Bernd Roth");
			((Spinner) spesen.findViewById(R.id.spin_kostentypen)).setSelection(1, false); // Verpflegungspauschale
			TestApp.idle();
			TestApp.ok(spesen);
			assertEquals(i == 0, spesen.isFinishing());
		}
		assertEquals("Kostentyp ist für [Bernd, Roth] heute bereits erfasst.", ShadowToast.getTextOfLatestToast());

		// A fresh screen keeps the spinner's first Kostentyp, Fahrtkosten, whose maximum is 250
		// km.
		SpesenActivity spesen = Robolectric.buildActivity(SpesenActivity.class).setup().get();
		TestApp.pickStaff(spesen, "Bernd Roth");
		((EditText) spesen.findViewById(R.id.txt_betrag)).setText("251"); // Fahrtkosten: 0 to 250 km
		TestApp.ok(spesen);
		assertFalse(spesen.isFinishing());
		assertEquals("Wert-Angabe ist zu hoch, max. 250.0", ShadowToast.getTextOfLatestToast());
		// Only the first Verpflegungspauschale row was stored; both refusals wrote nothing.
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen"));
	}

	@Test
	public void lohnzulagenRefuseKmAndEuroOutsideKostentypRangeAndKeepWhatIsStored() throws Exception {
		// The first save stores Fahrgeld as a euro amount of 18.40.
		LohnzulagenActivity lohn = Robolectric.buildActivity(LohnzulagenActivity.class).setup().get();
		lohn.findViewById(R.id.fahrgeld).performClick();
		((EditText) lohn.findViewById(R.id.euro_betrag)).setText("18.40");
		TestApp.ok(lohn);
		assertTrue(lohn.isFinishing());

		// the stored Fahrgeld shows again; refused amounts leave it as it was
		lohn = Robolectric.buildActivity(LohnzulagenActivity.class).setup().get();
		EditText km = (EditText) lohn.findViewById(R.id.km_betrag);
		EditText euro = (EditText) lohn.findViewById(R.id.euro_betrag);
		// The reopened screen reads the stored amount back as a double, so "18.40" shows as
		// "18.4".
		assertEquals("18.4", euro.getText().toString());
		// Each row is km input, euro input and the expected toast; one field stays empty so that
		// only the other is checked against its range, which is 1 to 100 for km and 1 to 30 for
		// euro.
		String[][] refused = { { "101", "", "km Angabe ist zu hoch, max. 100.0" }, { "0.5", "", "km Angabe ist zu niedrig, mind. 1.0" },
				{ "", "30.5", "Euro Angabe ist zu hoch, max. 30.0" }, { "", "0", "Euro Angabe ist zu niedrig, mind. 1.0" } };
		for (String[] input : refused) {
			km.setText(input[0]);
			euro.setText(input[1]);
			TestApp.ok(lohn);
			assertEquals(input[2], ShadowToast.getTextOfLatestToast());
			assertFalse(lohn.isFinishing());
			// After each refusal the table still holds its one row with the first amount of 18.4.
			assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen"));
			assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen WHERE Geloescht = 0 AND Betrag = 18.4"));
		}
		// 30 is the upper bound and is accepted; the km field is still empty from the last row of
		// the table.
		euro.setText("30");
		TestApp.ok(lohn);
		assertTrue(lohn.isFinishing());
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen WHERE Geloescht = 0"));
		// The euro Fahrgeld row now has Kostentyp …0006 and Betrag 30, and no second live row was
		// added.
		assertEquals(1, TestApp.countRows("SELECT * FROM EZ_Spesen WHERE KostentypIdent = 'c5000000-0000-4000-8000-000000000006' AND Betrag = 30"));
	}
}
