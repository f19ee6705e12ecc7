/*
 * Runs the battle screen where two 10x10 grids are fought over, either against a computer opponent
 * or in an online match. The player drags a target overlay onto the opponent grid; a touch that
 * starts and ends on the already selected cell fires the current weapon, and each volley plays out
 * one cell per handler tick and is stored in the board's lastVolleyCells and shotGroups. In an
 * online match a GameplaySyncTask loop posts unsent volleys and chat to the server, reads back the
 * opponent's volleys and passes turns back and forth, while a turn timer can switch to away mode
 * and fire automatically. When either fleet is fully sunk, endIfGameOver stops the loops and an
 * animated star count updates the stored totals. Much layout and weapon state is static and shared
 * with other classes.
 */
package syrelix.shipcombat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;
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

/**
 * Serves as the touch listener for the target overlay only; other views get anonymous listeners in
 * onCreate. Static fields keep their values across instances of this activity, so onCreate clears
 * the flags that must start fresh for each game (opponentTurn, targetSized, effectLayoutPlaced).
 */
public class ActivityGame extends GameActivity implements View.OnTouchListener {
	/**
	 * True while the opponent, remote or computer, is to move. Both fire methods refuse to shoot
	 * and show a toast while it is set, and the volley runnables, androidShoot and
	 * animateOpponentWeapon flip it as turns pass.
	 */
	public static boolean opponentTurn;
	public static RelativeLayout targetLayout;
	private static TableLayout opponentBoardTable;
	/**
	 * Id of the opponent cell the target last snapped to. buildOpponentBoard gives each cell an id
	 * equal to its index 0 to 99, so this id is also the board position fired at.
	 */
	private static int selectedSquare;
	/**
	 * Target overlay size, captured on the first ACTION_DOWN once the view has been laid out; the
	 * snap and clamp arithmetic use targetWidth for both axes.
	 */
	static int targetWidth;
	static int targetHeight;
	/**
	 * Opponent board bounds in the overlay's parent coordinates, filled by showEffectLayer the
	 * first time it runs after effectLayoutPlaced was cleared. dragTarget clamps to them and
	 * checkTargetPosition subtracts boardLeft and boardTop to get board-relative points.
	 */
	static int boardLeft; 
	static int boardTop; 
	static int boardRight; 
	static int boardBottom;
	/**
	 * Size of the container the overlays sit in, used to turn a right or bottom edge into a right
	 * or bottom margin.
	 */
	protected static int boardWidth;
	protected static int boardHeight;
	private static LinearLayout effectLayer;
	private static TextView largeTimerText;
	public static Toast messageToast;
	public static TextView messageText;
	public static LinearLayout weaponsPanel;
	/**
	 * Offsets added to a board table's own left and top to place overlays in container
	 * coordinates; showEffectLayer uses framePadX, frameOffsetY and frameExtraY, and showEffect
	 * also adds frameOffsetX and frameExtraX.
	 */
	public static int frameOffsetX;
	public static int frameOffsetY;
	public static int frameExtraX;
	public static int framePadX;
	public static int frameExtraY;
	/**
	 * Both are cleared in onCreate so the target size and overlay placement are measured again for
	 * the new layout.
	 */
	public static boolean targetSized;
	public static boolean effectLayoutPlaced;
	public static LinearLayout awayModeLayout;
	public static boolean awayMode;
	/**
	 * Weapon chosen from the panel; every finished volley and every away-mode search reset it to 0
	 * and rebuild TargetLayout with it.
	 */
	public static int selectedWeapon;
	/**
	 * Extra insets applied in dragTarget so the target can stop short of each board edge.
	 */
	public static int targetPadLeft;
	public static int targetPadRight;
	public static int targetPadTop;
	public static int targetPadBottom;
	/**
	 * Cells of the current weapon as indices 0 to 8 into a 3x3 grid centered on the target cell;
	 * the fire methods turn each index into a board position.
	 */
	public static int[] weaponOffsets;	
	/**
	 * One entry per multi-cell volley fired by this player, holding weaponRowIndex of its size;
	 * single shots are not recorded. A new list is made in onCreate.
	 */
	public static ArrayList<Integer> weaponHistory;
	public static ImageView weaponButton;
    /**
     * Rank derived from the opponent's stars; stays -1 in a single-player game because onCreate
     * sets it only in the online branches.
     */
    public static int opponentRank = -1;
    public Toast superWeaponToast;
    public TextView superWeaponText;
    public boolean effectPositioned;
	int dragStartLeft;
	int dragStartTop;
	int touchRawX;
	int touchRawY;
	int touchOffsetX;
	int touchOffsetY;
	int snapX;
	int snapY;
	private TableLayout playerBoard;
	/**
	 * Makes sure the disconnect countdown is posted once per run of failed syncs; a good response
	 * clears it again.
	 */
	private boolean connectionErrorShown;
	private String opponentLocation;
	private String opponentLocationLabel;
	/**
	 * Set in onStop and cleared in onResume; while set, sync error toasts and the opponent
	 * super-weapon toast are not shown.
	 */
	private boolean inBackground;
	/**
	 * Locks firing while a volley is being played out cell by cell; it also keeps the turn timer
	 * from entering away mode in the middle of a volley.
	 */
	private boolean weaponInProgress;
	/**
	 * Set by any hit in the volley being played; a hit lets the same side shoot again instead of
	 * passing the turn.
	 */
	private boolean damagedThisTurn;
	private boolean validShot;
	private int starIntervalMs;
	/**
	 * Opponent's star count as shown in the second tab: their total minus this match's stake,
	 * lowered further by the price of each multi-cell volley they fire.
	 */
	private int opponentStars;
	private boolean gameOver;
	private TextView starsText;
	private LinearLayout progressContainer;
	private View toastView;
	private View superWeaponToastView;
	private AdManager adManager;
	private boolean opponentLeft;
	/**
	 * Whose turn it was when the server reported the opponent gone; the opponent-left dialog uses
	 * it to decide whether the computer shoots at once.
	 */
	private boolean opponentTurnPending = true;
	/**
	 * True from the not_found response until the following sync has been applied; during that
	 * round sendGameplay still contacts the server once to report the departure.
	 */
	private boolean reconnecting;
	/**
	 * Counts reports of the departure to the server; the field is added only while this is not 1,
	 * so it is sent once.
	 */
	private int leftNotifications;
	/**
	 * Set when an OK result for request code 11 starts a game, which skips the interstitial in
	 * onDestroy.
	 */
	private boolean resultAccepted;
	private int targetLeft;
	private int targetTop;
	private int clampedX;
	private int clampedY;
	private AndroidShootTask androidShootTask;
	private TargetSearchTask targetSearchTask;
	private GameplaySyncTask syncTask;
	private int effectRight;
	private int effectTop;
	private int effectBottom;
	private int effectLeft;
	private LinearLayout shipEffectLayer;
	/**
	 * Seconds remaining on the current countdown, lowered once a second by turnTimerRunnable.
	 */
	private int turnSecondsLeft;
	private TextView playerTimerText;
	protected ArrayList<Integer> selectedShots = new ArrayList<Integer>();
	
