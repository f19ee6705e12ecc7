/*
 * Base activity for the game's screens. onCreate fills shared static state: preferences, the keyed
 * user store, rank names, star thresholds, screen size, sounds and the vibrator. The helpers here
 * read that state to draw the bottom bar, ranks, stars, rankings, chat, invites and player
 * details. Network calls run in AsyncTasks that post form fields to paths under the server_url
 * resource, then report back on the UI thread through outer fields such as progressDialog, toast
 * and userCancelled. Most fields are static, so every instance shares them; bottomLayout,
 * positionView, scoresAdapter, chatAdapter, chatMessages and rankingList are not assigned here and
 * must be set before the methods that use them run.
 */
package syrelix.shipcombat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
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

import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import syrelix.shipcombat.multiplayer.ActivityMultiplayerInGameChat;
import syrelix.shipcombat.multiplayer.ActivityMultiplayerReceivedInvites;
import syrelix.shipcombat.net.CryptoUtil;
import syrelix.shipcombat.net.EncryptedPrefs;
import syrelix.shipcombat.net.RequestSigner;
import syrelix.shipcombat.tasks.ServerRequestTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Activity implements LoginListener {

	public static String logTag = "ShipCombat";

	/**
	 * One dialog reference shared by SubmitScoreTask, FavoriteTask and the login callbacks, so a
	 * newer task's dialog replaces the reference to an older one.
	 */
	public ProgressDialog progressDialog;
	/**
	 * A single Toast reused by calling setText then show, so a new message replaces the shown text
	 * instead of queuing another toast.
	 */
	public static Toast toast;
	public ImageView pictureView;
	public static TextView positionView;
	public static ActivityScores.ScoresAdapter scoresAdapter;
	/**
	 * Set from the display metrics in onCreate and sent with each score submission as
	 * "widthxheight".
	 */
	public static int screenWidth, screenHeight;
	public static ActivityMultiplayerReceivedInvites.InvitesAdapter invitesAdapter;
	public static ActivityMultiplayerInGameChat.ChatAdapter chatAdapter;
	public static ArrayList<ChatMessage> chatMessages;
	public static LinearLayout bottomLayout;
	/**
	 * The last value passed to setupButtons.
	 */
	public static boolean clickable;
	/**
	 * Preferences accessed through EncryptedPrefs. checkLogin, saveStats and logout call setKey to
	 * switch it between the offline key "seaman_offline" and the stored username, and each later
	 * read or write goes through whichever key was set last.
	 */
	public static EncryptedPrefs userStore;

	/**
	 * loginHash is the raw prefs value under usernameKey, read without userStore, and is sent as
	 * "hash" with every server request.
	 */
	protected static String offlineName, loginHash;
	public static SharedPreferences prefs;
	
	protected static PlayerInfo currentPlayer, opponentPlayer;
	/**
	 * Settings of the multiplayer game in progress.
	 */
	protected static int multiplayerGameStars, multiplayerGameRules, multiplayerGameSuperWeapons;
	/**
	 * Boxed Booleans: onCreate sets inGame to false when null, because onResume unboxes it and a
	 * null would throw.
	 */
	protected static Boolean inGame, useOwnName;
	protected boolean waitingForMatch;

	/**
	 * buyRequested is set when the buy button is tapped while no user is logged in.
	 */
	protected static boolean pendingRefresh, buyRequested;
	protected static SoundManager soundPlayer;
	protected static Vibrator vibrator;
	/**
	 * Minimum stars per rank, index 0 (Seaman) to 5 (Admiral), parsed from string resources. The
	 * indexes match rankNames and rankIcons.
	 */
	public static int[] starThresholds;
	public static String[] rankNames;
	/**
	 * Together with noSubmit these decide whether a score submission shows a dialog, reports
	 * errors and reloads the ranking; scoreSkipped is reset after every submission.
	 */
	public static boolean scoresEnabled, scoreSkipped;
	
	/**
	 * While a flag is true, new data goes to the open screen (broadcast or adapter) rather than to
	 * the notification button.
	 */
	protected static boolean invitesOpen, chatOpen;
	/**
	 * Raised once per received chat message and shown on the chat button's label.
	 */
	protected static int unreadChat;

	protected SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	public Random random = new Random();
	
	public static void log(String message)
	{
	}
	
	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getVersionName() {
		String versionName = "";
		try {
			PackageInfo pInfo = MyApp.getInstance().getPackageManager().getPackageInfo(MyApp.getInstance().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) { GameActivity.log("Exception: " + e); }
		return versionName;
	}

	/**
	 * Returns 0 when the package lookup fails; the result is sent as version_code with score
	 * submissions.
	 */
	public static int getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo pInfo = MyApp.getInstance().getPackageManager().getPackageInfo(MyApp.getInstance().getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) { GameActivity.log("Exception: " + e); }
		return versionCode;
	}
	
	/**
	 * The action string is the toActivity argument, so only receivers registered with
	 * LocalBroadcastManager for that exact action get the intent. They read the command from
	 * BROADCAST_DO and its data from BROADCAST_VAR. For example, updateInvites sends
	 * DO_REFRESH_INVITES_LIST with the invites JSON.
	 */
	public static void sendLocalBroadcast(Context context, String toActivity, String doWhat, String variable)
	{
		final Intent intent = new Intent(toActivity);
		intent.putExtra("BROADCAST_DO", doWhat);
		intent.putExtra("BROADCAST_VAR", variable);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	SignatureCheck.checkSignature();
    	
        // The ad manager is used later by onDestroy, hideAds and refreshAds.
        adsHelper = new AdManager(this);

		// The toast, prefs and userStore must exist before checkLogin, which reads the stores and
		// may show a toast.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		userStore = new EncryptedPrefs(prefs, usernameKey);
		
		// checkLogin may call logout, which clears the stored entries and the static username and
		// loginHash, so both are read only after it returns.
		checkLogin();
		loginHash = prefs.getString(usernameKey, "");
		// username is read through userStore under the key checkLogin chose, while loginHash is
		// the raw prefs value under the same key name.
		username = userStore.getString(usernameKey, "");
		
		// The order must match starThresholds and rankIcons, because all three are indexed by the
		// value rankForStars returns.
		rankNames = new String[] { getString(R.string.rankSeaman),
				getString(R.string.rankLieutenant),
				getString(R.string.rankCommander),
				getString(R.string.rankCaptain),
				getString(R.string.rankCommodore),
				getString(R.string.rankAdmiral) };
		
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		// Each resource must hold an integer, or parseInt throws NumberFormatException and
		// onCreate fails. rankForStars keeps the highest index whose threshold is met, so the
		// values are expected to rise from Seaman to Admiral.
		starThresholds = new int[] {
				Integer.parseInt(getString(R.string.starsSeaman)),
				Integer.parseInt(getString(R.string.starsLieutenant)),
				Integer.parseInt(getString(R.string.starsCommander)),
				Integer.parseInt(getString(R.string.starsCaptain)),
				Integer.parseInt(getString(R.string.starsCommodore)),
				Integer.parseInt(getString(R.string.starsAdmiral))
		};
		
        // soundPlayer is static, so the sounds load once per process. The ids used elsewhere are 2
        // for a new invite, 6 for a promotion and 7 for chat.
        if(soundPlayer == null)
        {
	        soundPlayer = new SoundManager();
	        soundPlayer.initSounds(getBaseContext());
	        soundPlayer.addSound(1, R.raw.click);
	        soundPlayer.addSound(2, R.raw.ding);
	        soundPlayer.addSound(3, R.raw.fire);
	        soundPlayer.addSound(4, R.raw.lose);
	        soundPlayer.addSound(5, R.raw.win);
	        soundPlayer.addSound(6, R.raw.promotion);
	        soundPlayer.addSound(7, R.raw.chat);
        }
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Keeps inGame set by an earlier activity and defaults it only on first use.
		if(inGame == null)
			inGame = false;
		
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	/**
	 * The preferences file name, also used as the prefix of every key below.
	 */
	public static String prefsName = "syrelix.shipcombat";
	public static String usernameKey = prefsName + ".username";
	public static String facebookUidKey = prefsName + ".facebook_uid";
	public static String starsKey = prefsName + ".stars";
	public static String bestAccuracyKey = prefsName + ".best_accuracy";
	public static String wonKey = prefsName + ".won";
	public static String lostKey = prefsName + ".lost";
	public static String adsRemovedKey = prefsName + ".ads_removed";
	public static String facebookPostedRankKey = prefsName + ".facebook_posted_rank";
	public static String soundsKey = prefsName + ".sounds";
	public static String rulesKey = prefsName + ".rules";
	public static String highScoresKey = prefsName + ".high_scores";
	public static String soundKey = prefsName + ".sound";
	public static String vibrationKey = prefsName + ".vibration";
	
	public static String multiplayerStarsKey = prefsName + ".multiplayer_game_stars";
	public static String multiplayerRulesKey = prefsName + ".multiplayer_game_rules";
	public static String multiplayerSuperWeaponsKey = prefsName + ".multiplayer_game_super_weapons";
	public static String positionKey = prefsName + ".position";
	
	/**
	 * There are three outcomes. With no raw username entry in prefs, the offline key is used. With
	 * an entry that userStore can read, the username becomes the key. With an entry that userStore
	 * returns null for, the account is logged out and a data-error toast is shown.
	 */
	private void checkLogin() {
		String username = prefs.getString(usernameKey, null);
		if (username == null) {
			userStore.setKey("seaman_offline");
		} else { 
			username = userStore.getString(usernameKey, null);
			if (username != null) {
				userStore.setKey(username);
			} else {
				logout();
				toast.setText(R.string.errorYouHaveBeenLoggedOutDataError);
				toast.show();
			}
		}
	}

	/**
	 * Copies the offline profile's stats to the logged-in user. It reads stars, best accuracy,
	 * won, lost and ads-removed under "seaman_offline". It then reads the stored username while
	 * that key is still set and writes the same values under the username. For example, 30 offline
	 * stars become 30 stars for the user. Any exception along the way logs out.
	 */
	protected void saveStats() {
		try {
			// Seaman / Offline
			userStore.setKey("seaman_offline");
			int stars = userStore.getInt(starsKey, 0);
			int best_accuracy = userStore.getInt(bestAccuracyKey, 0);
			int won = userStore.getInt(wonKey, 0);
			int lost = userStore.getInt(lostKey, 0);
			boolean ads_removed = userStore.getBoolean(adsRemovedKey, false);
			
			String username = userStore.getString(usernameKey, null);
			userStore.setKey(username);
			userStore.putInt(starsKey, stars);
			userStore.putInt(bestAccuracyKey, best_accuracy);
			userStore.putInt(wonKey, won);
			userStore.putInt(lostKey, lost);
			userStore.putBoolean(adsRemovedKey, ads_removed);
		} catch (Exception e) {
			logout();
		}
	}

	/**
	 * Created lazily by getTracker and kept for the life of this activity instance.
	 */
	private Tracker tracker;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Builds the tracker before the activity start is reported to analytics.
		getTracker();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two trackers; later calls return
	 * the same instance.
	 */
	synchronized Tracker getTracker()
	{
	        if (tracker == null)
	        {
	                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	                tracker = analytics.newTracker(R.xml.global_tracker);
	                tracker.enableAdvertisingIdCollection(true);
	        }
	        
	        return tracker;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
      	GoogleAnalytics.getInstance(this).reportActivityStop(this);
        
      	soundEnabled = false;
        
        vibrationEnabled = false;
	}
	
    @Override
    protected void onDestroy() {
    	adsHelper.destroyBanner();
        super.onDestroy();
    }
    
	/**
	 * bannerShown is not set in this class; the other two are loaded from prefs in onResume,
	 * default to true, and are cleared in onStop.
	 */
	protected boolean bannerShown, soundEnabled, vibrationEnabled;

	@Override
	protected void onResume() {
		super.onResume();

		soundEnabled = prefs.getBoolean(soundKey, true);
		vibrationEnabled = prefs.getBoolean(vibrationKey, true);
		
		if(inGame)
		{ 
			chatButton = (Button) bottomLayout.findViewById(R.id.buttonChatNotification);
			
			// Tapping resets the button from the unread highlight to gray with the plain label,
			// hides the banner, and opens the chat screen with request code 1.
			chatButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					chatButton.setBackgroundResource(R.drawable.button_black);
					chatButton.setTextColor(getResources().getColor(
							R.color.gray));
					chatButton.setText(getString(R.string.chat));
					
					hideAds();
					
					startActivityForResult(new Intent(getApplicationContext(),
							ActivityMultiplayerInGameChat.class), 1);
				}
			});
		}		
	}
	
	protected boolean navigating;
	/**
	 * Five star values per rules table. applyRules chooses table A for rules 0 and table B for any
	 * other value.
	 */
	private int[] ruleStarsA = new int[] { 15, 25, 35, 45, 50 };
	private int[] ruleStarsB = new int[] { 10, 20, 30, 40, 45 };
	public int[] rulesStars;
		
	protected void applyRules(int rules) {
		if (rules == 0) {
			rulesStars = ruleStarsA;
		} else {
			rulesStars = ruleStarsB;
		}
	}
	
	/**
	 * Small rank icons, one per rank index 0 to 5.
	 */
	public static int[] rankIcons = {
			R.drawable.rank0_sm,
			R.drawable.rank1_sm,
			R.drawable.rank2_sm,
			R.drawable.rank3_sm,
			R.drawable.rank4_sm,
			R.drawable.rank5_sm
	};

	/**
	 * -1 and 0 are special values that betLabel shows as the "any" and "free" texts; the rest are
	 * star amounts.
	 */
	public static int[] betValues = new int[] { -1, 0, 25, 50, 100, 250, 500 };
	
	/**
	 * Stores clickable in the shared static field, refreshes the stars and rank buttons, and wires
	 * the buy button. The buy button acts only when no user is logged in: it sets buyRequested and
	 * opens the user screen.
	 */
	protected void setupButtons(boolean clickable) {
		GameActivity.clickable = clickable;
		setupStarsView();
		updateRankView(clickable);
		
		Button buttonBuyStars = (Button) bottomLayout.findViewById(R.id.buttonBuyStars);
		buttonBuyStars.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (username.equals("")) {
					buyRequested = true;
					openUserActivity();
				}
			}
		});
	}

	/**
	 * Shows the stored star count, or "0" when none is stored; tapping opens the ranks list.
	 */
	protected void setupStarsView() {
		Button starsView = (Button) bottomLayout.findViewById(R.id.starsView);
		starsView.setText(userStore.getString(starsKey, "0"));
		starsView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						ActivityRanksList.class));
			}
		});
	}

	/**
	 * The icon comes from the rank for the stored stars. The label is the stored username, or that
	 * rank's name when no username is stored. When logged out and not clickable, a tap shows the
	 * cannot-log-in toast; otherwise it opens the user screen.
	 */
	protected void updateRankView(final boolean clickable) {
		int stars = userStore.getInt(starsKey, 0);
		int rank = rankForStars(stars);
		Button rankView = (Button) bottomLayout.findViewById(R.id.rankbutton);
		rankView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rankIcons[rank]), null, null, null);
		rankView.setText(userStore.getString(usernameKey, rankNames[rank]));
		rankView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (username.equals("") && !clickable) {
					toast.setText(R.string.errorCantLoginHere);
					toast.show();
				} else {
					openUserActivity();
				}
			}
		});
	}
	
	protected int promotedRank;
	protected boolean pendingFacebookLogout;
	protected boolean loggingIn;
	protected boolean loginFailed;
	protected boolean loginDone;
	
	/**
	 * Expects starsGot to be already included in the stored total, as addStars does, and rebuilds
	 * the old total by subtracting it. For example, if Lieutenant needs 50 stars, a stored 55 with
	 * starsGot 10 gives old rank 0 and new rank 1. The promotion image is then rankDrawables[0],
	 * because that array starts at rank 1.
	 */
	protected void updateAfterGame(int starsGot) {
		int stars = userStore.getInt(starsKey, 0);
		int old_rank = rankForStars(stars - starsGot);
		int rank = rankForStars(stars);
		if (rank > old_rank) {
			((ImageView)findViewById(R.id.gameover_img)).setImageDrawable(getResources().getDrawable(rankDrawables[rank - 1]));
			if (soundEnabled) {
				playSound(6);
			}
			findViewById(R.id.weaponUnlockedText).setVisibility(View.VISIBLE);
		}
		setupButtons(false);
		// A promotion is sent to the social session only when a uid is stored, a saved session
		// exists, and the new rank is above the last posted rank. The posted rank is recorded
		// first, and onFacebookSession reads promotedRank to post the status.
		String facebook_uid = userStore.getString(facebookUidKey, null);
		if (facebook_uid != null) {
			// Must run before existsSavedFacebook because it replaces fbManager.
			Intent data = getFacebookLoginData();
			if (fbManager.existsSavedFacebook()) {
				if (rank > userStore.getInt(facebookPostedRankKey, 0)) {
					userStore.putInt(facebookPostedRankKey, rank);
					promotedRank = rank;
					fbManager.loginSuccess(data);
				}
			}
		}
	}

	/**
	 * Scans every threshold and keeps the last index whose minimum is met. For example, with
	 * thresholds 0, 50, 100 and more, 75 stars give 1. A count below every threshold, including a
	 * negative one, gives 0.
	 */
	protected int rankForStars(int stars) {
		int rank = 0;
		for (int i = 0; i < starThresholds.length; i++) {
			if (stars >= starThresholds[i]) rank = i;
		}
		return rank;
	}

	protected void playSound(int index) {
		soundPlayer.playSound(index);
	}

	/**
	 * Shows hit ship cells out of all ship cells as a percentage. With no ship cells the division
	 * gives NaN, and Math.round turns that into 0.
	 */
	protected void updateProgress(ShipBoard board, ProgressBar progressBar, TextView textView) {
		int shipsHitsCount = board.hitCells.size();
		int allShipsCount = board.shipCells.size();
		float progress = (float) shipsHitsCount / allShipsCount;
		int progressPercent = Math.round(progress * 100);
		progressBar.setProgress(progressPercent);
		textView.setText(shipsHitsCount + "/" + allShipsCount);
	}

	/**
	 * Empty when logged out, and checks across this class compare against "". The onClick handlers
	 * call equals on it, so it must not be null.
	 */
	public static String username;
	/**
	 * rankingList must be created before loadRanking, which clears it first.
	 */
	public static ArrayList<PlayerInfo> rankingList = null, playerList = null;
	SubmitScoreTask submitTask;
		
	protected void openUserActivity() {
		navigating = true;
		startActivity(new Intent(getApplicationContext(), ActivityUser.class));
	}

	/**
	 * Marks the game as running so onResume wires the chat button, finishes this screen, then
	 * opens the shuffle screen.
	 */
	protected void startGame() {
		resumeRequested = false;
		inGame = true;
		useOwnName = false;
		finish();
		Intent gameIntent = new Intent(getApplicationContext(), ActivityShuffle.class);
		startActivity(gameIntent);
	}

	// Drops the logged-in account and all of its locally stored data
	protected void logout() {
		userStore.setKey("seaman_offline");
		userStore.putString(facebookUidKey, null);
		userStore.putString(starsKey, null);
		userStore.putString(bestAccuracyKey, null);
		userStore.putString(wonKey, null);
		userStore.putString(lostKey, null);
		userStore.putString(adsRemovedKey, null);
		userStore.putString(facebookPostedRankKey, null);
		// The multiplayer settings, cached ranking and position live directly in prefs rather than
		// in userStore.
		prefs.edit().putString(multiplayerStarsKey, null).apply();
		prefs.edit().putString(multiplayerRulesKey, null).apply();
		prefs.edit().putString(multiplayerSuperWeaponsKey, null).apply();
		prefs.edit().putString(highScoresKey, null).apply();
		prefs.edit().putString(positionKey, null).apply();
		// Clearing the static copies makes the later checks against "" treat the player as logged
		// out, and requests after this point send empty credentials.
		username = "";
		loginHash = "";
		userStore.putString(usernameKey, null);
	}

	/**
	 * Starts a new submission only when none exists or the previous one finished or was cancelled;
	 * a call during a running submission is dropped. It always returns true.
	 */
	protected boolean startSubmitTask() {
		if (submitTask == null || submitTask.getStatus() == AsyncTask.Status.FINISHED || submitTask.isCancelled()) {
			submitTask = new SubmitScoreTask();
			submitTask.execute();
		}
		return true;
	}

	ExitTask exitTask;

	public Handler handler = new Handler();
	protected final int maxAttemptsFinal = 2;
	protected static boolean noSubmit = false;
	protected static int maxAttempts = 0;
	
	/**
	 * Submits the stored stats and caches the server's reply as the ranking JSON. userCancelled
	 * and scoreSkipped are shared with the outer activity.
	 */
	protected class SubmitScoreTask extends AsyncTask<Object, Object, Boolean> {
		protected String response = "";
		protected String errorMessage = "";
				
		@Override
		protected Boolean doInBackground(Object... params) {
			return sendScore(params);
		}

		@Override
		protected void onPreExecute() {
			// userCancelled is reset before each run and is set only by cancelling this dialog.
			userCancelled = false;
			if (scoresEnabled && !scoreSkipped && !noSubmit) {
				// The dialog is shown only when scores are enabled, this score is not skipped and
				// noSubmit is false; it can be cancelled by the user.
				progressDialog = ProgressDialog.show(GameActivity.this, getString(R.string.submitScoresTitle), getResources().getString(R.string.connecting), true, true);
				progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				progressDialog.setOnCancelListener(new OnCancelListener() {
					@Override
				    public void onCancel(DialogInterface dialog) {
				        userCancelled = true;
				    }
				});	
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// Dismisses under the same condition that created the dialog; a cancelled dialog has
			// already gone.
			if (scoresEnabled && !scoreSkipped && !noSubmit && !userCancelled) {
				progressDialog.dismiss();
			}
			
			if (!userCancelled) {
				if (errorMessage.equals("")) {
					// The server signals account problems with fixed reply strings, and each one
					// logs out and closes this screen with its own message.
					if (response.equals("player_not_found")) {
						logout();
						finish();
						toast.setText(R.string.errorYouHaveBeenLoggedOutAccountNotFound);
						toast.show();
						setupButtons(true);
					} else if (response.equals("force_logout")) {
						logout();
						finish();
						toast.setText(R.string.errorYouHaveBeenLoggedOutDataError);
						toast.show();
						setupButtons(true);
					} else if (response.equals("cheating")) {
						logout();
						finish();
						toast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
						toast.show();
					} else if (response.equals("blacklisted")) {
						logout();
						finish();
						toast.setText(R.string.errorYourPhoneIsBlacklisted);
						toast.show();
					}
					// This also runs after a logout branch. With username now empty, loadRanking
					// shows the default ranks rather than the cached reply.
					if (scoresEnabled) loadRanking();
				} else {
					// Errors are reported only when scores are enabled or the score was skipped;
					// otherwise they are silent.
					if (scoresEnabled || scoreSkipped) {
						toast.setText(errorMessage);
						toast.show();						
					}
				}				
			}
			scoreSkipped = false;
		}
		
		/**
		 * Runs on the background thread. The form carries the device id, credentials, stored
		 * stats, SIM country and device details.
		 */
		protected Boolean sendScore(Object... params) {
			Boolean succeeded = false;
			try {
            	Vector<NameValuePair> vars = new Vector<NameValuePair>();
            	TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    			// Without the phone-state permission getDeviceId throws SecurityException, which
    			// the generic catch turns into the connection-problem message.
    			String imei = telManager.getDeviceId();
            	vars.add(new BasicNameValuePair("imei", imei));
            	vars.add(new BasicNameValuePair("username", username));
            	vars.add(new BasicNameValuePair("hash", loginHash));
            	vars.add(new BasicNameValuePair("stars_count", String.valueOf(userStore.getInt(starsKey, 0))));
            	vars.add(new BasicNameValuePair("best_accuracy", String.valueOf(userStore.getInt(bestAccuracyKey, 0))));
            	vars.add(new BasicNameValuePair("won", String.valueOf(userStore.getInt(wonKey, 0))));
            	vars.add(new BasicNameValuePair("lost", String.valueOf(userStore.getInt(lostKey, 0))));           	
            	vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(userStore.getInt(facebookPostedRankKey, 0))));           	
            	String country_iso = telManager.getSimCountryIso();
            	vars.add(new BasicNameValuePair("country_iso", country_iso));           	
            	vars.add(new BasicNameValuePair("version_code", String.valueOf(getVersionCode())));
            	vars.add(new BasicNameValuePair("screen", screenWidth + "x" + screenHeight));
            	vars.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
            	vars.add(new BasicNameValuePair("model", Build.MODEL));
            	
            	String url = getResources().getString(R.string.server_url) + "submit_score";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));
                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts are in milliseconds and parsed from string resources.
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                RequestSigner.sign(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = client.execute(request, responseHandler);
                client.getConnectionManager().shutdown();
                // BasicResponseHandler throws on a non-2xx status, and that lands in the
                // IOException branch.
                if (response != null) {
                	succeeded = true;
                	// The reply is cached as the high-scores JSON before onPostExecute checks it
                	// for the account-problem strings, and loadRanking later reads it from this
                	// key.
                	prefs.edit().putString(GameActivity.highScoresKey, response).apply();
                } else {
                	errorMessage = getResources().getString(R.string.errorConnectionProblem);
                }
            } catch (IOException ioex) {
            	errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception ex) {
            	errorMessage = getResources().getString(R.string.errorConnectionProblem);
            }
			return succeeded;
    	}
	}

	/**
	 * Adds or removes favoriteUsername as a favorite according to favoriteAction, both set by
	 * toggleFavorite. The connecting flag is true while the request runs.
	 */
	protected class FavoriteTask extends AsyncTask<Object, Object, Boolean> {
		protected String response = "";
		protected String errorMessage = "";
				
		@Override
		protected Boolean doInBackground(Object... params) {
			return sendFavorite(params);
		}

		@Override
		protected void onPreExecute() {
			connecting = true;
			progressDialog = ProgressDialog.show(GameActivity.this, "", getResources().getString(R.string.connecting), true, true);
			progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Made non-cancellable after showing, so the dialog stays until handleResult dismisses
			// it.
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			handleResult(succeeded);
		}
		
		/**
		 * Clears connecting and pollSent. response starts as "", so the dialog is dismissed unless
		 * the request returned null with no error. On success, the toast names the user and says
		 * whether they were added or removed.
		 */
		protected void handleResult(Boolean succeeded) {
			connecting = false;
			pollSent = false;
			if (response != null || !errorMessage.equals("")) {
				progressDialog.dismiss();
				if (errorMessage.equals("")) {
					if (favoriteAction.equals("add")) {
						toast.setText(favoriteUsername + " " + getString(R.string.favoriteAdded));
					} else {
						toast.setText(favoriteUsername + " " + getString(R.string.favoriteRemoved));
					}
					toast.show();
				} else {
					toast.setText(errorMessage);
					toast.show();									
				}				
			}
		}
		
		protected Boolean sendFavorite(Object... params) {
			Boolean succeeded = false;
			try {
            	Vector<NameValuePair> vars = new Vector<NameValuePair>();
            	vars.add(new BasicNameValuePair("username", username));
            	vars.add(new BasicNameValuePair("hash", loginHash));
            	vars.add(new BasicNameValuePair("favorite_username", favoriteUsername));
            	vars.add(new BasicNameValuePair("action", favoriteAction));
            	
            	String url = getResources().getString(R.string.server_url) + "favorite";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                RequestSigner.sign(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = client.execute(request, responseHandler);
                client.getConnectionManager().shutdown();
                if (response != null) {
                	succeeded = true;                	
                } else {
                	errorMessage = getResources().getString(R.string.errorUnableToConnect);
                }
            } catch (IOException ioex) {
            	errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception ex) {
            	errorMessage = getResources().getString(R.string.errorConnectionProblem);
            }
			return succeeded;
    	}
	}
	
	public boolean userCancelled = false;
	
	// Fill the ranking list from the cached server response, or from the default ranks when not logged in
	public void loadRanking() {
		rankingList.clear();
		int userStars = userStore.getInt(starsKey, 0);
		// The default list uses single-quoted JSON, which org.json accepts. The user comes first
		// with POSITION -1, followed by the ranks from Admiral down to Seaman with their star
		// thresholds.
		String defaultRankString = "[{'USERNAME':'" + getString(R.string.you) + "','STARS_COUNT':'" + userStars + "','BEST_ACCURACY':'" + userStore.getInt(bestAccuracyKey, 0) + "','POSITION':'-1'},";
		defaultRankString += "{'USERNAME':'" + getString(R.string.rankAdmiral) + "','STARS_COUNT':'" + starThresholds[5] + "','BEST_ACCURACY':'0','POSITION':'-1'},";
		defaultRankString += "{'USERNAME':'" + getString(R.string.rankCommodore) + "','STARS_COUNT':'" + starThresholds[4] + "','BEST_ACCURACY':'0','POSITION':'-1'},";
		defaultRankString += "{'USERNAME':'" + getString(R.string.rankCaptain) + "','STARS_COUNT':'" + starThresholds[3] + "','BEST_ACCURACY':'0','POSITION':'-1'},";
		defaultRankString += "{'USERNAME':'" + getString(R.string.rankCommander) + "','STARS_COUNT':'" + starThresholds[2] + "','BEST_ACCURACY':'0','POSITION':'-1'},";
		defaultRankString += "{'USERNAME':'" + getString(R.string.rankLieutenant) + "','STARS_COUNT':'" + starThresholds[1] + "','BEST_ACCURACY':'0','POSITION':'-1'},";
		defaultRankString += "{'USERNAME':'" + getString(R.string.rankSeaman) + "','STARS_COUNT':'" + starThresholds[0] + "','BEST_ACCURACY':'0','POSITION':'-1'}]";
		rankingJson = defaultRankString;
		String responseBody = rankingJson;
		if (!username.equals("")) {
			// When logged in, the cached server reply is used, falling back to the default list if
			// nothing is cached.
			responseBody = prefs.getString(highScoresKey, rankingJson);
		}
		JSONArray jsonArray;		
		try {
			jsonArray = new JSONArray(responseBody);
			// The first array entry is always the user's own row. Its POSITION and TOTAL fill the
			// position view; a missing TOTAL reads as "".
			PlayerInfo first = new PlayerInfo((JSONObject)jsonArray.get(0));
			userPosition = Integer.parseInt(first.position);
			positionView.setText(userPosition + " " + getString(R.string.of) + " " + first.total);
			// An unknown position is stored as 0.
			if (userPosition == -1) {
				prefs.edit().putInt(positionKey, 0).apply();
			} else {
				prefs.edit().putInt(positionKey, userPosition).apply();
			}
			for (int i = 1; i < jsonArray.length(); i++) {
				PlayerInfo player = new PlayerInfo((JSONObject)jsonArray.get(i));
				// With no known position, the user is placed before the first entry whose stars
				// they meet or exceed. After that the position is no longer -1, so the insert happens only
				// once. If no entry qualifies, the user is never added to the list.
				if (userPosition == -1) {
					if (userStars >= Integer.parseInt(player.starsCount)) {
						rankingList.add(first);
						// For example, with 60 stars against the defaults: if Admiral and
						// Commodore need more than 60 and Captain needs 60 or less, the user goes
						// in at i = 3, ahead of Captain, and the view shows "3".
						userPosition = i;
						positionView.setText(String.valueOf(userPosition));
					}						
				}
				rankingList.add(player);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		scoresAdapter.notifyDataSetChanged();
	}
	
	/**
	 * -1 after loadRanking means the user's row has no server position and was not placed.
	 */
	public int userPosition = 0;
	
	/**
	 * Full-size rank images for ranks 1 to 5, indexed by rank - 1.
	 */
	public int[] rankDrawables = new int[] {
			R.drawable.rank1,
			R.drawable.rank2,
			R.drawable.rank3,
			R.drawable.rank4,
			R.drawable.rank5
	};
	
	/**
	 * Holds one player row with every value as text. Each missing JSON key becomes "" because
	 * getString throws and the catch substitutes it. It is an inner class, so it needs an
	 * enclosing activity instance.
	 */
	public class PlayerInfo {
		public String username;
		public String facebookUid;
		public String starsCount;
		public String bestAccuracy;
		public String position;
		public String won;
		public String lost;
		public String countryIso;
		public String country;
		public String lastUpdate;
		public String registrationDate;
		public String gameStars;
		public String gameRules;
		public String gameSuperWeapons;
		public String accepted;
		public String total;
		public String favorite;
		public PlayerInfo (JSONObject jo) {
			try {
				this.username = jo.getString("USERNAME");
			} catch (Exception e) {
				this.username = "";
			}
			try {
				this.facebookUid = jo.getString("FACEBOOK_UID");
			} catch (Exception e) {
				this.facebookUid = "";
			}
			try {
				this.starsCount = jo.getString("STARS_COUNT");
			} catch (Exception e) {
				this.starsCount = "";
			}
			try {
				this.bestAccuracy = jo.getString("BEST_ACCURACY");
			} catch (Exception e) {
				this.bestAccuracy = "";
			}
			try {
				this.position = jo.getString("POSITION");
			} catch (Exception e) {
				this.position = "";
			}
			try {
				this.won = jo.getString("WON");
			} catch (Exception e) {
				this.won = "";
			}
			try {
				this.lost = jo.getString("LOST");
			} catch (Exception e) {
				this.lost = "";
			}
			try {
				this.countryIso = jo.getString("COUNTRY_ISO");
			} catch (Exception e) {
				this.countryIso = "";
			}
			try {
				this.country = jo.getString("COUNTRY");
			} catch (Exception e) {
				this.country = "";
			}
			try {
				this.lastUpdate = jo.getString("LAST_UPDATE");
			} catch (Exception e) {
				this.lastUpdate = "";
			}
			try {
				this.registrationDate = jo.getString("REGISTRATION_DATE");
			} catch (Exception e) {
				this.registrationDate = "";
			}
			try {
				this.gameStars = jo.getString("GAME_STARS");
			} catch (Exception e) {
				this.gameStars = "";
			}
			try {
				this.gameRules = jo.getString("GAME_RULES");
			} catch (Exception e) {
				this.gameRules = "";
			}
			try {
				this.gameSuperWeapons = jo.getString("GAME_SUPER_WEAPONS");
			} catch (Exception e) {
				this.gameSuperWeapons = "";
			}
			try {
				this.accepted = jo.getString("ACCEPTED");
			} catch (Exception e) {
				this.accepted = "";
			}
			try {
				this.total = jo.getString("TOTAL");
			} catch (Exception e) {
				this.total = "";
			}
			try {
				this.favorite = jo.getString("FAVORITE");
			} catch (Exception e) {
				this.favorite = "";
			}
		}
	}
	
	/**
	 * updateInvites uses this button when invitesButton has not been set.
	 */
	private Button invitesNotifyButton;
	protected Button invitesButton, chatButton;

	/**
	 * Adds to the stored total and, when logged in, submits the new total. For example, 40 stored
	 * plus 15 stores 55. updateAfterGame expects this to have run first with the same amount.
	 */
	protected void addStars(int stars) {
		int currentStars = userStore.getInt(starsKey, 0);
		int newTotalStars = currentStars + stars;
		userStore.putInt(starsKey, newTotalStars);
		if (!username.equals("")) {
			startSubmitTask();
		}
	}
	
	protected class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String doWhat = intent.getStringExtra("BROADCAST_DO");
		}
	}

	protected BroadcastReceiver actionReceiver = new ActionReceiver();

	protected boolean exiting;
	/**
	 * The count from the last updateInvites call; a higher new count triggers the alert.
	 */
	protected int inviteCount;

	/**
	 * On "yes", exitRunnable is posted to the handler, so the exit request starts on the main
	 * thread after this click returns, even as the activity finishes.
	 */
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.areYouSureYouWantToExit))
			.setTitle(getString(R.string.alertMessage))
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					handler.post(exitRunnable);
					exiting = true;
					finish();
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
	}

	/**
	 * Maps -1 to the "any" text, 0 to the "free" text, and any other value to its number.
	 */
	protected String betLabel(int chosenGameStars) {
		String value;
		if (chosenGameStars == -1) {
			value = getString(R.string.betAny);
		} else if (chosenGameStars == 0) {
			value = getString(R.string.betFree);
		} else {
			value = String.valueOf(chosenGameStars);
		}
		return value;
	}

	/**
	 * Shows the in-game invites button. A tap with no invites gives a toast. Otherwise it opens
	 * the invites screen once with the cached JSON under request code 11, and invitesOpen blocks a
	 * second opening until it is reset.
	 */
	protected void showInvitesNotification() {
		invitesNotifyButton = (Button) findViewById(R.id.buttonInGameInvitesNotification);
		invitesNotifyButton.setVisibility(View.VISIBLE);
		invitesNotifyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inviteCount == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.youHaventReceivedInvites), Toast.LENGTH_LONG).show();
				} else if (!invitesOpen) {
					navigating = true;
					invitesOpen = true;
					log("allInvites: " + inviteCount);
					try {
						startActivityForResult(new Intent(getApplicationContext(), ActivityMultiplayerReceivedInvites.class).putExtra("MULTIPLAYER_RECEIVED_INVITES_JSON_INVITES", receivedInvitesJson), 11);
					} catch (Exception e) {
						log("ActivityForResultError" + e);
					}
				}
			}
		});
	}

	/**
	 * The same single-task guard as the other tasks, so repeated exits send one request at a time.
	 */
	protected Runnable exitRunnable = new Runnable() {
		@Override
		public void run() {
			if (exitTask == null || exitTask.getStatus() == AsyncTask.Status.FINISHED || exitTask.isCancelled()) {
				exitTask = new ExitTask();
				exitTask.execute();
			}
		}
	};

	/**
	 * Collections.min throws NoSuchElementException on an empty list.
	 */
	public int minimumOf(ArrayList<Integer> list) {
		return Collections.min(list);
	}

	/**
	 * -1 until the first message arrives; afterwards it holds the server TIMESTAMP of the last
	 * message in the latest batch.
	 */
	protected long lastChatTimestamp = -1;

	/**
	 * The literal text "null" means no messages. Every message is credited to the opponent, or to
	 * offlineName when useOwnName is set. If parsing fails partway, the messages read before the
	 * failure are still kept and counted.
	 */
	protected void receiveChat(String OPPONENT_CHAT) {
		
		ArrayList<ChatMessage> arrayNewMessages = new ArrayList<>();
		
		if (!OPPONENT_CHAT.equals("null")) {
			try {
				JSONArray jsonArrayChat = new JSONArray(OPPONENT_CHAT);
				for (int i = 0; i < jsonArrayChat.length(); i++) {
					String username = useOwnName ? offlineName : opponentPlayer.username;
					JSONObject jo = (JSONObject) jsonArrayChat.get(i);
					
					long timestamp = Long.parseLong(jo.getString("TIMESTAMP"));
					String message = jo.getString("MESSAGE");
					
					ChatMessage m = new ChatMessage(username, message);
					m.timestamp = timestamp;
					arrayNewMessages.add(m);
					
					unreadChat++;	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (arrayNewMessages.size() > 0)
		{
			for(int i = 0; i < arrayNewMessages.size(); i++)
			{
				ChatMessage om = arrayNewMessages.get(i);
				// The copies get the current time plus their batch index instead of the server
				// time. Three messages received together at time T get T, T+1 and T+2, so they
				// stay distinct and ordered after the sort.
				ChatMessage m = new ChatMessage(om.username, om.message);
				m.timestamp += i;
				chatMessages.add(m);
				lastChatTimestamp = om.timestamp;
			}
			if (soundEnabled) playSound(7);
			// Sorts the whole list newest first with ChatComparator. The chat button is then
			// either highlighted with the unread count, or, when chat is open, the adapter is
			// refreshed.
			Collections.sort(chatMessages, new ChatComparator());
			if(!chatOpen)
			{
				chatButton.setBackgroundResource(R.drawable.button_green);
				chatButton.setTextColor(getResources().getColor(R.color.text_color));
				chatButton.setText(getString(R.string.chat) + ": " + String.valueOf(unreadChat));
				Animation damageAnim = AnimationUtils.loadAnimation(this, R.anim.damage);
				chatButton.startAnimation(damageAnim);
				
			} else {
				chatAdapter.messages = chatMessages;
				chatAdapter.notifyDataSetChanged();
	        } 
		} 
	}
	
	/**
	 * Orders by timestamp, newest first; equal timestamps compare as 0.
	 */
	public class ChatComparator implements Comparator<Object> {
		public int compare(Object obj1, Object obj2) {
			ChatMessage update1 = (ChatMessage) obj1;
			ChatMessage update2 = (ChatMessage) obj2;
			return update1.timestamp > update2.timestamp ? -1 : update1.timestamp == update2.timestamp ? 0 : 1;
		}
	}
	
	/**
	 * False when there is no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		return (info != null) ? info.isConnected() : false;
	}

	/**
	 * Fetches invites only when online; cancelInviteFetch removes any pending posts of this
	 * runnable from the handler.
	 */
	public Runnable connectionCheck = new Runnable() {
		@Override
		public void run() {
			if (isOnline()) {
				startInviteFetch();				
			}
		}
	};

	private ServerRequestTask inviteTask;

	/**
	 * Starts a fetch only when no task is running. Exceptions from creating or starting it are
	 * swallowed, and it always returns true.
	 */
	protected boolean startInviteFetch() {
		if (inviteTask == null || inviteTask.getStatus() == AsyncTask.Status.FINISHED || inviteTask.isCancelled()) {
			try {
				inviteTask = new ServerRequestTask(this);
				inviteTask.execute();
			} catch (Exception e) {
				
			}
		}
		return true;
	}
	
	protected void cancelInviteFetch() {
		handler.removeCallbacks(connectionCheck);
		if (inviteTask != null) {
			// cancel(true) allows the running task's thread to be interrupted.
			inviteTask.cancel(true);
		}
	}
	
	/**
	 * Counts the entries of the invites array; "null" or invalid JSON counts as 0. If the count
	 * rises, say from 1 to 3, it plays sound 2, vibrates 40 ms and animates the button. Then the
	 * button turns green and reads "Invites: 3". A count of 0 turns the button black and gray.
	 */
	public void updateInvites(String INVITES) {
		int allNewInvites = 0;
		if (!INVITES.equals("null")) {
			try {
				JSONArray jsonArray = new JSONArray(INVITES);
				for (int i = 0; i < jsonArray.length(); i++) {
					allNewInvites++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		// Either invitesButton or showInvitesNotification must have set a button before this runs.
		if (invitesButton == null) {
			invitesButton = invitesNotifyButton;
		}
		if (allNewInvites == 0) {
			invitesButton.setBackgroundResource(R.drawable.button_black);
			invitesButton.setTextColor(getResources().getColor(R.color.gray));
		} else {
			if (allNewInvites > inviteCount) {
				if (soundEnabled) playSound(2);
				
				if(vibrationEnabled)
				{
					vibrator.vibrate(40);
				}
				
				Animation damageAnim = AnimationUtils.loadAnimation(this, R.anim.damage);
				invitesButton.startAnimation(damageAnim);
			}
			invitesButton.setBackgroundResource(R.drawable.button_green);
			invitesButton.setTextColor(getResources().getColor(R.color.text_color));
		}
		inviteCount = allNewInvites;
		receivedInvitesJson = INVITES;
		invitesButton.setText(getString(R.string.invites) + ": " + inviteCount);
		
		// Passes the full JSON to the open invites screen so that it can refresh its list.
		if (invitesOpen) {  
			sendLocalBroadcast(getApplicationContext(), "BROADCAST_MULTIPLAYER_RECEIVED_INVITES", "DO_REFRESH_INVITES_LIST", INVITES);
		}
	}
	
	protected String receivedInvitesJson;
	
	/**
	 * The timestamp defaults to the creation time; receiveChat overrides it before sorting.
	 */
	public class ChatMessage {
		public String message, username;
		public long timestamp, receivedAt;
		
		public ChatMessage(String username, String message) {
			this.timestamp = System.currentTimeMillis();
			this.username = username;
			this.message = message;
		}
	}

	/**
	 * Uses the same mapping as betLabel but on strings. Only numeric values get the stars unit, so
	 * "25" with addStarsText becomes "25 " plus the unit text.
	 */
	protected String formatBet(String GameStars, boolean addStarsText) {
		String gameStarsValue;
		if (GameStars.equals("-1")) {
			gameStarsValue = getString(R.string.betAny);
		} else if (GameStars.equals("0")) {
			gameStarsValue = getString(R.string.betFree);
		} else {
			gameStarsValue = GameStars;
			if (addStarsText)
			{
				gameStarsValue += " " + getString(R.string.stars_sm);
			}
		}
		return gameStarsValue;
	}

	/**
	 * "0" maps to the five-ship text, "1" to the ten-ship text, and anything else to the "any"
	 * text.
	 */
	protected String formatRules(String GameRules) {
		String GameRulesValue;
		if (GameRules.equals("0")) {
			GameRulesValue = getString(R.string.ships5);
		} else if (GameRules.equals("1")) {
			GameRulesValue = getString(R.string.ships10);
		} else {
			GameRulesValue = getString(R.string.betAny);
		}
		return GameRulesValue;
	}
	
	public static ShipBoard userBoard, opponentBoard;

	protected Boolean resumeRequested = false;

	private String favoriteUsername;
	private String favoriteAction;
	FavoriteTask favoriteTask;

	/**
	 * The view's tag ("on" or "off") holds the current state; any tag other than "off" counts as
	 * on. The tag and heart image flip before the request starts.
	 */
	protected void toggleFavorite(View v, String USERNAME) {
		favoriteUsername = USERNAME;
		if (v.getTag().equals("off")) {
			favoriteAction = "add";
			v.setTag("on");
			((ImageView)v).setImageResource(R.drawable.heart_on);
		} else {
			favoriteAction = "remove";
			v.setTag("off");
			((ImageView)v).setImageResource(R.drawable.heart_off);
		}
		startFavoriteTask();
	}

	/**
	 * The same single-task guard as the submit and exit tasks.
	 */
	protected void startFavoriteTask() {
		if (favoriteTask == null || favoriteTask.getStatus() == AsyncTask.Status.FINISHED || favoriteTask.isCancelled()) {
			favoriteTask = new FavoriteTask();
			favoriteTask.execute();
		}
	}

	/**
	 * Creates a new fbManager on every call and builds the intent from the saved token and
	 * expiry. Either value may be null.
	 */
	protected Intent getFacebookLoginData() {
		fbManager = new FBLoginManager(this, R.layout.black, "YOUR_FACEBOOK_APP_ID", new String[] {"email"});
		SharedPreferences preferences = getSharedPreferences(fbManager.getAppID(), Context.MODE_PRIVATE);
		String accessToken = preferences.getString("accessToken", null);
		String expireTime = preferences.getString("expireTime", null);
		Intent data = new Intent();
		data.putExtra("expires_in", expireTime);
		data.putExtra("access_token", accessToken);
		return data;
	}
	
	/**
	 * Replaced each time getFacebookLoginData is called.
	 */
	protected FBLoginManager fbManager;
	protected String facebookUid, facebookFirstName;
	public GraphApi graphApi;
	public String rankingJson;
	public boolean pollSent;
	public boolean connecting;

	/**
	 * Any failure is ignored, including graphApi being null.
	 */
	protected void postStatus(String status) {
		try {
			graphApi.setStatus(status);
		} catch (Exception e) { }
	}

	@Override
	public void loginSuccess(Facebook facebook) {
		onFacebookSession(facebook);
	}

	@Override
	public void logoutSuccess() {
		// Exceptions are swallowed, for example when no progress dialog was ever shown.
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void loginFail() {
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {
			
		}
	}

	/**
	 * With a logout pending, the session is logged out. Otherwise it loads the user,
	 * and on failure clears the stored token when logging in. A pending promotion is posted once
	 * and then reset.
	 */
	protected void onFacebookSession(Facebook facebook) {
		if (pendingFacebookLogout) {
			pendingFacebookLogout = false;
			try {
				fbManager.logout(facebook);
			} catch (Exception ex) {
			}
		} else {
			loginFailed = false;
			graphApi = null;
			User user = new User();
			try {
				graphApi = new GraphApi(facebook);
				user = graphApi.getMyAccountInfo();
			} catch (Exception ex) {
				loginFailed = true;
				if (loggingIn) {
					// Clears the token, expiry and uid in the same preferences file that
					// getFacebookLoginData reads, so the failed session is not reused.
					SharedPreferences fb_preferences = getSharedPreferences("YOUR_FACEBOOK_APP_ID", Context.MODE_PRIVATE);
					fb_preferences.edit().putString("accessToken", "").apply();
					fb_preferences.edit().putString("expireTime", "").apply();
					fb_preferences.edit().putString("uid", "").apply();
					toast.setText(R.string.errorLoginCanceled);
					toast.show();																	
				}
			}
			if (!loginFailed) {
				if (loggingIn) {
					facebookUid = user.getId();
					facebookFirstName = user.getFirst_name();
				} else if (promotedRank > 0) {
					String rankName = rankNames[promotedRank];
					String status = getString(R.string.facebookStatusPromoted).replace("%r", rankName);
					postStatus(status);
					promotedRank = 0;
				} 
			}
		}
	}
	
	/**
	 * Posts the credentials to the multiplayer_exit path; other failures leave errorMessage empty.
	 */
	protected class ExitTask extends AsyncTask<Object, Object, Boolean> {
		protected String response = "";
		protected String errorMessage = "";
				
		@Override
		protected Boolean doInBackground(Object... params) {
			return sendExit(params);
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			handleResult(succeeded);
		}
		
		protected void handleResult(Boolean succeeded) {
			
		}
		
		protected Boolean sendExit(Object... params) {
			Boolean succeeded = false;
			try {
            	Vector<NameValuePair> vars = new Vector<NameValuePair>();
            	vars.add(new BasicNameValuePair("username", username));
            	vars.add(new BasicNameValuePair("hash", loginHash));
            	
            	String url = getResources().getString(R.string.server_url) + "multiplayer_exit";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                RequestSigner.sign(client, request);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = client.execute(request, responseHandler);
                client.getConnectionManager().shutdown();
                if (response != null) {
                	succeeded = true;                	
                } else {
                	errorMessage = getResources().getString(R.string.errorConnectionProblem);
                }
            } catch (IOException ioex) {
            	errorMessage = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception ex) {
            	
            }
			return succeeded;
    	}
	}

	protected void loadPicture(String picture_url, ImageView imageView) {
		// The tag records which URL was requested for this view; the placeholder shows until the
		// image loads.
		imageView.setTag(picture_url);		
		Picasso.with(this).load(picture_url).placeholder(R.drawable.no_picture_sm).into(imageView);
	}

	/**
	 * Fills the player detail views. A country of "null" shows as "-", the heart reflects FAVORITE
	 * "1", the rank icon comes from the star count, and the picture loads only when a uid is
	 * known. A date of "0000-00-00" shows as "-", and a missing date is left out.
	 */
	protected void showPlayerInfo(final PlayerInfo player) {
		TextView playerUsername = (TextView) findViewById(R.id.playerUsername);
		TextView playerStars = (TextView) findViewById(R.id.playerStars);
		TextView playerInfo = (TextView) findViewById(R.id.playerInfo);
		String country = player.country;
		if (country.equals("null")) country = "-";
		ImageView favorite = (ImageView) findViewById(R.id.favorite);
		favorite.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click passes the shown player's name, so toggling updates that player's
				// favorite state.
				toggleFavorite(v, player.username);
			}
		});
		if (player.favorite.equals("1")) {
			favorite.setTag("on");
			favorite.setImageResource(R.drawable.heart_on);			
		} else {
			favorite.setTag("off");
			favorite.setImageResource(R.drawable.heart_off);			
		}
		int rank = rankForStars(Integer.parseInt(player.starsCount));
		playerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rankIcons[rank]), null, null, null);
		playerUsername.setText(player.username);
		if (!player.facebookUid.equals("")) {
			ImageView playerPicture = (ImageView) findViewById(R.id.playerPicture);
			String picture_url = "https://graph.facebook.com/" + player.facebookUid + "/picture?type=normal";
			loadPicture(picture_url, playerPicture);
			playerPicture.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent zoomIntent = new Intent(getApplicationContext(), ActivityZoomPicture.class);
					zoomIntent.putExtra("fbUID", player.facebookUid);
					zoomIntent.putExtra("username", player.username);
					startActivity(zoomIntent);					
				}
			});
		}
		playerStars.setText(String.valueOf(player.starsCount));
		String registrationDateText = "";
		if (!player.registrationDate.equals("")) {
			String registrationDate = player.registrationDate;
			if (registrationDate.equals("0000-00-00")) registrationDate = "-"; 
			registrationDateText = "\n" + getString(R.string.registrationDate) + ": " + registrationDate;
		}
		String lastTimeOnlineText = "";
		if (!player.lastUpdate.equals("")) {
			String lastUpdate = player.lastUpdate;
			if (lastUpdate.equals("0000-00-00")) lastUpdate = "-";	 
			lastTimeOnlineText = "\n" + getString(R.string.lastTimeOnline) + ": " + lastUpdate;
		} 
		playerInfo.setText(getString(R.string.position) + ": " + player.position + "\n" + getString(R.string.bestAccuracy) + ": " + player.bestAccuracy + "%\n" + getString(R.string.wonLost) + ": " + player.won + "/" + player.lost + "\n" + getString(R.string.country) + ": " + country + registrationDateText + lastTimeOnlineText);
	}

	private static String CIPHER_KEY = "YOUR_CIPHER_KEY";

	/**
	 * Returns null when encryption throws.
	 */
	public String encrypt(String clear_text) {
		String encrypted = null;
		try {
			encrypted = CryptoUtil.encrypt(clear_text, CIPHER_KEY, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypted;		
	}
	
	/**
	 * Builds and shows the dialog; the returned builder belongs to a dialog that is already shown.
	 * The positive button opens the wireless settings.
	 */
	protected AlertDialog.Builder showConnectionError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.connectionFailedTitle))
			.setMessage(getString(R.string.connectionFailedText))
			.setPositiveButton(getString(R.string.connectionFailedSettings), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			})
			.setNegativeButton(getString(R.string.connectionFailedCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
		return builder;
	}

	protected boolean isValidEmail(String email) {
		Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	private AdManager adsHelper;

	protected void hideAds() {
		adsHelper.hideBanner();
	}
	
	/**
	 * Loads a banner when none exists, otherwise shows the existing one.
	 */
	protected void refreshAds() {
		log("showBanners()");
		if(adsHelper.isBannerMissing())
			adsHelper.loadBanner();
		else
			adsHelper.showBanner();
	}
}
