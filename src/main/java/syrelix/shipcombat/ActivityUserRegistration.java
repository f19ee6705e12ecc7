/*
 * Checks the registration form on the main thread, then sends the fields with device details as a
 * signed, form-encoded HTTP POST in a background AsyncTask. The task turns the server's text reply
 * into a toast; on success it also saves the username, sets multiplayer preferences and closes the
 * screen. Field values are copied into instance fields on each OK click, and the background thread
 * reads them from there. startRegistration lets only one request run at a time.
 */
package syrelix.shipcombat;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;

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

import android.util.Base64;
import syrelix.shipcombat.net.RequestSigner;

public class ActivityUserRegistration extends GameActivity {

	private EditText usernameField;
	private EditText passwordField;
	private EditText repeatPasswordField;
	private EditText emailField;
	
	/**
	 * Set from the form on each OK click before the task starts, because register() reads these
	 * fields on the background thread rather than the views.
	 */
	private String enteredUsername = "";
	private String password = "";
	private String repeatPassword = "";
	private String email = "";
		
	RegistrationTask registrationTask;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user_register);
        
        noSubmit = true;
        
        // Makes the volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		repeatPasswordField = (EditText) findViewById(R.id.repeatPassword);
		emailField = (EditText) findViewById(R.id.email);
		
       	Button ButtonRegisterOK = (Button) findViewById(R.id.ButtonRegisterOK);
       	ButtonRegisterOK.setOnClickListener(new OnClickListener() {

   			public void onClick(View v) {
   				
   				enteredUsername = usernameField.getText().toString();
   				password = passwordField.getText().toString();
   				repeatPassword = repeatPasswordField.getText().toString();
   				email = emailField.getText().toString();
   				
   				// The checks run in order and only the first failing one shows a toast, so an
   				// empty username is reported even when the email is also empty.
   				if (enteredUsername.equals("")) {
   					
   					toast.setText(R.string.errorUsernameEmpty);
					toast.show();
				}
				else if (!Pattern.matches("[a-zA-Z0-9_]*", enteredUsername)) {
					
					toast.setText(R.string.errorIncorrectUsername);
					toast.show();				
				}
   				else if (enteredUsername.length() > 15) {
   					
   					toast.setText(R.string.errorUsernameTooLong);
					toast.show();
				}
				else if (password.equals("")) {
					
					toast.setText(R.string.errorPasswordEmpty);
					toast.show();
				}
				else if (!password.equals(repeatPassword)) {
					
					toast.setText(R.string.errorPasswordDontMatch);
					toast.show();
				}
				else if (email.equals("")) {
					
					toast.setText(R.string.errorEmailEmpty);
					toast.show();
				}
   				else if (!isValidEmail(email)) {
					
					toast.setText(R.string.errorIncorrectEmail);
					toast.show();
				}
				else startRegistration();
				
   			}
       	});
       	
       	Button ButtonRegisterCancel = (Button) findViewById(R.id.ButtonRegisterCancel);
       	ButtonRegisterCancel.setOnClickListener(new OnClickListener() {

   			public void onClick(View v) {
   				
   				finish();
   			}
       	});
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// report activity start to Analytics
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// report activity stop to Analytics
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
    private void startRegistration() {
    	
        // AsyncTask instances can run only once, so a fresh task is built, and only when none
        // exists or the last one finished or was cancelled. Taps while a request is pending do
        // nothing.
        if (registrationTask == null || registrationTask.getStatus() == AsyncTask.Status.FINISHED || registrationTask.isCancelled()) {
            
        	registrationTask = new RegistrationTask();
            registrationTask.execute();
        }
    }
    
    private class RegistrationTask extends AsyncTask<Object, Object, Object> {

        /**
         * responseCode receives the server's reply body. errorMessage stays empty unless the
         * request failed in a way that can be shown, and the result handler branches on it first.
         */
        protected String responseCode = "";
        protected String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return register(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRegistrationResult((Boolean)result);
        }

        @Override
        protected void onPreExecute() {
        	
        	// Shows an indeterminate dialog that cannot be cancelled, kept in the inherited
        	// progressDialog so the result handler can dismiss it.
        	progressDialog = ProgressDialog.show(ActivityUserRegistration.this, null, getResources().getString(R.string.connecting), true, false);
        }

        protected void handleRegistrationResult(Boolean succeeded) {

        	progressDialog.dismiss();

            // An empty errorMessage means a reply was received; a reply other than the four known
            // codes shows nothing and leaves the screen open.
            if (errorMessage.equals("")) {
            	
            	if (responseCode.equals("username_taken")) {
        			
        			toast.setText(R.string.errorUsernameTaken);
        			toast.show();
        		}
        		else if (responseCode.equals("email_taken")) {
        			
        			toast.setText(R.string.errorEmailTaken);
        			toast.show();
        		}
        		else if (responseCode.equals("blacklisted")) {
        			
        			toast.setText(R.string.errorYourPhoneIsBlacklisted);
        			toast.show();
        		}
        		else if (responseCode.equals("registration_ok")) {
        			
        			toast.setText(R.string.registrationSuccessful);
        			toast.show();
        			
        			// Stores the new name, then re-reads it into the inherited username and copies
        			// the login hash kept in prefs under the same key.
        			userStore.putString(usernameKey, enteredUsername);
        			username = userStore.getString(usernameKey, "");
        			loginHash = prefs.getString(usernameKey, ""); // copy login hash

        			saveStats();

					// Starts at -1 and becomes 0 only when the stored stars are below
					// betValues[2]; for example, 50 stars against 100 gives 0. Any exception while
					// reading leaves -1.
					int multiplayer_game_stars = -1;
					try {
						int stars = userStore.getInt(starsKey, 0);
						if (stars < betValues[2]) multiplayer_game_stars = 0;
					}
					catch (Exception e) {
					}
					prefs.edit().putInt(multiplayerStarsKey, multiplayer_game_stars).apply();
					prefs.edit().putInt(multiplayerRulesKey, 2).apply();
        			
        			setupButtons(true);
					startSubmitTask();
        			
        			// The caller gets RESULT_OK only when a refresh or purchase was pending;
        			// otherwise the default result is returned.
        			if (pendingRefresh || buyRequested) setResult(RESULT_OK); 
        			finish();
        		}
            }
            else {
            	
            	// show the connection error dialog once when offline
            	if (!isOnline() && !resumeRequested) {
            		
            		// The flag is never cleared here, so later failures while offline show the
            		// error text as a toast instead.
            		resumeRequested = true;
            		showConnectionError();	            	
            	}
            	else {
            		
            		toast.setText(errorMessage);
                	toast.show();
            	}
            	
            }
        }

        /**
         * Runs on the background thread: builds the form fields, posts them to server_url plus
         * "user_register", and returns true when any reply body came back.
         */
        protected Boolean register(Object... params) {

        	Boolean succeeded = false;

        	try {

        		Vector<NameValuePair> vars = new Vector<NameValuePair>();

        		// get imei
        		final TelephonyManager telManager = (TelephonyManager) ActivityUserRegistration.this.getSystemService(Context.TELEPHONY_SERVICE);
        		// The device id and SIM country code are sent as returned, without a null check.
        		String 			imei = telManager.getDeviceId();
        		vars.add(new BasicNameValuePair("imei", imei));

        		vars.add(new BasicNameValuePair("username", enteredUsername));
        		vars.add(new BasicNameValuePair("hash", encrypt(enteredUsername)));

        		// Encodes the password bytes in the platform default charset; Base64.DEFAULT adds
        		// a trailing newline, so "abc" becomes "YWJj\n" before form encoding.
        		String 			password_base64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);

        		vars.add(new BasicNameValuePair("password", password_base64));
        		vars.add(new BasicNameValuePair("email", email));
				String country_iso = telManager.getSimCountryIso();
				vars.add(new BasicNameValuePair("country_iso", country_iso));

        		vars.add(new BasicNameValuePair("version_code", String.valueOf(getVersionCode())));
				// Sent as width and height joined by "x", for example "720x1280".
				vars.add(new BasicNameValuePair("screen", screenWidth + "x" + screenHeight));
				vars.add(new BasicNameValuePair("android_version", android.os.Build.VERSION.RELEASE));
				vars.add(new BasicNameValuePair("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
				
        		// init request
        		String url = getResources().getString(R.string.server_url) + "user_register";
        		HttpPost request = new HttpPost(url);
        		request.setEntity(new UrlEncodedFormEntity(vars));

        		// set request timeout
        		HttpParams httpParameters = new BasicHttpParams();
        		// Both timeouts are parsed from string resources as milliseconds.
        		HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
        		HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
        		DefaultHttpClient client = new DefaultHttpClient(httpParameters);

        		// sign request
        		RequestSigner.sign(client, request);

        		ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body for success statuses and throws
				// HttpResponseException, an IOException, for status 300 or above, so those land in
				// the catch below.
				responseCode = client.execute(request, responseHandler);

        		if (responseCode != null) succeeded = true;
        		else errorMessage = getString(R.string.errorConnectionProblem);
        	}
        	// handle errors that can be displayed
        	catch (IOException e) {

           		// Connection failures and error statuses both end here. Any other exception is
           		// caught silently, leaving errorMessage empty, so the result handler shows no
           		// message.
           		errorMessage = getResources().getString(R.string.errorUnableToConnect);
           	}
        	catch (Exception e) {
        	}

        	return succeeded;
        }
    }
} // end of class declaration
