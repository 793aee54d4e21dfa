/*
 * Receiver whose onReceive has an empty body, so receiving a broadcast has no effect.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
