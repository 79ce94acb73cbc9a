/*
 * Lets at most one StatsReporterThread run at a time. The flag is tested and set under the class
 * lock, and the thread clears it under the same lock on every exit, so a call made while a report
 * runs returns without doing anything.
 */
package com.wiyun.game.support;

import android.content.Context;

/**
 * Starts a usage report in the background, one at a time.
 */

public class StatsClient {
    static boolean reportInFlight;
    static int timeoutMs = 10000;
    
    public static void startReport(Context context, String token) {
        synchronized (StatsClient.class) {
            if (reportInFlight) {
                // Do not issue another report when there is one in flight.
                return;
            }
            reportInFlight = true;
        }
        
        StatsReporterThread thread = new StatsReporterThread(token, context);
        thread.start();
    }
}
