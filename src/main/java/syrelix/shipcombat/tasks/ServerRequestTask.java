/*
 * Runs one round of the lobby invite poll off the main thread. doInBackground posts a signed form
 * to get_online_players with the game tab, the current username and the stored login hash, and
 * hands the reply text to onPostExecute. onPostExecute passes the reply's INVITES string to the
 * activity's updateInvites. It then posts activity.connectionCheck on the activity's handler after
 * POLL_DELAY, whether or not the request and the parsing succeeded.
 */
package syrelix.shipcombat.tasks;

import android.os.AsyncTask;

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
import org.json.JSONObject;

import syrelix.shipcombat.GameActivity;
import syrelix.shipcombat.R;
import syrelix.shipcombat.net.RequestSigner;

/**
 * The invite poll while a player plays the computer from the lobby: asks get_online_players for
 * this player's invites, hands the INVITES text to updateInvites and posts the next check.
 */
public class ServerRequestTask extends AsyncTask<Object, Object, String> {

	/**
	 * Milliseconds between the end of one poll and the next connectionCheck run posted on the
	 * activity's handler.
	 */
	private static final int POLL_DELAY = 1000;

	/**
	 * The screen that supplies the resources and the handler, and that receives the invites; the
	 * task only uses it from its two callbacks.
	 */
	private final GameActivity activity;

	public ServerRequestTask(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			Vector<NameValuePair> vars = new Vector<NameValuePair>();
			vars.add(new BasicNameValuePair("tab", "game"));
			vars.add(new BasicNameValuePair("username", GameActivity.username));
			// The login hash is the raw stored username entry.
			vars.add(new BasicNameValuePair("hash", GameActivity.prefs.getString(GameActivity.usernameKey, "")));

			// The endpoint name is appended directly to the server_url string resource, the same
			// base every request of the game uses.
			HttpPost request = new HttpPost(activity.getString(R.string.server_url) + "get_online_players");
			request.setEntity(new UrlEncodedFormEntity(vars));
			HttpParams httpParameters = new BasicHttpParams();
			// Both timeouts are string resources read with Integer.parseInt, so they have to hold
			// plain integers; HttpConnectionParams takes them as milliseconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(activity.getString(R.string.connectionTimeout)));
			HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(activity.getString(R.string.waitForDataTimeout)));
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			// Signing has to come after setEntity, because the HMAC covers the entity bytes as
			// well as the path; a body set later would not match X-Signature.
			RequestSigner.sign(client, request);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			return client.execute(request, responseHandler);
		} catch (IOException e) {
			// Any network or HTTP error becomes a null result, which onPostExecute skips while
			// still scheduling the next check.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			try {
				// A reply that isn't JSON or has no INVITES field is only logged, and the invites
				// shown stay as they were.
				activity.updateInvites(new JSONObject(result).getString("INVITES"));
			} catch (Exception e) {
				GameActivity.log("Exception: " + e);
			}
		}
		// Posted unconditionally, so a failed request or a bad reply does not stop the polling.
		activity.handler.postDelayed(activity.connectionCheck, POLL_DELAY);
	}
}
