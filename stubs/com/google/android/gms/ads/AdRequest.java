package com.google.android.gms.ads;

/** Stand-in for Google Play services ads' request: it carries nothing, as no ad is served here. */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
