/*
 * Shows a paged online ranking and opens a chosen player's profile. The list and its adapter are
 * the inherited static rankingList and scoresAdapter. reloadScores clears the list, calls the
 * inherited loadRanking, and for a logged-in user adds a footer and a scroll listener. That
 * listener calls loadNextPage when the footer comes into view, and the resulting LoadScoresTask
 * posts offset and pageSize to the server and appends the parsed rows. Tapping a row posts
 * openPlayerInfo, whose LoadPlayerInfoTask fetches that player and hands it to
 * ActivityScoresPlayerInfo through the static currentPlayer. Each kind of task runs at most one
 * instance at a time.
 */
package syrelix.shipcombat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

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

import syrelix.shipcombat.net.RequestSigner;

public class ActivityScores extends GameActivity implements OnClickListener {	
    /**
     * Static, so every instance of this screen shares these two fields, and each onCreate
     * reassigns them.
     */
    private static ListView scoresList;
    private static View footerView;
    protected String selectedUsername;  
    LoadScoresTask scoresTask;
    private LoadPlayerInfoTask playerInfoTask;
	/**
	 * Set in onDestroy; LoadPlayerInfoTask checks it so that a late reply neither dismisses the
	 * dialog nor starts an activity.
	 */
	private boolean destroyed = false;
	/**
	 * One-based rank of the tapped row, which is later copied into currentPlayer.position.
	 */
	int selectedPosition;
	int pageSize = 30;
	/**
	 * Sent as limit_from and set by the scroll listener to the number of rows already loaded.
	 */
	int offset = 0;
	/**
	 * True from LoadScoresTask.onPreExecute until its handleResult, so scroll events in between
	 * start no further page requests.
	 */
	boolean loadingMore = false; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scores);
		
		scoresEnabled = true;

	    bottomLayout = (LinearLayout) findViewById(R.id.userBar);
	    getLayoutInflater().inflate(R.layout.user_bar, bottomLayout);   
	    
	    setupButtons(true);        
	    refreshAds();      

		Button updateScoresButton = (Button)findViewById(R.id.ButtonSubmitScores);
		updateScoresButton.setOnClickListener(this);
				
		positionView = (TextView) findViewById(R.id.userScorePosition);	      
                
  	    scoresList = (ListView)findViewById(R.id.ScoresList);
  	    rankingList = new ArrayList<PlayerInfo>();
  	    scoresAdapter = new ActivityScores.ScoresAdapter(this, R.layout.scores_player_row, rankingList);
  	
        LayoutInflater inflater = this.getLayoutInflater();     
        // Inflated once with no parent; reloadScores adds it or removes it depending on whether a
        // user is logged in.
        footerView = inflater.inflate(R.layout.list_footer, null, false);
  	      
        reloadScores();
        
        // A change of the stored username, such as a login or logout, rebuilds the list, its
        // footer and the paging listener.
        prefsListener = new OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if(key.equals(usernameKey))
                {
                	reloadScores();
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);      
            	        
	    // Auto-submits only for a logged-in user. If there is no active network,
	    // getActiveNetworkInfo returns null, the empty catch absorbs the resulting exception, and
	    // nothing is submitted.
	    if(!username.equals(""))
	    {   	    
	    	try 
	    	{
	    		ConnectivityManager cMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
	    		if (netInfo.getState().toString().equals("CONNECTED")) {
	    			scoreSkipped = true;	    			
	    			startSubmitTask();
	    		}
	    	} 
	    	catch (Exception e) { }	    	
	    }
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
	
	private void reloadScores()
	{
	    // reloadScores can run many times. Removing the footer first keeps the addFooterView call
	    // below from adding a second footer.
	    rankingList.clear();
	    scoresList.removeFooterView(footerView);
	    loadRanking();
	    
        scoresList.setOnItemClickListener(new OnItemClickListener()
        {        	
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        	{            		
        		// The footer row has no player behind it
        		if(!username.equals("") && position < rankingList.size())
        		{
    	    		// Row positions are zero-based, so the third row (position 2) becomes rank 3,
    	    		// matching the number the adapter draws.
    	    		selectedPosition = position + 1;
    	    		selectedUsername = rankingList.get(position).username;
        			// Running through the handler lets onDestroy remove a post that has not run
        			// yet.
        			ActivityScores.this.handler.post(ActivityScores.this.openPlayerInfo);
        		}
	    	}
	    }); 
        
        if(!username.equals(""))
        {
            scoresList.addFooterView(footerView);
            scoresList.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {}
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // totalItemCount includes the footer. With 30 rows plus the footer, total is
                    // 31; if firstVisibleItem is 20 and 11 items are visible, lastInScreen is 31
                    // and a load starts with offset 30.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if((lastInScreen == totalItemCount) && !(loadingMore))
                    {

                    	// Once the list holds 999 items, the footer and the listener are removed
                    	// and paging stops for good until the next reload.
                    	if(totalItemCount < 999)
                    	{
                    		offset = lastInScreen - 1;
                    		loadNextPage();
                    	}
                    	else
                    	{
                    	    scoresList.removeFooterView(footerView);
                    	    scoresList.setOnScrollListener(null);                   		
                    	}
                    }
                }
            });            
        }
        else
        {
            // Logged-out users get no footer and no paging, only what loadRanking supplies.
            scoresList.setOnScrollListener(null);
        }
        
        // The adapter is set after the footer is added, the order that older Android versions
        // require for addFooterView.
        scoresList.setAdapter(scoresAdapter);	        
	}
	
	@Override
    protected void onDestroy()
    {    	
        super.onDestroy();
        destroyed = true;
        // Drops any pending tap and cancels a running profile request so that nothing opens after
        // teardown.
        handler.removeCallbacks(openPlayerInfo);
        if(playerInfoTask != null)
        	playerInfoTask.cancel(true); 
    }
    
    Runnable openPlayerInfo = new Runnable() {
        public void run() {	

        	// A tap while a request is still running is ignored rather than starting a second
        	// request.
        	if(playerInfoTask == null || 
        			playerInfoTask.getStatus() == AsyncTask.Status.FINISHED || 
        			playerInfoTask.isCancelled())
        	{
        		playerInfoTask = new LoadPlayerInfoTask();
        		playerInfoTask.execute();	        		
        	}	                        
        }
    };
    
    public void onClick(View v) {
    	// The sound preference defaults to on when it has never been saved.
    	if(prefs.getBoolean(soundKey, true))
    	{
    		playSound(1);
    	}
    	
    	switch (v.getId()) {    		
    		case R.id.ButtonSubmitScores:{
    			// Without a username the button leads to the user screen; otherwise it reloads the
    			// list and submits the score.
    			if(username.equals(""))
    			{
    				openUserActivity();
    			}
    			else
    			{
        			reloadScores();
        			startSubmitTask();  
        		}
    			break;
    		}
    	}
    }   
	
	protected boolean loadNextPage()
	{
    	// Guards the same way as openPlayerInfo. The method always returns true, even when a
    	// running task causes the request to be skipped.
    	if(scoresTask == null || 
    			scoresTask.getStatus() == AsyncTask.Status.FINISHED || 
    			scoresTask.isCancelled())
    	{
    		scoresTask = new LoadScoresTask();
    		scoresTask.execute();	        		
    	}		
    	
		return true;
	}

    private class LoadScoresTask extends AsyncTask 
    {
    	/**
    	 * Written on the background thread in fetchScores and read on the UI thread in
    	 * handleResult.
    	 */
    	protected String response = "";
    	protected String errorMessage = "";
    	protected Object doInBackground(Object... params)
    	{
    		return fetchScores(params);
    	}

    	@Override
        protected void onPostExecute(Object result)
        {
			// The Boolean from fetchScores is passed along, but handleResult decides only by
			// errorMessage.
			handleResult((Boolean) result);
        }    	
    	
    	@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    		loadingMore = true;    		    		
    	}
    	
        protected void handleResult(Boolean succeeded)
        {
        	// If a non-IO exception was swallowed, errorMessage stays empty and response stays "".
        	// Parsing then throws a JSONException, which is caught, so no rows are added but the
        	// adapter is still notified.
        	if(errorMessage.equals(""))
        	{
				try 
				{	
					JSONArray jsonArray = new JSONArray(response);					
					for(int i = 0; i < jsonArray.length(); i++)
					{
		    			// Pages accumulate in the shared list until reloadScores clears it.
		    			GameActivity.rankingList.add(new PlayerInfo((JSONObject)jsonArray.get(i)));
		    			
					}
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}   
				
    			GameActivity.scoresAdapter.notifyDataSetChanged();
    		}
    		else
    		{
    			toast.setText(errorMessage);
    			toast.show();
    		}
 
        	// Cleared last so that the next onScroll can request another page.
        	loadingMore = false;
        }
        
        protected Boolean fetchScores(Object... params)
        {
    		Boolean succeeded = false;

    		try 
    		{
    			Vector<NameValuePair> vars = new Vector<NameValuePair>();    				

    			vars.add(new BasicNameValuePair("limit_from", String.valueOf(offset)));
    			vars.add(new BasicNameValuePair("quantity", String.valueOf(pageSize)));
    			vars.add(new BasicNameValuePair("username", username));
    			vars.add(new BasicNameValuePair("hash", loginHash));

    			// The request URL is the server_url resource followed by the endpoint name.
    			String url = (getResources().getString(R.string.server_url) + "load_more_scores");
    			HttpPost request = new HttpPost(url);
    			request.setEntity(new UrlEncodedFormEntity(vars));

    			HttpParams httpParameters = new BasicHttpParams();
    			// Both timeouts are parsed from string resources; non-numeric text throws, the
    			// catch-all swallows it, and errorMessage stays empty.
    			HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
    			HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
    			DefaultHttpClient client; 
    			client = new DefaultHttpClient(httpParameters);
    			RequestSigner.sign(client, request); 
    			ResponseHandler<String> responseHandler = new BasicResponseHandler();

    			// BasicResponseHandler throws HttpResponseException, an IOException, for status
    			// codes of 300 and above, so such replies end up as errorUnableToConnect.
    			response = client.execute(request, responseHandler);
    			client.getConnectionManager().shutdown();

    			if (response != null)
    			{	
    				succeeded = true;
    			}
    			else
    			{
    				errorMessage = getResources().getString(R.string.errorConnectionProblem);
    			}  		    			
    		} 
    		catch (IOException e)
    		{
    			errorMessage = getResources().getString(R.string.errorUnableToConnect);
    		}
    		catch (Exception e) { } 
    		
        	return succeeded;
        }
    }        
 
    private class LoadPlayerInfoTask extends AsyncTask 
    {
    	protected String response = "";
    	protected String errorMessage = "";  	
    	@Override
        protected void onPreExecute()
        {
 		    // The final true makes the dialog cancelable. Cancelling dismisses it and sets
 		    // userCancelled, which makes handleResult discard the reply.
 		    progressDialog = ProgressDialog.show(ActivityScores.this, 
 		    		getText(R.string.playerInfoTitle), 
 		    		getResources().getString(R.string.connecting), true, true);
 	        progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
 	        userCancelled = false;
 			progressDialog.setOnCancelListener(new OnCancelListener() { 
 				public void onCancel(DialogInterface dialog) { 
 					userCancelled = true;
                 }});
        }  

        @Override
    	protected Object doInBackground(Object... params)
    	{
    		return fetchPlayerInfo(params);
    	}

    	@Override
        protected void onPostExecute(Object result)
        {
			handleResult((Boolean) result);
        }
        
        protected void handleResult(Boolean succeeded)
        {   		      		
        	// By operator precedence, this returns early on a null response with no error, on a
        	// user cancel, or after the activity is destroyed.
        	if((response == null) && errorMessage.equals("") || userCancelled || destroyed)
        		return;
	    	
 	        progressDialog.dismiss();
 	        
 	        if(errorMessage.equals(""))
        	{
 	        	try 
 	        	{	
 	        		JSONArray jsonArray = new JSONArray(response);					
 	        		// A reply whose first entry names a different player is ignored. An empty
 	        		// array throws in get(0), and the catch below handles it.
 	        		if(selectedUsername.equals(((JSONObject)jsonArray.get(0)).getString("USERNAME")))
 	            	{
 	        			// The static currentPlayer carries the selection into
 	        			// ActivityScoresPlayerInfo, which finishes at once if it is null.
 	        			GameActivity.currentPlayer = new GameActivity.PlayerInfo((JSONObject)jsonArray.get(0));
 	        			currentPlayer.position = String.valueOf(selectedPosition);
 	        			startActivity(new Intent(getApplicationContext(), ActivityScoresPlayerInfo.class));         	            	
 	            	}

 	        	} 
 	        	catch(JSONException e) 
 	        	{
 					e.printStackTrace();
 	        	}
 	        }
 	        else
 	        {
 	    		toast.setText(errorMessage);
 	    		toast.show();
 	        }		
        }
        
        protected Boolean fetchPlayerInfo(Object... params)
        {
        	Boolean succeeded = false;
 	
        	try 
        	{
        		Vector<NameValuePair> vars = new Vector<NameValuePair>();    				

        		vars.add(new BasicNameValuePair("username", username));
        		vars.add(new BasicNameValuePair("hash", loginHash));
        		vars.add(new BasicNameValuePair("to_username", selectedUsername));

        		String url = (getResources().getString(R.string.server_url) + "get_scores_player_info");
        		HttpPost request = new HttpPost(url);
        		request.setEntity(new UrlEncodedFormEntity(vars));

        		HttpParams httpParameters = new BasicHttpParams();
        		HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
        		HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
        		DefaultHttpClient client; 
        		client = new DefaultHttpClient(httpParameters);
        		RequestSigner.sign(client, request); 
        		ResponseHandler<String> responseHandler = new BasicResponseHandler();

        		response = client.execute(request, responseHandler);

        		if (response != null)
        		{	
        			succeeded = true;
        		}
        		else
        		{
        			errorMessage = getResources().getString(R.string.errorConnectionProblem);
        		}  		    			
        	} 
        	catch (IOException e)
        	{
        		errorMessage = getResources().getString(R.string.errorUnableToConnect);
        	}
        	catch (Exception e) { } 
    		
        	return succeeded;
        }
    }           
	
   	protected class ScoresAdapter extends ArrayAdapter<PlayerInfo> {

		/**
		 * The same list instance as rankingList, so rows appended by LoadScoresTask appear on
		 * notifyDataSetChanged.
		 */
		private ArrayList<PlayerInfo> items;
		private LayoutInflater inflater = null;
		/**
		 * A single field reassigned on every getView call, pointing at the holder of whichever row
		 * is being bound.
		 */
		ViewHolder holder;
		
		public ScoresAdapter(Context context, int textViewResourceId, ArrayList<PlayerInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows carry their holder as a tag, so findViewById runs only when a row is
			// first inflated.
			if (v == null) {
				v = inflater.inflate(R.layout.scores_player_row, null);
				holder = new ViewHolder();
				holder.position = (TextView) v.findViewById(R.id.playerPosition);
				holder.username = (TextView) v.findViewById(R.id.playerUsername);
				holder.country = (TextView) v.findViewById(R.id.playerCountryIso);
				holder.stars = (TextView) v.findViewById(R.id.playerStars);
				holder.accuracy = (TextView) v.findViewById(R.id.playerAccuracy);
     			v.setTag(holder);
			}
			else holder = (ViewHolder)v.getTag();

			PlayerInfo player = items.get(position);
			if (player != null) { 
	  			holder.position.setText(String.valueOf(position + 1) + ".");
	  			holder.username.setText(player.username);
	  			// starsCount must be numeric text; its parsed value goes through rankForStars to
	  			// choose an index in rankIcons.
	  			holder.username.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rankIcons[rankForStars(Integer.parseInt(player.starsCount)) ]), null, null, null);
	  			holder.country.setText(player.countryIso.toUpperCase());
	  			holder.stars.setText(player.starsCount);
	  			holder.accuracy.setText(player.bestAccuracy + "%");				
		    			    
	  			// Highlights the logged-in user's row. When no username is stored, the comparison
	  			// uses the "you" text instead.
	  			if(player.username.equals(userStore.getString(usernameKey, getText(R.string.you).toString())))
	  			{
		  			holder.position.setTextColor(getResources().getColor(R.color.green));
		  			holder.username.setTextColor(getResources().getColor(R.color.green));
		  			holder.country.setTextColor(getResources().getColor(R.color.green));
		  			holder.stars.setTextColor(getResources().getColor(R.color.green));
		  			holder.accuracy.setTextColor(getResources().getColor(R.color.green));
	  			}
	  			else
	  			{
		  			// Both branches set colours because a recycled row would otherwise keep the
		  			// green it had before.
		  			holder.position.setTextColor(getResources().getColor(R.color.text_color));
		  			holder.username.setTextColor(getResources().getColor(R.color.text_color));
		  			holder.country.setTextColor(getResources().getColor(R.color.text_color));
		  			holder.stars.setTextColor(getResources().getColor(R.color.text_color));
		  			holder.accuracy.setTextColor(getResources().getColor(R.color.text_color));	  
	  			}
			}
	  		return v;
		}
	}		
  
	/**
	 * Holds the five TextViews of one row, looked up once per inflated view.
	 */
	public static class ViewHolder {
		  public TextView position;
		  public TextView username;
		  public TextView country;
		  public TextView stars;
		  public TextView accuracy;
		}   
}
