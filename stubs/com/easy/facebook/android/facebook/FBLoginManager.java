package com.easy.facebook.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the social sign-in SDK's login manager (not served on any registry here). There is
 * no sign-in service: login() completes at once, with no network, for one local stand-in account,
 * and the session is kept in the SharedPreferences named by the app id (accessToken, expireTime,
 * uid), as the SDK keeps it. The activity is the LoginListener.
 */
public class FBLoginManager {

    /** The one local stand-in account that login() signs in. */
    public static final String STANDIN_UID = "100000001";

    private final Activity activity;
    private final String appId;

    public FBLoginManager(Activity activity, int layout, String appId, String[] permissions) {
        this.activity = activity;
        this.appId = appId;
    }

    /** The app id, also the name of the SharedPreferences that hold the saved session. */
    public String getAppID() {
        return appId;
    }

    /** True when a saved session exists. */
    public boolean existsSavedFacebook() {
        String token = prefs().getString("accessToken", null);
        return token != null && !token.isEmpty();
    }

    /** Makes the session from the extras access_token and expires_in, and hands it to the listener. */
    public void loginSuccess(Intent data) {
        Facebook session = new Facebook(data.getStringExtra("access_token"), data.getStringExtra("expires_in"),
                prefs().getString("uid", null));
        ((LoginListener) activity).loginSuccess(session);
    }

    /** Logs the session out: the saved session is dropped. */
    public void logout(Facebook session) {
        prefs().edit().remove("accessToken").remove("expireTime").remove("uid").apply();
    }

    /** Signs in the stand-in account at once, saves the session and hands it to the listener. */
    public void login() {
        String token = "standin-" + Long.toHexString(System.currentTimeMillis());
        String expires = String.valueOf(3600);
        prefs().edit().putString("accessToken", token).putString("expireTime", expires)
                .putString("uid", STANDIN_UID).apply();
        Intent data = new Intent();
        data.putExtra("access_token", token);
        data.putExtra("expires_in", expires);
        loginSuccess(data);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(appId, Context.MODE_PRIVATE);
    }
}
