/*
 * Covers the extra-options screen and the screens it reaches, using a test server with a logged-in
 * user. Each option either starts its screen or ends the options screen with a result code. Reset
 * and user change are followed through to the stored settings, the database and the login screen.
 * Further tests cover the main menu for another person's rights, the stored settings and their use
 * in the capture time pickers, and the GPS screen's address lookup against a local replacement
 * server.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.eins.zwei.drei.erfasst.R;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Idents compared with the user behind an upload, or passed to MainActivity to show that
	 * person's menu.
	 */
	private static final String ROTH = "9e500000-0000-4000-8000-000000000002";
	private static final String DEMIR = "9e500000-0000-4000-8000-000000000003";

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.loggedInAs(TestApp.USER, TestApp.PASSWORD);
	private final Context context = TestApp.context();

	/**
	 * Builds a fresh options screen through its full setup, since several entries finish the
	 * screen they are clicked on.
	 */
	private static ExtraOptionsActivity options() {
		return Robolectric.buildActivity(ExtraOptionsActivity.class).setup().get();
	}

	/** Clicks an entry of the options screen; gives the class it started, or null. */
	private static String click(Activity screen, int id) {
		// idle runs queued work before the next started intent is read; entries that only set a
		// result give null.
		screen.findViewById(id).performClick();
		TestApp.idle();
		Intent started = shadowOf(screen).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void eachOptionOpensItsScreenOrEndsWithItsResult() throws Exception {
		ExtraOptionsActivity screen = options();
		screen.findViewById(R.id.icon_info).performClick();
		String info = TestApp.texts(TestApp.next(screen, InfoActivity.class).getWindow().getDecorView());
		// The info screen lists version, user and webservice URL on consecutive lines.
		assertTrue(info, info.contains("App Version 3.1.0\n" + TestApp.USER + "\n" + server.getBaseUrl()));
		assertEquals(SyncStateActivity.class.getName(), click(screen, R.id.icon_syncstate));
		assertEquals(SettingsActivity.class.getName(), click(screen, R.id.icon_settings));
		// Info, sync state and settings leave the options screen open; GPS and register, below,
		// finish it.
		assertFalse(screen.isFinishing());

		screen = options();
		assertEquals(GPSLocation.class.getName(), click(screen, R.id.icon_gps));
		assertTrue(screen.isFinishing());
		screen = options();
		screen.findViewById(R.id.icon_register).performClick();
		// Registration is opened with prevent_question set to true.
		assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("prevent_question", false));
		assertTrue(screen.isFinishing());

		screen = options();
		// Logout starts no screen; it ends the options screen with its own result code and a
		// toast.
		assertNull(click(screen, R.id.icon_logout));
		assertEquals(ExtraOptionsActivity.RESULT_USER_LOGOUT, shadowOf(screen).getResultCode());
		assertEquals("Sie haben sich abgemeldet.", ShadowToast.getTextOfLatestToast());
		screen = options();
		assertNull(click(screen, R.id.icon_userchange));
		assertEquals(ExtraOptionsActivity.RESULT_USER_CHANGE, shadowOf(screen).getResultCode());

		// reset: asked first, then settings and data are gone, the URL stays
		SQLiteAdapter.getInstance(context).addNotizenEZ(null, "Titel", "Text", TestApp.BAUSTELLE_B1, new Date());
		screen = options();
		// Reset starts nothing at once; it first shows a confirmation dialog, which the next line
		// accepts.
		assertNull(click(screen, R.id.icon_reset));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(screen.isFinishing());
		assertEquals(ExtraOptionsActivity.RESULT_USER_LOGOUT, shadowOf(screen).getResultCode());
		// After the reset the device is no longer registered and no login user is stored, yet the
		// webservice URL is kept.
		assertFalse(new SystemSettings(context).isDeviceRegistered());
		assertNull(new SystemSettings(context).getLoginUser());
		assertEquals(server.getBaseUrl(), new SystemSettings(context).getWebserviceURL());
		SQLiteDatabase db = SQLiteAdapter.getInstance(context).getReadableDatabase();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "EZ_Notizen"));
		// The handle from the shared adapter is closed so the next test does not find it open.
		db.close();
	}

	@Test
	public void changeUserFromTheOptionsThroughTheLoginScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The logo opens the options screen for a result, which the test takes from the shadow.
		TestApp.byText(main.getWindow().getDecorView(), "Logo").performClick();
		Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ExtraOptionsActivity.class.getName(), options.getComponent().getClassName());
		ExtraOptionsActivity screen = Robolectric.buildActivity(ExtraOptionsActivity.class, options).setup().get();
		screen.findViewById(R.id.icon_userchange).performClick();
		// The user-change result is handed back to MainActivity by hand; main then finishes and
		// starts the login screen.
		shadowOf(main).receiveResult(options, shadowOf(screen).getResultCode(), null);
		assertTrue(main.isFinishing());

		LoginActivity login = TestApp.next(main, LoginActivity.class);
		EditText user = (EditText) login.findViewById(R.id.txt_benutzer);
		// The login screen is prefilled with the previous user, so the test overwrites it with the
		// new one.
		assertEquals(TestApp.USER, user.getText().toString());
		user.setText("cdemir");
		((EditText) login.findViewById(R.id.txt_passwort)).setText("sonne123");
		login.findViewById(R.id.btn_ok).performClick();
		// The error appears only after the click returns, so the test waits for it; a wrong
		// password keeps the login screen open.
		TestApp.waitFor(() -> login.findViewById(R.id.txt_error).getVisibility() == View.VISIBLE);
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.txt_passwort)).setText("wind789");
		login.findViewById(R.id.btn_ok).performClick();
		TestApp.waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		// A successful login finishes the screen and starts MainActivity with the login flag,
		// which greets the new user.
		assertTrue(next.getBooleanExtra("login", false));
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("Guten Tag Carla Demir!", TestApp.text(main, R.id.txt_user));
		TableLayout table = (TableLayout) main.findViewById(R.id.icon_list_table);
		// The new user's rights leave only two menu entries.
		assertEquals("Zeiterfassung\nFeierabend", TestApp.texts(table).trim());

		// her note goes up under her name
		SQLiteAdapter.getInstance(context).addNotizenEZ(null, "Titel", "Text", TestApp.BAUSTELLE_B1, new Date());
		JSONObject note = server.uploadAndList("erfassungsdaten/notizen").get(0);
		// The upload names its author through the BenutzerIdent inside Erfassung, taken from the
		// new login.
		assertEquals(DEMIR, note.getJSONObject("Erfassung").getString("BenutzerIdent"));
		assertEquals("cdemir", new SystemSettings(context).getLoginUser());
	}

	@Test
	public void mainShowsTheMenuOfAnotherPersonsRights() throws Exception {
		// Passing a BenutzerIdent makes MainActivity build the menu from that person's rights
		// rather than the logged-in user's.
		Intent intent = new Intent(context, MainActivity.class).putExtra("BenutzerIdent", ROTH);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TableLayout table = (TableLayout) main.findViewById(R.id.icon_list_table);
		// Bernd Roth has 6 of the 14 menu entries: three rows of two buttons
		TestApp.waitFor(() -> table.getChildCount() == 3);
		String menu = TestApp.texts(table);
		for (String shown : new String[] { "Zeiterfassung", "Wetter", "Notizen", "Fotos", "Feierabend" })
			assertTrue(menu, menu.contains(shown));
		assertFalse(menu, menu.contains("Material"));
		// The third row is full, so six entries fill exactly three rows of two.
		assertEquals(2, ((TableRow) table.getChildAt(2)).getChildCount());
	}

	@Test
	public void settingsAreStoredAndShownAgain() {
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBox) screen.findViewById(R.id.chk_add)).performClick();
		((CheckBox) screen.findViewById(R.id.chk_pause)).performClick();
		((RadioGroup) screen.findViewById(R.id.name_convention)).check(R.id.format2);
		TestApp.byText(screen.getWindow().getDecorView(), "Intervall").performClick();
		// Item 2 of the interval list is the value shown as 10.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("10", ((TextView) screen.findViewById(R.id.txtIntervall)).getText().toString());

		UserSettings stored = new UserSettings(context);
		assertEquals("yes", stored.getCustomValue("add_button_time"));
		assertEquals("yes", stored.getCustomValue("pause_button_time"));
		// Untouched check boxes store nothing rather than a "no" value, and unchecking removes the
		// value again.
		assertNull(stored.getCustomValue("change_button_time"));
		assertEquals("{Nachname}, {Vorname}", stored.getSettingsNamensformat());
		// the interval is offered again and the capture screens' time pickers step in it
		TestApp.byText(screen.getWindow().getDecorView(), "Intervall").performClick();
		// Reopening the interval dialog checks the stored choice, item 2.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		ZeitenAnmelden an = Robolectric.buildActivity(ZeitenAnmelden.class).setup().get();
		an.findViewById(R.id.time).performClick();
		TimePicker picker = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.time);
		picker.setCurrentMinute(16);
		// With a 10-minute step, setting 16 lands on 10, the step at or below it.
		assertEquals(10, (int) picker.getCurrentMinute());

		screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A new settings screen reads the stored values back: add stays checked, remove stays
		// unchecked, and the second name format is still chosen.
		assertTrue(((CheckBox) screen.findViewById(R.id.chk_add)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.chk_remove)).isChecked());
		assertEquals(R.id.format2, ((RadioGroup) screen.findViewById(R.id.name_convention)).getCheckedRadioButtonId());
		((CheckBox) screen.findViewById(R.id.chk_add)).performClick();
		assertNull(stored.getCustomValue("add_button_time"));
	}

	@Test
	public void gpsScreenShowsTheFixAndItsStreet() throws Exception {
		// maps.google.com is 127.0.0.1 in this JVM (stubs/hosts); the replacement answers there on port 80
		ReplacementServer geo = ReplacementServer.start(80, new File("stubs/data"));
		try {
			LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			GPSLocation screen = Robolectric.buildActivity(GPSLocation.class).setup().get();
			// Aktualisieren is pressed before the location is simulated so the screen is already
			// listening for it.
			TestApp.byText(screen.getWindow().getDecorView(), "Aktualisieren").performClick();
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(52.4011);
			fix.setLongitude(13.0593);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(fix);

			TextView street = (TextView) screen.findViewById(R.id.txt_street);
			// The street arrives after the address lookup, so the test waits until the field is no
			// longer empty.
			TestApp.waitFor(() -> street.getText().length() > 0);
			assertEquals("Friedrich-Ebert-Straße 79", street.getText().toString());
			assertEquals("14469 Potsdam", ((TextView) screen.findViewById(R.id.txt_place)).getText().toString());
			// Latitude and longitude are shown exactly as given, with no rounding.
			assertEquals("52.4011", ((TextView) screen.findViewById(R.id.txt_lat)).getText().toString());
			assertEquals("13.0593", ((TextView) screen.findViewById(R.id.txt_long)).getText().toString());
		} finally {
			geo.stop();
		}
	}
}
