/*
 * Application subclass that keeps the app-wide Google Analytics instance and one lazily built
 * tracker in static fields, and sends timing and event hits through that tracker. onCreate must
 * run before getDefaultTracker, which must run before either sent overload, since both overloads
 * use sTracker as that method leaves it.
 */
package com.daldenix.vtecsalemaster.GATools;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    public static GoogleAnalytics sAnalytics;
    public static Tracker sTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        sAnalytics = GoogleAnalytics.getInstance(this);
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; later calls return the
     * same instance with exception reporting, advertising id collection and automatic activity
     * tracking already on.
     */
    public synchronized static Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker("UA-XXXXXXXXX-X");// replace with company ID here
            sTracker.enableExceptionReporting(true);
            sTracker.enableAdvertisingIdCollection(true);
            sTracker.enableAutoActivityTracking(true);

        }
        return sTracker;
    }



    //send report to GA
    public void sent(String category, long value, String variable, String label){
       sTracker.send(new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(value)
                .setVariable(variable)
                .setLabel(label)
                .build());

    }

    public void sent(String category, String action, String label){
        sTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
