package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

/**
 * Base of the app's screens: its layout and the title that onSetTitle gives in the action bar.
 */
public abstract class AppBaseActivity extends ActionBarActivity {

	protected void onCreate(Bundle savedInstanceState, int layoutResID) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResID);
	}

	@Override
	protected void onStart() {
		super.onStart();

		String title = onSetTitle();
		if (!TextUtils.isEmpty(title))
			getSupportActionBar().setTitle(title);
	}

	public Activity getContext() {
		return this;
	}

	/**
	 * @return the title shown in the action bar; null or empty keeps the current one.
	 */
	public abstract String onSetTitle();
}
