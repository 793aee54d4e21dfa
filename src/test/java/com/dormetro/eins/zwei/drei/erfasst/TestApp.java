package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.eins.zwei.drei.erfasst.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * What the tests share: the replacement web service, a device registered and synced through the
 * app's own code, and small helpers to drive screens.
 */
public final class TestApp {

	public static final String USER = "abecker";
	public static final String PASSWORD = "sonne123";
	public static final String BAUSTELLE_B1 = "ba500000-0000-4000-8000-000000000001";

	private TestApp() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	// ---- the replacement web service and the device's registration

	/** Starts the replacement web service on a free port, on a device without a database open. */
	public static ReplacementServer startServer() throws Exception {
		dropDatabase();
		return ReplacementServer.start(0, new File("stubs/data"));
	}

	/**
	 * Logs in as registration does, then pulls all master data with the app's own sync; the
	 * database is opened anew, for this user.
	 */
	public static void registerAndSync(ReplacementServer server, String user, String password) throws Exception {
		dropDatabase();
		logInAsRegistrationDoes(server, user, password);
		RESTSyncFactory sync = new RESTSyncFactory(context());
		assertTrue(sync.loginUser());
		assertTrue(sync.performSynchronization());
	}

	private static void logInAsRegistrationDoes(ReplacementServer server, String user, String password) {
		assertEquals(CommonSettings.SYNC_STATE.Success, RESTSyncFactory.loginUser(context(), user, password, server.getBaseUrl()));
	}

