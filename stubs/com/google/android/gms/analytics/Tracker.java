package com.google.android.gms.analytics;

/** Stand-in for Google Play services analytics' tracker: it keeps its one setting and sends nothing. */
public class Tracker {

    private boolean advertisingIdCollection;

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }
}
