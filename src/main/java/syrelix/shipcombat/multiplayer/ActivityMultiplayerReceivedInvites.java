/*
 * Lists the multiplayer invites the player has received and posts an accept or reject answer to
 * the server. Invites arrive as a JSON array string, from the starting intent in onCreate or from
 * a local broadcast between onResume and onStop, and loadInvites turns them into PlayerInfo rows
 * for InvitesAdapter. A row's accept button or the reject-all button sets the accepting or
 * rejectAll flag and posts taskStarter, which starts ResponseTask. The task sends the request in
 * the background, then showResult reads the task's response and error fields on the UI thread to
 * show a toast or set RESULT_OK and finish.
 */
package syrelix.shipcombat.multiplayer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import syrelix.shipcombat.R;
import syrelix.shipcombat.GameActivity;
import syrelix.shipcombat.net.RequestSigner;

import java.io.IOException;
import java.util.ArrayList;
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

public class ActivityMultiplayerReceivedInvites extends GameActivity {

	public ListView invitesList;
	/**
	 * Set when an accept button is pressed; it makes onPreExecute show the progress dialog,
	 * sendResponse add from_username, and showResult act, and it is cleared only when the request
	 * reports an error.
	 */
	protected boolean accepting;
	private ResponseTask responseTask;
	private String invitesJson;
	/**
	 * Set only by the reject-all button; it adds reject_all=1 to the request.
	 */
	private boolean rejectAll = false;
	/**
	 * Registered in onResume and unregistered in onStop, so broadcast invite lists reach the
	 * screen only in between.
	 */
	private BroadcastReceiver inviteReceiver = new InviteReceiver();
	public int myStars;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.multiplayer_received_invites);
	    
		invitesList = (ListView) findViewById(R.id.InvitesList);
		invitesAdapter = new InvitesAdapter(this, R.layout.multiplayer_invite_row, playerList);
		invitesList.setAdapter(invitesAdapter);
		
		myStars = userStore.getInt(starsKey, 0);

        // restore instance state
        if(savedInstanceState != null)
        {
        	// Reads the flag stored under the same key in onSaveInstanceState.
        	invitesOpen = savedInstanceState.getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
        }
		
		// invites passed in by the starting intent
		if (this.getIntent().getExtras() != null) {
			// Expected to hold a JSON array of invites or the text "null"; loadInvites finishes
			// the activity when no invite results.
			invitesJson = this.getIntent().getExtras().getString("MULTIPLAYER_RECEIVED_INVITES_JSON_INVITES");
			loadInvites(invitesJson);
		}
		
		Button ButtonRejectAll = (Button) findViewById(R.id.ButtonRejectAll);
		ButtonRejectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rejectAll = true;
				// finish() runs right after the post, but the queued taskStarter still starts the
				// reject request as the screen closes.
				handler.post(taskStarter);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(inviteReceiver,
				new IntentFilter("BROADCAST_MULTIPLAYER_RECEIVED_INVITES"));
	}

    // is called when the activity could be destroyed because of device rotation, low memory, etc.
    // the passed parameter is a Bundle, which is basically a Map that allows to store
    // different primitive types (integers, strings, ...) in <key,value> format.
    // This data will be available also in onCreate().
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Add the state of the flag to the bundle that is passed as parameter
		outState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN", invitesOpen);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(inviteReceiver);
	}

	private class InviteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Carries an invite list in the same JSON array format as the intent extra.
			String broadcastVar = intent.getStringExtra("BROADCAST_VAR");
			log("broadcastVar: " + broadcastVar);
			loadInvites(broadcastVar);
		}
	}

	/**
	 * Replaces the shown rows with invites parsed from a JSON array, e.g. a two-element array
	 * gives two rows and the text "null" gives none. A JSONException stops the loop but keeps the
	 * invites parsed before the failing element.
	 */
	protected void loadInvites(String invites) {
		invitesJson = invites;
		
		ArrayList<PlayerInfo> arrayNewInvites = new ArrayList<PlayerInfo>();
		PlayerInfo invite;
		try {
			if (!invites.equals("null")) {
				JSONArray jsonArray = new JSONArray(invites);
				for (int n=0;n < jsonArray.length();n++) {
		            invite = new PlayerInfo((JSONObject) jsonArray.get(n));
		            arrayNewInvites.add(invite);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		playerList = arrayNewInvites;
		// getCount and getView read the adapter's own items field, so it must point at the new
		// list before notifyDataSetChanged redraws the rows.
		invitesAdapter.items = arrayNewInvites;
		invitesAdapter.notifyDataSetChanged();
		
		// Closes the screen once no invites are left, e.g. when a broadcast delivers an empty
		// array.
		if ((playerList.size() == 0) || (invites.equals("null"))) {			
			finish();
		}
	}

	/**
	 * Picks the right-hand icon from the super-weapon setting: -1 any, 0 yes, 1 no. Any other
	 * value leaves the current drawable, which on a recycled row is the previous row's icon.
	 */
	protected void setWeaponIcon(TextView game, int value) {
		if (value == -1) {
			game.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.weapons_any), null);
		} else if (value == 0) {
			game.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.weapons_yes), null);
		} else if (value == 1) {
			game.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.weapons_no), null);
		}
	}
	
	// ----------------------------------------------------------------
	public class InvitesAdapter extends ArrayAdapter<PlayerInfo> {
		private LayoutInflater inflater = null;
		public ArrayList<PlayerInfo> items;

		public InvitesAdapter(Context context, int textViewResourceId,
		 		ArrayList<PlayerInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
	    public int getCount() {
	        // The count follows items rather than the list given to the superclass, so both must
	        // match what loadInvites set.
	        return items.size();
	    }
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (v == null) {
				v = inflater.inflate(R.layout.multiplayer_invite_row, null);
				holder = new ViewHolder();
				holder.picture = (ImageView) v.findViewById(R.id.playerPicture);
				holder.username = (TextView) v.findViewById(R.id.playerUsername);
				holder.game = (TextView) v.findViewById(R.id.playerGame);
				holder.acceptButton = (Button) v.findViewById(R.id.ButtonAcceptInvite);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Each field is rewritten on every bind because a recycled view still shows the
			// previous row's data.
			final PlayerInfo player = items.get(position);
			if (player != null) {
				// A non-empty facebookUid gives a remote profile picture URL, loaded by Picasso
				// with a placeholder; otherwise the placeholder is set directly.
				if (!(player.facebookUid.equals(""))) {
					String picture_url = "https://graph.facebook.com/" + player.facebookUid + "/picture";
					holder.picture.setTag(picture_url);
					Picasso.with(getContext())
					.load(picture_url)
					.placeholder(R.drawable.no_picture_sm)
					.into(holder.picture);
				}
				else {
					holder.picture.setTag("");
					holder.picture.setImageResource(R.drawable.no_picture_sm);
				}
				
				String country_iso_txt = "";
				// The country code is upper-cased and bracketed, e.g. "de" becomes " (DE)"; an
				// empty code adds nothing.
				String country_iso = player.countryIso.toUpperCase();
				if (!country_iso.equals("")) {
					country_iso_txt = " (" + country_iso + ")";
				}
			 	
				// TYPE INDICATION
				holder.username.setText(player.username + country_iso_txt);
				// starsCount is parsed and passed to rankForStars, whose result indexes rankIcons
				// for the icon left of the name.
				holder.username.setCompoundDrawablesWithIntrinsicBounds(ActivityMultiplayerReceivedInvites.this.getResources().getDrawable(rankIcons[rankForStars(Integer.parseInt(player.starsCount))]), null, null, null);
				
				// BET
				holder.game.setText(getString(R.string.columnGameStars) + ": " + formatBet(player.gameStars, false) + ", " + formatRules(player.gameRules));
				setWeaponIcon(holder.game, Integer.parseInt(player.gameSuperWeapons));
				
				final PlayerInfo invite = player;
				// The listener is replaced on each bind so a recycled button accepts the invite
				// now at this position.
				holder.acceptButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {						
						// If any parse fails, the refused toast is shown, though accepting and
						// opponentPlayer may already have been set.
						try {
						  accepting = true;
						  opponentPlayer = invite;
						  useOwnName = false;
						  multiplayerGameStars = Integer.parseInt(invite.gameStars);
						  multiplayerGameRules = Integer.parseInt(invite.gameRules);
						  multiplayerGameSuperWeapons = Integer.parseInt(invite.gameSuperWeapons);
						  handler.post(taskStarter);
						}
						catch (Exception e) {
							toast.setText(R.string.inviteRefused);
							toast.show();
						}
					}
				});
			}

			return v;
		}
	}

	public static class ViewHolder {
		public ImageView picture;
		public TextView username;
		public TextView game;
		public Button acceptButton;
	}

	Runnable taskStarter = new Runnable() {
		public void run() {
			// Only one request runs at a time: a new task starts only when none exists, the last
			// has finished, or it was cancelled; a press while one is running is dropped.
			if ((responseTask == null) || (responseTask.getStatus() == AsyncTask.Status.FINISHED) || (responseTask.isCancelled())) {
				// create a new task
				responseTask = new ResponseTask();
				responseTask.execute();
				
				}
		}
	};

	private class ResponseTask extends AsyncTask {
		/**
		 * response and error are filled in doInBackground and read by showResult on the UI thread
		 * after it returns.
		 */
		protected String response = "";
		protected String error = "";

		@Override
		protected Object doInBackground(Object... params) {
			return sendResponse(params);
		}

		/** The system calls this to perform work in the GUI thread and get last info from the background task */
		@Override
		protected void onPostExecute(Object result) {
			// The Boolean is passed on, but showResult decides from the error and response fields.
			showResult((Boolean)result);
		}

		/** The system calls this to perform work in the UI thread before the UI thread is blocked... */
		@Override
		protected void onPreExecute() {
			if (accepting) {
			    progressDialog = ProgressDialog.show(ActivityMultiplayerReceivedInvites.this,
			    		getText(R.string.startGameTitle), 
			    		getResources().getString(R.string.connecting),
	            true, true);
			    progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
			        	ActivityMultiplayerReceivedInvites.this.finish();
			        }
			    });
			}
		}

		/** Shows the outcome of an accepted invite and closes the screen when it went through. */
		protected void showResult(Boolean succeeded) {
			if (accepting) {
				progressDialog.dismiss();
				// An empty error means the server answered: the body "invite_refused" shows a
				// toast, any other body reports RESULT_OK to the caller, and both close the
				// screen.
				if (error.equals("")) {
					if (response.equals("invite_refused")) {
						toast.setText(R.string.inviteRefused);
						toast.show();
					}
					else {
						ActivityMultiplayerReceivedInvites.this.setResult(RESULT_OK);
					}
					finish();
				}
				else {
					toast.setText(error);
					toast.show();
					// Clearing the flag lets the player press accept again after a connection
					// error.
					accepting = false;
				}
			}
		}
		
		/** Posts the accept or reject answer for the invites to the server. */
		protected Boolean sendResponse(Object... params) {
			Boolean succeeded = false;
			
			try {					
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				// An accept sends to_username with the inviter's from_username; reject-all sends
				// to_username with reject_all=1.
				vars.add(new BasicNameValuePair("to_username", username));
				if (accepting) {
					vars.add(new BasicNameValuePair("from_username", opponentPlayer.username));
				}
				if (rejectAll) {
					vars.add(new BasicNameValuePair("reject_all", "1"));
				}

				String url = getResources().getString(R.string.server_url) + "accept_deny_invite";				
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts come from string resources parsed as integers, in milliseconds as
				// HttpConnectionParams expects.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);						
				// The request is signed after its entity is set and before it is executed.
				RequestSigner.sign(client, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as text and throws an IOException subtype
				// for status codes of 300 and above, which lands in the unable-to-connect branch.
				response = client.execute(request, responseHandler);
				if (response != null) {
					succeeded = true;
				}
				else {
					error = getResources().getString(R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				error = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) {
				// Any other failure, such as a bad number in the timeout resources, is reported as
				// a connection problem.
				error = getResources().getString(R.string.errorConnectionProblem);
			}

			// true only when the server returned a body; error stays empty in that case.
			return succeeded;
		}
	}
}
