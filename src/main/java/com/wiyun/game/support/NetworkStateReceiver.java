/*
 * Broadcast receiver that copies the connection state from an intent's networkInfo extra into the
 * connected field of the AdSessionTracker given at construction.
 */
package com.wiyun.game.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

final class NetworkStateReceiver extends BroadcastReceiver {
    private AdSessionTracker target;
    
    NetworkStateReceiver(AdSessionTracker session) {
        target = session;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra("networkInfo");
        // A missing extra counts as disconnected, so the field becomes false.
        boolean networkAvailable = info != null && info.isConnected();
        
        if (target.connected != networkAvailable) {
            target.connected = networkAvailable;
        }
    }
}
