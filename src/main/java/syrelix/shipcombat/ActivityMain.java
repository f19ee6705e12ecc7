/*
 * Base activity that holds the state and helpers the game's screens share. onCreate opens a plain
 * preference store and an encrypted store over it, picks the encryption key from the stored
 * username, loads rank names, star thresholds and sounds, and publishes most of it in static
 * fields. AsyncTasks post form data to the game server to submit scores, toggle favorites and
 * leave multiplayer. Each task starts only when no earlier instance is still running, and each
 * reports back on the UI thread in onPostExecute. The score response is cached in preferences and
 * later parsed by generateHighScoresList into PlayerProfile rows. A promotion found by
 * showPromotion can end in a Facebook status post through the LoginListener callbacks. Because the
 * state is static, onCreate must run before the helpers, and userBar, userScorePosition,
 * arrayScores and scores_adapter must be assigned before the methods that read them.
 */
package syrelix.shipcombat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;

import syrelix.shipcombat.lazylist.ImageLoader;
import syrelix.shipcombat.libraries.ClientGZipContentCompression;
import syrelix.shipcombat.libraries.Crypto;
import syrelix.shipcombat.libraries.CustomEvents;
import syrelix.shipcombat.libraries.EncryptedPreferences;
import syrelix.shipcombat.libraries.SoundManager;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerInGameChat;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerReceivedInvites;
import syrelix.shipcombat.payments.ActivityPayments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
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
 * Implements LoginListener so the Facebook login manager can call loginSuccess, logoutSuccess and
 * loginFail on this activity. Most fields are static, so every instance reads and writes the same
 * session, rank and multiplayer state.
 */
public class ActivityMain extends Activity implements LoginListener {
	public static String TAG = "ShipCombat";
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static SharedPreferences preferences;
	public static String SHIPS_PREFERENCES = "syrelix.shipcombat";
	public static String PREFERENCE_USERNAME = SHIPS_PREFERENCES + ".username";
	public static String PREFERENCE_FACEBOOK_UID = SHIPS_PREFERENCES + ".facebook_uid";
	public static String PREFERENCE_STARS = SHIPS_PREFERENCES + ".stars";
	public static String PREFERENCE_BEST_ACCURACY = SHIPS_PREFERENCES + ".best_accuracy";
	public static String PREFERENCE_WON = SHIPS_PREFERENCES + ".won";
	public static String PREFERENCE_LOST = SHIPS_PREFERENCES + ".lost";
	public static String PREFERENCE_ADS_REMOVED = SHIPS_PREFERENCES + ".ads_removed";
	public static String PREFERENCE_FACEBOOK_POSTED_RANK = SHIPS_PREFERENCES + ".facebook_posted_rank";
	/**
	 * Despite its name, this key holds the boolean that encryptOldPreferences writes once the
	 * plain values have been copied into the encrypted store.
	 */
	public static String PREFERENCE_ENCRYPTED = SHIPS_PREFERENCES + ".sounds";
	public static String PREFERENCE_RULES = SHIPS_PREFERENCES + ".rules";
	public static String PREFERENCE_HIGHSCORES = SHIPS_PREFERENCES + ".high_scores";
	public static String PREFERENCE_SOUND = SHIPS_PREFERENCES + ".sound";
	public static String PREFERENCE_VIBRATION = SHIPS_PREFERENCES + ".vibration";
	public static String PREFERENCE_MULTIPLAYER_GAME_STARS = SHIPS_PREFERENCES + ".multiplayer_game_stars";
	public static String PREFERENCE_MULTIPLAYER_GAME_RULES = SHIPS_PREFERENCES + ".multiplayer_game_rules";
	public static String PREFERENCE_POSITION = SHIPS_PREFERENCES + ".position";
	public static final String GRAPH_BASE_URL = "http://graph.facebook.com/";
	/**
	 * Star thresholds indexed by rank 0 to 5, parsed from string resources in onCreate.
	 * countRankByStars and generateHighScoresList read it, so it must be set before either runs.
	 */
	public static int[] rank_stars;
	public static String[] rank_names;
	protected static String facebookUID;
	protected static String facebookFirstName;
	public static int screenH;
	public static int screenW;
	protected SoundManager mSoundManager;
	protected static Vibrator vibrator;
	/**
	 * Set by the cancel listener of the submit-scores dialog; onPostExecute then skips dismissing
	 * the dialog and ignores the result.
	 */
	public boolean pleaseWaitDialogCancelled = false;
	public Random myRandom = new Random();
	/**
	 * One dialog slot shared by the submit-scores task, the favorite task and the Facebook logout
	 * and login-fail callbacks, which dismiss whatever dialog was stored here last.
	 */
	public static ProgressDialog pleaseWaitDialog;
	protected static String MY_USERNAME;
	protected static String MY_HASH;
	protected static LinearLayout ADS;
	public static Toast myToast;
	protected boolean sound;
	protected boolean vibration;
	/**
	 * Encryption key used while no username is stored; setEncryptionKey, encryptOfflinePreferences
	 * and unsetPreferencesToNull all switch back to it.
	 */
	protected static final String offline_key = "seaman_offline";
    protected static EncryptedPreferences encrypted_preferences;
	/**
	 * Percentages chosen by setStarsPercents: this table for difficulty 0 and the next one for any
	 * other value. Each holds five entries.
	 */
	private int[] ships5_starPercent = {15,25,35,45,50};
	private int[] ships10_starPercent = {10,20,30,40,45};
	/**
	 * Holds a reference to one of the two tables above, not a copy. It stays null until
	 * setStarsPercents runs.
	 */
	public int starsPercents[];
	public int[] rank_imgs = { R.drawable.rank1, R.drawable.rank2, R.drawable.rank3, R.drawable.rank4, R.drawable.rank5 };
	/**
	 * Has six entries for ranks 0 to 5 and is indexed directly by rank. rank_imgs above has five
	 * entries and is indexed by rank minus one, so it has no image for rank 0.
	 */
	public static int[] rank_imgs_sm = { R.drawable.rank0_sm, R.drawable.rank1_sm, R.drawable.rank2_sm, R.drawable.rank3_sm, R.drawable.rank4_sm, R.drawable.rank5_sm };
	public static LinearLayout userBar;
	public static TextView userScorePosition;
	public int userPosition = 0;
	public static BoardShips opponentShips;
	public static BoardShips playerShips;
	protected static Boolean MULTIPLAYER;
	protected static int multiplayerGameStars;
	protected static int multiplayerGameRules;
	protected static String to_player_username;
	protected static Boolean INVITER;
	protected static PlayerProfile to_player_profile;
	protected static PlayerProfile from_player_profile;
	protected Handler handler = new Handler();
	/**
	 * Server timestamp of the last message appended by generateInGameChatList; -1 until any
	 * message arrives.
	 */
	protected long receivedLastOpponentMessageTimestamp = -1;
	protected static boolean receivedInvitesOpen;
	/**
	 * Static count of received chat messages that is only ever increased in this class; it feeds
	 * the number shown on the chat notification button.
	 */
	protected static int newMessages;
	private AlertDialog ranksAlertDialog;
	public static boolean userbar_clickable;
	protected boolean exit=false;
	protected int facebookStatusRank=0;
	protected boolean doFacebookLogout=false;
	protected boolean doFacebookLogin=false;
	protected boolean graphApiError=false;
	SubmitScoresTask submitScoresTask;
    public GraphApi graphApi;
    protected FBLoginManager fbManager;
	protected static boolean serverSyncDone;
	/**
	 * Star bet choices. -1 and 0 are the values that getBetValue and getGameStarsValue turn into
	 * the "any" and "free" labels; the rest are shown as numbers.
	 */
	public static int[] bets = { -1, 0, 25, 50, 100, 250, 500 };
	public static ArrayList<PlayerProfile> arrayScores = null;
	protected static boolean goToMultiplayer, goToPayments;
	protected static boolean cacheCleared = false;
	protected boolean onlinePlayersListRefreshed;
	private String favoriteUsername;
	private String favoriteAction;
	protected boolean favoriteInProgress;
	FavoriteTask favoriteTask;
	protected SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	protected ImageLoader imageLoader;
	protected static boolean popupActivityUser = false;
	public static ArrayList<PlayerProfile> arrayInvites = null;
	protected static int clicked_player_position=0;
	public ImageView img;
	protected Button buttonInvitesNotification;
	protected Button buttonInGameChatNotification;
	public String defaultHighScores;
	MultiplayerExitTask multiplayerExitTask;
	protected boolean showDebugLoader;
	protected boolean popupActivity;
	public static boolean updateScoresOnCreate;
	public static boolean updateHighScores;
	public static ArrayList<Chat> arrayInGameChat;
	protected static boolean inGameChatOpen;
	public static ActivityMultiplayerInGameChat.inGameChatAdapter ingame_chat_adapter;
	public static ActivityMultiplayerReceivedInvites.invitesAdapter invites_adapter;
	public static ActivityScores.scoresAdapter scores_adapter;
	
