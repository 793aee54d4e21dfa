/*
 * Writes today's captures straight into the database: a work time for one person and a Spesen
 * entry for Bernd on Baustelle B1, and a note on another Baustelle. It then opens the day overview
 * from the main menu. It checks what shows for B1, then for "Alle" Baustellen chosen in the
 * Baustelle picker, and that the previous day shows nothing in any section.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.Time;
import com.eins.zwei.drei.erfasst.R;

@RunWith(RobolectricTestRunner.class)
public class TagesuebersichtTest {

	/**
	 * Text an empty section of the day overview shows.
	 */
	private static final String NONE = "Keine Daten erfasst...";

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void showsTheDaysCapturesPerBaustelleAndDay() throws Exception {
		SQLiteAdapter db = SQLiteAdapter.getInstance(TestApp.context());
		Date today = new Date();
		PersonalZeit zeit = new PersonalZeit();
		zeit.setBeginn(new Time(7, 0));
		zeit.setEnde(new Time(15, 30));
		// Person …0001 is shown below as "[1001] Anna Becker", working from 07:00 to 15:30 on B1.
		db.addPersonalZeitenEZ(zeit, TestApp.BAUSTELLE_B1, null, "9e500000-0000-4000-8000-000000000001", today);
		db.addSpesenEZ(new String[] { SpesenTest.BERND }, "c5000000-0000-4000-8000-000000000002", 42, "Baustoffhandel", TestApp.BAUSTELLE_B1, today);
		db.addNotizenEZ(null, "Anlieferung", "Kran kommt um 9", "ba500000-0000-4000-8000-000000000002", today);
		db.close();

		TagesuebersichtActitity day = TestApp.openFromMain(R.id.icon_uebersicht, TagesuebersichtActitity.class).get();
		// The header shows the Baustelle's number in brackets and its name on the next line.
		assertEquals("[2026-001]\nNeubau Kita Sonnenweg", TestApp.text(day, R.id.txt_baustelle));
		// While the times list has entries, the tv_personal text is hidden; on the empty day below
		// it is the other way round.
		assertEquals(View.GONE, day.findViewById(R.id.tv_personal).getVisibility());
		String zeiten = TestApp.texts(day.findViewById(R.id.linearLayout_zeiten));
		assertTrue(zeiten, zeiten.startsWith("[1001] Anna Becker (") && zeiten.contains(" 07:00 - 15:30 - [2026-001] Neubau Kita Sonnenweg"));
		String spesen = TestApp.text(day, R.id.tv_ausgaben);
		assertTrue(spesen, spesen.contains(" Fahrtkosten\n Bernd Roth\n") && spesen.contains(" Baustoffhandel"));
		assertEquals(NONE, TestApp.text(day, R.id.tv_notizen)); // the note is on the other Baustelle
		assertEquals(NONE, TestApp.text(day, R.id.tv_wetter));

		// "Alle" Baustellen from the Baustelle picker
		day.findViewById(R.id.txt_baustelle).performClick();
		BaustellenActivity picker = TestApp.next(day, BaustellenActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.list_personal);
		assertEquals("Alle", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		// Row 0 of the picker is "Alle", which widens every section to all Baustellen.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		TestApp.returnTo(day, picker);
		assertEquals("Alle", TestApp.text(day, R.id.txt_baustelle));
		String notizen = TestApp.text(day, R.id.tv_notizen);
		assertTrue(notizen, notizen.startsWith("(!)\n[2026-002] Sanierung Rathaus Potsdam\n Anlieferung\n Kran kommt um 9"));
		assertTrue(TestApp.text(day, R.id.tv_ausgaben).contains("Bernd Roth"));

		// the day before: nothing
		((Spinner) day.findViewById(R.id.spin_datum)).setSelection(1, false);
		TestApp.idle();
		assertEquals(View.GONE, day.findViewById(R.id.linearLayout_zeiten).getVisibility());
		assertEquals(NONE, TestApp.text(day, R.id.tv_personal));
		assertEquals(NONE, TestApp.text(day, R.id.tv_notizen));
		assertEquals(NONE, TestApp.text(day, R.id.tv_ausgaben));
	}
}
