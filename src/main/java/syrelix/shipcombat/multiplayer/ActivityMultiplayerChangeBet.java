/*
 * Lets the player pick a star bet, a rules option and a super weapons setting, then either save
 * them on the server as the new bet or poll the server until an opponent is matched. The plus and
 * minus buttons step betStars through betValues, limited by the player's star balance. The spinner
 * and a three-state button set gameRules and superWeapons. Find Opponent posts retryFindOpponent
 * on handler, and each FindOpponentTask result either reschedules it after 250 ms or, once an
 * invite arrives, shows the opponent and finishes with RESULT_OK. ConfirmBetTask sends the same
 * three values once, and both tasks write them back to prefs on an error-free reply.
 */
package syrelix.shipcombat.multiplayer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import syrelix.shipcombat.GameActivity;
import syrelix.shipcombat.R;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMultiplayerChangeBet extends GameActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Current bet in stars, restored from prefs and moved between betValues entries by the plus
	 * and minus buttons; sent as game_stars.
	 */
	private int betStars;
	/**
	 * Restored from prefs, then overwritten by the spinner's selection listener.
	 */
	private int gameRules; 
	/**
	 * Cycles -1, 0, 1, which updateSuperWeaponsButton shows as any, yes and no; sent as
	 * game_super_weapons.
	 */
	private int superWeapons;
	
	/**
	 * Player's star balance from userStore; it caps which bets can be reached and is sent as stars
	 * with each match request.
	 */
	private int stars;
	
	/**
	 * Set only when the progress dialog is cancelled before an opponent is found, so the next
	 * request carries deleteInvites=1; cleared on each Find Opponent click.
	 */
	private boolean deleteInvites;
	/**
	 * Set once an invite yields a username, so a cancel after that point does not send the delete
	 * request.
	 */
	private boolean opponentFound;
	
	/**
	 * Held so a new task is started only when the previous one has finished or was cancelled.
	 */
	private FindOpponentTask findOpponentTask;
	private ConfirmBetTask confirmBetTask;
	
	private Button superWeaponsButton;
	
	/**
	 * Used both to start polling and to repeat it after each result; the status check keeps a
	 * second match request from starting while one is pending or running.
	 */
	Runnable retryFindOpponent = new Runnable() {
		public void run() {
			if(findOpponentTask==null || findOpponentTask.getStatus()==AsyncTask.Status.FINISHED || findOpponentTask.isCancelled()) {
				findOpponentTask = new FindOpponentTask();
				findOpponentTask.execute();
			}
	    };
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.multiplayer_change_bet);
        
        TextView gameStarsView = (TextView) findViewById(R.id.gameStars);
        final ImageButton increaseBet = (ImageButton) findViewById(R.id.increaseBet);
        final ImageButton decreaseBet = (ImageButton) findViewById(R.id.decreaseBet);
        
        
        
        stars = userStore.getInt(starsKey, 0);
        betStars = prefs.getInt(multiplayerStarsKey,0);
        gameRules = prefs.getInt(multiplayerRulesKey,0);
        superWeapons = prefs.getInt(multiplayerSuperWeaponsKey,0);
        
        if(betStars==betValues[0] || stars<betValues[2]) { // disable removing if betStars equals lowest value or user has less than the third bet value
        	decreaseBet.setEnabled(false);
        }
        
        if(betStars==betValues[betValues.length-1]) { // disable adding if betStars equals highest value
        	increaseBet.setEnabled(false);
        }
        
        // Walks betValues up to the stored bet, disabling plus whenever the next entry exceeds the
        // balance; with values 10, 50, 100, stars 60 and bet 50, i=1 sees 100 > 60 and disables
        // plus before matching 50. If the stored bet matches no entry, the label is not set here.
        for(int i=0;i<betValues.length;i++) {
        	
        	if(i<betValues.length-1 && betValues[i+1]>stars) {
        		// disable increasing if user has less than the next higher betValue 
        		increaseBet.setEnabled(false);
        	}
        	
        	if(betValues[i]==betStars) { // set initial bet value
        		betStars = betValues[i];
        		gameStarsView.setText(betLabel(betStars));
        		break;
        	}
        }
        
        // Moves betStars to the first entry above it, repeating the affordability check on the
        // entries passed; with values 10, 50, 100 and stars 60, a tap from 10 reaches 50 and
        // disables plus because 100 > 60.
        increaseBet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	decreaseBet.setEnabled(true); // we can always remove after increasing
            	
            	for(int i=0;i<betValues.length;i++) {
                	
                	if(i<betValues.length-1 && betValues[i+1]>stars) {
                		// disable increasing if user has less than the next higher betValue 
                		increaseBet.setEnabled(false);
                	}
                	
                	if(betValues[i]>betStars) {
                		betStars = betValues[i];
                		gameStarsView.setText(betLabel(betStars));
                		break;
                	}
                }
            	
            	// At the highest entry there is nothing left to step up to.
            	if(betValues[betValues.length-1]==betStars) {
            		v.setEnabled(false);
            	}
            }
        });
        
        // Scans from the top for the largest entry below the current bet, so 50 steps down to 10
        // in the 10, 50, 100 example.
        decreaseBet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	increaseBet.setEnabled(true); // we can always add when removing
            	
            	for(int i=betValues.length-1;i>=0;i--) {
                	
                	if(betValues[i]<betStars) {
                		betStars = betValues[i];
                		gameStarsView.setText(betLabel(betStars));
                		break;
                	}
                }
            	
            	// At the lowest entry there is nothing left to step down to.
            	if(betValues[0]==betStars) {
            		v.setEnabled(false);
            	}
            }
        });
        
        // init gameRules spinner
        Spinner gameRulesSpinner = (Spinner) findViewById(R.id.gameRules);
        // The listener is attached before the selection is restored, so gameRules follows whatever
        // position the spinner ends up on.
        gameRulesSpinner.setOnItemSelectedListener(this);
        
        // initialize the spinner value to last submitted
        try {
        	// Any exception from applying the stored position is ignored, leaving the spinner's
        	// own default.
        	gameRulesSpinner.setSelection(gameRules);
        } catch(Exception e) {}
        
        
        // super weapons button
        superWeaponsButton = (Button)findViewById(R.id.ButtonSuperWeapons);
        // Gives the button the look of the superWeapons value restored from prefs.
        updateSuperWeaponsButton();
    	
        // set the on-click listeners for the controls
        superWeaponsButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		
        		// Advances the three-state cycle; from 1 the increment gives 2, which wraps to -1.
        		superWeapons++;
        		
        		if(superWeapons==2) {
        			superWeapons = -1;
        		}
        		
        		updateSuperWeaponsButton();
        	}
        });
        
        Button ButtonFindOpponent = (Button)findViewById(R.id.ButtonFindOpponent);
        
        ButtonFindOpponent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Each search starts with both flags cleared, so a previous cancel or match does
            	// not carry over.
            	deleteInvites = false;
            	opponentFound = false;
        		// The dialog is indeterminate and cancelable, and cancelling it is the only way
        		// shown here to stop polling.
        		progressDialog = ProgressDialog.show(ActivityMultiplayerChangeBet.this, null, getResources().getString(R.string.connecting), true, true);
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dialog) {
    					// Removes queued retries and cancels the running task so no further poll
    					// is started from them.
    					handler.removeCallbacks(retryFindOpponent);
    					if(findOpponentTask!=null) {
    						findOpponentTask.cancel(true);
    					}
        				// A "deleted" reply to this final request is a no-op in handleResult and
        				// schedules no further poll.
        				if(!opponentFound) {
        					deleteInvites = true; // ask the server to delete pending invites
        					handler.post(retryFindOpponent);
        				}
    				}
    			});
        		
            	// Starts the first request; later ones are scheduled from handleResult.
            	handler.post(retryFindOpponent);
            }
        });
        
        Button ButtonConfirmBet = (Button)findViewById(R.id.ButtonConfirmBet);
        
        ButtonConfirmBet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	confirmBet();
            }
        });
        
        Button ButtonConfirmBetCancel = (Button)findViewById(R.id.ButtonConfirmBetCancel);
        
        ButtonConfirmBetCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
    }
	
	/**
	 * Maps -1, 0 and 1 to the any, yes and no icon and label; any other value leaves the button
	 * unchanged.
	 */
	protected void updateSuperWeaponsButton() {
    	
    	if(superWeapons==-1) {
    		superWeaponsButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.weapons_any), null, null, null);
    		superWeaponsButton.setText(R.string.any);
    	} else if(superWeapons==0) {
    		superWeaponsButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.weapons_yes), null, null, null);
    		superWeaponsButton.setText(R.string.yes);
    	} else if(superWeapons==1) {
    		superWeaponsButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.weapons_no), null, null, null);
    		superWeaponsButton.setText(R.string.no);
    	}
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner position is sent as game_rules.
		gameRules = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Repeated taps while a confirmation is pending or running are ignored, so only one request is
	 * sent at a time.
	 */
	public void confirmBet() {	
		if(confirmBetTask==null || confirmBetTask.getStatus()==AsyncTask.Status.FINISHED || confirmBetTask.isCancelled()) {
			confirmBetTask = new ConfirmBetTask();
    		confirmBetTask.execute();
		}
	}
	
	/**
	 * Runs one invite_all request in the background. requestMatch writes response and
	 * errorMessage, and onPostExecute reads them on the UI thread to decide whether to poll again,
	 * stop or start the game.
	 */
	private class FindOpponentTask extends AsyncTask {
		protected String response = "";
		protected String errorMessage = "";
		
    	protected Object doInBackground(Object... params) {
    		return requestMatch(params);
    	}

		@Override
		protected void onPostExecute(Object result) {
			// requestMatch returns a Boolean, so the cast holds.
			handleResult((Boolean)result);
		}
		
		protected void handleResult(Boolean succeeded) {
			
			// Decides from response and errorMessage, not from the passed flag. If requestMatch
			// hit an exception other than IOException, response stays "" and errorMessage stays
			// empty, so the JSON parse fails, INVITE stays null and a retry follows after 250 ms.
			if(response != null || !errorMessage.equals("")) {
    			if(errorMessage.equals("")) {
    				
    				// store values for next game
    				prefs.edit().putInt(multiplayerStarsKey,betStars).apply();
    				prefs.edit().putInt(multiplayerRulesKey,gameRules).apply();
    				prefs.edit().putInt(multiplayerSuperWeaponsKey,superWeapons).apply();
    				
    				// error codes: player_not_found
    				if(response.equals("player_not_found")) {
    					finish();
    				
    				// error codes: force_logout
    				} else if(response.equals("force_logout")) {
						finish();
   
    				// deleted old bets
    				} else if(response.equals("deleted")) {
    					// do nothing, don't act on this
    				} else {
    					
    					// either we got invite value "false" meaning no invite yet, or we got the invite data

    					String INVITE = null;
    					
    					try {
        					// The reply is a JSON object whose COUNT is shown as the number of
        					// matching players, with a waiting line added when it is nonzero.
        					JSONObject jo = new JSONObject(response);
        					INVITE = jo.getString("INVITE");
        					
        					int sentInvitesCount = Integer.parseInt(jo.getString("COUNT"));
        					
        					if(sentInvitesCount==0) {
        						progressDialog.setMessage(getString(R.string.matchingPlayersFound) + ": " + sentInvitesCount);
        					} else {
        						progressDialog.setMessage(getString(R.string.matchingPlayersFound) + ": " + sentInvitesCount + "\n" + getString(R.string.waitingForResponse));
        					}	
        				} catch(JSONException e) {}
        				
        				
        				// A missing INVITE or the string "false" means no match yet, so the same
        				// runnable is queued again.
        				if(INVITE==null || INVITE.equals("false")) { // no invite detected
        					// retry after a delay
        					handler.postDelayed(retryFindOpponent, 250);
        					
        				} else { // got invite, build player info objects and start game
    						String opponent_username = null;
        					
    						try {
        						// INVITE holds a nested JSON object as a string, carrying the
        						// opponent's name and the accepted game settings.
        						JSONObject jo_inv = new JSONObject(INVITE);
        							
        						opponent_username = jo_inv.getString("USERNAME");
        						
        						// The accepted game's settings are stored in shared game fields.
        						multiplayerGameStars = Integer.parseInt(jo_inv.getString("GAME_STARS"));
        						multiplayerGameRules = Integer.parseInt(jo_inv.getString("GAME_RULES"));
        						multiplayerGameSuperWeapons = Integer.parseInt(jo_inv.getString("GAME_SUPER_WEAPONS"));
        						
        				
        						
        						// INVITE_FOUND "1" puts the parsed player into opponentPlayer; a
        						// missing field, a parse error or any other value makes it
        						// currentPlayer and sets offlineName to the username, with
        						// useOwnName true.
        						boolean INVITE_FOUND = false;
        						
        						try {
        							INVITE_FOUND = jo_inv.getString("INVITE_FOUND").equals("1");	
        						} catch(Exception e) {}
        						
        						if(INVITE_FOUND) {
        							opponentPlayer = new PlayerInfo(jo_inv);
        							useOwnName = false;
        						} else {
        							useOwnName = true;
        							offlineName = opponent_username;
        							
        							currentPlayer = new PlayerInfo(jo_inv);
        						}
        					} catch(JSONException e) {}
        					
        					// A username is required before the match is treated as found.
        					if(opponent_username!=null) {
        						
        						opponentFound = true;
        						
        						// Only 1 shows "no"; both 0 and -1 show "yes".
        						String superWeaponsLabel = getString(R.string.yes);
    							if(multiplayerGameSuperWeapons==1) {
    								superWeaponsLabel = getString(R.string.no);
    							}	
    						
        						// show opponent information
        						progressDialog.setMessage(getString(R.string.foundOpponent) + ": " + opponent_username + "\n" 
        							+ getString(R.string.columnGameStars) + ": " + formatBet(String.valueOf(multiplayerGameStars),true) + "\n"
        							+ getString(R.string.columnGameType) + ": " + formatRules(String.valueOf(multiplayerGameRules)) + "\n"
        							+ getString(R.string.superWeapons) + ": " + superWeaponsLabel);
        						
        						// Keeps the opponent details visible for 1500 ms before dismissing
        						// the dialog and closing with RESULT_OK.
        						Runnable r = new Runnable() {
        					    	@Override
        					        public void run() {
        					    		progressDialog.dismiss();
        					    		setResult(RESULT_OK);
        					    		finish();
        					      	}
        					    };
        					    handler.postDelayed(r,1500);	
        					}
        				}
    				}
    			} else {
    				// On an error the message is shown and polling continues after 250 ms until
    				// the dialog is cancelled.
    				toast.setText(errorMessage);
    				toast.show();
    				
    				// try again on error
    				handler.postDelayed(retryFindOpponent, 250);
    			}
    		}
		}
		
    	/**
    	 * Posts a form to server_url plus "invite_all" with the login, balance and the three
    	 * choices, using timeouts parsed from string resources. The request is signed with
    	 * RequestSigner before it is executed. BasicResponseHandler returns the body as a string
    	 * and throws an IOException subclass for status codes of 300 and above, which is reported
    	 * as errorUnableToConnect.
    	 */
    	protected Boolean requestMatch(Object... params) {
    		
    		Boolean succeeded = false;
    		DefaultHttpClient client = null;

    		try {
    			// start building http variables
    			Vector<NameValuePair> vars = new Vector<NameValuePair>();					        
				vars.add(new BasicNameValuePair("username", username));	
				vars.add(new BasicNameValuePair("hash", loginHash));
				vars.add(new BasicNameValuePair("stars", String.valueOf(stars)));
				
				vars.add(new BasicNameValuePair("game_stars", String.valueOf(betStars)));
				vars.add(new BasicNameValuePair("game_rules", String.valueOf(gameRules)));
				vars.add(new BasicNameValuePair("game_super_weapons", String.valueOf(superWeapons)));
				
				// The delete flag is sent only when set, so ordinary polls omit it.
				if(deleteInvites) {
					vars.add(new BasicNameValuePair("deleteInvites", "1"));	
				}

				
				// determine destination url
    			String url = getResources().getString(R.string.server_url) + "invite_all";
    			
		        HttpPost request = new HttpPost(url);
		        request.setEntity(new UrlEncodedFormEntity(vars));
		        
		        HttpParams httpParameters = new BasicHttpParams();
		        
		        HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
		        HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
		        client = new DefaultHttpClient(httpParameters);
		                
		        RequestSigner.sign(client, request);
		        
		    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	response = client.execute(request, responseHandler);
		    	
		        if(response != null) {
		        	succeeded = true;
		        } else {
		        	errorMessage = getResources().getString(R.string.errorConnectionProblem);
		        }
    		} catch(IOException e) {
    			errorMessage = getResources().getString(R.string.errorUnableToConnect);
    		} catch(Exception e) {
    		} finally {
    			// Releases connections on every outcome; client is still null if the failure came
    			// before it was created.
    			if(client != null) client.getConnectionManager().shutdown();
    		}
    		// True only when a response body was read.
    		return succeeded;
    	}
	}
	
	/**
	 * Sends the chosen values to confirm_bet once, with no polling, and closes the screen when the
	 * server replies "ok".
	 */
	private class ConfirmBetTask extends AsyncTask {
		protected String response = "";
		protected String errorMessage = "";
		
    	protected Object doInBackground(Object... params) {
    		return requestConfirm(params);
    	}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Boolean)result);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background request, so the dialog exists when
			// handleResult dismisses it.
			progressDialog = ProgressDialog.show(ActivityMultiplayerChangeBet.this, getText(R.string.confirmBetTitle), getResources().getString(R.string.connecting), true, true);
			// Volume keys adjust the music stream while the dialog is shown.
			progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		
		protected void handleResult(Boolean succeeded) {
			if(response != null || !errorMessage.equals("")) {
    			progressDialog.dismiss();
    			if(errorMessage.equals("")) {
    				
    				// Any reply other than "ok" only dismisses the dialog, leaving the screen open
    				// with no message and nothing stored.
    				if(response.equals("ok")) {
	    				// store values for next game
	    				prefs.edit().putInt(multiplayerStarsKey,betStars).apply();
	    				prefs.edit().putInt(multiplayerRulesKey,gameRules).apply();
	    				prefs.edit().putInt(multiplayerSuperWeaponsKey,superWeapons).apply();
	    				
	    				toast.setText(R.string.newBetSaved);
	    				toast.show();
	    				
	    				finish();
	    			}
    			} else {
    				toast.setText(errorMessage);
    				toast.show();
    			}
    		}
		}
		
    	/**
    	 * Builds the same signed form POST as requestMatch but to confirm_bet, without the stars
    	 * balance or the delete flag.
    	 */
    	protected Boolean requestConfirm(Object... params) {
    		
    		Boolean succeeded = false;

    		try {
    			// start building http variables
    			Vector<NameValuePair> vars = new Vector<NameValuePair>();					        
				vars.add(new BasicNameValuePair("username", username));	         
				vars.add(new BasicNameValuePair("hash", loginHash));
				vars.add(new BasicNameValuePair("game_stars", String.valueOf(betStars)));
				vars.add(new BasicNameValuePair("game_rules", String.valueOf(gameRules)));
				vars.add(new BasicNameValuePair("game_super_weapons", String.valueOf(superWeapons)));
	
				// determine destination url
    			String url = getResources().getString(R.string.server_url) + "confirm_bet";
    			
		        HttpPost request = new HttpPost(url);
		        request.setEntity(new UrlEncodedFormEntity(vars));
		        
		        HttpParams httpParameters = new BasicHttpParams();
		        
		        HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
		        HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
		        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		                
		        RequestSigner.sign(client, request);
		        
		    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	response = client.execute(request, responseHandler);
		    	
		        if(response != null) {
		        	succeeded = true;
		        } else {
		        	errorMessage = getResources().getString(R.string.errorConnectionProblem);
		        }
    		} catch(IOException e) {
    			errorMessage = getResources().getString(R.string.errorUnableToConnect);
    		} catch(Exception e) {
    		}
    		return succeeded;
    	}
	}
}
