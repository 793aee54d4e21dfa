/*
 * Tests the pickers that a capture screen opens from its header fields: the combined Baustelle and
 * Gerät list, and the staff picker with its pages. Results travel back as activity results, which
 * TestApp.returnTo hands to the capture screen. Staff are passed and returned as local row ids
 * that personalId looks up by ident. The last test starts the staff picker directly with limits on
 * persons and pages and a default page.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.eins.zwei.drei.erfasst.R;

/** The Baustelle/Gerät picker and the staff picker as a capture screen (ZeitenAnmelden) uses them. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void geraetFoundByFilterTakesThePlaceOfTheBaustelle() {
		ZeitenAnmelden screen = Robolectric.buildActivity(ZeitenAnmelden.class).setup().get();
		TextView header = (TextView) screen.findViewById(R.id.txt_baustelle);
		header.performClick();
		BaustellenActivity picker = TestApp.next(screen, BaustellenActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.list_personal);
		// Unfiltered, the list holds four rows of Baustellen and Geräte together.
		assertEquals(4, list.getCount());
		((EditText) picker.findViewById(R.id.filterText)).setText("Trans");
		TestApp.idle();
		// The filter narrows the list to one Gerät; its row shows name and number.
		assertEquals("Transporter\nGerät G-200\n", TestApp.texts(list));
		shadowOf(list).performItemClick(0);
		TestApp.returnTo(screen, picker);
		assertEquals("[G-200]\nTransporter", header.getText().toString());
		// The header now shows the Gerät, and the flag records that a Gerät rather than a
		// Baustelle is chosen.
		assertTrue(screen.mHasGeraetSelected);
	}

	@Test
	public void staffPickReturnsTheCheckedIdsAndCancelKeepsThem() {
		ZeitenAnmelden screen = Robolectric.buildActivity(ZeitenAnmelden.class).setup().get();
		TextView staff = (TextView) screen.findViewById(R.id.txt_personal);
		// The screen starts with one person already picked.
		assertEquals("Anna Becker", staff.getText().toString());

		PersonalActivity picker = openPicker(screen);
		ListView page = (ListView) ((ViewPager) picker.findViewById(R.id.pager)).getChildAt(0);
		assertEquals("Anna Becker\nBernd Roth", names(page));
		// Row 1 adds the second person; OK returns both local ids, in list order.
		shadowOf(page).performItemClick(1);
		picker.findViewById(R.id.btn_ok).performClick();
		long[] ids = { personalId("9e500000-0000-4000-8000-000000000001"), personalId("9e500000-0000-4000-8000-000000000002") };
		assertArrayEquals(ids, shadowOf(picker).getResultIntent().getLongArrayExtra(PersonalActivity.PARAM_SELECTED_PERSONAL));
		TestApp.returnTo(screen, picker);
		assertEquals("Anna Becker\nBernd Roth", staff.getText().toString());

		picker = openPicker(screen);
		// Reopening passes the current selection in the intent, so the picker starts with both
		// checked.
		assertArrayEquals(ids, picker.getIntent().getLongArrayExtra(PersonalActivity.PARAM_SELECTED_PERSONAL));
		shadowOf((ListView) ((ViewPager) picker.findViewById(R.id.pager)).getChildAt(0)).performItemClick(0);
		// Row 0 was unchecked, but cancel returns no selection, so the screen keeps both persons.
		picker.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		TestApp.returnTo(screen, picker);
		assertEquals("Anna Becker\nBernd Roth", staff.getText().toString());
	}

	@Test
	public void pagesFollowLimitsFilterAndTeamsWithNothingSelected() throws Exception {
		// Registering as another user changes which team the picker shows on its third page.
		server.registerAndSync("broth", "regen456");
		long bernd = personalId("9e500000-0000-4000-8000-000000000002");
		long carla = personalId("9e500000-0000-4000-8000-000000000003");
		Intent intent = new Intent(TestApp.context(), PersonalActivity.class)
				.putExtra(PersonalActivity.PARAM_LIMIT_PERSONAL, new long[] { bernd, carla })
				.putExtra(PersonalActivity.PARAM_LIMIT_VIEWS, new String[] { PersonalActivity.VIEW_AKTUELL, PersonalActivity.VIEW_ALLE, PersonalActivity.VIEW_TEAM })
				.putExtra(PersonalActivity.PARAM_DEFAULT_VIEW, PersonalActivity.VIEW_ALLE);
		PersonalActivity picker = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Kolonne Nord", pager.getAdapter().getPageTitle(2));
		// With three allowed pages and VIEW_ALLE second in the list, the default page is index 1.
		assertEquals(1, pager.getCurrentItem());

		EditText filter = (EditText) picker.findViewById(R.id.filterText);
		// The list is found through the filter's grandparent, so the test reads the list on the
		// same page as that filter.
		ListView alle = (ListView) ((android.view.View) filter.getParent().getParent()).findViewById(R.id.list_personal);
		assertEquals("Bernd Roth\nCarla Demir", names(alle));
		// Nothing is preselected, so after the filter leaves one row, tapping it selects only that
		// person.
		filter.setText("Car");
		TestApp.idle();
		shadowOf(alle).performItemClick(0);
		picker.findViewById(R.id.btn_ok).performClick();
		assertArrayEquals(new long[] { carla }, shadowOf(picker).getResultIntent().getLongArrayExtra(PersonalActivity.PARAM_SELECTED_PERSONAL));
		// The page in use goes back with the result as the default view.
		assertEquals(PersonalActivity.VIEW_ALLE, shadowOf(picker).getResultIntent().getStringExtra(PersonalActivity.PARAM_DEFAULT_VIEW));
	}

	/** The names on a page; each row also has its check box. */
	private static String names(ListView page) {
		// Each row also yields its check box's empty text, which adds a blank line; trim and the
		// replace remove them.
		return TestApp.texts(page).trim().replace("\n\n", "\n");
	}

	private static PersonalActivity openPicker(Activity screen) {
		screen.findViewById(R.id.txt_personal).performClick();
		return TestApp.next(screen, PersonalActivity.class);
	}

	/**
	 * Looks up the local _id for a Personal ident; the shared adapter is closed afterwards even
	 * when the lookup fails.
	 */
	private static long personalId(String ident) {
		SQLiteAdapter db = SQLiteAdapter.getInstance(TestApp.context());
		try {
			Cursor cur = db.getPersonal(ident);
			cur.moveToFirst();
			return cur.getLong(cur.getColumnIndex("_id"));
		} finally {
			db.close();
		}
	}
}
