/*
 * Keeps database rows waiting for a position and fills their geo columns once a recent fix is
 * available. Callers queue a row with registerValueForGPS, which tries dispatchGPSUpdateRequests
 * at once. That method asks getBestLocation for the better of the last network and GPS fixes and,
 * if one qualifies, writes it into every queued row. startUpdateLocation keeps the providers
 * producing fixes for up to five minutes, so a later dispatch finds a fresh last known location.
 * The queue, the active flag and the time of the last finished run are static and shared by all
 * callers in the process; the flag and the time are guarded by updateLock.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.data.SQLiteAdapter;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/** GPS Positonierungs Helfer für das Sammeln von GPS-Daten
 *
 */
public class GPSLocationHelper {
    /**
     * 300000 ms. The same limit serves as the maximum age of a usable fix, the maximum time a
     * queued entry waits before it is dropped, and the minimum gap between two runs of
     * startUpdateLocation.
     */
    private final static int SIGNIFICANT_TIME = 1000 * 60 * 5; // 5 Min
    /**
     * Applies only when a caller passes limitAccuracy; a fix reporting 200 m is then rejected,
     * while one with no accuracy value still passes.
     */
    private final static int SIGNIFICANT_ACCURACY = 150; // Mindestgenauigkeit in Metern
    /**
     * startUpdateLocation stops listening early once a fix reports this accuracy or better.
     */
    private final static int GOOD_ACCURACY = 75;

    /**
     * One pending write: the row with this rowid in Table gets the current fix in its Prefix-named
     * geo columns. EnteredDate is stamped at construction, so the entry's age is measured from
     * when it was queued.
     */
    public static class UpdateEntry {
        public UpdateEntry(String table, long rowid, String prefix) {
            this.Table = table;
            this.RowID = rowid;
            this.EnteredDate = Calendar.getInstance().getTimeInMillis();
            this.Prefix = prefix;
        }
        public long RowID;
        public String Table;
        /** Prefix für die GeoLocation Spalten, z.B. Von, Bis, bisGps, etc... */
        public String Prefix;
        public long EnteredDate;
    }

    /**
     * Guards isLocationUpdaterActive and lastLocationUpdate, which the caller's thread, the
     * location callbacks and the timer thread all touch.
     */
    private static Object updateLock = new Object();
    private static boolean isLocationUpdaterActive = false;
    /**
     * -1 makes the first throttle check in startUpdateLocation pass, because the gap to the
     * current time is far larger than SIGNIFICANT_TIME.
     */
    private static long lastLocationUpdate = -1;
    /**
     * Lock-free queue, so entries can be added from any thread while a dispatch is draining it.
     */
    private static ConcurrentLinkedQueue<UpdateEntry> queue = new ConcurrentLinkedQueue<UpdateEntry>();

    /** Bestimmt den besten Aufenthaltsort
     *
     * @param context       Aktueller Kontext
     * @param limitAccuracy Soll bereits im Voraus eine Bestimmte Genauigkeit erwartet werden?
     * @return ermittelter Ort
     */
    public static Location getBestLocation(Context context,
                                           boolean limitAccuracy) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            Location gps = null;
            Location network = null;

            if (locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // First get location from Network Provider
                network = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A stale or, with limitAccuracy, too coarse fix counts as if the provider had
                // none; a null result passes the check but stays null.
                if (!isGoodLocation(network, limitAccuracy))
                    network = null;
            }

            if (locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gps = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (!isGoodLocation(gps, limitAccuracy))
                    gps = null;
            }

            Location bestLocation = null;
            long time = Calendar.getInstance().getTimeInMillis();

