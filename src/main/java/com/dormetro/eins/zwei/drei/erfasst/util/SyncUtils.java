/*
 * Starts and binds SyncService through the application context, so the binding is not tied to the
 * caller's lifecycle, and checks for a network connection. bindSyncService starts the service and
 * binds with BIND_AUTO_CREATE, while bindSyncServiceManual only binds with no flags; each records
 * its failure through CommonSettings.updateSyncDate with its own SYNC_STATE.
 */
package com.dormetro.eins.zwei.drei.erfasst.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncService;

public class SyncUtils {
    public static void bindSyncService(Context context, ServiceConnection mConnection)
    {
        Context appContext = context.getApplicationContext();

        try
        {
            Intent syncServiceIntent = new Intent(appContext, SyncService.class);
            // Starting before binding keeps the service running after the connection is unbound.
            appContext.startService(syncServiceIntent);
            appContext.bindService(syncServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch(Exception ex)
        {
            // Record the failed connection
            CommonSettings.updateSyncDate(appContext, CommonSettings.SYNC_STATE.Failed_to_Connect, null, 0);
        }
    }

    public static void bindSyncServiceManual(Context context, ServiceConnection mConnection)
    {
        Context appContext = context.getApplicationContext();

        try
        {
            Intent syncServiceIntent = new Intent(appContext, SyncService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so this binding does not create the service by
            // itself.
            boolean succeeded = appContext.bindService(syncServiceIntent, mConnection, 0);

            // A false return becomes an exception so it is recorded as Failed_to_Sync in the catch
            // block.
            if(succeeded == false)
                throw new Exception("Failed to start SyncService!");
        }
        catch(Exception ex)
        {
            // Record the failed sync
            CommonSettings.updateSyncDate(appContext, CommonSettings.SYNC_STATE.Failed_to_Sync, null, 0);
        }
    }

    public static boolean hasRequiredConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();

        // Requires an active network that is both available and connected; getActiveNetworkInfo
        // returns null when there is no active network.
        return netinfo != null && netinfo.isAvailable() && netinfo.isConnected();
    }
}
