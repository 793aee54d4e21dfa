/*
 * Robolectric tests that sign a registered user in, pause and switch while the times come from a
 * working-time calendar rather than from one begin and end. The server rule registers the user,
 * and setUp fixes the capture date before any screen is built, so every screen works on that
 * Tuesday's blocks. Each test drives the screens through the helpers of ZeitenTest and reads the
 * stored rows back with ZeitenTest.rows(), which sorts them by first name and begin.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static com.dormetro.eins.zwei.drei.erfasst.TestApp.ok;
import static com.dormetro.eins.zwei.drei.erfasst.TestApp.pickBaustelle;
import static com.dormetro.eins.zwei.drei.erfasst.TestApp.pickStaffOnPage;
import static com.dormetro.eins.zwei.drei.erfasst.TestApp.select;
import static com.dormetro.eins.zwei.drei.erfasst.TestApp.waitFor;
import static com.dormetro.eins.zwei.drei.erfasst.ZeitenTest.pickTime;
import static com.dormetro.eins.zwei.drei.erfasst.ZeitenTest.rows;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.eins.zwei.drei.erfasst.R;

import java.util.Calendar;

/**
 * Carla Demir takes her times from the Arbeitszeitkalender: on a Tuesday blocks 07:00-12:00 and
 * 12:30-16:30, begin not before 06:00, end not after 19:00.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeitenKalenderTest {

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs("cdemir", "wind789");

	@Before
	public void setUp() {
		// the day she captures: a Tuesday of this year, the year the calendar is for
		Calendar day = Calendar.getInstance();
		// Starts from March 3 at noon of the current year, and the loop moves forward a day at a
		// time to the first Tuesday on or after it, taking at most six steps.
		day.set(day.get(Calendar.YEAR), Calendar.MARCH, 3, 12, 0, 0);
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY)
			day.add(Calendar.DATE, 1);
		// Stored before any activity is built, because each test creates its screens after setUp
		// and they read the date from the settings.
		new UserSettings(TestApp.context()).edit().setErfassungsdatum(day.getTime()).save();
	}

	@Test
	public void signInWithoutEndTakesEveryCalendarBlockForEachPerson() throws Exception {
		ZeitenAnmelden an = Robolectric.buildActivity(ZeitenAnmelden.class).setup().get();
		pickStaffOnPage(an, "Alle", "Bernd Roth", "Carla Demir");
		pickBaustelle(an, "Bagger CAT 320");
		assertEquals("[G-100]\nBagger CAT 320", ((TextView) an.findViewById(R.id.txt_baustelle)).getText().toString());
		pickTime(an, R.id.time, 8, 0);
		ok(an);
		waitFor(an::isFinishing);
		assertEquals("Bernd G-100 08:00-12:00 Erdarbeiten\nBernd G-100 12:30-16:30 Erdarbeiten\n"
				+ "Carla G-100 08:00-12:00 Erdarbeiten\nCarla G-100 12:30-16:30 Erdarbeiten\n", rows());
	}

	@Test
	public void timesKeepToTheEarliestBeginAndLatestEnd() {
		ZeitenAnmelden an = Robolectric.buildActivity(ZeitenAnmelden.class).setup().get();
		pickTime(an, R.id.time, 5, 0);
		assertEquals("06:00", ((TextView) an.findViewById(R.id.time)).getText().toString());
		an.findViewById(R.id.addEnd).performClick();
		pickTime(an, R.id.time_end, 20, 0);
		assertEquals("19:00", ((TextView) an.findViewById(R.id.time_end)).getText().toString());

		FeierabendActivity fa = Robolectric.buildActivity(FeierabendActivity.class).setup().get();
		pickTime(fa, R.id.time, 20, 0);
		assertEquals("19:00", ((TextView) fa.findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void pauseAcrossTwoBlocksAndSwitchInsideOneMovesTheRest() throws Exception {
		ZeitenAnmelden an = Robolectric.buildActivity(ZeitenAnmelden.class).setup().get();
		pickStaffOnPage(an, "Alle", "Carla Demir");
		pickTime(an, R.id.time, 7, 0);
		select(an, R.id.spin_taetigkeit, "Mauerarbeiten");
		ok(an);
		waitFor(an::isFinishing);
		// A begin of 07:00 keeps both blocks whole.
		assertEquals("Carla 2026-001 07:00-12:00 Mauerarbeiten\nCarla 2026-001 12:30-16:30 Mauerarbeiten\n", rows());

		ZeitenPause pause = Robolectric.buildActivity(ZeitenPause.class).setup().get();
		pickTime(pause, R.id.time_begin, 11, 30);
		pickTime(pause, R.id.time_end, 13, 0);
		ok(pause);
		waitFor(pause::isFinishing);
		// The pause 11:30-13:00 reaches across the 12:00-12:30 gap, so the first block ends at
		// 11:30 and the second now begins at 13:00.
		assertEquals("Carla 2026-001 07:00-11:30 Mauerarbeiten\nCarla 2026-001 13:00-16:30 Mauerarbeiten\n", rows());

		ZeitenWechseln w = Robolectric.buildActivity(ZeitenWechseln.class).setup().get();
		pickBaustelle(w, "Bagger CAT 320");
		pickTime(w, R.id.time, 10, 0);
		ok(w);
		waitFor(w::isFinishing);
		// A switch at 10:00 falls inside the first block, which is cut to 07:00-10:00. Its
		// remainder, 10:00-11:30, and the whole later block 13:00-16:30 move to G-100 with
		// Erdarbeiten.
		assertEquals("Carla 2026-001 07:00-10:00 Mauerarbeiten\nCarla G-100 10:00-11:30 Erdarbeiten\n"
				+ "Carla G-100 13:00-16:30 Erdarbeiten\n", rows());
	}
}