            // With one usable fix it wins outright; with none, the result stays null.
            if (network == null && gps != null) {
                bestLocation = gps;
            } else if (network != null && gps == null) {
                bestLocation = network;
            } else if (network != null) {
                // Both usable: the smaller accuracy radius wins. For example, network at 30 m and
                // GPS at 12 m gives GPS. A tie, or neither reporting accuracy, also gives GPS.
                if (network.hasAccuracy() && gps.hasAccuracy()) {
                    if (network.getAccuracy() < gps.getAccuracy())
                        bestLocation = network;
                    else
                        bestLocation = gps;
                } else if (network.hasAccuracy()) {
                    bestLocation = network;
                } else {
                    bestLocation = gps;
                }
                // Nach Zeit
                long gpsDiff = Math.abs(time - gps.getTime());
                long networkDiff = Math.abs(time - network.getTime());
                // A fix within SIGNIFICANT_TIME of now overrides the accuracy choice against one
                // outside it; when both are on the same side, the accuracy choice stands.
                if ((networkDiff <= SIGNIFICANT_TIME)
                        && (gpsDiff > SIGNIFICANT_TIME))
                    bestLocation = network;
                else if ((networkDiff > SIGNIFICANT_TIME)
                        && (gpsDiff <= SIGNIFICANT_TIME))
                    bestLocation = gps;
            }
            return bestLocation;
        }
        return null;
    }

    /**
     * Rejects a fix older than SIGNIFICANT_TIME in either direction, and with limitAccuracy one
     * worse than SIGNIFICANT_ACCURACY. Null returns true, so callers must handle null themselves.
     */
    private static boolean isGoodLocation(Location location,
                                          boolean limitAccuracy) {
        if (location != null) {
            long time = Calendar.getInstance().getTimeInMillis();
            long locDiff = Math.abs(time - location.getTime());
            if (locDiff > SIGNIFICANT_TIME)
                return false;
            if (limitAccuracy && location.hasAccuracy()
                    && location.getAccuracy() > SIGNIFICANT_ACCURACY)
                return false;
        }
        return true;
    }

    /** Speichert werte die in einer Liste auf GPS Daten warten
     *
     * @param context   Aktueller Kontext
     * @param table     Tabelle die aktualisiert werden soll
     * @param rowid     ROWID des Datensatzes der aktualisiert werden soll
     * @param prefix    Prefix vor den Spalten, z.Z: Bis, BisGps, von, etc...
     */
    public static void registerValueForGPS(Context context, String table, long rowid, String prefix) {
        UpdateEntry newEntry = new UpdateEntry(table, rowid, prefix);
        // The entry is queued first, so the immediate dispatch below either writes it now or keeps
        // it for a later try.
        queue.offer(newEntry);
        dispatchGPSUpdateRequests(context);
    }

    /** If location is known fill all Objects with same gps values
     *
     * @param context   Aktueller Kontext
     * @return die anzahl der Entries in der Warteliste
     */
    public static int dispatchGPSUpdateRequests(Context context) {
        Location loc = getBestLocation(context, true);
        long time = Calendar.getInstance().getTimeInMillis();

        if (loc == null) {
            // Snapshot of the size, so entries put back in this pass are not polled again in the
            // same loop.
            int count = queue.size();
            for (int i = 0; i < count; i++) {
                UpdateEntry entry = queue.poll();
                // No fix yet: young entries go back to the tail and entries older than five
                // minutes are discarded.
                if (Math.abs(time - entry.EnteredDate) <= SIGNIFICANT_TIME)
                    queue.offer(entry); // for a later try
            }
        } else {
            int count = queue.size();
            // The database is opened only when there is a fix to write and is closed in the
            // finally block below.
            SQLiteAdapter dba = SQLiteAdapter.getInstance(context);
            SQLiteDatabase db = dba.getWritableDatabase();
            try {
                for (int i = 0; i < count; i++) {
                    UpdateEntry entry = queue.poll();
                    if (TextUtils.isEmpty(entry.Prefix)) {
                        // An empty or null prefix yields the bare column names GeoLong, GeoLat and
                        // GeoRadius.
                        entry.Prefix = "";
                        Log.w("123", "setGeoValues_Late: no prefix, empty prefix used!");
                    }
                    // Every polled entry is consumed. Stale entries and entries whose update
                    // throws are not put back, so one fix is written to all entries queued within
                    // the last five minutes.
                    if (Math.abs(time - entry.EnteredDate) <= SIGNIFICANT_TIME) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put(entry.Prefix + "GeoLong", loc.getLongitude());
                            values.put(entry.Prefix + "GeoLat", loc.getLatitude());
                            // The accuracy is truncated to whole metres, e.g. 12.7 becomes 12.
                            values.put(entry.Prefix + "GeoRadius", (int) loc.getAccuracy());
                            // Resets the row's Synced column to 0 together with the new position.
                            values.put("Synced", 0);
                            db.update(entry.Table, values, "rowid = ?", new String[]{String.valueOf(entry.RowID)});
                        } catch (Exception e) {
                            // A failure on one row is logged and the loop goes on with the
                            // remaining entries.
                            Log.e("123", e.getMessage());
                        }
                    }
                }
            } finally {
                if (db != null)
                    db.close();
                if (dba != null)
                    dba.close();
            }
        }
        // After a successful write this counts only entries added by other threads during the
        // loop; after a miss it counts the entries still waiting.
        return queue.size();
    }

    /** Verteilt die wartenden Einträge, sofern welche vorliegen und GPS an ist
     *
     * @param timeout   wird nicht verwendet
     */
    public static void dispatchGPSUpdateRequestsBlocking(Context context, long timeout) {
        // Performs one immediate dispatch without waiting, and only when entries are queued and
        // the GPS provider is enabled; a network-only setup is skipped here.
        if (queue.size() == 0) return;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
        dispatchGPSUpdateRequests(context);
    }
    /**
     * Listen for location updates for a max of 5 min
     *
     * @param context   Aktueller Kontext
     * @param force     Update Prozedur ausführen unabhängig ob Einträge vorliegen.
     *                  Wichtig bei manueller Gpsposition abfrage
     */
    public static void startUpdateLocation(Context context, boolean force) {
        // Without force, there is nothing to collect a fix for, so no listener is started.
        if (queue.size() == 0 && !force)
            return;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            synchronized (updateLock) {
                if (isLocationUpdaterActive)
                    return;
                long time = Calendar.getInstance().getTimeInMillis();
                // Throttle: a run that ended through removeListener less than five minutes ago
                // blocks a new one.
                if (Math.abs(time - lastLocationUpdate) < SIGNIFICANT_TIME)
                    return;
            }

            // Created before the provider check, so the else branch below cancels it to let its
            // thread end when nothing is registered.
            final Timer timer = new Timer();
            // One listener serves both providers. It does not store fixes; results reach callers
            // through getLastKnownLocation in getBestLocation.
            final LocationListener gpsListener = new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // Any status or provider change ends the run early, just as a good fix does.
                    removeListener();
                }

                @Override
                public void onProviderEnabled(String provider) {
                    removeListener();
                }

                @Override
                public void onProviderDisabled(String provider) {
                    removeListener();
                }

                @Override
                public void onLocationChanged(Location location) {
                    // Ends the run on a fix of 75 m or better that is also no older than five
                    // minutes.
                    if (location.getAccuracy() <= GOOD_ACCURACY) {
                        if (isGoodLocation(location, true))
                            removeListener();
                    }
                }

                public void removeListener() {
                    timer.cancel();
                    locationManager.removeUpdates(this);
                    synchronized (updateLock) {
                        isLocationUpdaterActive = false;
                        // Recording the end time here starts the five-minute throttle. The timeout
                        // path below clears only the active flag, so a run that timed out allows a
                        // new one at once.
                        lastLocationUpdate = Calendar.getInstance().getTimeInMillis();
                    }
                }
            };

            // The active flag is set only when at least one provider can deliver updates.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                synchronized (updateLock) {
                    isLocationUpdaterActive = true;
                }
                // Asks each enabled provider for an update every 5 s or 10 m of movement.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, gpsListener);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, gpsListener);

                timer.schedule(new TimerTask() {
                    public void run() {
                        // Safety stop after five minutes if neither a good fix nor a provider
                        // change has ended the run.
                        locationManager.removeUpdates(gpsListener);
                        timer.cancel();
                        synchronized (updateLock) {
                            isLocationUpdaterActive = false;
                        }
                    }
                }, 1000 * 60 * 5); // After 5 Min remove listener
            } else {
                timer.cancel();
            }
        }
    }

    /** Blockiere bis neue gps Daten eingetroffen sind. blockiert nur wenn Gps an ist!
     *
     * @param timeout   maximale Wartezeit in Millisekunden, 0 oder kleiner wartet unbegrenzt
     */
    public static void startUpdateGPSLocationBlocking(Context context, long timeout) {
        // Holds updateLock for the whole wait, so startUpdateLocation and the listener's
        // removeListener block on it until this returns.
        synchronized (updateLock) {
            LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (mlocManager == null) return;
            if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return;
            GPSLocationListener mlocListener = new GPSLocationListener();

            // Zero interval and distance ask for every fix, so the first callback ends the wait as
            // soon as possible.
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);

            // Local object that nothing notifies, so wait(1000) acts as a one-second sleep that
            // releases only this monitor.
            Object waitObj = new Object();
            long start = Calendar.getInstance().getTimeInMillis();
            synchronized (waitObj) {
                // Checks once per second until a callback arrives or a positive timeout has passed.
                // An interrupt is printed and ends the wait, keeping the interrupt status.
                while (!mlocListener.hasFinished()) {
                    // With timeout 3000 the loop stops in the first check at or after 3 s, so the
                    // wait overshoots by up to one second.
                    if (timeout > 0 && Calendar.getInstance().getTimeInMillis() - start >= timeout)
                        break;
                    try {
                        waitObj.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // Runs whether the wait ended through a callback, the timeout or an interrupt.
            mlocManager.removeUpdates(mlocListener);
        }
    }
}
