/*
 * Resolves the app's launcher activity through the package manager and starts it under Robolectric
 * with the launcher intent. It then prints the activity's title, followed by the text of each
 * visible view in depth-first order. It asserts nothing; it only shows what the screen holds.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what its first screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package restriction keeps resolution inside this app.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		// The intent names the resolved component explicitly, as the launcher's does when it
		// starts the app.
		launcher.setClassName(context, info.activityInfo.name);

		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// An ActionBarActivity shows its title in the support action bar, not in the window title.
		CharSequence title = (activity instanceof ActionBarActivity) ? ((ActionBarActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		System.out.println("== " + info.activityInfo.name + ": " + title);
		print(activity.getWindow().getDecorView());
	}

	/**
	 * A view that is not VISIBLE is skipped together with its whole subtree. Button extends
	 * TextView, so it is tested first and printed in brackets; other TextViews print only when
	 * their text is not empty.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button)
			System.out.println("[" + ((Button) view).getText() + "]");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