	/**
	 * Hides the hit flash over the player's board; showEffect posts it 100 ms after making the
	 * layer visible.
	 */
	Runnable hideEffectRunnable = new Runnable() {
		@Override
		public void run() {
			shipEffectLayer.setVisibility(View.GONE);
	    }
	};	
	/**
	 * Last volleys the server reports for the opponent and for this player, decoded by
	 * applyResponse. lastPlayerShots is the server's acknowledgement that pendingShots uses to
	 * choose what to send next.
	 */
	private ArrayList<Integer> lastOpponentShots = new ArrayList<Integer>();
	private ArrayList<Integer> lastPlayerShots = new ArrayList<Integer>();
	/**
	 * Timestamp of this player's newest chat message the server has stored; -1 means none yet, so
	 * buildChatJson includes every own message at first.
	 */
	private long lastMessageTimestamp = -1;
	private boolean validTarget = true;
	/**
	 * Progress counters for the end-of-game animations; each animation advances its own counter
	 * from 0.
	 */
	private int sunkShown = 0;
	/**
	 * Separate cursors for the three cell-by-cell volley runnables so one animation does not move
	 * another's position; each is reset to 0 right before its runnable is first posted.
	 */
	private int weaponShotIndex = 0;
	private int accuracyPercent = 0;
	private int opponentShotIndex = 0;
	private int targetShotIndex = 0;
	private int starRevealIndex = 0;
	private int lostStarIndex = 0;
	private int finalAccuracy = 0;
	private int starsWon = 0;
	private int sunkShips = 0;
	/**
	 * Star image ids in display order, left to right; the win animations light them from index 0
	 * and the loss animations switch them off from the last index.
	 */
	private int[] starViews = new int[] {
			R.id.star1,
			R.id.star2,
			R.id.star3,
			R.id.star4,
			R.id.star5
	};	
	/**
	 * Starts a computer turn only when no AndroidShootTask is waiting or running, so repeated
	 * posts from a hit, a volley or the opponent-left dialog do not overlap shots. A new task
	 * object is made each time because an AsyncTask can be executed only once.
	 */
	Runnable androidTurnRunnable = new Runnable() {
		@Override
		public void run() {
			if (androidShootTask == null || androidShootTask.getStatus() == AsyncTask.Status.FINISHED || androidShootTask.isCancelled()) {
				androidShootTask = new AndroidShootTask();
				androidShootTask.execute();
			}
	    }
	};	
	/**
	 * Same guard for the away-mode target search that turnTimerRunnable starts when the countdown
	 * reaches zero.
	 */
	Runnable targetSearchRunnable = new Runnable() {
		@Override
		public void run() {
			if (targetSearchTask == null || targetSearchTask.getStatus() == AsyncTask.Status.FINISHED || targetSearchTask.isCancelled()) {
				targetSearchTask = new TargetSearchTask();
				targetSearchTask.execute();
			}
	    }
	};	
	/**
	 * Same guard for the server sync; applyResponse re-posts this after each round, and the guard
	 * keeps at most one GameplaySyncTask running at a time.
	 */
	Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED || syncTask.isCancelled()) {
				syncTask = new GameplaySyncTask();
				syncTask.execute();
			}
	    }
	};
	/**
	 * Seconds left before a failing connection ends the match; applyResponse sets it back to 20
	 * after any good response.
	 */
	private int disconnectCountdown = 20;
	private boolean gameActive = true;
	/**
	 * Ticks once a second while syncs keep failing. Starting from 20, twenty runs count down to 0
	 * and the twenty-first ends the match, shows the disconnect toast and opens the multiplayer
	 * screen.
	 */
	Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			// after 20 seconds we exit
			if (disconnectCountdown == 0) {
				gameOver = true;
				handler.removeCallbacks(disconnectRunnable);
				toast.setText(getString(R.string.playerDisconnected));
				toast.show();
				finish();
		        startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
			}
			// The repost happens before the decrement, so the run that sees 0 is one more tick
			// later and is the one that exits.
			if (disconnectCountdown > 0) {
				handler.postDelayed(this, 1000);
				disconnectCountdown--;
			}
	    }
	};	
	/**
	 * Places effectLayer, the away-mode cover and the weapons panel exactly over the opponent
	 * board, then shows or hides only effectLayer. Placement runs once until effectLayoutPlaced is
	 * cleared, and it also fills the static board bounds that dragTarget and checkTargetPosition
	 * read.
	 */
	public static void showEffectLayer(boolean show) {
		if (!effectLayoutPlaced) {			
			boardLeft = opponentBoardTable.getLeft() + framePadX;
			boardRight = opponentBoardTable.getRight() + framePadX;
			boardTop = opponentBoardTable.getTop() + frameOffsetY + frameExtraY;
			boardBottom = opponentBoardTable.getBottom() + frameOffsetY + frameExtraY;			
			// Width and height are the board's own size and the margins pin it inside the
			// container. Example: boardLeft 40, boardRight 340 and boardWidth 400 give a 300 px
			// wide layer with a left margin of 40 and a right margin of 60.
			RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(boardRight - boardLeft, boardBottom - boardTop);
			mlp.setMargins(boardLeft, boardTop, boardWidth - boardRight, boardHeight - boardBottom);
		    effectLayer.setLayoutParams(mlp);
		    // awayModeLayout is looked up in onCreate only for online games, so it is touched only
		    // then.
		    if (inGame) {
		    	awayModeLayout.setLayoutParams(mlp);
		    }
		    weaponsPanel.setLayoutParams(mlp);
		    effectLayoutPlaced = true;
		}
		if (show) {
			effectLayer.setVisibility(View.VISIBLE);
		}
		else {
			effectLayer.setVisibility(View.GONE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds both boards, the overlays, toasts and starting turn, then for an online match
		// starts the server sync and the turn timer. Most inputs (opponentBoard, userBoard,
		// inGame, useOwnName, the player records, multiplayerGameStars) are inherited state
		// prepared before this screen opens.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game);
		new SignatureCheck();
		SignatureCheck.checkSignature();
        
		invitesOpen = false;
		adManager = new AdManager(this);
		adManager.loadInterstitial();
		adManager.loadBanner();
		
		// Without an opponent board there is nothing to play, so the activity closes; the setup in
		// the else branch is skipped, but the intent extras below are still read.
		if (opponentBoard == null) {
			finish();
	    }
		else {
			// add User bar
			bottomLayout = (LinearLayout)findViewById(R.id.userBar);
			getLayoutInflater().inflate(R.layout.user_bar, bottomLayout);
			refreshAds();
			LinearLayout LL_container = (LinearLayout)findViewById(R.id.LL_container);
			// if ads removed, clear padding
			if (userStore.getBoolean(adsRemovedKey, false)) {
				LL_container.setPadding(0, 0, 0, 0);
			}
			setupButtons(false);	
			
			// stars
			LinearLayout gameOverStarsParent = (LinearLayout)findViewById(R.id.gameOverStarsParent);
			getLayoutInflater().inflate(R.layout.game_over_stars, gameOverStarsParent);
			// set player board
			playerBoard = (TableLayout)findViewById(R.id.playerBoard);
			// set opponent board
	        opponentBoardTable = (TableLayout)findViewById(R.id.opponentBoard);
	        // Opponent cells get view ids 0 to 99 and own cells 100 to 199; the touch, snap and
	        // refresh code find cells by these ids.
	        buildOpponentBoard(opponentBoardTable, opponentBoard);
	        buildOwnBoard(playerBoard, userBoard);
	        // build target
	        targetLayout = (RelativeLayout)findViewById(R.id.target);
	        targetLayout.setOnTouchListener(this);
	        // set the two bars
	        ProgressBar playerProgress = (ProgressBar)findViewById(R.id.playerProgress);
	        ProgressBar opponentProgress = (ProgressBar)findViewById(R.id.opponentProgress);
	        playerProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
	        opponentProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
	        opponentProgress.setProgress(1);
	        playerProgress.setProgress(1);
	        // The player's bar and ship count are fed from opponentBoard, the damage this player
	        // has dealt, and the opponent's from userBoard.
	        updateProgress(opponentBoard, playerProgress, (TextView)findViewById(R.id.playerShipsCount));
	        updateProgress(userBoard, opponentProgress, (TextView)findViewById(R.id.opponentShipsCount));
	        // reset target position
			targetLeft = 0;
			targetTop = 0;
			// init turn
			opponentTurn = false;
			// target size not measured yet
			targetSized = false;
			// effect layout not placed yet
			effectLayoutPlaced = false;
			
			// build toast message
			toastView = getLayoutInflater().inflate(R.layout.toast_layout, (LinearLayout)findViewById(R.id.toast_layout_root));
			messageText = (TextView)toastView.findViewById(R.id.toastText);
			
			// build <super weapon used> message
			superWeaponToastView = getLayoutInflater().inflate(R.layout.toast_layout, (LinearLayout)findViewById(R.id.toast_layout_root));
		    superWeaponText = (TextView)superWeaponToastView.findViewById(R.id.toastText);
		    // set background
		    superWeaponToastView.findViewById(R.id.toast_layout_root).setBackgroundDrawable(getResources().getDrawable(R.drawable.block_alert));
	        
	        // insert player username
	        ((TextView)findViewById(R.id.playerUsername)).setText(userStore.getString(usernameKey, getString(R.string.you)));
	        ((TextView)findViewById(R.id.playerUsername)).setTextColor(getResources().getColor(R.color.green));
	        ((TextView)findViewById(R.id.opponentUsername)).setTextColor(getResources().getColor(R.color.text_color));
	        
	        // check if it is a one player game
	        ImageView tab2_opponentPicture = (ImageView)findViewById(R.id.tab2_opponentPicture);
	        // Single-player game against the computer; opponentTurn was cleared above, so the
	        // player moves first.
	        if (!inGame) {
	        	// insert opponent name
	        	((TextView)findViewById(R.id.opponentUsername)).setText(getString(R.string.opponent));
	        	// set message
	        	messageText.setText(getString(R.string.youStart));
	        }
	        else {
	        	// inGame is already true here, so useOwnName alone picks the branch: this device
	        	// sent the invite, names the opponent from offlineName and moves first.
	        	if (inGame && useOwnName) {
				    // starsCount arrives as text; parseInt throws on anything that is not a plain
				    // integer.
				    opponentRank = rankForStars(Integer.parseInt(currentPlayer.starsCount));
				    opponentLocation = currentPlayer.country;
					// An empty country or the literal text "null" leaves the name without a
					// suffix; otherwise a country such as FR is shown as "name (FR)".
					if (!opponentLocation.equals("") && !opponentLocation.equals("null")) {
						opponentLocationLabel = " (" + opponentLocation + ")";
					}
					else {
						opponentLocationLabel = "";
					}
					((TextView)findViewById(R.id.opponentUsername)).setText(offlineName + opponentLocationLabel);
				    messageText.setText(getString(R.string.youStart));
				    
					if (currentPlayer.registrationDate.equals("0000-00-00")) {
						
					}
					// The shown stars exclude this match's stake; animateOpponentWeapon lowers the
					// figure further when the opponent pays for weapons.
					opponentStars = Integer.parseInt(currentPlayer.starsCount) - multiplayerGameStars;
					((TextView)findViewById(R.id.tab2_opponentStars)).setText(getString(R.string.stars) + ": " + opponentStars);
					if (currentPlayer.facebookUid != null) {
						String picture_url = "https://graph.facebook.com/" + currentPlayer.facebookUid + "/picture";
						loadPicture(picture_url, tab2_opponentPicture);
					}
	        	}
	        	else {
		        	// The invited side waits for the inviter's first volley, so the opponent moves
		        	// first and this player's countdown does not start.
		        	opponentTurn = true;
				    opponentRank = rankForStars(Integer.parseInt(opponentPlayer.starsCount));
				    
					((TextView)findViewById(R.id.playerUsername)).setTextColor(getResources().getColor(R.color.text_color));
					
					opponentLocation = opponentPlayer.country;
					if (!opponentLocation.equals("") && !opponentLocation.equals("null")) {
						opponentLocationLabel = " (" + opponentLocation + ")";
					}
					else {
						opponentLocationLabel = "";
					}
					((TextView)findViewById(R.id.opponentUsername)).setText(opponentPlayer.username + opponentLocationLabel);
					((TextView)findViewById(R.id.opponentUsername)).setTextColor(getResources().getColor(R.color.green));
					// set message
				    messageText.setText(getString(R.string.opponentStarts));
					if (opponentPlayer.registrationDate.equals("0000-00-00")) {
						
					}
					opponentStars = Integer.parseInt(opponentPlayer.starsCount) - multiplayerGameStars;
					((TextView)findViewById(R.id.tab2_opponentStars)).setText(getString(R.string.stars) + ": " + opponentStars);
					if (opponentPlayer.facebookUid != null) {
						String picture_url = "https://graph.facebook.com/" + opponentPlayer.facebookUid + "/picture";
						loadPicture(picture_url, tab2_opponentPicture);
					}
	        	}
	        }	        
			// Shows who starts; the same toast and text view are reused for the later in-game
			// messages.
			messageToast = new Toast(getApplicationContext());
			messageToast.setGravity(Gravity.CENTER, 0, 0);
			messageToast.setDuration(Toast.LENGTH_LONG);
			messageToast.setView(toastView);
			messageToast.show();
			
			// build <super weapon used> message
			superWeaponToast = new Toast(getApplicationContext());
			superWeaponToast.setGravity(Gravity.CENTER, 0, 0);
			superWeaponToast.setDuration(Toast.LENGTH_LONG);
			superWeaponToast.setView(superWeaponToastView);
						
			playerTimerText = (TextView)findViewById(R.id.playerTimer);
			
			starsText = (TextView)findViewById(R.id.starsText);
			shipEffectLayer = (LinearLayout)findViewById(R.id.SBEffect);
			effectLayer = (LinearLayout)findViewById(R.id.LBEffect);
			
			// build weapons panel
			weaponsPanel = (LinearLayout)findViewById(R.id.weaponsContainer);
			getLayoutInflater().inflate(R.layout.weapons, weaponsPanel);
	        
			// manage game events
			if (inGame) {
				((TextView)findViewById(R.id.tab2_game_info)).setText(getString(R.string.columnGameStars) + ": " + formatBet(String.valueOf(multiplayerGameStars), true));
				// switch between the two tabs on click
				progressContainer = (LinearLayout)findViewById(R.id.progressContainer);
				// Tapping the score area swaps between the progress tab and the opponent
				// information tab.
				progressContainer.setOnClickListener(new LinearLayout.OnClickListener() { 
					@Override 
					public void onClick(View v) {
						LinearLayout tab1_content = (LinearLayout)findViewById(R.id.tab1_content);
						LinearLayout tab2_content = (LinearLayout)findViewById(R.id.tab2_content);
						if (tab1_content.isShown()) {
							tab1_content.setVisibility(View.GONE);
							tab2_content.setVisibility(View.VISIBLE);
						}
						else {
							tab1_content.setVisibility(View.VISIBLE);
							tab2_content.setVisibility(View.GONE);
						}
					} 
				});
				// sync with server
				handler.post(syncRunnable);			
				// set turn timers
				largeTimerText = (TextView)findViewById(R.id.largeTimer);			
				// set up away mode layout
				awayModeLayout = (LinearLayout)findViewById(R.id.awayMode);
				// Any touch on the away cover ends away mode and hands control back to the player.
				awayModeLayout.setOnTouchListener(new LinearLayout.OnTouchListener() { 
					@Override 
					public boolean onTouch(View v, MotionEvent me) {
						exitAwayMode();
						return true;
					} 
				});
				awayMode = false;
				// Only the side to move gets a countdown; the player's timer starts when their
				// turn begins.
				if (opponentTurn) {
					setTurnTimer(false);
				}
				else {
					setTurnTimer(true);
				}
				// reset chat
				chatMessages = new ArrayList<ChatMessage>();
				unreadChat = 0;
			}
			    
			// ok button opens the game over screen
	        Button ButtonOK = (Button)findViewById(R.id.ButtonOK);
	        // The OK button passes on waitingForMatch so the game-over screen knows whether an
	        // invite search was running.
	        ButtonOK.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// finish game
	        		finish();
			        Intent gameOver = new Intent(getApplicationContext(), ActivityGameOver.class);
			        gameOver.putExtra("MULTIPLAYER_SINGLEPLAYER_ONLINE", waitingForMatch);
			        startActivity(gameOver);
	            }
	        });

	        // Made new per game so it covers only volleys fired in this match.
	        weaponHistory = new ArrayList<Integer>();
			// set weapons button
			weaponButton = (ImageView)findViewById(R.id.ButtonWeapon);
			// weapons are disabled in this game type
			if ((inGame && multiplayerGameSuperWeapons == 1)) {
				// use disabled button
				weaponButton.setImageResource(R.drawable.weapon_button_disable);
			}
			else {
				weaponButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	if (!gameOver) {
			            	toggleWeaponPanel();
		            	}
		            }
		        });
			}
			// add super-weapon text
			if (inGame && multiplayerGameStars > 0) {
				((TextView)findViewById(R.id.weapons_info)).setText(R.string.multiplayer_weapons_info);
			}
		}
		
        // check bundle to display invites
        Bundle extras = getIntent().getExtras();
        // Read after setup even when the activity finished early, so an invite search can resume.
        if (extras != null) {
        	waitingForMatch = extras.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
        }
        if (savedInstanceState != null) {
        	invitesOpen = savedInstanceState.getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
        }
        // show invites notification
    	if (waitingForMatch) {
    		showInvitesNotification();
    	}
	}
	
	/**
	 * Registers actionReceiver for the app's local broadcasts only while the screen is visible;
	 * onStop unregisters it.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    // register broadcast receiver
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(actionReceiver,
			     new IntentFilter("BROADCAST_SHIPCOMBAT"));
		// start invite fetch task
        if (waitingForMatch) {
    		startInviteFetch();
        }
        navigating = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // save open invites
	    outState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN", invitesOpen);
	}
	
	/**
	 * Toasts are cancelled on pause so game messages do not stay over other screens.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
		// cancel toast
		messageToast.cancel();
		superWeaponToast.cancel();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    // unregister receiver
	    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);
	    // Sync error toasts and the opponent super-weapon toast check this flag before showing.
	    inBackground = true;
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    inBackground = false;
		// enable chat button
		if (inGame) {
			chatButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows an interstitial unless a game was started from onActivityResult, then removes every
	 * pending runnable and cancels the sync task so no scheduled work touches this activity's
	 * views afterwards. A cancelled AsyncTask does not get onPostExecute, so its response is not
	 * applied.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!resultAccepted) {
			adManager.showInterstitial();
		}
		handler.removeCallbacks(androidTurnRunnable);
		handler.removeCallbacks(hideEffectRunnable);
		// we stop game events
		gameActive = false;
		handler.removeCallbacks(syncRunnable);
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		// destroy timers
		handler.removeCallbacks(turnTimerRunnable);
		handler.removeCallbacks(disconnectRunnable);
		handler.removeCallbacks(targetSearchRunnable);
		
		// cancel invite fetch
		cancelInviteFetch();
		
		// disable chat layout
		if (chatOpen) {
			chatAdapter.closeOnCount = true;
			chatAdapter.notifyDataSetChanged();
		}
	}
	
    /**
     * An OK result for request code 11 stops the invite polling and starts the game;
     * resultAccepted then skips the interstitial in onDestroy.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	adManager.showBanner();
        // reset
        invitesOpen = false;
        navigating = false;
        if (resultCode == RESULT_OK && requestCode == 11) {
        	// cancel job task
        	cancelInviteFetch();
			// start game
        	startGame();
        	resultAccepted = true;
        }
        else {
        	invitesOpen = false;
        }
    }
	
	/**
	 * awayMode is cleared before setTurnTimer so the restarted countdown uses the normal shoot
	 * duration instead of the away-mode one.
	 */
	void exitAwayMode() {
		awayMode = false;
        if (!opponentTurn) {
			setTurnTimer(true);
        }
        // hide screen
		awayModeLayout.setVisibility(View.GONE);
		// show target if game is not over and weapon panel is not open
		if (!gameOver && !weaponsPanel.isShown()) {
			targetLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Consumes every event so the target keeps receiving MOVE and UP for the whole gesture. Raw
	 * screen coordinates are used because the view being touched moves during the drag.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent me) {
		touchRawX = (int)me.getRawX();
		touchRawY = (int)me.getRawY();
	    switch(me.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	            if (!targetSized) {
					targetWidth = v.getWidth();
					targetHeight = v.getHeight();
					targetSized = true;
	            }
				// Remembers where the finger sits relative to the target's corner; dragTarget
				// subtracts this from later raw positions. Example: raw x 150 with the target's
				// left at 120 gives an offset of 30, so a later raw x of 200 puts the left edge at
				// 170.
				dragStartLeft = v.getLeft();
				dragStartTop = v.getTop();
				targetLeft = 0;
				targetTop = 0;
				touchOffsetX = touchRawX - dragStartLeft;
				touchOffsetY = touchRawY - dragStartTop;
				// A new gesture may fire again; dragTarget clears this once the target center
				// leaves the selected cell.
				validTarget = true;
				break;
	        }
	        // Release snaps the target onto a cell and fires if the gesture stayed on the cell
	        // that was already selected.
	        case MotionEvent.ACTION_UP: {
	            checkTargetPosition(v);
	            break;
	        }
	        case  MotionEvent.ACTION_MOVE: {
	        	dragTarget(v, touchOffsetX, touchOffsetY);
	        	break;
	        }
	    }
	    return true;
	}

	/**
	 * Converts the target center to board coordinates, lets snapTargetToSquare pick the cell and
	 * possibly fire, then centers the target on that cell. Example: targetWidth 60, boardLeft 40
	 * and a cell center snapX of 75 give targetLeft 75 + 40 - 30 = 85.
	 */
	public void checkTargetPosition (View v) {
	    int targetCenterX = v.getLeft() + targetWidth / 2 - boardLeft;
	    int targetCenterY = v.getTop() + targetWidth / 2 - boardTop;
	    snapTargetToSquare(targetCenterX, targetCenterY);
	    targetLeft = snapX + boardLeft - targetWidth / 2;
	    targetTop = snapY + boardTop - targetWidth / 2;
	    v.layout(targetLeft, targetTop, targetWidth + targetLeft, targetHeight + targetTop);
	}	

    /**
     * Menu toggles the weapons panel unless the game is over or weapons are off for this match.
     * Back closes an open panel first; otherwise it asks before leaving, through showExitDialog
     * online or a local dialog in single player. Both keys are consumed; other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			// weapons are disabled in this game type
			if (!gameOver && !(inGame && multiplayerGameSuperWeapons == 1)) {
				toggleWeaponPanel();
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
        	if (weaponsPanel.isShown()) {
            	hideWeaponPanel();
        		return true;
        	}
        	else {
                // exit game or press continue
        		if (inGame) {
    				showExitDialog();
        		}
        		else {
        			// set options dialog
        	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	    	builder.setMessage(getString(R.string.alertMessage))
        	    		.setNegativeButton(getString(R.string.alertBackToGame), new DialogInterface.OnClickListener() {
        	    			public void onClick(DialogInterface dialog, int id) {
        	    				// just close dialog
        	    				dialog.dismiss();
        	    			}
        	    			})
        	    		.setPositiveButton(getString(R.string.alertExitToMenu), new DialogInterface.OnClickListener() {
        	    			public void onClick(DialogInterface dialog, int id) {
        	    				// finish
        	    				finish();
								// Leaving a single-player game that was started while waiting for
								// a match goes back to the multiplayer screen; otherwise finishing
								// returns to the previous screen.
								if (waitingForMatch) {
									// go to ActivityMultiplayer
					    			startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
								}
        	    			}
        	    			})
        	    		.show();
        		}
        		return true;
        	}
		}
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The target overlay is hidden while the panel is open so the two do not sit on the board
	 * together.
	 */
	private void toggleWeaponPanel() {
    	if (weaponsPanel.isShown()) {
			hideWeaponPanel();
    	}
    	else {
    		weaponButton.setImageDrawable(getResources().getDrawable(R.drawable.weapon_button_pressed));
    		openWeaponList();
			weaponsPanel.setVisibility(View.VISIBLE);
			targetLayout.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Restores the button image and the target, but keeps the target hidden after game over or
	 * while the away cover is up.
	 */
	private void hideWeaponPanel() {
		weaponButton.setImageDrawable(getResources().getDrawable(R.drawable.weapon_button));
		weaponsPanel.setVisibility(View.GONE);
		// show target if game is not over and we are not in away mode
		if (!gameOver && !awayMode) {
			targetLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a fresh WeaponsList on every open from the stored star total and the rank derived
	 * from it.
	 */
	private void openWeaponList() {
		int userStars = userStore.getInt(starsKey, 0);
		int userRank = rankForStars(userStars);		
		final ListView weaponsList = (ListView)weaponsPanel.findViewById(R.id.weaponsList);
		new WeaponsList(ActivityGame.this, weaponsList, userStars, userRank);
	}	
	
	/**
	 * Moves the target with the finger while keeping its center inside the board. Example:
	 * boardLeft 40, targetWidth 60 and no pad give a minimum left of 40 - 30 + 1 = 11, which puts
	 * the center at 41, one pixel inside the board.
	 */
	private void dragTarget(View v, int difX, int difY) {
	    ImageView square = (ImageView)findViewById(selectedSquare);
	    clampedX = touchRawX - difX;
	    clampedY = touchRawY - difY;    
	    if (clampedX < boardLeft - targetWidth / 2 + 1 + targetPadLeft) {
	    	clampedX = boardLeft - targetWidth / 2 + 1 + targetPadLeft;
	    }
	    if (clampedX > boardRight - targetWidth / 2 - 1 - targetPadRight) {
	    	clampedX = boardRight - targetWidth / 2 - 1 - targetPadRight;
	    }	   
	    if (clampedY < boardTop - targetWidth / 2 + 1 + targetPadTop) {
	    	clampedY = boardTop - targetWidth / 2 + 1 + targetPadTop;
	    }	    
	    if (clampedY > boardBottom - targetWidth / 2 - 1 - targetPadBottom) {
	    	clampedY = boardBottom - targetWidth / 2 - 1 - targetPadBottom;
	    }
	    
	    // check if we left the selected square
	    int targetCenterX = v.getLeft() + targetWidth / 2 - boardLeft;
	    int targetCenterY = v.getTop() + targetWidth / 2 - boardTop;
	    // A cell's left and right are relative to its row, and the row supplies top and bottom;
	    // leaving that box at any point of the drag means the release will only select a cell, not
	    // fire.
	    if (targetCenterX <= square.getLeft() || targetCenterX >= square.getRight() || targetCenterY <= ((View)square.getParent()).getTop() || targetCenterY >= ((View)square.getParent()).getBottom()) {
	    	validTarget = false;
	    }
	    // layout() moves the view directly without changing its layout params.
	    v.layout(clampedX, clampedY, targetWidth + clampedX, targetHeight + clampedY);
	}
	
	/**
	 * Scans all 100 opponent cells for the one containing the board point and stores that cell's
	 * center in snapX and snapY. A release on the already selected cell fires, through
	 * fireAtSelectedSquare in single player or fireWeaponAt online; a release on another cell only
	 * selects it. The loop does not stop at a match and the edges are inclusive, so on a shared
	 * edge the higher-numbered cell wins.
	 */
	private void snapTargetToSquare(int X, int Y) {
		for (int i = 0; i < 100; i++) {
		    ImageView square = (ImageView)findViewById(i);
		    int size = square.getWidth();
		    int left = square.getLeft();
	        int right = square.getRight();
	        int top = ((View)square.getParent()).getTop();
	        int bottom = ((View)square.getParent()).getBottom();
	        if(X >= left && X <= right && Y >= top && Y <= bottom) {
	        	// The center is taken back from the right and bottom edges by half the cell width
	        	// on both axes.
	        	snapX = right - size / 2;
	        	snapY = bottom - size / 2;
	    		if (i == selectedSquare && validTarget) {
					if (!inGame) {
						fireAtSelectedSquare();
					}
					else {
						fireWeaponAt(selectedSquare);
					}
	    		}
	    		selectedSquare = i;
	        }	        
		}
	}
	
	/**
	 * Draws the player's own fleet: level 3 marks a ship cell and level 0 water. Rows come from x
	 * and columns from y, so pos = x * 10 + y, and the view id is pos + 100 to keep it apart from
	 * the opponent cells.
	 */
	public void buildOwnBoard(TableLayout table, ShipBoard ships) {
    	table.removeAllViews();
    	// Each cell is padded 1 px on its left and top and the table 1 px on its right and bottom,
    	// which leaves a 1 px line on every side of every cell.
    	int PAD = 1; // 1px padding for every cell in the table
    	table.setPadding(0, 0, PAD, PAD);    	
    	for(int x = 0; x < 10; x++){
    		TableRow row = new TableRow(this);    		    		
            for(int y = 0; y < 10; y++){              
            	int pos = x * 10 + y;
            	pictureView = new ImageView(this);
            	pictureView.setImageResource(R.drawable.square_sm_levels);                
            	// check if this position contains a ship
                if (ships.shipCells.indexOf(pos) != -1) {
                    // level 3 = ship ok
                	pictureView.setImageLevel(3);
                }
                else {
                	// level 0 = no ship
                	pictureView.setImageLevel(0);
                }
        		row.addView(pictureView);
        		pictureView.setPadding(PAD, PAD, 0, 0);
        		pictureView.setId(pos + 100);
            }
            table.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));    		
    	}
	}
	
	/**
	 * Redraws every own cell after a shot; the order of checks sets precedence. A marked cell of
	 * the last volley shows 5 if it held a ship and 4 if not, an older marked ship cell shows 2,
	 * an unhit ship 3, an older miss 1 and anything else 0. A last-volley position that is not
	 * marked falls through to the plain cases.
	 */
	public void refreshOwnBoard(TableLayout table, ShipBoard ships) {
		for(int pos = 0; pos < 100; pos++) {      	
			pictureView = (ImageView)findViewById(pos + 100);
	        
	    	int inHitsAndInvalidPositions = ships.markedCells.indexOf(pos);
	    	int inAllShipsPositions = ships.shipCells.indexOf(pos);
	    	int inLastWeaponPositions = ships.lastVolleyCells.indexOf(pos);
	    	// check if this position is damaged, or invalid
	        if (inHitsAndInvalidPositions != -1 && inLastWeaponPositions != -1 && inAllShipsPositions != -1) {
	            // level 5 -- last super-weapon hit a ship
	        	pictureView.setImageLevel(5);
	        }
	        else if (inHitsAndInvalidPositions != -1 && inLastWeaponPositions != -1) {
	            // level 4 -- last super-weapon used
	        	pictureView.setImageLevel(4);
	        }
	        else if (inHitsAndInvalidPositions != -1 && inAllShipsPositions != -1) {
	            //level 2 = boom
	        	pictureView.setImageLevel(2);
	        }
	        else if (inAllShipsPositions != -1) {
	        	// level 3 = ship ok
	        	pictureView.setImageLevel(3);
	        }
	        else if (inHitsAndInvalidPositions != -1) {
	        	// level 1 = invalid position
	        	pictureView.setImageLevel(1);
	        }
	    	else {
	        	// level 0 = no ship
	        	pictureView.setImageLevel(0);
	        }
		}		
	}
	
	/**
	 * Converts dp to pixels, adding 0.5 before truncation so the result is rounded. Example: 5 dp
	 * at density 1.5 is 7.5, which becomes 8.
	 */
	public static int dpToPx(int dipValue) {
		DisplayMetrics dm = MyApp.getInstance().getResources().getDisplayMetrics();
	    return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, dm) + 0.5f);
	}
	
	/**
	 * Builds the hidden grid the player shoots at: every cell starts at level 0 and carries its
	 * position as view id. The first row gets no top padding and the first column no left padding,
	 * so the 1 px lines fall only between cells.
	 */
	public void buildOpponentBoard(TableLayout table, ShipBoard ships) {
    	table.removeAllViews();
    	int PAD = 1;
    	for(int x = 0; x < 10; x++) {
    		TableRow row = new TableRow(this);    		    		
            for (int y = 0; y < 10; y++) {              
            	int pos = x * 10 + y;    
            	pictureView = new ImageView(this);
            	pictureView.setImageResource(R.drawable.square_levels);
                // level 0 = no ship
            	pictureView.setImageLevel(0);
        		row.addView(pictureView);
	    		if (x == 0 && y == 0) {
	    			pictureView.setPadding(0, 0, 0, 0);
	    		}
	    		else {
	    			if (x == 0) {
		        		pictureView.setPadding(PAD, 0, 0, 0);
	    			}
	    			else {
	    				if (y == 0) {
							pictureView.setPadding(0, PAD, 0, 0);
		    			}
		    			else {
		    				pictureView.setPadding(PAD, PAD, 0, 0);
		    			}	    				
	    			}
	    		}
        		pictureView.setId(pos);
            }
            table.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));    		
    	}
	}
	
	/**
	 * Redraws the opponent grid from the board's marks. A hit ship cell shows 2 whether or not it
	 * came from the last volley, a marked cell of the last volley shows 4, any other marked cell
	 * 1, and the rest 0; level 3 is not used, so unhit ships stay hidden.
	 */
	public void refreshOpponentBoard(TableLayout table, ShipBoard ships) {
		for (int pos = 0; pos < 100; pos++) {
			pictureView = (ImageView)findViewById(pos);
			// check positions
			int inHitsAndInvalidPositions = ships.markedCells.indexOf(pos);
	    	int inAllShipsPositions = ships.shipCells.indexOf(pos);
	    	int inLastWeaponPositions = ships.lastVolleyCells.indexOf(pos);
	    	// check if this position is damaged, or invalid
	        if (inHitsAndInvalidPositions != -1 && inAllShipsPositions != -1) {
	            //level 2 = boom
	        	pictureView.setImageLevel(2);
	        }
	        else if (inHitsAndInvalidPositions != -1 && inLastWeaponPositions != -1) {
	            //level 4 = last super-weapon used
	        	pictureView.setImageLevel(4);
	        }
	        else if (inHitsAndInvalidPositions != -1) {
	            //level 1 = invalid position
	        	pictureView.setImageLevel(1);
	        }
	    	else {
	        	// level 0 = no ship
	        	pictureView.setImageLevel(0);
	        }
		}		
	}
	
	/**
	 * Single-player volley. It expands the weapon pattern around the selected cell and refuses
	 * when the computer is to move, a volley is still playing, or every cell of the pattern is
	 * already marked; otherwise it plays the cells one by one. A miss hands the turn to the
	 * computer through androidTurnRunnable, while any hit keeps the turn.
	 */
	public void fireAtSelectedSquare() {
        // preliminary checks
        if (opponentBoard.allShipsSunk() || userBoard.allShipsSunk()) {
        }
        else {
	        // if it is the opponent's turn, announce it
            if (opponentTurn) {
                // announce
         		messageToast.setDuration(Toast.LENGTH_SHORT);
                messageText.setText(R.string.itsOpponentsMove);
         		messageToast.show();
            }
            else {
            	// get clicked position
            	int playerTargetPos = selectedSquare;
            	// check all selected squares
            	if (!weaponInProgress) {
                	// reset board validity
                    validShot = false;
                    // reset selection
                    selectedShots.clear();
                    // check positions
                    for (int x = 0; x < weaponOffsets.length; x++) {
                    	// get indices for current weapon position
                    	int patternRow = (int)Math.floor(weaponOffsets[x] / 3);
                		// The pattern index splits into a 3x3 row and column. Example: with the
                		// target at 45, index 0 (row 0, column 0) gives 45 - 1 - 10 = 34, index 4
                		// gives 45 itself and index 8 gives 45 + 1 + 10 = 56.
                		int patternColumn = weaponOffsets[x] - patternRow * 3;
                    	// set position respective to main click
                    	int pos = playerTargetPos + patternColumn - 1;
                    	if (patternRow == 0) {
                    		pos = pos - 10;
                    	}
                    	if (patternRow == 2) {
                    		pos = pos + 10;
                    	}
                        selectedShots.add(pos);
                        // check if any one of the positions is valid
                        if (opponentBoard.markedCells.indexOf(pos) == -1) {
                        	// One unmarked cell is enough to allow the volley; already marked
                        	// cells are skipped when it plays.
                        	validShot = true;
                        }
                    }                                	
                }
                // a weapon is still firing
            	if (weaponInProgress) {
              		messageToast.setDuration(Toast.LENGTH_SHORT);
                   	messageText.setText(R.string.weaponInUse);
                    messageToast.show();
            	}
                // no valid position was selected
            	else if (!validShot) {
               		messageToast.setDuration(Toast.LENGTH_SHORT);
                  	messageText.setText(R.string.alreadyHit);
                   	messageToast.show();
            	}
            	else {
                    // fires one selected shot per run
                    Runnable r = new Runnable() {
                    	// Each run handles one queued cell. An unmarked cell is fired at, sounded
                    	// and redrawn and the next run waits 100 ms; a cell hit earlier is skipped
                    	// without delay. After the last cell the turn either stays with the player
                    	// or passes to the computer.
                    	public void run() {
                    		if (weaponShotIndex < selectedShots.size()) {
                    			int pos = selectedShots.get(weaponShotIndex);
                    			weaponShotIndex++;
                    			// if we didn't fire here before
                                if (opponentBoard.markedCells.indexOf(pos) == -1) {
                                    // fire at target
                            		boolean damagePlayer = opponentBoard.fire(pos, true, vibrationEnabled); 
                            		if (damagePlayer) {
                            			damagedThisTurn = true;
                            		}
		        					if (soundEnabled) {
		        						if (damagePlayer) {
				        					// ship damaged
				                			playSound(3);                        				
		        						}
		        						else {
		        							// fail!
				                			playSound(1);   
		        						}
		        					}
                                    updateProgress(opponentBoard, (ProgressBar)findViewById(R.id.playerProgress), (TextView)findViewById(R.id.playerShipsCount));
                                    refreshOpponentBoard(opponentBoardTable, opponentBoard);
                                    // check if a ship was sunk
		            				if (opponentBoard.isShipSunkAt(pos)) {
			                        	// animate
			                    		Animation damageAnim = AnimationUtils.loadAnimation(ActivityGame.this, R.anim.damage);
			                            opponentBoardTable.startAnimation(damageAnim);
		            				}
                                    // The 100 ms gap lets each shot be seen and heard before the
                                    // next one.
                                    handler.postDelayed(this, 100);                                			
			        			}
		        				else {
                                    handler.post(this);
		        				}
                    		}
                    		else {
		                    	// Unlocked before endIfGameOver so a new volley can start if the
		                    	// game goes on.
		                    	weaponInProgress = false;
		                        // check for game over
			                    if (!gameOver) {
			                    	endIfGameOver();
			                    }
			                    // reset weapon
			                    selectedWeapon = 0;
			                    // reset target layout
		  						new TargetLayout(getApplicationContext(), targetLayout, selectedWeapon, true);
		                        // give opponent a shot
			        			if (!damagedThisTurn && !opponentBoard.allShipsSunk()) {
			                        // Only a volley with no hit, while the computer still has
			                        // ships, passes the turn.
			                        opponentTurn = true;
				                    handler.post(androidTurnRunnable);
		        				}
                    		}
                    	}
                    };
	                // Reset before the runnable is posted, since the first cell plays on a later
	                // pass of the message loop.
	                damagedThisTurn = false;
	                // reset index
	                weaponShotIndex = 0;
	                // lock weapons panel
	                weaponInProgress = true;
					// Only weapons covering more than one cell are recorded in weaponHistory.
					if (selectedShots.size() > 1) {
						weaponHistory.add(weaponRowIndex(selectedShots.size()));
					}
					// set clicked positions
					opponentBoard.lastVolleyCells = new ArrayList<Integer>();
					for (int i = 0; i < selectedShots.size(); i++) {
						opponentBoard.lastVolleyCells.add(selectedShots.get(i));
					}
					// lastVolleyCells receives a new list before being filled, so the group stored
					// here is not changed when the next volley replaces lastVolleyCells.
					opponentBoard.shotGroups.add(opponentBoard.lastVolleyCells);
                    // start firing
                    handler.post(r);
            	}
            }
        }
	}
	
	/**
	 * Online and away-mode volley at targetPos. Checks and pattern expansion match
	 * fireAtSelectedSquare, but every cell takes a 100 ms step, multi-cell weapons are charged in
	 * stars, and the end of the volley manages the turn timer instead of calling the computer. The
	 * opponent learns of the volley only through a later sync, which sends this group through
	 * pendingShots.
	 */
	public void fireWeaponAt(int targetPos) {
        // preliminary checks
        if (opponentBoard.allShipsSunk() || userBoard.allShipsSunk()) {
        }
        else {
	        // if it is the opponent's turn, announce it
            if (opponentTurn) {
                // announce
         		messageToast.setDuration(Toast.LENGTH_SHORT);
                messageText.setText(R.string.itsOpponentsMove);
         		messageToast.show();
            }
            else {
            	// get clicked position
            	int playerTargetPos = targetPos;
            	// check all selected squares
            	if (!weaponInProgress) {
                	// reset board validity
                    validShot = false;
                    // reset selection
                    selectedShots.clear();
                    // check positions
                    for (int x = 0; x < weaponOffsets.length; x++) {
                    	// get indices for current weapon position
                    	int patternRow = (int)Math.floor(weaponOffsets[x] / 3);
                		int patternColumn = weaponOffsets[x] - patternRow * 3;
                    	// set position respective to main click
                    	int pos = playerTargetPos + patternColumn - 1;
                    	if (patternRow == 0) {
                    		pos = pos - 10;
                    	}
                    	if (patternRow == 2) {
                    		pos = pos + 10;
                    	}
                        selectedShots.add(pos);
                        // check if any one of the positions is valid
                        if (opponentBoard.markedCells.indexOf(pos) == -1) {
                        	validShot = true;
                        }
                    }                                	
                }
                // a weapon is still firing
            	if (weaponInProgress) {
              		messageToast.setDuration(Toast.LENGTH_SHORT);
                   	messageText.setText(R.string.weaponInUse);
                    messageToast.show();
            	}
            	else if (validShot) {
                    // fires one selected shot per run
                    Runnable r = new Runnable() {
                    	public void run() {
                    		if (targetShotIndex < selectedShots.size()) {
                    			int pos = selectedShots.get(targetShotIndex);
                    			targetShotIndex++;
                                if (opponentBoard.markedCells.indexOf(pos) == -1) {
                                    // fire at target
                            		boolean damagePlayer = opponentBoard.fire(pos, true, vibrationEnabled); 
                            		if (damagePlayer) {
                            			damagedThisTurn = true;
                            			// ship damaged sound
            	        				if (soundEnabled) {
    		            			        playSound(3);
            	        				}
                            		}
                            		else {
            	        				// water sound effect						
            	    					if (soundEnabled) {
		            			        playSound(1);
            	        				}
                            		}
                                    updateProgress(opponentBoard, (ProgressBar)findViewById(R.id.playerProgress), (TextView)findViewById(R.id.playerShipsCount));
                                    refreshOpponentBoard(opponentBoardTable, opponentBoard);
                                    // check if a ship was sunk
		            				if (opponentBoard.isShipSunkAt(pos)) {
			                        	// animate
			                    		Animation damageAnim = AnimationUtils.loadAnimation(ActivityGame.this, R.anim.damage);
			                            opponentBoardTable.startAnimation(damageAnim);
		            				}
                                }
                                // Unlike the single-player runnable, a cell that was already
                                // marked still takes a 100 ms step.
                                handler.postDelayed(this, 100);
                    		}
                    		else {
				                // subtract weapons usage from stars total			
		                        int playerWeaponPrice = ((multiplayerGameStars / 25) * (selectedShots.size() - 1));
		                        if (playerWeaponPrice > 0) {
		                            int starsCount = userStore.getInt(starsKey, 0);
		    						starsCount = starsCount - playerWeaponPrice;
		    				        userStore.putInt(starsKey, starsCount);
		    				        setupButtons(false);
		                        }
			                    // unlock weapons panel
			                    weaponInProgress = false;
			                    // reset weapon
			                    selectedWeapon = 0;
			                    // reset target layout
		  						new TargetLayout(getApplicationContext(), targetLayout, selectedWeapon, true);
	    	                    // A finished game stops the away cover, auto-search and timer
	    	                    // here; the game-over screen itself appears later in applyResponse
	    	                    // once the server echoes this volley, unless the opponent has
	    	                    // already left, in which case endIfGameOver runs here.
	    	                    if (opponentBoard.allShipsSunk() || userBoard.allShipsSunk()) {
				        			targetLayout.setVisibility(View.GONE);
				                    handler.removeCallbacks(hideEffectRunnable);
				                    gameOver = true;
	    	                        // stop the fight
				                    awayMode = false;
				                    awayModeLayout.setVisibility(View.GONE);
				                    handler.removeCallbacks(targetSearchRunnable);
				                    largeTimerText.setVisibility(View.GONE);
				                    setTurnTimer(false);
				                    if (opponentLeft) {
					                	endIfGameOver();
	    	                        }
		        				}
		        				else if (damagedThisTurn) {
		        					// A hit keeps the turn and restarts the countdown, with the
		        					// away-mode duration if away mode is still on.
		        					setTurnTimer(true);
		        				}
		                		else {
		                			((TextView)findViewById(R.id.playerUsername)).setTextColor(getResources().getColor(R.color.text_color));
		                			((TextView)findViewById(R.id.opponentUsername)).setTextColor(getResources().getColor(R.color.green));
			                        // A miss passes the turn: the name highlight swaps, the cover
			                        // over the opponent board appears and this player's countdown
			                        // is hidden.
			                        opponentTurn = true;
		                			showEffectLayer(true);
		                			// set turn timer
		                			setTurnTimer(false);
			                        // After the opponent has left and reconnection has finished,
			                        // the computer plays their side.
			                        if (opponentLeft && !reconnecting) {
				                        // android shoots
			    	                    handler.post(androidTurnRunnable);
			                    	}
		        				}
                    		}
                    	}
                    };
	                damagedThisTurn = false;
	                // reset index
	                targetShotIndex = 0;
	                // lock weapons panel
	                weaponInProgress = true;
					if (selectedShots.size() > 1) {
						weaponHistory.add(weaponRowIndex(selectedShots.size()));
					}
					// set clicked positions
					opponentBoard.lastVolleyCells = new ArrayList<Integer>();
					for (int i = 0; i < selectedShots.size(); i++) {
						opponentBoard.lastVolleyCells.add(selectedShots.get(i));
					}
					// Appending this group is what queues it for the next sync. pendingShots walks
					// shotGroups in this order.
					opponentBoard.shotGroups.add(opponentBoard.lastVolleyCells);
                    // start firing
                    handler.post(r);
            	}
            }
        }
	}
	
	/**
	 * Replays the opponent's volley received from the server on the player's own board, one cell
	 * per 100 ms. The volley is stored as userBoard.lastVolleyCells before the first cell plays,
	 * so the next sync compares equal and does not start it twice. After the last cell the
	 * opponent's weapon price comes off their shown stars, and a miss gives the turn back.
	 */
	public void animateOpponentWeapon(final ArrayList<Integer> weaponShotPositions) {
        // preliminary checks
        if (opponentBoard.allShipsSunk() || userBoard.allShipsSunk()) {
        }
        else {
            // plays one opponent shot per run
            Runnable r = new Runnable() {
            	public void run() {
            		if (opponentShotIndex < weaponShotPositions.size()) {
            			int pos = weaponShotPositions.get(opponentShotIndex);
            			opponentShotIndex++;
                        // Cells already marked on the own board are not fired at again but still
                        // take a step.
                        if (userBoard.markedCells.indexOf(pos) == -1) {
                            // fire at target
                    		boolean damageOpponent = userBoard.fire(pos, true, vibrationEnabled); 
                    		if (damageOpponent) {
                    			damagedThisTurn = true;
                    		}
	    					if (soundEnabled) {                      
	    						if (damageOpponent) {
		        					// ship damaged
				    				playSound(3);
	    						}
	    						else {
				            		// fail!
			        				playSound(1);
	    						}                           
	    					}
	        					updateProgress(userBoard, (ProgressBar)findViewById(R.id.opponentProgress), (TextView)findViewById(R.id.opponentShipsCount));
	        					refreshOwnBoard(playerBoard, userBoard);
                                // check if a ship was sunk
		        				if (userBoard.isShipSunkAt(pos)) {
				                	// animate
				            		Animation damageAnim = AnimationUtils.loadAnimation(ActivityGame.this, R.anim.damage);
				                    playerBoard.startAnimation(damageAnim);
		        				}
                        }
                        handler.postDelayed(this, 100);
            		}
            		else {
		                // subtract weapons usage from opponent's stars
                        int opponentWeaponPrice = ((multiplayerGameStars / 25) * (weaponShotPositions.size() - 1));
                        if (opponentWeaponPrice > 0) {
		    				// update opponent's stars
		    				opponentStars = opponentStars - opponentWeaponPrice;
		    				((TextView)findViewById(R.id.tab2_opponentStars)).setText(getString(R.string.stars) + ": " + opponentStars);
                        }
            			// A hit keeps the opponent's turn: only the flash plays and no countdown
            			// starts for this player.
            			if (damagedThisTurn) {
				    		showEffect();
	        				// set turn timer
	        				setTurnTimer(false);
            			}
            			else {
                    		((TextView)findViewById(R.id.playerUsername)).setTextColor(getResources().getColor(R.color.green));
                    		((TextView)findViewById(R.id.opponentUsername)).setTextColor(getResources().getColor(R.color.text_color));
            			    // our turn
	                        opponentTurn = false;
                            showEffectLayer(false);
	        				// set turn timer
	        				setTurnTimer(true);
            			}
                        if (!gameOver) {
                        	endIfGameOver();
                        }
            		}
            	}
            };
            // reset index
            opponentShotIndex = 0;
            damagedThisTurn = false;
	        // The super-weapon notice appears only for multi-cell volleys and only while the
	        // screen is in the foreground.
	        if (weaponShotPositions.size() > 1 && !inBackground) {
         		superWeaponToast.setDuration(Toast.LENGTH_SHORT);
                superWeaponText.setText(R.string.opponentUsedSuperWeapon);
         		superWeaponToast.show();
	        }
			// set clicked positions
			userBoard.lastVolleyCells = new ArrayList<Integer>();
			for (int i = 0; i < weaponShotPositions.size(); i++) {
				userBoard.lastVolleyCells.add(weaponShotPositions.get(i));
			}
			userBoard.shotGroups.add(userBoard.lastVolleyCells);
            // start animation
            handler.post(r);
        }
	}

	/**
	 * Maps a volley's cell count to the weapon row stored in weaponHistory. Example: 9 cells give
	 * 5 and 2 cells give 1; any other size, including 1, gives 0.
	 */
	private int weaponRowIndex(int weaponSize) {
		int weaponRowID = 0;
		switch(weaponSize) {
			case 2:
				weaponRowID = 1;
				break;
			case 3:
				weaponRowID = 2;
				break;
			case 4:
				weaponRowID = 3;
				break;
			case 5:
				weaponRowID = 4;
				break;
			case 9:
				weaponRowID = 5;
				break;
		}
		return weaponRowID;
	}
	
	/**
	 * Briefly flashes the hit effect over the player's own board. Its bounds are computed once,
	 * with 5 dp trimmed from the top and 4 dp from the bottom, and hideEffectRunnable hides it
	 * after 100 ms.
	 */
	public void showEffect() {
		if (!effectPositioned) {
			effectLeft = playerBoard.getLeft() + frameOffsetX + frameExtraX + framePadX;
			effectRight = playerBoard.getRight() + frameOffsetX + frameExtraX + framePadX;
			effectTop = playerBoard.getTop() + frameOffsetY + frameExtraY;
			effectBottom = playerBoard.getBottom() + frameOffsetY + frameExtraY;			
			RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(effectRight - effectLeft, effectBottom - effectTop);
			mlp.setMargins(effectLeft, effectTop + dpToPx(5), boardWidth - effectRight, boardHeight - effectBottom - dpToPx(4));
		    shipEffectLayer.setLayoutParams(mlp);
		    effectPositioned = true;
		}
		shipEffectLayer.setVisibility(View.VISIBLE);
		handler.postDelayed(hideEffectRunnable, 100);
	}
	
	/**
	 * Ends the game once either fleet is fully sunk: shows the star area, hides the target and
	 * plays the result. Online it also clears gameActive, stops the timer, disconnect and
	 * away-mode loops and chat, but leaves syncRunnable running, so the finished flag keeps being
	 * sent.
	 */
	private void endIfGameOver() {
        // check for game over on either side
        if (opponentBoard.allShipsSunk() || userBoard.allShipsSunk()) {
        	gameOver = true;
        	findViewById(R.id.gameOverStarsParent).setVisibility(View.VISIBLE);
        	findViewById(R.id.target).setVisibility(View.GONE);
			// recordGameResult changes stored counts, so this must run once per game; the volley
			// runnables and AndroidShootTask check gameOver first, and the sync path stops
			// reaching it once gameActive is false.
			recordGameResult();
        	// stop game
			if (inGame) {
				gameActive = false;
				awayMode = false;
				awayModeLayout.setVisibility(View.GONE);
				progressContainer.setEnabled(false);
	            handler.removeCallbacks(turnTimerRunnable);
	            handler.removeCallbacks(disconnectRunnable);
	            handler.removeCallbacks(targetSearchRunnable);
	            // disable layout
				if (chatOpen) {
					chatAdapter.closeOnCount = true;
					chatAdapter.notifyDataSetChanged();
				}
				chatButton.setVisibility(View.GONE);
				hideWeaponPanel();
        	}
        }
	}
	
	/**
	 * Checks the opponent's fleet first, so a game where both fleets were sunk counts as a win. It
	 * increments the stored win or loss count, then starts the accuracy or sunk-ship animation for
	 * single player, or the stake animation online.
	 */
	private void recordGameResult() {
        // opponent lost
        if (opponentBoard.allShipsSunk()) {
        	if (soundEnabled) {
    			playSound(5);
        	}
            userStore.putInt(wonKey, userStore.getInt(wonKey, 0) + 1);
            if (!inGame) {
            	showWinWithAccuracy();
            }
            else {
            	showStarsWonEnd();
            }
        }
        // user lost
        else if (userBoard.allShipsSunk()) {
        	// sound effect
            if (soundEnabled) {
    			playSound(4);
            }
            // increment number of times lost
            userStore.putInt(lostKey, userStore.getInt(lostKey, 0) + 1);
            if (!inGame) {
            	showLossStars(prefs.getInt(rulesKey, 0));
            }
            else {
            	showStarsLostEnd();
            }
        }     
	}
	
	/**
	 * Single-player loss animation, one sunk enemy ship per 500 ms step. With rules 0 every step
	 * switches off a star from the right and the loss is 5 minus the ships sunk; with rules 1 only
	 * every second ship does. Example rules 1 with 3 ships sunk: steps 1 and 3 change nothing,
	 * step 2 switches off the fifth star, and 5 - 1 = 4 stars are lost.
	 */
	private void showLossStars(int rules) {
	    ImageView gameoverBMP = (ImageView)findViewById(R.id.gameover_img);
	    gameoverBMP.setImageDrawable(getResources().getDrawable(R.drawable.youlose));
	    ((TextView)findViewById(R.id.accuracyText)).setText(R.string.destroyedShips);	    
	    // show all stars
	    for(int x = 0; x < starViews.length; x++) {
            ((ImageView)findViewById(starViews[x])).setImageDrawable(getResources().getDrawable(android.R.drawable.star_big_on));
	    }
	    sunkShips = opponentBoard.getSunkCount();
	    Runnable r = new Runnable() {
	    	public void run() {
	    		int starsLost = 0;
    			if (sunkShips > 0) {
    				sunkShown++;
				    ((TextView)findViewById(R.id.accuracy)).setText(String.valueOf(sunkShown));
                    // Integer division already floors, so sunkPairs is sunkShown / 2 and sunkOdd
                    // is 1 on odd counts and 0 on even ones.
                    int sunkPairs = (int)Math.floor(sunkShown / 2);
                    int sunkOdd = sunkShown - (sunkPairs * 2);
                    int index = 0;
	    			if ((rules == 0) || (rules == 1 && sunkOdd == 0)) {
						if (rules == 0) {
							index = starViews.length - sunkShown;
						}
						else if (rules == 1) {
							index = starViews.length - sunkPairs;
						}
			            // play star sound!
            			if (soundEnabled) {
            				playSound(2);
            			}
            			// go on
	                    ((ImageView)findViewById(starViews[index])).setImageDrawable(getResources().getDrawable(android.R.drawable.star_big_off));
	    			}
				    // starsLost is local to each run, so only the final step's value reaches
				    // deductStars; other rule values leave it 0 unless no ship was sunk.
				    if (sunkShown == sunkShips) {
							if (rules == 0) {
								starsLost = starViews.length - sunkShips;
							}
							else if (rules == 1) {
								starsLost = starViews.length - sunkPairs;
							}
				    }
    			}
    			else {
    				// Nothing sunk means every star is lost. sunkShown is 0 and sunkShips is 0,
    				// so the check below ends the animation right away.
    				starsLost = starViews.length;
    			}
			    if (sunkShown == sunkShips) {
					starsText.setVisibility(View.VISIBLE);
					starsText.setText(getString(R.string.starsLost) + ": " + starsLost);
			        deductStars(starsLost);
					setupButtons(false);
					findViewById(R.id.ButtonOK).setVisibility(View.VISIBLE);
			    }
			    else if (sunkShown < sunkShips) {
			    	handler.postDelayed(this, 500);
			    }
	    	}
	    };
	    handler.post(r);    
	}
	
	/**
	 * Single-player win animation: counts a percentage up from 0 to the board's accuracy, lighting
	 * each star as its threshold in rulesStars is passed, then stores the stars won. applyRules
	 * runs before the count starts. Example: an accuracy of 60 gives steps of 3000 / 60 = 50 ms.
	 */
	private void showWinWithAccuracy() {
		ImageView gameoverBMP = (ImageView)findViewById(R.id.gameover_img);
	    gameoverBMP.setImageDrawable(getResources().getDrawable(R.drawable.youwin));
	    ((TextView)findViewById(R.id.accuracyText)).setText(R.string.accuracy);
	    finalAccuracy = opponentBoard.getAccuracy();
	    // finalAccuracy is the accuracy percentage to count up to. The whole count is spread over
	    // about 3 seconds; a total of 0 would divide by zero.
	    starIntervalMs = (int)Math.floor(3000 / finalAccuracy);
	    applyRules(prefs.getInt(rulesKey, 0));
	    // count the accuracy up step by step
	    Runnable r = new Runnable() {
	    	public void run() {
	    		accuracyPercent++;
			    ((TextView)findViewById(R.id.accuracy)).setText(String.valueOf(accuracyPercent) + "%");
                for (int x = 0; x < starViews.length; x++) {
	    			// A star lights only when all stars before it are lit, so they fill left to
	    			// right; equal thresholds can light several in one step.
	    			if (accuracyPercent >= rulesStars[x] && starsWon == x) {
			            // increment stars count
			            starsWon = x + 1;
			            // play star sound!
            			if (soundEnabled) {
            				playSound(2);
            			}
            			// go on
	                    ((ImageView)findViewById(starViews[x])).setImageDrawable(getResources().getDrawable(android.R.drawable.star_big_on));
	    			}
                }
	    		
			    // The count stops only on an exact match, so finalAccuracy must be at least 1 to end
			    // the loop.
			    if (accuracyPercent == finalAccuracy) {
					starsText.setVisibility(View.VISIBLE);
					starsText.setText(getResources().getString(R.string.starsWon) + ": " + starsWon);
			        // award points
			        awardStars(starsWon);
					updateAfterGame(starsWon);
					findViewById(R.id.ButtonOK).setVisibility(View.VISIBLE);
			    }
			    else {
			    	handler.postDelayed(this, starIntervalMs);
			    }
	    	}
	    };
	    handler.post(r);    
	}
	
	/**
	 * Adds to the stored star total, submits the new total when a username is set, and in single
	 * player keeps the best accuracy. It also refunds weapon costs after an online loss.
	 */
	private void awardStars(int stars) {
        // add awarded stars
        int currentStars = userStore.getInt(starsKey, 0);
        int newTotalStars = currentStars + stars;
        userStore.putInt(starsKey, newTotalStars);
        // submit if the user has a username
        if (!username.equals("")) {
        	// submit
        	startSubmitTask();
        }
        // check for best accuracy in single player games
        if (!inGame) {
            int currentBestAccuracy = userStore.getInt(bestAccuracyKey, 0);
			if (finalAccuracy > currentBestAccuracy) {
				userStore.putInt(bestAccuracyKey, finalAccuracy);
				((TextView)findViewById(R.id.accuracyText)).setText(R.string.accuracyNewRecord);
			}
        }
    	setupStarsView();
	}
	
	private void deductStars(int stars) {
        // subtract stars
        int currentStars = userStore.getInt(starsKey, 0);
        int newTotalStars = currentStars - stars;
        // The stored total is kept at zero or above. Example: 3 stars minus 5 stores 0.
        if (newTotalStars < 0) {
        	newTotalStars = 0;
        }
        userStore.putInt(starsKey, newTotalStars);
        // submit if the user has a username
        if (!username.equals("")) {
        	// submit
        	startSubmitTask();
        }
    	setupStarsView();
	}
	
	/**
	 * Online loss animation: shows the stake, switches all five stars off from the right in 500 ms
	 * steps and, after the fifth, refunds the player's weapon costs when stars were at stake. No
	 * stake is deducted in this method.
	 */
	private void showStarsLostEnd() {
		int starsLost = multiplayerGameStars;
	    ImageView gameoverBMP = (ImageView)findViewById(R.id.gameover_img);
	    gameoverBMP.setImageDrawable(getResources().getDrawable(R.drawable.youlose));
	    ((TextView)findViewById(R.id.accuracyText)).setText(R.string.starsLost);	    
	    // show all stars
	    for(int x = 0; x < starViews.length; x++) {
            ((ImageView)findViewById(starViews[x])).setImageDrawable(getResources().getDrawable(android.R.drawable.star_big_on));
	    }
	    Runnable r = new Runnable() {
	    	public void run() {
	    		lostStarIndex++;
	    		((TextView)findViewById(R.id.accuracy)).setText(String.valueOf(starsLost));
	    		// play star sound!
				if (soundEnabled) {
					playSound(2);
				}
				// go on
	            ((ImageView)findViewById(starViews[starViews.length - lostStarIndex])).setImageDrawable(getResources().getDrawable(android.R.drawable.star_big_off));
                if (lostStarIndex == 5) {
				    if (multiplayerGameStars != 0) {
						settleWeaponCost(opponentBoard, true);
				    	setupButtons(false);
				    }
					starsText.setVisibility(View.VISIBLE);
					findViewById(R.id.ButtonOK).setVisibility(View.VISIBLE);
                }
			    else if (lostStarIndex < 5) {
			    	handler.postDelayed(this, 500);
			    }
	    	}
	    };
	    handler.post(r);
	}
	
	private void showStarsWonEnd() {
		// An online win is worth twice the stake.
		starsWon = multiplayerGameStars * 2;
	    ImageView gameoverBMP = (ImageView)findViewById(R.id.gameover_img);
	    gameoverBMP.setImageDrawable(getResources().getDrawable(R.drawable.youwin));
	    ((TextView)findViewById(R.id.accuracyText)).setText(R.string.starsWon);	    
	    ((TextView)findViewById(R.id.accuracy)).setText(String.valueOf(starsWon));
	    Runnable r = new Runnable() {
	    	public void run() {
    				// play star sound!
    				if (soundEnabled) {
    					playSound(2);
    				}
    				// go on
    	            ((ImageView)findViewById(starViews[starRevealIndex])).setImageDrawable(getResources().getDrawable(android.R.drawable.star_big_on));
			        starRevealIndex++;
			        // After the fifth star the winnings are stored, and the weapon cost is
			        // reported but not refunded.
			        if (starRevealIndex == 5) {
				        // award points
				        awardStars(starsWon);
						updateAfterGame(starsWon);
						starsText.setVisibility(View.VISIBLE);
						// no stars were bet
						if (multiplayerGameStars == 0) {
			        		starsText.setText(getString(R.string.playAgainBettingStars));
						}
						else {
							settleWeaponCost(opponentBoard, false);
						}
						findViewById(R.id.ButtonOK).setVisibility(View.VISIBLE);
			        }
			        else if (starRevealIndex < 5) {
			        	handler.postDelayed(this, 500);
			        }
	    	}
	    };
	    handler.post(r);
	}
	
	/**
	 * Sums what the player's volleys cost from opponentBoard.shotGroups; on a loss it is given
	 * back through awardStars, on a win it is only shown.
	 */
	private void settleWeaponCost(ShipBoard ships, boolean lost) {
		int usedWeaponsTotalPrice = totalWeaponCost(ships);
		// if we lost
		if (lost) {
			starsText.setText(getString(R.string.refundedForWeapons) + ": " + usedWeaponsTotalPrice);				
			// refund 
	        awardStars(usedWeaponsTotalPrice);
		}
		else {
			starsText.setText(getString(R.string.spentForWeapons) + ": " + usedWeaponsTotalPrice);				
		}
	}		
	
	/**
	 * Same price rule as in fireWeaponAt, summed over the stored groups. Example: a stake of 50
	 * with groups of 1, 9 and 3 cells costs 0 + 16 + 4 = 20.
	 */
	private int totalWeaponCost(ShipBoard ships) {
		int usedWeaponsTotalPrice = 0;
		for (int i = 0; i < ships.shotGroups.size(); i++) {
			int wSize = ships.shotGroups.get(i).size();
			int wPrice = ((multiplayerGameStars / 25) * (wSize - 1));
			usedWeaponsTotalPrice = usedWeaponsTotalPrice + wPrice;
		}
		return usedWeaponsTotalPrice;
	}
	
	/**
	 * Chooses a cell to shoot on the given board; it runs on a background thread from the two
	 * search tasks. After a hit (lastHitCell not -1) it hunts around that ship, otherwise it picks
	 * a random cell, and it keeps drawing until it gets an in-range cell that is not marked.
	 */
	private int pickTarget(ShipBoard ships) {
		int targetPos = 0;
		boolean targetFound = false;
		// after a hit, aim around the ship that was hit; otherwise pick a random cell
		while (!targetFound) {
			if (ships.lastHitCell != -1) {
				// find ship
				int shipIndex = ships.findShipIndex(ships.lastHitCell);
    			// only one cell of this ship was hit so far
    			if (ships.ships.get(shipIndex).hitPositions.size() == 1) {
					// With one hit the ship's direction is unknown, so any side neighbour is
					// tried; column 0 drops the left step and column 9 the right step, so the shot
					// does not wrap to another row. Example: a hit at 30 gives 20, 31 or 40.
					int[] posArray = new int[]{-10, -1, 1, 10};
					int[] leftPosArray = new int[]{-10, 1, 10};
					int[] rightPosArray = new int[]{-10, -1, 10};
					int row = (int)Math.floor(ships.lastHitCell / 10);
					int column = ships.lastHitCell - row * 10;
					if (column == 0) {
						posArray = leftPosArray;
					}
					else if (column == 9) {
						posArray = rightPosArray;
					}
					targetPos = ships.lastHitCell + posArray[random.nextInt(posArray.length)];
    			}
    			// the ship's direction is known
    			else {
    				// With two or more hits the orientation is known, so the shot extends from a
    				// random hit cell along that line. Vertical steps leaving the grid are
    				// rejected by the range check below.
    				int randomIndex = random.nextInt(ships.ships.get(shipIndex).hitPositions.size());
    				int hitCell = ships.ships.get(shipIndex).hitPositions.get(randomIndex);
					if (ships.ships.get(shipIndex).horizontal) {
						int[] posArray = new int[]{-1, 1};
						int[] leftPosArray = new int[]{1};
						int[] rightPosArray = new int[]{-1};
						int row = (int)Math.floor(hitCell / 10);
						int column = hitCell - row * 10;
						if (column == 0) {
							posArray = leftPosArray;
						}
						else if (column == 9) {
							posArray = rightPosArray;
						}
						targetPos = hitCell + posArray[random.nextInt(posArray.length)];
					}
					else {
						int[] posArray = new int[]{-10, 10};
						targetPos = hitCell + posArray[random.nextInt(posArray.length)];
					}
    			}
			}
			else {
				targetPos = random.nextInt(100);
			}
			// valid found
			if (targetPos >= 0 && targetPos < 100 && ships.markedCells.indexOf(targetPos) == -1) {
				targetFound = true;
			}
		}
		return targetPos;
	}
	
	/**
	 * Collects this player's chat messages newer than the server's stored timestamp into a JSON
	 * array of TIMESTAMP and MESSAGE objects, and returns an empty string when there are none so
	 * sendGameplay leaves the chat field out.
	 */
	private String buildChatJson() {
		String return_string = "";
		int count = 0;
		JSONArray jsonArray = new JSONArray();
		// iterate through chat
		for (int i = 0; i < chatMessages.size(); i++) {
			try {
				ChatMessage m = chatMessages.get(i);
				if (m.timestamp > lastMessageTimestamp && m.username.equals(username)) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("TIMESTAMP", String.valueOf(m.timestamp));
					jsonObject.put("MESSAGE", m.message);
					jsonArray.put(count, jsonObject);
					count++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// if there are new messages, return json
		if (jsonArray.length() > 0) {
			return_string = jsonArray.toString();
		}
		return return_string;
	}
	
	/**
	 * Picks the shot group to send next. If the server has none of this player's shots, it is the
	 * first group; otherwise it is the group after the one equal to lastPlayerShots. When that
	 * match is the newest group, get(i + 1) throws and is ignored, so the acknowledged group
	 * itself comes back; with no groups at all the empty list comes back and nothing is sent. The
	 * loop has no break, so the group after the last match is used.
	 */
	private ArrayList<Integer> pendingShots() {
		ArrayList<Integer> returnArrayList = lastPlayerShots;
		if (opponentBoard.shotGroups.size() > 0 && lastPlayerShots.size() == 0) {
			returnArrayList = opponentBoard.shotGroups.get(0);
		}
		else {
			for (int i = 0; i < opponentBoard.shotGroups.size(); i++) {
				if (opponentBoard.shotGroups.get(i).equals(lastPlayerShots)) {
					try {
						returnArrayList = opponentBoard.shotGroups.get(i + 1);
					} catch (Exception e) {
						// do nothing
					}
				}
			}
		}
		return returnArrayList;
	}
	
	/**
	 * Encodes a list as a JSON object keyed by position with string values. Example: [34, 45]
	 * becomes {"0":"34","1":"45"}. An empty list gives an empty string, which callers treat as
	 * nothing to send.
	 */
	private String shotsToJson(ArrayList<Integer> givenArrayList) {
		String s;
    	if (givenArrayList.size() == 0) {
    		// return empty string
        	s = "";
    	}
    	else {
    	    JSONObject jsonObject = new JSONObject();
    		try {
    			for (int i = 0; i < givenArrayList.size(); i++) {
    				jsonObject.put(String.valueOf(i), String.valueOf(givenArrayList.get(i)));
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        	s = jsonObject.toString();
    	}
    	return s;
	}
	
	/**
	 * Reverses shotsToJson by reading keys "0", "1", and so on up to the object's size. Any parse
	 * failure ends the loop and returns what was read so far, so unreadable input yields an empty
	 * list.
	 */
	private ArrayList<Integer> jsonToShots(String givenString) {
		ArrayList<Integer> returnArrayList = new ArrayList<Integer>(); 
    	JSONObject jo = new JSONObject();
    	try {
	    	jo = new JSONObject(givenString);
	        for (int i = 0; i < jo.length(); i++) {
	        	returnArrayList.add(Integer.parseInt((String)jo.get(String.valueOf(i))));
	        }
    	} catch (Exception e) { 
        }
    	return returnArrayList;
	}
	
	/**
	 * Once-a-second countdown for this player's turn, active only while the game runs and the
	 * opponent is present. Under 10 seconds the large timer appears unless away mode covers the
	 * board; at 0 away mode starts and TargetSearchTask fires automatically. Reposting stops at 0,
	 * so a volley still playing at that moment leaves the timer stopped without entering away
	 * mode.
	 */
	Runnable turnTimerRunnable = new Runnable() {
    	public void run() {
    		if (gameActive && !opponentLeft) {
    			playerTimerText.setText(String.valueOf(turnSecondsLeft));
    			if (turnSecondsLeft < 10 && !awayMode) {
    				largeTimerText.setVisibility(View.VISIBLE);
    				largeTimerText.setText(String.valueOf(turnSecondsLeft));
    			}
    			if (turnSecondsLeft == 0 && gameActive && !weaponInProgress) {
    				awayMode = true;
        			awayModeLayout.setVisibility(View.VISIBLE);
        			targetLayout.setVisibility(View.GONE);
					handler.post(targetSearchRunnable);
    			}
                if (turnSecondsLeft > 0) {
                    handler.postDelayed(this, 1000);
                    turnSecondsLeft--;
                }
    		}    			     	
    	}
    };
    
	/**
	 * Restarts or hides the countdown. Pending ticks are removed first so only one countdown runs.
	 * Durations are string resources parsed as integers, and away mode has its own, so after an
	 * automatic hit the next shot also comes on the away timer.
	 */
	private void setTurnTimer(boolean show) {
		handler.removeCallbacks(turnTimerRunnable);
		largeTimerText.setVisibility(View.GONE);
		if (show) {
			if (awayMode) {
				turnSecondsLeft = Integer.parseInt(getString(R.string.away_mode_shoot_duration));
			}
			else {
				turnSecondsLeft = Integer.parseInt(getString(R.string.multiplayer_shoot_duration));
			}
			playerTimerText.setVisibility(View.VISIBLE);
			playerTimerText.setText("");
			handler.post(turnTimerRunnable);
		}
		else {
			playerTimerText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Offered when the server reports the opponent gone. Continuing posts one sync to report the
	 * departure and, if the opponent was to move, lets the computer shoot now; the timers and away
	 * cover are cleared because turnTimerRunnable does nothing once opponentLeft is set. Exiting
	 * returns to the multiplayer screen.
	 */
	public void showOpponentLeftDialog() {
    	if (weaponsPanel.isShown()) {
        	hideWeaponPanel();
    	}
		new AlertDialog.Builder(this)
				.setMessage(R.string.opponentLeftMessage)
				.setTitle(getString(R.string.opponentLeftTitle))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.opponentLeftPositive),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handler.post(syncRunnable);
								if (opponentTurnPending) {
									opponentTurn = true;
									handler.post(androidTurnRunnable);
								}
								largeTimerText.setVisibility(View.GONE);
								awayModeLayout.setVisibility(View.GONE);
								playerTimerText.setVisibility(View.GONE);
								targetLayout.setVisibility(View.VISIBLE);
							}
						}
				).setPositiveButton(getString(R.string.opponentLeftNegative),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// return to Multiplayer
						    finish();
						    exiting = true;
					        startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
						}
					}
				).show();		
	}
	
	/**
	 * Plays one computer shot on the player's board and stores it as a one-cell group so the
	 * redraw shows it as the last volley. A hit with ships left keeps the turn and schedules the
	 * next computer shot after android_shoot_duration milliseconds; a miss or a sunk fleet returns
	 * the turn, with a countdown only online.
	 */
	private void androidShoot(int androidTargetPos) {
		boolean damageAndroid = userBoard.fire(androidTargetPos, false, vibrationEnabled);
        updateProgress(userBoard, (ProgressBar)findViewById(R.id.opponentProgress), (TextView)findViewById(R.id.opponentShipsCount));
		userBoard.lastVolleyCells = new ArrayList<Integer>();
		userBoard.lastVolleyCells.add(androidTargetPos);
		userBoard.shotGroups.add(userBoard.lastVolleyCells);
		refreshOwnBoard(playerBoard, userBoard);
    	// if ship was damaged
		if (damageAndroid && !userBoard.allShipsSunk()) {
			((TextView)findViewById(R.id.playerUsername)).setTextColor(getResources().getColor(R.color.text_color));
			((TextView)findViewById(R.id.opponentUsername)).setTextColor(getResources().getColor(R.color.green));                        					
            showEffect();
			showEffectLayer(true);
      		if (userBoard.isShipSunkAt(androidTargetPos)) {
     			// animate
        		Animation damageAnim = AnimationUtils.loadAnimation(ActivityGame.this, R.anim.damage);
        		playerBoard.startAnimation(damageAnim);
        	}
    		handler.postDelayed(androidTurnRunnable, Integer.parseInt(getString(R.string.android_shoot_duration)));
		}
		else {
			((TextView)findViewById(R.id.playerUsername)).setTextColor(getResources().getColor(R.color.green));
			((TextView)findViewById(R.id.opponentUsername)).setTextColor(getResources().getColor(R.color.text_color));
			opponentTurn = false;
            showEffectLayer(false);
			if (inGame) {
				setTurnTimer(true);
			}
		}
	}
	
	/**
	 * Runs pickTarget for away mode off the main thread, then fires on the main thread.
	 * doInBackground returns null, which the Boolean cast in onPostExecute accepts, and the result
	 * is not used.
	 */
	private class TargetSearchTask extends AsyncTask {
		int chosenTarget;
		
		@Override
		protected Object doInBackground(Object... params) {
			return findTarget(params);
		}
		
		@Override
		protected void onPostExecute(Object o) {
			onTargetChosen((Boolean) o);
		}
		
		@Override
		protected void onPreExecute() {
			// reset the selected weapon
			selectedWeapon = 0;
			// reset the target layout
			new TargetLayout(getApplicationContext(), targetLayout, selectedWeapon, true);
		}
		
		/**
		 * The player may have touched the cover, or the game may have ended, while the search ran,
		 * so the shot fires only if both flags still allow it.
		 */
		protected void onTargetChosen(Boolean succeeded) {
			if (awayMode && gameActive) {
				fireWeaponAt(chosenTarget);
			}
		}
		
		protected Boolean findTarget(Object... params) {
	        chosenTarget = pickTarget(opponentBoard);
			return null;
		}
	}
	
	/**
	 * Computer turn: pickTarget on the player's board in the background, then androidShoot and a
	 * game-over check on the main thread.
	 */
	private class AndroidShootTask extends AsyncTask {
		int androidTarget;
		
		@Override
		protected Object doInBackground(Object... params) {
			return findAndroidTarget(params);
		}
		
		@Override
		protected void onPostExecute(Object o) {
			onAndroidTargetChosen((Boolean) o);
		}
		
		protected void onAndroidTargetChosen(Boolean succeeded) {
			androidShoot(androidTarget);
            if (!gameOver) {
            	endIfGameOver();
            }
		}
		
		protected Boolean findAndroidTarget(Object... params) {
	        androidTarget = pickTarget(userBoard);
			return null;
		}
	}
	
	/**
	 * One server round: sendGameplay posts on a background thread and applyResponse handles the
	 * result on the main thread. syncRunnable makes a new instance for every round, so pendingShot
	 * and pendingTarget start over each time.
	 */
	private class GameplaySyncTask extends AsyncTask {	
		// response string 
		protected String serverResponse = "";
		// error message -- shown as toast
		protected String errorText = "";
	    int pendingShot = 0;
	    int pendingTarget;
		
		@Override
		protected Object doInBackground(Object... params) {
			return sendGameplay(params);
		}
		
		@Override
		protected void onPostExecute(Object o) {
			applyResponse((Boolean) o);
		}
		
		/**
		 * Applies one round's result. After the opponent has left, it handles the end of
		 * reconnection or a computer shot and schedules no further sync. Otherwise it resets or
		 * starts the disconnect countdown, handles the not_found departure, decodes the server's
		 * view of both volleys and chat, and schedules the next round.
		 */
		protected void applyResponse(Boolean succeeded) {
        	// if opponent is out
        	if (opponentLeft) {
        		if (reconnecting) {
        			if (opponentTurnPending) {
        				pendingTarget = pendingShot;
        			}
					//reset
					reconnecting = false;
				}
				else {
	                // A computer shot from this round's pendingShot is fired only on the
	                // opponent's turn and only when a cell was chosen.
	                if (opponentTurn) {
	                	// if we have a shot to make
	                	if (pendingShot != 0) {
	    					// just fire
	                        androidShoot(pendingShot);
	                		pendingShot = 0;
	                		opponentTurnPending = false;
	                	}
	                }
                    if (!gameOver) {
                    	endIfGameOver();
                    }
				}
        	}
            else {
        		if (!gameActive || exiting) {
        			handler.removeCallbacks(disconnectRunnable);
        		}
        		// Entered when a response arrived or an error text was set; a round with neither
        		// only reschedules.
        		if (serverResponse != null || !errorText.equals("")) {
            		if (gameActive && !exiting) {
		        		// null or error
		        		if (serverResponse == null) {
		        			// A null body is treated the same as a connection error.
		        			errorText = getString(R.string.errorConnectionProblem);
		        		}
		        		// if no error
		        		if (errorText.equals("")) {
		        			// stop disconnect countdown
		        			handler.removeCallbacks(disconnectRunnable);
		        			connectionErrorShown = false;
		        			disconnectCountdown = 20;
		    					// not_found switches the match to opponent-left mode: it remembers
		    					// whose turn it was, stops every loop and asks the player how to
		    					// continue. Returning early skips the reschedule at the end.
		    					if (serverResponse.equals("not_found")) {
        			    			toast.setText(R.string.opponentHasLeft);
        			    			toast.show();
			        				// the opponent has left the game
					        		opponentLeft = true;
					        		reconnecting = true;
					        		// get current turn status
					        		opponentTurnPending = opponentTurn;
			        				opponentTurn = false;
			        				// leave away mode
			        				awayMode = false;
			        				pendingShot = pendingTarget;
					        		// stop handlers
			                        handler.removeCallbacks(androidTurnRunnable);
			        				handler.removeCallbacks(syncRunnable);
			        				handler.removeCallbacks(targetSearchRunnable);
			        				handler.removeCallbacks(turnTimerRunnable);
			        				showOpponentLeftDialog();
			        				return;
			        			}
		    					else {
		    						// decode response
		    				    	JSONObject jo = new JSONObject();
		    				    	// Each field is read in its own try, so a missing key leaves
		    				    	// the previous value in place instead of dropping the rest of
		    				    	// the response.
		    				    	try {
		    					    	jo = new JSONObject(serverResponse);
		    				    	} catch (Exception e) { 
		    				        }
		    				    	// get last shot from opponent
		    				    	try {
			    				    	lastOpponentShots = jsonToShots(jo.getString("LAST_OPPONENT_SHOT"));
		    				    	} catch (Exception e) {} 
		    				    	// get last shot from player
		    				    	try {
			    				    	lastPlayerShots = jsonToShots(jo.getString("LAST_PLAYER_SHOT"));
		    				    	} catch (Exception e) {} 
		    				    	// get player timestamp
		    				    	try {
			    				    	lastMessageTimestamp = Long.parseLong(jo.getString("LAST_PLAYER_MESSAGE_TIMESTAMP"));
		    				    	} catch (Exception e) {} 
		    				    	// get opponent messages
		    				    	try {
		    				    		receiveChat(jo.getString("OPPONENT_CHAT"));
		    				    	} catch (Exception e) {}
		    				    	// The server echoing this player's latest volley is where an
		    				    	// online shooter reaches the game-over screen, since
		    				    	// fireWeaponAt does not call endIfGameOver while the opponent
		    				    	// is present. Before any volley both lists are empty and
		    				    	// equal, which does nothing while no fleet is sunk.
		    				    	if (lastPlayerShots.equals(opponentBoard.lastVolleyCells)) {
		    		                    endIfGameOver();
		    				    	}
		    				    	// animate the opponent's shot if it hasn't been animated
		    				        if (opponentTurn && !lastOpponentShots.equals(userBoard.lastVolleyCells)) {
			    			        	// Plays a volley only when it differs from the last one
			    			        	// replayed on this board; the stored copy is updated at
			    			        	// once, so the next round does not repeat it.
			    			        	animateOpponentWeapon(lastOpponentShots);
		    				    	}
		    					}
        			    }
		                else {
		        			// Error path: the toast is skipped while in the background, and the
		        			// first failure of a run starts the 20-second disconnect countdown.
		        			if (!inBackground) {
		                    	toast.setText(errorText);
		                    	toast.show();
		        			}
		        			// start disconnect countdown
		        			if (!connectionErrorShown) {
			        			handler.post(disconnectRunnable);
		            			connectionErrorShown = true;
		        			}
		                }
		        		// schedule next sync
						handler.postDelayed(syncRunnable, 250);
        			}
            	}
				// Posted after every round that is not a departure, even after the game ended, so
				// the finished flag keeps reaching the server. Together with the post above this
				// can queue two runs, but syncRunnable starts a task only when none is running.
				handler.postDelayed(syncRunnable, 250);
            }
		}
		
		/**
		 * Builds and sends one form-encoded POST. Sender and receiver are ordered by who invited,
		 * the next unsent volley and new chat are attached when present, and the request also
		 * acknowledges the last opponent volley and chat timestamp received. Once the opponent has
		 * left and reconnection has ended, no request is made.
		 */
		protected Boolean sendGameplay(Object... params) {
			Boolean succeeded = false;
        	// if opponent is out
        	if (opponentLeft) {
        		// While reconnecting, a computer target is chosen here, off the main thread.
        		if (reconnecting) {
					pendingTarget = pickTarget(userBoard);
        		}
				succeeded = true;
        	}
			if (reconnecting || !opponentLeft) {
	    		try {
					Vector<NameValuePair> vars = new Vector<NameValuePair>();
					String jsonChat = buildChatJson();
		        	// The inviter sends its own name as from, with the inviter flag; the invited
		        	// side sends the opponent's name as from, so from names the inviter on both
		        	// devices.
		        	if (useOwnName) {
						vars.add(new BasicNameValuePair("inviter", "1"));
						vars.add(new BasicNameValuePair("from", username));
						vars.add(new BasicNameValuePair("to", offlineName));
		        	}
					else {
						vars.add(new BasicNameValuePair("from", opponentPlayer.username));
						vars.add(new BasicNameValuePair("to", username));
					}
					vars.add(new BasicNameValuePair("hash", loginHash));
					// The shot field is left out when pendingShots has nothing to send.
					String shot = shotsToJson(pendingShots());
					if (!shot.equals("")) {
						vars.add(new BasicNameValuePair("shot", shot));
					}
					if (!jsonChat.equals("")) {
				 		vars.add(new BasicNameValuePair("chat", jsonChat));
					}
					// report the last received shot and message
					vars.add(new BasicNameValuePair("last_opponent_shot", shotsToJson(userBoard.lastVolleyCells)));
					vars.add(new BasicNameValuePair("last_opponent_message_timestamp", String.valueOf(lastChatTimestamp)));
					// check for game over
					if (gameOver) {
						// The finished flag names this player's side: from for the inviter, to for
						// the invited player.
						if (useOwnName) {
							vars.add(new BasicNameValuePair("from_finished", "1"));
						}
						else {
							vars.add(new BasicNameValuePair("to_finished", "1"));
						}
					}
		        	// if opponent is out
		        	if (opponentLeft) {
		        		// Sent once: leftNotifications goes from 0 to 1 on the first report.
		        		if (leftNotifications != 1) {
		        			if (useOwnName) {
					        	vars.add(new BasicNameValuePair("to_left", offlineName));
					        	leftNotifications++;
		        			}
		        			else {
					        	vars.add(new BasicNameValuePair("from_left", opponentPlayer.username));
					        	leftNotifications++;
		        			}
		        		}
		        	}				
					String url = getResources().getString(R.string.server_url) + "gameplay";
		    		// setup entity
		    		HttpPost request = new HttpPost(url);
					// add post data
					request.setEntity(new UrlEncodedFormEntity(vars));
					// set response time limit
					HttpParams httpParameters = new BasicHttpParams();
					// Both timeouts come from string resources as milliseconds; parseInt throws on
					// non-numeric text, which the catch below swallows.
					HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
					HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
					// make request
					DefaultHttpClient client = new DefaultHttpClient(httpParameters);					
				    // The request is signed after its entity is set and before it is sent.
				    RequestSigner.sign(client, request);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler returns the body for 2xx responses and throws
					// HttpResponseException, an IOException, otherwise, so server errors get the
					// retrying message.
					serverResponse = client.execute(request, responseHandler);
					client.getConnectionManager().shutdown();
					if (serverResponse != null) {
						succeeded = true;
					}
					else {
						errorText = getResources().getString(R.string.errorConnectionProblem);
					}
				}
		    	catch (IOException e) {
		    		// show error text
		    		errorText = getResources().getString(R.string.errorUnableToConnectRetrying);
		        } catch (Exception e) {
		        }
			}
	    	// True when a body came back, and whenever the opponent has left; applyResponse reads
	    	// the fields set here rather than this value.
	    	return succeeded;
		}	
	}
}
