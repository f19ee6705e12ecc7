/*
 * Shows a login form and, once both fields are non-empty, runs a background task that posts the
 * device ID, the entered username, encrypt applied to that username, and the Base64 form of the
 * password to the server's user_login endpoint. The task's response and errorMessage fields carry
 * the reply from the worker thread to handleResult on the UI thread. There the body is checked
 * against three plain-text refusals, and any other body is parsed as JSON whose first object fills
 * the user store and shared preferences with the account name, stats and game settings. A
 * successful login shows a toast, calls setupButtons and startSubmitTask, may set RESULT_OK, and
 * finishes the screen; failures show either a one-time connection-error dialog when offline or a
 * toast with errorMessage.
 */
package syrelix.shipcombat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.util.Vector;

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

import android.util.Base64;
import syrelix.shipcombat.net.RequestSigner;

public class ActivityUserLogin extends GameActivity {

LoginTask loginTask;
private EditText usernameField;
private EditText passwordField;
private String enteredUsername = "", password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        noSubmit = true;
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        Button ButtonLoginOK = (Button) findViewById(R.id.ButtonLoginOK);
        ButtonLoginOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enteredUsername = usernameField.getText().toString();
                password = passwordField.getText().toString();
                // The checks run in order, so with both fields blank only the username error is
                // shown; no request is made unless both fields hold text.
                if (enteredUsername.equals("")) {
                    toast.setText(R.string.errorUsernameEmpty);
                    toast.show();
                } else
                if (password.equals("")) {
                    toast.setText(R.string.errorPasswordEmpty);
                    toast.show();
                } else
                    checkLogin();
            }
        });

        Button ButtonLoginCancel = (Button) findViewById(R.id.ButtonLoginCancel);
        ButtonLoginCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ActivityUserPassword.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void checkLogin() {
        // A new task starts only when none exists or the last one has finished or been cancelled,
        // so taps while a request is running are ignored. An AsyncTask instance can execute only
        // once, which is why a fresh one is created each time.
        if (loginTask == null || loginTask.getStatus() == AsyncTask.Status.FINISHED || loginTask.isCancelled()) {
            loginTask = new LoginTask();
            loginTask.execute();
        }
    }

    /**
     * handleResult gets the Boolean from login but decides on errorMessage and response, which
     * doInBackground sets on the worker thread before onPostExecute reads them.
     */
    private class LoginTask extends AsyncTask<Object, Object, Boolean> {
            protected String response = "", errorMessage = "";
            /**
             * Stays 0 unless the server reply carries a Facebook id; when it is 1, the screen
             * finishes with RESULT_OK.
             */
            protected int facebookLinked = 0;

            @Override
            protected Boolean doInBackground(Object... params) {
                return login(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
        }

            @Override
            protected void onPreExecute() {
                // The dialog is indeterminate and not cancelable, so it stays up until
                // handleResult dismisses it as its first step.
                progressDialog = ProgressDialog.show(ActivityUserLogin.this, null, getString(R.string.connecting), true, false);
            }

        protected void handleResult(Boolean result) {
            progressDialog.dismiss();
            // An empty errorMessage means login returned a body. That body is compared with the
            // fixed refusal words before anything tries to parse it as JSON.
            if (errorMessage.equals("")) {
                if (response.equals("wrong_username")) {
                    toast.setText(R.string.errorWrongUsername);
                    toast.show();
                } else if (response.equals("wrong_password")) {
                    toast.setText(R.string.errorWrongPassword);
                    toast.show();
                } else if (response.equals("blacklisted")) {
                    toast.setText(R.string.errorYourPhoneIsBlacklisted);
                    toast.show();
                } else {
                    new JSONArray();
                    try {
                        // Only the first element of the array is read. A body that is not a JSON
                        // array, or an empty array, throws JSONException and lands in the catch
                        // below.
                        JSONObject json = (JSONObject) new JSONArray(response).get(0);
                        username = json.getString("USERNAME");
                        // loginHash comes from the username returned by the server, passed through
                        // the same encrypt call that produced the hash field sent in login.
                        loginHash = encrypt(username);
                        userStore.putString(usernameKey, username);
                        userStore.setKey(username);

                        // A value that reads as the text "null" counts as no linked account. Only
                        // a real id is stored, and the status post happens only when
                        // NEW_FACEBOOK_USER is "1".
                        if (!json.getString("FACEBOOK_UID").equals("null")) {
                            userStore.putString(facebookUidKey, json.getString("FACEBOOK_UID"));
                            facebookLinked = 1;
                            if (json.getString("NEW_FACEBOOK_USER").equals("1"))
                                postStatus(getString(R.string.facebookStatusNew));
                        }

                        // The server sends counts as strings and Integer.parseInt converts them.
                        // These values go to the per-user store, while the game settings below go
                        // to the shared prefs.
                        userStore.putInt(starsKey, Integer.parseInt(json.getString("STARS_COUNT")));
                        userStore.putInt(bestAccuracyKey, Integer.parseInt(json.getString("BEST_ACCURACY")));
                        userStore.putInt(wonKey, Integer.parseInt(json.getString("WON")));
                        userStore.putInt(lostKey, Integer.parseInt(json.getString("LOST")));
                        userStore.putInt(facebookPostedRankKey, Integer.parseInt(json.getString("FACEBOOK_POSTED_RANK")));

                        // Each setting uses its own editor, and apply writes it in the background
                        // rather than blocking the UI thread.
                        prefs.edit().putInt(multiplayerStarsKey, Integer.parseInt(json.getString("GAME_STARS"))).apply();
                        prefs.edit().putInt(multiplayerRulesKey, Integer.parseInt(json.getString("GAME_RULES"))).apply();
                        prefs.edit().putInt(multiplayerSuperWeaponsKey, Integer.parseInt(json.getString("GAME_SUPER_WEAPONS"))).apply();
                        int userPosition = Integer.parseInt(json.getString("POSITION"));
                        prefs.edit().putInt(positionKey, userPosition).apply();

                        // Only the exact string "1" marks ads as removed; any other value stores
                        // false and triggers refreshAds.
                        boolean ads_removed = false;
                        if (json.getString("ADS_REMOVED").equals("1"))
                            ads_removed = true;
                        userStore.putBoolean(adsRemovedKey, ads_removed);
                        if (!ads_removed)
                            refreshAds();

                    } catch (JSONException e) {
                        // Values stored before the failing key stay stored. If USERNAME was
                        // already read, username is non-empty and the success branch below still
                        // runs.
                        e.printStackTrace();
                        errorMessage = getResources().getString(R.string.errorConnectionProblem);
                    }
                    // username is the inherited field. An empty value means the JSON step never
                    // set it, so the failure handling applies.
                    if (!username.equals("")) {
                        toast.setText(R.string.loginSuccessful);
                        toast.show();
                        setupButtons(true);
                        startSubmitTask();
                        // Both conditions set the same RESULT_OK. If neither holds, the activity
                        // keeps Android's default result, RESULT_CANCELED.
                        if (facebookLinked == 1)
                            setResult(RESULT_OK);
                        if (pendingRefresh || buyRequested)
                            setResult(RESULT_OK);
                        finish();
                    } else {
                        // The connection-error dialog is shown only while resumeRequested is still
                        // false, so it appears once. Later failures, or any failure while online,
                        // only toast errorMessage.
                        if (!isOnline() && !resumeRequested) {
                            resumeRequested = true;
                            showConnectionError();
                        } else {
                            toast.setText(errorMessage);
                            toast.show();
                        }
                    }
                }
            } else {
                // Same fallback as above, reached when the request itself failed.
                if (!isOnline() && !resumeRequested) {
                    resumeRequested = true;
                    showConnectionError();
                } else {
                    toast.setText(errorMessage);
                    toast.show();
                }
            }
        }

        /**
         * Builds and sends the login form. Returns true only when a response body came back; any
         * exception sets errorMessage.
         */
        protected Boolean login(Object... params) {
            Boolean result = false;
            try {
                Vector<NameValuePair> vars = new Vector<>();
                TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // Without the phone-state permission this call throws SecurityException, which the
                // generic catch turns into errorConnectionProblem.
                String imei = telManager.getDeviceId();
                vars.add(new BasicNameValuePair("imei", imei));
                vars.add(new BasicNameValuePair("username", enteredUsername));
                // The hash field is the entered username passed through encrypt.
                vars.add(new BasicNameValuePair("hash", encrypt(enteredUsername)));
                // getBytes uses the platform default charset. Base64.DEFAULT output ends with a
                // line break, so "abc" is sent as "YWJj" followed by a newline.
                String password_base64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
                vars.add(new BasicNameValuePair("password", password_base64));

                // The endpoint name is appended directly to the server_url resource, so that
                // resource has to end with a path separator.
                String url = getResources().getString(R.string.server_url) + "user_login";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));

                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts are string resources parsed as milliseconds. A non-numeric value
                // throws NumberFormatException, which the generic catch reports as
                // errorConnectionProblem.
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                // Runs after the form entity and timeouts are in place and just before execute.
                RequestSigner.sign(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws HttpResponseException, an IOException, for any
                // status of 300 or above. Such replies therefore end as errorUnableToConnect
                // rather than reaching handleResult as text.
                response = client.execute(request, responseHandler);

                if (response != null) {
                    result = true;
                } else
                    errorMessage = getResources().getString(R.string.errorConnectionProblem);
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception e) {
                errorMessage = getResources().getString(R.string.errorConnectionProblem);
            }
            return result;
        }
    }
}
