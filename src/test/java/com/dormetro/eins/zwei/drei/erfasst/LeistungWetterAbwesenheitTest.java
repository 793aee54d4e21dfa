package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.ReplacementServer;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.util.SpinnerUtil;
import com.eins.zwei.drei.erfasst.R;

/**
 * Leistungen, Wetter and Abwesenheiten from MainActivity's buttons: capture, list, upload, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class LeistungWetterAbwesenheitTest {

	private static final String ANNA = "9e500000-0000-4000-8000-000000000001";
	private static final String BERND = "9e500000-0000-4000-8000-000000000002";

	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startServer();
		TestApp.registerAndSync(server, TestApp.USER, TestApp.PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void leistungIsCapturedListedUploadedAndDeleted() throws Exception {
		ActivityController<LeistungenUebersichtActivity> overview = open(R.id.icon_leistung, LeistungenUebersichtActivity.class);
		overview.get().findViewById(R.id.add).performClick();
		LeistungActivity capture = TestApp.next(overview.get(), LeistungActivity.class);
		assertEquals("[2026-001]\nNeubau Kita Sonnenweg", ((TextView) capture.findViewById(R.id.txt_baustelle)).getText().toString());
		select(capture, R.id.spin_bauteil, "Wände");
		select(capture, R.id.spin_taetigkeit, "Mauerarbeiten");
		((EditText) capture.findViewById(R.id.txt_notiz)).setText("Decke gegossen");
		Thread.sleep(600); // CommonActivity takes no OK tap within 500 ms of the screen's start
		ok(capture);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		overview.pause().stop().restart().resume();
		TestApp.idle();
		String list = TestApp.texts(overview.get().findViewById(R.id.list));
		assertTrue(list, list.contains("Mauerarbeiten") && list.contains("Wände") && list.contains("Decke gegossen"));

		JSONObject item = uploadOne("erfassungsdaten/leistungen");
		assertEquals(TestApp.BAUSTELLE_B1, item.getString("BaustelleIdent"));
		assertEquals("b7000000-0000-4000-8000-000000000002", item.getString("BauteilIdent"));
		assertEquals("7a000000-0000-4000-8000-000000000001", item.getString("TaetigkeitIdent"));
		assertEquals("Decke gegossen", item.getString("Text"));

		deleteFirstRow(overview.get());
		upload();
		assertTrue(server.uploads("erfassungsdaten/leistungen").isEmpty());

		// the next capture starts with the saved choices
		overview.get().findViewById(R.id.add).performClick();
		LeistungActivity again = TestApp.next(overview.get(), LeistungActivity.class);
		assertEquals("Wände", SpinnerUtil.getSelectedValue((Spinner) again.findViewById(R.id.spin_bauteil), "Name"));
		assertEquals("Mauerarbeiten", SpinnerUtil.getSelectedValue((Spinner) again.findViewById(R.id.spin_taetigkeit), "Name"));
	}

	@Test
	public void wetterIsCapturedOnItsOverviewUploadedAndDeleted() throws Exception {
		WetterUebersichtActivity wetter = open(R.id.icon_wetter, WetterUebersichtActivity.class).get();
		assertEquals("Wetter", wetter.getSupportActionBar().getTitle());
		select(wetter, R.id.spin_baustelle, "Neubau Kita Sonnenweg");
		select(wetter, R.id.spin_wetter, "Regen");
		TimePicker time = (TimePicker) wetter.findViewById(R.id.time);
		time.setCurrentHour(7);
		time.setCurrentMinute(30);
		((EditText) wetter.findViewById(R.id.txt_temperatur)).setText("-2.5");
		((EditText) wetter.findViewById(R.id.txt_notiz)).setText("Nieselregen");
		ok(wetter);

		String list = TestApp.texts(wetter.findViewById(R.id.list));
		assertTrue(list, list.contains("Regen") && list.contains("07:30") && list.contains("-2.5"));
		assertEquals("", ((EditText) wetter.findViewById(R.id.txt_temperatur)).getText().toString());

		JSONObject item = uploadOne("erfassungsdaten/wetter");
		assertEquals(TestApp.BAUSTELLE_B1, item.getString("BaustelleIdent"));
		assertEquals("3e000000-0000-4000-8000-000000000003", item.getString("WetterIdent"));
		assertEquals("07:30:00", item.getString("Zeit"));
		assertEquals(-2.5, item.getDouble("Temperatur"), 0.001);

		deleteFirstRow(wetter);
		assertEquals(0, ((ListView) wetter.findViewById(R.id.list)).getCount());
		upload();
		assertTrue(server.uploads("erfassungsdaten/wetter").isEmpty());

		// third in the back/next order, after Leistungen
		wetter.back_onClick(new View(wetter));
		TestApp.next(wetter, LeistungenUebersichtActivity.class);
	}

	@Test
	public void abwesenheitIsStoredPerPersonUploadedByTypeAndDeleted() throws Exception {
		AbwesenheitenUebersichtActivity abw = open(R.id.icon_abwesenheiten, AbwesenheitenUebersichtActivity.class).get();
		select(abw, R.id.spin_fehlart, "Urlaub (U)");
		pickPersonal(abw, "Anna", "Bernd");
		assertTrue(TestApp.texts(abw.findViewById(R.id.txt_personal)).contains("Bernd Roth"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(abw).getResultCode()); // picking stores nothing
		((EditText) abw.findViewById(R.id.txt_zeitwert)).setText("1");
		((EditText) abw.findViewById(R.id.txt_notiz)).setText("Brückentag");
		ok(abw);

		ListView list = (ListView) abw.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		assertTrue(TestApp.texts(list).contains("Anna Becker"));

		upload();
		List<JSONObject> items = server.uploads("lohndaten/urlaub");
		assertEquals(2, items.size());
		assertEquals(ANNA, items.get(0).getString("PersonalIdent"));
		assertEquals(BERND, items.get(1).getString("PersonalIdent"));
		assertEquals("fa000000-0000-4000-8000-000000000002", items.get(0).getString("FehlartIdent"));
		assertEquals("Tage", items.get(0).getString("ZeitTyp"));
		assertEquals(1.0, items.get(0).getDouble("ZeitWert"), 0.001);
		assertTrue(server.uploads("lohndaten/krankheitstage").isEmpty());

		deleteFirstRow(abw);
		assertEquals(1, list.getCount());
		upload();
		assertEquals(BERND, server.uploads("lohndaten/urlaub").get(0).getString("PersonalIdent"));
	}

	@Test
	public void captureWithRequiredFieldEmptyIsRefused() throws Exception {
		WetterUebersichtActivity wetter = open(R.id.icon_wetter, WetterUebersichtActivity.class).get();
		ok(wetter);
		assertEquals("Bitte geben Sie die Temperatur an!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) wetter.findViewById(R.id.list)).getCount());

		AbwesenheitenUebersichtActivity abw = open(R.id.icon_abwesenheiten, AbwesenheitenUebersichtActivity.class).get();
		((EditText) abw.findViewById(R.id.txt_zeitwert)).setText("8");
		ok(abw);
		assertEquals("Bitte Personal wählen!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) abw.findViewById(R.id.list)).getCount());
	}

	/** Opens a screen with its MainActivity button. */
	private static <T extends Activity> ActivityController<T> open(int button, Class<T> type) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void select(Activity activity, int spinner, String name) {
		assertTrue(name, SpinnerUtil.setSpinnerSelection((Spinner) activity.findViewById(spinner), "Name", name) >= 0);
	}

	private static void ok(Activity activity) {
		activity.findViewById(R.id.btn_ok).performClick();
		TestApp.idle();
	}

	/** Taps the staff field, checks the given first names on the picker's "Alle" page and confirms. */
	private static void pickPersonal(Activity activity, String... vornamen) {
		activity.findViewById(R.id.txt_personal).performClick();
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		PersonalActivity picker = TestApp.next(activity, PersonalActivity.class);
		TestApp.idle();
		View page = (View) picker.findViewById(R.id.filterText).getParent().getParent();
		ListView list = (ListView) page.findViewById(R.id.list_personal);
		for (String vorname : vornamen) {
			for (int i = 0; i < list.getCount(); i++) {
				Cursor row = (Cursor) list.getItemAtPosition(i);
				if (vorname.equals(row.getString(row.getColumnIndex("Vorname"))))
					shadowOf(list).performItemClick(i);
			}
		}
		picker.findViewById(R.id.btn_ok).performClick();
		shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void deleteFirstRow(Activity activity) {
		shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	private static void upload() throws Exception {
		RESTSyncFactory sync = new RESTSyncFactory(TestApp.context());
		assertTrue(sync.loginUser());
		assertTrue(sync.performUpload());
	}

	private JSONObject uploadOne(String resource) throws Exception {
		upload();
		List<JSONObject> items = server.uploads(resource);
		assertEquals(1, items.size());
		return items.get(0);
	}
}
