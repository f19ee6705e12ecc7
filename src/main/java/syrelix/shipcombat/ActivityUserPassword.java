/*
 * Shows a password-reminder form. Once the email passes an empty check and isValidEmail, a
 * background task posts the device ID and the email to the server's user_password_remind endpoint.
 * The task stores the reply in response, or a failure text in errorMessage, for handleResult on
 * the UI thread. There the reply is matched against three plain-text answers, and only
 * "password_sent" closes the screen; failures show a one-time connection-error dialog when offline
 * or otherwise a toast.
 */
package syrelix.shipcombat;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

import syrelix.shipcombat.net.RequestSigner;

public class ActivityUserPassword extends GameActivity {

PasswordTask passwordTask;
private EditText emailField;
private String email = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_password);
        noSubmit = true;

        Button ButtonPasswordOK = (Button) findViewById(R.id.ButtonPasswordOK);
        ButtonPasswordOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // emailField is assigned at the end of onCreate. Clicks are handled only after
                // onCreate returns, so the field is set by the time this runs.
                email = emailField.getText().toString();
                // The empty check comes first, so a blank field shows errorEmailEmpty and never
                // reaches isValidEmail.
                if (email.equals("")) {
                    toast.setText(R.string.errorEmailEmpty);
                    toast.show();
                } else
                if (!isValidEmail(email)) {
                    toast.setText(R.string.errorIncorrectEmail);
                    toast.show();
                } else
                    startPasswordReminder();
            }
        });

        Button ButtonPasswordCancel = (Button) findViewById(R.id.ButtonPasswordCancel);
        ButtonPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailField = (EditText) findViewById(R.id.email);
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

    private void startPasswordReminder() {
        // Same single-task guard as the login screen: a new AsyncTask is created only when none
        // exists or the last one has finished or been cancelled, so taps during a request are
        // ignored.
        if (passwordTask == null || passwordTask.getStatus() == AsyncTask.Status.FINISHED || passwordTask.isCancelled()) {
            passwordTask = new PasswordTask();
            passwordTask.execute();
        }
    }

    private class PasswordTask extends AsyncTask<Object, Object, Boolean> {
            protected String response = "", errorMessage = "";

            @Override
            protected Boolean doInBackground(Object... params) {
                return sendRequest(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleResult(result);
        }

            @Override
            protected void onPreExecute() {
                // The dialog is indeterminate and not cancelable, and handleResult dismisses it
                // before showing any message.
                progressDialog = ProgressDialog.show(ActivityUserPassword.this, null, getString(R.string.connecting), true, false);
            }

            protected void handleResult(Boolean result) {
                progressDialog.dismiss();
                // An empty errorMessage means a body came back. A body matching none of the three
                // answers shows nothing and leaves the screen open.
                if (errorMessage.equals("")) {
                    if (response.equals("email_not_found")) {
                        toast.setText(R.string.errorEmailNotFound);
                        toast.show();
                    } else if (response.equals("blacklisted")) {
                        toast.setText(R.string.errorYourPhoneIsBlacklisted);
                        toast.show();
                    } else if (response.equals("password_sent")) {
                        toast.setText(R.string.passwordSent);
                        toast.show();
                        // Only a confirmed send closes the screen. The other answers leave the
                        // form open so the user can correct the email.
                        finish();
                   }
                } else {
                    // The dialog appears only while resumeRequested is false, so it is shown once.
                    // Later failures, or failures while online, toast the stored errorMessage.
                    if (!isOnline() && !resumeRequested) {
                        resumeRequested = true;
                        showConnectionError();
                    } else {
                        toast.setText(errorMessage);
                        toast.show();
                    }
                }
            }

        protected Boolean sendRequest(Object... params) {
            Boolean result = false;
            try {
                Vector<NameValuePair> vars = new Vector<>();
                TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                String imei = telManager.getDeviceId();
                vars.add(new BasicNameValuePair("imei", imei));
                vars.add(new BasicNameValuePair("email", email));

                // The endpoint name is appended directly to the server_url resource, the same way
                // as on the login screen.
                String url = getResources().getString(R.string.server_url) + "user_password_remind";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                RequestSigner.sign(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // A status of 300 or above makes BasicResponseHandler throw an IOException, which
                // is reported as errorUnableToConnect.
                response = client.execute(request, responseHandler);

                if (response != null) {
                    result = true;
                } else
                    errorMessage = getResources().getString(R.string.errorConnectionProblem);
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception e) {
                // Do nothing
            }
            // For exceptions other than IOException, errorMessage stays empty and response keeps
            // its earlier value. handleResult then takes its reply-matching branch, and with
            // response still "" no message appears.
            return result;
        }
    }
}
