package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Play services analytics (not served on any registry here): the members
 * the screens call, recording nothing and sending nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    /** The configuration resource is not read: no hit ever leaves the device. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
