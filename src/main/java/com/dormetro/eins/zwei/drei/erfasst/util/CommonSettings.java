/*
 * Stores device registration, login data and sync status in one private SharedPreferences file,
 * and talks to the LoginService endpoints under the configured URL. registerDevice and the login
 * methods send JSON requests and, on success, write credentials, identifiers and names into the
 * preferences. Registration and device login follow server-side or HTTP 301/302 redirects by
 * calling themselves with the new URL. Sync bookkeeping (dates, duration, clear date and state)
 * lives in the same file. Every state written by updateSyncDate or syncDeviceData is pushed to the
 * registered listeners.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.data.Helper;
import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.HttpRequestHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JSONHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.WebserviceHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonSettings {
	/**
	 * Name passed to getSharedPreferences by every method here, so all keys below share one
	 * private file.
	 */
	private static final String PreferencesFilename = "com_settings.xml";

	public static boolean clear(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		// Removes every key, including registration and login data, and returns whether the commit
		// succeeded.
		return settings.edit().clear().commit();
	}

	// Observer
	public enum SYNC_STATE {
		/**
		 * Values are persisted by name under "last_sync_state" and read back with valueOf, so
		 * renaming a constant makes values stored earlier unreadable.
		 */
		Synchronizing, Success, Sucks, Edited, Old, WaitingForGPS, NoConnection, Failed_to_Connect, Failed_to_Sync, Failed_to_Login, Failed_to_locate_GPS
	}

	/** 
	 * Interface definition for a callback to be invoked when a state changes.
	 */
	public interface StateChangedListener {
		/**
		 * Called when a state changes.
		 * 
		 * @param state
		 */
		void onStateChanged(SYNC_STATE state);
	}

	// The listener bound to activity
	private static ArrayList<StateChangedListener> stateChangedListener = new ArrayList<CommonSettings.StateChangedListener>();
	/**
	 * Lock that guards the listener list for adding, removing and notifying.
	 */
	private static Object stateObj = new Object();
	
	/**
	 * Register a state changed listener to receive notifications.
	 */
	public static void registerStateChangedListener(StateChangedListener listener) {
		synchronized (stateObj) {
			// The same listener may be added more than once and is then notified once per entry.
			stateChangedListener.add(listener);
		}
	}
	
	/**
	 * Remove the state changed listener to stop receiving notifications.
	 */
	public static void removeStateChangedListener(StateChangedListener listener) {
		synchronized (stateObj) {
			// ArrayList.remove drops only the first matching entry.
			stateChangedListener.remove(listener);
		}
	}
	
	/**
	 * Notifies all installed listeners that the state has changed.
	 */
	private static void notifyStateChangedListener(SYNC_STATE state) {
		// Listeners run synchronously on the caller's thread while the lock is held.
		synchronized (stateObj) {
			if (stateChangedListener != null) {
				for (int i = 0, count = stateChangedListener.size(); i < count; i++) {
					stateChangedListener.get(i).onStateChanged(state);
				}
			}
		}
	}

	/**
	 * Returns Success only after the server replies "successful" and the data is stored. Any other
	 * reply gives Failed_to_Login, and an exception gives Failed_to_Connect, unless a redirected
	 * attempt returns something else. Recursion goes on only while each redirect differs from the
	 * current URL.
	 */
	public static SYNC_STATE registerDevice(Context context, String name, String password, String webserviceURL) {
		SYNC_STATE retval = SYNC_STATE.Failed_to_Connect;
		
		// Normalises the base URL so endpoint names can be appended directly, for example "svc"
		// becomes "svc/"; trimming happens only when the slash is missing.
		if (!webserviceURL.endsWith("/")) {
			webserviceURL = webserviceURL.trim().concat("/");
		}
		
		try {
			JSONObject requestObj = new JSONObject();
			
			JSONObject newDeviceObj = new JSONObject();
			newDeviceObj.put("Mandant", "");
			newDeviceObj.put("UserLoginName", name);
			newDeviceObj.put("UserPassword", password);
			
			newDeviceObj.put("DeviceIdent", Helper.getIMEI(context));
			newDeviceObj.put("DeviceType", "android");
			
			JSONObject deviceSpec = new JSONObject();
			PackageManager packageManager = context.getPackageManager();
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Each capability flag defaults to false when its system service is unavailable. GPS
			// reports whether the provider is enabled now, not whether the hardware exists.
			deviceSpec.put("Camera", (packageManager != null) ? packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) : false);
			deviceSpec.put("GPS", 	(locationManager != null) ? locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) : false);
			newDeviceObj.put("DeviceSpecification", deviceSpec);
			
			requestObj.put("InterfaceVersion", 1);
			requestObj.put("NewDevice", newDeviceObj);

			// Create and send Request to Service
			JSONHandler jsonHandler = new JSONHandler(new HttpRequestHandler());
			// The product id goes in as a query parameter, as on every LoginService call in this
			// class.
			String targetURL = new StringBuilder(webserviceURL).append("LoginService.asmx/registerDevice?productId=SIS.123erfasst").toString();
			JSONObject resultObj = jsonHandler.sendJsonRequest(targetURL, requestObj, true);
			// getString throws JSONException when the reply lacks "Registration"; the catch below
			// then returns Failed_to_Connect.
			String registrationStatus = resultObj.getString("Registration");

			// Check registration process
			if (registrationStatus.equalsIgnoreCase("successful")) {
				// Store response data
				SharedPreferences settings = 
					context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();
				// The same name and password are saved both as device credentials and as the
				// current and last user, together with the normalised URL as webservice_url.
				prefEditor.putBoolean("is_registered", true);
				prefEditor.putBoolean("is_login_locked", false);
				prefEditor.putString("device_login", name);
				prefEditor.putString("device_name", resultObj.getString("DeviceName"));
				prefEditor.putString("user_ident", resultObj.getString("UserIdent"));
				prefEditor.putString("device_password", password);
				prefEditor.putString("mandant_id", resultObj.getString("MandantID"));
				prefEditor.putString("webservice_url", webserviceURL);
				prefEditor.putString("user_login", name);
				prefEditor.putString("user_password", password);
				prefEditor.putString("last_user", name);
				prefEditor.commit();
				
				retval = SYNC_STATE.Success;
			} else {
				// Default for a reply that is not successful; it is replaced only by the result of
				// a redirected attempt.
				retval = SYNC_STATE.Failed_to_Login;
				// Try to get the target url from the error response
				if (resultObj.has("RedirectURL") && !resultObj.isNull("RedirectURL")) {
					String redirectURL = resultObj.getString("RedirectURL");
					if (!redirectURL.endsWith("/")) {
						redirectURL = redirectURL.trim().concat("/");
					}
					// Both URLs are normalised and compared case-insensitively, so a redirect to
					// the current URL ends the recursion.
					if (!webserviceURL.equalsIgnoreCase(redirectURL)) {
						// Try to send the message by calling this method recursively 
						retval = registerDevice(context, name, password, redirectURL);
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof HttpResponseException) {
				HttpResponseException responseException = (HttpResponseException) e;

				// Try to get a redirection url
				if (responseException.getStatusCode() == 301 || responseException.getStatusCode() == 302) {
					// For an HTTP redirect the new base URL comes from
					// WebserviceHandler.getRedirectURL; an IOException there leaves
					// Failed_to_Connect.
					try {
						String redirectURL = WebserviceHandler.getRedirectURL(webserviceURL);
						if (redirectURL != null && !redirectURL.equalsIgnoreCase(webserviceURL)) {
							webserviceURL = redirectURL;
							// Try to send the message by calling this method recursively 
							retval = registerDevice(context, name, password, webserviceURL);
						}
					} catch (IOException ioException) {
						// Ignore that
					}
				}
			}
			else if (e != null) {
				// Any other exception is printed, and the method returns Failed_to_Connect.
				e.printStackTrace();
			}
		}
		return retval;
	}

	public static SharedPreferences getPreferences(Context context) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		return settings;
	}

	/**
	 * Picks the protocol from "webservice_typ", which defaults to "SOAP". REST logs in with the
	 * stored device credentials through RESTSyncFactory and counts only Success as true. Every
	 * other value goes to the overload below, with the URL from SystemSettings.
	 */
	public static boolean loginDevice(Context context, HttpRequestHandler httpHandler) throws Exception {
		boolean retValue = false;
		
	 	SystemSettings sysSettings = new SystemSettings(context);
		String webURL = sysSettings.getWebserviceURL();
 		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		String serviceTyp = settings.getString("webservice_typ", "SOAP");
		
		// Login
		String userName = settings.getString("device_login", "");
		String userPassword = settings.getString("device_password", "");
		if (serviceTyp.equals("REST")) {
			SYNC_STATE result = RESTSyncFactory.loginUser(context, userName, userPassword, webURL);
			if (result == SYNC_STATE.Success) {
				retValue = true;
			}
		} else {
			retValue = loginDevice(context, webURL, httpHandler);
		}
		
		return retValue;
	}
	
	// Default: SOAP
	public static boolean loginDevice(
			Context context, String webserviceURL, HttpRequestHandler httpHandler) throws JSONException,
					ClientProtocolException, IOException {
		boolean success = false;

		// Check if device is allowed to work
		// Notice: Must be registered and not locked
		SystemSettings sysSettings = new SystemSettings(context);
		// An unregistered or locked device gets false without any request being sent.
		if (sysSettings.isDeviceRegistered() && !sysSettings.isLoginLocked()) {
			// Get all relevant infos
			SharedPreferences settings = 
					context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);

			JSONObject requestObj = new JSONObject();
			
			JSONObject loginObj = new JSONObject();			
			loginObj.put("UserLoginName", settings.getString("device_login", ""));
			loginObj.put("UserPassword", settings.getString("device_password", ""));
			loginObj.put("DeviceIdent", Helper.getIMEI(context));
			
			requestObj.put("InterfaceVersion", 1);
			requestObj.put("Login", loginObj);
			
			try {
				// Create and send Request to Service
				String targetURL = new StringBuilder(String.valueOf(webserviceURL)).append("LoginService.asmx/loginUserDevice?productId=SIS.123erfasst").toString();
				JSONHandler jsonHandler = new JSONHandler(httpHandler);
				JSONObject resultObj = jsonHandler.sendJsonRequest(targetURL, requestObj, true);
				
				String accessResult = resultObj.getString("Access");
	
				// Check and store access data
				if (accessResult.equalsIgnoreCase("granted")) {
					SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putString("user_ident", resultObj.getString("UserIdent"));
					// A full name is stored only when the User object has both FirstName and
					// LastName, joined with one space.
					if (resultObj.has("User")) {
						JSONObject userObj = resultObj.getJSONObject("User");
						if (userObj.has("FirstName") && userObj.has("LastName")) {
							prefEditor.putString("user_full_name", 
									String.format("%s %s", userObj.getString("FirstName"), userObj.getString("LastName")));
						}
					}
					prefEditor.commit();
					
					success = true;
				} else {
					// Try to get the target url from the error response
					if (resultObj.has("RedirectURL") && !resultObj.isNull("RedirectURL")) {
						// Reached only when a non-null RedirectURL is present. Without one, a
						// "denied" reply locks further device logins through SystemSettings, and
						// any other reply just returns false.
						String redirectURL = resultObj.getString("RedirectURL");
						if (!redirectURL.endsWith("/")) {
							redirectURL = redirectURL.trim().concat("/");
						}
						if (!webserviceURL.equalsIgnoreCase(redirectURL)) {
							// Try to send the message by calling this method recursively 
							success = loginDevice(context, redirectURL, httpHandler);
							// The redirect URL is stored only when the redirected login succeeds,
							// so later calls start from it.
							if (success) {
								// Store the new redirection url
								SharedPreferences.Editor prefEditor = settings.edit();
								prefEditor.putString("webservice_url", redirectURL);
								prefEditor.commit();
							}
						}
					} else if (accessResult.equalsIgnoreCase("denied")) {
						// Account is expired or blocked => Lock login
						new SystemSettings(context).setIsLoginLocked(true);
					}
				}
			} catch (HttpResponseException e) {
				// Try to get a redirection url
				if (e.getStatusCode() == 301 || e.getStatusCode() == 302) {
					// For HTTP 301/302 the new base URL is fetched through
					// WebserviceHandler.getRedirectURL. An IOException there is swallowed, and the
					// original exception is rethrown below.
					try {
						String redirectURL = WebserviceHandler.getRedirectURL(webserviceURL);
						if (redirectURL != null && !redirectURL.equalsIgnoreCase(webserviceURL)) {
							// Try to send the message by calling this method recursively 
							success = loginDevice(context, redirectURL, httpHandler);
							// In this path the URL is saved through SystemSettings rather than
							// through the preferences editor.
							if (success) {
								// Store the new redirection url
								sysSettings.edit().setWebserviceURL(redirectURL).save();
							}
						}
					} catch (IOException ioException) {
						// Ignore that
					}
				}
				// Every HTTP error that is not resolved, including status codes that are not
				// redirects, reaches the caller; the other declared exceptions propagate directly.
				if (!success) {
					// Redirection failed => pass the error on
					throw e;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Sends a logout request to the configured URL. Failures are only logged, so callers never see
	 * an error.
	 */
	public static void logoutDevice(Context context, HttpRequestHandler httpHandler) {
		SystemSettings sysSettings = new SystemSettings(context);
		String webserviceURL = sysSettings.getWebserviceURL();

		try {
			JSONObject requestObj = new JSONObject();
			
			requestObj.put("InterfaceVersion", 1);
			
			String targetURL = new StringBuilder(String.valueOf(webserviceURL)).append("LoginService.asmx/logoutUser?productId=SIS.123erfasst").toString();
			JSONHandler jsonHandler = new JSONHandler(httpHandler);
			jsonHandler.sendJsonRequest(targetURL, requestObj, true);
		} catch (Exception e) {
			Log.e("sync", "failed to logout");
		}
	}
	
	/**
	 * Logs in a named user on a registered device. Unlike loginDevice, it ignores the login lock
	 * and follows no redirects. It returns true only for "granted", after storing the credentials,
	 * the ident, last_user and a full name taken from the "Employee" object.
	 */
	public static boolean loginUser(Context context, HttpRequestHandler httpHandler, String userName, 
			String userPassword) throws JSONException, ClientProtocolException, IOException {

		boolean success = false;

		// Check if device is allowed to work
		// Notice: Must be registered
		SystemSettings sysSettings = new SystemSettings(context);
		if (sysSettings.isDeviceRegistered()) {
			// Get all relevant infos
			JSONObject requestObj = new JSONObject();
			
			JSONObject loginObj = new JSONObject();			
			loginObj.put("UserLoginName", userName);
			loginObj.put("UserPassword", userPassword);
			
			requestObj.put("InterfaceVersion", 1);
			requestObj.put("Login", loginObj);

			String webserviceURL = sysSettings.getWebserviceURL();
			
			// Create and send Request to Service
			String targetURL = new StringBuilder(String.valueOf(webserviceURL)).append("LoginService.asmx/loginUser?productId=SIS.123erfasst").toString();
			JSONHandler jsonHandler = new JSONHandler(httpHandler);
			JSONObject resultObj = jsonHandler.sendJsonRequest(targetURL, requestObj, true);
			
			// A reply without "Access" throws JSONException to the caller.
			String accessResult = resultObj.getString("Access");

			// Check and store access data
			if (accessResult.equalsIgnoreCase("granted")) {
				SharedPreferences settings = 
						context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putString("user_ident", resultObj.getString("UserIdent"));
				prefEditor.putString("user_login", userName);
				prefEditor.putString("user_password", userPassword);
				if (resultObj.has("Employee")) {
					JSONObject userObj = resultObj.getJSONObject("Employee");
					if (userObj.has("FirstName") && userObj.has("LastName")) {
						prefEditor.putString("user_full_name", 
								String.format("%s %s", userObj.getString("FirstName"), userObj.getString("LastName")));
					}
				}
				prefEditor.putString("last_user", userName);
				prefEditor.commit();
				success = true;
			}
		}
		
		return success;
	}

	public static void syncDeviceData(Activity context, final boolean fullUpdate) {
		// The application context keeps the service binding independent of the calling activity.
		final Context appContext = context.getApplicationContext();
		
		SYNC_STATE syncState = CommonSettings.getLastUpdateState(appContext);	
		// While a sync is running, the state stays Synchronizing so the running sync's result is
		// not overwritten. Otherwise the state becomes Edited, and listeners are told before the
		// service is bound.
		if (syncState != CommonSettings.SYNC_STATE.Synchronizing) {
			// Set that update has changed => markEdited
			SharedPreferences settings = 
					appContext.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putString("last_sync_state", SYNC_STATE.Edited.toString());
			prefEditor.commit();
			
			// Notify listeners
			notifyStateChangedListener(SYNC_STATE.Edited);
		}

		// Bind Sync Service
		SyncUtils.bindSyncService(appContext, new ServiceConnection() {
			// The service is bound in every case, and the request is issued only once the
			// connection callback arrives.
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Send sync request via the web service
				SyncService service = 
						((SyncService.SyncBinder) binder).getService();
				// A full update calls performSynchronization(false); otherwise only
				// performCommitment runs.
				if (fullUpdate) { 
					service.performSynchronization(false);
				} else {
					service.performCommitment();
				}
				
				// Unbind service
				try {
					// Unbinds right after the request is issued; an IllegalArgumentException from
					// an already released binding is ignored.
					appContext.unbindService(this);
				} catch (IllegalArgumentException iae) {
					// Ignore that
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Do nothing here
			}
		});
	}

	/**
	 * Same as syncDeviceData without a full update, so marking data as edited also triggers a
	 * commitment.
	 */
	public static void markEdited(Activity context) {
		syncDeviceData(context, false);
	}
	
	/**
	 * Always writes the state and notifies listeners. A null date or a negative duration keeps the
	 * value stored before; for example, updateSyncDate(ctx, Failed_to_Sync, null, -1) changes only
	 * the state.
	 */
	public static void updateSyncDate(Context context, SYNC_STATE syncState, Date syncDate, long duration) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		if (syncDate != null) {
			prefEditor.putLong("last_sync_date", syncDate.getTime());
		}
		prefEditor.putString("last_sync_state", syncState.toString());
		
		if(duration >= 0) {
			prefEditor.putLong("last_sync_duration", duration);
		}
		prefEditor.commit();
		
		// Notify all listeners
		notifyStateChangedListener(syncState);
	}

	public static Date getLastUpdateDate(Context context) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		long lastCompleteUpdateDate = settings.getLong("last_sync_date", -1);
		// A missing or negative stored value returns null.
		return (lastCompleteUpdateDate < 0) ? null : new Date(lastCompleteUpdateDate);
	}
	
	public static long getLastUpdateDate(Context context, boolean flag) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		
		// This overload returns raw milliseconds, and 0 when nothing is stored.
		return settings.getLong("last_sync_date", 0);
	}
	
	/**
	 * A null date commits without any change.
	 */
	public static void updateLastSyncTryDate(Context context, Date syncDate) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		if (syncDate != null) {
			prefEditor.putLong("last_sync_try_date", syncDate.getTime());
		}
		prefEditor.commit();
		
		
	}
	
	public static Date getLastUpdateTryDate(Context context) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		long lastCompleteUpdateDate = settings.getLong("last_sync_try_date", -1);
		
		// A missing or negative stored value returns null.
		return (lastCompleteUpdateDate < 0) ? null : new Date(lastCompleteUpdateDate);
	}
	
	// ---------------------------------------------------------------------------------
	/**
	 * getLastClearDate
	 * 
	 * @param context
	 * @return last date a clear data command was executed
	 */
	// ---------------------------------------------------------------------------------
	public static long getLastClearDate(Context context) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		// Returns 1 when no clear has been recorded.
		return settings.getLong("last_data_clear_date", 1);
	}
	
	// ---------------------------------------------------------------------------------
	/**
	 * sets the date of the last data clear aktion
	 * 
	 * @param context
	 * @param lastClearDate
	 */
	// ---------------------------------------------------------------------------------
	public static void setLastClearDate(Context context, long lastClearDate) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();

		prefEditor.putLong("last_data_clear_date", lastClearDate);
		prefEditor.commit();
	}
	
	public static SYNC_STATE getLastUpdateState(Context context) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);

		// Defaults to Failed_to_Sync when nothing is stored; valueOf throws
		// IllegalArgumentException if the stored text matches no constant.
		return SYNC_STATE.valueOf(
				settings.getString("last_sync_state", SYNC_STATE.Failed_to_Sync.toString()));
	}
	
	public static long getLastUpdateDuration(Context context) {
		SharedPreferences settings = 
				context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
		// Returns 0 when no duration has been stored.
		return settings.getLong("last_sync_duration", 0);
	}
}
