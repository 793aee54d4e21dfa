/*
 * Records whether any location callback has fired, for a caller that polls hasFinished while it
 * waits. Each of the four callbacks sets the flag, whether a fix arrives or a provider or status
 * changes. The flag is never reset, so one instance serves a single wait. Reads and writes share a
 * private lock, so the polling thread sees the change.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class GPSLocationListener implements LocationListener {
    private boolean finished = false;
    private Object gpsBlocking = new Object();

    public boolean hasFinished() {
        synchronized (gpsBlocking) {
            return this.finished;
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        listenerFinished();
    }
    @Override
    public void onProviderEnabled(String provider) {
        listenerFinished();
    }
    @Override
    public void onProviderDisabled(String provider) {
        listenerFinished();
    }
    @Override
    public void onLocationChanged(Location location) {
        listenerFinished();
    }

    private void listenerFinished() {
        synchronized (gpsBlocking) {
            this.finished = true;
        }
    }
}
