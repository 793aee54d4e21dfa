/*
 * Shared base for the app's data-entry screens. It keeps the selected Baustelle (database row id,
 * Ident and Name), the capture date and an open SQLiteAdapter, and it drives the selector header
 * used to pick a Baustelle. onCreate sends unregistered devices to registration. Otherwise it
 * opens the database and restores the selection from saved state or from the last stored choice,
 * and onStart then notifies subclasses through onBaustelleChanged. A pick from BaustellenActivity
 * comes back through onActivityResult, is re-read by setupBaustelleInfo, then stored and
 * announced. OK and Cancel clicks pass a double-tap guard before they reach the overridable button
 * hooks.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.util.GPSLocationHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.VersionNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class CommonActivity extends AppBaseActivity {

	protected SQLiteAdapter mSqlAdapter;
	/**
	 * Selection id: -1 means none, -2 means the "Alle" entry, and values of 0 or more are database
	 * _id values. hasBaustelleSelected accepts only the last case.
	 */
	private long mBaustelleId = -1;
	/**
	 * Id last announced through invokeBaustelleChanged; changeBaustelle compares against it, so
	 * picking the same Baustelle again sends no second notification.
	 */
	protected long mLastBaustelleId = -1;
	protected String mBaustelleIdent = null;
	private String mBaustelleName = null;
	protected TextView mBaustellenSelect = null;
	private Cursor mCurBau = null;
	/**
	 * Mirror of the code passed to setResult, kept so getActivityResult and onSaveInstanceState
	 * can read it back.
	 */
	private int mActivityResult = 0;
	protected Date mErfassungsdatum = null;

	/**
	 * Request code for the BaustellenActivity pick; onActivityResult applies a result only when it
	 * carries this code.
	 */
	protected final int ACTION_SELECT_KOSTENSTELLE = 0x1100;

	/**
	 * Sets the layout before any findViewById below. On an unregistered device, or when the
	 * database cannot be opened, the activity finishes and the rest of the setup is skipped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState, int layoutResID) {
		super.onCreate(savedInstanceState, layoutResID);
		setContentView(layoutResID);

		// hidden symbol keyboard on start
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// reset result code
		setActivityResult(0);

		// check if device registered
		SystemSettings sysSets = new SystemSettings(this);
		// The activity finishes at once here, leaving mSqlAdapter null and no selection loaded.
		if (!sysSets.isDeviceRegistered()) {
			Intent reg = new Intent(this, RegisterAccountActivity.class);
			this.startActivity(reg);
			this.finish();

		} else {

			UserSettings usrSets = new UserSettings(this);
			mErfassungsdatum = usrSets.getErfassungsdatum();

			// init common members
			try {
				// A failure here always ends in finish, so the code after this block can rely on
				// mSqlAdapter being non-null.
				mSqlAdapter = SQLiteAdapter.getInstance(this);
			} catch (Exception e) {
				// happen if sd card removed from system
				String dStorage = new SystemSettings(getContext())
						.getDataStorage();
				// The SD card message is shown only when a data storage is configured and external
				// storage is not mounted. The activity is finished in every case.
				if (!TextUtils.isEmpty(dStorage)) {
					String extStorageState = Environment
							.getExternalStorageState();

					if (!extStorageState
							.equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(
								getContext(),
								"123erfasst:\nSD-Karte wurde entfernt. Bitte legen sie die SD-Karte wieder ein.",
								Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				}
				// Reached when no data storage is configured or the card is still mounted; the
				// error is logged and the activity finishes anyway.
				Log.e("123", "Datenbank konnte nicht geöffnet werden.", e);
				finish();
				return;

			}

			// try to get a baustelle
			if (savedInstanceState != null) {
				// get it from old bundle
				mBaustelleId = savedInstanceState.getLong("baustelle_id");
				mBaustelleIdent = savedInstanceState
						.getString("baustelle_ident");
				mBaustelleName = savedInstanceState
						.getString("baustelle_name");
				// Restoring through setActivityResult also passes the code to setResult again, so
				// a recreated activity returns the same code as before.
				setActivityResult(savedInstanceState.getInt("result_code"));

			} else if (mBaustelleId == -1) {
				// try to get last selected baustelle from user settings
				UserSettings settings = new UserSettings(this);
				// A negative stored value skips the lookup and leaves mBaustelleId negative; if a
				// header is set up later, setupBaustelleInfo resolves it to the user's first
				// Baustelle.
				long baustelle_tmp_id = settings.getLastBaustelle();
				mBaustelleId = baustelle_tmp_id;

				// check if baustelle_id valid
				if (mBaustelleId >= 0) {
					// store in member values
					Cursor curTmp = mSqlAdapter.getBaustelle(mBaustelleId);
					if (curTmp.moveToFirst()) {
						// The row's own _id replaces the stored id, and Ident and Name are cached
						// so the getters work before any header exists. If no row is found, the
						// stored id stays while Ident and Name remain null.
						mBaustelleId = curTmp.getLong(curTmp
								.getColumnIndex("_id"));
						mBaustelleIdent = curTmp
								.getString(curTmp
										.getColumnIndex("Ident"));
						mBaustelleName = curTmp
								.getString(curTmp
										.getColumnIndex("Name"));
					}
					if (curTmp != null) {
						curTmp.close();
						curTmp = null;
					}
				}

			}

			// setup header
			TextView txtTitle = (TextView) findViewById(R.id.txt_title);
			if (txtTitle != null) {
				txtTitle.setText(onSetTitle());
			}

			// set current date as text
			TextView txtDatum = (TextView) findViewById(R.id.datum);
			if (txtDatum != null) {
				// dd.MM.yy gives a two-digit day, month and year; Locale.US keeps Western digits
				// whatever the device locale.
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy",
						Locale.US);
				txtDatum.setText(df.format(mErfassungsdatum));
			}

			// init gps service
			GPSLocationHelper.startUpdateLocation(this, true);
		}

	}

	/**
	 * Closes the cursor and the adapter opened in onCreate and clears the cached selection before
	 * super.onDestroy runs.
	 */
	@Override
	protected void onDestroy() {
		if (mCurBau != null) {
			mCurBau.close();
			mCurBau = null;
		}

		if (mSqlAdapter != null) {
			mSqlAdapter.close();
			mSqlAdapter = null;
		}

		// clear baustelle data
		mBaustelleId = -1;
		mBaustelleIdent = null;
		mBaustelleName = null;

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The one-argument form goes through the layout-taking onCreate with the shared
		// common_activity layout.
		onCreate(savedInstanceState, R.layout.common_activity);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only screens that have set up the selector header get onBaustelleChanged on each start,
		// with the selection restored or loaded in onCreate.
		if (mBaustellenSelect != null) {
			invokeBaustelleChanged();

		}

		View notiz = findViewById(R.id.txt_notiz);
		if (notiz instanceof EditText) {

			SystemSettings sys = new SystemSettings(this);
			VersionNumber vNum = new VersionNumber(sys.getWebserviceVersion());
			// From webservice version 3.0.8 on (a compare result of 0 or more), every length limit
			// on the note field is removed and its other input filters are kept. For example,
			// [LengthFilter, AllCaps] becomes [AllCaps].
			if (vNum.compare(new int[] { 3, 0, 8 }) >= 0) {
				// get filter list
				EditText txt_notiz = (EditText) notiz;
				InputFilter[] FilterArray = txt_notiz.getFilters();
				List<InputFilter> newFilterArray = new ArrayList<InputFilter>();

				// copy old filter
				for (int i = 0; i < FilterArray.length; i++) {
					if (!(FilterArray[i] instanceof InputFilter.LengthFilter)) {
						newFilterArray.add(FilterArray[i]);
					}
				}

				// set filter
				txt_notiz.setFilters(newFilterArray
						.toArray(new InputFilter[newFilterArray.size()]));

			}
		}

	}

	/**
	 * Inflates the given layout into the placeholder FrameLayout and returns its root. With
	 * addHeader it then wires the selector found by id, without the device option.
	 */
	protected View addInlayView(int layoutResID, boolean addHeader) {
		FrameLayout layout = (FrameLayout) findViewById(R.id.placeholder);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(layoutResID, null);
		layout.addView(v);

		if (addHeader) {
			setupBaustellenHeader(false);
		}

		return v;

	}

	/**
	 * Both setters record the code next to setResult, so getActivityResult and onSaveInstanceState
	 * see the last value.
	 */
	public void setActivityResult(int resultCode, Intent data) {
		setResult(resultCode, data);
		mActivityResult = resultCode;
	}

	public int getActivityResult() {
		return mActivityResult;
	}

	public void setActivityResult(int resultCode) {
		setResult(resultCode);
		mActivityResult = resultCode;
	}

	public void setPositiveButton(String title) {
		Button btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setText(title);
	}

	public void setNegativeButton(String title) {
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setText(title);
	}

	/**
	 * Inflates the selector layout and adds it as a header that the ListView cannot select; no
	 * listeners are attached here.
	 */
	public void addCommonHeader(ListView lv, boolean addHeader) {
		// add header
		View commonHeader = this.getLayoutInflater().inflate(
				R.layout.baustelle_selector, null);
		commonHeader.setPadding(10, 0, 10, 0);
		lv.addHeaderView(commonHeader, null, false);

	}

	public void setupBaustellenHeader(boolean showGeraete) {
		setupBaustellenHeader(showGeraete, false);
	}

	public void setupBaustellenHeader(boolean showGeraete,
			boolean alleAuswahl) {
		View baustelleSelector = findViewById(R.id.baustelle_selector);
		setupBaustellenHeader(baustelleSelector, showGeraete,
				alleAuswahl);

	}

	/**
	 * A click opens BaustellenActivity with the user's ident, and adds the "Alle" and device flags
	 * only when they are requested; the pick returns through onActivityResult under
	 * ACTION_SELECT_KOSTENSTELLE. A null view or missing subviews are skipped silently.
	 */
	public void setupBaustellenHeader(View baustelleSelector,
			final boolean showGeraete, final boolean alleAuswahl) {

		if (baustelleSelector != null) {
			mBaustellenSelect = (TextView) baustelleSelector
					.findViewById(R.id.txt_baustelle);
			if (mBaustellenSelect != null) {
				mBaustellenSelect.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// show baustelle activity (only internal)
						Intent bstSelectIntent = new Intent(getContext(),
								BaustellenActivity.class);
						if (alleAuswahl) {
							bstSelectIntent.putExtra("alle_auswahl",
									alleAuswahl);
						}

						String userIdent = new SystemSettings(getContext())
								.getUserIdent();
						bstSelectIntent.putExtra(
								BaustellenActivity.PARAM_PERSONAL, userIdent);
						if (showGeraete)
							bstSelectIntent.putExtra(
									BaustellenActivity.PARAM_SHOW_GERAETE,
									true);
						startActivityForResult(bstSelectIntent,
								ACTION_SELECT_KOSTENSTELLE);
					}

				});

				// Fills the header from mBaustelleId. A -1 here triggers a lookup of the user's
				// first Baustelle, which then becomes the selection.
				setupBaustelleInfo(mBaustellenSelect, mBaustelleId, null);
			}

			ImageButton btnInfo = (ImageButton) baustelleSelector
					.findViewById(R.id.btn_info);
			if (btnInfo != null) {
				btnInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getBaustellenIdent() != null) {
							Cursor curTmp = mSqlAdapter
									.getBaustelle(getBaustellenIdent());
							// The dialog text is "ID: …" and "Projekt ID: …" (each only if
							// non-empty), then a blank line, then the Betreff, or "Kein Betreff."
							// when it is null or empty.
							if (curTmp.moveToFirst()) {
								String betreff = curTmp
										.getString(curTmp
												.getColumnIndex("Betreff"));

								if (betreff != null && betreff.length() == 0)
									betreff = null;

								AlertDialog.Builder dlg = new AlertDialog.Builder(
										getContext());
								dlg.setTitle(getBaustellenName());
								StringBuilder bld = new StringBuilder();
								String id = curTmp
										.getString(curTmp
												.getColumnIndex("ID"));
								String projektId = curTmp
										.getString(curTmp
												.getColumnIndex("ProjektID"));

								if (!TextUtils.isEmpty(id)) {
									bld.append("ID: " + id + "\n");
								}

								if (!TextUtils.isEmpty(projektId)) {
									bld.append("Projekt ID: " + projektId
											+ "\n");
								}

								bld.append("\n");

								bld.append((betreff == null) ? "Kein Betreff."
										: betreff);
								dlg.setMessage(bld.toString());
								dlg.setNeutralButton("OK", null);
								dlg.create().show();

							}
							// The cursor is closed whether or not a row was found.
							curTmp.close();
						}
					}
				});
			}

		}
	}

	/**
	 * Resolves a Baustelle and writes its data into both the fields and the given TextView. Lookup
	 * order: -2 means "Alle" with no query, another negative id takes the user's first Baustelle
	 * for mErfassungsdatum, a non-negative id is looked up directly, and with a null id a
	 * non-empty ident is used. Does nothing when the view is null.
	 */
	protected void setupBaustelleInfo(TextView baustellenSelect, Long id,
			String ident) {

		if (baustellenSelect != null) {
			Cursor cur = null;
			// -2 stands for "Alle", negative ids select the first baustelle of the user
			if (id != null) {
				if (id == -2) {
					cur = null;
				} else if (id < 0) {
					SystemSettings sys = new SystemSettings(getContext());
					cur = mSqlAdapter.getBaustellenByPersonal(
							sys.getUserIdent(), null, mErfassungsdatum);

				} else
					cur = mSqlAdapter.getBaustelle(id);
			} else if (!TextUtils.isEmpty(ident)) {
				cur = mSqlAdapter.getBaustelle(ident);
			}

			// The fields are cleared before reading, so an empty result or a skipped lookup leaves
			// id -1 with empty Ident and Name instead of the previous selection.
			String bstID = "";
			mBaustelleName = "";
			mBaustelleIdent = "";
			mBaustelleId = -1;

			if (cur != null) {
				if (cur.moveToFirst()) {
					bstID = cur.getString(cur
							.getColumnIndex("ID"));

					mBaustelleId = cur
							.getLong(cur
									.getColumnIndex("_id"));
					mBaustelleIdent = cur
							.getString(cur
									.getColumnIndex("Ident"));
					mBaustelleName = cur
							.getString(cur
									.getColumnIndex("Name"));

				}
				cur.close();

			} else if (id != null && id == -2) {
				bstID = null;

				mBaustelleId = -2;
				mBaustelleIdent = null;
				mBaustelleName = "Alle";

			}

			// Shows "[ID]" on its own line above the name when the ID column is non-empty; ID 17
			// and name Halle give "[17]\nHalle". For "Alle" only the name is shown.
			baustellenSelect.setText((TextUtils.isEmpty(bstID) ? "" : "["
					+ bstID + "]\n")
					+ mBaustelleName);
		}

	}

	/**
	 * Selects by Ident; does nothing until setupBaustellenHeader has assigned mBaustellenSelect.
	 */
	public void preselectBaustelle(String ident) {
		setupBaustelleInfo(mBaustellenSelect, null, ident);
	}

	public void disableBaustelleSelection() {
		if (mBaustellenSelect != null) {
			mBaustellenSelect.setEnabled(false);
		}
	}

	/**
	 * False both for none (-1) and for "Alle" (-2).
	 */
	public boolean hasBaustelleSelected() {
		return mBaustelleId >= 0;
	}

	public long getBaustellenId() {
		return mBaustelleId;
	}

	/**
	 * Never returns null; the "Alle" entry and an empty result both give "".
	 */
	public String getBaustellenIdent() {
		return (mBaustelleIdent == null) ? "" : mBaustelleIdent;
	}

	public String getBaustellenName() {
		return (mBaustelleName == null) ? "" : mBaustelleName;
	}

	/**
	 * Calls the subclass hook first, then records the id so changeBaustelle can suppress repeated
	 * notifications.
	 */
	public void invokeBaustelleChanged() {
		onBaustelleChanged(mBaustelleId, mBaustelleIdent, mBaustelleName);

		// store last baustelle id
		mLastBaustelleId = mBaustelleId;
	}

	/**
	 * Empty hook for subclasses; called from onStart when a header exists, and after each pick
	 * that changes the id.
	 */
	public void onBaustelleChanged(long id, String ident, String name) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreate and onRestoreInstanceState.
		outState.putLong("baustelle_id", mBaustelleId);
		outState.putString("baustelle_ident", mBaustelleIdent);
		outState.putString("baustelle_name", mBaustelleName);
		outState.putInt("result_code", mActivityResult);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// get baustelle
		mBaustelleId = savedInstanceState.getLong("baustelle_id");
		mBaustelleIdent = savedInstanceState.getString("baustelle_ident");
		mBaustelleName = savedInstanceState.getString("baustelle_name");
		setActivityResult(savedInstanceState.getInt("result_code"));
	}

	/**
	 * Each button has its own checker; a tap within 500 ms of the previous tap on the same button
	 * is logged and dropped.
	 */
	public void btn_ok_onClick(View view) {
		if (mPosButton.isValidTap()) {
			onPositiveButtonClicked();
		} else {
			Log.v("123", "Double Tap detected. (positive button)");
		}
	}

	public void btn_cancel_onClick(View view) {
		if (mNegButton.isValidTap()) {
			onNegativeButtonClicked();
		} else {
			Log.v("123", "Double Tap detected. (negative button)");
		}
	}

	public void onPositiveButtonClicked() {
	}

	/**
	 * By default Cancel closes the screen, while onPositiveButtonClicked does nothing unless it is
	 * overridden.
	 */
	public void onNegativeButtonClicked() {
		finish();
	}

	/**
	 * Only an OK result for the Baustelle request that carries data is applied. A missing extra
	 * gives -1, which changeBaustelle resolves to the user's first Baustelle.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// baustelle selected ?
		if (requestCode == ACTION_SELECT_KOSTENSTELLE
				&& resultCode == Activity.RESULT_OK && data != null) {
			// on finish set baustelle infos
			mBaustelleId = data.getLongExtra(
					BaustellenActivity.PARAM_SELECTED_BAUSTELLE, -1);
			changeBaustelle(mBaustelleId);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refreshes the header first, because setupBaustelleInfo may replace the id (a missing row
	 * gives -1, a negative id the user's first). Only then is the id compared with the last
	 * announced one; a real id is stored as the last choice and the change is announced. Example:
	 * last 5 and pick 5 does nothing; pick 8 saves 8 and calls onBaustelleChanged(8, …).
	 */
	protected void changeBaustelle(long new_id) {
		mBaustelleId = new_id;

		// Setup the edit view texts
		setupBaustelleInfo(mBaustellenSelect, mBaustelleId, null);

		// when change happen, remember and notify
		if (mLastBaustelleId != mBaustelleId) {

			if (mBaustelleId >= 0) {
				// edit settings
				UserSettings user = new UserSettings(this.getContext());
				user.edit().setLastBaustelle(mBaustelleId).save();
			}

			// tell baustelle changed
			invokeBaustelleChanged();
		}
	}

	// rejects taps that follow the previous one within 500 ms
	private class DblTapChecker {

		private Calendar lastTap;

		public DblTapChecker() {
			this.lastTap = Calendar.getInstance();
		}

		/**
		 * Adds 500 ms to the previous tap time and accepts the tap only if now is later; every
		 * tap, accepted or not, becomes the new reference. Example, in ms after construction: a
		 * tap at 1000 is accepted, at 1300 rejected (not after 1500), and at 1700 rejected too
		 * (not after 1800).
		 */
		public boolean isValidTap() {

			Calendar currentTime = Calendar.getInstance();
			lastTap.add(Calendar.MILLISECOND, 500);
			boolean result = currentTime.after(lastTap);
			Log.v("123", "Tap check");
			lastTap = currentTime;

			return result;

		}

	}

	/**
	 * Clears only the cached selection; the header text and mLastBaustelleId stay as they are, and
	 * no notification is sent.
	 */
	public void debugDisableBaustelle() {
		mBaustelleId = -1;
		mBaustelleIdent = null;
		mBaustelleName = null;

		Log.w("debug", "Baustelle im Debug-Modus abgeschaltet.");
	}

	/**
	 * The first reference time is set when the activity object is built, so a tap within 500 ms of
	 * that is rejected.
	 */
	protected DblTapChecker mPosButton = new DblTapChecker();
	protected DblTapChecker mNegButton = new DblTapChecker();

}
