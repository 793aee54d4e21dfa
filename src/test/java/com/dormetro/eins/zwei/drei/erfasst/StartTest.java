/*
 * Checks that the launcher intent resolves to MainActivity. On a device registered and synced for
 * TestApp.USER, the main screen must greet Anna Becker and offer its menu, and its Notizen button
 * must open the notes overview titled "Notizen".
 */
package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.eins.zwei.drei.erfasst.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public final TestApp.ServerRule server = TestApp.ServerRule.registeredAs(TestApp.USER, TestApp.PASSWORD);

	@Test
	public void launcherOpensMainWithGreetingAndMenu() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(TestApp.context().getPackageName());
		ResolveInfo info = TestApp.context().getPackageManager().resolveActivity(launcher, 0);
		// setPackage limits resolution to this app, so the launcher entry must be MainActivity.
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// All visible texts of the window joined by line breaks; the assertions report the whole
		// text when they fail.
		String screen = TestApp.texts(main.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Guten Tag Anna Becker!"));
		assertTrue(screen, screen.contains("Zeiterfassung"));
		assertTrue(screen, screen.contains("Feierabend"));

		Button notizen = (Button) main.findViewById(R.id.icon_notizen);
		notizen.performClick();
		// next builds the activity from the intent MainActivity started last, and fails if that is
		// not the notes overview.
		NotizenUebersichtActivity notes = TestApp.next(main, NotizenUebersichtActivity.class);
		assertEquals("Notizen", notes.getSupportActionBar().getTitle());
	}
}