   /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toast is created first because setEncryptionKey below may already need to show an
        // error.
        myToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        preferences = getSharedPreferences(SHIPS_PREFERENCES, MODE_PRIVATE);
        // The encrypted store wraps the plain store, so both must exist before setEncryptionKey
        // chooses the key.
        encrypted_preferences = new EncryptedPreferences(preferences, PREFERENCE_USERNAME);
        setEncryptionKey();
        // MY_HASH is the raw stored value under the username key, and MY_USERNAME is the same
        // entry read through the encrypted store. Both are sent to the server as "username" and
        // "hash".
        MY_HASH = preferences.getString(PREFERENCE_USERNAME, "");
		MY_USERNAME = encrypted_preferences.getString(PREFERENCE_USERNAME, "");
        String[] rank_names_array = { getString(R.string.rankSeaman),getString(R.string.rankLieutenant),getString(R.string.rankCommander),getString(R.string.rankCaptain),getString(R.string.rankCommodore),getString(R.string.rankAdmiral) };
        rank_names=rank_names_array;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Display display = getWindowManager().getDefaultDisplay(); 
	    screenW = display.getWidth();  // deprecated
	    screenH = display.getHeight();  // deprecated
        // Each threshold must be an integer string, or Integer.parseInt throws and onCreate fails.
        // The order matches rank_names, from rank 0 up to rank 5.
        int[] rank_stars_array = { 
        		Integer.parseInt(getString(R.string.starsSeaman)),
        		Integer.parseInt(getString(R.string.starsLieutenant)),
        		Integer.parseInt(getString(R.string.starsCommander)),
        		Integer.parseInt(getString(R.string.starsCaptain)),
        		Integer.parseInt(getString(R.string.starsCommodore)),
        		Integer.parseInt(getString(R.string.starsAdmiral))
        };
        rank_stars=rank_stars_array;
        // Sound ids 1 to 7 are the ones playSound callers pass: 6 is played by showPromotion and 7
        // by generateInGameChatList.
        if (mSoundManager==null) {
        	mSoundManager = new SoundManager();
			mSoundManager.initSounds(getBaseContext());
			mSoundManager.addSound(1, R.raw.click);
			mSoundManager.addSound(2, R.raw.ding);
			mSoundManager.addSound(3, R.raw.fire);
			mSoundManager.addSound(4, R.raw.lose);
			mSoundManager.addSound(5, R.raw.win);
			mSoundManager.addSound(6, R.raw.promotion);
			mSoundManager.addSound(7, R.raw.chat);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // MULTIPLAYER is a static Boolean that starts as null. It is set to false only the first
        // time, so a value set by another screen survives, and the unboxing in onResume never sees
        // null.
        if (MULTIPLAYER==null) { MULTIPLAYER=false; }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        facebookFirstName=null;
        facebookUID=null;
    }
    
    /**
     * Chooses the key for the encrypted store. With no username stored, the offline key is used.
     * With one stored, it is read through the encrypted store and becomes the key. If that read
     * gives null, all account data is wiped and the user is told they were logged out.
     */
    private void setEncryptionKey() {
    	String OLD_USERNAME = preferences.getString(PREFERENCE_USERNAME, null);
    	if (OLD_USERNAME==null) {
    		encrypted_preferences.setKeyValue(offline_key);
    	} else {
    		OLD_USERNAME = encrypted_preferences.getString(PREFERENCE_USERNAME, null);
    		if (OLD_USERNAME!=null) {
    			encrypted_preferences.setKeyValue(OLD_USERNAME);
    		} else {
    			unsetPreferencesToNull();
    			myToast.setText(R.string.errorYouHaveBeenLoggedOutDataError);
    			myToast.show();
    		}
    	}
    }
    
    /**
     * Copies stats from plain preferences into the encrypted store and sets the
     * PREFERENCE_ENCRYPTED flag. When loggedIn is true, it first re-stores the username in
     * encrypted form and refreshes MY_USERNAME and MY_HASH.
     */
    private void encryptOldPreferences(boolean loggedIn) {
    	// encrypt username from normal preferences in encrypted preferences
    	if (loggedIn) {
    		String OLD_USERNAME = preferences.getString(PREFERENCE_USERNAME, null);
    		encrypted_preferences.putString(PREFERENCE_USERNAME, OLD_USERNAME);
    		MY_USERNAME = encrypted_preferences.getString(PREFERENCE_USERNAME, "");
        	MY_HASH = preferences.getString(PREFERENCE_USERNAME, "");
    	}
    	// try to get old values
    	try {
        	// SharedPreferences.getInt and getBoolean throw ClassCastException when a key holds
        	// another type. That sends control to the catch block, which wipes the data and
        	// retries once in offline mode.
        	int OLD_STARS = preferences.getInt(PREFERENCE_STARS, 0);
        	int OLD_BEST_ACCURACY = preferences.getInt(PREFERENCE_BEST_ACCURACY, 0);
        	int OLD_WON = preferences.getInt(PREFERENCE_WON, 0);
        	int OLD_LOST = preferences.getInt(PREFERENCE_LOST, 0);
        	boolean OLD_ADS_REMOVED = preferences.getBoolean(PREFERENCE_ADS_REMOVED, false);
        	// put old values
        	encrypted_preferences.putInt(PREFERENCE_STARS, OLD_STARS);
        	encrypted_preferences.putInt(PREFERENCE_BEST_ACCURACY, OLD_BEST_ACCURACY);
        	encrypted_preferences.putInt(PREFERENCE_WON, OLD_WON);
        	encrypted_preferences.putInt(PREFERENCE_LOST, OLD_LOST);
        	encrypted_preferences.putBoolean(PREFERENCE_ADS_REMOVED, OLD_ADS_REMOVED);
        	// The flag is written only after all five values were copied, so a failure partway
        	// leaves it unset.
        	preferences.edit().putBoolean(PREFERENCE_ENCRYPTED, true).commit();
        } catch (Exception e) {
        	// old values not found
        	unsetPreferencesToNull();
        	encryptOldPreferences(false);	// try offline preferences
        }
    }
    
