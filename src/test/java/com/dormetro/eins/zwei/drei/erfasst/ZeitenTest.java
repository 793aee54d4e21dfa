/*
 * Robolectric tests that drive the time-capture screens the way a user taps them, then check the
 * SQLite tables and what the screens show. Each test gets a fresh MainActivity from setUp. Most
 * tests first call signInBoth, which leaves two signed-in people with one 07:00-16:00 row each,
 * and tick overview buttons beforehand through settings(). The static helpers pickTime, addTime,
 * deleteTime, views, rows and angemeldet find views by walking the view tree and open dialogs by
 * taking the latest one. ZeitenKalenderTest reuses pickTime and rows.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.eins.zwei.drei.erfasst.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Zeiterfassung jobs from MainActivity's "Zeiterfassung" and "Feierabend" buttons, as Anna
 * Becker (Baustelle times as the default) signs herself and Bernd Roth in on "Neubau Kita
 * Sonnenweg" (2026-001) from 07:00 to 16:00.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeitenTest {

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);
	/**
	 * Rebuilt before every test; signInBoth and the Feierabend tests click its icons to reach the
	 * other screens.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void zeiterfassungOpensSignInAndListsBothPeople() throws Exception {
		// Only add and change are ticked, so the overview shows those two buttons and hides remove
		// and pause, as the asserts below expect.
		settings(R.id.chk_add, R.id.chk_change);
		ZeitenUebersicht over = signInBoth();
		assertEquals("Anna 2026-001 07:00-16:00 Betonarbeiten\nBernd 2026-001 07:00-16:00 Betonarbeiten\n", rows());
		assertEquals("Anna\nBernd\n", angemeldet());

		assertEquals(View.VISIBLE, over.findViewById(R.id.add).getVisibility());
		assertEquals(View.VISIBLE, over.findViewById(R.id.change).getVisibility());
		assertEquals(View.GONE, over.findViewById(R.id.remove).getVisibility());
		assertEquals(View.GONE, over.findViewById(R.id.pause).getVisibility());
		ListView list = (ListView) over.findViewById(R.id.list_zeiten);
		// Position 1 is the second person. The 9.00 hours shown are 16:00 minus 07:00.
		View bernd = list.getAdapter().getView(1, null, list);
		String shown = TestApp.texts(bernd);
		assertTrue(shown, shown.contains("Bernd Roth (9.00 Std)") && shown.contains("Neubau Kita Sonnenweg\n07:00 - 16:00\nDach - Außenanlagen - Betonarbeiten\nDecke"));
		// Item clicks toggle the person's times list: it starts expanded, the first click
		// collapses it and the second click expands it again.
		list.performItemClick(bernd, 1, 1);
		assertEquals(View.GONE, bernd.findViewById(R.id.times_list).getVisibility());
		list.performItemClick(bernd, 1, 1);
		assertEquals(View.VISIBLE, bernd.findViewById(R.id.times_list).getVisibility());

		bernd.findViewById(R.id.btn_edit).performClick();
		ZeitenBearbeitenList edit = TestApp.next(over, ZeitenBearbeitenList.class);
		assertTrue(TestApp.texts(edit.getWindow().getDecorView()).contains("07:00 - 16:00 - [1002] Bernd Roth"));
	}

	@Test
	public void switchMovesBerndToAnotherBaustelleAtTen() throws Exception {
		settings(R.id.chk_change);
		ZeitenUebersicht over = signInBoth();
		over.findViewById(R.id.change).performClick();
		ZeitenWechseln w = TestApp.next(over, ZeitenWechseln.class);
		TestApp.pickBaustelle(w, "Sanierung Rathaus Potsdam");
		// the new Baustelle preselects its own staff: Anna
		TestApp.pickStaff(w, "Anna Becker", "Bernd Roth");
		// The switch at 10:00 splits the moving person's row: 07:00-10:00 stays on 2026-001, and
		// 10:00-16:00 goes to 2026-002 with the new Tätigkeit.
		pickTime(w, R.id.time, 10, 0);
		TestApp.select(w, R.id.spin_taetigkeit, "Mauerarbeiten");
		TestApp.ok(w);
		TestApp.waitFor(w::isFinishing);
		assertEquals("Wechsel erfolgreich.", ShadowToast.getTextOfLatestToast());
		assertEquals("Anna 2026-001 07:00-16:00 Betonarbeiten\nBernd 2026-001 07:00-10:00 Betonarbeiten\n"
				+ "Bernd 2026-002 10:00-16:00 Mauerarbeiten\n", rows());
	}

	@Test
	public void pauseCutsBothDaysInTwo() throws Exception {
		settings(R.id.chk_pause);
		ZeitenUebersicht over = signInBoth();
		over.findViewById(R.id.pause).performClick();
		ZeitenPause p = TestApp.next(over, ZeitenPause.class);
		// A 12:00-12:30 pause cuts every signed-in person's row into a morning part and an
		// afternoon part.
		pickTime(p, R.id.time_begin, 12, 0);
		pickTime(p, R.id.time_end, 12, 30);
		TestApp.ok(p);
		TestApp.waitFor(p::isFinishing);
		assertEquals("Anna 2026-001 07:00-12:00 Betonarbeiten\nAnna 2026-001 12:30-16:00 Betonarbeiten\n"
				+ "Bernd 2026-001 07:00-12:00 Betonarbeiten\nBernd 2026-001 12:30-16:00 Betonarbeiten\n", rows());
	}

	@Test
	public void signingBerndOffEndsHisTimesAndMarksHimAbgemeldet() throws Exception {
		settings(R.id.chk_remove);
		ZeitenUebersicht over = signInBoth();
		over.findViewById(R.id.remove).performClick();
		ZeitenAbmelden ab = TestApp.next(over, ZeitenAbmelden.class);
		// Naming the first person takes her out of the selection, so only the second person is
		// signed off, as the rows show.
		TestApp.pickStaff(ab, "Anna Becker");
		pickTime(ab, R.id.time, 15, 0);
		TestApp.ok(ab);
		// No waitFor is needed here, because the screen is already finishing straight after OK.
		assertTrue(ab.isFinishing());
		assertEquals("Anna 2026-001 07:00-16:00 Betonarbeiten\nBernd 2026-001 07:00-15:00 Betonarbeiten abgemeldet\n", rows());
		assertEquals("Anna\n", angemeldet());

		TestApp.returnTo(over, ab);
		ListView list = (ListView) over.findViewById(R.id.list_zeiten);
		View bernd = list.getAdapter().getView(1, null, list);
		// 8.00 hours is 07:00-15:00. A signed-off person's edit button is hidden but still takes
		// its space.
		assertTrue(TestApp.texts(bernd).contains("Bernd Roth (8.00 Std) [Abgemeldet]"));
		assertEquals(View.INVISIBLE, bernd.findViewById(R.id.btn_edit).getVisibility());
	}

	@Test
	public void feierabendFromMainEndsTheDayAndIsUploaded() throws Exception {
		signInBoth();
		main.findViewById(R.id.icon_feierabend).performClick();
		FeierabendActivity fa = TestApp.next(main, FeierabendActivity.class);
		assertEquals("Anna Becker\nBernd Roth", TestApp.texts(fa.findViewById(R.id.txt_personal)).trim());
		pickTime(fa, R.id.time, 15, 30);
		TestApp.ok(fa);
		TestApp.waitFor(fa::isFinishing);
		assertEquals("Feierabend gesetzt.", ShadowToast.getTextOfLatestToast());
		// One Feierabend at 15:30 ends every open row and empties the signed-in list.
		assertEquals("Anna 2026-001 07:00-15:30 Betonarbeiten Feierabend\nBernd 2026-001 07:00-15:30 Betonarbeiten Feierabend\n", rows());
		assertEquals("", angemeldet());

		// Both rows reach the server with seconds added to the times, the note as Text, and a
		// Feierabend key present.
		List<JSONObject> sent = server.uploadAndList("erfassungsdaten/personalzeiten");
		assertEquals(2, sent.size());
		for (JSONObject item : sent)
			assertEquals(TestApp.BAUSTELLE_B1 + " 07:00:00 15:30:00 Decke true", item.getString("BaustelleIdent") + " " + item.getString("Beginn")
					+ " " + item.getString("Ende") + " " + item.getString("Text") + " " + item.has("Feierabend"));
	}

	@Test
	public void editingBerndsBlockAndDeletingAnnasIsSaved() throws Exception {
		ZeitenUebersicht over = signInBoth();
		ListView list = (ListView) over.findViewById(R.id.list_zeiten);
		// Position 1 is the second person; his only block is then opened at position 0.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_edit).performClick();
		ZeitenBearbeitenList edit = TestApp.next(over, ZeitenBearbeitenList.class);
		ListView blocks = listIn(edit);
		blocks.performItemClick(blocks.getAdapter().getView(0, null, blocks), 0, 0);
		ZeitenBearbeitenDetail detail = TestApp.next(edit, ZeitenBearbeitenDetail.class);
		TestApp.pickBaustelle(detail, "Sanierung Rathaus Potsdam");
		pickTime(detail, R.id.time_end, 12, 0);
		TestApp.select(detail, R.id.spin_taetigkeit, "Mauerarbeiten");
		TestApp.ok(detail);
		TestApp.returnTo(edit, detail);
		assertTrue(TestApp.texts(blocks.getAdapter().getView(0, null, blocks)).contains("07:00 - 12:00 - [1002] Bernd Roth\n[2026-002] Sanierung Rathaus Potsdam"));
		TestApp.ok(edit);
		TestApp.returnTo(over, edit);

		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_edit).performClick();
		edit = TestApp.next(over, ZeitenBearbeitenList.class);
		blocks = listIn(edit);
		// Long-pressing the first person's only block opens the menu whose item 1 deletes it,
		// which leaves the list empty.
		blocks.getOnItemLongClickListener().onItemLongClick(blocks, null, 0, 0);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // "Löschen"
		TestApp.idle();
		assertEquals(0, blocks.getAdapter().getCount());
		TestApp.ok(edit);
		// Only the edited row of the second person is left; the deleted row is excluded by
		// Geloescht = 0.
		assertEquals("Bernd 2026-002 07:00-12:00 Mauerarbeiten\n", rows());
	}

	@Test
	public void timesScreensAddEditDeleteAndChangeTheTaetigkeit() throws Exception {
		// leaving the details of an empty day with Back closes the times screen; they don't open again
		ActivityController<TimesActivity> left = Robolectric.buildActivity(TimesActivity.class, new Intent(TestApp.context(), TimesActivity.class)).setup();
		// On an empty day the times screen starts its details screen immediately.
		TimesDetailsActivity back = TestApp.next(left.get(), TimesDetailsActivity.class);
		back.onBackPressed();
		TestApp.returnTo(left, back);
		// Backing out of the details on an empty day finishes the times screen too, and it starts
		// no other screen.
		assertTrue(left.get().isFinishing());
		assertNull(Shadows.shadowOf(left.get()).getNextStartedActivity());

		TimesActivity times = Robolectric.buildActivity(TimesActivity.class, new Intent(TestApp.context(), TimesActivity.class)).setup().get();
		// an empty day opens the details at once
		TimesDetailsActivity details = TestApp.next(times, TimesDetailsActivity.class);
		TestApp.pickBaustelle(details, "Sanierung Rathaus Potsdam");
		ListView list = (ListView) details.findViewById(R.id.list);
		// The first two rows of the details list are not times (addTime finds its button in row 1,
		// and deleteTime adds 2), so the loop deletes times until only those two rows remain.
		while (list.getAdapter().getCount() > 2)
			deleteTime(list, 0); // the default times of the Baustelle from now on
		// Two blocks with a gap between them: 07:00-10:00 and 10:30-12:00.
		addTime(details, list, 7, 0, 10, 0);
		addTime(details, list, 10, 30, 12, 0);
		TestApp.ok(details);
		TestApp.waitFor(details::isFinishing);
		TestApp.returnTo(times, details);
		assertEquals("Anna 2026-002 07:00-10:00 Mauerarbeiten\nAnna 2026-002 10:30-12:00 Mauerarbeiten\n", rows());

		ListView blocks = (ListView) times.findViewById(R.id.list);
		assertTrue(TestApp.texts(blocks.getAdapter().getView(0, null, blocks)).contains("Sanierung Rathaus Potsdam\n07:00 - 10:00"));
		blocks.performItemClick(blocks.getAdapter().getView(0, null, blocks), 0, 0);
		details = TestApp.next(times, TimesDetailsActivity.class);
		list = (ListView) details.findViewById(R.id.list);
		// Row 2 is the first time, 07:00-10:00. Its end becomes 09:00, and then deleteTime(list,
		// 1) removes the 10:30-12:00 time.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		TimesEditActivity edit = TestApp.next(details, TimesEditActivity.class);
		pickTime(edit, R.id.time_end, 9, 0);
		TestApp.ok(edit);
		TestApp.returnTo(details, edit);
		deleteTime(list, 1);
		TestApp.ok(details);
		TestApp.waitFor(details::isFinishing);
		TestApp.returnTo(times, details);
		assertEquals("Anna 2026-002 07:00-09:00 Mauerarbeiten\n", rows());

		// Here the cancel button leads to the Tätigkeit change screen.
		times.findViewById(R.id.btn_cancel).performClick();
		TatWechselActivity wechsel = TestApp.next(times, TatWechselActivity.class);
		TestApp.pickBaustelle(wechsel, "Neubau Kita Sonnenweg");
		// This begin picker sits on the screen itself rather than in a dialog, so it is set
		// directly instead of through pickTime.
		TimePicker begin = (TimePicker) wechsel.findViewById(R.id.time_begin);
		begin.setCurrentHour(8);
		begin.setCurrentMinute(0);
		TestApp.select(wechsel, R.id.spin_taetigkeit, "Betonarbeiten");
		TestApp.ok(wechsel);
		TestApp.waitFor(wechsel::isFinishing);
		// A change at 08:00 cuts 07:00-09:00 in two: 07:00-08:00 stays on the old Baustelle and is
		// marked abgemeldet, and 08:00-09:00 goes to 2026-001 with Betonarbeiten.
		assertEquals("Anna 2026-002 07:00-08:00 Mauerarbeiten abgemeldet\nAnna 2026-001 08:00-09:00 Betonarbeiten\n", rows());
	}

	@Test
	public void timePickersStepInTheCaptureInterval() throws Exception {
		main.findViewById(R.id.icon_zeiterfassung).performClick();
		ZeitenAnmelden an = TestApp.next(TestApp.next(main, ZeitenUebersicht.class), ZeitenAnmelden.class);
		Button time = (Button) an.findViewById(R.id.time);
		// In a text like "07:15", substring(3) is the minutes, which the preset begin keeps to a
		// multiple of 15.
		assertEquals(0, Integer.parseInt(time.getText().toString().substring(3)) % 15);
		time.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.time);
		picker.setCurrentHour(9);
		picker.setCurrentMinute(16); // one up from a step: on to the next one
		assertEquals(30, (int) picker.getCurrentMinute());
		picker.setCurrentMinute(14); // else down to the step below
		assertEquals(0, (int) picker.getCurrentMinute());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The OK button writes the rounded 09:00 back to the button text.
		assertEquals("09:00", time.getText().toString());
	}

	@Test
	public void endsGoUpToMidnightAndFeierabendPastItEndsTheLastTimeNextDay() throws Exception {
		main.findViewById(R.id.icon_zeiterfassung).performClick();
		ZeitenUebersicht over = TestApp.next(main, ZeitenUebersicht.class);
		ZeitenAnmelden an = TestApp.next(over, ZeitenAnmelden.class);
		// An end of 01:00 after a begin of 18:00 crosses midnight. It is refused with a toast and
		// the screen stays open, while 00:00 is accepted and stored as "00:00".
		pickTime(an, R.id.time, 18, 0);
		an.findViewById(R.id.addEnd).performClick();
		pickTime(an, R.id.time_end, 1, 0);
		TestApp.select(an, R.id.spin_taetigkeit, "Betonarbeiten");
		TestApp.ok(an);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Das Ende darf nur bis 00:00 Uhr gehen! Bitte korrigieren!", ShadowToast.getTextOfLatestToast());
		assertFalse(an.isFinishing());
		pickTime(an, R.id.time_end, 0, 0);
		TestApp.ok(an);
		TestApp.waitFor(an::isFinishing);
		assertEquals("Anna 2026-001 18:00-00:00 Betonarbeiten\n", rows());
		TestApp.returnTo(over, an);

		main.findViewById(R.id.icon_feierabend).performClick();
		FeierabendActivity fa = TestApp.next(main, FeierabendActivity.class);
		// A Feierabend at 01:00 lies before the 18:00 begin, so the next-day box and the warning
		// appear. Ticking the box hides the warning, and the stored end becomes 01:00.
		pickTime(fa, R.id.time, 1, 0);
		CheckBox folgetag = (CheckBox) fa.findViewById(R.id.folgetag);
		assertEquals(View.VISIBLE, folgetag.getVisibility());
		assertEquals(View.VISIBLE, fa.findViewById(R.id.warning).getVisibility());
		folgetag.performClick();
		assertEquals(View.GONE, fa.findViewById(R.id.warning).getVisibility());
		TestApp.ok(fa);
		TestApp.waitFor(fa::isFinishing);
		assertEquals("Anna 2026-001 18:00-01:00 Betonarbeiten Feierabend\n", rows());
	}

	// ---- the sign-in every job starts from, and helpers that drive the screens as a user does

	/** Zeiterfassung on an empty day opens the sign-in: Anna is preselected, Bernd is added. */
	ZeitenUebersicht signInBoth() throws Exception {
		main.findViewById(R.id.icon_zeiterfassung).performClick();
		ZeitenUebersicht over = TestApp.next(main, ZeitenUebersicht.class);
		ZeitenAnmelden an = TestApp.next(over, ZeitenAnmelden.class);
		// The first person is already selected, so only the second person is named here.
		TestApp.pickStaff(an, "Bernd Roth");
		pickTime(an, R.id.time, 7, 0);
		an.findViewById(R.id.addEnd).performClick();
		pickTime(an, R.id.time_end, 16, 0);
		TestApp.select(an, R.id.spin_taetigkeit, "Betonarbeiten");
		((TextView) an.findViewById(R.id.txt_notiz)).setText("Decke");
		// The screen finishes only after OK succeeds, and returnTo then hands control back to the
		// overview the caller works with.
		TestApp.ok(an);
		TestApp.waitFor(an::isFinishing);
		TestApp.returnTo(over, an);
		return over;
	}

	/** Ticks buttons of the time overview in the settings. */
	static void settings(int... checkBoxes) {
		// Each click toggles its checkbox, so naming the same id twice would untick it again.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int id : checkBoxes)
			settings.findViewById(id).performClick();
	}

	/**
	 * Row 1 of the details list holds the "Zeit hinzufügen" button, found by its text among all
	 * the views of that row. Every time added here gets Mauerarbeiten.
	 */
	static void addTime(TimesDetailsActivity details, ListView list, int bh, int bm, int eh, int em) throws Exception {
		for (View v : views(list.getAdapter().getView(1, null, list)))
			if (v instanceof Button && ((Button) v).getText().toString().equals("Zeit hinzufügen"))
				v.performClick();
		TimesEditActivity edit = TestApp.next(details, TimesEditActivity.class);
		pickTime(edit, R.id.time_begin, bh, bm);
		pickTime(edit, R.id.time_end, eh, em);
		TestApp.select(edit, R.id.spin_taetigkeit, "Mauerarbeiten");
		TestApp.ok(edit);
		TestApp.returnTo(details, edit);
	}

	static void deleteTime(ListView list, int row) {
		// Time rows start at adapter position 2. Every ImageButton in the row is clicked, and the
		// confirmation dialog is then accepted.
		for (View v : views(list.getAdapter().getView(row + 2, null, list)))
			if (v instanceof ImageButton)
				v.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Taps a time button, sets the picker it opens, OK. */
	static void pickTime(Activity a, int buttonId, int hour, int minute) {
		a.findViewById(buttonId).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker in the dialog has the same id as the button that opened it. A dialog without
		// such a picker fails here with a NullPointerException.
		TimePicker picker = (TimePicker) dialog.findViewById(buttonId);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** The list ZeitenBearbeitenList puts in place of its scroll view. */
	static ListView listIn(Activity a) {
		// Returns the first ListView in depth-first order, or null when the window has none.
		for (View v : views(a.getWindow().getDecorView()))
			if (v instanceof ListView)
				return (ListView) v;
		return null;
	}

	static List<View> views(View v) {
		// Pre-order walk: v comes first, then each child's subtree in order; a view that is not a
		// group gives a list with just itself.
		List<View> all = new ArrayList<View>();
		all.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			all.addAll(views(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	/** The stored times that are not deleted: first name, Baustelle or Gerät ID, times, Tätigkeit, flags. */
	static String rows() {
		// COALESCE shows the Baustelle ID or, when there is none, the Gerät ID. The flags append "
		// abgemeldet" when Angemeldet is 0 and " Feierabend" when Feierabend is 1. Begin texts
		// like "07:00" sort in time order.
		return query("SELECT p.Vorname || ' ' || COALESCE(b.ID, g.ID) || ' ' || t.Beginn || '-' || t.Ende || ' ' || ta.Name "
				+ "|| CASE WHEN t.Angemeldet = 0 THEN ' abgemeldet' ELSE '' END || CASE WHEN t.Feierabend = 1 THEN ' Feierabend' ELSE '' END "
				+ "FROM EZ_Personalzeiten t JOIN ST_Personal p ON p.Ident = t.PersonalIdent LEFT JOIN ST_Baustellen b ON b.Ident = t.BaustelleIdent "
				+ "LEFT JOIN ST_Geraete g ON g.Ident = t.GeraetIdent LEFT JOIN ST_Taetigkeiten ta ON ta.Ident = t.TaetigkeitIdent "
				+ "WHERE t.Geloescht = 0 ORDER BY p.Vorname, t.Beginn");
	}

	/** First names of the signed-in staff. */
	static String angemeldet() {
		// Signed-in entries point at the person's rowid, not at the Ident used by the times table.
		return query("SELECT p.Vorname FROM TM_AngemeldetesPersonal a JOIN ST_Personal p ON p.rowid = a.PersonalId ORDER BY p.Vorname");
	}

	static String query(String sql) {
		SQLiteAdapter db = SQLiteAdapter.getInstance(TestApp.context());
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		// Each row adds its first column and a newline, so an empty result gives "".
		while (c.moveToNext())
			sb.append(c.getString(0)).append('\n');
		c.close();
		db.close();
		return sb.toString();
	}
}
