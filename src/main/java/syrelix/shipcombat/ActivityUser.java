/*
 * Runs the player account screen. With no stored username it offers registration or login;
 * otherwise it shows a profile with rank, stars and stats, plus controls to rename, log out, or
 * link Facebook. Each server call runs in its own AsyncTask subclass: it posts a signed form to
 * the server URL resource plus an endpoint name, keeps the raw reply in the task, and interprets
 * it on the UI thread. Facebook linking runs through loginWithFacebook, checkLogin and fbManager.
 * The loginSuccess callback then posts facebookSyncRunner, whose FacebookSyncTask may start the
 * server login. Each task field is reused: a new task starts only when there is none, or when the
 * old one has finished or been cancelled.
 */
package syrelix.shipcombat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.easy.facebook.android.facebook.Facebook;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;
import syrelix.shipcombat.net.RequestSigner;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUser extends GameActivity {

    /**
     * Assigned only when the profile layout is inflated. The save listener reads the typed name
     * from it, so it is never read while the registration/login choice is shown.
     */
    private TextView usernameField;
    /**
     * Set by the save listener just before startChangeUsername. It is read on the background
     * thread by changeUsernameInBackground and again by the success handler, so it must not change
     * while a rename task runs.
     */
    private String newUsername;
    /**
     * Written by loginSuccess on the calling thread and read later by FacebookSyncTask in the
     * background, so the runner must be posted after this assignment.
     */
    private Facebook facebookSession;
    LoginTask loginTask;
    LogoutTask logoutTask;
    ChangeUsernameTask changeUsernameTask;
    private FacebookSyncTask facebookSyncTask;
    /**
     * Posted to the handler by loginSuccess, so the sync task is created and started from the
     * handler's thread rather than from inside the Facebook callback.
     */
    Runnable facebookSyncRunner = new Runnable() {
        @Override
        public void run() {
            // If a sync task is still PENDING or RUNNING, the post does nothing. So a second
            // loginSuccess during a sync does not start a parallel sync.
            if (ActivityUser.this.facebookSyncTask == null
                    || (ActivityUser.this.facebookSyncTask.getStatus() == AsyncTask.Status.FINISHED)
                    || ActivityUser.this.facebookSyncTask.isCancelled()) {
                ActivityUser.this.facebookSyncTask = new FacebookSyncTask();
                ActivityUser.this.facebookSyncTask.execute();
            }
        }
    };
    /**
     * Set before leaving for the picture zoom screen or for Facebook login. The next onResume then
     * skips rebuilding the view and reloading the picture, and clears the flag.
     */
    private boolean returningFromZoom = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);

        // Stays true for the whole life of this screen; onDestroy puts it back to false.
        noSubmit = true;

        // Null when no Facebook account is linked. refreshView uses this to choose between showing
        // the picture with zoom and showing the Facebook login button.
        facebookUid = userStore.getString(facebookUidKey, null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start the tracker when the activity is started
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop the tracker when the activity is stopped
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared on every resume, so only the single resume that follows zoom or
        // Facebook login is skipped.
        if (!returningFromZoom)
            refreshView();
        returningFromZoom = false;
    }

    /**
     * Rebuilds the content from the current username, facebookUid and stored stats. Called from
     * onResume and after the server rejects a Facebook login. The Facebook button is looked up
     * after either branch without a null check, so it must exist in whichever layout is inflated.
     */
    private void refreshView() {
        LinearLayout user_inside = (LinearLayout) findViewById(R.id.user_inside);
        // Without clearing first, each call would add another copy of the inflated layout under
        // the container.
        user_inside.removeAllViews();

        // An empty username means no account on this device, so only the new/existing player
        // choice is shown.
        if (username.equals("")) {
            getLayoutInflater().inflate(R.layout.user_choose, user_inside);

            Button ButtonNewPlayer = (Button) findViewById(R.id.ButtonNewPlayer);
            ButtonNewPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 0 for both choices. onActivityResult closes this screen when
                    // either one returns RESULT_OK.
                    startActivityForResult(new Intent(
                                    getApplicationContext(),
                                    ActivityUserRegistration.class),
                            0);
                }
            });

            Button ButtonExistingPlayer = (Button) findViewById(R.id.ButtonExistingPlayer);
            ButtonExistingPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(getApplicationContext(),
                            ActivityUserLogin.class), 0);
                }
            });
        } else {
            getLayoutInflater().inflate(R.layout.user_profile, user_inside);

            usernameField = (EditText) findViewById(R.id.playerUsername);
            ImageView playerRank = (ImageView) findViewById(R.id.playerRank);
            TextView playerStars = (TextView) findViewById(R.id.playerStars);
            TextView playerInfo = (TextView) findViewById(R.id.playerInfo);

            // Read from prefs, not userStore. The server login stores it there, and 0 (never
            // stored) leaves the position line out.
            int userPosition = prefs.getInt(positionKey, 0);
            if (userPosition > 0)
                playerInfo.setText(getString(R.string.position) + ": "
                        + userPosition + "\n");

            int stars = userStore.getInt(starsKey, 0);
            // rankForStars must return a valid index into rankIcons, or the next line throws.
            int rank = rankForStars(stars);

            playerRank.setImageResource(rankIcons[rank]);

            usernameField.setText(username);

            final Button ButtonSave = (Button) findViewById(R.id.ButtonSave);
            ButtonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When not clickable, the button stays active but only explains why the name
                    // can't change.
                    if (!clickable) {
                        toast.setText(R.string.errorCantChangeUsernameHere);
                        toast.show();
                    } else {
                        // Checks run in order: empty, then allowed characters, then length. For
                        // example "ab-c" fails the pattern, and "player_name_12345" (17
                        // characters) passes the pattern but fails the 15-character limit. The
                        // pattern's star would accept an empty string, which is why emptiness is
                        // checked first.
                        newUsername = usernameField.getText().toString();

                        if (newUsername.equals("")) {
                            toast.setText(R.string.errorUsernameEmpty);
                            toast.show();
                        } else if(!Pattern.matches("[a-zA-Z0-9_]*", newUsername)) {
                            toast.setText(R.string.errorIncorrectUsername);
                            toast.show();
                        } else if (newUsername.length() > 15) {
                            toast.setText(R.string.errorUsernameTooLong);
                            toast.show();
                        } else {
                            startChangeUsername();
                        }
                    }
                }
            });

            playerStars.setText(String.valueOf(stars));
            // Appends to whatever the position step put there. With position 12 the text becomes
            // the position line, then accuracy with a percent sign, then won/lost as, say, 5/3.
            playerInfo.setText(playerInfo.getText()
                    + getString(R.string.bestAccuracy) + ": "
                    + userStore.getInt(bestAccuracyKey, 0) + "%\n"
                    + getString(R.string.wonLost) + ": "
                    + userStore.getInt(wonKey, 0) + "/"
                    + userStore.getInt(lostKey, 0));

            Button ButtonLogout = (Button) findViewById(R.id.ButtonLogout);

            // Only colours and the name field's editability change here. The save and logout
            // listeners below are still attached and show their refusal toasts.
            if (!clickable) {
                usernameField.setEnabled(false);
                usernameField.setTextColor(getResources().getColor(R.color.disabled));

                ButtonSave.setTextColor(getResources().getColor(R.color.disabled));
                ButtonLogout.setTextColor(getResources().getColor(R.color.disabled));
            }

            ButtonLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickable) {
                        toast.setText(R.string.errorCantLogoutHere);
                        toast.show();
                    } else {
                        startLogout();
                    }
                }
            });

            Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
            ButtonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ImageView playerPicture = (ImageView) findViewById(R.id.playerPicture);

            // The picture comes from the public Facebook Graph picture URL for the stored uid.
            if (facebookUid != null) {
                String picture_url = "https://graph.facebook.com/" + facebookUid + "/picture?type=normal";
                loadPicture(picture_url, playerPicture);

                playerPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops the rebuild in onResume when the user comes back from the zoom
                        // screen.
                        ActivityUser.this.returningFromZoom = true;
                        Intent zoomIntent = new Intent(getApplicationContext(),
                                ActivityZoomPicture.class);
                        zoomIntent.putExtra("fbUID", facebookUid);
                        zoomIntent.putExtra("username", username);
                        startActivity(zoomIntent);
                    }
                });
            } else {
                // Without a linked uid, tapping the empty picture starts the same Facebook login
                // as the button.
                playerPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginWithFacebook();
                    }
                });
            }
        }

        ImageView facebookButton = (ImageView) findViewById(R.id.FacebookButton);
        // Once a uid is stored, the Facebook button is hidden in both layouts.
        if (facebookUid != null) {
            facebookButton.setVisibility(View.GONE);
        } else {
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginWithFacebook();
                }
            });
        }
    }

    /**
     * Refused with a toast when not clickable. Otherwise it checks connectivity before checkLogin.
     */
    private void loginWithFacebook() {
        if (!clickable) {
            toast.setText(R.string.errorCantLoginHere);
            toast.show();
        } else {
            // Set before Facebook login so the resume that follows it does not rebuild the view.
            returningFromZoom = true;

            try {
                ConnectivityManager cMgr = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cMgr.getActiveNetworkInfo();

                // Compares the state name with "CONNECTED". With no active network,
                // getActiveNetworkInfo returns null, and the resulting exception is caught below
                // with the same toast.
                if (netInfo.getState().toString().equals("CONNECTED")) {
                    checkLogin();
                } else {
                    toast.setText(R.string.errorConnectionProblem);
                    toast.show();
                }
            } catch (Exception e) {
                toast.setText(R.string.errorConnectionProblem);
                toast.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These three flags are reset together when the screen is destroyed, so they never outlive
        // it.
        noSubmit = false;
        pendingRefresh = false;
        buyRequested = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the Facebook login activity
        if (requestCode == 32665) {
            if (resultCode == RESULT_OK) {
                try {
                    // If handing the result to fbManager throws, the catch blanks the stored
                    // access token, expiry and uid entries in that private preferences file. Each
                    // entry is written with its own edit and apply.
                    fbManager.loginSuccess(data);
                } catch (Exception e) {
                    SharedPreferences fb_preferences = getSharedPreferences("YOUR_FACEBOOK_APP_ID", MODE_PRIVATE);
                    fb_preferences.edit().putString("accessToken", "").apply();
                    fb_preferences.edit().putString("expireTime", "").apply();
                    fb_preferences.edit().putString("uid", "").apply();
                }
            } else {
                toast.setText(R.string.errorLoginCanceled);
                toast.show();
            }
        }

        // Request code 0 is used only by the registration and login buttons. A successful result
        // closes this screen and, when pendingRefresh is set, opens the multiplayer screen.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            finish();

            if (pendingRefresh)
                startActivity(new Intent(getApplicationContext(),
                        ActivityMultiplayer.class));
        }
    }

    /**
     * The guard ignores taps while a logout request is pending or running.
     */
    private void startLogout() {
        if ((logoutTask == null)
                || (logoutTask.getStatus() == AsyncTask.Status.FINISHED)
                || logoutTask.isCancelled()) {
            logoutTask = new LogoutTask();
            logoutTask.execute();
        }
    }

    /**
     * Sets pendingFacebookLogout first, then passes the saved login data to fbManager.loginSuccess
     * only if a saved Facebook session exists. With no saved session, only the flag changes.
     */
    private void requestFacebookLogout() {
        pendingFacebookLogout = true;

        Intent data = getFacebookLoginData();
        if (fbManager.existsSavedFacebook()) {
            fbManager.loginSuccess(data);
        }
    }

    /**
     * Same guard as logout, so repeated save taps during a rename send one request.
     */
    private void startChangeUsername() {
        if ((changeUsernameTask == null)
                || (changeUsernameTask.getStatus() == AsyncTask.Status.FINISHED)
                || changeUsernameTask.isCancelled()) {
            changeUsernameTask = new ChangeUsernameTask();
            changeUsernameTask.execute();
        }
    }

    /**
     * Each instance holds its own reply and error text. An empty errorMessage after the background
     * step means the server answered.
     */
    private class LogoutTask extends AsyncTask<Object, Integer, Boolean> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Boolean doInBackground(Object... params) {
            return logoutInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean param) {
            handleLogoutResult(param);
        }

        @Override
        protected void onPreExecute() {
            // progressDialog is shared by all the tasks here, so a dialog already showing is
            // reused. Any exception while showing it is swallowed, and the task proceeds without
            // one.
            if ((progressDialog == null) || !progressDialog.isShowing()) {
                try {
                    progressDialog = ProgressDialog
                            .show(ActivityUser.this, null,
                                    getString(R.string.connecting), true, false);
                } catch (Exception e) {}
            }
        }

        /**
         * Always tries to dismiss the shared dialog first. The Facebook uid is read before
         * logout() runs.
         */
        protected void handleLogoutResult(Boolean succeeded) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}
            String facebook_uid = userStore.getString(facebookUidKey, null);

            if (errorMessage.equals("")) {
                // "cheating" forces a local logout and close with a data-error toast. Only
                // "cheating" and "logout_ok" have handling; any other reply just dismisses the
                // dialog.
                if (response.equals("cheating")) {
                    logout();
                    finish();

                    toast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
                    toast.show();
                } else if (response.equals("logout_ok")) {
                    // The Facebook logout is requested before logout() clears the local account.
                    if (facebook_uid != null)
                        requestFacebookLogout();

                    logout();
                    setupButtons(true);
                    refreshAds();

                    toast.setText(R.string.logoutSuccessful);
                    toast.show();

                    finish();
                }
            } else {
                // The first failure while offline sets resumeRequested and shows the connection
                // error. Any failure while online, or while that flag is already set, gets a plain
                // toast.
                if (isOnline() || resumeRequested) {
                    toast.setText(errorMessage);
                    toast.show();
                } else {
                    resumeRequested = true;
                    showConnectionError();
                }
            }
        }

        /**
         * Sends the username, login hash and locally stored stats, including the posted Facebook
         * rank, with the logout request.
         */
        protected Boolean logoutInBackground(Object... params) {
            Boolean succeeded = false;

            try {
                Vector<NameValuePair> vars = new Vector<>();
                vars.add(new BasicNameValuePair("username", username));
                vars.add(new BasicNameValuePair("hash", loginHash));

                vars.add(new BasicNameValuePair("stars_count", String.valueOf(userStore.getInt(starsKey, 0))));
                vars.add(new BasicNameValuePair("best_accuracy", String.valueOf(userStore.getInt(bestAccuracyKey, 0))));
                vars.add(new BasicNameValuePair("won", String.valueOf(userStore.getInt(wonKey, 0))));
                vars.add(new BasicNameValuePair("lost", String.valueOf(userStore.getInt(lostKey, 0))));
                vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(userStore.getInt(facebookPostedRankKey, 0))));

                String url = getResources().getString(R.string.server_url)
                        + "user_logout";
                HttpPost request = new HttpPost(url);
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(vars);
                request.setEntity(entity);

                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts come from string resources parsed as integers. The HttpClient
                // parameters take milliseconds, and a non-numeric resource lands in the generic
                // catch.
                HttpConnectionParams
                        .setConnectionTimeout(
                                httpParameters,
                                Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams
                        .setSoTimeout(
                                httpParameters,
                                Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                RequestSigner.sign(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // BasicResponseHandler throws an IOException subtype for HTTP status 300 or above.
                // Such replies take the unable-to-connect branch instead of reaching the response
                // checks.
                response = client.execute(request, responseHandler);

                if (response != null) {
                    succeeded = true;
                } else {
                    errorMessage = getResources().getString(
                            R.string.errorConnectionProblem);
                }
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception e) {
                errorMessage = getResources().getString(R.string.errorConnectionProblem);
            }

            return succeeded;
        }
    }


    /**
     * Marks the Facebook flow as a login, so the later sync result goes on to the server login. A
     * saved session is replayed directly; otherwise fbManager.login starts a fresh login.
     */
    public void checkLogin() {
        loggingIn = true;

        Intent data = getFacebookLoginData();

        if (fbManager.existsSavedFacebook()) {
            fbManager.loginSuccess(data);
        } else {
            fbManager.login();
        }
    }


    /**
     * Facebook callback. It keeps the session for the sync task and defers the work to the
     * handler.
     */
    @Override
    public void loginSuccess(Facebook facebook) {
        facebookSession = facebook;

        handler.post(facebookSyncRunner);
    }

    /**
     * The background step calls onFacebookSession off the UI thread and always returns true. So
     * the result handler depends only on loginFailed, loggingIn and facebookUid.
     */
    private class FacebookSyncTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            return syncFacebookInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean param) {
            handleSyncResult(param);
        }

        protected void handleSyncResult(Boolean succeeded) {
            if (succeeded) {
                if (!loginFailed && loggingIn) {
                    // loggingIn is cleared before the uid check. If facebookUid is still null, no
                    // server login starts and a later sync will not start one either.
                    loggingIn = false;

                    if (facebookUid != null) {
                        startLogin();
                    }
                }
            }
        }

        protected Boolean syncFacebookInBackground(Object... params) {
            boolean succeeded = true;

            onFacebookSession(facebookSession);

            return succeeded;
        }
    }

    /**
     * Same reuse guard as the other tasks, so a second sync cannot start a second login while one
     * runs.
     */
    private void startLogin() {
        if ((loginTask == null) || (loginTask.getStatus() == AsyncTask.Status.FINISHED)
                || loginTask.isCancelled()) {
            loginTask = new LoginTask();
            loginTask.execute();
        }
    }

    private class LoginTask extends AsyncTask<Object, Integer, Boolean> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Boolean doInBackground(Object... params) {
            return loginInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean param) {
            handleLoginResult(param);
        }

        @Override
        protected void onPreExecute() {
            if ((progressDialog == null) || !progressDialog.isShowing()) {
                try {
                    progressDialog = ProgressDialog.show(ActivityUser.this,
                            null, getString(R.string.connecting), true, false);
                } catch (Exception e) {}
            }
        }

        /**
         * Three rejection replies undo the Facebook link: they request a Facebook logout, drop the
         * uid and rebuild the view so the Facebook button returns. Any other reply is treated as
         * account data.
         */
        protected void handleLoginResult(Boolean succeeded) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}

            if (errorMessage.equals("")) {
                if (response.equals("wrong_username")) {
                    toast.setText(R.string.errorWrongUsername);
                    toast.show();
                    requestFacebookLogout();
                    facebookUid = null;
                    refreshView();
                } else if (response.equals("blacklisted")) {
                    toast.setText(R.string.errorYourPhoneIsBlacklisted);
                    toast.show();
                    requestFacebookLogout();
                    facebookUid = null;
                    refreshView();
                } else if (response.equals("another_account_connected")) {
                    toast.setText(R.string.errorAnotherAccountFacebookConnected);
                    toast.show();
                    requestFacebookLogout();
                    facebookUid = null;
                    refreshView();
                } else {
                    JSONArray jOAttributes = new JSONArray();
                    try {
                        // The reply must be a JSON array whose first element is the account
                        // object. Malformed JSON sets the connection-problem error instead of
                        // logging in.
                        JSONObject o = (JSONObject) new JSONArray(response).get(0);

                        username = o.getString("USERNAME");
                        // The login hash is derived from the username the server returned, not
                        // from the Facebook uid sent in the request.
                        loginHash = encrypt(username);

                        userStore.putString(usernameKey, username);
                        // setKey is called with the returned username before any of the account
                        // values below are written.
                        userStore.setKey(username);

                        // The text "null" means no linked uid, and the stored uid is then left
                        // unchanged. A new Facebook user ("1") also gets a status post.
                        if (!o.getString("FACEBOOK_UID").equals("null")) {
                            userStore.putString(facebookUidKey, o.getString("FACEBOOK_UID"));

                            if (o.getString("NEW_FACEBOOK_USER").equals("1"))
                                postStatus(getString(R.string.facebookStatusNew));
                        }

                        userStore.putInt(starsKey, Integer.parseInt(o.getString("STARS_COUNT")));
                        userStore.putInt(bestAccuracyKey, Integer.parseInt(o.getString("BEST_ACCURACY")));
                        userStore.putInt(wonKey, Integer.parseInt(o.getString("WON")));
                        userStore.putInt(lostKey, Integer.parseInt(o.getString("LOST")));
                        userStore.putInt(facebookPostedRankKey, Integer.parseInt(o.getString("FACEBOOK_POSTED_RANK")));

                        // The multiplayer settings and the leaderboard position go to prefs rather
                        // than userStore.
                        prefs.edit().putInt(multiplayerStarsKey, Integer.parseInt(o.getString("GAME_STARS"))).apply();
                        prefs.edit().putInt(multiplayerRulesKey, Integer.parseInt(o.getString("GAME_RULES"))).apply();
                        prefs.edit().putInt(multiplayerSuperWeaponsKey, Integer.parseInt(o.getString("GAME_SUPER_WEAPONS"))).apply();

                        int userPosition = Integer.parseInt(o.getString("POSITION"));
                        prefs.edit().putInt(positionKey, userPosition).apply();

                        // Only the exact text "1" counts as ads removed. Otherwise the flag is
                        // stored as false and ads are refreshed.
                        Boolean ads_removed = false;
                        if (o.getString("ADS_REMOVED").equals("1"))
                            ads_removed = true;
                        userStore.putBoolean(adsRemovedKey, ads_removed.booleanValue());
                        if (!ads_removed)
                            refreshAds();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = getResources().getString(R.string.errorConnectionProblem);
                    }

                    // Success needs a non-empty username and no error. If parsing failed before
                    // the username was set, the error path below runs instead.
                    if (!username.equals("") && errorMessage.equals("")) {
                        setupButtons(true);
                        toast.setText(R.string.loginSuccessful);
                        toast.show();

                        // finish() does not end this method, so the multiplayer screen and the
                        // submit task still start afterwards.
                        finish();

                        if (pendingRefresh) {
                            startActivity(new Intent(getApplicationContext(),
                                    ActivityMultiplayer.class));
                        }

                        startSubmitTask();
                    } else {
                        if (isOnline() || resumeRequested) {
                            toast.setText(errorMessage);
                            toast.show();
                        } else {
                            resumeRequested = true;
                            showConnectionError();
                        }
                    }
                }
            } else {
                if (isOnline() || resumeRequested) {
                    toast.setText(errorMessage);
                    toast.show();
                } else {
                    resumeRequested = true;
                    showConnectionError();
                }
            }
        }

        /**
         * Builds the login form. The username is included only when one is stored locally, and the
         * hash is derived from the Facebook uid.
         */
        protected Boolean loginInBackground(Object... params) {
            Boolean succeeded = false;

            try {
                Vector<NameValuePair> vars = new Vector<>();
                TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // The device id and SIM country come from TelephonyManager. Any exception reading
                // them ends in the generic catch with the connection-problem message.
                String imei = telManager.getDeviceId();
                vars.add(new BasicNameValuePair("imei", imei));

                if (!username.equals(""))
                    vars.add(new BasicNameValuePair("username", username));

                vars.add(new BasicNameValuePair("hash", encrypt(facebookUid)));
                vars.add(new BasicNameValuePair("facebook_uid", facebookUid));
                vars.add(new BasicNameValuePair("facebook_firstname", facebookFirstName));

                String country_iso = telManager.getSimCountryIso();
                vars.add(new BasicNameValuePair("country_iso", country_iso));

                vars.add(new BasicNameValuePair("version_code", String.valueOf(getVersionCode())));

                // Screen size is sent as width x height, for example 720x1280, followed by the OS
                // release and the manufacturer-plus-model string.
                vars.add(new BasicNameValuePair("screen", screenWidth + "x" + screenHeight));
                vars.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
                vars.add(new BasicNameValuePair("model", Build.MANUFACTURER + " " + Build.MODEL));

                String url = getResources().getString(R.string.server_url) + "user_login";
                HttpPost request = new HttpPost(url);
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(vars);
                request.setEntity(entity);

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams
                        .setConnectionTimeout(
                                httpParameters,
                                Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams
                        .setSoTimeout(
                                httpParameters,
                                Integer.parseInt(getString(R.string.waitForDataTimeout)));

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                RequestSigner.sign(client, request);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                response = client.execute(request, responseHandler);

                if (response != null) {
                    succeeded = true;
                } else {
                    errorMessage = getResources().getString(
                            R.string.errorConnectionProblem);
                }
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception e) {
                errorMessage = getResources().getString(R.string.errorConnectionProblem);
            }

            return succeeded;
        }
    }

    /**
     * Sends a rename request. On success it moves the stored account values under the new
     * username.
     */
    private class ChangeUsernameTask extends AsyncTask<Object, Integer, Boolean> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Boolean doInBackground(Object... params) {
            return changeUsernameInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean param) {
            handleChangeUsernameResult(param);
        }

        @Override
        protected void onPreExecute() {
            if ((progressDialog == null) || !progressDialog.isShowing()) {
                try {
                    progressDialog = ProgressDialog.show(ActivityUser.this,
                            null, getString(R.string.connecting), true, false);
                } catch (Exception e) {}
            }
        }

        protected void handleChangeUsernameResult(Boolean succeeded) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {}

            // Only "blacklisted", "username_taken" and "username_ok" are handled; any other reply
            // just dismisses the dialog.
            if (errorMessage.equals("")) {
                if (response.equals("blacklisted")) {
                    toast.setText(R.string.errorYourPhoneIsBlacklisted);
                    toast.show();
                } else if (response.equals("username_taken")) {
                    toast.setText(R.string.errorUsernameTaken);
                    toast.show();
                } else if (response.equals("username_ok")) {
                    // The account values are read before the username and store key change, then
                    // written again after setKey. This carries them over to the new name.
                    String facebook_uid = userStore.getString(facebookUidKey, null);
                    int stars = userStore.getInt(starsKey, 0);
                    int best_accuracy = userStore.getInt(bestAccuracyKey, 0);
                    int won = userStore.getInt(wonKey, 0);
                    int lost = userStore.getInt(lostKey, 0);
                    boolean ads_removed = userStore.getBoolean(adsRemovedKey, false);

                    userStore.putString(usernameKey, newUsername);
                    // username is re-read from the store after the write rather than copied from
                    // newUsername.
                    username = userStore.getString(usernameKey, "");
                    loginHash = prefs.getString(usernameKey, "");

                    userStore.setKey(newUsername);
                    userStore.putString(facebookUidKey, facebook_uid);
                    userStore.putInt(starsKey, stars);
                    userStore.putInt(bestAccuracyKey, best_accuracy);
                    userStore.putInt(wonKey, won);
                    userStore.putInt(lostKey, lost);
                    userStore.putBoolean(adsRemovedKey, ads_removed);

                    // Unlike login and logout, the screen stays open. The name field already shows
                    // the new name because the user typed it there.
                    setupButtons(true);

                    toast.setText(R.string.changeUsernameSuccessful);
                    toast.show();

                    startSubmitTask();
                }
            } else {
                if (isOnline() || resumeRequested) {
                    toast.setText(errorMessage);
                    toast.show();
                } else {
                    resumeRequested = true;
                    showConnectionError();
                }
            }
        }

        /**
         * Sends both usernames plus a hash of each, so the server receives old and new credentials
         * together.
         */
        protected Boolean changeUsernameInBackground(Object... params) {
            Boolean succeeded = false;

            try {
                Vector<NameValuePair> vars = new Vector<>();

                vars.add(new BasicNameValuePair("old_username", username));
                vars.add(new BasicNameValuePair("new_username", newUsername));
                vars.add(new BasicNameValuePair("old_hash", encrypt(username)));
                vars.add(new BasicNameValuePair("new_hash", encrypt(newUsername)));

                String url = getResources().getString(R.string.server_url) + "change_username";
                HttpPost request = new HttpPost(url);
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(vars);
                request.setEntity(entity);

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams
                        .setConnectionTimeout(
                                httpParameters,
                                Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams
                        .setSoTimeout(
                                httpParameters,
                                Integer.parseInt(getString(R.string.waitForDataTimeout)));

                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                RequestSigner.sign(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // As in the other tasks, a non-2xx status throws inside execute and is reported as
                // unable to connect.
                response = client.execute(request, responseHandler);

                if (response != null) {
                    succeeded = true;
                } else {
                    errorMessage = getResources().getString(
                            R.string.errorConnectionProblem);
                }
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception e) {
                errorMessage = getResources().getString(R.string.errorConnectionProblem);
            }

            return succeeded;
        }
    }
}
