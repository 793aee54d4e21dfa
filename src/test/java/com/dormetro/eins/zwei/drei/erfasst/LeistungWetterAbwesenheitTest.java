/*
 * Exercises three capture flows started from the main menu against the registered test server:
 * Leistungen through an overview plus a separate capture screen, and Wetter and Abwesenheiten
 * entered on their own overview. Each test saves an entry, reads it back from the screen's list,
 * uploads it through server.uploadAndList and checks the posted JSON fields. It then deletes a row
 * and checks that the next upload lists less. The last test checks that the Wetter and
 * Abwesenheiten screens refuse OK while a required field is empty.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.eins.zwei.drei.erfasst.R;

/**
 * Leistungen, Wetter and Abwesenheiten from MainActivity's buttons: capture, list, upload, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class LeistungWetterAbwesenheitTest {

	/**
	 * Idents expected as PersonalIdent of the uploaded Abwesenheiten, in the order the staff were
	 * picked.
	 */
	private static final String ANNA = "9e500000-0000-4000-8000-000000000001";
	private static final String BERND = "9e500000-0000-4000-8000-000000000002";

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void leistungIsCapturedListedUploadedAndDeleted() throws Exception {
		// The controller is kept, not only the activity, so the test can drive the overview's
		// lifecycle once the capture screen has ended.
		ActivityController<LeistungenUebersichtActivity> overview = TestApp.openFromMain(R.id.icon_leistung, LeistungenUebersichtActivity.class);
		overview.get().findViewById(R.id.add).performClick();
		LeistungActivity capture = TestApp.next(overview.get(), LeistungActivity.class);
		assertEquals("[2026-001]\nNeubau Kita Sonnenweg", ((TextView) capture.findViewById(R.id.txt_baustelle)).getText().toString());
		TestApp.select(capture, R.id.spin_bauteil, "Wände");
		TestApp.select(capture, R.id.spin_taetigkeit, "Mauerarbeiten");
		((EditText) capture.findViewById(R.id.txt_notiz)).setText("Decke gegossen");
		TestApp.ok(capture);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// Cycling pause/stop/restart/resume mimics coming back from the capture screen, so the
		// overview rebuilds its list; idle lets queued work finish before the rows are read.
		overview.pause().stop().restart().resume();
		TestApp.idle();
		String list = TestApp.texts(overview.get().findViewById(R.id.list));
		assertTrue(list, list.contains("Mauerarbeiten") && list.contains("Wände") && list.contains("Decke gegossen"));

		// uploadOne fails unless exactly one item was posted.
		JSONObject item = uploadOne("erfassungsdaten/leistungen");
		assertEquals(TestApp.BAUSTELLE_B1, item.getString("BaustelleIdent"));
		// Bauteil and Tätigkeit go up as idents, not as the names chosen in the spinners.
		assertEquals("b7000000-0000-4000-8000-000000000002", item.getString("BauteilIdent"));
		assertEquals("7a000000-0000-4000-8000-000000000001", item.getString("TaetigkeitIdent"));
		assertEquals("Decke gegossen", item.getString("Text"));

		TestApp.deleteFirstRow(overview.get());
		// After the row is deleted, the next upload for the same resource posts nothing.
		assertTrue(server.uploadAndList("erfassungsdaten/leistungen").isEmpty());

		// the next capture starts with the saved choices
		overview.get().findViewById(R.id.add).performClick();
		LeistungActivity again = TestApp.next(overview.get(), LeistungActivity.class);
		// The spinners are read through their "Name" column; the values come from the choices
		// stored by the first capture.
		assertEquals("Wände", SpinnerUtil.getSelectedValue((Spinner) again.findViewById(R.id.spin_bauteil), "Name"));
		assertEquals("Mauerarbeiten", SpinnerUtil.getSelectedValue((Spinner) again.findViewById(R.id.spin_taetigkeit), "Name"));
	}

	@Test
	public void wetterIsCapturedOnItsOverviewUploadedAndDeleted() throws Exception {
		WetterUebersichtActivity wetter = TestApp.openFromMain(R.id.icon_wetter, WetterUebersichtActivity.class).get();
		assertEquals("Wetter", wetter.getSupportActionBar().getTitle());
		TestApp.select(wetter, R.id.spin_baustelle, "Neubau Kita Sonnenweg");
		TestApp.select(wetter, R.id.spin_wetter, "Regen");
		TimePicker time = (TimePicker) wetter.findViewById(R.id.time);
		time.setCurrentHour(7);
		time.setCurrentMinute(30);
		((EditText) wetter.findViewById(R.id.txt_temperatur)).setText("-2.5");
		((EditText) wetter.findViewById(R.id.txt_notiz)).setText("Nieselregen");
		TestApp.ok(wetter);

		String list = TestApp.texts(wetter.findViewById(R.id.list));
		assertTrue(list, list.contains("Regen") && list.contains("07:30") && list.contains("-2.5"));
		// A successful OK leaves the screen open for the next entry but empties the temperature
		// field.
		assertEquals("", ((EditText) wetter.findViewById(R.id.txt_temperatur)).getText().toString());
		((EditText) wetter.findViewById(R.id.txt_temperatur)).setText("-2.5");
		// The field is filled again first, so a second row could only be missing because the tap
		// itself was ignored, not because the temperature was empty.
		wetter.findViewById(R.id.btn_ok).performClick(); // a second tap at once is dropped
		assertEquals(1, ((ListView) wetter.findViewById(R.id.list)).getCount());

		JSONObject item = uploadOne("erfassungsdaten/wetter");
		assertEquals(TestApp.BAUSTELLE_B1, item.getString("BaustelleIdent"));
		assertEquals("3e000000-0000-4000-8000-000000000003", item.getString("WetterIdent"));
		// The list shows 07:30, while the upload carries the time with seconds.
		assertEquals("07:30:00", item.getString("Zeit"));
		assertEquals(-2.5, item.getDouble("Temperatur"), 0.001);

		TestApp.deleteFirstRow(wetter);
		assertEquals(0, ((ListView) wetter.findViewById(R.id.list)).getCount());
		assertTrue(server.uploadAndList("erfassungsdaten/wetter").isEmpty());

		// third in the back/next order, after Leistungen
		wetter.back_onClick(new View(wetter));
		// The back step from Wetter is expected to have started the Leistungen overview.
		TestApp.next(wetter, LeistungenUebersichtActivity.class);
	}

	@Test
	public void abwesenheitIsStoredPerPersonUploadedByTypeAndDeleted() throws Exception {
		AbwesenheitenUebersichtActivity abw = TestApp.openFromMain(R.id.icon_abwesenheiten, AbwesenheitenUebersichtActivity.class).get();
		TestApp.select(abw, R.id.spin_fehlart, "Urlaub (U)");
		TestApp.pickStaff(abw, "Anna Becker", "Bernd Roth");
		assertTrue(TestApp.texts(abw.findViewById(R.id.txt_personal)).contains("Bernd Roth"));
		// Picking staff only fills the screen; the result code is still the default cancel.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(abw).getResultCode()); // picking stores nothing
		((EditText) abw.findViewById(R.id.txt_zeitwert)).setText(".");
		TestApp.ok(abw);
		assertEquals("Bitte geben Sie die Dauer an!", ShadowToast.getTextOfLatestToast());
		((EditText) abw.findViewById(R.id.txt_zeitwert)).setText("1");
		((EditText) abw.findViewById(R.id.txt_notiz)).setText("Brückentag");
		// One OK with two picked persons stores one row per person.
		TestApp.ok(abw);

		((EditText) abw.findViewById(R.id.txt_zeitwert)).setText("1");
		abw.findViewById(R.id.btn_ok).performClick(); // a second tap at once is dropped
		ListView list = (ListView) abw.findViewById(R.id.list);
		// Two rows means the first OK stored one per person and the quick second tap added none.
		assertEquals(2, list.getCount());
		assertTrue(TestApp.texts(list).contains("Anna Becker"));

		// The Fehlart decides the upload resource: Urlaub entries go to lohndaten/urlaub, and the
		// krankheitstage resource receives nothing.
		List<JSONObject> items = server.uploadAndList("lohndaten/urlaub");
		assertEquals(2, items.size());
		assertEquals(ANNA, items.get(0).getString("PersonalIdent"));
		assertEquals(BERND, items.get(1).getString("PersonalIdent"));
		assertEquals("fa000000-0000-4000-8000-000000000002", items.get(0).getString("FehlartIdent"));
		// The duration typed as "1" goes up as 1.0 with the time type Tage.
		assertEquals("Tage", items.get(0).getString("ZeitTyp"));
		assertEquals(1.0, items.get(0).getDouble("ZeitWert"), 0.001);
		assertTrue(server.uploads("lohndaten/krankheitstage").isEmpty());

		// Deleting the first row removes only the first person's entry, so the next Urlaub upload
		// carries just BERND.
		TestApp.deleteFirstRow(abw);
		assertEquals(1, list.getCount());
		assertEquals(BERND, server.uploadAndList("lohndaten/urlaub").get(0).getString("PersonalIdent"));
	}

	@Test
	public void captureWithRequiredFieldEmptyIsRefused() throws Exception {
		WetterUebersichtActivity wetter = TestApp.openFromMain(R.id.icon_wetter, WetterUebersichtActivity.class).get();
		// With nothing entered on the Wetter screen, the refusal names the temperature first.
		TestApp.ok(wetter);
		assertEquals("Bitte geben Sie die Temperatur an!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) wetter.findViewById(R.id.list)).getCount());

		AbwesenheitenUebersichtActivity abw = TestApp.openFromMain(R.id.icon_abwesenheiten, AbwesenheitenUebersichtActivity.class).get();
		((EditText) abw.findViewById(R.id.txt_zeitwert)).setText("8");
		TestApp.ok(abw);
		assertEquals("Bitte Personal wählen!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) abw.findViewById(R.id.list)).getCount());
	}

	/**
	 * Uploads the resource and returns its single item, failing the test on zero or several.
	 */
	private JSONObject uploadOne(String resource) throws Exception {
		List<JSONObject> items = server.uploadAndList(resource);
		assertEquals(1, items.size());
		return items.get(0);
	}
}
