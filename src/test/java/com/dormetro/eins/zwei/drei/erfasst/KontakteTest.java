/*
 * Drives the contacts screen opened from the main menu against the registered test server. It
 * checks the Baustelle header and the contact rows, checks that tapping a row starts a dial intent
 * carrying that row's number, and checks that picking another Baustelle replaces the rows with
 * that Baustelle's own contacts.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import com.eins.zwei.drei.erfasst.R;

@RunWith(RobolectricTestRunner.class)
public class KontakteTest {

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void listsTheBaustellesContactsAndDials() throws Exception {
		KontaktAnruf kontakte = TestApp.openFromMain(R.id.icon_kontakt, KontaktAnruf.class).get();
		ListView list = (ListView) kontakte.findViewById(R.id.list);
		assertEquals("[2026-001]\nNeubau Kita Sonnenweg", TestApp.text(kontakte, R.id.txt_baustelle));
		assertEquals("Architekt, Architekturbüro Lang 030 2223330, Sabine Lang (Bauleitung) 030 2223334, "
				+ "Bauherr, Kita-Eigenbetrieb Nordost 030 5556660, Deniz Yilmaz (Projektleitung) 030 5556662", entries(list));

		// Position 6 counts the header view as well, so it lands on the last of the six listed
		// rows, the one whose number the dial intent must carry.
		list.performItemClick(null, 6, list.getAdapter().getItemId(6));
		Intent dial = shadowOf(kontakte).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:030 5556662", dial.getData().toString());

		// another Baustelle: its own Ansprechpartner of the same contact
		TestApp.pickBaustelle(kontakte, "Sanierung Rathaus Potsdam");
		assertEquals("Bauherr, Kita-Eigenbetrieb Nordost 030 5556660, Peter Kurz (Hausmeister) 030 5556663", entries(list));
	}

	/** The list's rows after its Baustelle header, as title and number. */
	private static String entries(ListView list) {
		StringBuilder sb = new StringBuilder();
		// The adapter's count includes the header rows, whose items are not the title/detail maps,
		// so the loop starts after them.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Map<?, ?> entry = (Map<?, ?>) list.getAdapter().getItem(i);
			// The separator goes before every entry but the first; titles are trimmed so indented
			// rows compare as plain text.
			sb.append(sb.length() > 0 ? ", " : "").append(entry.get("title").toString().trim());
			// Rows without a detail, such as the role headings, contribute only their title.
			if (entry.get("detail") != null)
				sb.append(' ').append(entry.get("detail"));
		}
		return sb.toString();
	}
}
