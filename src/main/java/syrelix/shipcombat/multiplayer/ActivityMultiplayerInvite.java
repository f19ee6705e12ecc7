/*
 * Lets the user invite the player held in currentPlayer to a multiplayer game, then waits for that
 * player's answer by polling a server. Stake, rules and super-weapon mode come from currentPlayer,
 * and the user can change only those left open there: stars at -1, rules at 2, super weapons at
 * -1. The invite button opens a cancellable progress dialog and posts pollRunnable, which runs a
 * SendInviteTask. The task's result either reposts pollRunnable after 250 ms or ends the activity.
 * inviteSent switches the request from sending the full settings to a plain status check, and
 * active stops any handling once the activity is destroyed.
 */
package syrelix.shipcombat.multiplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import syrelix.shipcombat.R;
import syrelix.shipcombat.GameActivity;
import syrelix.shipcombat.net.RequestSigner;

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

public class ActivityMultiplayerInvite extends GameActivity implements AdapterView.OnItemSelectedListener {
	private boolean active = true;
	private boolean inviteSent;
	private TextView gameStarsText;
	private LinearLayout gameParamsLayout;
	private TextView playingNowText;
	private Button inviteButton;
	private int selectedStars;
	private int selectedRules;

	private int superWeaponsMode;
	private Button superWeaponsButton;

	private SendInviteTask sendInviteTask;
	
