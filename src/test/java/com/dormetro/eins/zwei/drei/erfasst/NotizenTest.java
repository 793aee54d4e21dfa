/*
 * Drives the Notizen overview and its edit screen against the registered test server. A note is
 * created, given another Baustelle through the header's picker, saved, uploaded, edited through
 * the row menu and then deleted. Deleting only marks the stored row. Further tests check that
 * saving without any Baustelle is refused, and that the overview's back and next buttons lead to
 * screens that depend on the rights of the user registered at that moment.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.eins.zwei.drei.erfasst.R;

/** The Notizen job from MainActivity's button, with the Baustelle picker of its header. */
@RunWith(RobolectricTestRunner.class)
public class NotizenTest {

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void noteAddedEditedAndDeletedThroughTheScreens() throws Exception {
		ActivityController<NotizenUebersichtActivity> notes = TestApp.openFromMain(R.id.icon_notizen, NotizenUebersichtActivity.class);
		notes.get().findViewById(R.id.add).performClick();
		NotizActivity notiz = TestApp.next(notes.get(), NotizActivity.class);
		TextView header = (TextView) notiz.findViewById(R.id.txt_baustelle);
		assertEquals("[2026-001]\nNeubau Kita Sonnenweg", header.getText().toString());

		// Tapping the header opens the Baustelle picker; returnTo hands its result back to the
		// note screen.
		header.performClick();
		BaustellenActivity picker = TestApp.next(notiz, BaustellenActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.list_personal);
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(1);
		TestApp.returnTo(notiz, picker);
		assertEquals("[2026-002]\nSanierung Rathaus Potsdam", header.getText().toString());
		// The choice is also stored as the user's last Baustelle, which later screens start from.
		assertEquals(notiz.getBaustellenId(), new UserSettings(notiz).getLastBaustelle());
		notiz.findViewById(R.id.btn_info).performClick();
		// The info dialog ends with the missing-subject line because no title has been typed yet.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("\nKein Betreff."));

		save(notiz, "Gerüst", "Gerüst steht ab Montag");
		TestApp.returnTo(notes, notiz);
		String screen = TestApp.texts(notes.get().findViewById(R.id.list));
		// Each row shows number and name on one line, then title and text; the trailing newline
		// comes from how TestApp.texts joins the views.
		assertEquals("[2026-002] Sanierung Rathaus Potsdam\nGerüst\nGerüst steht ab Montag\n", screen);

		assertEquals("Gerüst steht ab Montag", server.uploadAndList("erfassungsdaten/notizen").get(0).getString("Text"));

		// Item 0 is Bearbeiten, which reopens the saved note with its title filled in.
		chooseOnRow(notes.get(), 0);
		notiz = TestApp.next(notes.get(), NotizActivity.class);
		assertEquals("Gerüst", ((EditText) notiz.findViewById(R.id.editTextTitle)).getText().toString());
		save(notiz, "Gerüst", "Gerüst steht erst ab Mittwoch");
		TestApp.returnTo(notes, notiz);
		assertTrue(TestApp.texts(notes.get().findViewById(R.id.list)).contains("Gerüst steht erst ab Mittwoch"));

		// Item 1 is Löschen, which asks for confirmation; the positive button carries out the
		// delete.
		chooseOnRow(notes.get(), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(0, ((ListView) notes.get().findViewById(R.id.list)).getCount());
		// The delete only marks the row with Geloescht = 1: the single row is still stored, the
		// list hides it and the upload posts nothing.
		Cursor row = notes.get().mSqlAdapter.getReadableDatabase().rawQuery("SELECT Geloescht FROM EZ_Notizen", null);
		assertTrue(row.moveToFirst() && row.getInt(0) == 1 && row.getCount() == 1);
		row.close();
		assertTrue(server.uploadAndList("erfassungsdaten/notizen").isEmpty());
	}

	@Test
	public void okWithoutBaustelleIsRefused() throws Exception {
		// Both Baustellen are removed on the server and the device syncs again, so the note screen
		// has no Baustelle to preselect.
		server.deleteRow("stammdaten/baustellen", TestApp.BAUSTELLE_B1);
		server.deleteRow("stammdaten/baustellen", "ba500000-0000-4000-8000-000000000002");
		server.registerAndSync(TestApp.USER, TestApp.PASSWORD);

		ActivityController<NotizenUebersichtActivity> notes = TestApp.openFromMain(R.id.icon_notizen, NotizenUebersichtActivity.class);
		notes.get().findViewById(R.id.add).performClick();
		NotizActivity notiz = TestApp.next(notes.get(), NotizActivity.class);
		assertEquals("", ((TextView) notiz.findViewById(R.id.txt_baustelle)).getText().toString());
		save(notiz, "Gerüst", "Gerüst steht ab Montag");
		assertEquals("Bitte Baustelle wählen!", ShadowToast.getTextOfLatestToast());
		// A refused save keeps the screen open and writes no row.
		assertFalse(notiz.isFinishing());
		Cursor rows = notiz.mSqlAdapter.getReadableDatabase().rawQuery("SELECT * FROM EZ_Notizen", null);
		assertEquals(0, rows.getCount());
		rows.close();
	}

	@Test
	public void backAndNextFollowTheRightsOfTheUserNow() throws Exception {
		// The back and next targets follow the rights of whichever user registered last, so
		// registering again changes them.
		server.registerAndSync("broth", "regen456");
		assertNeighbours(WetterUebersichtActivity.class, BilddokumentationActivity.class);
		server.registerAndSync(TestApp.USER, TestApp.PASSWORD);
		assertNeighbours(NachunternehmerUebersichtActivity.class, SpesenUebersichtActivity.class);
	}

	private void assertNeighbours(Class<?> back, Class<?> next) {
		int[] buttons = { R.id.back, R.id.next };
		Class<?>[] expected = { back, next };
		// A fresh overview is opened on each pass because every click finishes the screen it was
		// made on.
		for (int i = 0; i < 2; i++) {
			NotizenUebersichtActivity notes = TestApp.openFromMain(R.id.icon_notizen, NotizenUebersichtActivity.class).get();
			notes.findViewById(buttons[i]).performClick();
			assertEquals(expected[i].getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
			assertTrue(notes.isFinishing());
		}
	}

	/** Fills the note and presses OK. */
	private static void save(NotizActivity notiz, String title, String text) throws InterruptedException {
		((EditText) notiz.findViewById(R.id.editTextTitle)).setText(title);
		((EditText) notiz.findViewById(R.id.txt_notiz)).setText(text);
		// OK on the note screen saves the note only when a Baustelle is set.
		TestApp.ok(notiz);
	}

	/** Taps the first row of the overview and picks "Bearbeiten" (0) or "Löschen" (1). */
	private static void chooseOnRow(NotizenUebersichtActivity notes, int item) {
		// The row tap opens a dialog with the two actions; idle lets the chosen action run before
		// the caller checks.
		shadowOf((ListView) notes.findViewById(R.id.list)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestApp.idle();
	}
}
