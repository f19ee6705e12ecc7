/*
 * Runs the online lobby screen, with a players tab and a lobby chat tab, both refreshed by polling
 * a server over HTTP POST. One pollRunnable drives the loop: until a version check answers "ok" it
 * starts VersionCheckTask, then it starts OnlinePlayersTask, and the task handlers post it again
 * after 250 ms on most outcomes, so at most one request of each kind runs at a time. Tab switches,
 * lifecycle callbacks and a local broadcast stop the loop through cancelTasks. Tapping a player or
 * chat sender fetches that player with PlayerInfoTask and opens the invite screen, and a RESULT_OK
 * from any child screen leaves for ActivityShuffle.
 */
package syrelix.shipcombat.multiplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import syrelix.shipcombat.ActivityShuffle;
import syrelix.shipcombat.R;
import syrelix.shipcombat.GameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Much of the state used here, such as handler, toast, prefs, userStore, username, loginHash,
 * navigating, connecting and pollSent, is inherited rather than declared in this class.
 */
public class ActivityMultiplayer extends GameActivity
{	
	/**
	 * Rebound on each switch to the lobby tab. While the chat tab is shown it still points at the
	 * old lobby list view.
	 */
	private ListView playersList;
	/**
	 * Static, so it is shared by every instance of this screen. Each switch to the lobby replaces
	 * it with an adapter bound to the new players list.
	 */
	static private PlayerListAdapter playerAdapter;
	/**
	 * True while either list is dragged or flung. OnlinePlayersTask holds back results while it is
	 * set and only reschedules the poll. It is reset to false on each tab switch.
	 */
	private boolean userScrolling;
	/**
	 * Backing list of playerAdapter. After populatePlayers, index 0 is always the built-in Android
	 * entry, which the lobby item click relies on.
	 */
	private ArrayList<PlayerInfo> players;
	public ChatAdapter lobbyChatAdapter;
	private TextView errorField;
	private Button updateNowButton;
	private TextView messageField;
	private Button sendButton;
	private Button betButton;
	private Button lobbyTabButton;
	private Button chatTabButton;
	/**
	 * Either "lobby" or "chat". It stays null until the first switchTab, and onResume finishes the
	 * screen if it is still null.
	 */
	private String currentTab;
	/**
	 * All chat rows on screen, kept sorted with ChatComparator and including the user's own
	 * messages added locally on send.
	 */
	private ArrayList<ChatMessage> lobbyChatMessages;
	/**
	 * Only the user's own messages, sorted the same way. buildUnsentChatJson resends from this
	 * list every poll until the server echoes them back.
	 */
	private ArrayList<ChatMessage> sentMessages;
	private ListView chatList;
	/**
	 * ANDROID_TIMESTAMP of the user's own message last echoed by the server. Messages at or below
	 * it are no longer resent.
	 */
	private long lastAndroidTimestamp;
	/**
	 * SERVER_TIMESTAMP of the entry at index 0 of the last chat array received. It is sent as
	 * last_chat_message once it is above zero.
	 */
	private long lastServerTimestamp;
	/**
	 * False until a chat response has been processed. While false, processChat also takes the
	 * user's own messages from the server, and requestOnlinePlayers sends no unsent messages.
	 */
	private boolean chatLoaded;
	/**
	 * Static, so a task started by any instance of this screen blocks startInviteFetch from
	 * starting another and is what cancelTasks cancels.
	 */
	protected static OnlinePlayersTask onlinePlayersTask;
	private VersionCheckTask versionCheckTask;
	private PlayerInfoTask playerInfoTask;
	/**
	 * Starts a PlayerInfoTask unless one is still pending or running. offlineName must be set
	 * before posting it, because the task sends it as to_username.
	 */
	Runnable playerInfoRunnable = new Runnable()
	{
		public void run()
		{
			if (playerInfoTask == null || playerInfoTask.getStatus() == AsyncTask.Status.FINISHED || playerInfoTask.isCancelled()) 
			{
				playerInfoTask = new PlayerInfoTask();
				playerInfoTask.execute();
			}			
		}
	};
	/**
	 * Set when onResume resets an unaffordable bet. The next poll then sends game_stars, and a
	 * successful reply rebuilds the bet label and clears the flag.
	 */
	private boolean starsChanged = false;
	/** set when leaving for the game screen; skips the exit runnable and invite deletion */
	private boolean leavingForShuffle = false;
	/**
	 * Set only when a version check returns "ok". It chooses which task pollRunnable starts, and
	 * handlePlayerInfo drops replies while it is false.
	 */
	private boolean serverReady = false;
	/**
	 * Set when a chat reply carries BLOCK_CHAT "1". Nothing here clears it, so sending stays
	 * refused for the life of this screen.
	 */
	private boolean chatBlocked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer);
		
		leavingForShuffle = false;
		
		// Restores the three values onSaveInstanceState writes, under the same keys, so a
		// recreated screen keeps the invite count and flags.
		if (savedInstanceState!=null)
		{
			inviteCount = savedInstanceState.getInt("MULTIPLAYER_ALL_INVITES");
			waitingForMatch = savedInstanceState.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
			invitesOpen = savedInstanceState.getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
		}
		
		bottomLayout = (LinearLayout)findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar, bottomLayout);

		refreshAds();
		
		// With no logged-in username the screen closes at once, and none of the buttons or tabs
		// below get wired.
		if (username.equals("")) finish();
		else
		{
			inGame = true;
			
			betButton = (Button)findViewById(R.id.buttonBet);				
			betButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// navigating is set before opening the child screen, so onStop keeps polling
					// running and the next poll omits deleteInvite.
					navigating = true;
					startActivityForResult(new Intent(getApplicationContext(), ActivityMultiplayerChangeBet.class), 0);
				}
			});			
						
			playerList = new ArrayList<>();
			
			invitesButton = (Button)findViewById(R.id.buttonInvitesNotification);
			invitesButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// With zero invites only a toast is shown. invitesOpen blocks a second launch
					// of the invites list until onActivityResult clears it.
					if (inviteCount == 0)
					{
						toast.setText(R.string.youHaventReceivedInvites);
						toast.show();
					}
					else
					{
						if (!invitesOpen)
						{
							navigating = true;
							invitesOpen = true;
							Intent multiplayerInvites = new Intent(getApplicationContext(), ActivityMultiplayerReceivedInvites.class);						
							multiplayerInvites.putExtra("MULTIPLAYER_RECEIVED_INVITES_JSON_INVITES", receivedInvitesJson);
							startActivityForResult(multiplayerInvites, 0);
						}
					}
				}
			});
			
			lobbyTabButton = (Button)findViewById(R.id.tabLobby);
			chatTabButton = (Button)findViewById(R.id.tabChat);

			lobbyTabButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Taps on the tab already shown are ignored. switchTab rebuilds the lists and
					// resets chat state, so it runs only on a real change.
					if (!currentTab.equals("lobby")) switchTab("lobby", R.layout.multiplayer_lobby_tab, lobbyTabButton, chatTabButton);
				}
			});

			chatTabButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (!currentTab.equals("chat")) switchTab("chat", R.layout.multiplayer_chat_tab, chatTabButton, lobbyTabButton);
				}
			});
			
			// Builds the lobby tab first. This also posts the first poll, and it guarantees
			// playersList is set before the chat tab can be chosen.
			switchTab("lobby", R.layout.multiplayer_lobby_tab, lobbyTabButton, chatTabButton);
		}
	}
	
	/**
	 * Rebuilds the tab container for the chosen tab and restarts polling. Queued polls and running
	 * tasks are cancelled first, so a reply meant for the old tab is never applied to the new
	 * views. The tab layout is then inflated and its views bound, and pollRunnable is posted at
	 * the end.
	 */
	private void switchTab(String tabName, int activeTabID, Button buttonActiveTab, Button buttonInactiveTab)
	{
		currentTab = tabName;		
		// AsyncTask.cancel makes a task skip onPostExecute, so a cancelled poll neither touches
		// the old views nor posts pollRunnable again.
		cancelTasks();
		if (currentTab.equals("chat")) 
		{
			// Detaches the lobby adapter before its views are removed from the container.
			playersList.setAdapter(null);
		}
		buttonActiveTab.setBackgroundResource(R.drawable.active_tab_bg);
		buttonActiveTab.setTextColor(getResources().getColor(R.color.dark));
		buttonInactiveTab.setBackgroundResource(R.drawable.tab_bg);
		buttonInactiveTab.setTextColor(getResources().getColor(R.color.gray));
		
		LinearLayout tab_container = (LinearLayout)findViewById(R.id.tab_container);
		tab_container.removeAllViews();
		
		getLayoutInflater().inflate(activeTabID, tab_container);	
		
		// Looked up again on every switch because each tab layout carries its own error field.
		errorField = (TextView)findViewById(R.id.errorField);	

		userScrolling = false;
		
		if (currentTab.equals("lobby"))
		{
			playersList = (ListView)findViewById(R.id.OnlinePlayersList);
			playersList.setOnScrollListener(new OnScrollListener()
			{
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	            {
	            }
	
	            public void onScrollStateChanged(AbsListView view, int scrollState)
	            {
	                // Any state other than idle, whether touch scrolling or a fling, counts as
	                // scrolling.
	                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) userScrolling = false;
	                else userScrolling = true;
	            }
	        });
			
			updateNowButton = (Button)findViewById(R.id.ButtonUpdateNow);
			updateNowButton.setOnClickListener(new View.OnClickListener()
			{			
				public void onClick(View view)
				{
					// The forAmazon resource equal to "1" selects amazonURL, and any other value
					// selects marketURL.
					Intent intent = new Intent(Intent.ACTION_VIEW);	
					intent.setData(Uri.parse((getString(R.string.forAmazon).equals("1"))?getString(R.string.amazonURL):getString(R.string.marketURL)));
					startActivity(intent);					
				}
			});	
					
			// A fresh list and adapter are made on every visit to the lobby. The static
			// playerAdapter then refers to this instance's list.
			players = new ArrayList<PlayerInfo>();
			playerAdapter = new PlayerListAdapter(this, R.layout.multiplayer_row, players);		
			playersList.setAdapter(playerAdapter);		
			playersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{					
					useOwnName = true;
					offlineName = players.get(position).username;
										
					// Row 0 named "Android" is the entry populatePlayers always inserts. Tapping
					// it stops polling, finishes this screen and starts ActivityShuffle flagged as
					// a single-player online game. leavingForShuffle is not set on this path, so
					// onDestroy still posts exitRunnable.
					if (offlineName.equals("Android") && position == 0)
					{
						waitingForMatch = true;
						inGame = false;
						cancelTasks();
						finish();
						Intent activityPrepareIntent = new Intent(getApplicationContext(), ActivityShuffle.class);
						activityPrepareIntent.putExtra("MULTIPLAYER_SINGLEPLAYER_ONLINE", waitingForMatch);
						startActivity(activityPrepareIntent);
					}
					else
					{
	                    // Any other row, including a server player who happens to be named
	                    // Android, fetches that player's info before the invite screen opens.
	                    handler.post(playerInfoRunnable);
					}
				}
			});
		}
		else
		{
			sendButton = (Button)findViewById(R.id.ButtonSend);
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (chatBlocked)
					{
						toast.setText(getString(R.string.errorChatIsBlocked));
						toast.show();						
					}
					else
					{				
						String message = messageField.getText().toString();
						// Empty input is ignored. The message is shown at once in the local list
						// and also queued in sentMessages, so the next poll sends it.
						if (!message.equals(""))
						{
							messageField.setText("");
							ChatMessage chatMessage = new ChatMessage(username, message);		
							lobbyChatMessages.add(chatMessage);
							Collections.sort(lobbyChatMessages, new ChatComparator());
							
							// A poll's background thread reads this list in buildUnsentChatJson.
							synchronized (ActivityMultiplayer.this)
							{
								sentMessages.add(chatMessage);
								Collections.sort(sentMessages, new ChatComparator());
							}
							
							lobbyChatAdapter.notifyDataSetChanged();
	
							// Re-enables the Send button 3000 ms later. Until then further sends
							// are blocked by the disabled button.
							Runnable r = new Runnable()
							{
								@Override
								public void run()
								{
									sendButton.setEnabled(true);
	                                sendButton.setTextColor(getResources().getColor(R.color.text_color));
								}
							};
							
							sendButton.setEnabled(false);
                            sendButton.setTextColor(getResources().getColor(R.color.disabled));
							handler.postDelayed(r, 3000);
						}
					}
				}
			});
			
			messageField = (EditText)findViewById(R.id.messageField);
			messageField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean consumed = false;
					// Sends on the IME send action, on a null event (some keyboards deliver
					// actions without a KeyEvent), or on Enter. The null test comes before
					// getKeyCode, so the short-circuit avoids calling it on null.
					if (actionId == EditorInfo.IME_ACTION_SEND || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
					{
						sendButton.performClick();
						consumed = true;
					}					    
					return consumed;
				}
			});
			
			// Chat state starts empty on each visit to the chat tab. The first reply loads the
			// history, including the user's own messages, because chatLoaded is false.
			lastAndroidTimestamp = 0;
			lastServerTimestamp = 0;
			chatLoaded = false;	
			lobbyChatMessages = new ArrayList<ChatMessage>();
			sentMessages = new ArrayList<ChatMessage>();
			chatList = (ListView)findViewById(R.id.chatList);
			lobbyChatAdapter = new ChatAdapter(this, R.layout.multiplayer_chat_row, lobbyChatMessages);		
			chatList.setAdapter(lobbyChatAdapter);	
			chatList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	    		{
	                // Tapping any chat row, the user's own included, looks up that sender's info
	                // for an invite.
	                useOwnName = true;
	                offlineName = lobbyChatMessages.get(position).username;
	                handler.post(playerInfoRunnable);
	    		}
	    	});	
			
			chatList.setOnScrollListener(new OnScrollListener()
			{
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	            {
	            }
	
	            public void onScrollStateChanged(AbsListView view, int scrollState)
	            {
	                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) userScrolling = false;
	                else userScrolling = true;
	            }
	        });
		}
		
		// Posted rather than run directly, so the first request starts after the current UI work
		// finishes.
		handler.post(pollRunnable);
	}
	
	/**
	 * Any child screen returning clears navigating and invitesOpen. A RESULT_OK from the bet,
	 * invites or invite screen leaves for ActivityShuffle, and leavingForShuffle is set before
	 * finish so that onDestroy skips exitRunnable.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		navigating = false;
		invitesOpen = false;
		
	    if (resultCode == Activity.RESULT_OK) 
	    {
	    	cancelTasks();
	    	leavingForShuffle = true;
			finish();
			startActivity(new Intent(getApplicationContext(), ActivityShuffle.class));
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		switch (keyCode)
        {
        	case KeyEvent.KEYCODE_MENU:
        		if (bannerShown)
        		{
        			bannerShown = false;
        			try
    				{
        				findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
    				}
    				catch (Exception e) {}
        		}
        		else bannerShown = true;
        		
                break;
            default:
            	handled = super.onKeyDown(keyCode, event);                
        }
		
		return handled;
	}

    /**
     * Builds "<myBet>: <bet>, <rules>" from preferences, with defaults of -1 stars and 2 rules. It
     * also refreshes the weapon icon, which keeps the icon and label in step.
     */
    private String buildBetLabel()
    {
        updateSuperWeaponsIcon();
        
        return getString(R.string.myBet) + ": " + formatBet(String.valueOf(prefs.getInt(multiplayerStarsKey, -1)), true) + ", " + formatRules(String.valueOf(prefs.getInt(multiplayerRulesKey, 2)));
    }
    
    /**
     * Maps the preference -1 to "any", 0 to "yes" and 1 to "no". Any other value leaves the
     * current icon unchanged.
     */
    protected void updateSuperWeaponsIcon()
	{		
		int multiplayer_super_weapons = prefs.getInt(multiplayerSuperWeaponsKey, 0);
		if (multiplayer_super_weapons == -1) betButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.weapons_any), null);
        else if (multiplayer_super_weapons == 0) betButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.weapons_yes), null);
        else if (multiplayer_super_weapons == 1) betButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.weapons_no), null);
	}
    
    private BroadcastReceiver statusReceiver = new StopReceiver();
    
    /**
     * Only an intent whose BROADCAST_DO extra is "1" acts, by stopping polls and tasks. It is
     * registered for BROADCAST_MULTIPLAYER_RECEIVER.
     */
    private class StopReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
        	if (intent.getStringExtra("BROADCAST_DO").equals("1"))
        	{
        		cancelTasks();
        	}
		}		
	}
    
    @Override
	protected void onStart()
	{
		super.onStart();	

		// Both receivers are registered on every start. actionReceiver is removed in each onStop,
		// while statusReceiver may stay registered until onDestroy.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, new IntentFilter("BROADCAST_MULTIPLAYER_RECEIVER"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionReceiver, new IntentFilter("BROADCAST_SHIPCOMBAT"));
	}
    
    @Override
	protected void onDestroy()
	{
		super.onDestroy();		
		
		if (playersList != null) playersList.setAdapter(null);
		// Leaving for the game via onActivityResult skips exitRunnable. Every other exit posts it.
		if (!leavingForShuffle) handler.post(exitRunnable);
		cancelTasks();	
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// While waiting for a single-player online match, the stop receiver stays registered after
		// onStop, until onDestroy, so it can still cancel tasks.
		if (!waitingForMatch) LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);
		// Under a screen of this flow the polls go on, so an open invites list keeps refreshing.
		if (!navigating) cancelTasks();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the same keys that onCreate reads back.
        outState.putInt("MULTIPLAYER_ALL_INVITES", inviteCount);
        outState.putBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE", waitingForMatch);
        outState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN", invitesOpen);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Once leaving for the game, onResume does nothing, so no new poll starts on a finishing
		// screen.
		if (!leavingForShuffle)
		{
			if (username.equals("") || currentTab == null) finish();
			else
			{						
				// reset the chosen bet when the player can no longer afford it
				int chosenGameStars = prefs.getInt(multiplayerStarsKey, -1);
				int userStars = userStore.getInt(starsKey, 0);
				// Two cases apply. Suppose betValues[2] is 100: a user with 80 stars gets bet 0,
				// and a user with 500 stars and a chosen bet of 600 gets -1.
				if (userStars < betValues[2] || chosenGameStars > userStars)
				{
					int multiplayer_game_stars = -1;
					
					try
					{
						if (userStars < betValues[2])
						{
							multiplayer_game_stars = 0;
						}
					}
					catch (Exception e) {}

					prefs.edit().putInt(multiplayerStarsKey, multiplayer_game_stars).apply();
					
					starsChanged = true;
				}
				
				// Clears the player picked for any earlier invite, so a new tap starts from a
				// clean state.
				useOwnName = false;
				offlineName = null;
				currentPlayer = null;
				opponentPlayer = null;
				navigating = false;
				
				// Restarts the loop, which onStop cancelled unless the user had navigated to a
				// child screen of this flow.
				handler.post(pollRunnable);
				
			    betButton.setText(buildBetLabel());
		
				setupButtons(true);
			}
		}
	}
	
	/**
	 * Removes both queued runnables first, then cancels the three tasks with interruption. A
	 * cancelled task skips onPostExecute and so cannot post the poll again.
	 */
	private void cancelTasks()
	{
		handler.removeCallbacks(pollRunnable);
		handler.removeCallbacks(playerInfoRunnable);
		
		if (versionCheckTask != null) versionCheckTask.cancel(true);
		if (onlinePlayersTask != null) onlinePlayersTask.cancel(true);
		if (playerInfoTask != null) playerInfoTask.cancel(true);
	}
	
	protected void setWeaponIcon(TextView view, int value)
	{
        if (value == -1) view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.weapons_any), null);
        else if (value == 0) view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.weapons_yes), null);
        else if (value == 1) view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.weapons_no), null);
	}
	
	/**
	 * Rebuilds the player list from the reply, always with the Android entry first. The text
	 * "null" means nobody is online. If a JSON error occurs, only the players parsed before it
	 * remain. The tab label excludes the Android entry: three server players give four rows and
	 * "(3)".
	 */
	protected void populatePlayers(String playersJson)
	{
		players.clear();
		
		// Android is always listed first, as a favorite
		JSONObject android_jo = new JSONObject();
		
		try
		{
			android_jo.put("USERNAME", "Android");
			android_jo.put("STARS_COUNT", String.valueOf(userStore.getInt(starsKey, 0)));
			android_jo.put("FAVORITE", "1");
			android_jo.put("GAME_STARS", "");
			android_jo.put("GAME_SUPER_WEAPONS", "0");
			android_jo.put("FACEBOOK_UID", "-1");
		}
		catch (JSONException e) {}
		players.add(new PlayerInfo(android_jo));
		
		if (playersJson.equals("null"))
		{
			errorField.setText(getString(R.string.errorNoPlayersOnline));
			errorField.setVisibility(View.VISIBLE);
		}
		else
		{			
			errorField.setVisibility(View.GONE);
			
			try
			{
				JSONArray jsonArray = new JSONArray(playersJson);
				
				for (int i=0; i<jsonArray.length(); i++) 
				{
					players.add(new PlayerInfo((JSONObject)jsonArray.get(i)));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		int playersCount = players.size()-1;
		lobbyTabButton.setText(getString(R.string.tabLobby) + " (" + playersCount + ")");
		
		playerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Caches the row's views and is stored as the row's tag, so recycled rows skip findViewById.
	 */
	public static class PlayerViewHolder
	{
	    public ImageView pictureView;
	    public ImageView favoriteView;
		public TextView usernameView;
		public TextView countryView;
		public TextView gameStarsView;
		public TextView gameRulesView;
	}
	
	/**
	 * Also serves as click listener for every heart icon in the rows.
	 */
	protected class PlayerListAdapter extends ArrayAdapter<PlayerInfo> implements View.OnClickListener
	{
        private ArrayList<PlayerInfo> items;
        private LayoutInflater inflater = null;

        public PlayerListAdapter(Context context, int textViewResourceId, ArrayList<PlayerInfo> items)
        {
        	super(context, textViewResourceId, items);
                this.items = items;
                inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		/**
		 * Rows are recycled, so each branch must set every view it shares with the other branch.
		 * The built-in entry, matched by the name Android together with UID "-1", hides the heart,
		 * country, stars and rules views, and player rows make them visible again.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
        {
        	View v = convertView;
        	
    		int color = 0;
    		
    		PlayerViewHolder holder;
    		if (v == null)
    		{
    			v = inflater.inflate(R.layout.multiplayer_row, null);
    			holder = new PlayerViewHolder();
    			holder.pictureView = (ImageView)v.findViewById(R.id.playerPicture);
    			holder.favoriteView = (ImageView)v.findViewById(R.id.favorite);
    			holder.usernameView = (TextView)v.findViewById(R.id.playerUsername);
    			holder.countryView = (TextView)v.findViewById(R.id.playerCountry);
    			holder.gameStarsView = (TextView)v.findViewById(R.id.playerGameStars);
    			holder.gameRulesView = (TextView)v.findViewById(R.id.playerGameRules);
    			v.setTag(holder);
    		}
    		else holder = (PlayerViewHolder)v.getTag();  		
        	
        	PlayerInfo player = items.get(position);
            if (player != null) 
            {
            	try
            	{
            		if (player.username.equals("Android") && player.facebookUid.equals("-1"))
            		{
            			holder.pictureView.setTag("");
            			holder.pictureView.setImageResource(R.drawable.android_sm);
            			holder.favoriteView.setVisibility(View.INVISIBLE);
            			holder.countryView.setVisibility(View.GONE);
                		holder.gameRulesView.setVisibility(View.GONE);
                    	holder.gameStarsView.setVisibility(View.GONE); 
            		}
            		else
            		{
            			holder.favoriteView.setVisibility(View.VISIBLE);
            			holder.countryView.setVisibility(View.VISIBLE);
                		holder.gameRulesView.setVisibility(View.VISIBLE);
                		holder.gameStarsView.setVisibility(View.VISIBLE);
    	        		// A non-empty UID loads the profile picture with Picasso behind a
    	        		// placeholder. The URL is also stored as the tag of the picture view.
    	        		if (!player.facebookUid.equals("")) 
    	        		{
    	        			String picture_url = "https://graph.facebook.com/" + player.facebookUid + "/picture";
    	        			holder.pictureView.setTag(picture_url);
    	        			Picasso.with(getContext()).load(picture_url).placeholder((R.drawable.no_picture_sm)).into(holder.pictureView);
    	        		}
    	        		else
    	        		{
    	        			holder.pictureView.setTag("");
    	        			holder.pictureView.setImageResource(R.drawable.no_picture_sm);
    	        		}
            		}
            		
            		holder.favoriteView.setOnClickListener(this);            		
            		// The tag mirrors the heart state as "on" or "off", next to the image.
            		if (player.favorite.equals("1"))
            		{
            			holder.favoriteView.setTag("on");
	            		holder.favoriteView.setImageResource(R.drawable.heart_on);
            		}
            		else
            		{
            			holder.favoriteView.setTag("off");
	            		holder.favoriteView.setImageResource(R.drawable.heart_off);
            		}
                		
            		holder.usernameView.setText(player.username);            		
            		// A "null" star count is replaced with "0" in the PlayerInfo itself, so
            		// parseInt does not throw on this row or on later draws.
            		if (player.starsCount.equals("null")) player.starsCount = "0";                    
                    holder.usernameView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rankIcons[rankForStars(Integer.parseInt(player.starsCount))]), null, null, null);                    
                    
                    String country = "";
                	if (!player.country.equals("null")) country = player.country;
                	holder.countryView.setText(country);
                	
                	holder.gameStarsView.setText(formatBet(player.gameStars, false));
                	holder.gameRulesView.setText(formatRules(player.gameRules));
                	setWeaponIcon(holder.gameRulesView, Integer.parseInt(player.gameSuperWeapons));
            	
	            	// Players with accepted "1" are drawn on a darker background with gray text.
	            	// The Android row never is.
	            	if (players.get(position).accepted.equals("1") && !player.username.equals("Android"))
		    		{
		    			color = getResources().getColor(R.color.block_bg);
		    			holder.usernameView.setTextColor(getResources().getColor(R.color.gray));
		    			holder.gameStarsView.setTextColor(getResources().getColor(R.color.gray));
		    			holder.gameRulesView.setTextColor(getResources().getColor(R.color.gray));
		    		}
		    		else
		    		{
		    			color = getResources().getColor(R.color.block_bg_light);
	                    holder.usernameView.setTextColor(getResources().getColor(R.color.text_color));
	                    holder.gameStarsView.setTextColor(getResources().getColor(R.color.text_color));
	                    holder.gameRulesView.setTextColor(getResources().getColor(R.color.text_color));
		    		}
	            	
	            	// The whole row body sits inside the try, so a parse failure such as
	            	// non-numeric weapons leaves the rest of the row with values from its previous
	            	// use.
	            	v.setBackgroundColor(color);
            	}
            	catch (Exception e) {}
            }

            return v;
        }
		
		/**
		 * The heart sits two levels below the row root, whose tag is the holder. The username is
		 * read from that row's view, because the clicked icon carries no position.
		 */
		public void onClick(View v)
		{
			PlayerViewHolder holder = (PlayerViewHolder)((View)((View)v.getParent()).getParent()).getTag();
			toggleFavorite(v, holder.usernameView.getText().toString());
		}
	}
	
	/**
	 * Sends the user's stats, app version and chosen bet to check_version. The reply decides
	 * whether lobby polling may begin. result and errorText are written on the background thread
	 * and read in onPostExecute.
	 */
	protected class VersionCheckTask extends AsyncTask<Object, Object, Object>
	{
		protected String result = "";
		protected String errorText = "";		

		@Override
	    protected Object doInBackground(Object... params)
	    {		
			return runVersionCheck(params); 
	    }
		
		@Override
	    protected void onPostExecute(Object resultObject)
	    {
			handleVersionResult((Boolean)resultObject);
	    }
		
		@Override
		protected void onPreExecute()
		{
			if (bannerShown)
			{
				findViewById(R.id.refreshPlayersProgress).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The succeeded flag is not used. A connection error clears players, shows the message and
		 * retries in 250 ms. The three logout codes end the session and close the screen.
		 * "update_required" shows the update button and posts no retry. "ok" enables the tabs and
		 * buttons, sets serverReady and posts the poll, which now starts OnlinePlayersTask. Any
		 * other reply posts nothing.
		 */
		protected void handleVersionResult(Boolean succeeded)
		{
			if (bannerShown)
			{
				findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
			}

			if (result != null || !errorText.equals(""))
			{				
				if (!errorText.equals(""))
				{
					players.clear();
					errorField.setText(errorText);
					errorField.setVisibility(View.VISIBLE);
	                handler.postDelayed(pollRunnable, 250);
				}
				else
				{
					if (result.equals("player_not_found"))
					{
						logout();						
						finish();
						
						toast.setText(getString(R.string.errorYouHaveBeenLoggedOutAccountNotFound));
		    			toast.show();
					}
					else if (result.equals("force_logout"))
					{
						logout();						
						finish();
						
						toast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
		    			toast.show();
					}
                    else if (result.equals("cheating"))
                    {
                        logout();                       
                        finish();
                        
                        toast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
                        toast.show();
                    }
					else if (result.equals("update_required"))
					{
						errorField.setVisibility(View.VISIBLE);
						errorField.setText(R.string.updateRequired);
						updateNowButton.setVisibility(View.VISIBLE);
					}
					else if (result.equals("ok"))
					{
						chatTabButton.setEnabled(true);
						betButton.setEnabled(true);
						invitesButton.setEnabled(true);									
						serverReady = true;						
						
						handler.post(pollRunnable);
					}
					
				}
			}
		}
		
		/**
		 * Timeouts come from string resources and are parsed as milliseconds. BasicResponseHandler
		 * returns the body and throws an IOException subclass for statuses of 300 and above, so
		 * these show the retrying error. Any other exception leaves result "" and errorText "",
		 * and handleVersionResult then matches nothing.
		 */
		protected Boolean runVersionCheck(Object... params)
        {    	
        	Boolean succeeded = false;
    		
    		DefaultHttpClient client;
    		ResponseHandler<String> responseHandler;
	        try
	        { 
	            Vector<NameValuePair> vars = new Vector<NameValuePair>();
	        	vars.add(new BasicNameValuePair("username", username));
	        	vars.add(new BasicNameValuePair("hash", loginHash));
	        	vars.add(new BasicNameValuePair("stars_count", String.valueOf(userStore.getInt(starsKey, 0))));	 
	        	vars.add(new BasicNameValuePair("best_accuracy", String.valueOf(userStore.getInt(bestAccuracyKey, 0))));
	        	vars.add(new BasicNameValuePair("won", String.valueOf(userStore.getInt(wonKey, 0))));    	
	        	vars.add(new BasicNameValuePair("lost", String.valueOf(userStore.getInt(lostKey, 0))));
	        	vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(userStore.getInt(facebookPostedRankKey, 0))));
	        	vars.add(new BasicNameValuePair("version_code", String.valueOf(getVersionCode())));
				vars.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
	        	vars.add(new BasicNameValuePair("game_stars", String.valueOf(prefs.getInt(multiplayerStarsKey, 0))));
	        	vars.add(new BasicNameValuePair("game_rules", String.valueOf(prefs.getInt(multiplayerRulesKey, 0))));
	        	vars.add(new BasicNameValuePair("game_super_weapons", String.valueOf(prefs.getInt(multiplayerSuperWeaponsKey, 0))));
	        	
	        	String url = getResources().getString(R.string.server_url) + "check_version";
            	
            	HttpPost request = new HttpPost(url);
            	request.setEntity(new UrlEncodedFormEntity(vars));
            	HttpParams httpParameters = new BasicHttpParams();
            	HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
            	HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
            	
            	client = new DefaultHttpClient(httpParameters);
            	syrelix.shipcombat.net.RequestSigner.sign(client, request);

            	responseHandler = new BasicResponseHandler();    	
                result = client.execute(request, responseHandler);
                if (result != null) succeeded = true;
                else
                {
                	errorText = getResources().getString(R.string.errorUnableToConnectRetrying);
                }
            }
	        catch (IOException e)
	        {
	            errorText = getResources().getString(R.string.errorUnableToConnectRetrying);
	        }
	        catch (Exception e) 
	        {
			}
	        
	        return succeeded;
        }
	}
	
	/**
	 * Polls get_online_players for the current tab. It runs both the players and chat refresh and
	 * the invite check.
	 */
	public class OnlinePlayersTask extends AsyncTask<Object, Object, Object>
	{
		protected String result = "";
		protected String errorText = "";
		boolean retryPending = false;
		

		@Override
	    protected Object doInBackground(Object... params)
	    {
			return requestOnlinePlayers(params); 
	    }
		
		@Override
	    protected void onPostExecute(Object resultObject)
	    {
			handleOnlinePlayers((Boolean)resultObject);
	    }
		
		@Override
		protected void onPreExecute()
		{
			// The progress view is shown only on the lobby tab, and only when bannerShown is set.
			if (currentTab.equals("lobby") && bannerShown)
			{
				findViewById(R.id.refreshPlayersProgress).setVisibility(View.VISIBLE);
			}
		}

		protected void handleOnlinePlayers(Boolean succeeded)
		{			
			if (currentTab.equals("lobby") && bannerShown)
			{
				findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
			}
	
			// Results are applied only when the request actually ran. requestOnlinePlayers sets
			// pollSent only when no connection was in progress. Results are also held
			// back while no connect is happening and the list is not being scrolled, so the list
			// does not change under the user's finger.
			if ((result != null || !errorText.equals("")) && !connecting && pollSent && !userScrolling)
			{
				if (errorText.equals(""))
    			{
					// The same three logout codes as the version check end the session here too.
					if (result.equals("player_not_found"))
					{
						logout();						
						finish();
						
						toast.setText(getString(R.string.errorYouHaveBeenLoggedOutAccountNotFound));
		    			toast.show();		    			
					}
					else if (result.equals("force_logout"))
					{
						logout();						
						finish();
						
						toast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
						toast.show();
					}
                    else if (result.equals("cheating"))
                    {
                        logout();                       
                        finish();
                        
                        toast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
                        toast.show();
                    }
					else
					{
						if (starsChanged)
						{
							starsChanged = false;                            
                            betButton.setText(buildBetLabel());
						}
						
						try
						{
							// A missing INVITES, PLAYERS, PLAYERS_COUNT or CHAT key throws, and
							// the rest of this block is skipped silently.
							JSONObject jo = new JSONObject(result);
							
							receivedInvitesJson = jo.getString("INVITES");
							
							updateInvites(receivedInvitesJson);
							
							if (currentTab.equals("lobby"))
                            {
                                populatePlayers(jo.getString("PLAYERS"));
                                
                            }
                            else if (currentTab.equals("chat"))
                            {
                                // On the chat tab the players list is not loaded, so the label
                                // count comes from PLAYERS_COUNT instead.
                                lobbyTabButton.setText(getString(R.string.tabLobby) + " (" + jo.getString("PLAYERS_COUNT") +")");
                                processChat(jo.getString("CHAT"));
                                messageField.setEnabled(true);
                                chatLoaded = true;
                            }
						}
						catch (Exception e)
						{
						}
						
						try
						{
							// The reply is parsed again on its own, so BLOCK_CHAT is still checked
							// when the block above failed partway.
							if (currentTab.equals("chat"))
							{
								JSONObject jo = new JSONObject(result);	
								if (jo.getString("BLOCK_CHAT").equals("1")) 
								{
									chatBlocked = true;
									messageField.setEnabled(false);
								}
							}
						}
						catch (Exception e) {}
					}
    			}
				else
				{
					// On a connection error the current tab's data is dropped. For chat, the
					// timestamps and chatLoaded are reset, so the next successful reply reloads
					// the whole history without last_chat_message.
					lobbyTabButton.setText(getString(R.string.tabLobby));
					
					if (currentTab.equals("lobby")) 
			    	{
						players.clear();
						playerAdapter.notifyDataSetChanged();
			    	}
			    	else if (currentTab.equals("chat")) 
			    	{
						lobbyChatMessages.clear();
						lobbyChatAdapter.notifyDataSetChanged();
						sentMessages.clear();
						lastAndroidTimestamp = 0;
						lastServerTimestamp = 0;
						chatLoaded = false;
			    	}
					
					errorField.setText(errorText);
					errorField.setVisibility(View.VISIBLE);
				}
				
				// The next poll is always posted after a reply has been applied, whether it
				// succeeded or failed.
				handler.postDelayed(pollRunnable, 250);
			}
			else if (connecting || !pollSent || userScrolling)
			{
				// Held-back replies are discarded, and the poll is simply tried again in 250 ms.
				handler.postDelayed(pollRunnable, 250);
			}			
		}	
		
		/**
		 * Runs on the background thread. While connecting is set it sends nothing and returns
		 * false with both result and errorText empty. Otherwise it sets pollSent and posts the tab
		 * name, credentials and loss count. It adds game_stars after a bet reset and deleteInvite
		 * unless a child screen is open or the game is starting. On the chat tab it also sends the
		 * device ID, unsent messages and the last chat timestamp.
		 */
		protected Boolean requestOnlinePlayers(Object... params)
        {    	
        	Boolean succeeded = false;
        	
        	if (!connecting)
        	{
            	pollSent = true;
        		DefaultHttpClient client = null;
        		ResponseHandler<String> responseHandler;
    	        try
    	        { 
    	            Vector<NameValuePair> vars = new Vector<NameValuePair>();
    	        	vars.add(new BasicNameValuePair("tab", currentTab));
    	        	vars.add(new BasicNameValuePair("username", username));
    	        	vars.add(new BasicNameValuePair("hash", loginHash));	        	
    	        	vars.add(new BasicNameValuePair("lost", String.valueOf(userStore.getInt(lostKey, 0))));    	        	
    	        	if (starsChanged) vars.add(new BasicNameValuePair("game_stars", String.valueOf(prefs.getInt(multiplayerStarsKey, -1))));
    	        	if (!navigating && !leavingForShuffle) vars.add(new BasicNameValuePair("deleteInvite", "1"));    	        	
    	        	
    	        	if (currentTab.equals("chat")) 
    				{
    	        		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	        		String imei = telManager.getDeviceId();    	        		
    	        		vars.add(new BasicNameValuePair("imei", imei));
    	        		String jsonChat = "";
    	        		// Unsent messages go only after the history has loaded. Before that,
    	        		// lastAndroidTimestamp is still 0 and would let every queued message
    	        		// through.
    	        		if (chatLoaded) jsonChat = buildUnsentChatJson();
    					if (!jsonChat.equals("")) vars.add(new BasicNameValuePair("my_chat", jsonChat));
    					if (lastServerTimestamp > 0) vars.add(new BasicNameValuePair("last_chat_message", String.valueOf(lastServerTimestamp)));
    				}
    	        	
    	        	String url = getResources().getString(R.string.server_url) + "get_online_players";
                	
                	HttpPost request = new HttpPost(url);
                	request.setEntity(new UrlEncodedFormEntity(vars));
                	HttpParams httpParameters = new BasicHttpParams();
                	HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                	HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                	client = new DefaultHttpClient(httpParameters);
                	syrelix.shipcombat.net.RequestSigner.sign(client, request);

                	responseHandler = new BasicResponseHandler();    	
                    result = client.execute(request, responseHandler);
                    if (result != null) succeeded = true;
                    else errorText = getResources().getString(R.string.errorUnableToConnectRetrying);
    	        }
    	        catch (IOException e) 
    	        {
    	            errorText = getResources().getString(R.string.errorUnableToConnectRetrying);
    	        }
    	        catch (Exception e) 
    	        {
    			}
    	        finally
    	        {
    	        	// The connection manager is shut down on every path, once the client has been
    	        	// created.
    	        	if (client != null) client.getConnectionManager().shutdown();
    	        }
    	        
        	}
	        
	        return succeeded;
        }
	}

	/**
	 * Starts a poll unless one is pending or running. It returns true in every case.
	 */
	@Override
	protected boolean startInviteFetch()
	{			
		if (onlinePlayersTask == null || onlinePlayersTask.getStatus() == AsyncTask.Status.FINISHED || onlinePlayersTask.isCancelled()) 
		{
			onlinePlayersTask = new OnlinePlayersTask();
			onlinePlayersTask.execute();
		}
		
		return true;
	}
	
	// polls the lobby once the version check passed, otherwise repeats the version check
	Runnable pollRunnable = new Runnable()
	{
		public void run()
		{
			if (serverReady) startInviteFetch();
			else startVersionCheck();
		};
	};
	
	/**
	 * Starts a version check unless one is pending or running.
	 */
	protected void startVersionCheck()
	{
		if (versionCheckTask == null || versionCheckTask.getStatus() == AsyncTask.Status.FINISHED || versionCheckTask.isCancelled()) 
		{
			versionCheckTask = new VersionCheckTask();
			versionCheckTask.execute();
		}		
	}
	
	/**
	 * Walks the chat array from its last index down to 0. Other users' messages are added, and the
	 * user's own are added only on the first load. Own messages after that are skipped, because
	 * they are already shown, and their ANDROID_TIMESTAMP is recorded instead. Example with
	 * chatLoaded true and [A other, B self, C other]: C is added, B sets lastAndroidTimestamp, A
	 * is added and sets lastServerTimestamp, and two additions trigger one sort.
	 */
	protected void processChat(String chatJson)
	{
		errorField.setVisibility(View.GONE);
		if (!chatJson.equals("null"))
		{
			try
			{
				JSONArray jsonArrayChat = new JSONArray(chatJson);
				
				JSONObject jo;
				
				String username;	
				String message;
				int addedCount = 0;
				
				for (int i=jsonArrayChat.length()-1; i>=0; i--) 
				{
					jo = (JSONObject)jsonArrayChat.get(i);
					username = jo.getString("USERNAME");
					
					if (!username.equals(ActivityMultiplayer.username) || !chatLoaded)
					{
						message = jo.getString("MESSAGE");
						ChatMessage chatMessage = new ChatMessage(username, message);
						// Adds 0, 1, 2 and so on to the messages added in this pass, so they keep
						// distinct, ordered timestamps when the constructor gives them equal ones.
						chatMessage.timestamp += addedCount;
						chatMessage.receivedAt = Long.parseLong(jo.getString("SERVER_TIMESTAMP"));
						lobbyChatMessages.add(chatMessage);
						addedCount++;
					}
					else
					{
						if (username.equals(ActivityMultiplayer.username))
						{
							lastAndroidTimestamp = Long.parseLong(jo.getString("ANDROID_TIMESTAMP"));
						}
					}
					
					if (i == 0)
					{
						lastServerTimestamp = Long.parseLong(jo.getString("SERVER_TIMESTAMP"));
					}
				}
				if (addedCount > 0)
				{
					Collections.sort(lobbyChatMessages, new ChatComparator());
					lobbyChatAdapter.notifyDataSetChanged();
				}
					
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}					
		}
	}
	
	/**
	 * Synchronized on the activity, the same lock as the send button's block, because this runs on
	 * the poll's background thread. Example: sent timestamps 100, 200 and 300 with
	 * lastAndroidTimestamp 200 give a one-element array for 300. With nothing newer it returns "",
	 * and the caller omits my_chat.
	 */
	private synchronized String buildUnsentChatJson()
	{
		String return_string = "";

		int count = 0;
		JSONArray jsonArray = new JSONArray();
		for (int i=0; i<sentMessages.size(); i++) 
		{
			try
			{
				ChatMessage chatMessage = sentMessages.get(i);
				if (chatMessage.timestamp > lastAndroidTimestamp)
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ANDROID_TIMESTAMP", String.valueOf(chatMessage.timestamp));
					jsonObject.put("MESSAGE", chatMessage.message); 
					jsonArray.put(count, jsonObject);
					count++;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		if (jsonArray.length() > 0)
		{
			return_string = jsonArray.toString();
		}
		
		return return_string;
	}
	
	/**
	 * Draws one chat row per message, coloring the sender name differently when it matches the
	 * logged-in username.
	 */
	public class ChatAdapter extends ArrayAdapter<ChatMessage>
	{
		public boolean busy = false;
		private LayoutInflater inflater = null;
		public ArrayList<ChatMessage> items;

		public ChatAdapter(Context context, int textViewResourceId, ArrayList<ChatMessage> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			
			ChatViewHolder holder;
			if (v == null)
			{
				v = inflater.inflate(R.layout.multiplayer_chat_row, null);
				holder = new ChatViewHolder();
				holder.usernameView = (TextView)v.findViewById(R.id.username);
				holder.messageView = (TextView)v.findViewById(R.id.message);
				v.setTag(holder);
			}
			else holder = (ChatViewHolder)v.getTag();
			
			ChatMessage chatMessage = items.get(position);
			if (chatMessage != null)
			{
				holder.usernameView.setText(chatMessage.username + ": ");
				if (chatMessage.username.equals(username)) holder.usernameView.setTextColor(getResources().getColor(R.color.messagePlayer));
				else holder.usernameView.setTextColor(getResources().getColor(R.color.messageOpponent));
				holder.messageView.setText(chatMessage.message);
			}
			
			return v;
		}
	}
	
	public static class ChatViewHolder
	{
		public TextView usernameView;
		public TextView messageView;
	}
	
	/**
	 * Fetches one player from get_player_info for the name in offlineName. The invite screen opens
	 * only when the first entry's USERNAME matches that name.
	 */
	private class PlayerInfoTask extends AsyncTask<Object, Object, Object>
	{
		protected String result = "";
		protected String errorText = "";
		
		@Override
	    protected Object doInBackground(Object... params)
	    {		
			return requestPlayerInfo(params); 
	    }
		
		@Override
	    protected void onPostExecute(Object resultObject)
	    {
			handlePlayerInfo((Boolean)resultObject);
	    }
		
		@Override
		protected void onPreExecute()
		{
			// The dialog can be cancelled. Cancelling it sets userCancelled, and handlePlayerInfo
			// then drops the reply.
			progressDialog = ProgressDialog.show(ActivityMultiplayer.this, getText(R.string.inviteTitle), getResources().getString(R.string.connecting), true, true);
            progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			userCancelled = false;
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{					
				public void onCancel(DialogInterface dialog)
				{
					userCancelled = true;
				}
			});
		}

		protected void handlePlayerInfo(Boolean succeeded)
		{
			// A cancelled dialog is already gone, so it is dismissed only here, on the path that
			// uses the reply.
			if ((result != null || !errorText.equals("")) && !userCancelled)
			{
				progressDialog.dismiss();
				// Replies are dropped silently while serverReady is false.
				if (serverReady)
				{
					if (errorText.equals(""))
					{
						try
						{
							JSONArray jsonArray = new JSONArray(result);
	
							// A reply for a different name than the one currently in offlineName
							// is ignored, so only the latest tapped player opens the invite
							// screen.
							if (offlineName.equals(((JSONObject)jsonArray.get(0)).getString("USERNAME")))
							{
								currentPlayer = new PlayerInfo((JSONObject)jsonArray.get(0));
	
								navigating = true;
								startActivityForResult(new Intent(getApplicationContext(), ActivityMultiplayerInvite.class), 0);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						toast.setText(errorText); 
						toast.show();
					}
				}
			}
		}	
		
		/**
		 * An IOException reports errorUnableToConnect, and a null body reports
		 * errorConnectionProblem. Any other exception leaves result "" and errorText "".
		 * handlePlayerInfo then dismisses the dialog, and parsing "" throws a JSONException, which
		 * is printed.
		 */
		protected Boolean requestPlayerInfo(Object... params)
        {    	
        	Boolean succeeded = false;
    		
    		DefaultHttpClient client;
    		ResponseHandler<String> responseHandler;
	        try
	        { 
	            Vector<NameValuePair> vars = new Vector<NameValuePair>();
	        	vars.add(new BasicNameValuePair("username", username));
	        	vars.add(new BasicNameValuePair("hash", loginHash));
	        	vars.add(new BasicNameValuePair("to_username", offlineName));
	        	
	        	String url = getResources().getString(R.string.server_url) + "get_player_info";
            	
            	HttpPost request = new HttpPost(url);
            	request.setEntity(new UrlEncodedFormEntity(vars));
            	HttpParams httpParameters = new BasicHttpParams();
            	HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
            	HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
            	
            	client = new DefaultHttpClient(httpParameters);
            	syrelix.shipcombat.net.RequestSigner.sign(client, request);

            	responseHandler = new BasicResponseHandler();    	
                result = client.execute(request, responseHandler);
               
                if (result != null) succeeded = true;
                else
                {
                	errorText = getResources().getString(R.string.errorConnectionProblem);
                }
            }
	        catch (IOException e)
	        {
	            errorText = getResources().getString(R.string.errorUnableToConnect);
	        }
	        catch (Exception e) 
	        {
			}
	        
	        return succeeded;
        }
	}
}