	/**
	 * Lets go of the database singleton of an earlier test or user. Its user count stays: list
	 * adapters of earlier tests still close it when they are finalized.
	 */
	private static void dropDatabase() throws Exception {
		Field adapter = SQLiteAdapter.class.getDeclaredField("singletonAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
	}

	/**
	 * The replacement web service for each test of a class, as a JUnit rule: started before the
	 * test ({@link #started()}), and the device logged in ({@link #loggedInAs}) or also registered
	 * and synced ({@link #registeredAs}) for a user; stopped after the test. It answers what the
	 * tests ask of the server.
	 */
	public static final class ServerRule extends ExternalResource {
		private final String user;
		private final String password;
		private final boolean synchronize;
		private ReplacementServer server;

		private ServerRule(String user, String password, boolean synchronize) {
			this.user = user;
			this.password = password;
			this.synchronize = synchronize;
		}

		/** Only the server: the device is not registered. */
		public static ServerRule started() {
			return new ServerRule(null, null, false);
		}

		/** Logged in as registration does, without master data. */
		public static ServerRule loggedInAs(String user, String password) {
			return new ServerRule(user, password, false);
		}

		/** Registered and synced as {@link TestApp#registerAndSync} does. */
		public static ServerRule registeredAs(String user, String password) {
			return new ServerRule(user, password, true);
		}

		@Override
		protected void before() throws Exception {
			server = startServer();
			if (synchronize)
				TestApp.registerAndSync(server, user, password);
			else if (user != null)
				logInAsRegistrationDoes(server, user, password);
		}

		@Override
		protected void after() {
			server.stop();
		}

		/** Registers and syncs the device anew, e.g. for another user. */
		public void registerAndSync(String user, String password) throws Exception {
			TestApp.registerAndSync(server, user, password);
		}

		public String getBaseUrl() {
			return server.getBaseUrl();
		}

		public List<JSONObject> uploads(String resource) {
			return server.uploads(resource);
		}

		public byte[] photo(String ident) {
			return server.photo(ident);
		}

		public boolean deleteRow(String resource, String ident) throws JSONException {
			return server.deleteRow(resource, ident);
		}

		/** Uploads what the app captured, as its sync does, then lists what the server holds of the resource. */
		public List<JSONObject> uploadAndList(String resource) throws Exception {
			RESTSyncFactory sync = new RESTSyncFactory(context());
			assertTrue(sync.loginUser());
			assertTrue(sync.performUpload());
			return server.uploads(resource);
		}
	}

	/** What the system does when the app binds its SyncService: hands over the running service's binder. */
	public static void runSyncService() {
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), SyncService.class), service.onBind(null));
	}

	/** Puts the {@link MediaScanner} in place of the device's media provider. */
	public static void installMediaScanner() {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * The device's media provider: the platform has it scan the file an app hands to the camera
	 * (targetSdk below 30) and hand the camera the Uri it returns; this one hands back the file's.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// ---- moving between screens

	/** The activity that the given one started last, started for real. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return startedLast(from, type).get();
	}

	/** Opens a screen with its main menu button; its controller lets a test bring it to the front again. */
	public static <T extends Activity> ActivityController<T> openFromMain(int menuButton, Class<T> type) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(menuButton).performClick();
		return startedLast(main, type);
	}

	private static <T extends Activity> ActivityController<T> startedLast(Activity from, Class<T> type) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands the result of a finished screen to the screen that started it. */
	public static void returnTo(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
				Shadows.shadowOf(finished).getResultIntent());
		idle();
	}

	/** The same to a caller that was covered meanwhile: it stops, gets the result as it restarts, and shows again. */
	public static void returnTo(ActivityController<? extends Activity> caller, Activity finished) {
		caller.pause().stop().restart();
		returnTo(caller.get(), finished);
		caller.resume();
		idle();
	}

	// ---- filling in a screen

	/** OK as a user taps it: not within 500 ms of the screen's start, which CommonActivity drops as a double tap. */
	public static void ok(Activity screen) throws InterruptedException {
		Thread.sleep(550);
		screen.findViewById(R.id.btn_ok).performClick();
		idle();
	}

	/** Selects the spinner's row of the given Name. */
	public static void select(Activity screen, int spinner, String name) {
		Spinner s = (Spinner) screen.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			Cursor c = (Cursor) s.getItemAtPosition(i);
			if (name.equals(c.getString(c.getColumnIndex("Name")))) {
				s.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	/** Taps the screen's staff field, taps the named people on the page the picker opens on, OK. */
	public static void pickStaff(Activity screen, String... names) {
		pickStaffOnPage(screen, null, names);
	}

	/** Taps the screen's staff field, taps the named people on the picker's page of that title, OK. */
	public static void pickStaffOnPage(Activity screen, String pageTitle, String... names) {
		screen.findViewById(R.id.txt_personal).performClick();
		PersonalActivity picker = next(screen, PersonalActivity.class);
		ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
		PagerAdapter pages = pager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++)
			if (pages.getPageTitle(i).equals(pageTitle))
				pager.setCurrentItem(i);
		pages.startUpdate(pager);
		Fragment page = (Fragment) pages.instantiateItem(pager, pager.getCurrentItem());
		pages.finishUpdate(pager);
		picker.getSupportFragmentManager().executePendingTransactions();
		for (String name : names)
			clickRow((ListView) page.getView().findViewById(R.id.list_personal), name);
		picker.findViewById(R.id.btn_ok).performClick();
		returnTo(screen, picker);
	}

	/** Taps the screen's Baustelle field and the named Baustelle or Gerät in the picker. */
	public static void pickBaustelle(Activity screen, String name) {
		screen.findViewById(R.id.txt_baustelle).performClick();
		BaustellenActivity picker = next(screen, BaustellenActivity.class);
		clickRow((ListView) picker.findViewById(R.id.list_personal), name);
		returnTo(screen, picker);
	}

	/** Taps the first row of the list that shows the given text. */
	public static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	/** Taps the first row of the screen's list and confirms its deletion (Geräte ask "Löschen" first). */
	public static void deleteFirstRow(Activity screen) {
		Shadows.shadowOf((ListView) screen.findViewById(R.id.list)).performItemClick(0);
		if (screen instanceof GeraeteUebersichtActivity)
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- reading what shows and what is stored

	/** The text of a view. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** All texts of a view tree, for a look at what a screen shows. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The view showing the given text or described by it. */
	public static View byText(View view, String text) {
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (shown != null && text.contentEquals(shown))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = byText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** How many rows the query finds in the app's database. */
	public static int countRows(String sql) {
		SQLiteAdapter db = SQLiteAdapter.getInstance(context());
		Cursor cur = db.getReadableDatabase().rawQuery(sql, null);
		int count = cur.getCount();
		cur.close();
		db.close();
		return count;
	}

	// ---- waiting

	/** Idles the main looper until the condition holds (background work ends), at most 60 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}

	public static void idle() {
		ShadowLooper.shadowMainLooper().idle();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
