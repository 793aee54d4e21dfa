/*
 * Background service that keeps the app synchronised. The first start command schedules an inexact
 * repeating wakeup alarm that restarts this service every 15 minutes, first after 90 s, and each
 * start runs a sync on a new thread. onPerformSynchronization serialises runs on a lock and skips
 * unregistered devices. It waits up to 30 s for GPS, needs a connection and throttles runs, then
 * logs in through RESTSyncFactory, uploads, optionally downloads and logs out. Every outcome is
 * written to CommonSettings as a SYNC_STATE, and old data is cleared at most once a day. Bound
 * clients reach the service through SyncBinder.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.RegisterAccountActivity;
import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings;
import com.dormetro.eins.zwei.drei.erfasst.util.CommonSettings.SYNC_STATE;
import com.dormetro.eins.zwei.drei.erfasst.util.GPSLocationHelper;
import com.dormetro.eins.zwei.drei.erfasst.util.SyncUtils;
import com.dormetro.eins.zwei.drei.erfasst.util.SystemSettings;

import java.util.Calendar;
import java.util.Date;

public class SyncService extends Service{

	/**
	 * Notification id for the failed-login notice; reusing the same id makes a new notice replace
	 * the earlier one.
	 */
	public static int LOGIN_FAILED_NOTIFICATION = 292;
	
	private SyncBinder mBinder = null;
	/**
	 * Time in epoch ms of the last finished sync run; 0 means it has not yet been loaded from
	 * CommonSettings.
	 */
	private long mLastSynchronization = 0;
	private long mLastDataCleanup = 0;
		
	/**
	 * Serialises full syncs and upload-only runs, which each run on their own thread.
	 */
	private Object mSynchronizationLock = new Object();
	private Object mGPSLock = new Object();
	
	public SyncService()
	{
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(mBinder == null)
		{
			mBinder = new SyncBinder(this);
		}
	}
	
	private static final int gpsWaitDelay = 30 * 1000;	// Zeit in ms, die auf GPS Signal gewartet wird.
	
	private boolean mAlertTimerStarted = false;
    /**
     * 1000 * 60 * 15 = 900,000 ms; used both as the alarm interval and as the minimum gap between
     * unforced syncs.
     */
    final private long mDelay = 1000 * 60 * 15 ; //the delay between synchronizations
    private PendingIntent pIntent = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try
		{
			// Only the first start command of an instance schedules the alarm; onDestroy clears
			// the flag and cancels the alarm.
			if(!mAlertTimerStarted)
			{
				Intent updateAlarm = new Intent(this, SyncService.class);
	    		// The alarm targets this service itself, so each alarm delivers another
	    		// onStartCommand and therefore another sync.
	    		pIntent = PendingIntent.getService(this, 0, updateAlarm, 0);
	    		int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
	    		// 1000 * 30 * 3 = 90,000 ms, so the first alarm fires 90 s after scheduling.
	    		long triggerTime = SystemClock.elapsedRealtime() + 1000 * 30 * 3;
	    		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	            am.setInexactRepeating(type, triggerTime, mDelay, pIntent);
	            mAlertTimerStarted = true;   
			}
	        
			// The intent may be null, for example on a restart by the system; a missing extra
			// counts as an unforced sync.
			boolean force_sync = intent != null && intent.getBooleanExtra("force_sync", false);
			performSynchronization(force_sync);
		}
		catch(Exception ex)
		{
			CommonSettings.updateSyncDate(this, SYNC_STATE.Sucks, null, 0);
		}
		 
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
	  try
	  {
		  // The alarm is cancelled only if this instance scheduled it, and the state is then set
		  // to Old.
		  if(mAlertTimerStarted)
		  {
			  AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			  am.cancel(pIntent);
			  CommonSettings.updateSyncDate(this, SYNC_STATE.Old, null, 0);
		  }
		  
		  mBinder = null;
		  mLastSynchronization = 0;
		  mAlertTimerStarted = false;
		  
		  Toast.makeText(this, "123erfasst: SyncService beendet.", Toast.LENGTH_SHORT).show();
		  super.onDestroy();
	  }
	  catch(Exception ex)
	  {
		  CommonSettings.updateSyncDate(this, SYNC_STATE.Sucks, null, 0);
	  }
	}
	
	/**
	 * Full sync on a new thread: upload followed by download.
	 */
	public void performSynchronization(final boolean forceSync)
	{
		try
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					onPerformSynchronization(forceSync, true);
				}
			}).start();
		}
		catch(Exception ex)
		{
			CommonSettings.updateSyncDate(this, SYNC_STATE.Sucks, null, 0);
		}
	}
	
	/**
	 * Forced run on a new thread that uploads but skips the download step.
	 */
	public void performCommitment()
	{
		try
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					onPerformSynchronization(true, false);
				}
			}).start();
		}
		catch(Exception ex)
		{
			CommonSettings.updateSyncDate(this, SYNC_STATE.Sucks, null, 0);
		}
	}
	
	/**
	 * Führt ein Update des GPS durch, statt Update der Datenbank.
	 */
	public void performGPSUpdate()
	{
		try
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					onPerformGPSUpdate();
				}
			}).start();
		}
		catch(Exception ex)
		{
			
		}
	}

	
	/**
	 * If no best location is available, a GPS listener with zero minimum time and distance is
	 * registered on the main looper, and each fix then dispatches the pending GPS requests.
	 */
	public void onPerformGPSUpdate()
	{
		try
		{
		synchronized (mGPSLock) 
		{
			Location loc = GPSLocationHelper.getBestLocation(getApplicationContext(), true);
			if(loc == null)
			{
				LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				if(lm != null)
				{
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}
						@Override
						public void onProviderEnabled(String provider) {
						}
						@Override
						public void onProviderDisabled(String provider) {
						}
						@Override
						public void onLocationChanged(Location location) {
							GPSLocationHelper.dispatchGPSUpdateRequests(getApplicationContext());
						}
					}, getMainLooper());
				}
			}
			else
			{
				GPSLocationHelper.dispatchGPSUpdateRequests(getApplicationContext());
			}
		}
		}
		catch(Exception ex)
		{
			
		}
		
	}
	
	public void onPerformSynchronization(boolean forceSync, final boolean fullSync)
	{
		try
		{
			//Sicherstellen, dass nicht mehrere Threads gleichzeitig synchronisieren wollen.
			synchronized (mSynchronizationLock) 
			{
				SystemSettings sysSet;
				boolean isValidConnection = false;
				
				try {
					sysSet = new SystemSettings(getApplicationContext());
					// Nicht registrierte Geräte werden nicht synchronisiert.
					if(!sysSet.isDeviceRegistered())
						return;
					
					// Erst auf Timeout GPS warten, sonst wird GPS evtl. verpasst.
					SYNC_STATE oldState = CommonSettings.getLastUpdateState(this);
					// WaitingForGPS is shown while the call blocks for up to gpsWaitDelay, and the
					// previous state is restored afterwards.
					CommonSettings.updateSyncDate(this, SYNC_STATE.WaitingForGPS, null, -1);
					GPSLocationHelper.dispatchGPSUpdateRequestsBlocking(getApplicationContext(), gpsWaitDelay);
					CommonSettings.updateSyncDate(this, oldState, null, -1);
				} 
				catch (Exception e) 
				{
					// A failure here is recorded, but the run goes on to check the connection.
					CommonSettings.updateSyncDate(this, SYNC_STATE.Failed_to_locate_GPS, null, -1);				
				}
				
				isValidConnection = SyncUtils.hasRequiredConnection(this);
				if(isValidConnection)
				{
					// Nur alle 15 Minuten synchronisieren.
					
					if(mLastSynchronization == 0)
					{
						// Loaded once per instance from the stored date; later runs use the value
						// in memory.
						mLastSynchronization = CommonSettings.getLastUpdateDate(this, true);
					}
					long timeSpan =  (new Date()).getTime() - mLastSynchronization;
					
					// Eine Uhrzeit Umstellung hat Vorrang. Hier wird dann mit einem sicheren Interval fortgesetzt.
					if(timeSpan < 0)
						timeSpan = mDelay + 1;
					
					// Example: a last sync 4 minutes ago runs only when forced; one 20 minutes ago
					// always runs; a forced request 3 s after the last sync is skipped.
					if(timeSpan > mDelay || (forceSync && timeSpan > 5000))	// Erzwungen höchstens alle fünf Sekunden synchronisieren.
					{
						// The attempt time is stored before any network work, so it is kept even
						// if the run fails.
						CommonSettings.updateLastSyncTryDate(this, new Date());
						
						syncBlock:
						{
							try
							{
								long startTime = Calendar.getInstance().getTimeInMillis();
								CommonSettings.updateSyncDate(this, SYNC_STATE.Synchronizing, null, 0);
								
								ISyncFactory syncFact = new RESTSyncFactory(this);
								
								// Einlogen. Wenn nicht möglich, nicht weiter machen!
								if(!syncFact.loginUser())
								{
									notifyInvalidLogin();				
									CommonSettings.updateSyncDate(this, SYNC_STATE.Failed_to_Login, new Date(), 0);
									Log.e("sync","failed log in user");
									// Leaving the labelled block also skips updating
									// mLastSynchronization, so the next alarm can retry without
									// waiting out the 15-minute gap.
									break syncBlock;
								}
								
								syncFact.syncDefaultValues();
								
								// Zuerst einen Commit Senden. 
								boolean rUpload = syncFact.performUpload();
								
								// Defaults to true so that an upload-only run is judged on the
								// upload result alone.
								boolean rDownload = true;
								if(fullSync)
									// Danach auf Vollständigen Sync. prüfen.
									rDownload = syncFact.performSynchronization();
				
								syncFact.logout();
								long endTime = Calendar.getInstance().getTimeInMillis();
								long syncDuration = (endTime - startTime);
								if(rUpload && rDownload){
									CommonSettings.updateSyncDate(this, SYNC_STATE.Success, new Date(), syncDuration);
								}
								else
								{
									CommonSettings.updateSyncDate(this, SYNC_STATE.Failed_to_Sync, null, syncDuration);
								}
							}
							catch(Exception ex)
							{
								CommonSettings.updateSyncDate(this, SYNC_STATE.Failed_to_Sync, null, 0);
								Log.e("123", "Usual-Error",ex);
							}													
							
							// Set after both a successful and a failed run, which restarts the
							// throttle interval.
							mLastSynchronization = (new Date()).getTime();
							
							// Alte Daten in der Zeiterfassung löschen.
							if(mLastDataCleanup == 0)
							{
								mLastDataCleanup = CommonSettings.getLastClearDate(this);
							}
							// Cleanup needs more than 86,400,000 ms (one day) since the last
							// cleanup; a negative span, such as after a clock change, is forced
							// just above that limit.
							timeSpan = mLastSynchronization - mLastDataCleanup;
							if(timeSpan < 0)
								timeSpan = (1000 * 60 * 60 * 24) + 1;		// Einen Tag Polling
							if(timeSpan > (1000 * 60 * 60 * 24))			// Einmal am Tag ausführen.
							{
								SQLiteAdapter db = SQLiteAdapter.getInstance(this);
								try
								{
									db.clearOldData();
								}
								finally
								{	// Datenbank auch im Fehlerfall schließen.
									if(db != null)
										db.close();
								}
								// The cleanup time is taken from this sync's timestamp and
								// persisted so that the daily rhythm survives a restart of the
								// service.
								mLastDataCleanup = mLastSynchronization;
								CommonSettings.setLastClearDate(this, mLastDataCleanup);
							}
						}
					}
				}
				else
				{
					// Without a connection only the state and the try date are written;
					// mLastSynchronization is unchanged, so the next run with a connection is not
					// throttled.
					CommonSettings.updateSyncDate(this, SYNC_STATE.NoConnection, null, 0);
					CommonSettings.updateLastSyncTryDate(this, new Date());
				}
			}
		}
		catch(Exception ex)
		{	
			CommonSettings.updateSyncDate(this, SYNC_STATE.Failed_to_Sync, null, 0);
			
			Log.e("123sync", "Failed sync lock.");
		}		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Null after onDestroy, which clears mBinder.
		return mBinder;
	}

	/**
	 * Interner Dienst auf den man binden kann. 
	 * 
	 * Dieser Dienst kann dann auf Daten aus dem Dienst hinsichtlich Synchronisierung zugreifen. 
	 *
	 */
	public static class SyncBinder extends Binder 
	{
		/**
		 * Holds the service instance for bound clients, which call getService to reach it.
		 */
		private SyncService mService = null;
		
		public SyncBinder(SyncService service)
		{
			mService = service;
		}
		
		public SyncService getService()
		{
			return mService;
		}
	}

	/**
	 * Posts a notice that opens RegisterAccountActivity with prevent_question set to true. It
	 * always uses the same id and request code 0.
	 */
	public void notifyInvalidLogin()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		int icon = R.drawable.icon;
		CharSequence tickerText = "Synchronisierung nicht möglich!";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "Anmeldung nicht möglich!";
		CharSequence contentText = "Bitte Anmeldedaten neu eingeben!";
		Intent notificationIntent = new Intent(this, RegisterAccountActivity.class);
		notificationIntent.putExtra("prevent_question", true);
		// Platzhalter-Daten für das Intent.
		notificationIntent.setData(Uri.parse("foobar://"));
		
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(LOGIN_FAILED_NOTIFICATION, notification);		
	}	
}
