/*
 * Displays the app version name, the stored login user and the web service URL on an info screen,
 * with an up arrow that closes it. The version is read from the package manager, and the user and
 * URL come from SystemSettings.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

public class InfoActivity extends AppBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.info);

		// Shows the up arrow, which onOptionsItemSelected handles by finishing.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			// If this lookup throws, the rest of the block is skipped, so the user and web service
			// fields are not set either.
			String version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName.toString();

			TextView txtAppVersion = (TextView) findViewById(R.id.txt_app_version);
			txtAppVersion.setText("App Version " + version);

			TextView txtBenutzer = (TextView) findViewById(R.id.txtBenutzer);
			TextView txtService = (TextView) findViewById(R.id.txtWebservice);

			SystemSettings settings = new SystemSettings(this);
			String user = settings.getLoginUser();
			String webservice = settings.getWebserviceURL();

			txtBenutzer.setText(user);
			txtService.setText(webservice);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; every other item goes to the base class.
		if (item != null && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public String onSetTitle() {
		// Returns the activity's own title as the screen title.
		return getTitle().toString();
	}

}