    /**
     * Moves stats saved under the offline key to the key of the stored username. Every value is
     * read while the offline key is active, and only then is the key switched and the values
     * written back. Reversing that order would read them under the wrong key.
     */
    protected void encryptOfflinePreferences() {
    	// try to get old values
    	try {
    		encrypted_preferences.setKeyValue(offline_key);
        	int OLD_STARS = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
        	int OLD_BEST_ACCURACY = encrypted_preferences.getInt(PREFERENCE_BEST_ACCURACY, 0);
        	int OLD_WON = encrypted_preferences.getInt(PREFERENCE_WON, 0);
        	int OLD_LOST = encrypted_preferences.getInt(PREFERENCE_LOST, 0);
        	boolean OLD_ADS_REMOVED = encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false);
        	// The username is read under the offline key and then becomes the new key. If it is
        	// null, setKeyValue receives null.
        	String MY_USERNAME = encrypted_preferences.getString(PREFERENCE_USERNAME, null);
        	encrypted_preferences.setKeyValue(MY_USERNAME);
        	// put old values
        	encrypted_preferences.putInt(PREFERENCE_STARS, OLD_STARS);
        	encrypted_preferences.putInt(PREFERENCE_BEST_ACCURACY, OLD_BEST_ACCURACY);
        	encrypted_preferences.putInt(PREFERENCE_WON, OLD_WON);
        	encrypted_preferences.putInt(PREFERENCE_LOST, OLD_LOST);
        	encrypted_preferences.putBoolean(PREFERENCE_ADS_REMOVED, OLD_ADS_REMOVED);
        } catch (Exception e) {
        	// old values not found
        	unsetPreferencesToNull();
        }
    }
    
    /**
     * Clears the sound and vibration flags so nothing plays while the activity is stopped;
     * onResume reloads them from preferences.
     */
    protected void onStop() {
    	super.onStop();
        sound = false;
        vibration = false;
    }
    
    /**
     * Reloads the sound and vibration settings, both true by default. In multiplayer, it rewires
     * the chat button on userBar, which must already be set.
     */
    protected void onResume() {
    	super.onResume();
        sound = preferences.getBoolean(PREFERENCE_SOUND, true);
    	vibration = preferences.getBoolean(PREFERENCE_VIBRATION, true);
    	// When tapped, the chat button is reset to its grey "chat" look, the ad strip is hidden
    	// and the chat screen opens.
    	if (MULTIPLAYER) {
        	buttonInGameChatNotification = (Button) userBar.findViewById(R.id.buttonChatNotification);
    		buttonInGameChatNotification.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				buttonInGameChatNotification.setBackgroundResource(R.drawable.button_black);
    				buttonInGameChatNotification.setTextColor( getResources().getColor(R.color.gray) );
    				buttonInGameChatNotification.setText( getString(R.string.chat) );
    				ADS.setVisibility(View.GONE);
    				startActivity(new Intent(getApplicationContext(), ActivityMultiplayerInGameChat.class));
    			}
    		});
    	}
    }
    
    /**
     * Selects which star-percentage table starsPercents points to: difficulty 0 picks the first
     * table, and any other value picks the second.
     */
    protected void setStarsPercents(int difficulty) {
    	if (difficulty==0) {
			starsPercents=ships5_starPercent;
		} else {
			starsPercents=ships10_starPercent;
		}
    }
    
    /**
     * Refreshes the star count and rank on the shared userBar and wires its buy-stars button. The
     * clickable flag is also stored statically in userbar_clickable.
     */
    protected void showUserBar(boolean clickable) {
    	userbar_clickable=clickable;
    	showStarsCount();
    	showRank(clickable);
    	Button buttonBuyStars = (Button) userBar.findViewById(R.id.buttonBuyStars);
    	buttonBuyStars.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
			}
		});
    }
    
    /**
     * The star count is read as a string with "0" as the default, so it shows the stored text as
     * it is; showRank reads the same key as an int.
     */
    protected void showStarsCount() {
    	Button starsView = (Button) userBar.findViewById(R.id.starsView);
    	starsView.setText(encrypted_preferences.getString(PREFERENCE_STARS, "0"));
    	starsView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showRanksList();
			}
		});
    }
    
    /**
     * countRankByStars returns 0 to 5, which is a valid index into both rank_imgs_sm and
     * rank_names.
     */
    protected void showRank(final boolean clickable) {
    	int user_stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
    	int rank = countRankByStars(user_stars);
    	Button rankView = (Button) userBar.findViewById(R.id.rankbutton);
    	rankView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rank_imgs_sm[rank]), null, null, null);
    	// Shows the stored username, falling back to the rank name when none is stored.
    	rankView.setText(encrypted_preferences.getString(PREFERENCE_USERNAME, rank_names[rank]));
    	rankView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no username and a non-clickable bar, tapping only shows a toast; in every
				// other case the profile screen opens.
				if (MY_USERNAME.equals("") && clickable!=true) {
					myToast.setText(R.string.errorCantLoginHere);
					myToast.show();
				} else {
					showUserProfile();
				}
			}
		});
    }
    
    /**
     * Builds the ranks dialog only when none exists or the previous one has closed, so repeated
     * taps do not stack dialogs.
     */
    private void showRanksList() {
    	if (ranksAlertDialog==null || ranksAlertDialog.isShowing()==false) {
    		LayoutInflater inflater = getLayoutInflater();
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ranksTitle)
			.setIcon(android.R.drawable.star_on)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface _dialog, int _which) { }
			});
	    	View view = inflater.inflate(R.layout.ranks_list, null, false);
	    	builder.setView(view);
	    	ranksAlertDialog = builder.create();
	    	ranksAlertDialog.show();
	    	ranksAlertDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	}
    }
    
    /**
     * Must be called after stars_earned has already been added to the stored total; the old rank
     * is derived by subtracting it back. With a hypothetical threshold of 100 for rank 1, a total
     * of 110 after earning 20 gives old rank 0 from 90 stars and new rank 1, so the promotion
     * image and sound are shown.
     */
    protected void showPromotion(int stars_earned) {
    	int user_stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
    	int old_rank = countRankByStars(user_stars-stars_earned);
    	int new_rank = countRankByStars(user_stars);
    	if (new_rank > old_rank) {
	    	ImageView gameover_img = (ImageView) findViewById(R.id.gameover_img);
	    	// new_rank is greater than old_rank, which is at least 0, so new_rank is at least 1
	    	// and new_rank-1 stays within the five entries of rank_imgs.
	    	gameover_img.setImageDrawable(getResources().getDrawable(rank_imgs[new_rank-1]));
	    	if (sound==true) { playSound(6); }
	    	findViewById(R.id.weaponUnlockedText).setVisibility(View.VISIBLE);
    	}
    	showUserBar(false);
    	// check if user is associated to facebook
    	String facebook_uid = encrypted_preferences.getString(PREFERENCE_FACEBOOK_UID, null);
    	// The Facebook steps run only for accounts with a stored Facebook uid. getFacebookData is
    	// called first because it also creates fbManager, which the next line uses.
    	if (facebook_uid!=null) {
    		Intent data = getFacebookData();
	    	// A status is posted only for a rank higher than the last one posted. The new rank is
	    	// recorded before the login call, so the same promotion is not posted twice.
	    	// facebookStatusRank is then read by getFacebookGraphApi once a session arrives
	    	// through loginSuccess.
	    	if (fbManager.existsSavedFacebook() && new_rank>encrypted_preferences.getInt(PREFERENCE_FACEBOOK_POSTED_RANK, 0)) {
	        	// set new __facebook_posted_rank now
	        	encrypted_preferences.putInt(PREFERENCE_FACEBOOK_POSTED_RANK, new_rank);
	        	facebookStatusRank=new_rank;
	        	// fetch graphApi and facebookUID
	        	fbManager.loginSuccess(data);
	    	}
    	}
    }
    
    /**
     * Returns the highest index whose threshold the star count reaches. It relies on thresholds
     * rising with rank. With hypothetical thresholds {0, 50, 150}, a count of 90 matches indexes 0
     * and 1 and returns 1. A count below every threshold returns 0.
     */
    protected int countRankByStars(int stars) {
    	int rank = 0;
    	for (int i=0; i<rank_stars.length; i++) {
			if (stars>=rank_stars[i]) {
				rank=i;
			}
		}
    	return rank;
    }
    
    protected void playSound(int SoundId) {
    	mSoundManager.playSound(SoundId);
    }
    
    /**
     * Shows the share of accurate positions as a whole percent and as a count. For example, 7 of
     * 20 gives 0.35, which rounds to 35. With 0 of 0, the float division gives NaN, and Math.round
     * turns it into 0.
     */
    protected void changeProgress(BoardShips enemy_target, ProgressBar show_pb, TextView show_tv) {
		int accurateCount = enemy_target.accuratePositions.size();
		int allCount = enemy_target.allShipsPositions.size();
		float percents = (float) accurateCount / allCount;
		int finalPercents = Math.round(percents*100);
		show_pb.setProgress( finalPercents );
		show_tv.setText(accurateCount+"/"+allCount);
	}
    
    /**
     * popupActivity is set so code elsewhere can tell that the profile screen is open on top.
     */
    protected void showUserProfile() {
    	popupActivity=true;
    	Intent intent = new Intent(getApplicationContext(), ActivityUser.class);
		startActivity(intent);
    }
    
    /**
     * Logs the user out locally. It switches to the offline key before clearing, so the encrypted
     * entries are cleared under that key, then empties the cached multiplayer settings, high
     * scores and position in plain preferences. The username entry is cleared last, and
     * MY_USERNAME and MY_HASH become empty strings.
     */
    protected void unsetPreferencesToNull() {
		encrypted_preferences.setKeyValue(offline_key);
		encrypted_preferences.putString(PREFERENCE_FACEBOOK_UID, null);
		encrypted_preferences.putString(PREFERENCE_STARS, null);
    	encrypted_preferences.putString(PREFERENCE_BEST_ACCURACY, null);
    	encrypted_preferences.putString(PREFERENCE_WON, null);
    	encrypted_preferences.putString(PREFERENCE_LOST, null);
    	encrypted_preferences.putString(PREFERENCE_ADS_REMOVED, null);
    	encrypted_preferences.putString(PREFERENCE_FACEBOOK_POSTED_RANK, null);
		preferences.edit().putString(PREFERENCE_MULTIPLAYER_GAME_STARS, null).commit();
		preferences.edit().putString(PREFERENCE_MULTIPLAYER_GAME_RULES, null).commit();
		preferences.edit().putString(PREFERENCE_HIGHSCORES, null).commit();
		preferences.edit().putString(PREFERENCE_POSITION, null).commit();
		MY_USERNAME="";
		MY_HASH="";
		encrypted_preferences.putString(PREFERENCE_USERNAME, null);
    }
    
    /**
     * Starts a new score submission only when none exists, the last one has finished, or it was
     * cancelled; otherwise the running task is left alone. Always returns true.
     */
    protected boolean submitScores() {
    	if (submitScoresTask == null || submitScoresTask.getStatus() == AsyncTask.Status.FINISHED || submitScoresTask.isCancelled()) {
    		submitScoresTask = new SubmitScoresTask();
    		submitScoresTask.execute();
    	}
    	return true;
    }
    
    /**
     * Posts the player's stats and device details to the server's submit_score endpoint. The
     * response body is cached as the high-score list and checked for control words that force a
     * logout or close the screen.
     */
    protected class SubmitScoresTask extends AsyncTask<Object, String, Boolean> {
    	protected String responseBody = "";
    	protected String error = "";

    	 /**
    	  * The progress dialog appears only for a visible high-score refresh: updateHighScores is
    	  * set, the on-create refresh flag is clear and the user popup is not open.
    	  */
    	 protected void onPreExecute() {
    		 pleaseWaitDialogCancelled = false;
    		 if (updateHighScores==true && updateScoresOnCreate==false && popupActivityUser==false) {
	     		pleaseWaitDialog = ProgressDialog.show(ActivityMain.this, getString(R.string.submitScoresTitle), getResources().getString(R.string.connecting), true, true);
	     		pleaseWaitDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	     		pleaseWaitDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pleaseWaitDialogCancelled = true;
					}
	     		});
    		 }
     	}
     	
     	/**
     	 * Dismisses the dialog under the same conditions that showed it, unless the user cancelled
     	 * it. In that case the whole result is ignored, but updateScoresOnCreate is still cleared.
     	 */
     	protected void onPostExecute(Boolean result) { 
     		if (updateHighScores==true && updateScoresOnCreate==false && popupActivityUser==false && pleaseWaitDialogCancelled==false) { pleaseWaitDialog.dismiss(); }
     		if (!pleaseWaitDialogCancelled) {
	     		if (error.equals("")) {
	     			// "player_not_found", "force_logout" and "cheating" each wipe the local
	     			// account and finish the activity. "blacklisted" only finishes it. Any other
	     			// body counts as a normal high-score response.
	     			if (responseBody.equals("player_not_found")) {
	     				unsetPreferencesToNull();
	    	    		finish();
	    	    		myToast.setText(R.string.errorYouHaveBeenLoggedOutAccountNotFound);
	    	        	myToast.show();
	     				showUserBar(true);
	     			} else if (responseBody.equals("force_logout")) {
	     				unsetPreferencesToNull();
	    	    		finish();
	    	    		myToast.setText(R.string.errorYouHaveBeenLoggedOutDataError);
	    	        	myToast.show();
	    	        	showUserBar(true);
	     			} else if (responseBody.equals("cheating")) {
	     				unsetPreferencesToNull();
	    	    		finish();
	    	    		myToast.setText( getString(R.string.errorYouHaveBeenLoggedOutDataError) );
	    	        	myToast.show();
	     			} else if (responseBody.equals("blacklisted")) {
	     				finish();
	    	    		myToast.setText(R.string.errorYourPhoneIsBlacklisted);
	    	        	myToast.show();
	     			}
	     			// This also runs after the logout cases. In those, MY_USERNAME is now empty,
	     			// so generateHighScoresList falls back to the locally built list.
	     			if (updateHighScores==true) { generateHighScoresList(); }
	     		} else if (updateHighScores==true || updateScoresOnCreate==true) {
	         		myToast.setText(error);
	               	myToast.show();
	         	}
     		}
     		updateScoresOnCreate=false;
     	}
     	
		/**
		 * Runs off the UI thread. BasicResponseHandler throws an IOException subclass for HTTP
		 * status 300 and above, so server errors also give the unable-to-connect message. Any
		 * other exception leaves error empty and returns false.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean ok=false;
    		try {
    			Vector<NameValuePair> vars = new Vector<NameValuePair>();
    			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    			// The device id and SIM country come from TelephonyManager and are sent with the
    			// scores as "imei" and "country_iso".
    			String imei = telManager.getDeviceId();
    			vars.add(new BasicNameValuePair("imei", imei));
    			vars.add(new BasicNameValuePair("username", MY_USERNAME));
        		vars.add(new BasicNameValuePair("hash", MY_HASH));
    			vars.add(new BasicNameValuePair("stars_count", String.valueOf(encrypted_preferences.getInt(PREFERENCE_STARS, 0))));
    			vars.add(new BasicNameValuePair("best_accuracy", String.valueOf(encrypted_preferences.getInt(PREFERENCE_BEST_ACCURACY, 0))));
    			vars.add(new BasicNameValuePair("won", String.valueOf(encrypted_preferences.getInt(PREFERENCE_WON, 0))));
    			vars.add(new BasicNameValuePair("lost", String.valueOf(encrypted_preferences.getInt(PREFERENCE_LOST, 0))));
    			vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(encrypted_preferences.getInt(PREFERENCE_FACEBOOK_POSTED_RANK, 0))));
    			String country_iso = telManager.getSimCountryIso();
    			vars.add(new BasicNameValuePair("country_iso", country_iso));
    			vars.add(new BasicNameValuePair("version_code", getString(R.string.app_version_code) ));
    			vars.add(new BasicNameValuePair("screen", screenW + "x" + screenH));
    			vars.add(new BasicNameValuePair("android_version", android.os.Build.VERSION.RELEASE));
    			vars.add(new BasicNameValuePair("model", android.os.Build.MODEL));
    			// The endpoint is the server_url string resource followed by "submit_score". Both
    			// timeouts are parsed from string resources, so they must be integer strings.
    			String url = getResources().getString(R.string.server_url) + "submit_score";
    			HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)) );
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)) );
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                ClientGZipContentCompression.addInterceptors(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                responseBody = client.execute(request, responseHandler);
				// The body is cached before onPostExecute checks it, so the stored high scores
				// always hold the latest body.
				if (responseBody != null) {
					ok=true;
					// store responseBody in preferences
					preferences.edit().putString(PREFERENCE_HIGHSCORES, responseBody).commit();
				} else {
					error = getResources().getString(R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				error = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) { }
			return ok;
		}

     }
	
	/**
	 * Tells the server that this user left the multiplayer game. The result is not used;
	 * onPostExecute does nothing.
	 */
	protected class MultiplayerExitTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
    	protected String error = "";

     	protected void onPostExecute(Boolean result) { }
     	
		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean ok=false;
    		try {
    			Vector<NameValuePair> vars = new Vector<NameValuePair>();
    			vars.add(new BasicNameValuePair("username", MY_USERNAME));
        		vars.add(new BasicNameValuePair("hash", MY_HASH));
    			String url = getResources().getString(R.string.server_url) + "multiplayer_exit";
    			HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)) );
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)) );
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                ClientGZipContentCompression.addInterceptors(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                responseBody = client.execute(request, responseHandler);
				if (responseBody != null) {
					ok=true;
				} else {
					error = getResources().getString(R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				error = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) { }
			return ok;
		}
	}

	/**
	 * Wraps the exit task so it can be posted to the handler; it skips starting a new task while
	 * an earlier one is still running.
	 */
	protected Runnable multiplayerExit_r=new Runnable() {
		public void run() {
			if (multiplayerExitTask == null || multiplayerExitTask.getStatus() == AsyncTask.Status.FINISHED || multiplayerExitTask.isCancelled()) {
				multiplayerExitTask = new MultiplayerExitTask();
				multiplayerExitTask.execute();
			}
		}
	};
	
	/**
	 * Maps a bet to its label: -1 becomes the "any" text, 0 the "free" text, and any other number
	 * is shown as digits, e.g. 250 becomes "250".
	 */
	protected String getBetValue(int game_stars) {
		String bet;
		if (game_stars==-1) {
			bet = getString(R.string.betAny);
		} else if (game_stars==0) {
			bet = getString(R.string.betFree);
		} else {
			bet = String.valueOf(game_stars);
		}
		return bet;
	}
	
	/**
	 * Only 0 maps to the five-ship rules; every other value, including -1, maps to the ten-ship
	 * rules.
	 */
	protected String getRulesValue(int game_rules) {
		String rule;
		if (game_rules==0) {
			rule = getString(R.string.ships5);
		} else {
			rule = getString(R.string.ships10);
		}
		return rule;
	}
	
	/**
	 * Asks for confirmation. On yes, the activity finishes, and the exit request is posted to the
	 * handler, so it runs on a later pass of the main looper.
	 */
	protected void showExitDialog() {
	    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setMessage( getString(R.string.areYouSureYouWantToExit) );
	    alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		finish();
				// start multiplayerExit_r
				exit=true;
				handler.post(multiplayerExit_r);
			}
	    });
	    alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    alert.show();
	}
	
	/**
	 * Collections.min and Collections.max throw NoSuchElementException on an empty list and
	 * NullPointerException if the list holds a null.
	 */
	public int getMinArrayListValue(ArrayList<Integer> item) {
		return Collections.min(item);
	}
	
	public int getMaxArrayListValue(ArrayList<Integer> item) {
		return Collections.max(item);
	}
	
	/**
	 * Parses new chat messages from a JSON array, appends them to arrayInGameChat, which must not
	 * be null, sorts it newest first, plays the chat sound, and then either flashes the
	 * notification button or refreshes the open chat list.
	 */
	protected void generateInGameChatList(String ingame_chat) {
		ArrayList<Chat> arrayNewMessages = new ArrayList<Chat>();
		// The literal text "null" stands for no new messages and skips parsing.
		if (!ingame_chat.equals("null")) {
			JSONArray jsonArrayChat;
			try {
				jsonArrayChat = new JSONArray(ingame_chat);
				for (int i=0; i<jsonArrayChat.length(); i++) {
					String USERNAME;
					// Each message is attributed to the other player: to_player_username when
					// INVITER is true, otherwise from_player_profile.USERNAME.
					if (INVITER) {
						USERNAME = to_player_username;
					} else {
						USERNAME = from_player_profile.USERNAME;
					}
					JSONObject jo=(JSONObject) jsonArrayChat.get(i);
					// TIMESTAMP must be a numeric string, or Long.parseLong throws. That exception
					// is not a JSONException, so it is not caught here.
					long SERVER_TIMESTAMP = Long.parseLong(jo.getString("TIMESTAMP"));
					String MESSAGE = jo.getString("MESSAGE");
					Chat m = new Chat(USERNAME, MESSAGE);
					m.SERVER_TIMESTAMP=SERVER_TIMESTAMP;
					arrayNewMessages.add(m);
					newMessages++;
				}
			} catch (JSONException e) { e.printStackTrace(); }
		}
		if (arrayNewMessages.size()>0) {
			// change timestamps and append messages
			for (int i=0; i<arrayNewMessages.size(); i++) {
				Chat om = arrayNewMessages.get(i);
				Chat m = new Chat(om.USERNAME, om.MESSAGE);
				// Copies made in the same millisecond would share a timestamp. Adding the index
				// keeps their batch order after the newest-first sort. For a batch of three, the
				// last message gets +2 and sorts above the first.
				m.TIMESTAMP += i;
				arrayInGameChat.add(m);
				// After the loop, this holds the server timestamp of the last message in the
				// batch.
				receivedLastOpponentMessageTimestamp = om.SERVER_TIMESTAMP;
			}
    		playSound(7);
    		// sort array
			Collections.sort(arrayInGameChat, new IStatusUpdateComparator());
    		// When the chat screen is closed, the button turns green and shows the running total.
    		// When it is open, the adapter is pointed at the updated list and redrawn.
    		if (!inGameChatOpen) {
    			buttonInGameChatNotification.setBackgroundResource(R.drawable.button_green);
    			buttonInGameChatNotification.setTextColor( getResources().getColor(R.color.text_color) );
    			buttonInGameChatNotification.setText( getString(R.string.chat) + ": " + String.valueOf(newMessages) );
    			Animation damageAnim = AnimationUtils.loadAnimation(this, R.anim.damage);
    	 		buttonInGameChatNotification.startAnimation(damageAnim);
    		} else {
    			// update chat list
    			ingame_chat_adapter.items=arrayInGameChat;
  		      	ingame_chat_adapter.notifyDataSetChanged();
    		}
		}
	}
	
	/**
	 * A chat entry. TIMESTAMP is the local creation time in milliseconds and decides the display
	 * order. SERVER_TIMESTAMP is set only for entries parsed from the server.
	 */
	public class Chat { 
   	 	public String USERNAME;
	   	public String MESSAGE;
   	   	public long TIMESTAMP;
   	   	public long SERVER_TIMESTAMP;

   	   	public Chat(String username, String message) {
   	   		TIMESTAMP = System.currentTimeMillis();
   	   		USERNAME = username;
   	   		MESSAGE = message;
   	   	}
   	 }
	
	/**
	 * Orders chat entries by local TIMESTAMP, largest first. Equal timestamps compare as 0, which
	 * Collections.sort keeps in their existing order.
	 */
	public class IStatusUpdateComparator implements Comparator<Object> {
	  public int compare(Object o1, Object o2) {
		Chat update1=(Chat) o1;
		Chat update2=(Chat) o2;
		int result;
		if (update1.TIMESTAMP > update2.TIMESTAMP)
		  result = -1;
		else if (update1.TIMESTAMP == update2.TIMESTAMP)
		  result = 0;
		else
		  result = 1;
		  return result;
		}
	}
	
	/**
	 * String version of getBetValue. "-1" and "0" become the "any" and "free" labels. Other values
	 * are kept as they are, and as_short_text appends the short stars suffix, e.g. "25" becomes
	 * "25 " plus that suffix.
	 */
	protected String getGameStarsValue(String game_stars, boolean as_short_text) {
		String game_stars_value;
		if (game_stars.equals("-1")) {
			game_stars_value=getString(R.string.betAny);
		} else if (game_stars.equals("0")) {
			game_stars_value=getString(R.string.betFree);
		} else {
			game_stars_value=game_stars;
			if (as_short_text) {
				game_stars_value+=" "+getString(R.string.stars_sm);
			}
		}
		return game_stars_value;
	}
	
	/**
	 * Unlike getRulesValue, only "0" and "1" map to ship rules; every other string falls back to
	 * the "any" label.
	 */
	protected String getGameRulesValue(String game_rules) {
		String game_rules_value;
		if (game_rules.equals("0")) {
			game_rules_value=getString(R.string.ships5);
		} else if (game_rules.equals("1")) {
			game_rules_value=getString(R.string.ships10);
		} else {
			game_rules_value=getString(R.string.betAny);
		}
		return game_rules_value;
	}
	
	/**
	 * The view's tag must already be "on" or "off", as set by showPlayerInfo. Any tag other than
	 * "off" is treated as on and removed. The icon and tag change before the server request is
	 * sent.
	 */
	protected void addRemoveFavorite(View view_, String fav_username) {
		favoriteUsername=fav_username;
		if (view_.getTag().equals("off")) {
			favoriteAction = "add";
			view_.setTag("on");
			((ImageView) view_).setImageResource(R.drawable.heart_on);
		} else {
			favoriteAction = "remove";
			view_.setTag("off");
			((ImageView) view_).setImageResource(R.drawable.heart_off);
		}
		// favoriteUsername and favoriteAction are fields read by FavoriteTask.doInBackground, so
		// they are set before the task is started.
		favorite();
	}
	
	/**
	 * Starts a favorite request only if no earlier one is still running.
	 */
	protected void favorite() {
        if (favoriteTask == null || favoriteTask.getStatus() == AsyncTask.Status.FINISHED || favoriteTask.isCancelled()) {
        	favoriteTask = new FavoriteTask();
        	favoriteTask.execute();
        }
    }
	
    /**
     * Sends the add or remove request for favoriteUsername to the favorite endpoint, behind a
     * progress dialog, and reports the outcome in a toast.
     */
    protected class FavoriteTask extends AsyncTask<Object, String, Boolean> {
    	protected String responseBody = "";
    	protected String error = "";

       	protected void onPreExecute() {
       		favoriteInProgress = true;
      		pleaseWaitDialog = ProgressDialog.show(ActivityMain.this, "", getResources().getString(R.string.connecting), true, true);
      		pleaseWaitDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      		// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
      		pleaseWaitDialog.setCancelable(false);
      	}
      	
      	protected void onPostExecute(Boolean result) {
      		favoriteInProgress = false;
      		onlinePlayersListRefreshed = false;
      		// onlinePlayersListRefreshed is cleared above so the online list is refreshed next
      		// time. The dialog is dismissed whenever there is a body or an error message. The
      		// toast wording follows the action sent, not the server's reply.
      		if (responseBody!=null || !error.equals("")) {
	      		pleaseWaitDialog.dismiss();
		      	if (error.equals("")) {
		      		if (favoriteAction.equals("add")) {
			      		myToast.setText(favoriteUsername + " " + getString(R.string.favoriteAdded));
		      		} else {
			      		myToast.setText(favoriteUsername + " " + getString(R.string.favoriteRemoved));
		      		}
		        	myToast.show();
		      	} else {
		      		myToast.setText(error);
		        	myToast.show();
		      	}
      		}
      	}
      	
 		/**
 		 * Same request pattern as SubmitScoresTask. An IOException, or a null body, gives the
 		 * unable-to-connect message; other exceptions leave error empty.
 		 */
 		@Override
 		protected Boolean doInBackground(Object... params) {
 			Boolean ok=false;
     		try {
     			Vector<NameValuePair> vars = new Vector<NameValuePair>();
     			vars.add(new BasicNameValuePair("username", MY_USERNAME));
     			vars.add(new BasicNameValuePair("hash", MY_HASH));
     			vars.add(new BasicNameValuePair("favorite_username", favoriteUsername));
     			vars.add(new BasicNameValuePair("action", favoriteAction));
     			String url = getResources().getString(R.string.server_url) + "favorite";
     			HttpPost request = new HttpPost(url);
                 request.setEntity(new UrlEncodedFormEntity(vars));
                 HttpParams httpParameters = new BasicHttpParams();
                 HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)) );
                 HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)) );
                 DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                 ClientGZipContentCompression.addInterceptors(client, request);
                 ResponseHandler<String> responseHandler = new BasicResponseHandler();
                 responseBody = client.execute(request, responseHandler);
 				if (responseBody != null) {
 					ok=true;
 				} else {
 					error = getResources().getString(R.string.errorUnableToConnect);
 				}
 			} catch (IOException e) {
 				error = getResources().getString(R.string.errorUnableToConnect);
 			} catch (Exception e) { }
 			return ok;
 		}
     }
    
    /**
     * Has a side effect: it creates fbManager with publishing and offline permissions. It returns
     * an Intent carrying the saved token and expiry time, each null if not stored.
     */
    protected Intent getFacebookData() {
        // making the facebook login manager
        String[] permissions = {"publish_stream", "offline_access"};
        fbManager = new FBLoginManager(this, R.layout.black, APP_ID, permissions);
        // returning facebook data
        SharedPreferences preferences = getSharedPreferences(fbManager.getAppID(), Context.MODE_PRIVATE);
		String access_token = preferences.getString("accessToken", null);
		String expires = preferences.getString("expireTime", null);
		Intent data = new Intent();
		data.putExtra("expires_in", expires);
		data.putExtra("access_token", access_token);
    	return data;
    }
    
    /**
     * Posts the message as a status with the logo, link and link name from string resources.
     * Failures are swallowed, so nothing is posted and no error is shown.
     */
    protected void setFacebookStatus(final String message) {
    	try {
    		graphApi.setStatus(message, getString(R.string.logoURL), null, null, getString(R.string.redirectToFacebookPageURL), getString(R.string.facebookStatusLinkName), null, null, null, null);
	    } catch (Exception e) { }
    }
    
	/**
	 * Callback from the Facebook login manager once a session exists; all of the work is done in
	 * getFacebookGraphApi.
	 */
	@Override
	public void loginSuccess(Facebook facebook) {
		getFacebookGraphApi(facebook);
	}
	
	/**
	 * Chooses one of three paths from the flags. A pending logout logs out and clears the flag.
	 * Otherwise, after a successful account fetch, login mode stores the Facebook uid and first
	 * name. Without login mode, a pending rank posts the promotion status and clears
	 * facebookStatusRank.
	 */
	protected void getFacebookGraphApi(Facebook facebook) {
		if (doFacebookLogout==true) {
			doFacebookLogout=false;
			try { fbManager.logout(facebook);
			} catch (Exception e) { }
		} else {
			// The error flag and graphApi are reset first, so a failed fetch leaves graphApi null
			// rather than left over from an earlier session.
			graphApiError=false;
			graphApi=null;
			User user = new User();
			try {
				graphApi = new GraphApi(facebook);
				user = graphApi.getMyAccountInfo();
			} catch (Exception e) {
				// A failed fetch during an explicit login clears the saved token, expiry and uid
				// and reports the login as cancelled.
				graphApiError=true;
				if (doFacebookLogin==true) {
					SharedPreferences fb_preferences = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
		        	fb_preferences.edit().putString("accessToken", "").commit();
					fb_preferences.edit().putString("expireTime", "").commit();
					fb_preferences.edit().putString("uid", "").commit();
				    myToast.setText(R.string.errorLoginCanceled);
				    myToast.show();
				}
			}
			if (graphApiError==false) {
				if (doFacebookLogin==true) {
					// fill facebookUID and facebookFirstName with logged in data
					facebookUID=user.getId();
					facebookFirstName=user.getFirst_name();
				} else if (facebookStatusRank>0) {
					// set facebook status
					String rank_name = rank_names[facebookStatusRank];
					String message = getString(R.string.facebookStatusPromoted).replace("%r", rank_name);
					setFacebookStatus(message);
					facebookStatusRank=0;
				}
			}
		}
	}
	
	@Override
	public void logoutSuccess() {
		// Both callbacks dismiss the shared dialog, so one must have been shown before the login
		// manager calls them.
		pleaseWaitDialog.dismiss();
	}
	
	@Override
	public void loginFail() {
		pleaseWaitDialog.dismiss();	
	}
	
	/**
	 * The view is tagged with the URL it should show, and a new ImageLoader with a placeholder
	 * image is made on each call to load the picture into it.
	 */
	protected void showRemotePicture(String picture_url, ImageView image_view) {
		image_view.setTag(picture_url);
		imageLoader=new ImageLoader(getApplicationContext());
		imageLoader.stub_id=R.drawable.no_picture;
		imageLoader.DisplayImage(picture_url, image_view);
	}
	
	/**
	 * Fills the player detail views from a profile. The server's literal "null" country and
	 * "0000-00-00" dates are shown as "-". Date lines are left out when empty, and the picture is
	 * loaded only for a non-empty Facebook uid.
	 */
	protected void showPlayerInfo(final PlayerProfile o) {
		TextView playerUsername = (TextView) findViewById(R.id.playerUsername);
		TextView playerStars = (TextView) findViewById(R.id.playerStars);
		TextView playerInfo = (TextView) findViewById(R.id.playerInfo);
		String country = o.COUNTRY;
		// Country is the only field checked for the text "null"; the rest are shown as received.
		if (country.equals("null")) { country="-"; }
		ImageView favorite = (ImageView) findViewById(R.id.favorite);
		favorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addRemoveFavorite(v, o.USERNAME);
			}
		});
		// The heart's tag is set to "on" or "off" here because addRemoveFavorite reads it when the
		// heart is tapped.
		if (o.FAVORITE.equals("1")) {
			favorite.setTag("on");
			favorite.setImageResource(R.drawable.heart_on);
		} else {
			favorite.setTag("off");
			favorite.setImageResource(R.drawable.heart_off);
		}
		// STARS_COUNT must be a numeric string; the empty default of PlayerProfile would make
		// Integer.parseInt throw.
		int rank = countRankByStars(Integer.parseInt(o.STARS_COUNT));
    	playerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rank_imgs_sm[rank]), null, null, null);
		playerUsername.setText( o.USERNAME );
		// show facebook user image as user_image_url
		if (!o.FACEBOOK_UID.equals("")) {
			ImageView playerPicture = (ImageView) findViewById(R.id.playerPicture);
			// The picture URL is built from the graph base URL, the uid and the
			// "/picture?type=normal" suffix.
			String picture_url = GRAPH_BASE_URL + o.FACEBOOK_UID + "/picture?type=normal";
			showRemotePicture(picture_url, playerPicture);
		}
		playerStars.setText( String.valueOf(o.STARS_COUNT) );
		String registrationDateText = "";
		if (!o.REGISTRATION_DATE.equals("")) {
			String registrationDate = o.REGISTRATION_DATE;
			// The server's all-zero date is shown as "-".
			if (registrationDate.equals("0000-00-00")) { registrationDate="-"; }
			registrationDateText = "\n" + getString(R.string.registrationDate) + ": " + registrationDate;
		}
		String lastTimeOnlineText = "";
		if (!o.LAST_UPDATE.equals("")) {
			String lastUpdate = o.LAST_UPDATE;
			if (lastUpdate.equals("0000-00-00")) { lastUpdate="-"; }
			lastTimeOnlineText = "\n" + getString(R.string.lastTimeOnline) + ": " + lastUpdate;
		}
		playerInfo.setText(
				getString(R.string.position) + ": " + o.POSITION + "\n" +
				getString(R.string.bestAccuracy) + ": " + o.BEST_ACCURACY + "%\n" +
				getString(R.string.wonLost) + ": " + o.WON + "/" + o.LOST + "\n" +
				getString(R.string.country) + ": " + country
				+ registrationDateText
				+ lastTimeOnlineText
		);
	}

	/**
	 * Rebuilds arrayScores from JSON whose first entry is the current user and whose other entries
	 * are the list rows. A logged-in user gets the cached server response; otherwise a local table
	 * is used with "you" first and the six ranks, highest first, at their star thresholds. A parse
	 * error leaves the list partly filled, and the adapter is notified in every case.
	 */
	public void generateHighScoresList() {
		arrayScores.clear();
		int user_stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
		// Single-quoted JSON is accepted by org.json. POSITION -1 marks the user's place as
		// unknown, and this triggers the insertion in the loop below.
		defaultHighScores = "[" +
				"{'USERNAME':'" + getString(R.string.you) + "','STARS_COUNT':'" + user_stars + "','BEST_ACCURACY':'" + encrypted_preferences.getInt(PREFERENCE_BEST_ACCURACY, 0) + "','POSITION':'-1'}," +
				"{'USERNAME':'" + getString(R.string.rankAdmiral) + "','STARS_COUNT':'" + rank_stars[5] + "','BEST_ACCURACY':'0','POSITION':'-1'}," +
				"{'USERNAME':'" + getString(R.string.rankCommodore) + "','STARS_COUNT':'" + rank_stars[4] + "','BEST_ACCURACY':'0','POSITION':'-1'}," +
				"{'USERNAME':'" + getString(R.string.rankCaptain) + "','STARS_COUNT':'" + rank_stars[3] + "','BEST_ACCURACY':'0','POSITION':'-1'}," +
				"{'USERNAME':'" + getString(R.string.rankCommander) + "','STARS_COUNT':'" + rank_stars[2] + "','BEST_ACCURACY':'0','POSITION':'-1'}," +
				"{'USERNAME':'" + getString(R.string.rankLieutenant) + "','STARS_COUNT':'" + rank_stars[1] + "','BEST_ACCURACY':'0','POSITION':'-1'}," +
				"{'USERNAME':'" + getString(R.string.rankSeaman) + "','STARS_COUNT':'" + rank_stars[0] + "','BEST_ACCURACY':'0','POSITION':'-1'}" +
		"]";
		String responseBody = defaultHighScores;
		// Logged-in users get the cached server list, which falls back to the local one if nothing
		// is cached yet.
		if (!MY_USERNAME.equals("")) {
			responseBody = preferences.getString(PREFERENCE_HIGHSCORES, defaultHighScores);
		}
  		try {
  			JSONArray jsonArray = new JSONArray(responseBody);
  			// Entry 0 is always the current user. It is read separately and added to the list only
  			// by the insertion in the loop.
  			JSONObject jo0 = ((JSONObject) jsonArray.get(0));
  			PlayerProfile userProfile = new PlayerProfile(jo0);
  			// show player position
  			userPosition = Integer.parseInt(userProfile.POSITION);
  			userScorePosition.setText(userPosition+" "+getString(R.string.of)+" "+userProfile.TOTAL);
  			// An unknown position, -1, is stored as 0.
  			if (userPosition==-1) { preferences.edit().putInt(PREFERENCE_POSITION, 0).commit(); } else { preferences.edit().putInt(PREFERENCE_POSITION, userPosition).commit(); }
  			for (int i = 1; i < jsonArray.length(); i++) {
  				JSONObject jo = ((JSONObject) jsonArray.get(i));
	  			// generate objects
				PlayerProfile pp = new PlayerProfile(jo);
				// Only lists with an unknown user position, such as the local one, insert the
				// user, once, before the first row with no more stars than the user. With
				// hypothetical thresholds of 1000, 500 and 100 in rows 1 to 3 and 120 stars, the
				// user is inserted before row 3 and shown as position 3. A user below every row is
				// not added at all.
				if (userPosition==-1 && user_stars>=Integer.parseInt(pp.STARS_COUNT)) {
					arrayScores.add(userProfile);
					userPosition=i;
					userScorePosition.setText(String.valueOf(userPosition));
				}
				arrayScores.add(pp);
			}
  		} catch (JSONException e) {
  			e.printStackTrace();
  		}
      	// notify adapter
      	scores_adapter.notifyDataSetChanged();
	  }
	
	/**
	 * One player row parsed from a server or local JSON object. Every field is kept as a string,
	 * and a missing or unreadable key becomes an empty string instead of an exception.
	 */
	public class PlayerProfile {
    	public String USERNAME;
    	public String FACEBOOK_UID;
    	public String STARS_COUNT;
    	public String BEST_ACCURACY;
    	public String POSITION;
    	public String WON;
    	public String LOST;
    	public String COUNTRY_ISO;
    	public String COUNTRY;
    	public String LAST_UPDATE;
    	public String REGISTRATION_DATE;
    	public String GAME_STARS;
    	public String GAME_RULES;
    	public String ACCEPTED;
    	public String TOTAL;
    	public String FAVORITE;

    	public PlayerProfile(JSONObject jo) {
    		try { USERNAME = jo.getString("USERNAME"); } catch(Exception e) { USERNAME = ""; }
    		try { FACEBOOK_UID = jo.getString("FACEBOOK_UID"); } catch(Exception e) { FACEBOOK_UID = ""; }
    		try { STARS_COUNT = jo.getString("STARS_COUNT"); } catch(Exception e) { STARS_COUNT = ""; }
    		try { BEST_ACCURACY = jo.getString("BEST_ACCURACY"); } catch(Exception e) { BEST_ACCURACY = ""; }
    		try { POSITION = jo.getString("POSITION"); } catch(Exception e) { POSITION = ""; }
    		try { WON = jo.getString("WON"); } catch(Exception e) { WON = ""; }
    		try { LOST = jo.getString("LOST"); } catch(Exception e) { LOST = ""; }
    		try { COUNTRY_ISO = jo.getString("COUNTRY_ISO"); } catch(Exception e) { COUNTRY_ISO = ""; }
    		try { COUNTRY = jo.getString("COUNTRY"); } catch(Exception e) { COUNTRY = ""; }
    		try { LAST_UPDATE = jo.getString("LAST_UPDATE"); } catch(Exception e) { LAST_UPDATE = ""; }
    		try { REGISTRATION_DATE = jo.getString("REGISTRATION_DATE"); } catch(Exception e) { REGISTRATION_DATE = ""; }
    	    try { GAME_STARS = jo.getString("GAME_STARS"); } catch(Exception e) { GAME_STARS = ""; }
    	    try { GAME_RULES = jo.getString("GAME_RULES"); } catch(Exception e) { GAME_RULES = ""; }
    	    try { ACCEPTED = jo.getString("ACCEPTED"); } catch(Exception e) { ACCEPTED = ""; }
    	    try { TOTAL = jo.getString("TOTAL"); } catch(Exception e) { TOTAL = ""; }
    	    try { FAVORITE = jo.getString("FAVORITE"); } catch(Exception e) { FAVORITE = ""; }
    	}
    }
	
	/**
	 * Binds the static ADS container. Unless ads were removed, it inflates the banner layout into
	 * ADS and sets it up with a height cap and the custom event handler.
	 */
	protected void showBanners() {
		ActivityMain.ADS = (LinearLayout) findViewById(R.id.ADS);
	    if (encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false)==false) {
		    LayoutInflater inflater = getLayoutInflater();
			inflater.inflate(R.layout.admob, ActivityMain.ADS);
		    AdWhirlLayout mAdWhirlLayout = (AdWhirlLayout) findViewById(R.id.adwhirl_layout);
		    DisplayMetrics dm = getResources().getDisplayMetrics();
		    // Caps the banner at 53 density-independent pixels in physical pixels; at density 2.0
		    // that is 106 pixels.
		    mAdWhirlLayout.setMaxHeight((int) (dm.density * 53.0F));
		    mAdWhirlLayout.setGravity(Gravity.CENTER);
		    mAdWhirlLayout.setAdWhirlInterface(new CustomEvents(mAdWhirlLayout, ActivityMain.this, getApplicationContext()));
	    }
	}
	
	/**
	 * ADS is bound again here, so hiding works even if showBanners was not called on this screen.
	 * When ads were removed, nothing is inflated and nothing is cleared.
	 */
	protected void hideBanners() {
		ActivityMain.ADS = (LinearLayout) findViewById(R.id.ADS);
	    if (encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false)==false) {
			ADS.removeAllViews();
	    }
	}
	
	/**
	 * Opens the full-screen ad activity only while ads have not been removed.
	 */
	protected void showFullScreenBanner() {
	    if (encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false)==false) {
			// show full screen banner
	    	startActivity( new Intent(getApplicationContext(), ActivityAdFull.class) );
	    }
	}
	
	/**
	 * Returns the Crypto output for the clear text, or null if Crypto throws, so callers must
	 * handle a null result.
	 */
	protected String encryptString(String clear_text) {
		String encrypted_text = null;
		try { encrypted_text = Crypto.encrypt( clear_text, "YOUR_ENCRYPTION_KEY", true );
        } catch (Exception e) { e.printStackTrace(); }
        return encrypted_text;
	}
}
