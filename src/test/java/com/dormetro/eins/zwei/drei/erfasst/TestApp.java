package com.dormetro.eins.zwei.drei.erfasst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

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
		assertEquals(CommonSettings.SYNC_STATE.Success, RESTSyncFactory.loginUser(context(), user, password, server.getBaseUrl()));
		RESTSyncFactory sync = new RESTSyncFactory(context());
		assertTrue(sync.loginUser());
		assertTrue(sync.performSynchronization());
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

	/** The activity that the given one started last, started for real. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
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

	public static void idle() {
		ShadowLooper.shadowMainLooper().idle();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
