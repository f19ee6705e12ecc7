package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for Google Play services ads' full-screen ad: none is ever served, so it never loads. */
public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false here, unlike the real class, which gives true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}