	private int myStars;
	// Polling logic
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (sendInviteTask == null
					|| sendInviteTask.getStatus() == AsyncTask.Status.FINISHED || sendInviteTask.isCancelled()) {
				sendInviteTask = new SendInviteTask();
				sendInviteTask.execute();
			}
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer_invite);

		if (currentPlayer != null) {
			LinearLayout playerProfile = (LinearLayout) findViewById(R.id.playerProfile);
			getLayoutInflater().inflate(R.layout.player_profile, playerProfile);
			gameStarsText = (TextView)findViewById(R.id.gameStars);
			gameParamsLayout = (LinearLayout)findViewById(R.id.gameParams);
			playingNowText = (TextView)findViewById(R.id.playingNowText);
			final ImageButton increaseBet = (ImageButton)findViewById(R.id.increaseBet);
			final ImageButton decreaseBet = (ImageButton)findViewById(R.id.decreaseBet);
			// The user's own balance; together with the chosen player's starsCount it caps how
			// high the bet may be raised.
			myStars = userStore.getInt(starsKey, 0);

			// Integer.parseInt throws NumberFormatException if these strings are not numeric. A
			// value of -1 marks an open stake, as the check below shows.
			selectedStars = Integer.parseInt(currentPlayer.gameStars);
			selectedRules = Integer.parseInt(currentPlayer.gameRules);
			if (selectedStars == betValues[0]) {
				decreaseBet.setEnabled(false);
			}
			if (selectedStars == betValues[betValues.length - 1]) {
				increaseBet.setEnabled(false);
			}
			// For each index before the match, the step above it is checked against both balances
			// and the increase button is disabled if that step is too high. If no entry equals
			// selectedStars, every pair is checked and the label is left unset.
			for (int i = 0; i < betValues.length; i++) {
				if (i < betValues.length - 1
						&& (betValues[i + 1] > myStars || betValues[i + 1] > Integer
								.parseInt(currentPlayer.starsCount))) {
					increaseBet.setEnabled(false);
				}
				if (betValues[i] == selectedStars) {
					selectedStars = betValues[i];
					gameStarsText.setText(betLabel(selectedStars));
					break;
				}
			}
			// Only an open stake gets working bet buttons; a stake already fixed by currentPlayer
			// is shown but locked.
			if (selectedStars == -1) {

				increaseBet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						decreaseBet.setEnabled(true);
						// Picks the first entry above the current value, so from -1 the first
						// entry larger than -1 is chosen. At the index where it stops, the
						// affordability check has looked at the step after the new value, so the
						// button is greyed out if the user cannot afford the next raise.
						for (int i = 0; i < betValues.length; i++) {
							if (i < betValues.length - 1
									&& (betValues[i + 1] > myStars || betValues[i + 1] > Integer
											.parseInt(currentPlayer.starsCount))) {
								increaseBet.setEnabled(false);
							}
							if (betValues[i] > selectedStars) {
								selectedStars = betValues[i];
								gameStarsText
										.setText(betLabel(selectedStars));
								break;
							}
						}
						if (betValues[betValues.length - 1] == selectedStars) {
							v.setEnabled(false);
						}
					}
				});
				decreaseBet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						increaseBet.setEnabled(true);
						// Scans downward and picks the largest entry below the current value.
						// Raising is re-enabled first because stepping down always leaves room to
						// go back up.
						for (int i = betValues.length - 1; i >= 0; i--) {
							if (betValues[i] < selectedStars) {
								selectedStars = betValues[i];
								gameStarsText
										.setText(betLabel(selectedStars));
								break;
							}
						}
						if (betValues[0] == selectedStars) {
							v.setEnabled(false);
						}
					}
				});
			} else {
				 decreaseBet.setEnabled(false);
				 increaseBet.setEnabled(false);
			}
			Spinner gameRules = (Spinner) findViewById(R.id.gameRules);
			gameRules.setOnItemSelectedListener(this);
			// Any exception here is ignored, so the spinner keeps its default item and the screen
			// still opens.
			try {
				gameRules.setSelection(selectedRules);
			} catch (Exception e) {
			}
			// Rules are editable only while the value is 2. The invite click refuses to send while
			// it is still 2, so 2 means no rules have been chosen yet.
			if (selectedRules != 2) {
				gameRules.setEnabled(false);
			}
			
			superWeaponsButton = (Button) findViewById(R.id.ButtonSuperWeapons);
			superWeaponsMode = Integer.parseInt(currentPlayer.gameSuperWeapons);
			
			// A preset mode locks the button. An open mode (-1) is shown and sent as 0, so the
			// request never carries -1.
			if(superWeaponsMode != -1) 
			{
				superWeaponsButton.setEnabled(false);
			}
			if (superWeaponsMode == -1)
				superWeaponsMode = 0;
			updateSuperWeaponsButton();
			superWeaponsButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cycles the mode 0, 1, 0; updateSuperWeaponsButton then redraws the button for the new
					// mode.
					superWeaponsMode++;
					if (superWeaponsMode == 2)
						superWeaponsMode = 0;
					updateSuperWeaponsButton();
				}
			});
			inviteButton = (Button)findViewById(R.id.ButtonInvite);
			// offlineName is sent as to_username, so when it equals the user's own name the invite
			// button stays disabled.
			if (offlineName.equals(username)){
				inviteButton.setEnabled(false);
			} else
			inviteButton.setOnClickListener(new View.OnClickListener(){						
						@Override
						public void onClick(View v) {
							// The checks run in order. With an open stake of -1, myStars < -1 is
							// false for any non-negative balance, so the second check is the one
							// that reports it.
							if(myStars < selectedStars){
								toast.setText(R.string.errorNotEnoughStars);
								toast.show();
								return;
							}
							if(selectedStars == -1){
								toast.setText(R.string.errorChooseGameStars);
								toast.show();
								return;
							}
							
							if(selectedRules == 2){
								toast.setText(R.string.errorChooseGameRules);
								toast.show();
								return;
							}
							
							// Reset so the first request carries the full game settings rather
							// than a status check.
							inviteSent = false;
							
							progressDialog = ProgressDialog.show(ActivityMultiplayerInvite.this,
									getText(R.string.inviteTitle), 
									getResources().getString(R.string.waitingForOpponent),
									true,
									true);
							progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
							// Cancelling the dialog finishes the activity. onDestroy then clears
							// active, so a reply that arrives later is ignored.
							progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						
							@Override
							public void onCancel(DialogInterface dialog) {
									finish();
							}
							
						});
						// lets poll.
						handler.post(pollRunnable);
						}
					});

			Button ButtonInviteCancel = (Button) findViewById(R.id.ButtonInviteCancel);
			ButtonInviteCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					}
			});
			showPlayerInfo(currentPlayer);
			// A player marked "1" is treated as already in a game: the settings are hidden and
			// inviting is disabled.
			if(currentPlayer.accepted.equals("1")){
				gameParamsLayout.setVisibility(View.GONE);
				inviteButton.setEnabled(false);
				playingNowText.setVisibility(View.VISIBLE);
			}
		} else {
			finish();
		}
	}


	/**
	 * Only modes 0 and 1 change the button; any other value leaves its icon and text as they were.
	 */
	protected void updateSuperWeaponsButton() {
		if (superWeaponsMode == 0) {
			superWeaponsButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.weapons_yes), null, null,
					null);
			superWeaponsButton.setText(R.string.yes);
		} else if (superWeaponsMode == 1) {
			superWeaponsButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.weapons_no), null, null,
					null);
			superWeaponsButton.setText(R.string.no);
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// handleResponse checks this flag, so a request that finishes after destruction neither
		// shows toasts nor reposts pollRunnable, and the polling chain stops.
		active = false;
	}
	/**
	 * Each poll creates a new instance, so response and errorMessage start out empty for every
	 * request.
	 */
	private class SendInviteTask extends AsyncTask {
		protected String response = "";
		protected String errorMessage = "";
		@Override
		protected Object doInBackground(Object... params) {
			return sendInvite(params);
		}

		/** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    @Override
	    protected void onPostExecute(Object result) {
	        handleResponse((Boolean)result);
	    }
	    /**
	     * Process "invite" server response
	     */
	    protected void handleResponse(Boolean result) {
	    	// Errors are shown and retried after 250 ms. "player_offline" and "already_playing"
	    	// end the invite in either stage. Before the first "ok", only "ok" moves on to
	    	// polling; after it, "accepted" and "denied" end the wait and any other reply polls
	    	// again.
	    	if ((response != null || !errorMessage.equals("")) && active)
			{
	    		if (!errorMessage.equals(""))
				{
	    			toast.setText(errorMessage);
					toast.show();
					handler.postDelayed(pollRunnable, 250);
				} else if (response.equals("player_offline")) {
		    		progressDialog.dismiss();
		        	finish();
		        	toast.setText(R.string.playerOffline);
					toast.show();
	    		} else if (response.equals("already_playing")) {
		    		progressDialog.dismiss();
		        	finish();
		        	toast.setText(R.string.playerAlreadyPlaying);
					toast.show();
	    		} else if (!(inviteSent)) {
	    			if(response.equals("ok")){
		    			inviteSent = true;
		        		// poll for the answer
		    			handler.postDelayed(pollRunnable, 250);
	    			}    		
		    	} else if (response.equals("accepted")) {
		    		// Copies the agreed settings into the shared multiplayer fields before
		    		// returning RESULT_OK to the caller.
		    		multiplayerGameStars = selectedStars;
		    		multiplayerGameRules = selectedRules;
		            multiplayerGameSuperWeapons = superWeaponsMode;

		    		progressDialog.dismiss();
		    		setResult(Activity.RESULT_OK);		    		
		    		finish();		    		
		    	} else if (response.equals("denied")) {
		    		progressDialog.dismiss();
		    		finish();
		    		toast.setText(R.string.inviteDenied);
					toast.show();
				} else {
		    		// try again
		    		handler.postDelayed(pollRunnable, 250);
		    	}
			}
	    }
	    
		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
		protected Boolean sendInvite(Object... params) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("from_username", username));
				vars.add(new BasicNameValuePair("to_username", offlineName));
				// Once the invite is accepted by the server, later polls send only the names plus
				// invite_sent=1 to ask for the answer.
				if(inviteSent){
					vars.add(new BasicNameValuePair("invite_sent", "1"));
				} else {
					vars.add(new BasicNameValuePair("game_stars", String.valueOf(selectedStars)));
					vars.add(new BasicNameValuePair("game_rules", String.valueOf(selectedRules)));
					vars.add(new BasicNameValuePair("game_super_weapons", String.valueOf(superWeaponsMode)));
				}
				
				// The connection and read timeouts come from string resources and are parsed as
				// milliseconds.
				String url = getResources().getString(R.string.server_url)
						+ "invite_to_play";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				
				// Set the timeout in milliseconds until a connection is established.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));

				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));

				DefaultHttpClient httpclient = new DefaultHttpClient(
						httpParameters);
				RequestSigner.sign(httpclient, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws
				// HttpResponseException, an IOException, for statuses of 300 and above, so those
				// replies end up in the unable-to-connect branch.
				response = httpclient.execute(request, responseHandler);
				if (response != null) {
					succeeded = true;
				} else {
					errorMessage = getResources().getString(R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				// Any other exception leaves errorMessage empty and returns false. handleResponse
				// then sees only the response left from this attempt.
				errorMessage  = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) {
			}
			return succeeded;
		}
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The spinner position is used directly as the rules value, so the item at position 2 is
		// the not-chosen entry.
		selectedRules = position;
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
